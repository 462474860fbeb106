package com.jalnotor.tta.common.jndi.provider.fileresource;

import com.jalnotor.cid.io.ExtendedFile;

import java.io.File;

/**
 * This class is a standard ExtendedFile but with Lorranix-specific methods
 * added.
 */
public class LorranixFile extends ExtendedFile {
    /**
     * If loaded successfully, this flag controls whether or not
     * to perform the JNI calls
     */
    private static boolean JNI_loaded = false;

    /**
     * Loads the native library ttaipc, which provides the
     * permission and owner functions.
     */
    static {
        try {
            // Failure to load is logged and swallowed so the class still loads; every native
            // wrapper then silently does nothing.
            System.loadLibrary("ttaipc");
            JNI_loaded = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Pass standard arguments on to super
     *
     * @param p_path  Pathname for Lorranix file object.
     */
    public LorranixFile(String p_path) {
        super(p_path);
    }

    public LorranixFile(String parent, String child) {
        super(parent, child);
    }

    public LorranixFile(File parent, String child) {
        super(parent, child);
    }

    /**
     * Native methods implemented in the ttaipc library.
     */
    private native void setFilePermissions0(byte[] nativePath)
    throws java.io.IOException;

    private native void setDirPermissions0(byte[] nativePath)
    throws java.io.IOException;

    private native void setFileOwner0(byte[] nativePath, int uid, int gid)
    throws java.io.IOException;


    /**
     * setPublicFilePermissions()
     * JNI wrapper. Makes the file or directory publicly accessible.
     * Does nothing if the native library could not be loaded.
     */
    public void setPublicFilePermissions()
    throws java.io.IOException {
        // Without the library the call returns without error, so callers cannot tell that
        // permissions were left unchanged.
        if (!JNI_loaded) {
            return;
        }

        // Permission is checked as a write on the path before any native call, matching the checks
        // java.io.File makes.
        SecurityManager s = System.getSecurityManager();

        if (s != null) {
            s.checkWrite(getPath());
        }

        // Directories and files use different native routines. A path that does not exist counts
        // as a file here.
        if (isDirectory()) {
            setDirPermissions0(getEncodedPath());
        } else {
            setFilePermissions0(getEncodedPath());
        }
    }


    /**
     * setPublicFileOwner()
     * JNI wrapper. setFileOwner0() changes the owner/group of the
     * file to the given uid and gid.
     * Does nothing if the native library could not be loaded.
     */
    public void setPublicFileOwner(int uid, int gid)
    throws java.io.IOException {
        // Returns quietly without the native library, so the owner stays unchanged.
        if (!JNI_loaded) {
            return;
        }

        SecurityManager s = System.getSecurityManager();

        if (s != null) {
            s.checkWrite(getPath());
        }
        setFileOwner0(getEncodedPath(), uid, gid);
    }
}

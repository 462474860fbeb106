package com.jalnotor.cid.io;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * ExtendedFile is an extension of {@link java.io.File}
 * which adds the ability to get and set the times that
 * files were created or accessed. Unfortunately,
 * not all filesystems, host operating systems, or JVMS
 * support these abilities. Calling methods for these
 * abilities on platforms that do not support them
 * please have no effect (returning 0, or true, as
 * appropriate). ExtendedFile is burdened with calling
 * commands in a native library, which is the responsibility of the
 * developer to provide and deploy with the package.
 * 
 * 
 *
 */

public class ExtendedFile extends File
{
	private static final long serialVersionUID = -1063307613725121884L;
	
	// Attempt to load the native library. If this fails, we
	// just avoid calling the native functions. Note that the
	// library must be in the library load path.
	static private boolean JNI_loaded = false;
	
	static {
		// A missing library is not an error: JNI_loaded stays false and every accessor falls back
		// to its no-op result.
		try {
			System.loadLibrary("ttaipc");
			JNI_loaded = true;
		} catch (UnsatisfiedLinkError ignore) {}
	}
	
	/**
	 * Constructs an extended file object with the pathname
	 * specified by the arguement path.
	 * 
	 * @see java.io.File#File(String)
	 * 
	 * @param path the pathname of a file or directory.
	 */

	public ExtendedFile(String path) {
		super(path);
	}

	/**
	 * Constructs an extended file object with the pathname
	 * specified by the parent and child arguments.
	 * 
	 * @see java.io.File#File(String, String)
	 * 
	 * @param parent the pathname of the parent directory.
	 * @param child the pathname of the child, relative to the parent
	 */
	
	public ExtendedFile(String parent, String child) {
		super(parent, child);
	}

	/**
	 * Constructs an Extended file object with a pathname
	 * specified by the parent File object and the child relative pathname
	 * argument. If the parent File object is null, this constructor
	 * behaves exactly like the one argument constructor.
	 * 
	 * @see java.io.File#File(File, String)
	 * 
	 * @param parent the pathname of the parent directory.
	 * @param child the pathname of the child, relative to the parent
	 */
	
	public ExtendedFile(File parent, String child) {
		super(parent, child);
	}
	
	/**
	 * Not expected to be called directly, used to gate access to platform
	 * native functions..
	 * 
	 * @param encodedPath
	 * @return a long value representing the number of milliseconds since 1970,
	 *         or 0 if not available
	 */
	
	private native long created0(byte[] encodedPath);

	/**
	 * Not expected to be called directly, used to gate access to platform
	 * native functions..
	 * 
	 * @param encodedPath
	 * @return a long value representing the number of milliseconds since 1970,
	 *         or 0 if not available
	 */
	
	private native long lastAccessed0(byte[] encodedPath);

	/**
	 * Not expected to be called directly, used to gate access to platform
	 * native functions..
	 * 
	 * Attempts to set the last modification date of the file specified by the
	 * encoded path, to the time/date value specified. If this fails, it will
	 * throw an IOException.
	 * 
	 * @param encodedPath
	 * @param lastModified
	 * @throws IOException
	 */
	
	private native void setLastModified0(byte[] encodedPath, long lastModified)
			throws IOException;

	/**
	 * Not expected to be called directly, used to gate access to platform
	 * native functions..
	 * 
	 * @param encodedPath
	 * 
	 * @param lastAccessed
	 * @throws IOException
	 */
	
	private native void setLastAccessed0(byte[] encodedPath, long lastAccessed)
			throws IOException;

	
	/*
	 * The path encoded with the platform file encoding, cached for
	 * passing to the native functions.
	 */
	
	private byte[] m_encodedPath;

	/**
	 * Encodes the path once and caches it, so a later change to file.encoding does not affect this
	 * instance.
	 */
	protected byte[] getEncodedPath() {
		if (m_encodedPath != null) {
			return m_encodedPath;
		}
		// The native side expects raw bytes in the platform encoding, not a Java string.
		String charset = System.getProperty("file.encoding");
		String filename = this.getPath();
		try {
			if(charset != null) {
				m_encodedPath = filename.getBytes(charset);
			} else { 
				m_encodedPath = filename.getBytes();
			}
		} catch (UnsupportedEncodingException e) {
			m_encodedPath = filename.getBytes();
		}
		return m_encodedPath;
	}

	/**
	 * The created() method returns the time the file was
	 * created in a number of milliseconds since 1970. If
	 * the functionality in the native library is not available,
	 * this may be 0.
	 * */
	
	public long created() {
		// Returns 0 without a security check when the library is absent, so callers cannot tell
		// "unsupported" from a zero timestamp.
		if (!JNI_loaded) {
			return 0;
		}
		// The permission check comes before the native call so a denied read throws
		// SecurityException rather than touching the file.
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkRead(getPath());
		}
		return created0(getEncodedPath());
	}

	/**
	 * The lastAccessed() method returns the time the file was
	 * last accessed in a number of milliseconds since 1970. If
	 * the functionality in the native library is not available,
	 * this may be 0.
	 * 
	 */
	
	public long lastAccessed() {
		if (!JNI_loaded) {
			return 0;
		}
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkRead(getPath());
		}
		return lastAccessed0(getEncodedPath());
	}

	/**
	 * Attempts to set the last modification date of the file
	 * to the time/date value specified. If successful, or if
	 * the native library is not available, will return true.
	 * If setting the date fails, the return will be false.
	 * 
	 * @see java.io.File#setLastModified(long)
	 * 
	 * @param time last date modified set to milliseconds since 1970
	 * 
	 * @return success or failure of setting date, if defined.
	 */
	
	public boolean setLastModified(long time) {
		// Reports success when the library is absent, although nothing was changed.
		if (!JNI_loaded) {
			return true;
		}
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkWrite(getPath());
		}
		// The native IOException is turned into false to match the boolean contract of
		// File.setLastModified.
		try {
			setLastModified0(getEncodedPath(), time);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Attempts to set the last accessed date of the file
	 * to the time/date value specified. If the native library
	 * is not available, this method will do nothing.
	 * 
	 * @param time last accessed set to <em>time</em> milliseconds since 1970
	 * 
	 * @throws IOException if setting the date fails
	 */

	public void setLastAccessed(long time) throws IOException {
		// Unlike setLastModified, this returns silently when unsupported but lets native failures
		// throw.
		if (!JNI_loaded) {
			return;
		}
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkWrite(getPath());
		}
		setLastAccessed0(getEncodedPath(), time);
	}
}

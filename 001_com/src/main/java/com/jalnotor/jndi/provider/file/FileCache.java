package com.jalnotor.jndi.provider.file;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * FileCache is normally shared among several instances of FileContext.
 * Objects of this class should only be used from within FileContext.
 *
 */
public class FileCache extends Hashtable {

    private static final long serialVersionUID = -2992134983522330000L;
    
    /**
     * Creates a new FileCache.
     */
    public FileCache() {
	super(INITIAL_SIZE);
    }

	/**
	 * Returns true if this Unix system behaves with regard to directory
	 * modification times the way the file system switch is expected to. I.e.
    	 * this machine is Unix. False otherwise.
	 */
	public static boolean unixDirModtimeSemantics() {
		return File.separatorChar == '/';
	}

    /**
     * Returns a FileCacheObject that represents the file or directory
     * with the specified name within the specified directory.
     * The object will be created from its file if it does not already exist.
     *
     * @param parent The directory containing the object.
     * @param name The name of the object relative to <code>parent</code>.
     * @exception SecurityException Security restrictions were violated.
     * @exception IOException An I/O error occurred.
     */
    public synchronized FileCacheObject lookup(File parent, String name)
		throws SecurityException, IOException {
		if (name.length() == 0)
			return lookup(parent);
		else
			return lookup(new File(parent, name));
	}
	
    /**
     * Returns a FileCacheObject representing the file or directory
     * with the specified path name. The object will be created
     * from its underlying file system file if it does not already exist.
     *
     * @param file The file or directory to look up.
     * @exception SecurityException Security restrictions were violated.
     * @exception IOException An I/O error occurred.
     */
    public synchronized FileCacheObject lookup(File file)
			throws SecurityException, IOException {
		FileCacheObject obj = (FileCacheObject)super.get(file);
		if (obj == null) {
			obj = new FileCacheObject(file, this);
			super.put(file, obj);
		}
		return obj;
	}

    /**
     * Creates (in memory) a FileCacheObject for the file
     * or directory with the specified path name.
     * The file is created if it does not already exist.
     * If the object already exists, an exception is thrown.
     *
     * @param file The file or directory to create.
     * @exception SecurityException Security restrictions were violated.
     * @exception IOException An I/O error occurred.
     */
    public synchronized FileCacheObject create(File file)
		throws SecurityException, IOException {

    	if (file.exists()) {
			throw new FileExistsException("File already exists");
    	}

		if (file.isDirectory()) {
	    	throw new IOException("Can only create directories.");
		}
	
		String parentFile = file.getParent();
		if (parentFile == null) {
			// Probably configuration problem.
			throw new FileExistsException("Cannot create file system root.");
		}

		return lookup(new File(parentFile)).createChild(file);
    }

    /**
     * Deletes the specified object from the file system.
     * The object will also be removed from the cache, if it has been cached.
     *
     * @param file The file or directory to delete.
     * @exception SecurityException Security restrictions were violated.
     * @exception IOException An I/O error occurred.
     */
    public synchronized boolean delete(File file)
		throws SecurityException, IOException {
		if (lookup(file).delete()) {
			super.remove(file);
			return true;
		} else {
			return false;
		}	
    }

    private static final int INITIAL_SIZE = 4096;

}

package com.jalnotor.jndi.provider.file;

import java.io.File;
import java.io.IOException;

/** <p> This interface defines an abstraction of ArchiveFileNodes to associate 
 * a file with classes that need to read file data from archived files. </p>
 *
 *
 */
public interface FileAssociation {

	/**
	 * This must be assigned to the object so that we may read file data contained
	 * within the ArchivedFileNode. We use a File here as opposed to String or URL
	 * in order for both Unix and File API access for protocol independence
	 *
	 * @return the file currently associated with this node
	 */
	public File getAssociatedFile();

	/**
	 * Sets the file that will be associated with this node. This file MUST exist on
	 * the file system, however it <b>will not</b> necessarily be read from at the 
	 * time this class was constructed, but rather sometime <b>after</b> this class
	 * was instantiated.  Failure to have this file on the file system will result
	 * in serious problems.
	 *
	 * @param file the file to associate with this node
	 *
	 * @return boolean <code>true</code> if the operation succeeded and the file was
	 *                                   associated correctly
	 *                 <code>false</code> if the operation fails and the file was
	 *                                   not set
	 */
	public boolean setAssociatedFile(final File file) throws IOException;

	/**
	 * Will refresh the attributes of this node based on the associated file.  Set
	 * arguments for the refresh method may be necessary, as well as a method that
	 * handles the Enumeration or the InputStream. Note that this method is 
	 * <b>assumed</b> to have been invoked on a file that has been set.  If this 
	 * method is invoked on a node where <code>associatedFile</code> is null then
	 * Bad Things will happen.<br>
	 * The implementation of this method may take the form of some operation that
	 * converts the specified archived file into attributes.
	 */
	public void refreshFromAssociatedFile() throws IOException;

}

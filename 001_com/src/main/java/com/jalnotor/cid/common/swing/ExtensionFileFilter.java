package com.jalnotor.cid.common.swing;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * ExtensionFileFilter - This is a FileFilter that lets us
 * define which files the JFileChooser will show to the user.
 * This one allows multiple extensions.
 */
public class ExtensionFileFilter extends FileFilter {
	/**
	 * The string that describes the file type
	 */
	String desc = "";

	/**
	 * Holds the extensions we accept
	 */
	Vector extensions = new Vector();

	/**
	 * Set the File Description
	 *
	 * @param desc The Description for the Files
	 */
	public void setDescription(String desc) {
		this.desc = desc;
	}

	/**
	 * Add an extension to the list that we accept
	 *
	 * @param extension The extension (ex. "gif" );
	 */
	public void addExtension(String extension) {
		extensions.addElement(extension);
	}

	/**
	 * Get the Description for the FileFilter
	 *
	 * @return The text Description of this FileFilter
	 */
	public String getDescription() {
		return desc;
	};

	/**
	 * Check if this file should be displayed
	 *
	 * @param file The file to check
	 * @return true if this file should be displayed, else false
	 */
	public boolean accept(File file) {
		// If this is not a plain file (e.g. a directory), always display it
		if (file.isFile() == false)
			return true;

		// Get the extension of this file
		String extension = getExtension(file);

		// If there is no extension, reject it.  It can't
		// match one.
		if (extension == null)
			return false;

		// Walk through the list of extensions, if we find it then return true.
		Enumeration extensionEnum = extensions.elements();
		while (extensionEnum.hasMoreElements()) {
			// Case-insensitive, so added extensions may be any case; they are given without the
			// dot, e.g. "gif".
			if (extension.equalsIgnoreCase((String)extensionEnum.nextElement()))
				return true;
		}

		// If we get out here, then we didn't find it so reject it.
		return false;
	}

	/**
	 * Get the extension of this file
	 *
	 * @param file The file to check
	 * @return The extension of this file
	 */
	private String getExtension(File file) {
		String extension = null;

		// Get the name of this file
		String name = file.getName();

		// Get the last character position of the .
		int i = name.lastIndexOf('.');

		// If the . is first, last or missing, then return null (no extension)
		if (i > 0 && i < name.length() - 1)
			extension = name.substring(i+1).toLowerCase();

		return extension;
	}
}

package com.jalnotor.jndi.provider.resourcebundle;

import com.jalnotor.jndi.provider.file.FileAssociation;
import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.toolkit.utils.Attributisable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;

import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * PropertyResourceBundle that returns Attributes
 *
 */
public class AttributisableResourceBundle extends PropertyResourceBundle implements Attributisable, FileAssociation {

	/** Resource name */
	String resource;	
	
	/** Properties file */
	File file;
	
	/** File modified time */
	long lastmod;

	
	/** Cached bundle attributes */
	Attributes attributes;

	/** Empty header */
	public final static String HEADER = "";
	
	/** Object classes of the bundle */
	public final static BasicAttribute OBJECTCLASS = new BasicAttribute(ISchemaConstants.LCOBJECTCLASS);
	
	static {
		OBJECTCLASS.add(ISchemaConstants.TOP);
		OBJECTCLASS.add("resourcebundle");
		OBJECTCLASS.add("javaattributisableobject");
	}
	
	/**
	 * Cast is only valid because the constructor only ever calls setParent with another
	 * AttributisableResourceBundle.
	 */
	private AttributisableResourceBundle parent() {
		return (AttributisableResourceBundle)parent;
	}
	
	/**
	 * True when this file's timestamp differs from the one read at construction, or when any
	 * bundle up the parent chain reports the same.
	 */
	public boolean modified() {
		return lastmod != file.lastModified() || (parent != null && parent().modified());
	}
	
	/**
	 * Returns the file associated with this class.
	 * @return The file associated with this class.
	 */
	public File getAssociatedFile() {
		return file;
	}
	
	/**
	 * Sets the file associated with this class.  Not supported here.
	 * 
	 * @param target	The file to associate with this class
	 * @return Always false.
	 * @throws IOException	If an I/O error occurred.
	 */
	public final boolean setAssociatedFile(File target) throws IOException {
		return false;
	}

	/**
	 * Refreshes the values retrieved from the file associated with this
	 * class.  Does nothing here.
	 * 
	 * @throws IOException If an I/O error occured.
	 */
	public final void refreshFromAssociatedFile() throws IOException {
	}

	/**
	 * Returns attributes associated with this class.
	 * 
	 * @param attrIds Ignored
	 */
	public Attributes toAttributes(String[] attrIds) {
		// Built once and cached; later changes to the file are not reflected here, so callers
		// check modified() and construct a new bundle instead.
		if (attributes == null) {
			attributes = new BasicAttributes();
			attributes.put(OBJECTCLASS);
			
			// getKeys() includes keys inherited from parent bundles, so locale files only need to
			// override what differs.
			Enumeration keys = getKeys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				attributes.put(key, getObject(key));
			}
		}
		return attributes;
	}

	/**
	 * Not supported.
	 * @param attributes Attributes
	 * @exception OperationNotSupportedException always
	 */
	public Attributisable fromAttributes(Attributes attributes)
		throws NamingException {
		throw new OperationNotSupportedException();
	}


	/**
	 * Create Attributisable Java Resource from File
	 *
	 * @param file Resource File
	 * @param resource Resource Name
	 * @exception IOException
	 */
	public AttributisableResourceBundle(File file, String resource) throws IOException {
		// The whole file is read into memory first, so no file handle stays open for the lifetime
		// of the bundle.
		super(getByteArrayInputStream(file));
		
		this.file = file;
		this.resource = resource;
		
		lastmod = file.lastModified();
		
		// Strips one '_' suffix at a time looking for the nearest existing parent, e.g.
		// "test_fr_FR" tries "test_fr" then "test".
		StringBuilder base = new StringBuilder(resource);
		String basedir = file.getParent();

		// Stops at the first readable parent found; that parent's own constructor links the rest
		// of the chain.
		while(parent == null) {
			int position = base.toString().lastIndexOf('_');
			
			if (position == -1)
				break;
			
			base.setLength(position);
			
			File parent = new File(basedir, base.toString() + ".properties");
			if (parent.exists() && !parent.isDirectory() && parent.canRead()) {
				setParent(new AttributisableResourceBundle(parent, base.toString()));
			}
		}
	}

	private static ByteArrayInputStream getByteArrayInputStream(File resource) throws IOException {
		BufferedInputStream file = null;
		
		try {
			file = new BufferedInputStream(new FileInputStream(resource));
			// The file length is truncated to int, so the buffer size only matches files under 2
			// GB.
			byte[] data = new byte[(int)resource.length()];
			// A single read call; the buffer is filled only as far as this one read returns.
			file.read(data);
			file.close();
			return new ByteArrayInputStream(data);
		} catch(IOException e) {
			if (file != null) {
				try {
					file.close();
				} catch(IOException ignored) {
				}
			}
			throw e;
		}
	}

	/**
	 * Rereads the same file and resource name, giving a fresh bundle with a new timestamp and an
	 * empty attribute cache.
	 */
	public AttributisableResourceBundle(AttributisableResourceBundle p) throws IOException {
		this(p.file, p.resource);
	}
	
	public String toString() {
		return toAttributes((String[])null).toString();
	}
}

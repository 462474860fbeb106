/*
 * Translates between files and JNDI directory attributes. getDefaultAttributes describes a file by
 * objectclass, timestamps, size, name and path, plus content, a content URL or a serialized
 * archive model when asked. setFileAttributes works the other way, writing content from bytes,
 * text, a URL or an archive model and then the modification time. Writes hold a per-path write
 * lock from FileLocks and readFileContents holds a read lock. setFileAttributes locks the path and
 * then calls writeFileContents, which locks it again; if FileLocks returns the same
 * ReentrantReadWriteLock for the same path, the second acquisition re-enters it. The external.url
 * property, read once at construction, is the base for content URLs.
 */
package com.jalnotor.jndi.provider.file;

import com.jalnotor.cid.common.Serialize;
import com.jalnotor.cid.common.URLCharacterEscaper;
import com.jalnotor.cid.common.URLParser;
import com.jalnotor.cid.io.ExtendedFile;
import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.InsufficientResourcesException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.spi.ObjectFactory;

/**
 * Base implementation for file contexts.
 *
 */
public class FileBaseContext extends SimplePartialCompositeContext {

	/**
	 * Objectclass values that getDefaultAttributes sets and stripFileAttributes moves into their
	 * own set.
	 */
	public static final String OBJECTCLASS_FILE = "file";
	public static final String OBJECTCLASS_DIRECTORY = "directory";
	
	public static final String ID_CREATED = "fileCreationTime";
	public static final String ID_MODIFIED = "fileModifiedTime";
	public static final String ID_ACCESSED = "fileAccessedTime";
	public static final String ID_SIZE = "fileSize";
	public static final String ID_CONTENT = "fileContent";
	public static final String ID_ARCHIVE_CONTENT = "fileArchiveContent";
	public static final String ID_CONTENT_URL = "fileContentURL";
	public static final String ID_FILE_NAME = "fileName";
	public static final String ID_FILE_PATH = "filePath";
	
	/**
	 * Attribute ids that stripFileAttributes moves out of a set. ID_ARCHIVE_CONTENT is not listed,
	 * so it stays in the source set.
	 */
	protected static final String[] IDS = {
		ID_CREATED,
		ID_MODIFIED,
		ID_ACCESSED,
		ID_SIZE,
		ID_CONTENT,
		ID_CONTENT_URL,
		ID_FILE_NAME,
		ID_FILE_PATH,
	};

	public static final int ID_COUNT = IDS.length;

	/**
	 * Maps an index into IDS, giving "" when it is out of range: index 4 gives "fileContent", and
	 * index 8 (ID_COUNT) gives "".
	 */
	public final static String getIDString(int index) {
		return (index >= 0 && index < ID_COUNT) ? IDS[index] : "";
	}
	
	static final String[] OBJECTCLASSES = {
		OBJECTCLASS_FILE,
		OBJECTCLASS_DIRECTORY,
	};

    /**
     * Base URL from the external.url property, or null when that property is unset. When it is
     * null, getDefaultAttributes never produces ID_CONTENT_URL.
     */
    private URLParser externalURL;

    //--- Constructors -----------------------------------------------------

    public FileBaseContext(final FileBaseContext copy)
    	throws NamingException {
	super(copy);
	// The copy shares the same URLParser instance as the original.
	externalURL = copy.externalURL;
    }

    protected FileBaseContext(
		final Hashtable environment,
		final SimplePartialCompositeContext parent,
		final String name
	) throws NamingException {
	super(environment, parent, name);

	// An unparsable value fails construction with a ConfigurationException that carries the bad
	// string.
	String s = getPropertyString("external.url");
	try {
	    if (s != null) {
		externalURL = new URLParser(s);
	    }
	} catch (MalformedURLException ex) {
	    throw namingException(ConfigurationException.class,
		"Bad external.url: " + s,
		ex, null);
	}
    }

    /**
     * Return name portion of property names supported by this protocol.
     * @return String "file"
     */     
	protected String getPropertyProtocolName() {
	return "file";
    }

    //--- Utility methods --------------------------------------------------

	protected void setLastModified(
		final File file,
		final long time
	) throws IOException {
		file.setLastModified(time);
	}

	/**
	 * Returns true only when ID_MODIFIED is present. The value is parsed from its toString(), so a
	 * Long or the String "1700000000000" both work, while "abc" raises InvalidAttributesException.
	 */
	protected boolean setLastModified(
		final File file,
		final Attributes attrs
	) throws IOException, NamingException {
		if (attrs == null) {
			return false;
		}

		Attribute attr = attrs.get(ID_MODIFIED);
		if (attr == null) {
		    return false;
		}

		try {
		    setLastModified(file, Long.parseLong(attr.get().toString()));
		} catch (NumberFormatException ex) {
		    throw namingException(InvalidAttributesException.class,
			"Bad value for " + ID_MODIFIED, ex, null);
		}
		return true;
	}

	/**
	 * Replaces the whole file with content. The flush and fd sync push the data to the device
	 * before the lock is released.
	 */
	protected void writeFileContents(
		File file,
		byte[] content
	) throws IOException {
		// The lock is keyed on the absolute path, so relative and absolute spellings of the same
		// file share one lock.
		ReentrantReadWriteLock.WriteLock lock = 
			FileLocks.getWriteLock(file.getAbsolutePath());
		lock.lock();
		try {
			FileOutputStream fos = null;
			try {
			    fos = new FileOutputStream(file);
			    fos.write(content);
			    fos.flush();
				fos.getFD().sync();
				fos.close();
			} catch (SyncFailedException ex) {
				//report?
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					/* ignore */
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Writes the contents of the given stream to the file.  This
	 * method blocks until the data has been written.
	 * @param file the file to write the contents
	 * @param is the stream from which to read the file contents
	 * @param expected maximum number of bytes to copy from the stream;
	 *			any negative number will force the stream to be read
	 *			until EOF is reached.
	 */
	protected void writeFileContents(
		File file,
		InputStream is,
		int expected
	) throws IOException {
		ReentrantReadWriteLock.WriteLock lock = 
			FileLocks.getWriteLock(file.getAbsolutePath());
		lock.lock();
		try {
			OutputStream fos = null;
			int len = expected;
			try {
				fos = new BufferedOutputStream(new FileOutputStream(file));
				int b;
				// len counts down only while it is positive, and reading stops when it reaches 0.
				// With expected = 3, three bytes are copied and then the loop ends. With a
				// negative value, such as -1 for an unknown length, len never changes and the loop
				// copies until EOF.
				while ((b = (len == 0) ? -1 : is.read()) >= 0) {
					fos.write((byte)b);
					if (len > 0)
						len--;	
				}
				fos.flush();
				fos.close();
				is.close();
			} catch (SyncFailedException ex) {
				//report?
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException ex) { /* ignore */ }
				// The input stream is closed on every path, so the caller gives up ownership of
				// it.
				try {
					is.close();
				} catch (IOException ex) { /* ignore */ }
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Exactly one content source is applied, checked in this order: archive content, then plain
	 * content, then a content URL. Returns false when none of them is present.
	 */
	private boolean writeFileContents(
		final File file,
		final Attributes attrs
	) throws IOException, NamingException {
		if (attrs == null) {
			return false;
		}

		// archive contents
		Attribute attr = attrs.get(ID_ARCHIVE_CONTENT);
		if (attr != null) {
			//get the bytes
			Object content = attr.get();
			byte[] bytes;
			if (content instanceof byte[]) {
				bytes = (byte[])content;
			} else {
				// Non-byte values are encoded as UTF-8 text before deserializing.
				bytes = content.toString().getBytes("UTF8");
			}
			//read in the object, initialise appropriately
			try {
				// The bytes must deserialize to a FileArchiveModel. Anything else raises a
				// ClassCastException, which is rethrown as a RuntimeException. When the provider
				// factory is a FileArchiveContextFactory, it initialises the model with the
				// environment before the file is associated.
				FileArchiveModel fan = 
					(FileArchiveModel)Serialize.deserialize(bytes);
				Hashtable env = getEnvironment();
				ObjectFactory of = BaseContextFactory.getProviderObjectFactory(env);
				if (of instanceof FileArchiveContextFactory) {
					FileArchiveContextFactory fac = (FileArchiveContextFactory)of;
					fac.initialiseFileArchiveModel(env, fan);
				}
				// Associating the file with the model is what writes the archive; this method
				// writes no bytes itself.
				fan.setAssociatedFile(file);
				return true;
			} catch (IOException ex) {
				throw ex;
			} catch (NamingException nex) {
				throw nex;
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				throw namingException(NamingException.class, ex, null);
			}
		}
		
		// just contents
		attr = attrs.get(ID_CONTENT);
		if (attr != null) {
			Object content = attr.get();
			if (content instanceof byte[])
				writeFileContents(file, (byte[])content);
			else
				writeFileContents(file, content.toString().getBytes("UTF8"));
			return true;
		}

		attr = attrs.get(ID_CONTENT_URL);
		if (attr != null) {
			try {
				// The connection's content length is passed as the byte limit, so a length of -1
				// (unknown) makes the copy run to EOF.
				URL url = new URL(attr.get().toString());
				URLConnection urlc = url.openConnection();
				writeFileContents(file,
					new BufferedInputStream(urlc.getInputStream()),
					urlc.getContentLength());
			} catch (MalformedURLException ex) {
				// A malformed URL becomes a plain NamingException with the parse error as its root
				// cause.
				NamingException ex2 = new NamingException();
				ex2.setRootCause(ex);
				throw ex2;
			}
			return true;
		}

		return false;
	}

	/**
	 * Content is written before the timestamp. Writing content updates the file's modification
	 * time, so the reverse order would lose the requested ID_MODIFIED. Returns true if either step
	 * applied anything.
	 */
	protected boolean setFileAttributes(
		final File file,
		final Attributes attrs
	) throws IOException, NamingException {
		boolean ret = false;
		ReentrantReadWriteLock.WriteLock lock = 
			FileLocks.getWriteLock(file.getAbsolutePath());
		lock.lock();
		try {
			//set contents
			ret |= writeFileContents(file, attrs);

			//set timestamps
			ret |= setLastModified(file, attrs);
		} finally {
			lock.unlock();
		}
		return ret;
	}

	protected Attributes newAttributes() throws NamingException {
		return new BasicAttributes(true);
	}

	/**
	 * With a null set, the result starts fresh with objectclass "file". If set has an objectclass
	 * without "file", set is returned stripped to ids and no file data is added. A null ids
	 * returns every standard attribute but never content or URLs.
	 */
	protected Attributes getDefaultAttributes(
		final File file, 
		final String[] ids, 
		final Attributes set
    ) throws NamingException {
		Attributes attrs;
		Attribute oc;

		ExtendedFile efile = new ExtendedFile(file.getAbsolutePath());

		// need to know whether they wanted us to do anything
		// or not
		if (set == null) {
			attrs = newAttributes();
			oc = simpleObjectclass(OBJECTCLASS_FILE);
		} else {
			// Cloned, so the puts below do not land in the caller's set.
			attrs = (Attributes)set.clone();
			oc = attrs.get(
				ISchemaConstants.LCOBJECTCLASS);

			if (oc == null) {
				oc = simpleObjectclass(OBJECTCLASS_FILE);
			} else if (!oc.contains(OBJECTCLASS_FILE)) {
				return stripAttributes(attrs, ids);
			}
		}

		// A directory carries both "file" and "directory" objectclass values.
		if (efile.isDirectory())
			oc.add(OBJECTCLASS_DIRECTORY);

		attrs.put(oc);
		attrs.put(ID_CREATED, new Long(efile.created()));
		attrs.put(ID_ACCESSED, new Long(efile.lastAccessed()));
		attrs.put(ID_MODIFIED, new Long(efile.lastModified()));
		attrs.put(ID_SIZE, new Long(efile.length()));
		attrs.put(ID_FILE_NAME, file.getName());
		attrs.put(ID_FILE_PATH, file.getPath());

		// no attributes, all options
		if (ids == null)
			return attrs;

		// only those requested
		attrs = stripAttributes(attrs, ids);
		// Content-bearing ids are matched case-insensitively and filled in only for
		// non-directories.
		for (int i = ids.length - 1; i >= 0; i--) {
			String id = ids[i];

			if (id.equalsIgnoreCase(ID_CONTENT_URL) && 			
				!file.isDirectory() && externalURL != null) {
				try {
					// resolve the file below the local base directory
					// of the external URL
					File ref = externalURL.getLocalFile();
					// With a local base of /srv/export and a file of docs/a.txt, this gives
					// /srv/export/docs/a.txt, which is escaped and resolved against externalURL.
					File external = new File(ref.toString(), file.toString()); 
					String path = URLCharacterEscaper.CHARACTER_ESCAPER.escape(
						external.toString());
					URLParser url = new URLParser(externalURL, path);
					attrs.put(ID_CONTENT_URL, url.toString());
				} catch (MalformedURLException ex) {
					// ignore
				}
			} else if (id.equalsIgnoreCase(ID_CONTENT) && 		
				!file.isDirectory()) {
				try {
					// If the read fails, the attribute is left out instead of failing the whole
					// lookup.
					attrs.put(ID_CONTENT, readFileContents(file));
				} catch (NamingException ex) {
					// ignore
				} 
			} else if (id.equalsIgnoreCase(ID_ARCHIVE_CONTENT) &&
				!file.isDirectory()) {
				try {
					Hashtable env = getEnvironment();
					ObjectFactory of = BaseContextFactory.getProviderObjectFactory(env);
					if (of instanceof FileArchiveContextFactory) {
						FileArchiveContextFactory fac = (FileArchiveContextFactory)of;
						// The inverse of the archive branch in writeFileContents: a model is built
						// for the file, refreshed from it, and serialized into the attribute.
						FileArchiveModel fan = fac.makeFileArchiveModel(getEnvironment(), file);
						fan.refreshFromAssociatedFile();
						attrs.put(ID_ARCHIVE_CONTENT, Serialize.serialize(fan));
					}
				} catch (NamingException nex) {
					throw nex;
				} catch (RuntimeException ex) {
					throw ex;
				} catch (Exception ex) {
					throw namingException(NamingException.class, ex, null);
				}
			}
		}
		return attrs;
	}

	/**
	 * Mutates attrs. Each IDS attribute is moved into the returned set, and "file" and "directory"
	 * objectclass values move into a returned objectclass seeded with "top". For example,
	 * objectclass {top, person, file} leaves attrs with {top, person} and returns {top, file}.
	 */
	protected Attributes stripFileAttributes(
		final Attributes attrs
	) throws NamingException {
		Attributes ret = newAttributes();
		Attribute attr;

		for (int i = 0; i < IDS.length; i++) {
			if ((attr = attrs.remove(IDS[i])) != null)
				ret.put(attr);
		}

		if ((attr = attrs.get(ISchemaConstants.LCOBJECTCLASS)) != null) {
			for (int i = 0; i < OBJECTCLASSES.length; i++) {
				if (attr.remove(OBJECTCLASSES[i])) {
					Attribute attr2 = ret.get(ISchemaConstants.LCOBJECTCLASS);
					if (attr2 == null) {
						ret.put(ISchemaConstants.LCOBJECTCLASS, "top");
						attr2 = ret.get(ISchemaConstants.LCOBJECTCLASS);
					}
					attr2.add(OBJECTCLASSES[i]);
				}
			}
		}
		return ret;
	}

	//--- File utilities ----------------------------------------------------

	/**
	 * Reads the contents of the given file.
	 * This method blocks until the data has been read.
	 * @param source the file to read
	 */
	public byte[] readFileContents(File source) throws NamingException {
		byte[] array;
		ReentrantReadWriteLock.ReadLock lock = 
			FileLocks.getReadLock(source.getAbsolutePath());
		lock.lock();
		try {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(source);
				// The size must fit an int-indexed array, so anything above Integer.MAX_VALUE is
				// rejected up front.
				long size = fis.getChannel().size();
				if (size > Integer.MAX_VALUE)
					throw new InsufficientResourcesException("File too large");
				array = new byte[(int)size];
				int off = 0;
				int n;
				// read may return fewer bytes than asked, so the loop continues until the array is
				// full. If the file shrank after sizing, off stays short and the IOException is
				// reported as a CommunicationException.
				while (off < array.length
					&& (n = fis.read(array, off, array.length - off)) > 0)
					off += n;
				if (off < array.length)
					throw new IOException("Unexpected end of file");
			} catch (OutOfMemoryError ex) {
				NamingException ret =
					new InsufficientResourcesException("Out of memory");
				ret.setRootCause(ex);
				throw ret;
			} catch (SecurityException ex) {
				NamingException ret = new NoPermissionException();
				ret.setRootCause(ex);
				throw ret;
			} catch (IOException ex) {
				NamingException ret = new CommunicationException();
				ret.setRootCause(ex);
				throw ret;
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException ex) {
					/* ignore */
				}	
			}
		} finally {
			lock.unlock();
		}
		return array;
	}

	// Events

	protected Object changeID(File ref) {
		// During a silent operation there is no change ID. Otherwise the change ID is the file's
		// last-modified time in milliseconds, which the event notifications carry.
		return silentOperation() ? null : new Long(ref.lastModified());
	}
}

package com.jalnotor.tta.common.jndi.provider.tokencache;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;

/**
 * A model of tokencache data held in a file.
 */
public class TokencacheFileModel implements FileArchiveModel {

	/** Generated serial version ID. */
	private static final long serialVersionUID = 5485778628125572002L;

	/** The name of the username attribute. */
	public static final String ATTR_USER = "scottatokencacheusername";

	/** The name of the profile attribute. */
	protected static final String ATTR_PROFILE = "scottatokencacheloginprofile";

	/** The name of the other info attribute. */
	private static final String ATTR_OTHER =
		"scottatokencacheotherinfo";

	/** The name of the token attribute. */
	protected static final String ATTR_TOKEN = "scottatokencachetoken";

	/** The name of the token creation time attribute. */
	public static final String ATTR_CREATION =
		"scottatokencachecreationtime";

	/** The name of the token mapping object class name. */
	protected static final String ATTR_ENTRY =
		"scottatokencacheentry";

	/** List of attributes that this schema will allow. */
	private static final String[] ALLOWED_ATTRS = new String[] {ATTR_OTHER,};

	/** Count of attributes this schema will allow. */
	public static final int ALLOWED_COUNT = ALLOWED_ATTRS.length;

	/** List of attributes this schema requires. */
	private static final String[] REQUIRED_ATTRS = new String[] {
		ATTR_USER,
		ATTR_PROFILE,
		ATTR_TOKEN,
		ATTR_CREATION,
	};

	/** Count of attributes this schema requires. */
	public static final int REQUIRED_COUNT = REQUIRED_ATTRS.length;

	/** List of object classes this schema uses to represent a token. */
	private static final String[] OBJECTCLASS = new String[] {
			"top",
			ATTR_ENTRY,
		};

	/** Count of object classes this schema uses to represent a token. */
	public static final int OBJCLASS_COUNT = OBJECTCLASS.length;

	/** String representing the UTF8 encoding. */
	private static final String ENC_UTF8 = "UTF8";

	/**
	 * Get the schema attribute name matching the given index in the allowed
	 * attribute list.
	 *
	 * @param index	The index in range {0...ALLOWED_COUNT-1} for which the
	 *				attribute name should be returned.
	 * @return	The attribute name or an empty string if the index is out of
	 * 			range.
	 * @see		#ALLOWED_COUNT
	 */
	public static String getAllowedAttr(final int index) {
		// Out-of-range indexes give an empty string rather than throwing, so callers can loop up
		// to ALLOWED_COUNT without a bounds check.
		return ((index >= 0) && (index < ALLOWED_COUNT)
				? ALLOWED_ATTRS[index]
				: "");
	}

	/**
	 * Get the schema attribute name matching the given index in the required
	 * attribute list.
	 *
	 * @param index	The index in range {0...REQUIRED_COUNT-1} for which the
	 *				attribute name should be returned.
	 * @return	The attribute name or an empty string if the index is out of
	 * 			range.
	 * @see		#REQUIRED_COUNT
	 */
	public static String getRequiredAttr(final int index) {
		// Same range rule as getAllowedAttr: any index outside 0..REQUIRED_COUNT-1 yields an empty
		// string.
		return ((index >= 0) && (index < REQUIRED_COUNT)
				? REQUIRED_ATTRS[index]
				: "");
	}

	/**
	 * Get the schema object class matching the given index.
	 *
	 * @param index	The index in range {0...OBJCLASS_COUNT-1} for which the
	 *				objectClass should be returned.
	 * @return	The objectClass or an empty string if the index is out of
	 * 			range.
	 * @see		#OBJCLASS_COUNT
	 */
	public static String getObjectClass(final int index) {
		// Index 0 is "top" and index 1 is the entry class; any other index yields an empty string.
		return ((index >= 0) && (index < OBJCLASS_COUNT)
				? OBJECTCLASS[index]
				: "");
	}

	/** The environment used by the enclosing provider. */
	protected transient Hashtable environment;

	/** The tokencache cryptographic utilities instance. */
	protected transient TokencacheCrypto crypto;

	/** The tokencache schema definition instance. */
	private transient DirContext schema;

	/**
	 * The attribute values of the tokencache data, these are the model's main
	 * internal data representation.
	 */
	protected transient Hashtable values;

	/** The attribute bindings cache. */
	protected transient Hashtable attributeBindingCache;

	/**
	 * The file that this tokencache file model instance represents.
	 */
	private transient File file;

	/**
	 * Creates a new tokencache model instance.
	 *
	 * @param target	The target file for this model.
	 * @param env		The environment used by the enclosing provider.
	 * @param enc		The tokencache cryptographic utilities.
	 * @param schema	The schema defining the available attributes.
	 */
	public TokencacheFileModel(final File target,
			final Hashtable env,
			final TokencacheCrypto enc,
			final DirContext schema) {
		this.file = target;
		// The environment is cloned so later changes to the caller's table do not reach the crypto
		// calls made by this model.
		this.environment = (Hashtable) env.clone();
		this.crypto = enc;
		this.schema = schema;
	}

	/**
	 * Get the file this model is associated with.
	 *
	 * @return	The file this model is associated with or null if there is no
	 * 			file association yet.
	 */
	public synchronized File getAssociatedFile() {
		return this.file;
	}

	/**
	 * Associates this model with a file and writes the model to this new
	 * file.
	 *
	 * @param file	The file to associate with this model.
	 * @return	True if the model has been written to the file.
	 * @throws	IOException	If any problem occurred manipulating the file.
	 */
	public synchronized boolean setAssociatedFile(final File file)
			throws IOException {
		// The old file is kept so the association can be restored if the write to the new file
		// fails.
		File oldFile = this.file;
		this.file = file;
		try {
			writeModel();
			return true;
		} catch (IOException e) {
			// Roll back to the previous file so the model stays tied to a file it was last written
			// to.
			this.file = oldFile;
			throw e;
		}
	}

	/**
	 * Get all the attribute binding objects defined for this context.
	 *
	 * @param name	The name of the context to enumerate, at the moment this
	 * 				must be the empty string as tokencache level nesting is not
	 * 				supported.
	 * @return	An enumeration over all attribute bindings.
	 * @throws	IOException	If reading the contents of the file caused an IO
	 *						exception.
	 */
	public synchronized NamingEnumeration getAll(final String name)
			throws IOException {
		// Only the empty name, the tokencache root, has children; any other name gives an empty
		// enumeration.
		if (name.length() == 0) {
			// Values are loaded lazily on first access; after that the in-memory table is used
			// until the next refresh.
			if (this.values == null) {
				refreshFromAssociatedFile();
			}
			// The key enumeration is taken from the live table, so entries added or removed while
			// enumerating may or may not be seen.
			Enumeration keys = this.values.keys();
			return new BaseListEnumerator() {
				/**
				 * Check if there are anymore entries to enumerate.
				 *
				 * @return	True if there are more elements to return.
				 * @throws	NamingException	This exception is never thrown by
				 *									this implementation.
				 */
				public boolean hasMore() throws NamingException {
					return keys.hasMoreElements();
				}

				/**
				 * Get the next attribute binding object in the list of entries
				 * that forms this model.
				 *
				 * @return	The next attribute binding object held in this
				 * 			model.
				 * @throws	NamingException	If reading the entry caused an IO
				 *									exception.
				 */
				public Object next() throws NamingException {
					try {
						// Each element goes through get, so it is decrypted on demand and stored
						// in the binding cache.
						return TokencacheFileModel.this.get((String) keys.nextElement());
					} catch (IOException e) {
						// The IOException is wrapped because the enumeration interface can only
						// throw NamingException.
						NamingException ne = new NamingException();
						ne.setRootCause(e);
						throw ne;
					}
				}
			};
		} else {
			return BaseListEnumerator.EMPTY_ENUMERATION;
		}
	}

	/**
	 * Get the attributes of some name.
	 *
	 * @param name	The user for which the attributes should be returned.
	 * @return	The attributes defined for the given user name.
	 * @throws	IOException	If any exception occurred in reading the file.
	 */
	public synchronized AttributeBinding get(final String name)
			throws IOException {
		// Keys are lower-cased, so user names are matched without regard to case; "Alice" and
		// "alice" share one entry.
		String key = name.toLowerCase();
		if (this.values == null) {
			refreshFromAssociatedFile();
		}
		// The binding cache is consulted first so a token is decrypted at most once per load.
		if (this.attributeBindingCache.containsKey(key)) {
			return (AttributeBinding) this.attributeBindingCache.get(key);
		} else if (this.values.containsKey(key)) {
			try {
				AttributeBinding foundItem =
					toAttributeBinding((TokencacheValues) this.values.get(key));
				this.attributeBindingCache.put(key, foundItem);
				return foundItem;
			} catch (NamingException e) {
				throw new IOException("NamingException: " + e);
			}
		} else {
			// A missing user gives null rather than an exception.
			return null;
		}
	}

	/**
	 * Adds the given entry to the model, any existing entry for the same user
	 * name will be replaced.
	 *
	 * @param	attribs	The attributes that should set for the given user.
	 * @return	The previous attributes for the same user, or
	 *			<code>null</code> if none existed; if the given entry is a
	 *			duplicate of the existing one, the canonical form of the
	 *			given entry is returned.
	 * @throws	IOException	If any exception occurred in processing or writing
	 * 						out the file.
	 */
	public synchronized AttributeBinding put(final AttributeBinding attribs)
			throws IOException {
		AttributeBinding item = null;
		try {
			// Canonicalising first both checks the attribute types and fixes the name to its first
			// component, so the key below matches the name stored by toAttributeBinding.
			item = canonicalise(attribs);
		} catch (NamingException e) {
			throw new IOException("NamingException: " + e);
		}
		// Values must be loaded before the duplicate checks, otherwise the binding cache would be
		// empty and every put would look new.
		if (this.values == null) {
			refreshFromAssociatedFile();
		}
		String key = item.getName().toLowerCase();
		Object oldAttrs = this.attributeBindingCache.get(key);
		// An identical cached binding means nothing changes, so the file is not rewritten.
		if ((oldAttrs != null) && oldAttrs.equals(item)) {
			/* There is an existing attributes binding and it is a duplicate
			 * of the given one.
			 */
			return item;
		}

		/* Transform the 'attrib' object to a 'TokencacheValues' object which is
		 * what the model actually holds. This transformation also performs
		 * type and syntax checking on the passed in attributes.
		 */
		TokencacheValues tAttrs = null;
		try {
			tAttrs = fromAttributeBinding(item);
		} catch (NamingException e) {
			throw new IOException("Got naming exception: " + e);
		}
		TokencacheValues oldTvals = (TokencacheValues) this.values.get(key);
		// This second duplicate check covers entries read from the file but never decoded into a
		// binding.
		if ((oldAttrs == null) && (oldTvals != null)
				&& oldTvals.equals(tAttrs)) {
			/* There is no existing item in the attribute binding cache but
			 * there is an existing 'TokencacheValue' and it is a duplicate of
			 * the given one.
			 */
			return item;
		}

		// Save previous results for recovery
		this.values.put(key, tAttrs);
		// put returns the previously cached binding, which becomes the return value unless it must
		// be rebuilt below.
		oldAttrs = this.attributeBindingCache.put(key, item);

		/* The old attributes are only recomputed when they were not cached
		 * but there were previous token values.
		 */
		try {
			// Rebuilding the old binding involves decryption and can fail, so it sits inside the
			// try and triggers the same rollback as a failed write.
			if ((oldAttrs == null) && (oldTvals != null)) {
				// Recompute the old attributes from the old token values.
				oldAttrs = toAttributeBinding(oldTvals);
			}

			// Either add this entry to the model or update its contents
			writeModel();
			return (AttributeBinding) oldAttrs;
		} catch (Exception e) {
			/* Something went wrong, undo changes and attempt to write the
			 * previous model back out.
			 */
			if (oldTvals == null) {
				// With no previous values the new entry is dropped entirely, leaving the table as
				// it was before this call.
				this.values.remove(key);
			} else {
				this.values.put(key, oldTvals);
			}
			if (oldAttrs == null) {
				this.attributeBindingCache.remove(key);
			} else {
				this.attributeBindingCache.put(key, oldAttrs);
			}
			// The restoring write is best effort; its failure is swallowed so the original
			// exception is the one reported.
			try {
				writeModel();
			} catch (Exception ignore) {
			}
			// IOException and runtime exceptions are rethrown unchanged; any other checked
			// exception is wrapped to fit the declared IOException.
			if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new IOException("Exception: " + e);
			}
		}
	}

	/**
	 * Remove the given user name from the model.
	 *
	 * @param name	The name of the user to be removed.
	 * @return	The previous attributes of the given user, if no matching
	 *			attributes existed then <code>null</code> is returned.
	 * @throws	IOException	If any exception occurred in processing or writing
	 * 						out the file.
	 */
	public synchronized AttributeBinding remove(final String name)
			throws IOException {
		String key = name.toLowerCase();
		if (this.values == null) {
			refreshFromAssociatedFile();
		}
		// The old binding is fetched before removal so it can be returned and restored; it is null
		// when the user does not exist, and the file is still rewritten.
		AttributeBinding oldItem = get(key);
		this.attributeBindingCache.remove(key);
		TokencacheValues oldValue = (TokencacheValues) this.values.remove(key);
		try {
			writeModel();
		} catch (IOException e) {
			// On a failed write both tables are restored and a best-effort rewrite is tried before
			// the original exception is rethrown.
			if (oldValue != null) {
				this.values.put(key, oldValue);
			}
			if (oldItem != null) {
				this.attributeBindingCache.put(key, oldItem);
			}
			try {
				writeModel();
			} catch (IOException ignore) {
			}
			throw e;
		}
		return oldItem;
	}

	/**
	 * Sets the schema-based attributes implementation to be used for this
	 * model.
	 *
	 * @param schema	The JNDI context in which the schema is defined, or
	 *					null to not use any schema.
	 * @see #put
	 * @see #get
	 * @see com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes
	 */
	public void setSchema(final DirContext schema) {
		this.schema = schema;
	}

	/**
	 * Refresh the model's attributes from its associated file if it has an
	 * associated file.
	 *
	 * @throws	IOException	If there was a problem reading the file.
	 */
	public void refreshFromAssociatedFile() throws IOException {
		// Both tables are replaced before any check, so a refresh with no file, or a missing file,
		// leaves the model empty rather than stale.
		this.values = new Hashtable();
		this.attributeBindingCache = new Hashtable();
		if (this.file == null) {
			return;
		}
		if (!this.file.exists()) {
			return;
		}
		InputStream tin = new BufferedInputStream(new FileInputStream(
					this.file));
		try {
			//get the byte count
			byte[] countBytes = new byte[4];
			// Each record is a 4-byte length in Intel (little-endian) order followed by that many
			// entry bytes; a short read of the length ends the loop.
			while (tin.read(countBytes) == countBytes.length) {
				TvPacket countPkt = new TvPacket(countBytes);
				int count = countPkt.byteGetintel32();
				// The length read from the file sizes the buffer directly.
				byte[] entryBuffer = new byte[count];
				// A record shorter than its declared length stops loading; records read before it
				// are kept.
				if (tin.read(entryBuffer) == count) {
					//create a TV for the entry
					TvPacket entry = new TvPacket(entryBuffer);
					TokencacheValues tv = new TokencacheValues(entry);
					try {
						// The key is built the same way as the binding name in toAttributeBinding,
						// then lower-cased, so get and put find file entries.
						String key = new CompositeName().add(fromUTF8(tv
									.username().getData())).toString();
						// A later record with the same user name, in any case, replaces an earlier
						// one.
						this.values.put(key.toLowerCase(), tv);
					} catch (NamingException e) {
						throw new IOException("NamingException: " + e);
					} catch (NullPointerException e) {
						// Ignore this entry it is invalid
					}
				} else {
					// A truncated trailing record ends the load without an error.
					break;
				}
			}
		} catch (EOFException endOfFile) {
			// Create a new and empty Hashtable
			this.values = new Hashtable();
		} finally {
			tin.close();
		}
	}

	/**
	 * Writes out the model to the associated file, creating its parent
	 * directories if needed.
	 *
	 * @throws	IOException	If any exception occurred in processing or writing
	 * 						out the file.
	 */
	protected void writeModel() throws IOException {
		// The whole file is rewritten from the in-memory table on every change; record order
		// follows the table's enumeration, not insertion order.
		File targetDir = this.file.getParentFile();
		if ((targetDir != null) && !targetDir.exists()) {
			targetDir.mkdirs();
		}

		/* Write out the model to the file provided, fail if something
		 * untoward happens.
		 */
		OutputStream tout = new BufferedOutputStream(new FileOutputStream(
					this.file));
		try {
			if (this.values != null) {
				Enumeration e = this.values.elements();
				while (e.hasMoreElements()) {
					TokencacheValues tv = (TokencacheValues) e.nextElement();
					byte[] data = tv.where().getData();
					TvPacket dataPkt = new TvPacket();
					// The 4-byte little-endian length prefix here must match what
					// refreshFromAssociatedFile reads.
					dataPkt.alloc(4);
					dataPkt.byteSetintel32(data.length);
					tout.write(dataPkt.getData());
					tout.write(data);
				}
			}
		} finally {
			tout.close();
		}
	}

	/**
	 * Creates the attribute binding object representing the contents of the
	 * tokencache values object given with some name. The name is obtained from
	 * the <code>username</code> attribute.
	 *
	 * @param values	The token values to be represented as an attribute
	 *					binding object.
	 * @return	The attribute binding object representing the given token
	 * 			values.
	 * @throws	IOException	If any problems occurred in creating the attribute
	 *						binding object.
	 * @throws	NamingException	If any problems occurred in creating the name
	 *							of the attribute binding object.
	 */
	protected AttributeBinding toAttributeBinding(
			final TokencacheValues values) throws IOException, NamingException {
		try {
			// A fresh schema-based attribute set is used so the returned binding is checked
			// against the current schema.
			Attributes attribs = new SchemaBasedAttributes(this.schema);
			byte[] user = values.username().getData();

			// Set all the object class names of the entry.
			BasicAttribute oclass = new BasicAttribute(AttributeNames.LCOBJECTCLASS);
			for (int i = 0; i < OBJECTCLASS.length; i++) {
				oclass.add(OBJECTCLASS[i]);
			}
			attribs.put(oclass);
			String uname = fromUTF8(values.username().getData());
			attribs.put(ATTR_USER, uname);

			// Build the name that identifies the user within the tokencache.
			String sname = new CompositeName().add(uname).toString();
			String mappedLoginProfile = fromUTF8(values.profile().getData());
			attribs.put(ATTR_PROFILE, mappedLoginProfile);

			// Recover the token by decrypting it with the user name.
			byte[] decryptedPwd = decrypt(user, values.token().getData());
			String mappedTicket = fromUTF8(decryptedPwd);
			attribs.put(ATTR_TOKEN, mappedTicket);
			String creationtime = fromUTF8(values.creationtime().getData());
			attribs.put(ATTR_CREATION, creationtime);
			// The flag byte, not the other-info packet, decides whether the optional attribute is
			// present.
			if (0 != values.flag_other_info()) {
				attribs.put(ATTR_OTHER, values.other_info().getData());
			}
			// The name has a single component, the user name, matching the key form used in the
			// tables.
			return new AttributeBinding(sname, null, attribs);
		} catch (ProviderException e) {
			throw new IOException("crypto exception: " + e);
		}
	}

	/**
	 * Creates the tokencache values object representing the contents of the
	 * attribute binding object given.
	 *
	 * @param abinding	The attribute binding object to be represented as
	 *					tokencache values object.
	 * @return	The tokencache values object representing the given attribute
	 * 			binding object.
	 * @throws	IOException	If any problems occurred in creating the attribute
	 *						binding object.
	 * @throws	NamingException	If any problems occurred in creating the name
	 *							of the attribute binding object.
	 */
	protected TokencacheValues fromAttributeBinding(
			 final AttributeBinding abinding)
			throws IOException, NamingException {
		try {
			TokencacheValues values = new TokencacheValues();
			Attributes attribs = abinding.getAttributes();
			// Without a schema the attributes are used as given, with no type checking.
			if (this.schema != null) {
				attribs = SchemaBasedAttributes.newInstance(attribs, this.schema);
			}
			byte[] user = toUTF8((String) get(attribs, ATTR_USER));
			values.username(new TvPacket(user));
			// Each length field is taken from its packet size, so data and length cannot disagree.
			values.username_length(values.username().howBig());
			byte[] profile = toUTF8((String) get(attribs, ATTR_PROFILE));
			values.profile(new TvPacket(profile));
			values.profile_length(values.profile().howBig());
			String ticket = (String) get(attribs, ATTR_TOKEN);
			// The token is encrypted with the user name bytes, the counterpart of decrypt in
			// toAttributeBinding.
			values.token(new TvPacket(encrypt(user, toUTF8(ticket))));
			values.token_length(values.token().howBig());

			byte[] other_info = getBytes(attribs, ATTR_OTHER);
			// A flag of 0 marks absent other info and 1 marks present; no other-info packet is set
			// when it is absent.
			if (other_info == null){
				values.flag_other_info((byte)0);
			}else{
				values.flag_other_info((byte)1);
				values.other_info(new TvPacket(other_info));
				values.other_info_length(values.other_info().howBig());
			}
			byte[] creationime = toUTF8((String) get(attribs, ATTR_CREATION));
			values.creationtime(new TvPacket(creationime));
			values.creationtime_length(values.creationtime().howBig());
			return values;
		} catch (ProviderException e) {
			throw new IOException("crypto exception: " + e);
		}
	}

	/**
	 * Create the canonical form of an attribute binding for this model.
	 *
	 * @param abinding	The attribute binding object to be represented as
	 *					a canonical form of attribute binding object.
	 * @return	The attribute binding object in canonical form.
	 * @throws	IOException	If any problems occurred in creating the attribute
	 *						binding object.
	 * @throws	NamingException	If any problems occurred in creating the name
	 *							of the attribute binding object.
	 */
	protected AttributeBinding canonicalise(final AttributeBinding abinding)
			throws IOException, NamingException {
		/* Construct a schema based attributes instance from the attributes of
		 * the given attribute binding.
		 */
		SchemaBasedAttributes sbAttributes = SchemaBasedAttributes.newInstance(
				abinding.getAttributes(),
				this.schema);
		Attributes newAttribs = new SchemaBasedAttributes(this.schema);

		// Set all the object class names of the entry.
		BasicAttribute oclass = new BasicAttribute(AttributeNames.LCOBJECTCLASS);
		for (int i = 0; i < OBJECTCLASS.length; i++) {
			oclass.add(OBJECTCLASS[i]);
		}
		newAttribs.put(oclass);
		// Only the first component of the given name is kept; for example "alice/extra" becomes
		// "alice".
		CompositeName composite = new CompositeName(abinding.getName());
		String uname = composite.get(0);
		newAttribs.put(ATTR_USER, uname);
		String sname = new CompositeName().add(uname).toString();

		// Extract required attributes, looks after type checking
		newAttribs.put(ATTR_PROFILE, (String) get(sbAttributes, ATTR_PROFILE));
		newAttribs.put(ATTR_TOKEN, (String) get(sbAttributes, ATTR_TOKEN));
		newAttribs.put(ATTR_CREATION, (String) get(sbAttributes, ATTR_CREATION));

		// Extract optional attributes
		byte[] otherInfo = getBytes(sbAttributes, ATTR_OTHER);
		if (otherInfo != null) {
			newAttribs.put(ATTR_OTHER, otherInfo);
		}
		return new AttributeBinding(sname, null, newAttribs);
	}

	/**
	 * Get the encrypted value - wraps calls to the underlying JDK Security API
	 * instances with calls that only throw <code>IOException</code> or
	 * <code>NamingException</code>.
	 *
	 * @param user	The user identity;
	 * @param pwd	The token in it's raw (i.e. before hashing) form.
	 * @return The hashed value of the password that will be used to identify
	 * 			this user.
	 * @throws IOException	If any exception occured.
	 * @throws NamingException 	If any exception occured.
	 *
	 * @see TokencacheCrypto#generateUsernamePwdHash
	 */
	private byte[] encrypt(final byte[] user, final byte[] pwd)
			throws IOException, NamingException {
		try {
			// A new crypto wrapper is built per call from the cloned environment and the shared
			// crypto instance.
			TokencacheCrypto p = new TokencacheCrypto(this.environment,
					this.crypto);
			return p.generateUsernamePwdHash(user, pwd);
		} catch (ProviderException e) {
			throw new IOException("crypto exception: " + e);
		} catch (NoSuchProviderException e) {
			throw new IOException("crypto exception: " + e);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("crypto exception: " + e);
		} catch (KeyException e) {
			throw new IOException("crypto exception: " + e);
		}
	}

	/**
	 * Get the decrypted value - wraps calls to the underlying JDK Security API
	 * instances with calls that only throw <code>IOException</code> or
	 * <code>NamingException</code>.
	 *
	 * @param user	The user identity;
	 * @param pwd	The token in it's raw (i.e. after hashing) form.
	 * @return The decrypted value of the password that was used to identify
	 * 			this user.
	 * @throws IOException	If any exception occured.
	 * @throws NamingException 	If any exception occured.
	 *
	 * @see	TokencacheCrypto#extractUsernamePwd
	 */
	private byte[] decrypt(final byte[] user, final byte[] pwd)
			throws IOException, NamingException {
		try {
			TokencacheCrypto p = new TokencacheCrypto(this.environment,
					this.crypto);
			// The checked security exceptions are all turned into IOException so callers see one
			// failure type.
			return p.extractUsernamePwd(user, pwd);
		} catch (ProviderException e) {
			throw new IOException("crypto exception: " + e);
		} catch (NoSuchProviderException e) {
			throw new IOException("crypto exception: " + e);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("crypto exception: " + e);
		} catch (KeyException e) {
			throw new IOException("crypto exception: " + e);
		}
	}

	/**
	 * Get the value of attribute defined by the attribute set passed in. In-
	 * line with the expectations of attribute sets if the attribute does not
	 * exist, <code>null</code> is returned. This is a simple layer over the
	 * {@link Attributes} class methods that returns <code>null</code> for
	 * attributes that do not exist rather than an <code>Attribute</code>
	 * instance.
	 *
	 * @param attribs	The attribute set.
	 * @param name		The name of the attribute.
	 * @return	The value of the required attribute.
	 * @throws	NamingException	If the underlying JNDI API throws an exception.
	 * @see Attributes
	 */
	private Object get(final Attributes attribs, final String name)
			throws NamingException {
		Attribute attrib = attribs.get(name);
		// A missing attribute gives null rather than an empty Attribute.
		return (attrib == null ? null : attrib.get());
	}

	/**
	 * Get the value of attribute as a byte array.
	 *
	 * @param attribs	The attribute set.
	 * @param name		The name of the attribute.
	 * @return	The value of the required attribute as a byte array.
	 * @throws	NamingException	If the underlying JNDI API throws an exception.
	 * @see Attributes
	 */
	private byte[] getBytes(final Attributes attribs, final String name)
			throws NamingException {
		Object object = get(attribs, name);
		// Byte arrays pass through unchanged; any other value is converted with toString and
		// encoded as UTF-8.
		if ((object == null) || (object instanceof byte[])) {
			return (byte[]) object;
		} else {
			return toUTF8(object.toString());
		}
	}

	/**
	 * Return the contents of the given string as a UTF8 encoded byte array.
	 *
	 * @param string	The string to be encoded as UTF8.
	 * @return	The byte array holding the data in ENC_UTF8 encoding, or if there
	 * is no such encoding, then the bytes are from using the
	 * <code>String.getBytes</code> method.
	 */
	private byte[] toUTF8(final String string) {
		try {
			// If UTF-8 is unsupported the platform default charset is used, so bytes may then
			// differ between machines.
			return string.getBytes(ENC_UTF8);
		} catch (UnsupportedEncodingException e) {
			return string.getBytes();
		}
	}

	/**
	 * Return the contents of the given bytes as a ENC_UTF8 decoded string.
	 *
	 * @param bytes	The bytes holding the data in ENC_UTF8 encoding.
	 * @return	The string built by interpreting the data in the given byte
	 *			array as ENC_UTF8.
	 * @see #toUTF8
	 */
	private String fromUTF8(final byte[] bytes) {
		try {
			// Decoding mirrors toUTF8, including the same fallback to the platform default
			// charset.
			return new String(bytes, ENC_UTF8);
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	/**
	 * Serialize this model to some target stream.
	 *
	 * @param stream	The stream to which the model is to be written.
	 * @throws IOException If any I/O operation error occurs.
	 */
	private void writeObject(final ObjectOutputStream stream)
			throws IOException {
		Vector results = new Vector();
		// Serialising forces a load from the file and decrypts every entry, so the stream holds
		// plain bindings.
		NamingEnumeration e = getAll("");
		while (e.hasMoreElements()) {
			results.addElement(e.nextElement());
		}
		stream.writeObject(results);
	}

	/**
	 * Deserialize this model from some source stream.
	 *
	 * @param stream	The stream from which the model is to be loaded 
	 * @throws IOException If any I/O operation error occurs.
	 * @throws ClassNotFoundException If the class of some serialized object
	 * 									could not be found.
	 */
	private void readObject(final ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		Vector results = (Vector) stream.readObject();
		// Values are left null, so the next access reloads from the associated file and replaces
		// the cache filled below.
		this.values = null;
		this.attributeBindingCache = new Hashtable();
		Enumeration e = results.elements();
		while (e.hasMoreElements()) {
			AttributeBinding binding = (AttributeBinding) e.nextElement();
			// Bindings are keyed by lower-cased name, matching the key rule used by get and put.
			this.attributeBindingCache.put(binding.getName().toLowerCase(),
					binding);
		}
	}
}

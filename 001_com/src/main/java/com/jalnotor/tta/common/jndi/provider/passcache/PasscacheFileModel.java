package com.jalnotor.tta.common.jndi.provider.passcache;

import com.oracle.sgd.server.passcache.PasscacheConstants;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;

/**
 * This is a data model, in which all the details of the table of (Resource,
 * User, Password) entries are encapsulated. This data model is based on a file.
 * <p>
 * Entries are kept as <code>PasscacheValues</code>, keyed by the lower-cased
 * resource name, and are converted to and from <code>AttributeBinding</code>s
 * on demand. The user name and password are stored encrypted.
 */
public class PasscacheFileModel implements FileArchiveModel {
    private static final long serialVersionUID = 5485778628125572002L;
    private static final int SIZE_MIN = 0;
    /**
     * Bounds on the length prefix of each stored entry; loadValues stops reading at a length
     * outside 0 to 4096.
     */
    private static final int SIZE_MAX = 4096;

    /*
     * Here follows the Attribute tags that will be used in this context.
     */
    private static final String ATTR_OTHER = "scottapassca"
            + "cheotherinfo";
    /**
     * The index of each tag here is what getAllowedAttr returns; PasscacheFileContext scans these
     * to classify attributes.
     */
    private static final String[] ALLOWED_ATTRS = {
            "scottapasscacheresource",
            ATTR_OTHER,
            "scottapasscachetype",
            "scottapasscachesalt",
            "scottapasscacheisdomain",
            "scottapasscachescope",
            "scottapasscachettl" };
    public static final int ALLOWED_COUNT = ALLOWED_ATTRS.length;

    /**
     * Both attributes must be present for bind and rebind to succeed.
     */
    private static final String[] REQUIRED_ATTRS = {
            "scottapasscacheuid",
            "scottapasscachepassword" };
    public static final int REQUIRED_COUNT = REQUIRED_ATTRS.length;

    private static final String[] OBJECTCLASS = { "top",
            "scottapasscacheentry" };
    public static final int OBJCLASS_COUNT = OBJECTCLASS.length;

    public static final String ENC_UTF8 = "UTF8";

    protected transient Hashtable environment;
    protected transient PasscacheCrypto crypto;
    private transient DirContext schema;
    /**
     * Keys are always lower-cased resource names, making look-ups case-insensitive.
     */
    protected transient Map<String, PasscacheValues> internalCache;
    /**
     * Holds decrypted bindings built on demand; it must be kept consistent with internalCache on
     * every change.
     */
    protected transient Hashtable attributeBindingCache;
    private transient File file;
    private int saltLength;

    public static String getAllowedAttr(int index) {
        // An out of range index gives an empty string instead of throwing.
        return (index >= 0) && (index < ALLOWED_COUNT) ? ALLOWED_ATTRS[index]
                : "";
    }

    public static String getRequiredAttr(int index) {
        return (index >= 0) && (index < REQUIRED_COUNT) ? REQUIRED_ATTRS[index]
                : "";
    }

    public static String getObjectClassString(int index) {
        return (index >= 0) && (index < OBJCLASS_COUNT) ? OBJECTCLASS[index]
                : "";
    }

    /**
     * This is the only constructor of the <code>PasscacheFileModel</code>.
     * 
     * @param lookup
     *            is the File from which the internal model should be
     *            initialised.
     * @param hash
     *            is the environment of the Context; a copy is kept.
     * @param crypto
     *            is the encryptor used to encrypt the user names and
     *            passwords.
     * @param schema
     *            is the schema for the attributes.
     */
    public PasscacheFileModel(File lookup, Hashtable hash,
            PasscacheCrypto crypto, DirContext schema) {
        file = lookup;
        // The environment is cloned so later changes by the caller do not affect the crypto
        // settings used here.
        environment = (Hashtable) hash.clone();
        this.crypto = crypto;
        this.schema = schema;
        saltLength = ServerPolicy.getServerPolicy().getPasscacheSaltLength();
    }

    public synchronized File getAssociatedFile() {
        return file;
    }

    /**
     * The new file is written at once; if that fails the previous file is restored and the error
     * rethrown.
     */
    public synchronized boolean setAssociatedFile(File model) throws IOException {
        File saveAway = file;
        file = model;
        try {
            writeModel();
            return true;
        } catch (IOException e) {
            file = saveAway;
            throw e;
        }
    }

    /**
     * Lists all the passcache entries when the pathname is empty; any other
     * pathname gives an empty enumeration.
     * 
     * @param pathname
     *            is the name you want to list the passcache entries of
     * @return a NamingEnumeration of the entries found.
     * @throws java.io.IOException
     *             if anything goes wrong.
     */
    public synchronized NamingEnumeration getAll(String pathname) throws IOException {
        // Only the empty name lists entries; the model is flat, so any other name gives an empty
        // enumeration.
        if (pathname.length() == 0) {
            if (internalCache == null) {
                refreshFromAssociatedFile();
            }
            // The key enumeration is taken once here; each next() decrypts its entry lazily
            // through get().
            final Enumeration<String> keys = Collections.enumeration(internalCache.keySet());
            return new BaseListEnumerator() {
                /**
                 * Returns true if there are more entries.
                 * 
                 * @return true if there are more entries.
                 */
                public boolean hasMore() throws NamingException {
                    return keys.hasMoreElements();
                }

                /**
                 * Returns the next passcache binding in the list.
                 * 
                 * @return the next passcache binding in the list
                 */
                public Object next() throws NamingException {
                    try {
                        return PasscacheFileModel.this.get(keys.nextElement());
                    } catch (IOException e) {
                        NamingException ex = new NamingException();
                        ex.setRootCause(e);
                        throw ex;
                    }
                }
            };
        }
        return BaseListEnumerator.EMPTY_ENUMERATION;
    }

    public synchronized AttributeBinding get(String atom) throws IOException {
        String key = atom.toLowerCase();
        if (internalCache == null) {
            refreshFromAssociatedFile();
        }

        // A decrypted binding is reused when present; otherwise the stored entry is decrypted once
        // and remembered.
        if (attributeBindingCache.containsKey(key)) {
            return (AttributeBinding) attributeBindingCache.get(key);
        } else if (internalCache.containsKey(key)) {
            try {
                AttributeBinding r = toAttributeBinding(internalCache.get(key));
                attributeBindingCache.put(key, r);
                return r;
            } catch (NamingException e) {
                throw new IOException("NamingException: " + e);
            }
        } else {
            // An unknown name gives null rather than an exception.
            return null;
        }
    }

    public synchronized AttributeBinding put(AttributeBinding obj)
            throws IOException {
        AttributeBinding newAC;
        try {
            // Canonicalising first keeps only the known attributes, so the comparisons below are
            // between like forms.
            newAC = canonicalise(obj);
        } catch (NamingException e) {
            throw new IOException("NamingException: " + e);
        }
        if (internalCache == null) {
            refreshFromAssociatedFile();
        }
        String key = newAC.getName().toLowerCase();
        Object cachedAC = attributeBindingCache.get(key);
        // An unchanged binding needs no encryption or write.
        if ((cachedAC != null) && cachedAC.equals(newAC)) {
            return newAC;
        }

        PasscacheValues newPsa;
        try {
            newPsa = fromAttributeBinding(newAC);
        } catch (NamingException e) {
            throw new IOException("Got naming exception: " + e);
        }
        PasscacheValues cachedPsa = internalCache.get(key);
        // With no decrypted binding cached, the encrypted forms are compared instead to skip a
        // needless write.
        if ((cachedAC == null) && (cachedPsa != null)
                && cachedPsa.equals(newPsa)) {
            return newAC;
        }

        internalCache.put(key, newPsa);
        AttributeBinding oldAC = (AttributeBinding) attributeBindingCache.put(
                key, newAC);
        try {
            // The old binding is decrypted before writing so it can be both returned and restored
            // on failure.
            if ((oldAC == null) && (cachedPsa != null)) {
                oldAC = toAttributeBinding(cachedPsa);
            }
            writeModel();
        } catch (Exception e) {
            // restore the internal cache to the previous state
            if (cachedPsa == null) {
                internalCache.remove(key);
            } else {
                internalCache.put(key, cachedPsa);
            }
            if (oldAC == null) {
                attributeBindingCache.remove(key);
            } else {
                attributeBindingCache.put(key, oldAC);
            }

            try {
                writeModel();
            } catch (Exception ignore) {
                // the original failure is reported below
            }
            // report the failure
            if (e instanceof IOException) {
                // IOException and RuntimeException keep their type; anything else is wrapped as
                // IOException.
                throw (IOException) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new IOException("Exception: " + e);
            }
        }
        // Returns the previous binding, or null if the name was new.
        return oldAC;
    }

    public synchronized AttributeBinding remove(String atom)
            throws IOException {
        String key = atom.toLowerCase();
        if (internalCache == null) {
            refreshFromAssociatedFile();
        }
        // The old binding is fetched first so it can be returned and restored if the write fails.
        AttributeBinding oldAC = get(key);
        attributeBindingCache.remove(key);
        PasscacheValues psa = internalCache.remove(key);
        try {
            writeModel();
            return oldAC;
        } catch (IOException e) {
            // restore the internal cache to the previous state
            if (psa != null) {
                internalCache.put(key, psa);
            }
            if (oldAC != null) {
                attributeBindingCache.put(key, oldAC);
            }
            try {
                writeModel();
            } catch (IOException ignore) {
            }
            // report the failure
            throw e;
        }
    }

    public void setSchema(DirContext schema) {
        this.schema = schema;
    }

    public void refreshFromAssociatedFile() throws IOException {
        if (internalCache == null) {
            // Both caches are created even when no file exists, so callers can use them straight
            // after this call.
            internalCache = new ConcurrentHashMap();
        }
        if (attributeBindingCache == null) {
            attributeBindingCache = new Hashtable();
        }
        if ((file == null) || !file.exists()) {
            return;
        }
        try {
            for (Iterator i = loadValues(file).iterator(); i.hasNext();) {
                PasscacheValues psa = (PasscacheValues) i.next();
                try {
                    // The key is formed as a composite name from the stored resource, matching the
                    // bind names made by toAttributeBinding.
                    String key = (new CompositeName().add(fromUTF8(psa
                            .resource().getData()))).toString();
                    internalCache.put(key.toLowerCase(), psa);
                } catch (NamingException e) {
                    throw new IOException("NamingException: " + e);
                } catch (NullPointerException npe) {
                }
            }
        } catch (IOException e) {
            // A read failure is reported and leaves no model, so the next access reads the file
            // again rather than writing a partial or empty model over it.
            internalCache = null;
            throw e;
        }
    }

    /**
     * Write a new version of the actual model to its file. Each entry is
     * written as its length followed by its packed data. Entries whose type or
     * scope cannot be serialised cause a <code>ProviderException</code>.
     */
    protected void writeModel() throws IOException {
        // Parent directories are created first because FileOutputStream does not create them.
        File parent = new File(file.getParent());
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // Opening the stream truncates the file, so a failure later in the loop leaves it partly
        // written.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        try {
            if (internalCache == null) {
                return;
            }
            for (Iterator i = internalCache.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                PasscacheValues psa = (PasscacheValues) e.getValue();
                int type = psa.type();
                int scope = psa.scope();
                // Types 2 and 3 are always stored with scope 0; type 3 skips the serialisable
                // check below.
                if ((type == PassprotConstants.TypePersistent) || (type == PassprotConstants.TypeSSO)) {
                    psa.scope(PassprotConstants.ScopeForever);
                    scope = psa.scope();
                }
                if ((type != PassprotConstants.TypePersistent)
                        && !(PasscacheConstants.SERIALIZABLE_TYPES
                                .contains(type) && PasscacheConstants.SERIALIZABLE_SCOPES
                                    .contains(scope))) {
                    // One entry that cannot be serialised aborts the whole write.
                    throw new ProviderException("NOT_SERIALIZABLE");
                }
                // write the number of bytes in the upcoming data
                TvPacket temp = new TvPacket();
                // Each entry is prefixed with its length as a 4-byte value; e.g. a 120-byte entry
                // is written as 4 length bytes then 120 data bytes.
                temp.alloc(4);
                temp.byteSetintel32(psa.getData().length);
                os.write(temp.getData());
                // write the packed entry to the output stream.
                os.write(psa.getData());
            }
        } finally {
            os.close();
        }
    }

    /**
     * Converts a stored entry into an <code>AttributeBinding</code>, decrypting
     * the user name and password.
     * 
     * @param psa
     *            is the <code>PasscacheValues</code> to be translated
     * @return an <code>AttributeBinding</code> that is the result
     */
    protected AttributeBinding toAttributeBinding(PasscacheValues psa)
            throws IOException, NamingException {
        try {
            /*
             * We are now going to recover all the attributes of the model, then
             * store them in an AttributeBinding object.
             */
            Attributes attrs = new SchemaBasedAttributes(schema);
            // The plaintext resource name is the key material for decrypting the user name and
            // password.
            byte[] ba1 = psa.resource().getData();
            BasicAttribute objClass = new BasicAttribute(
                    AttributeNames.LCOBJECTCLASS);
            for (int i = 0; i < OBJECTCLASS.length; i++) {
                objClass.add(OBJECTCLASS[i]);
            }
            attrs.put(objClass);
            String bindName = fromUTF8(psa.resource().getData());
            attrs.put("scottapasscacheresource", bindName);
            bindName = (new CompositeName().add(bindName)).toString();
            attrs.put("scottapasscacheuid",
                    fromUTF8(decrypt(ba1, psa.user().getData())));
            String salt = fromUTF8(psa.passwdsalt().getData());
            attrs.put("scottapasscachesalt", salt);
            String pwd = fromUTF8(decrypt(ba1, psa.passwd().getData()));
            // The salt is stored prefixed to the password before encryption, so it is removed here
            // to give back the plain password.
            if ((salt != null) && (pwd.startsWith(salt))) {
                pwd = pwd.substring(salt.length());
            }
            attrs.put("scottapasscachepassword", pwd);
            attrs.put("scottapasscachettl",
                    Integer.valueOf(psa.timetolive()));
            attrs.put("scottapasscachescope",
                    Integer.valueOf(psa.scope()));
            attrs.put("scottapasscachetype", Integer.valueOf(psa.type()));
            attrs.put("scottapasscacheisdomain",
                    Integer.valueOf(psa.flag_IsDomainPW()));
            if (0 != psa.flag_other_info()) {
                byte[] ba2 = psa.other_info().getData();
                attrs.put(ATTR_OTHER, ba2);
            }
            // The binding name is the resource escaped as a composite name.
            return new AttributeBinding(bindName, null, attrs);
        } catch (ProviderException e) {
            // log an error message
            PasscacheLogPolicy.POLICY.logPasscacheException(e);
            throw new IOException("crypto exception: " + e);
        }
    }

    /**
     * This is the inverse of <code>toAttributeBinding</code>: it builds an
     * encrypted <code>PasscacheValues</code> from the name and attributes of a
     * supplied AttributeBinding. A salt is generated when none is given.
     * 
     * @param lookup
     *            is the <code>AttributeBinding</code> to be encapsulated.
     * @return a <code>PasscacheValues</code> object packed and encrypted.
     */
    protected PasscacheValues fromAttributeBinding(AttributeBinding lookup)
            throws IOException, NamingException {
        try {
            PasscacheValues psa = new PasscacheValues();
            Attributes attrs = lookup.getAttributes();
            if (schema != null) {
                attrs = SchemaBasedAttributes.newInstance(attrs, schema);
            }
            // Only the first component of the bind name is used as the resource.
            byte[] ba1 = toUTF8(((new CompositeName(lookup.getName())).get(0)));
            psa.resource(new TvPacket(ba1));
            psa.resource_length(psa.resource().howBig());
            String uid = (String) get(attrs, "scottapasscacheuid");
            psa.user(new TvPacket(encrypt(ba1, toUTF8(uid))));
            psa.user_length(psa.user().howBig());
            String salt = (String) get(attrs, "scottapasscachesalt");
            if (salt != null) {
                psa.passwdsalt(new TvPacket(toUTF8(salt)));
                psa.passwdsalt_length(psa.passwdsalt().howBig());
            } else {
                try {
                    // The salt is generated only when none is supplied; a crypto failure is logged
                    // and reported as an IOException.
                    new PasscacheCrypto(environment, crypto);
                    salt = PasscacheCrypto.getSalt(saltLength);
                    psa.passwdsalt(new TvPacket(toUTF8(salt)));
                    psa.passwdsalt_length(psa.passwdsalt().howBig());
                } catch (ProviderException | NoSuchProviderException
                        | NoSuchAlgorithmException | KeyException e) {
                    // Log an error message
                    PasscacheLogPolicy.POLICY.logPasscacheException(e);
                    throw new IOException("crypto exception: " + e);
                }
            }
            String pwd = (String) get(attrs, "scottapasscachepassword");
            // The salt is prefixed to the password before encrypting.
            psa.passwd(new TvPacket(encrypt(ba1, toUTF8(salt + pwd))));
            psa.passwd_length(psa.passwd().howBig());
            psa.type(getNumber(attrs, "scottapasscachetype",
                    Integer.valueOf(0)).intValue());
            psa.scope(getNumber(attrs, "scottapasscachescope",
                    Integer.valueOf(0)).intValue());
            psa.flag_IsDomainPW(getNumber(attrs,
                    "scottapasscacheisdomain", Integer.valueOf(0))
                    .byteValue());
            byte[] ba2 = getBytes(attrs, ATTR_OTHER);
            if (ba2 == null) {
                // The flag records whether other info follows; only when it is 1 are the data and
                // length set.
                psa.flag_other_info((byte) 0);
            } else {
                psa.flag_other_info((byte) 1);
                psa.other_info(new TvPacket(ba2));
                psa.other_info_length(psa.other_info().howBig());
            }
            psa.timetolive(getNumber(attrs, "scottapasscachettl",
                    Integer.valueOf(0)).intValue());
            return psa;
        } catch (ProviderException e) {
            PasscacheLogPolicy.POLICY.logPasscacheException(e);
            throw new IOException("crypto exception: " + e);
        }
    }

    /**
     * We want to make sure that only the usable attributes appear in the
     * AttributeBinding that we choose to store for any passcache. This method
     * produces a "canonicalised" attribute binding for a passed
     * <code>AttributeBinding</code>.
     * 
     * @param lookup
     *            is the AttributeBinding to be processed.
     * @return the processed AttributeBinding.
     */
    protected AttributeBinding canonicalise(AttributeBinding lookup)
            throws IOException, NamingException {
        SchemaBasedAttributes attrs = SchemaBasedAttributes.newInstance(lookup
                .getAttributes(), schema);
        Attributes ra = new SchemaBasedAttributes(schema);
        BasicAttribute objClass = new BasicAttribute(
                AttributeNames.LCOBJECTCLASS);
        for (int i = 0; i < OBJECTCLASS.length; i++) {
            objClass.add(OBJECTCLASS[i]);
        }
        ra.put(objClass);
        String bindName = ((new CompositeName(lookup.getName())).get(0));
        ra.put("scottapasscacheresource", bindName);
        bindName = (new CompositeName().add(bindName)).toString();
        // Only known attributes are copied, so any other attribute in the supplied binding is
        // dropped.
        ra.put("scottapasscacheuid", (String) get(attrs,
                "scottapasscacheuid"));
        ra.put("scottapasscachepassword", (String) get(attrs,
                "scottapasscachepassword"));
        String salt = (String) get(attrs, "scottapasscachesalt");
        if (salt != null) {
            ra.put("scottapasscachesalt", salt);
        }
        ra.put(
                "scottapasscachescope",
                Integer.valueOf(getNumber(attrs, "scottapasscachescope",
                        Integer.valueOf(0)).intValue()));
        ra.put("scottapasscachettl", Integer.valueOf(getNumber(attrs,
                "scottapasscachettl", Integer.valueOf(0)).intValue()));
        ra.put(
                "scottapasscachetype",
                Integer.valueOf(getNumber(attrs, "scottapasscachetype",
                        Integer.valueOf(0)).intValue()));
        // The domain flag is narrowed to a byte, matching what fromAttributeBinding stores.
        ra.put("scottapasscacheisdomain", Integer.valueOf(getNumber(
                attrs, "scottapasscacheisdomain", Integer.valueOf(0))
                .byteValue()));
        byte[] ba2 = getBytes(attrs, ATTR_OTHER);
        if (ba2 != null) {
            ra.put(ATTR_OTHER, ba2);
        }
        return new AttributeBinding(bindName, null, ra);
    }

    /**
     * Encrypts a value for the given resource.
     * 
     * @param name
     *            is the *plaintext* name of the resource.
     * @param pwd
     *            is the *plaintext* value to be encrypted.
     * @return the encrypted bytes.
     */
    private byte[] encrypt(byte[] name, byte[] pwd) throws IOException,
            NamingException {
        try {
            // A fresh crypto object is built for each call from the environment and base
            // encryptor.
            PasscacheCrypto crv = new PasscacheCrypto(environment, crypto);
            return crv.generateResourcePwdHash(name, pwd);
        } catch (KeyException | NoSuchAlgorithmException
                | NoSuchProviderException | ProviderException e) {
            throw new IOException("crypto exception: " + e);
        }
    }

    /**
     * This method does exactly the inverse transform to
     * <code>encrypt(byte[], byte[])</code>
     * 
     * @param name
     *            is the plaintext name of the Resource
     * @param pwd
     *            is the encrypted value
     * @return the plaintext value for this Resource.
     */
    private byte[] decrypt(byte[] name, byte[] pwd) throws IOException,
            NamingException {
        try {
            PasscacheCrypto crv = new PasscacheCrypto(environment, crypto);
            return crv.extractResourcePwd(name, pwd);
        } catch (KeyException | NoSuchAlgorithmException
                | NoSuchProviderException | ProviderException e) {
            throw new IOException("crypto exception: " + e);
        }
    }

    /**
     * This method returns the value of an attribute by its tag, stripped of
     * its attribute wrapper.
     * 
     * @param attrs
     *            is the collection of attributes to be searched
     * @param key
     *            is the key of the attribute you want
     * @return the first value of the attribute, or null if it is absent.
     * @throws javax.naming.NamingException
     *             if anything whatsoever goes wrong.
     */
    private Object get(Attributes attrs, String key) throws NamingException {
        Attribute attr = attrs.get(key);
        return attr == null ? null : attr.get();
    }

    /**
     * Returns the value of an attribute as a Number, or the default value if
     * it is absent or not a number.
     */
    private Number getNumber(Attributes attrs, String key,
            Number defaultValue) throws NamingException {
        Object ob = get(attrs, key);
        if (ob == null) {
            return defaultValue;
        }
        if (ob instanceof Number) {
            return (Number) ob;
        }
        try {
            // Non-numeric values are parsed from their text; unparsable text gives the default.
            return Integer.valueOf(ob.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private byte[] getBytes(Attributes attrs, String key)
            throws NamingException {
        Object ob = get(attrs, key);
        // Byte arrays pass through; other values are converted to UTF-8 bytes of their text.
        return (ob == null) || (ob instanceof byte[]) ? (byte[]) ob
                : toUTF8(ob.toString());
    }

    private byte[] toUTF8(String str) {
        try {
            return str.getBytes(ENC_UTF8);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform encoding if UTF-8 is not supported.
            return str.getBytes();
        }
    }

    private String fromUTF8(byte[] ba) {
        try {
            return new String(ba, ENC_UTF8);
        } catch (UnsupportedEncodingException e) {
            return new String(ba);
        }
    }

    /**
     * Write all the entries out as a Vector of AttributeBinding.
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        Vector model = new Vector();
        // Serialisation writes the decrypted bindings, not the encrypted entries.
        for (Enumeration i = getAll(""); i.hasMoreElements();) {
            model.addElement(i.nextElement());
        }
        os.writeObject(model);
    }

    /**
     * Read the entries from the Stream into the attribute binding cache.
     */
    private void readObject(ObjectInputStream arg0) throws IOException,
            ClassNotFoundException {
        Vector model = (Vector) arg0.readObject();
        // internalCache is left null so the next access reloads from the file.
        internalCache = null;
        attributeBindingCache = new Hashtable();
        Object ar;
        for (Enumeration i = model.elements(); i.hasMoreElements();) {
            ar = i.nextElement();
            attributeBindingCache.put(((AttributeBinding) ar).getName()
                    .toLowerCase(), (AttributeBinding) ar);
        }
    }

    /**
     * Append an ObjectClass attribute to an existing Attributes to give it the
     * minimum that it would require to look like a PasscacheEntry. Any flesh
     * and fill has to be supplied elsewhere.
     * 
     * @param targetAttrs
     *            is an Attributes to be augmented with an ObjectClass.
     */
    public static void setupObjectClass(Attributes targetAttrs) {
        BasicAttribute objClass = new BasicAttribute(
                AttributeNames.LCOBJECTCLASS);
        for (int i = 0; i < OBJECTCLASS.length; i++) {
            objClass.add(OBJECTCLASS[i]);
        }
        targetAttrs.put(objClass);
    }

    protected static List<PasscacheValues> loadValues (File file) throws IOException {
        List<PasscacheValues> list = new ArrayList();
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] lenba = new byte[4];
            // Reading stops at end of file or a short length prefix.
            while (is.read(lenba) == lenba.length) {
                int len = new TvPacket(lenba).byteGetintel32();
                // A length outside 0 to 4096 marks the file as invalid; entries read so far are
                // kept.
                if ((len < SIZE_MIN) || (len > SIZE_MAX)) {
                    PasscacheLogPolicy.POLICY.logPasscacheInvalidFile(file.getName());
                    break;
                }
                byte[] ba = new byte[len];
                if (is.read(ba) == ba.length) {
                    PasscacheValues psa = new PasscacheValues(new TvPacket(ba));
                    if (!psa.isValid()) {
                        // Entries that fail validation are tried as the legacy format; if that
                        // fails too, reading stops.
                        psa = PasscacheUtil.migrateLegacyEntry(ba);
                        if (psa == null) {
                            PasscacheLogPolicy.POLICY.logPasscacheInvalidFile(file.getName());
                            break;
                        }
                    }
                    list.add(psa);
                } else {
                    PasscacheLogPolicy.POLICY.logPasscacheInvalidFile(file.getName());
                    break;
                }
            }
        } finally {
            is.close();
        }
        return list;
    }
}

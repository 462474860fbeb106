/*
 * A java.util.Properties table bound to a file on disk that can show its entries as JNDI directory
 * attributes and be rebuilt from such attributes. Property keys become attribute IDs by swapping
 * periods for hyphens, and values are split on escaped commas when an attribute is multi-valued,
 * as decided by the instance flag or by the schema's SINGLE-VALUE definition. reload reads the
 * file under a per-path read lock and drops the cached Attributes, and save writes under the same
 * path's write lock. toAttributes calls reload first whenever the file's modification time no
 * longer matches the one recorded at the last load. The static caches for ID translation, schema
 * validity and multi-valuedness are keyed by ID alone and shared by every instance in the JVM.
 */
package com.jalnotor.jndi.provider.properties;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.common.CharacterEscaper;
import com.jalnotor.cid.common.EscapedStringSplitter;
import com.jalnotor.cid.common.RRWL16Methods;
import com.jalnotor.cid.common.SlashCharacterEscaper;
import com.jalnotor.jndi.provider.file.FileAssociation;
import com.jalnotor.jndi.provider.file.FileBaseContext;
import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.toolkit.utils.Attributisable;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttribute;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.common.config.ConfigLogPolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class PropertyFile extends Properties implements Attributisable, FileAssociation
{
    private static final long serialVersionUID = 3557368228553487905L;
    private static final int INITIAL_SIZE = 512;

    protected static final char PERIOD = '.';
    protected static final char HYPHEN = '-';

    private static final String COMMA = ",";

    /**
     * Attribute IDs whose schema lookup gave NameNotFoundException, so toAttributes skips them
     * without asking again; the result is reused by every instance, whatever schema it holds.
     */
    private static final Set<String> badAttributes = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Attribute IDs already confirmed by a successful schema lookup.
     */
    private static final Set<String> goodAttributes = Collections.synchronizedSet(new HashSet<String>(
            INITIAL_SIZE * 2));

    /**
     * Remembers isMultiValued answers per attribute ID; filled only when a schema is present and
     * the instance flag is false.
     */
    private static final Map<String, Boolean> multiValuedMap = Collections.synchronizedMap(new HashMap<String, Boolean>(INITIAL_SIZE * 2));

    /**
     * Memoized results of keyToAttributeID and attributeIDToKey, so each distinct string goes
     * through charSub once.
     */
    private static final Map<String, String> keyToAttributeID = Collections.synchronizedMap(new HashMap<String, String>(INITIAL_SIZE * 2));

    private static final Map<String, String> attributeIDToKey = Collections.synchronizedMap(new HashMap<String, String>(INITIAL_SIZE * 2));

    /**
     * One fair read/write lock per path string, created on demand by getLock; the plain HashMap is
     * guarded by getLock's class-level synchronization.
     */
    private static final HashMap<String, ReentrantReadWriteLock> locks = new HashMap<String, ReentrantReadWriteLock>(INITIAL_SIZE);

    /**
     * When true, every attribute is treated as multi-valued and the schema is never asked.
     */
    boolean multiValued;

    protected transient DirContext schema;
    transient File file;
    transient Attributes attributes;
    /**
     * File modification time recorded by reload or the attribute constructor; modified compares
     * the file's current time against it.
     */
    long lastmod;

    /**
     * Comment written at the top of the file by save; concatenating the Class object yields "class
     * " followed by the full class name.
     */
    public static final String HEADER = "Written by "
            + PropertyFile.class;

    /**
     * Object class put into every Attributes this class builds; fileFromAttributes and
     * propsFromAttributes accept only attributes whose objectClass contains "properties".
     */
    public static final BasicAttribute OBJECTCLASS = new BasicAttribute(ISchemaConstants.LCOBJECTCLASS);
    static {
        OBJECTCLASS.add("top");
        OBJECTCLASS.add("file");
        OBJECTCLASS.add("properties");
        OBJECTCLASS.add("javaattributisableobject");
    }

    /**
     * The one schema attribute fetched from an attribute definition to decide if it is
     * multi-valued.
     */
    static String[] SINGLE_VALUE_ID = new String[] { "SINGLE-VALUE" };

    static boolean ADD_DEBUG_HEADERS = Boolean.getBoolean("com.jalnotor.jndi.provider.properties.headers.debug");

    /**
     * False when no file is bound; any difference counts, and since File.lastModified gives 0 for
     * a missing file, deleting the file also reads as modified.
     */
    public boolean modified() {
        return (file != null) && (lastmod != file.lastModified());
    }

    public File getAssociatedFile() {
        return file;
    }

    /**
     * Writes the current entries to the new file at once; lastmod is not updated, so the next
     * toAttributes call sees a changed time and reloads what was just written.
     */
    public synchronized boolean setAssociatedFile(File f) throws IOException {
        file = f;
        save(this, file);
        return true;
    }

    public void refreshFromAssociatedFile() throws IOException {
        reload();
    }

    /**
     * Compares entries against any Properties, key by key; locks the class, then this, then the
     * other object, always in that order.
     */
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof Properties))
            return false;
        synchronized (PropertyFile.class) {
            synchronized (this) {
                synchronized (obj) {
                    Properties other = (Properties) obj;
                    if (other.size() != size())
                        return false;
                    for (Enumeration e = keys(); e.hasMoreElements();) {
                        Object key = e.nextElement();
                        Object otherData = other.get(key);
                        if ((otherData == null)
                                || !otherData.equals(get(key)))
                            return false;
                    }
                    return true;
                }
            }
        }
    }

    public int hashCode() {
        // Throws on every call, so instances cannot serve as keys in hash-based collections.
        throw new UnsupportedOperationException();
    }

    /**
     * For example "mail.smtp.host" becomes "mail-smtp-host".
     */
    public static String keyToAttributeID(String key) {
        String id = keyToAttributeID.get(key);
        if (id == null) {
            id = charSub(key, PERIOD, HYPHEN);
            keyToAttributeID.put(key, id);
        }
        return id;
    }

    public static String attributeIDToKey(String id) {
        String key = attributeIDToKey.get(id);
        if (key == null) {
            key = charSub(id, HYPHEN, PERIOD);
            attributeIDToKey.put(id, key);
        }
        return key;
    }

    /**
     * The builder is created only at the first match, so a string without the character is
     * returned as the same instance; for "a.b.c" with '.' to '-', matches at 1 and 3 give "a-b-c".
     */
    protected static String charSub(String s, char from, char to) {
        StringBuilder sb = null;
        for (int i = s.indexOf(from); i >= 0; i = s.indexOf(from, i + 1)) {
            if (sb == null) {
                sb = new StringBuilder(s);
            }
            sb.setCharAt(i, to);
        }
        return (sb == null) ? s : sb.toString();
    }

    public synchronized Attributisable fromAttributes(Attributes attrs) throws NamingException {
        // Yields null when objectClass lacks "properties"; the constructor reads the file's
        // modification time, so file must be set.
        return fileFromAttributes(file, attrs, schema, multiValued);
    }

    public Attributes toAttributes(String[] attrIDs) throws NamingException {
        // A reload failure is rethrown as a NamingException with the IOException as root cause.
        if (modified()) {
            try { reload(); } catch (IOException e) {
                NamingException ne = new NamingException(e.getMessage());
                ne.setRootCause(e);
                throw ne;
            }
        }
        // Once the full set is cached it is returned for every call, including one that names
        // specific IDs, until reload or setSchema clears it.
        if (attributes != null)
            return attributes;

        if (attrIDs == null) {
            attributes = newAttributes();
            for (Enumeration prompt = propertyNames(); prompt.hasMoreElements();) {
                String key = (String) prompt.nextElement();
                String attrID = keyToAttributeID(key);
                //Check schema to make sure it is a valid attribute
                if (schema != null) {
                    if (badAttributes.contains(attrID)) {
                        continue;
                    } else if (!goodAttributes.contains(attrID)) {
                        try {
                            schema.lookup("AttributeDefinition/" + attrID);
                            goodAttributes.add(attrID);
                        } catch (NameNotFoundException e) {
                            ConfigLogPolicy.POLICY.attributeNotInSchema(key, file);
                            badAttributes.add(attrID);
                            continue;
                        }
                    }
                }
                Attribute attr = newAttribute(attrID);
                for (Enumeration e = propToValues(attrID, getProperty(key)); e
                        .hasMoreElements();) {
                    attr.add(e.nextElement());
                }
                attributes.put(attr);
            }
        } else {
            // Requested subsets are not cached
            Attributes requested = newAttributes();
            requested.put(OBJECTCLASS);
            for (int i = 0; i < attrIDs.length; i++) {
                String attrProp = getProperty(attributeIDToKey(attrIDs[i]));
                if (attrProp != null) {
                    Attribute attr = newAttribute(attrIDs[i]);
                    for (Enumeration e = propToValues(attr.getID(), attrProp); e.hasMoreElements(); ) {
                        attr.add(e.nextElement());
                    }
                    requested.put(attr);
                }
            }
            return requested;
        }
        return attributes;
    }

    protected Attributes newAttributes(){
        // A schema-aware container when a schema is set; either way it starts with OBJECTCLASS.
        Attributes a = (schema == null) ? (Attributes) new BasicAttributes()
                : (Attributes) new SchemaBasedAttributes(schema);
        a.put(OBJECTCLASS);
        return a;
    }
    protected Attribute newAttribute(String a) {
        return (schema == null) ? (Attribute) new BasicAttribute(a)
                : (Attribute) new SchemaBasedAttribute(a, schema);
    }

    /**
     * Multi-valued attributes become one string of values joined by commas. Commas inside a value
     * are escaped so propToValues can split the string back the same way. A single value has its
     * escape character escaped, as LonelyEnumeration unescapes it.
     */
    public String valuesToProp(Attribute a)
            throws NamingException {
        if (!isMultiValued(a.getID())) {
            // For a single-valued attribute, get returns only its first value, so any further
            // values are not written.
            return SlashCharacterEscaper.CHARACTER_ESCAPER.escape(valueToProp(a.get()), "");
        }
        StringBuilder sb = new StringBuilder();
        NamingEnumeration values = a.getAll();
        {
            CharacterEscaper ce = SlashCharacterEscaper.CHARACTER_ESCAPER;
            String comma = String.valueOf(COMMA);
            if (values.hasMore()) {
                // The first value gets no leading comma and later ones are prefixed with one, so
                // values "x" and "y,z" become "x,y" followed by an escaped comma and "z".
                String value = valueToProp(values.nextElement());
                sb.append(ce.escape(value, comma));
            }
            while (values.hasMore()) {
                sb.append(COMMA);
                String value = valueToProp(values.nextElement());
                sb.append(ce.escape(value, comma));
            }
        }
        return sb.toString();
    }

    public String valueToProp(Object val)
            throws NamingException {
        // Byte arrays are stored as Base64 text and everything else by toString; no step in this
        // class decodes Base64, so such values come back as text.
        return (val instanceof byte[]) ? Base64.encode((byte[]) val) : val.toString();
    }

    protected Enumeration propToValues(String attrID, String prop)
            throws NamingException {
        return (isMultiValued(attrID)) ? (Enumeration) new EscapedStringSplitter(prop, COMMA) : (Enumeration) new LonelyEnumeration(prop);
    }

    protected boolean isMultiValued(String attrID) throws NamingException {
        // The instance flag wins, then a missing schema means single-valued, then the shared
        // cache, then a schema query.
        if (multiValued)
            return true;
        if (schema == null){
            return false;
        }
        Boolean val = multiValuedMap.get(attrID);
        if (val != null) {
            return val.booleanValue();
        }
        Attributes matchingAttrs;
        // A local copy keeps the lock and the query on the same object even if setSchema replaces
        // the field meanwhile.
        final DirContext schema = this.schema;
        synchronized (schema) {
            matchingAttrs = schema
                    .getAttributes("AttributeDefinition/" + attrID,
                            SINGLE_VALUE_ID);
        }
        // Only a SINGLE-VALUE of "TRUE", in any case, makes the attribute single-valued; a missing
        // definition value means multi-valued.
        if (matchingAttrs.get(SINGLE_VALUE_ID[0]) != null
                && matchingAttrs.get(SINGLE_VALUE_ID[0]).get().toString()
                .equalsIgnoreCase("TRUE")) {
            multiValuedMap.put(attrID, Boolean.FALSE);
            return false;
        }
        multiValuedMap.put(attrID, Boolean.TRUE);
        return true;
    }

    /**
     * @param file
     *            The file the properties are from
     * @param attrs
     *            The attributes to load from
     * @param schema
     *            The schema to use (if null, do not do any schema based checks
     *            or validations)
     * @return null if the attributes are not the right object class
     */

    public static PropertyFile fileFromAttributes(File file,
            Attributes attrs, DirContext schema, boolean multiValued)
            throws NamingException {
        if (attrs == null) {
            return null;
        }
        final Attribute objectClass = attrs.get(OBJECTCLASS.getID());
        if ((objectClass != null) && objectClass.contains("properties")) {
            return new PropertyFile(file, attrs, schema, multiValued);
        }
        return null;
    }

    /**
     * Builds a plain Properties with only the first value of each attribute, taken by toString
     * with no escaping or Base64; objectClass and empty attributes are skipped.
     */
    public static Properties propsFromAttributes(Attributes attrs) throws NamingException {
        if (attrs == null) {
            return null;
        }
        final Attribute objectClass = attrs.get(OBJECTCLASS.getID());
        if ((objectClass != null) && objectClass.contains("properties")) {
            Properties p = new Properties();
            for (NamingEnumeration e = attrs.getAll(); e.hasMore();) {
                final Attribute attr = (Attribute) e.next();
                if (attr.getID().equalsIgnoreCase(OBJECTCLASS.getID()))
                    continue;
                if (attr.size() == 0)
                    continue;
                p.put(attributeIDToKey(attr.getID()), attr.get().toString());
            }
            return p;
        }
        return null;
    }

    /**
     * Loads the file at once, so a missing or unreadable file makes construction throw.
     */
    public PropertyFile(File f, DirContext schema, boolean multiValued) throws IOException {
        file = f;
        this.schema = schema;
        this.multiValued = multiValued;
        reload();
    }

    /**
     * Takes its entries from the attributes only and writes nothing; lastmod is taken from the
     * file, so modified stays false until the file changes on disk.
     */
    protected PropertyFile(File f, Attributes a, DirContext schema, boolean multiValued) throws NamingException {
        file = f;
        this.schema = schema;
        this.multiValued = multiValued;
        lastmod = file.lastModified();

        NamingEnumeration aEnum = a.getAll();
        attributeLoop:
        while (aEnum.hasMore()) {
            Attribute at = (Attribute) aEnum.next();
            String id = at.getID();
            //Make sure we do not add our IDs
            for (int i = FileBaseContext.ID_COUNT - 1; i >= 0; i--) {
                if (id.equalsIgnoreCase(FileBaseContext.getIDString(i)))
                    continue attributeLoop;
            }
            //Don't add base properties object class
            if (id.equalsIgnoreCase(OBJECTCLASS.getID())) {
                Attribute temp = (Attribute) at.clone();
                for (NamingEnumeration oc = OBJECTCLASS.getAll(); oc.hasMore();){
                    temp.remove(oc.next());
                }
                if (temp.size() == 0)
                    continue;
            }
            super.put(attributeIDToKey(at.getID()), valuesToProp(at));
        }
    }

    protected final synchronized void reload() throws IOException {
        ReentrantReadWriteLock.ReadLock lock = getLock(file.toString()).readLock();
        boolean loaded = false;
        try {
            // First tries to take the read lock without waiting; on failure or interruption it
            // falls through to a blocking, uninterruptible lock.
            loaded = lock.tryLock(0, TimeUnit.SECONDS);
        } catch (InterruptedException _e) {
            loaded = false;
        }

        if (!loaded) {
            lock.lock();
        }
        try {
            // Opening the stream comes before clear, so a missing file throws while the old
            // entries stay; a failure during load propagates after the table was cleared, and
            // lastmod and the cached attributes keep their old values.
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            try {
                //load new one
                super.clear();
                super.load(is);
            } finally {
                is.close();
            }
            lastmod = file.lastModified();
            // Dropping the cache makes the next toAttributes call rebuild from the new entries.
            attributes = null;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Class-synchronized so that two callers asking for the same path string receive the same
     * lock.
     */
    private static synchronized ReentrantReadWriteLock getLock(String fileString) {
        ReentrantReadWriteLock lock = locks.get(fileString);
        if (null == lock) {
            lock = new ReentrantReadWriteLock(true);
            locks.put(fileString, lock);
        }
        return lock;
    }

    public void setSchema(DirContext schema) {
        this.schema = schema;
        // Clearing the cache makes toAttributes rebuild with the new schema's checks; the static
        // good and bad ID sets are left as they are.
        attributes = null;
    }

    public DirContext getSchema() {
        return schema;
    }

    public static void save(Properties properties, File file) throws IOException {
        ReentrantReadWriteLock.WriteLock writeLock;
        ReentrantReadWriteLock lock = getLock(file.toString());
        // The current thread's read hold count on this path's lock is passed to RRWL16Methods both
        // when obtaining and when freeing the write lock, so both calls see the same count.
        int readHolds = lock.getReadHoldCount();
        writeLock = RRWL16Methods.getWriteLock(lock, readHolds);
        writeLock.lock();
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            try {
                String header = HEADER;
                if (ADD_DEBUG_HEADERS) {
                    StringWriter sw = new StringWriter();
                    Throwable t = new Throwable();
                    t.printStackTrace(new PrintWriter(sw));
                    StringBuffer sb = sw.getBuffer();
                    sb.insert(0, header + "\n");
                    // Scanning from the end means each inserted '#' lies past the positions still
                    // to be checked, so every line of the stack trace is marked as a comment line.
                    for (int i = sb.length() - 1; i >= 0; i--) {
                        if (sb.charAt(i) == '\n') {
                            sb.insert(i + 1, '#');
                        }
                    }
                    header = sb.toString();
                }
                properties.store(os, header);
                // Flushing here lets write errors surface, since an error from close below is
                // ignored.
                os.flush();
            } finally {
                try {
                    os.close();
                } catch (IOException ignore) {}
            }
        } finally {
            RRWL16Methods.freeWriteLock(lock, readHolds);
        }
    }

    private void readObject(ObjectInputStream s) throws IOException,
    ClassNotFoundException {

        // Restores the entries, multiValued and lastmod; the transient fields come back as null,
        // so modified is false and reload fails until a file is set again.
        s.defaultReadObject();

        // Transient state is not restored
        schema = null;
        file = null;
        attributes = null;
    }

    /**
     * Yields its string once, unescaped, and then ends; null is rejected when it is constructed.
     */
    static class LonelyEnumeration implements Enumeration {
        String prop;

        public LonelyEnumeration(String prop) {
            this.prop = prop;
            if (prop == null)
                throw new IllegalArgumentException("prop can't be null");
        }

        public final boolean hasMoreElements() {
            return prop != null;
        }

        public final Object nextElement() {
            if (prop != null) {
                final String unescape = SlashCharacterEscaper.CHARACTER_ESCAPER.unescape(prop);
                // Clearing prop makes hasMoreElements false and any later nextElement throw
                // NoSuchElementException.
                prop = null;
                return unescape;
            }
            throw new NoSuchElementException();
        }
    }
}

package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.cid.common.ObjectPool;
import com.jalnotor.cid.common.Poolable;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.common.connection.josi.JosiObject;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * The Table class is a mapping from ViewVector to Vector where the vector
 * of Attributes corresponds to the services advertised in the view to which
 * the ViewVector refers.
 */
public class ViewTable implements Cloneable, Serializable, JosiObject {
    /**
     * Default capacity for the table; the static block below may raise it from server policy
     * before any instance exists.
     */
    private static int INITIAL_SIZE = 16;

    static {
        int maxSessions = ServerPolicy.getServerPolicy().getMaxWebtopSessions();
        if (maxSessions > 10)
            INITIAL_SIZE = ((4 * maxSessions) / 3) + 1;
    }

    private static final long serialVersionUID = -4962750386230461111L;

    public static final String TTL_ATTRIBUTE = "scottattl";

    private Map<ViewVector, Vector<AttributeBinding>> table;
    /**
     * Maps each component vector to the full vectors registered under it, so partial lookups avoid
     * scanning the table.
     */
    private Map<ViewVector, Vector>  index;
    private List<String>                         tags;
    /**
     * Transient, so it is absent after deserialization and readObject rebuilds it from the TTL
     * attributes.
     */
    private transient DictionaryCache             timeoutTable;
    private final ObjectPool                      pool;

    // These transient objects are set by the context after deserialization
    private transient ViewEventContext            context;
    private transient File                        file;

    /**
     * The three locks are fair, so waiting writers are not starved by a steady stream of readers.
     */
    private final ReentrantReadWriteLock indexLock = new ReentrantReadWriteLock(true);
    private final ReentrantReadWriteLock tableLock = new ReentrantReadWriteLock(true);
    private final ReentrantReadWriteLock serialLock = new ReentrantReadWriteLock(true);

    /** serial numbers keyed by replica. */
    private final Map<String, Long> serials;

    public ObjectPool getPool() {
        return pool;
    }

    public void purgeTimeoutTable() {
        timeoutTable.purge();
    }

    public ReentrantReadWriteLock getTableLock() {
        return tableLock;
    }

    public ReentrantReadWriteLock getSerialLock() {
        return serialLock;
    }

    private ReentrantReadWriteLock getIndexLock() {
        return indexLock;
    }

    protected ViewTable(ViewEventContext context, File file) {
        super();
        // The table is concurrent because listVectors and toString iterate its keys without taking
        // the table lock.
        table = new ConcurrentHashMap<ViewVector, Vector<AttributeBinding>>(INITIAL_SIZE);
        // The index is a plain HashMap, so every access has to go through indexLock.
        index = new HashMap<ViewVector, Vector>(INITIAL_SIZE * 16);
        tags = new Vector<String>();
        pool = new ObjectPool(301);
        timeoutTable = new DictionaryCache(Long.MAX_VALUE, INITIAL_SIZE);
        serials = new Hashtable<String, Long>();
        this.context = context;
        this.file = file;
    }

    /**
     * A missing file, an unreadable stream or an unknown class all give an empty table rather than
     * an error.
     */
    public static ViewTable makeTable(ViewEventContext context, File file) {
        ViewTable table = null;

        if (file == null || !file.exists())
            return new ViewTable(context, file);

        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(file);
            BufferedInputStream bfIn = new BufferedInputStream(fIn);
            ObjectInputStream in = new ObjectInputStream(bfIn);
            table = (ViewTable) in.readObject();
            in.close();
            // Context and file are transient and must be restored before the table is used, which
            // also reattaches schemas to the loaded attributes.
            table.setTransients(context, file);
        } catch (ClassNotFoundException cnfe) {
            // just start from scratch
            table = new ViewTable(context, file);
        } catch (IOException ioe) {
            // treat the same as not finding the file
            table = new ViewTable(context, file);
        } finally {
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException e) {
                    // consume this
                }
            }
        }
        return table;
    }

    /**
     * Get the current serial number
     * @return the serial number
     */
    public long getSerial() {
        // Sums the serials of every replica; an empty map gives 0.
        long serial = 0;
        ReadLock readLock = getSerialLock().readLock();
        readLock.lock();
        try {
            Iterator values = serials.values().iterator();
            while (values.hasNext()) {
                serial += (Long) values.next();
            }
        } finally {
            readLock.unlock();
        }
        // really ensure that the sum is positive.
        return serial >= 0 ? serial : -serial;
    }

    /**
     * Get the current serial number for the last replica update.
     * @param uuid of replica
     * @throws NamingException on error
     * @return the serial number
     */
    public long getSerial(String uuid) throws NamingException {
        ReadLock readLock = getSerialLock().readLock();
        readLock.lock();
        try {
            // An empty uuid asks for the combined serial of all replicas; the read lock is
            // reentrant, so the nested call does not deadlock.
            if (uuid.length() == 0) {
                return getSerial();
            }
            Number n = serials.get(getSerialKey(uuid));
            if (n == null) {
                // A replica with no recorded serial reports 0.
                return 0;
            } else {
                return n.longValue();
            }
        } finally {
            readLock.unlock();
        }
    }

    public void setTransients(ViewEventContext context, File file) {
        ReadLock readLock = getTableLock().readLock();
        readLock.lock();
        try {
            this.context = context;
            this.file = file;
            // If the schema cannot be fetched, the attributes keep no schema context and loading
            // still goes on.
            try {
                DirContext schemaCtx = context.getSchema("");
                Iterator bindings = table.values().iterator();
                while (bindings.hasNext()) {
                    List set = (List) bindings.next();
                    Iterator binds = set.iterator();
                    while (binds.hasNext()) {
                        AttributeBinding binding = (AttributeBinding) binds.next();
                        Attributes attributes = binding.getAttributes();
                        if (attributes != null && attributes instanceof SchemaBasedAttributes) {
                            SchemaBasedAttributes sba = (SchemaBasedAttributes) attributes;
                            sba.setSchemaContext(schemaCtx);
                        }
                    }
                }
            } catch (NamingException ne) {
                // consume this
            }
        } finally {
            readLock.unlock();
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Takes the locks in the order serial, table, index and releases them in reverse; other
        // code that holds several of them should use the same order.
        ReadLock serialReadLock = getSerialLock().readLock();
        ReadLock tableReadLock = getTableLock().readLock();
        ReadLock indexReadLock = getIndexLock().readLock();
        serialReadLock.lock();
        tableReadLock.lock();
        indexReadLock.lock();
        try {
            out.defaultWriteObject();
        } finally {
            indexReadLock.unlock();
            tableReadLock.unlock();
            serialReadLock.unlock();
        }
    }

    public File getFile() {
        return file;
    }

    public ViewEventContext getInitialContext() {
        return context;
    }

    public Iterator<String> listReplicaNames() {
        return serials.keySet().iterator();
    }

    /**
     * Map the uuid to its serial key: the machine name if the uuid names one,
     * otherwise the uuid itself, lower-cased.
     */
    String getSerialKey(String uuid) throws NamingException {
        if (uuid.startsWith("_")) {
            Name name = new CompositeName(uuid);
            for (int i = 0; i < name.size(); i += 2) {
                if (name.get(i).equals("_machine")) {
                    return name.get(i + 1).toLowerCase();
                }
            }
        }
        return uuid.toLowerCase();
    }

    /**
     * Increment the serial number and get the value.
     * @param uuid to associate with.
     * @throws NamingException on error.
     * @return the new serial number
     */
    protected long incrementSerial(String uuid) throws NamingException {
        // The current time acts as a floor, so serials move forward with the clock even after a
        // restart.
        return incrementSerial(uuid, System.currentTimeMillis());
    }

    /**
     * Set the serial number.
     * @param uuid to associate with.
     * @param value to which the serial should be set
     * @throws NamingException on error.
     */
    protected void setSerial(String uuid, long value) throws NamingException {
        String key = getSerialKey(uuid);
        WriteLock serialWriteLock = getSerialLock().writeLock();
        serialWriteLock.lock();
        try {
            serials.put(key, value);
        } finally {
            serialWriteLock.unlock();
        }
    }


    /**
     * Increment the serial number and get the value.
     * @param uuid to associate with.
     * @param minIncrement to which the serial must be incremented
     * @throws NamingException on error.
     * @return the new serial number
     */
    public long incrementSerial(String uuid, long minIncrement) throws NamingException {
        String key = getSerialKey(uuid);
        WriteLock serialWriteLock = getSerialLock().writeLock();
        serialWriteLock.lock();
        try {
            Long serialObj = serials.get(key);
            Long serial;
            if (serialObj == null) {
                serial = minIncrement;
            } else if (serialObj < minIncrement) {
                serial = minIncrement;
            } else {
                serial = serialObj + 1;
            }
            serials.put(key, serial);
            return serial;
        } finally {
            serialWriteLock.unlock();
        }
    }

    /**
     * Add the ViewVector to the index for a given ViewVector
     */
    private void addToIndex(ViewVector key, ViewVector vector) {
        WriteLock indexWriteLock = getIndexLock().writeLock();
        indexWriteLock.lock();
        try {
            // Duplicates are not checked, so registering the same vector twice lists it twice
            // under this key.
            Vector v = index.get(key);
            if (v == null) {
                v = new Vector(1);
            }
            v.add(vector);
            index.put(key, v);
        } finally {
            indexWriteLock.unlock();
        }
    }

    /**
     * Remove the ViewVector from the index for a given ViewVector
     */
    private void removeFromIndex(ViewVector key, ViewVector vector) {
        WriteLock indexWriteLock = getIndexLock().writeLock();
        indexWriteLock.lock();
        try {
            Vector v = index.get(key);
            if (v == null) {
                return;
            }
            v.remove(vector);
            // Empty entries are dropped so that getFromIndex returns null, which callers treat as
            // nothing indexed.
            if (v.isEmpty()) {
                index.remove(key);
            }
        } finally {
            indexWriteLock.unlock();
        }
    }

    /**
     * Put an attribute into the table with the given key.  If another Attribute
     * with the same {name, key} already exists, return the old value.
     * @param key for the Attribute
     * @param ab Attribute to insert
     * @param serial value recorded for the update.  A value less than 0
     * skips the serial update and the event.
     * @throws NamingException on error
     * @return old attribute if any
     */
    public AttributeBinding addBinding(ViewVector key, AttributeBinding ab, long serial) throws NamingException {
        Object old = ab.getObject();
        // The bound object must be non-null and Serializable, because the table is written to
        // disk.
        if (old == null || !(old instanceof Serializable)) {
            throw new IllegalArgumentException("object must be serializable");
        }
        // If the attributes are not Poolable they are wrapped once in schema-based attributes, and
        // the loop then pools them. It only ends when the wrapper turns out to be Poolable.
        while (pool != null) {
            if (ab.getAttributes() instanceof Poolable) {
                ((Poolable) ab.getAttributes()).pool(pool);
                break;
            }
            // otherwise wrap them in schema based attributes
            ab.setAttributes(SchemaBasedAttributes.newInstance(ab.getAttributes(),
                             context.getSchema("")));
        }
        Vector fromTable;
        Vector instances;
        AttributeBinding retval = null;
        AttributeBinding oldInst = null;
        WriteLock tableWriteLock = getTableLock().writeLock();
        tableWriteLock.lock();
        try {
            fromTable = getFromTable(key);
            if (fromTable != null) {
                // The stored vector is replaced by a clone and never changed in place, so
                // iterators from listBindings keep a stable snapshot.
                instances = (Vector) fromTable.clone();
                for (int i = 0; i < instances.size(); i++) {
                    oldInst = (AttributeBinding) instances.get(i);
                    // Bindings are unique by name within a vector; a binding with the same name is
                    // replaced and returned.
                    if (oldInst.getName().equals(ab.getName())) {
                        retval = oldInst;
                        instances.removeElementAt(i);
                        break;
                    }
                }
            } else {
                instances = new Vector(1);
            }
            instances.add(ab);
            table.put(key, instances);
        } finally {
            tableWriteLock.unlock();
        }
        // Tags and the index are updated only when the key is new, and outside the table lock;
        // they briefly lag behind the table.
        if (fromTable == null) {
            // It is a new addition...
            Iterator tagEnum = key.getTags().iterator();
            String tag;
            while (tagEnum.hasNext()) {
                tag = (String) tagEnum.next();
                synchronized (tags) {
                    if (!tags.contains(tag)) {
                        tags.add(tag);
                    }
                }
            }
            // Now update the index
            Iterator vectors = key.getComponentVectors();
            ViewVector vector;
            while (vectors.hasNext()) {
                // for each register it in
                vector = (ViewVector) vectors.next();
                addToIndex(vector, key);
            }
        }

        if (serial >= 0) {
            // The serial is keyed by the vector's string form, raised to at least the given value.
            incrementSerial(key.toString(), serial);
            try {
                // Event failures are swallowed, so a listener error cannot undo an update that is
                // already stored.
                context.event(key, retval, ab);
            } catch (NamingException ne) {
                // consume this here
            }
        }

        // Now put the Attribute into the timeout table, if necessary
        long timeout = -1;
        String objKey = ab.getName();
        if (ab.getAttributes() != null) {
            Attribute ttlAttr = ab.getAttributes().get(TTL_ATTRIBUTE);
            if (ttlAttr != null) {
                // A TTL value that is not a Number throws ClassCastException here, after the
                // binding has already been stored.
                timeout = ((Number) ttlAttr.get()).longValue();
            }
        }
        // Without a TTL, any earlier timeout for this name is cleared. Timeouts are keyed by name
        // only, so equal names under different vectors share one entry.
        if (timeout < 0) {
            timeoutTable.remove(objKey);
        } else {
            timeoutTable.put(objKey, new ViewObjectWithTimeout(this, key, ab), timeout);
        }
        return retval;
    }

    /**
     * Remove a binding from the table.
     * @param key that refers to the objects
     * @param name of object
     * @param serial value recorded for the update.  A value less than 0
     * skips the serial update and the event.
     * @throws NamingException on error
     * @return the binding removed
     */
    public AttributeBinding removeBinding(ViewVector key, String name, long serial) throws NamingException {
        boolean noEntries = false;
        Vector instances;
        AttributeBinding instance;
        AttributeBinding oldInst = null;
        int i;
        WriteLock tableWriteLock = getTableLock().writeLock();
        tableWriteLock.lock();
        try {
            instances = getFromTable(key);
            if (instances == null) {
                return null;
            }

            // Searches from the end; names are kept unique by addBinding, so the direction only
            // matters if duplicates exist.
            for (i = instances.size() - 1; i >= 0; i--) {
                instance = (AttributeBinding) instances.get(i);
                if (instance.getName().equals(name)) {
                    oldInst = instance;
                    break;
                }
            }

            if (oldInst != null) {
                // Cloned before removal, for the same snapshot guarantee that addBinding gives.
                instances = (Vector) instances.clone();
                instances.remove(i);
                if (instances.isEmpty()) {
                    table.remove(key);
                    noEntries = true;
                } else {
                    table.put(key, instances);
                }
            }
        } finally {
            tableWriteLock.unlock();
        }
        // The index entries for this key are dropped only when its last binding goes; tags are
        // never removed.
        if (noEntries) {
            // We should remove it from the index
            Iterator vectors = key.getComponentVectors();
            ViewVector vector;
            while (vectors.hasNext()) {
                // for each de-register it in
                vector = (ViewVector) vectors.next();
                removeFromIndex(vector, key);
            }
        }
        // The event and serial bump happen even when nothing matched, and then oldInst is null.
        if (serial >= 0) {
            incrementSerial(key.toString(), serial);
            try {
                context.event(key, oldInst, null);
            } catch (NamingException ne) {
                // consume this here
            }
        }
        // The timeout entry is cleared even when no binding was found.
        timeoutTable.remove(name);

        return oldInst;
    }

    /**
     * Return a Vector of Attributes that are in a mapping with a given key.  The search
     * is based on equality.
     * @param key the key to use in the search
     * @return the vector of Attributes mapped to the key
     */
    private Vector<AttributeBinding> getFromTable(ViewVector key) {
        Vector<AttributeBinding> set;
        ReadLock tableReadLock = getTableLock().readLock();
        tableReadLock.lock();
        try {
            set = table.get(key);
        } finally {
            tableReadLock.unlock();
        }
        return set;
    }

    /**
     * Get the binding given the vector and the name
     * @param key the ViewVector
     * @param name the name of the binding to look for
     * @return the binding if found, null otherwise
     */
    public AttributeBinding getBinding(ViewVector key, String name) {
        List vector = getFromTable(key);
        Iterator enm;
        AttributeBinding ab;
        if (vector != null) {
            enm = vector.iterator();
            while (enm.hasNext()) {
                ab = (AttributeBinding) enm.next();
                if (ab.getName().equals(name)) {
                    return ab;
                }
            }
        }
        return null;
    }

    /**
     * List the Bindings corresponding to a given ViewVector.
     * @param key the LVIEW name
     * @return an Enumeration over Bindings
     */
    public Iterator<AttributeBinding> listBindings(ViewVector key) {
        List v;
        v = getFromTable(key);
        if (v == null) {
            // An unknown key gives an empty iterator rather than null.
            return new ArrayList<AttributeBinding>().iterator();
        }
        return v.iterator();
    }

    /**
     * Return a Vector of the current tags.
     * @return a Vector of the current tags
     */
    public Iterator<String> listTags() {
        return tags.iterator();
    }

    /**
     * Determine if there are any entries in the table with the
     * given tag.
     * @param tag to look for
     * @return true if any entry has this tag set to any value
     */
    public boolean containsTag(String tag) {
        return tags.contains(tag);
    }

    /**
     * Return a Enumeration of the ViewVectors that are in the Table.  There is no
     * guarantee on order.
     * @return an Enumeration of ViewVectors that map to Attributes
     */
    public Iterator<ViewVector> listVectors() {
        return table.keySet().iterator();
    }

    /**
     * List the vectors corresponding to a given ViewVector.
     * @param key the LVIEW name
     * @return an Enumeration over vectors
     */
    public Iterator<ViewVector> listVectors(ViewVector key) {
        List v;
        // An empty key matches everything, so every vector in the table is listed.
        if (key.size() == 0) {
            return listVectors();
        } else {
            v = getFromIndex(key);
        }
        if (v == null) {
            v = new ArrayList<ViewVector>();
        }
        return v.iterator();
    }

    /**
     * This is used by the context to tell if there are *any* vectors
     * containing the given *leaf*
     * @param key the leaf name
     * @return true if and only if no vectors exist
     */
    public boolean isEmpty(ViewVector key) {
        return !listVectors(key).hasNext();
    }

    /**
     * Return the vectors indexed under the given partial view vector,
     * or null if there are none.
     */
    private List<ViewVector> getFromIndex(ViewVector key) {
        ReadLock readLock = getIndexLock().readLock();
        readLock.lock();
        try {
            Vector v = index.get(key);
            return v == null ? null : new ArrayList<ViewVector>(v);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * This is used by the context to tell if there are *any* vectors
     * containing the given *leaf*
     * @param key the leaf name
     * @return true if and only if no vectors exist
     */
    public boolean isEmpty(ViewVector key, String tag) {
        return !listVectors(key, tag).hasNext();
    }

    /**
     * List the vectors corresponding to a given ViewVector and tag.
     * @param key a partial LVIEW name
     * @param tag the tag used to extract the value list
     * @return an Enumeration over vectors
     */
    public Iterator<ViewVector> listVectors(ViewVector key, String tag) {
        if (pool != null) {
            // The tag is replaced by its pooled instance, so equal tags share one String object.
            tag = (String) pool.get(tag);
        }
        Iterator<ViewVector> enm = null;
        List v = null;
        if (key.size() == 0) {
            enm = table.keySet().iterator();
        } else {
            // If the key already fixes this tag there is nothing to list, and the iterator
            // returned is empty.
            if (!key.containsTag(tag)) {
                v = getFromIndex(key);
            }
        }

        if (v != null) {
            enm = v.iterator();
        }

        // The returned iterator yields a copy of key with the tag set to each value found;
        // duplicate values are not removed here.
        return new ListEnumeration(key, tag, enm);
    }

    /**
     * Iterates over copies of the base vector with the tag set to each
     * value found in the underlying vectors.
     */
    static class ListEnumeration implements Iterator {
        ViewVector vector;
        String tag;
        Iterator<ViewVector> enm;
        String nextResult;

        public ListEnumeration(ViewVector vector, String tag, Iterator<ViewVector> enm) {
            this.vector = vector;
            this.tag = tag;
            this.enm = enm;
        }

        /**
         * @see Enumeration#nextElement()
         * @return the next element
         */
        public Object next() throws NoSuchElementException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            ViewVector result = new ViewVector(vector);
            result.setTag(tag, nextResult);
            nextResult = null;
            return result;
        }

        /**
         * @see Enumeration#hasMoreElements()
         * @return true if another element is available
         */
        public boolean hasNext() {
            if (enm == null) {
                return false;
            }
            // Skips underlying vectors that have no value for the tag.
            while (nextResult == null && enm.hasNext()) {
                nextResult = enm.next().getValue(tag);
            }
            return nextResult != null;
        }

        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Prepare the table as a string for printing.
     * @return the string representation
     */
    @Override
    public String toString() {
        StringWriter strWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(strWriter, false);
        writer.println("Views table");
        writer.println("-----------");
        writer.println();
        writer.println("Serials");
        writer.println();
        ReadLock serialReadLock = getSerialLock().readLock();
        serialReadLock.lock();
        try {
            for (String key : serials.keySet()) {
                writer.print(key);
                writer.print("=");
                writer.println(serials.get(key));
            }
        } finally {
            serialReadLock.unlock();
        }
        writer.println();
        writer.println("Vectors");
        writer.println();

        for (ViewVector view : table.keySet()) {
            writer.println(view);
        }
        writer.flush();
        return strWriter.toString();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Only rebuilt when absent, which is always the case after default deserialization because
        // the field is transient.
        if (timeoutTable == null) {
            // Default capacity is used here, because INITIAL_SIZE is sized for a fresh table.
            timeoutTable = new DictionaryCache(Long.MAX_VALUE);
            	ViewVector key;
            	for (Iterator<ViewVector> enm = table.keySet().iterator(); enm.hasNext();) {
            		key = enm.next();
            		List v = getFromTable(key);
            		
            		for (int i = v.size() - 1; i >= 0; i--) {
            			try {
            				AttributeBinding ab = (AttributeBinding) v.get(i);
            				if (ab.getAttributes() == null) { // no attributes at all
            					continue;
            				}
            				Attribute ttlAttr = ab.getAttributes().get(ViewTable.TTL_ATTRIBUTE);
            				if (ttlAttr == null || ttlAttr.size() == 0) { // no ttl attribute
            					continue;
            				}
            				long timeout = ((Number) ttlAttr.get()).longValue();
            				String objKey = ab.getName();
            				timeoutTable.put(objKey, new ViewObjectWithTimeout(this, key, ab), timeout);
            			} catch (ClassCastException e) {
            			    /* ignore */
            			} catch (NamingException e) {
            			    /* ignore */
            			}
            		}
            	}
        }
    }
}

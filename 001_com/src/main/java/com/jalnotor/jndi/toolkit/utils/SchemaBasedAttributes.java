/*
 * Holds attributes in a hashtable keyed by the lower-cased ID, so lookups ignore case, and passes
 * every stored attribute through SchemaBasedAttribute.newInstance with this set's schema context.
 * Lower-cased keys are memoized in a static map shared by all instances. The table is transient:
 * writeObject writes the count and then each attribute, and readObject rebuilds the table through
 * put. The enumerations walk the live table's keys, and setSchemaContext rebinds each stored
 * attribute in place.
 */
package com.jalnotor.jndi.toolkit.utils;

import com.jalnotor.cid.common.ObjectPool;
import com.jalnotor.cid.common.Poolable;
import com.jalnotor.cid.common.util.EasyCloneHashtable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class SchemaBasedAttributes implements Attributes, Poolable {
    /**
     * Shared cache of lower-cased keys across all instances, which is safe for concurrent use
     * but not bounded.
     */
    private static Map<String,String> sm_Keys = new ConcurrentHashMap<String,String>(2048);

    static final private long serialVersionUID = -7126747290520967407L;
    /**
     * Transient, so it is null after deserialization until setSchemaContext is called.
     */
    protected transient DirContext schemaContext;

    public SchemaBasedAttributes(DirContext sc) { schemaContext = sc; }
    /**
     * Copies each attribute from attrs through newInstance with sc; a NamingException from the
     * enumeration reaches the caller.
     */
    protected SchemaBasedAttributes(Attributes attrs, DirContext sc)
                                                throws NamingException {
        schemaContext = sc;
        NamingEnumeration ne = attrs.getAll();
        while (ne.hasMore()) {
            put(SchemaBasedAttribute.newInstance((Attribute)ne.next(), sc));
        }
    }

    /**
     * Requires a non-null context. A SchemaBasedAttributes that already uses an equal context is
     * returned unchanged; any other input is copied into a new set bound to sc.
     */
    public static SchemaBasedAttributes newInstance(Attributes attrs,
                                                    DirContext sc)
                                                    throws NamingException {
        if (sc == null) {
            throw new ConfigurationException("No schema context provided");
        }

        if (!(attrs instanceof SchemaBasedAttributes)) {
            return new SchemaBasedAttributes(attrs, sc);
        }

        SchemaBasedAttributes attributes = (SchemaBasedAttributes)attrs;
        if (!sc.equals(attributes.schemaContext)) {
            SchemaBasedAttributes newAttrs = new SchemaBasedAttributes(sc);
            NamingEnumeration enumeration = attributes.getAll();
            while (enumeration.hasMore()) {
                // put clones each attribute whose context differs from sc, so the source set and
                // its attributes stay unchanged.
                newAttrs.put((SchemaBasedAttribute)enumeration.next());
            }
            attributes = newAttrs;
        }

        return attributes;
    }

    /**
     * Rebinds the set and each stored attribute in place, without cloning, so holders of those
     * same attribute objects see the new context; the cast expects every value to be a
     * SchemaBasedAttribute.
     */
    public synchronized void setSchemaContext(DirContext context)
                                            throws NamingException {
        this.schemaContext = context;
        NamingEnumeration e = this.getAll();
        while (e.hasMore()) {
            ((SchemaBasedAttribute)e.next()).setSchemaContext(context);
        }
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SchemaBasedAttributes={\n");
        try {
            NamingEnumeration e = this.getAll();
            while (e.hasMore()) {
                Attribute a = (Attribute)e.next();
                // This single ID, matched case-sensitively, prints asterisks instead of its
                // values.
                if (a.getID().equals("scottapasscachepassword")) {
                    b.append("  scottapasscachepassword : *********\n");
                } else {
                    b.append("  ").append(a.toString()).append("\n");
                }
            }
            b.append("}");
            return b.toString();
        } catch(NamingException e) {return e.toString();}
    } // toString

    /**
     * Keyed by the lower-cased ID from getKey, with the attribute as value; writeObject and
     * readObject handle it in place of default serialization.
     */
    transient Hashtable attrs = new EasyCloneHashtable(11);

    /**
     * Attributes extends Cloneable, so super.clone normally succeeds and the catch is only a
     * fallback. Either way the table is replaced by a copy, so the clone can add and remove
     * entries on its own.
     */
    public Object clone() {
        SchemaBasedAttributes attrs = null;
        try {
            attrs = (SchemaBasedAttributes)super.clone();
        } catch(CloneNotSupportedException nse) {
            attrs = new SchemaBasedAttributes(schemaContext);
        }
        attrs.attrs = (Hashtable)(this.attrs.clone());
        attrs.schemaContext = this.schemaContext;

        return attrs;
    }

    public final boolean isCaseIgnored() {
        return true;
    }

    public int size() {
        return attrs.size();
    }

    /**
     * Memoizes name.toLowerCase() in the shared map, so CN maps to cn; a null name throws from
     * ConcurrentHashMap.get.
     */
    private String getKey(String name) {
        String key = sm_Keys.get(name);
        if (key == null) {
            key = name.toLowerCase();
            sm_Keys.put(name, key);
        }
        return key;
    }

    /**
     * Any casing of the ID finds the entry, because put and get both lower-case the key.
     */
    public Attribute get(String name) {
        return (Attribute)attrs.get(this.getKey(name));
    }

    public NamingEnumeration getAll() {
        return new AttrEnumImpl();
    }

    public NamingEnumeration getIDs() {
        return new IDEnumImpl();
    }

    /**
     * Wraps the single value in a new SchemaBasedAttribute under this set's context, which put
     * then keeps as is.
     */
    public Attribute put(String name, Object value) {
        return this.put(new SchemaBasedAttribute(name, value, schemaContext));
    }

    public Attribute put(Attribute attr) {
        Attribute retval;
        attr = SchemaBasedAttribute.newInstance(attr, schemaContext);
        // Replaces any attribute whose ID differs only in case, returning the replaced one or
        // null.
        retval = (Attribute)attrs.put(this.getKey(attr.getID()), attr);
        return retval;
    }

    public Attribute remove(String name) {
        return (Attribute)attrs.remove(this.getKey(name));
    }

    /**
     * After readObject or pool the table is a plain Hashtable, and this does nothing.
     */
    public void compact() {
        if (attrs instanceof EasyCloneHashtable) {
            ((EasyCloneHashtable)attrs).compact();
        }
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        os.defaultWriteObject();
        // Writes the count first so readObject knows how many attributes follow; keys are not
        // written because put recomputes them.
        os.writeInt(attrs.size());
        for(Enumeration e = attrs.elements(); e.hasMoreElements();) {
            os.writeObject(e.nextElement());
        }
    }

    private void readObject(ObjectInputStream is)
            throws IOException, ClassNotFoundException {
        is.defaultReadObject();
        int count = is.readInt();
        // Sizes the table at twice the count, or 2 when empty; schemaContext is still null here,
        // so put stores each read attribute without rebinding it.
        attrs = (count < 1)? new Hashtable(2) : new Hashtable(count*2);
        while (--count >= 0) {
            put((Attribute)is.readObject());
        }
    }

    /**
     * Builds a new table whose keys are the pool's instances and pools each attribute in place;
     * the cast expects every value to be a SchemaBasedAttribute.
     */
    public void pool(ObjectPool objpool) {
        Hashtable h = new Hashtable(attrs.size());
        for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object val = attrs.get(key);
            SchemaBasedAttribute att = (SchemaBasedAttribute)val;

            key = objpool.get(key);
            val = att;
            att.pool(objpool);
            h.put(key, val);
        }
        attrs = h;
    }

    /**
     * After a size check, looks up each of rhs's attributes here by ID, ignoring case, and
     * compares using rhs's attribute equals.
     */
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Attributes)) return false;

        Attributes rhs = (Attributes)object;
        if (rhs.size() != this.size()) return false;

        Enumeration e = rhs.getAll();
        while (e.hasMoreElements()) {
            Attribute a = (Attribute)e.nextElement();
            if (!a.equals(this.get(a.getID()))) return false;
        }

        return true;
    }

    /**
     * Sums the attributes' hash codes, so the result does not depend on table order.
     */
    public int hashCode() {
        int h = 0;
        for (Enumeration e = attrs.elements(); e.hasMoreElements();) {
            h += e.nextElement().hashCode();
        }
        return h;
    }

    /**
     * Walks a key enumeration taken at construction and fetches each value from the live table; a
     * key removed since then yields null.
     */
    class AttrEnumImpl implements NamingEnumeration {
        Enumeration keys;

        public AttrEnumImpl() { keys = SchemaBasedAttributes.this.attrs.keys(); }
        public boolean hasMoreElements() { return keys.hasMoreElements(); }
        public Object nextElement() {
            Object key = keys.nextElement();
            return SchemaBasedAttributes.this.attrs.get(key);
        }

        public boolean hasMore() throws NamingException
                { return keys.hasMoreElements(); }
        public Object next() throws NamingException
                {Object key = keys.nextElement();
                                return SchemaBasedAttributes.this.attrs.get(key); }
        public void close() throws NamingException
                { keys = null; }
    } //class

    /**
     * Yields the lower-cased table keys, not the attributes' own IDs as given.
     */
    class IDEnumImpl implements NamingEnumeration {
        Enumeration list;

        IDEnumImpl() { list = SchemaBasedAttributes.this.attrs.keys(); }
        public boolean hasMoreElements() { return list.hasMoreElements(); }
        public Object nextElement() { return list.nextElement(); }
        public Object next() throws NamingException
                                { return list.nextElement(); }
        public boolean hasMore() throws NamingException
                                { return list.hasMoreElements(); }
        public void close() throws NamingException
                                { list = null; }
    } //class
}

/*
 * Enumerates list results from one of three sources. A cloned table's keys become NameClassPair or
 * Binding entries; a plain key enumeration is returned as is or as NameClassPair entries with a
 * default class; a vector's elements are returned unchanged. For tables, makeNext appends the key
 * to a base name and, when an environment was given, first resolves the value through
 * NamingManager.getObjectInstance.
 */
package com.jalnotor.jndi.toolkit.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

public class SimpleListEnumerator extends BaseListEnumerator {
    protected Enumeration enm;
    protected Map table;
    protected Vector pairs;
    protected Context ctx;
    /**
     * The base name each key is appended to; an empty CompositeName unless the four-argument
     * constructor supplies one.
     */
    protected Name empty;
    /**
     * Set only by the four-argument constructor, and it turns on object factory resolution in
     * makeNext.
     */
    protected Hashtable env;
    protected String defaultClass;
    /**
     * When true, table values that are not Class objects become NameClassPair instead of Binding.
     */
    protected boolean nameClassPairsOnly;

    public void useOnlyNameClassPairs(boolean state) {
        this.nameClassPairsOnly = state;
    }

    public SimpleListEnumerator(Enumeration keys) {
        enm = keys;
        empty = new CompositeName();
    }
    public SimpleListEnumerator(Enumeration keys, Class defaultClass) {
        enm = keys;
        this.defaultClass = defaultClass.getName();
        empty = new CompositeName();
    }
    /** @param table -- table is cloned */
    public SimpleListEnumerator(Hashtable table) {
        // Hashtable.clone is shallow: later changes to the caller's table do not affect the
        // enumeration, but values are shared.
        this.table = (Hashtable)table.clone();
        enm = Collections.enumeration(this.table.keySet());
        empty = new CompositeName();
    }
    /** @param table -- table is cloned */
    public SimpleListEnumerator(HashMap table) {
        this.table = (HashMap)table.clone();
        enm = Collections.enumeration(this.table.keySet());
        empty = new CompositeName();
    }

    /** @param table -- table is cloned
        @param useOnlyNameClassPairs -- convert [Name,NameClassBinding]*
                                           into [Name,Class/NameClassPair]* */
    public SimpleListEnumerator(Hashtable table, boolean useOnlyNameClassPairs) {
        this(table);
        useOnlyNameClassPairs(useOnlyNameClassPairs);
    }

    /** @param table -- table is cloned */
    public SimpleListEnumerator(Hashtable table,
                                Name baseCtxName,
                                Context ctx,
                                Hashtable env) {
        this.empty = baseCtxName;
        this.ctx = ctx;
        // env must be non-null here, since it is cloned directly.
        this.env = (Hashtable)env.clone();
        this.table = (Hashtable)table.clone();
        enm = Collections.enumeration(this.table.keySet());
    }

    public SimpleListEnumerator(NameClassPair element) {
        pairs = new Vector(1);
        pairs.addElement(element);
        enm = pairs.elements();
        empty = new CompositeName();
    }
    public SimpleListEnumerator(Vector elements) {
        // The vector is not copied, so changes to it during enumeration show in the results.
        pairs = elements;
        enm = pairs.elements();
        empty = new CompositeName();
    }

    /**
     * Table keys go through makeNext with their value. Without a table, a default class turns the
     * key into a NameClassPair, which needs a String key; otherwise the element itself is
     * returned.
     */
    public Object next() throws NamingException {
        Object key = enm.nextElement();
        if (table != null) return makeNext(key.toString(), table.get(key));
        if (defaultClass != null) return new NameClassPair((String)key, defaultClass);
        return key;
    }

    public boolean hasMore() throws NamingException {
        return enm.hasMoreElements();
    }

    protected Object makeNext(String key, Object value)
                throws NamingException {
        // Cloning keeps the base name unchanged; with base a/b and key c the result reads a/b/c.
        Name name = (Name)empty.clone();
        name.add(key);
        String next = name.toString();

        if (env != null) {
            try {
                // NamingException and runtime exceptions pass through; any other exception is
                // wrapped in a NamingException with it as root cause.
                value = NamingManager.getObjectInstance(value, name, ctx, env);
            } catch (NamingException e) {
                throw e;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                NamingException ne = new NamingException();
                ne.setRootCause(e);
                throw ne;
            }
        }

        // A Class value becomes a NameClassPair with its class name whatever nameClassPairsOnly
        // says.
        if (value instanceof Class) {
            return new NameClassPair(next, ((Class)value).getName());
        } else if (nameClassPairsOnly) {
            return new NameClassPair(next, getClassName(value));
        } else {
            return new Binding(next, value);
        }
    }

    String getClassName(Object object) {
        // A null value is reported as java.lang.Object.
        if (object == null) return Object.class.getName();
        // A Reference reports the class name it records rather than Reference.
        if (object instanceof Reference) return ((Reference)object).getClassName();
        return object.getClass().getName();
    }
}

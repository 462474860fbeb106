/*
 * Keeps the bindings in a Hashtable. Every method locks the instance, so the containsKey check in
 * bind and the put after it happen as one step. A null name or value makes the Hashtable throw
 * NullPointerException.
 */
package com.jalnotor.jndi.provider.store.models;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An in-memory store held in a Hashtable.
 */
public class HashModel implements JndiStore {

    private final Hashtable table = new Hashtable();

    public synchronized void bind(Object name, Object value) throws StoreException {
        if (table.containsKey(name)) {
            throw new StoreException("Store exception: " + name + " already in namespace.");
        }
        table.put(name, value);
    }

    public synchronized Object unbind(Object name) throws StoreException {
        Object value = table.remove(name);
        // A Hashtable holds no null values, so a null result can only mean the name was not bound.
        if (value == null) {
            throw new StoreException("Store exception: " + name + " not in namespace.");
        }
        return value;
    }

    public synchronized Object lookup(Object name) throws StoreException {
        Object value = table.get(name);
        if (value == null) {
            throw new StoreException("Store exception: " + name + " not in namespace.");
        }
        return value;
    }

    public synchronized Enumeration getKeys() {
        // Enumerates the keys of a clone, so a caller can walk them while others bind or unbind.
        return ((Hashtable) table.clone()).keys();
    }
}

package com.jalnotor.jndi.provider.store.models;

import java.util.Enumeration;

/**
 * The model behind a store context: a table of names to the objects bound under them.
 */
public interface JndiStore {

    /** Binds value under name; fails if the name is bound already. */
    void bind(Object name, Object value) throws StoreException;

    /** Removes the binding of name and returns its value; fails if the name is not bound. */
    Object unbind(Object name) throws StoreException;

    /** The value bound under name; fails if the name is not bound. */
    Object lookup(Object name) throws StoreException;

    /** The bound names. */
    Enumeration getKeys();
}

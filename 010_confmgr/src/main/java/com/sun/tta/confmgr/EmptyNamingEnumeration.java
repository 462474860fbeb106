/*
 * A NamingEnumeration that is empty from the start: both has-more checks return false, both fetch
 * methods throw NoSuchElementException, and close does nothing, so it can be returned wherever a
 * result has no entries.
 */
package com.sun.tta.confmgr;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class EmptyNamingEnumeration implements NamingEnumeration {

    public EmptyNamingEnumeration() throws NamingException {
        super();
    }

    public Object nextElement() {
        throw new java.util.NoSuchElementException();
    }

    public boolean hasMoreElements() {
        return false;
    }

    public Object next() throws NamingException {
        throw new java.util.NoSuchElementException();
    }

    public boolean hasMore() throws NamingException {
        return false;
    }

    public void close() throws NamingException {
        // NOOP;
    }
}

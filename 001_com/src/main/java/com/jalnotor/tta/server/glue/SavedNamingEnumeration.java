/*
 * Pairs a naming enumeration with the directory context it was opened from, passing each iteration
 * call straight through, so a suspended search can later be resumed and its root context recovered
 * through getRootCtx.
 */
package com.jalnotor.tta.server.glue;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

class SavedNamingEnumeration implements NamingEnumeration {
    DirContext rootCtx;
    NamingEnumeration enm;
    SavedNamingEnumeration(DirContext ctx, NamingEnumeration enm) {
	this.rootCtx = ctx;
	this.enm = enm;
    }

    public final boolean hasMore() throws NamingException {
	return enm.hasMore();
    }

    public final boolean hasMoreElements() {
	return enm.hasMoreElements();
    }

    public final Object next() throws NamingException {
	return enm.next();
    }

    public final Object nextElement() {
	return enm.nextElement();
    }

    public final void close() throws NamingException {
	try {
	    enm.close();
	} finally {
	    // Sits in the finally block so the root context is closed even when closing the
	    // enumeration throws.
	    rootCtx.close();
	}
    }

    public final DirContext getRootCtx() {
	return rootCtx;
    }
}

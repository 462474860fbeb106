/*
 * Base for the store-backed contexts: keeps the JndiStore that every read and write goes to, set
 * once at construction and shared by reference with any copy made through the copy constructor.
 */
package com.jalnotor.jndi.provider.store;

import com.jalnotor.jndi.provider.store.models.JndiStore;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.util.Hashtable;

import javax.naming.NamingException;

public class BaseStoreContext extends SimplePartialCompositeContext {
    protected final JndiStore store;

    public BaseStoreContext(BaseStoreContext c) throws NamingException {
        super(c);

        store = c.store;
    }

    protected BaseStoreContext(Hashtable environment, SimplePartialCompositeContext parent, String name, JndiStore store) throws NamingException {
        super(environment, parent, name);
        this.store = store;
    }
}

package com.jalnotor.jndi.toolkit.provider;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * A root context of a flat namespace: its names have one component, handled by the f_ methods of
 * the subclass; a longer name goes on into the object its first component names.
 */
public abstract class FlatContext extends SimplePartialCompositeContext {

    protected FlatContext(Hashtable environment) throws NamingException {
        super(environment, null, null);
    }

    public FlatContext(FlatContext that) throws NamingException {
        super(that);
    }
}

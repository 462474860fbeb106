package com.jalnotor.jndi.provider.beans;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
  @class BeansContextFactory
  Objects of this class serve as the factory for the <B><I>beans</I></B> URL scheme.
  @see BaseContextFactory
*/
public class
BeansContextFactory extends BaseContextFactory {

    public
    BeansContextFactory() {
        super();
    }

    public Object
    getObjectInstance(Object ref, Name name, Context nameCtx, Hashtable environment)
    throws Exception {
        Object        ctx = ref;
        if (ref == null && name == null && nameCtx == null && environment != null) {
            ctx = new BeansInitialContext(environment);
        }
        return ctx;
    }


}

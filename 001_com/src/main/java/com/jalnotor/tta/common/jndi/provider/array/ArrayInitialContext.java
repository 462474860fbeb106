/*
 * The root context of the array tree, created by the factory with no parent and no remaining name
 * over the shared root node.
 */
package com.jalnotor.tta.common.jndi.provider.array;

import java.util.Hashtable;

import javax.naming.NamingException;

public class ArrayInitialContext extends ArrayContext {
    public ArrayInitialContext(ArrayInitialContext ctx) throws NamingException {
        super(ctx);
    }

    protected ArrayInitialContext(Hashtable env, ArrayObject arrayObject) throws NamingException {
        super(env, null, null, arrayObject);
    }
}

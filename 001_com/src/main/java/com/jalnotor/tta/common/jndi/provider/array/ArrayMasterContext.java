/*
 * Context for a tree node that has child hosts; the factory picks it when the node's children list
 * is non-null, and every behavior comes from ArrayContext.
 */
package com.jalnotor.tta.common.jndi.provider.array;

import java.util.Hashtable;

import javax.naming.NamingException;

public class ArrayMasterContext extends ArrayContext {
    public ArrayMasterContext(ArrayMasterContext ctx) throws NamingException {
        super(ctx);
    }

    protected ArrayMasterContext(Hashtable env, ArrayContext ctx, String remainingName, ArrayObject object) throws NamingException {
        super(env, ctx, remainingName, object);
    }
}

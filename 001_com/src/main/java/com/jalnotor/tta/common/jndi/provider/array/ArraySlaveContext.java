/*
 * Context for a leaf of the array tree, chosen by the factory when the node has no children. It
 * also implements the toolkit's TerminalContext interface; the rest of its behavior comes from
 * ArrayContext.
 */
package com.jalnotor.tta.common.jndi.provider.array;

import com.jalnotor.jndi.toolkit.provider.TerminalContext;

import java.util.Hashtable;

import javax.naming.NamingException;

public class ArraySlaveContext extends ArrayContext implements TerminalContext {
    public ArraySlaveContext(ArraySlaveContext ctx) throws NamingException {
        super(ctx);
    }

    protected ArraySlaveContext(Hashtable env, ArrayContext ctx, String remainingName, ArrayObject object) throws NamingException {
        super(env, ctx, remainingName, object);
    }
}

package com.jalnotor.jndi.provider.schema;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Creates ReferenceDefinitionContext's.
 */

public class ReferenceDefinitionContextFactory extends BaseContextFactory
{

    /**
     * Creates a root context from the environment alone, a child of a
     * ReferenceDefinitionContext, or a child of another composite context;
     * returns null for anything else.
     */

    public Object getObjectInstance(Object o, Name n, Context c, Hashtable h) throws Exception {

        ReferenceDefinitionContext result = null;

        // root context built from the environment only
        if ((o == null) && (n == null) && (c == null) && (h != null)) {
            result = new ReferenceDefinitionContext(h, null, null, true);
        }
        // child of a ReferenceDefinitionContext
        else if ((c != null) && (c instanceof ReferenceDefinitionContext)) {
            // The order of the branches matters: a ReferenceDefinitionContext parent is matched
            // here before the composite branch below, whatever o is, and a null n fails at
            // n.get(0).
            result = new ReferenceDefinitionContext(h, (ReferenceDefinitionContext) c, n.get(0), false);
        }
        // child of another composite context
        else if ((o == null) && (n != null) && (c != null) && (c instanceof SimplePartialCompositeContext)) {
            result = new ReferenceDefinitionContext(h, (SimplePartialCompositeContext) c, n.get(0), true);
        }

        // Null tells the naming framework this factory does not handle the object.
        return result;
    }

}

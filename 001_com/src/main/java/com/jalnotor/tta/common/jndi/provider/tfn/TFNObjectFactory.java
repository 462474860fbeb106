package com.jalnotor.tta.common.jndi.provider.tfn;

import com.jalnotor.jndi.factory.InitialContextObjectFactory;

import java.util.Hashtable;

import javax.naming.Context;

/**
 *  <CODE>TFNObjectFactory</CODE> derives from 
 *  <CODE>InitialContextObjectFactory</CODE>
 *  in order to create the environment correctly: when a federation
 *  initial context factory is set, it is used as the
 *  INITIAL_CONTEXT_FACTORY of a copy of the environment.
 */

public class TFNObjectFactory extends InitialContextObjectFactory {
    /**
     * A federation factory is set as INITIAL_CONTEXT_FACTORY on a copy, so the caller's table is
     * not changed; otherwise env is returned as given.
     */
    protected Hashtable getEnvironment(Hashtable env) {
        Object tfnFactory =
            env.get("java.naming.federation.factory.initial");
        if (tfnFactory != null) {
            env = (Hashtable) env.clone();
            env.put(Context.INITIAL_CONTEXT_FACTORY, tfnFactory);
        }
        return env;
    }
}

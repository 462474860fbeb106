/*
 * Creates root SynchContext objects for environment-only requests and turns SynchronisableContexts
 * into the result of their synchroniseOut.
 */
package com.jalnotor.tta.common.jndi.provider.replication;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.tta.common.jndi.replication.SynchronisableContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Object factory creating SynchContexts and synchronising out
 * SynchronisableContexts.
 */
public class SynchContextFactory extends BaseContextFactory {
    public SynchContextFactory() {
    }

    public Object getObjectInstance(Object obj,
            Name name,
            Context nameCtx,
            Hashtable environment)
            throws Exception {

        // A call carrying only an environment is the initial-context request and yields a fresh
        // root SynchContext.
        if (obj == null && name == null &&
                nameCtx == null && environment != null) {
            return new SynchContext(environment);
        }

        if (obj != null && obj instanceof SynchronisableContext) {
            return ((SynchronisableContext) obj).synchroniseOut();

        }

        // Any other input yields null, which under the JNDI factory contract lets other factories
        // try.
        return null;
    }
}

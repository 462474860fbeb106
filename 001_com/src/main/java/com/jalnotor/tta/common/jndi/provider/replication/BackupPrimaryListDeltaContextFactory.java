/*
 * Builds a BackupPrimaryListDeltaContext that resolves its replica from the replicaName property.
 */
package com.jalnotor.tta.common.jndi.provider.replication;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class BackupPrimaryListDeltaContextFactory extends BaseContextFactory  {
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
        // A context is created only for a bare call with a non-null environment; anything else
        // yields null.
        if (obj != null || name != null || nameCtx != null || environment == null)
            return null;

        // Create the context.
        return new BackupPrimaryListDeltaContext(environment, true);
    }
}

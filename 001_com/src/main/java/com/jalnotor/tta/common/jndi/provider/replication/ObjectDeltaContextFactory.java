/*
 * Creates an ObjectDeltaContext bound to the replicaName property, but only when called with no
 * object, name or context and a non-null environment; otherwise returns null.
 */
package com.jalnotor.tta.common.jndi.provider.replication;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class ObjectDeltaContextFactory extends BaseContextFactory  {
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
		if (obj != null || name != null || nameCtx != null || environment == null)
			return null;

		// Create the context.
		return new ObjectDeltaContext(environment, true);
	}
}

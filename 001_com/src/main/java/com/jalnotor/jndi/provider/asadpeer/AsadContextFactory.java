/*
 * Builds AsadContext instances for JNDI lookups: a root context when only an environment is
 * supplied, or a child context when given an AsadObject under an AsadContext; any other
 * combination yields null.
 */
package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.tta.common.asad.AsadObject;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class AsadContextFactory extends BaseContextFactory {


	public Object getObjectInstance (Object refInfo, Name name, Context nameCtx, Hashtable env) throws Exception {
		boolean isRoot = refInfo == null && name == null && nameCtx == null && env != null;
		if (isRoot) {
			return new AsadContext(env);
		} else {
			// as a favour, bypass the usual validation if possible
			boolean isNonRoot = (refInfo != null && refInfo instanceof AsadObject &&
					nameCtx != null && nameCtx instanceof AsadContext);
			// The child constructor skips any server lookup and reuses the parent's credentials,
			// connection and encryption.
			if (isNonRoot)
				return new AsadContext((AsadContext)nameCtx, (AsadObject) refInfo);
			else 
				return null;
		}
	}
}

package com.jalnotor.tta.common.jndi.provider.certstore;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 *  ContextFactory create Aux Server Cert Context
 */


public class CertContextFactory extends BaseContextFactory {

	/**
	 * Creates a CertContext only from an environment alone; in every other case the given object
	 * is returned unchanged.
	 */
	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable aCtxEnv) throws Exception {
		// environment is set - prepare initial context
		if (obj == null && name == null && ctx == null && aCtxEnv != null) {
			return new CertContext(aCtxEnv);
		}
		// in other cases we return same object
		return obj;
	}

}

package com.jalnotor.tta.common.jndi.provider.auxserver;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.tta.common.asad.AsadObject;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * ContextFactory create AuxServer Context
 */
public class AuxServerContextFactory extends BaseContextFactory {

	/**
	 * Returns a root context when only an environment is given, a child context when restoring an
	 * AsadObject under an AuxServerContext, and null in every other case.
	 */
	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable aCtxEnv) throws Exception {
		// environment is set - prepare initial context
		if (obj == null && name == null && ctx == null && aCtxEnv != null) {
			return new AuxServerContext(aCtxEnv);
		}
		else if (obj != null && obj instanceof AsadObject && ctx != null && ctx instanceof AuxServerContext){
			// we have to restore aux object, create it and return
			return new AuxServerContext((AuxServerContext)ctx,(AsadObject)obj);
		}
		// in other cases there is no object
		return null;
	}

}

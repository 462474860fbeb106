package com.jalnotor.tta.common.jndi.provider.userprint;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Returns an object instance of UserPrintContext. 
 */
public class UserPrintFactory extends BaseContextFactory {

	/** Constructs by virtue of initialisation of the BaseContextFactory.
	 * 
	 */
	public UserPrintFactory() {
		// Nothing to do
	}
	/** Creates an object from the given reference object.
	 *
	 *  @param refObj Reference to an object
	 *  @param name Name of the object
	 *  @param nameContext Context the name is relative to
	 *  @param environment Context environment
	 *  @return new UserPrintContext
	 *  @throws Exception
	 */
	public Object getObjectInstance(Object refObj, Name name, Context nameContext, Hashtable environment)
		throws Exception {

		// A call with only an environment is taken as a bootstrap and builds a new context with no
		// parent or name.
		if (environment!=null && refObj==null && nameContext==null && name==null) {
			// This is a bootstrap call...
			return new UserPrintContext(environment,null,null);
		} else if (nameContext instanceof UserPrintContext && refObj!=null) {
			// A reference found under this context is returned unchanged.
			return refObj;
		} else {
			// Returning null lets the caller try other factories.
			return null;
		}
	}
}

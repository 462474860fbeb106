/*
 * Builds the JNDI context for a node of the session tree, choosing the class from the runtime type
 * of refObj. When refObj, name and nameCtx are all null and only an environment is given, it
 * returns a root InitialSessionContext with no parent or path. Otherwise a session object bound
 * under a SessionContext parent, with a FlatName, gets a leaf context. The leaf context is
 * constructed with the parent and with name as its path string. Any other combination returns
 * null, which tells JNDI this factory cannot make the object.
 */
package com.jalnotor.tta.common.jndi.provider.session;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.server.sessions.ApplicationSessionObject;
import com.jalnotor.tta.server.sessions.ServiceSessionObject;
import com.jalnotor.tta.server.sessions.SessionObject;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * A factory which produces an initialized context pertaining to the SCOTTA emulator session subtree.
 * 
 */

public class SessionContextFactory extends BaseContextFactory
{
	/**
	 * Implements ObjectFactory.getObjectInstance().
	 * 
	 * @throws Exception
	 *             if an error occurs while creating the instance
	 */
	@Override
	public Object getObjectInstance(Object refObj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception
	{
		// form the appropriate context
		if (refObj == null && name == null && nameCtx == null && environment != null)
		{
			// support an initial context reference
			return new InitialSessionContext(environment, null, null);
		}
		else if (refObj != null && refObj instanceof ApplicationSessionObject && nameCtx != null
				&& nameCtx instanceof SessionContext && name != null && name instanceof FlatName)
		{
			ApplicationSessionObject appSessObj = (ApplicationSessionObject) refObj;
			SessionContext parent = (SessionContext) nameCtx;
			return new ApplicationSessionObjectContext(environment, appSessObj, parent, name.toString());
		}
		else if (refObj != null && refObj instanceof WebtopSessionObject && nameCtx != null
				&& nameCtx instanceof SessionContext && name != null && name instanceof FlatName)
		{
			WebtopSessionObject webSessObj = (WebtopSessionObject) refObj;
			SessionContext parent = (SessionContext) nameCtx;
			return new WebtopSessionObjectContext(environment, webSessObj, parent, name.toString());
		}
		else if (refObj != null && refObj instanceof ServiceSessionObject && nameCtx != null
				&& nameCtx instanceof SessionContext && name != null && name instanceof FlatName)
		{
			// ServiceSessionObject is also a SessionObject, so this branch must stay ahead of the
			// generic SessionObject test or service sessions would lose their launchable and
			// service attributes and their termination on unbind.
			ServiceSessionObject serviceSessObj = (ServiceSessionObject) refObj;
			SessionContext parent = (SessionContext) nameCtx;
			return new ServiceSessionObjectContext(environment, serviceSessObj, parent, name.toString());
		}
		else if (refObj != null && refObj instanceof SessionObject && nameCtx != null && nameCtx instanceof SessionContext
				&& name != null && name instanceof FlatName)
		{
			// Fallback for any other SessionObject subtype: the plain context exposes only the
			// common session attributes.
			SessionObject sessionObj = (SessionObject) refObj;
			SessionContext parent = (SessionContext) nameCtx;
			return new SessionObjectContext(environment, sessionObj, parent, name.toString());
		}
		else
		{
			// cannot create the requested instance
			return null;
		}
	}
}

/*
 * Resource context factory whose instances are also passed through the inherited named-instance
 * step, using the "java.naming.user.fedname" environment key.
 */
package com.jalnotor.tta.common.jndi.provider.resources;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class UserResourceContextFactory extends ResourceContextFactory
{
	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) throws Exception
	{
		Object result = super.getObjectInstance(obj, name, ctx, env);
		// The object built by the parent factory is handed on with that key; what is returned is
		// whatever getNamedObjectInstance produces.
		return getNamedObjectInstance(obj, name, ctx, env, result, "java.naming.user.fedname");
	}
}

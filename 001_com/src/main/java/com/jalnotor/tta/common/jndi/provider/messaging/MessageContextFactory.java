/*
 * Builds the messaging context that serves a scope named in the environment when the factory is
 * called with only an environment. Any other call returns refInfo unchanged, so existing objects
 * pass straight through.
 */
package com.jalnotor.tta.common.jndi.provider.messaging;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.messaging.ArrayMessageManager;
import com.jalnotor.tta.server.messaging.ServerMessageManager;
import com.jalnotor.tta.server.messaging.UserMessageManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class MessageContextFactory extends BaseContextFactory
{
	public static final String SCOPE_ENV = "sgd.jndi.messaging.scope";
	public static final String ARRAY_SCOPE = "array";
	public static final String SERVER_SCOPE = "server";
	public static final String USER_SCOPE = "user";

	public Object getObjectInstance(Object refInfo, Name name, Context nameCtx, Hashtable environment) throws Exception
	{
		// The scope path applies only when refInfo, name and nameCtx are all null and an
		// environment is given.
		if (((refInfo == null) && (name == null) && (nameCtx == null)) && (environment != null))
		{
			Object scopeValue = environment.get(SCOPE_ENV);
			// The value is turned into a string, so non-String values are accepted; matching
			// ignores case, so "USER" gives a UserMessageManager.
			String scope = (scopeValue == null) ? null : scopeValue.toString();
			if (scope == null)
				throw( new ConfigException("Messaging scope env missing: " + SCOPE_ENV) );
			else if (scope.equalsIgnoreCase(USER_SCOPE))
				return new UserMessageManager(environment);
			else if (scope.equalsIgnoreCase(ARRAY_SCOPE))
				return new ArrayMessageManager(environment);
			else if (scope.equalsIgnoreCase(SERVER_SCOPE))
				return new ServerMessageManager(environment);
			else
				throw( new ConfigException("Invalid messaging scope: " + scope) );
		}
		else
			return refInfo;
	}
}

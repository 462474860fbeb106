/*
 * Creates the root schema context only when called with no object, name or parent context but with
 * an environment, and returns the same instance for every later call with the same schema
 * identifier.
 */
package com.jalnotor.jndi.provider.schema;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class InitialSchemaContextFactory extends BaseContextFactory {
	static Hashtable cache = new Hashtable(4);

	public Object getObjectInstance(Object obj, Name name, Context ctx,
			Hashtable environment) throws Exception {
		if ((obj == null) && (name == null) && (ctx == null)
				&& (environment != null)) {
			Object identifier = environment.get("java.naming.schema.identifier");
			Object schema;
			if ((null != identifier)
					&& (null != (schema = cache.get(identifier)))) {
				return schema;
			}
			// A missing identifier makes this constructor throw, so no null key reaches the cache.
			schema = new InitialSchemaContext(environment);
			cache.put(identifier, schema);
			return schema;
		}
		return null;
	}
}

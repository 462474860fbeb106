package com.jalnotor.jndi.provider.schema;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Factory to return an AttributeSchemaContext
 *
 */
public class AttributeDefinitionContextFactory extends BaseContextFactory {
	
	/**
	 * Create a new root <var>AttributeSchemaContext</var> object.
	 * 
	 * @param obj	Object to resolve
	 * @param name	JNDI Relative Path to object
	 * @param context	Parent Context
	 * @param env	Environment
	 * 
	 * @return	The the new <var>AttributeSchemaContext</var> object.
	 * @exception NamingException when a naming exception occurred.
	 */
	public Object getObjectInstance(Object obj, Name name, Context context, Hashtable env) throws Exception {
		// Root request: no object, name or parent, only an environment.
		if (obj == null && name == null && context == null && env != null) {
			return new AttributeSchemaContext(env, null, null, true);
		} else if (context != null && context instanceof AttributeSchemaContext) {
			// Nested schema context, created without a join name.
			return new AttributeSchemaContext(env, (AttributeSchemaContext)context, name.get(0), false);
		} else if (obj == null && name != null && context != null && context instanceof SimplePartialCompositeContext) {
			// Joined from some other composite context, e.g. a parent naming system, so the join
			// name is kept.
			return new AttributeSchemaContext(env, (SimplePartialCompositeContext)context, name.get(0), true);
		} else {
			return null;
		}
	}
}

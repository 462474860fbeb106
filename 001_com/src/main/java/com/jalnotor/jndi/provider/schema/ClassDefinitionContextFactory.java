package com.jalnotor.jndi.provider.schema;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Factory to return an ObjectSchemaContext
 *
 */
public class ClassDefinitionContextFactory extends BaseContextFactory {
	
	/**
	 * Create a new root <var>ObjectSchemaContext</var> object.
	 * 
	 * @param obj	Object to resolve
	 * @param name	JNDI Relative Path to object
	 * @param context	Parent Context
	 * @param env	Environment
	 * 
	 * @return	The the new <var>ObjectSchemaContext</var> object.
	 * @exception NamingException when a naming exception occurred.
	 */
	public Object getObjectInstance(Object obj, Name name, Context context, Hashtable env) throws Exception {
		// Same dispatch rules as AttributeDefinitionContextFactory, but it produces object class
		// schema contexts.
		if (obj == null && name == null && context == null && env != null) {
			return new ObjectSchemaContext(env, null, null, true);
		} else if (context != null && context instanceof ObjectSchemaContext) {
			// name.get(0) is called without a null check, so in this branch a null name throws.
			return new ObjectSchemaContext(env, (ObjectSchemaContext)context, name.get(0), false);
		} else if (obj == null && name != null && context != null && context instanceof SimplePartialCompositeContext) {
			return new ObjectSchemaContext(env, (SimplePartialCompositeContext)context, name.get(0), true);
		} else {
			return null;
		}
	}
}

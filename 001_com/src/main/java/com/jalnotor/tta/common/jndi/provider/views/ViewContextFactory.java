package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class ViewContextFactory extends BaseContextFactory
{
	/**
	 * Constructs an instance of the factory.
	 */
	public ViewContextFactory ()
	{
		super ();
	}

	/**
	 * Implementation specific object factory method.
	 * @param obj the reference object instance
	 * @param name the name associated with the reference object
	 * @param context the context used to construct the reference object.
	 * @param env the environment.
	 * @return the factory object.
	 * @throws Exception An error occured within the object factory method.
	 */
	public Object getObjectInstance (Object obj, Name name, Context context, Hashtable env) throws Exception
	{
		// Only a call with no object, name or context yields an initial context; any other
		// reference is declined with null, so other factories may try.
		if (obj == null && name == null && context == null)
		{
			return new ViewInitialContext (env);
		}

		return null;
	}
}

/*
 * Builds a new key context only when the caller passes no object, name or context but does pass an
 * environment; otherwise the given object is returned unchanged.
 */
package com.jalnotor.tta.common.jndi.provider.keystore;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class KeyContextFactory extends BaseContextFactory {
	public Object getObjectInstance(Object object, Name name, Context context, Hashtable env) throws Exception {
		if (object == null && name == null && context == null && env != null) {
			return new KeyContext(env);
		} else {
			return object;
		}
	}
}

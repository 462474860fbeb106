package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/*
	Holds a SOAP bean and the table of its methods callable through SOAP.
*/
class SOAPControlledElement {
	ISOAPBean bean;
	// used to map soap method names to java method
	Map<SOAPMethodSignature, Method> table;

	public SOAPControlledElement() {
		this.table = new HashMap<SOAPMethodSignature, Method>(20, 0.75f);
	}

	/** 
	 * Load the bean's SOAP visible methods into the method table
	 */
	public synchronized void loadCache(String name) {
		// Synchronized so that table is not filled by two loads at once; invoke reads table
		// without this lock.
		Method[] methods = bean.getClass().getMethods();
		boolean internalLog = SOAPLogPolicy.POLICY.loadedMethodEvent().test();
		
		for (int i = 0; i < methods.length; i++) {
			Class[] ct = methods[i].getParameterTypes();
			/* Methods without arguments are never made visible through SOAP;
				the others are checked for a WebservicesConnectionInfo, String
				or boolean leading argument. */
			if (!(ct.length >= 1 && (WebservicesConnectionInfo.class.isAssignableFrom(ct[0])
					|| ct.length <= 1 || ct[0] == String.class
					|| WebservicesConnectionInfo.class.isAssignableFrom(ct[1]) || ct.length <= 1
					|| ct[0] == boolean.class
					|| WebservicesConnectionInfo.class.isAssignableFrom(ct[1]))))
				continue;
			SOAPMethodSignature sig = 
				new SOAPMethodSignature(methods[i].getName(), ct);
			this.table.put(sig, methods[i]);
			if (internalLog) SOAPLogPolicy.POLICY.loadedMethod(name, methods[i].getName());
		}
	}
	
	/** 
	 * Invoke a method from this component
	 */
	Object invoke(WebservicesConnectionInfo ci, String compName, String methName,
			Object[] originalParams, Class[] types, String connId)
		throws Exception {
		SOAPMethodSignature sig = new SOAPMethodSignature(methName, types);
		Method theMethod = this.table.get(sig);
		// On a miss with a connection id, tries a boolean leading argument (the skid status)
		// first, then a String leading argument (the connection id).
		if (theMethod == null) {
			/* Retry with the connection's skid status or the connection id
				as an extra leading argument */
			if (connId != null) {
				theMethod = lookupSignature(methName, types, boolean.class);
				if (theMethod != null) {
					originalParams = createArgs(originalParams, ci.getMaster().getConnectionSkidStatus(connId));
				} else {
					theMethod = lookupSignature(methName, types, connId.getClass());
					originalParams = createArgs(originalParams, connId);
				}
			}
			if (theMethod == null) {
				throw new SOAPCallException(
						new NoSuchMethodException(methName),
						"Failed to locate SOAP method: " +
						compName + "->" + methName + "()");
			}
		}
		try {
			return theMethod.invoke(this.bean, originalParams);
		} catch (InvocationTargetException ite) {
			/* Treat this as the method throwing an exception, not the
			JVM - do special soapcall formatting */
			if (ite.getTargetException() instanceof SOAPCallException) {
				throw (SOAPCallException) ite.getTargetException();
			} else {
				throw new SOAPCallException(
					ite.getTargetException(),
					"Caught exception from SOAP method: " +
							compName + "->" + methName + "()");
			}
		}
	}

	/**
	 * Create list of commands
	 * level 1 - only dump function names
	 * level 2 - dump full XML function definitions
	 */
	public void listCache(WebservicesReply results, int level)
	throws SOAPCallException {
		// Zero or negative levels list nothing.
		if (level <= 0) return;

		Map.Entry me;
		SOAPMethodSignature sig;
		Method meth;
		
		Iterator i = this.table.entrySet().iterator();
		while (i.hasNext()) {
			me = (Map.Entry) i.next();
			sig = (SOAPMethodSignature) me.getKey();
			meth = (Method) me.getValue();

			results.startElement("function");
			results.attribute("name", sig.getName());
			results.attribute("javamethod", meth.getName());
			if (level >= 2) {
				/* Special case: return type */
				results.startElement("return");
				results.attribute("type", classToString(meth.getReturnType()));
				results.endElement("return");
				Class[] array = meth.getParameterTypes();
				/* Skip the leading argument */
				for (int j = 1; j < array.length; j++) {
					results.startElement("argument");
					results.attribute("type", classToString(array[j]));
					results.endElement("argument"); } }
			results.endElement("function");
		}
	}

	public static String classToString(Class xclass) {
		if (xclass == null) return "null";
		if (xclass.isArray())
			return classToString(xclass.getComponentType()) + "[]";
		if (xclass == Integer.class || xclass == int.class) return "xsd:int";
		if (xclass == String.class) return "xsd:string";
		if (xclass == boolean.class) return "xsd:boolean"; 
		if (xclass == Vector.class) return "Vector";
		if (xclass == Hashtable.class) return "Hashtable";
		return "xsd:" + xclass.getName();
	}
	
	private Method lookupSignature(String compName, Object[] originalParams, Class first)
		throws SOAPCallException {
		Class[] types = new Class[originalParams.length + 1];
		System.arraycopy(originalParams, 0, types, 1, originalParams.length);
		types[0] = first;
		SOAPMethodSignature sig = new SOAPMethodSignature(compName, types);
		return this.table.get(sig);
	}

	/**
	 * Prepends first, e.g. ("a","b") with first X becomes (X,"a","b").
	 */
	private Object[] createArgs(Object[] originalParams, Object first) {
		Object[] params = new Object[originalParams.length + 1];
		System.arraycopy(originalParams, 0, params, 1, originalParams.length);
		params[0] = first;
		return params;
	}
}

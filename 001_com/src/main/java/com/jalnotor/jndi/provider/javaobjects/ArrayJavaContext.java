/*
 * Exposes an Object array as a naming context whose child names are decimal indexes, so "0"
 * resolves to array[0] and listing yields "0" through length-1.
 */
package com.jalnotor.jndi.provider.javaobjects;

import com.jalnotor.jndi.toolkit.provider.Continuation;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

public class ArrayJavaContext extends ObjectJavaContext {
    Object[] array;

public ArrayJavaContext(ArrayJavaContext p) throws NamingException {
    super(p);
    array = p.array;
}

public ArrayJavaContext(Object[] obj,
	String name,
	Context parent,
	Hashtable env) throws NamingException {
    super(obj, name, parent, env);
    array = obj;
}

protected Object getSubObject(String name, Continuation c)
	    throws NamingException {
    try {
	// A non-numeric name or an out-of-range index, e.g. "3" on a three-element array or "-1", is
	// rethrown as a NamingException through the continuation.
	int i = Integer.parseInt(name);
	return array[i];
    } catch (Exception e) {
	throw namingException(NamingException.class, e, c);
    }
}

protected Enumeration getNames() throws NamingException {
    // Reads array.length on each check, so names follow the array held since construction.
    return new Enumeration() {
	int i = 0;
	public boolean hasMoreElements() {
	    return i < array.length;
	}
	public Object nextElement() {
	    String ret = "" + i;
	    i++;
	    return ret;
	}
    };
}

};

/*
 * Wraps an Enumeration as a Vector-backed context by draining it into a new Vector at
 * construction, so later lookups and listings see that snapshot.
 */
package com.jalnotor.jndi.provider.javaobjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;

public class EnumerationJavaContext extends VectorJavaContext {
public EnumerationJavaContext(EnumerationJavaContext p) throws NamingException {
    super(p);
}

public EnumerationJavaContext(Enumeration en,
	String name,
	Context parent,
	Hashtable env) throws NamingException {
    super(makeVector(en), name, parent, env);
}

/**
 * Consumes the enumeration fully, leaving the caller's enumeration exhausted; an empty one yields
 * an empty Vector.
 */
static Vector makeVector(Enumeration en) {
    Vector vec = new Vector();
    while (en.hasMoreElements())
	vec.addElement(en.nextElement());
    return vec;
}

};

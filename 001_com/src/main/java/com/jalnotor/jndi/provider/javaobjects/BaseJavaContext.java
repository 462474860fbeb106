/*
 * Common base for the javaobject provider contexts: it passes environment, parent and name to the
 * toolkit context and reports "javaobject" as the property protocol name.
 */
package com.jalnotor.jndi.provider.javaobjects;

import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

public class BaseJavaContext extends SimplePartialCompositeContext {
public BaseJavaContext(BaseJavaContext p) throws NamingException {
    super(p);
}

public BaseJavaContext(Hashtable env,
		       Context parent,
		       String name) throws NamingException {
    // The parent must be a SimplePartialCompositeContext or null, since any other Context fails
    // this cast with ClassCastException.
    super(env, (SimplePartialCompositeContext)parent, name);
}

protected String getPropertyProtocolName() {
    return "javaobject";
}
};

/*
 * Stands for a null bound value: a named context whose attributes are an objectclass of "null"
 * passed through stripAttributes with the requested ids.
 */
package com.jalnotor.jndi.provider.javaobjects;

import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class NullJavaContext extends BaseJavaContext {
public NullJavaContext(NullJavaContext p) throws NamingException {
    super(p);
}

public NullJavaContext(String name,
	Context parent, 
	Hashtable env) throws NamingException {
    super(env, parent, name);
}

protected Attributes f_getAttributes(FlatName name, String []attrIds, Continuation c)
	    throws NamingException {
    // The name argument is ignored, so every name below this context reports the same attributes.
    return stripAttributes(new BasicAttributes(ISchemaConstants.LCOBJECTCLASS, "null"), attrIds);
}

};

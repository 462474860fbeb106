/*
 * Exposes a Vector as an array context by copying its element references into an Object[] when the
 * context is built, so later changes to the Vector do not appear.
 */
package com.jalnotor.jndi.provider.javaobjects;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;

public class VectorJavaContext extends ArrayJavaContext
{
  public VectorJavaContext(VectorJavaContext ctx) throws NamingException {
    super(ctx);
  }

  public VectorJavaContext(Vector vector,String path,Context parentContext,
			   Hashtable env)
    throws NamingException {
    super(makeArray(vector),path,parentContext,env);
  }

  static Object[] makeArray(Vector vector) {
    Object array[]=new Object[vector.size()];
    vector.copyInto(array);
    return array;
  }
}

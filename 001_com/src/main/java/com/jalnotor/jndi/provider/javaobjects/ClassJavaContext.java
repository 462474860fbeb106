package com.jalnotor.jndi.provider.javaobjects;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Context for a Class object: its members are reached statically (see
 * ObjectJavaContext.getSubObject), with no instance to call them on.
 */
public class ClassJavaContext extends ObjectJavaContext
{
  public ClassJavaContext(ClassJavaContext ctx) throws NamingException {
    super(ctx);
  }

  public ClassJavaContext(Class clazz, String path, Context parentContext,
			  Hashtable env)
    throws NamingException {
    super(clazz, path, parentContext, env);
  }
}

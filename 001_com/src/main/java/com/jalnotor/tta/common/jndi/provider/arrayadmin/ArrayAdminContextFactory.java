/*
 * Builds the array admin naming context. A call that carries only an environment, with no object,
 * name or context, yields a new ArrayAdminContext for that environment; any other call returns the
 * given object unchanged.
 */
package com.jalnotor.tta.common.jndi.provider.arrayadmin;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class ArrayAdminContextFactory extends BaseContextFactory {

  @Override
  public Object getObjectInstance(Object obj, Name name,
      Context nameCtx, Hashtable environment) throws Exception {

    if (obj == null && name == null && nameCtx == null && environment != null) {
      return makeArrayAdminContext(environment) ;
    } else
      return obj;
  }

  /**
   * Creates the context that getObjectInstance returns. A subclass can override it to build a
   * different context.
   */
  protected Object makeArrayAdminContext(Hashtable env)
      throws NamingException {
    return new ArrayAdminContext(env);
  }
}

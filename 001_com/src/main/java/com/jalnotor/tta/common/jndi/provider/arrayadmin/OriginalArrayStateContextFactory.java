/*
 * Builds a new OriginalArrayStateContext when only an environment is passed; any other call
 * returns the given object unchanged, so no copy is made here.
 */
package com.jalnotor.tta.common.jndi.provider.arrayadmin;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class OriginalArrayStateContextFactory extends BaseContextFactory {

  @Override
  public Object getObjectInstance(Object object, Name name, Context context, Hashtable env) throws Exception {
    if (object == null && name == null && context == null && env != null) { // construct
      return new OriginalArrayStateContext(env);
    } else {
      // no copy construction
      return object;
    }
  }
}

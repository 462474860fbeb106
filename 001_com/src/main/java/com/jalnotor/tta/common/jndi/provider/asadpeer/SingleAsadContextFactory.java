/*
 * Creates SingleAsadContext instances for JNDI: given only an environment it builds a new context,
 * given a context and an AsadObject it copies that context onto the object, and any other
 * combination yields null.
 */
package com.jalnotor.tta.common.jndi.provider.asadpeer;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.tta.common.asad.AsadObject;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class SingleAsadContextFactory extends BaseContextFactory {
  @Override
  public Object getObjectInstance(Object object, Name name, Context context, Hashtable env) throws Exception {
    if (object == null && name == null && context == null && env != null) // construct
    {
      return new SingleAsadContext(env);
    } else if (context != null && object != null && object instanceof AsadObject) // copy-ctor
    {
      return new SingleAsadContext((SingleAsadContext) context, (AsadObject) object);
    } else {
      return null;
    }
  }
}

/*
 * Builds custom user directory contexts from the shape of the arguments. An environment alone
 * yields a new initial context. Attributes plus a one-component flat name under an initial context
 * yield a leaf context that holds those attributes.
 */
package com.jalnotor.tta.common.jndi.provider.customuser;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.directory.Attributes;

/**
 * Creates the initial custom user context and its leaf contexts.
 */
public class CustomUserContextFactory extends BaseContextFactory
{
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
    throws Exception
  {
    if (obj == null && name == null && nameCtx == null && environment != null)
    {
      return new InitialCustomUserContext(environment);
    }

    if (obj instanceof Attributes &&
        name instanceof FlatName &&
        ((FlatName)name).size() == 1 &&
        nameCtx instanceof InitialCustomUserContext &&
        environment != null)
    {
      Attributes attr = (Attributes)obj;
      InitialCustomUserContext parent = (InitialCustomUserContext)nameCtx;
      return new LeafCustomUserContext(environment, parent, ((FlatName)name).get(0), attr);
    }

    // Any other combination of arguments falls through to null.
    return null;
  }
}

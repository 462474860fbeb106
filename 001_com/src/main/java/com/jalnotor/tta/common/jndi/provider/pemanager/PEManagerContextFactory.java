package com.jalnotor.tta.common.jndi.provider.pemanager;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * The ContextFactory for the PE Manager module.
 */
public class PEManagerContextFactory extends BaseContextFactory {

   public Object getObjectInstance(Object obj, Name name,
      Context nameCtx, Hashtable environment)
      throws Exception
   {

      // Only the initial context path is served; any other call returns null so the naming manager
      // can try another factory.
      if (obj == null && name == null &&
         nameCtx == null && environment != null) {
         // The user is constructing a context with an initial context
         // constructor.  Initialize from the environment only.
         return new PEManagerContext(environment, null, null);
      } else {
         return null;
      }
   }
}

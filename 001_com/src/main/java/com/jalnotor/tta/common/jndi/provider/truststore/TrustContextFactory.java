package com.jalnotor.tta.common.jndi.provider.truststore;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * The context factory for the TFN truststore namespace.
 */
public class TrustContextFactory extends BaseContextFactory {
   @Override
   public Object getObjectInstance(Object refObj, Name name, Context nameCtx, Hashtable env) throws Exception {
      // Only a call with no reference, name or context and a non-null environment builds a
      // context; anything else is handed back unchanged.
      if (refObj != null || name != null || nameCtx != null || env == null) {
         // just in case it's some weird case where we actually
         // get called for a real Reference rather than a null environment
         return refObj;
      }
      return new TrustContext(env);
   }
}

/*
 * Acts as a JNDI object factory that returns a URLDirContext built on the TFN federation factory,
 * but only when called with an environment and no URL, name or context.
 */
package com.jalnotor.tta.common.jndi.url.tfn;

import com.jalnotor.jndi.url.URLDirContext;
import com.jalnotor.tta.common.jndi.provider.tfn.TFNFederationFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class tfnURLContextFactory 
  implements ObjectFactory {
    
  public Object getObjectInstance(Object urlInfo, Name name, 
                                  Context nameCtx, Hashtable env) 
    throws Exception {

    // Any call that passes a URL, name or context, or lacks an environment, gets null.
    if (((urlInfo == null) &&
	 (name == null) &&
	 (nameCtx == null)) &&
	(env != null)) {

      URLDirContext urlDirCtx = new URLDirContext
	(env, TFNFederationFactory.class.getName());

      return urlDirCtx;
    }
    return null;
  }
}

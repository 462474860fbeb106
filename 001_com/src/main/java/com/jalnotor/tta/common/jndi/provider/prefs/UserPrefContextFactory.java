package com.jalnotor.tta.common.jndi.provider.prefs;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Factory for per-user preferences, selected through the user's federated name in the environment.
 */
public class UserPrefContextFactory extends PrefContextFactory {
  /**
   * Resolves the instance from the superclass against the
   * java.naming.user.fedname environment property.
   */
  public Object getObjectInstance(Object base, Name name, Context ctx, Hashtable env)
    throws Exception {
    // The superclass result is resolved further against the user name property before it is
    // returned.
    Object rv = super.getObjectInstance(base,name,ctx,env);
    
    return getNamedObjectInstance(base, name, ctx, env, rv, "java.naming.user.fedname");
  }
}

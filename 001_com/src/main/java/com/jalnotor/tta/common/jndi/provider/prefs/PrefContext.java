package com.jalnotor.tta.common.jndi.provider.prefs;

import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.tta.common.jndi.auth.PrivateFileArchiveContext;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Archive context for preferences whose private access is tied to the preferences administrator
 * role.
 */
public class PrefContext extends PrivateFileArchiveContext {

  /**
   * Create a clone of the specified Context
   */
  public PrefContext(PrefContext ctx) throws NamingException {
    super(ctx);
  }

  /**
   * Creates a context with the given environment and name.
   */
  protected PrefContext(Hashtable env, SimplePartialCompositeContext parent, String myName, FileArchiveModel arm) throws NamingException {
    // The role is fixed here, so callers cannot choose a different administrator role.
    super(env, parent, myName, arm, PrefAdminPolicy.PREFADMIN_ROLE);
  }
  
}

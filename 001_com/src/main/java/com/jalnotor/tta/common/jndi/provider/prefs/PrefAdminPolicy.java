/*
 * Ties the file-archive administrator policy to the preferences administrators role and exposes
 * one shared instance for preference contexts to return.
 */
package com.jalnotor.tta.common.jndi.provider.prefs;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.tta.common.jndi.auth.FileArchiveAdminPolicy;

public class PrefAdminPolicy extends FileArchiveAdminPolicy {

  public final static String PREFADMIN_ROLE = "PreferencesAdministrators";

  public final static IAuthPolicy PREFADMIN_POLICY = new PrefAdminPolicy();

  protected PrefAdminPolicy() {
    super(PREFADMIN_ROLE);
  }  

}

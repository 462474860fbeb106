/*
 * Builds a BackupPrimaryListContext, which loads the store file as it is constructed, only when
 * the call carries just an environment. Any other combination of arguments returns the given
 * object unchanged.
 */
package com.jalnotor.tta.common.jndi.provider.arrayadmin;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class BackupPrimaryListContextFactory extends BaseContextFactory {
  
  @Override
  public Object getObjectInstance(Object obj, Name name,
                                             Context nameCtx,
                                             Hashtable environment)
      throws Exception {

    if (obj == null && name == null && nameCtx == null && environment != null) {
      return new BackupPrimaryListContext(environment);
    } else
      return obj;
  }
}

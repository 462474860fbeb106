package com.jalnotor.tta.common.jndi.provider.tokencache;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.tta.common.jndi.auth.FileArchiveAdminPolicy;

/**
 *  Admin policy for the token cache, bound to the token cache administrators role.
 *
 */
public class TokencacheAdminPolicy  extends FileArchiveAdminPolicy {

  /**
   * Role name that grants token cache administration through the inherited file archive policy.
   */
  public static final String TOKENCACHEADMIN_ROLE = "Tokenword Cache Administrators";

  /**
   * Shared instance; the constructor is protected so this is the normal way to get the policy.
   */
  public static final IAuthPolicy TOKENCACHEADMIN_POLICY = new TokencacheAdminPolicy();

  protected TokencacheAdminPolicy() {
    super(TOKENCACHEADMIN_ROLE);
  }

}

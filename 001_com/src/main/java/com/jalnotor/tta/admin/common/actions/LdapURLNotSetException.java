/*
 * Unchecked exception that may carry a message text.
 */
package com.jalnotor.tta.admin.common.actions;

public class LdapURLNotSetException extends RuntimeException {
  public LdapURLNotSetException() {}
  public LdapURLNotSetException(String message) {
    super(message);
  }
}

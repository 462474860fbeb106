/*
 * Unchecked exception, made with or without a message.
 */
package com.jalnotor.tta.admin.common.actions;

public class LdapAmbiguousResourceException extends RuntimeException {
  public LdapAmbiguousResourceException() {}
  public LdapAmbiguousResourceException(String message) {
    super(message);
  }
}

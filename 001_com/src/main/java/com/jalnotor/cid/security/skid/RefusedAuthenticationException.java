package com.jalnotor.cid.security.skid;

/** 
 * Can be thrown from either a client or server to indicate 
 * an authentication refusal. 
 */
public class RefusedAuthenticationException extends AuthenticationException
{
  public RefusedAuthenticationException() { super(); }
  /**
   * Puts the refused ID into the message so logs show which party was turned away.
   */
  public RefusedAuthenticationException(String id) {
    super("Refused authentication for ID "+id);
  }
};

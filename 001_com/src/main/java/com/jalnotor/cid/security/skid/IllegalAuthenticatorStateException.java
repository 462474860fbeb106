package com.jalnotor.cid.security.skid;

/**
 * Used to indicate incorrect use of the authenticator APIs,
 * for example Bob's authenticator not issued with a challenge
 * from Alice.
 */
public class IllegalAuthenticatorStateException extends AuthenticationException
{
  /**
   * Thrown when a server is asked to check Alice's MAC before getBobsSKIDMark has run.
   */
  public IllegalAuthenticatorStateException() { super(); }
};

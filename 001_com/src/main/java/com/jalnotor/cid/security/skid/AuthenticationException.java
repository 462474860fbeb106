package com.jalnotor.cid.security.skid;

/**
 * Thrown if there is an error during authentication.
 */
public class AuthenticationException extends Exception
{
  /**
   * Base type for every SKID failure, so callers can catch one type.
   */
  public AuthenticationException() {}
  public AuthenticationException(String s) { super(s); }
};

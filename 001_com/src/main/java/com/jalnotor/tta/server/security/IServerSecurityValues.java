/*
 * Shared constants for the account security string format, the numeric and text forms of the two
 * security types, and two log category names.
 */
package com.jalnotor.tta.server.security;

public interface IServerSecurityValues
{

  // This is the currently supported account security string format
  public static final String SECURITY_CONFIG_DELIMETER = ",";
  public static final String SECURITY_METHOD_DELIMETER = ".";
  /**
   * Status suffixes include the trailing comma delimiter, so each status also ends its entry.
   */
  public static final String SECURITY_STATUS_RUNNING = "=1,";
  public static final String SECURITY_STATUS_NOTRUNNING = "=0,";
  
  public static final int    SECURITY_TYPE_STD= 0;
  public static final int    SECURITY_TYPE_SSL= 1;
  public static final String SECURITY_TYPE_STD_STRING = "std";
  public static final String SECURITY_TYPE_SSL_STRING = "ssl";
  
  public static final String SECURITYSETUPLOG="server/security/setup";
  public static final String SSLLOG="server/security/SSLrun";
}

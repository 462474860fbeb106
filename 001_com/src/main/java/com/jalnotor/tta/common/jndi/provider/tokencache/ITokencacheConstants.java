/*
 * Shared string constants for the token cache: failure keys for listing and deleting, result
 * codes, result element names, field names and scope values.
 */
package com.jalnotor.tta.common.jndi.provider.tokencache;

/**
 * Constants for the token cache list and delete results.
 */
public interface ITokencacheConstants {
  public static final String LIST_FAILED   = "tokencachelist";
  public static final String DELETE_FAILED = "tokencachedelete";

  /**
   * The result codes are strings, so compare them with equals; a numeric 0 or 1 will not match.
   */
  public static final String RESULT_SUCCESS = "0";
  public static final String RESULT_FAILURE = "1";

  public static final String XML_LIST = "TokenCacheListResults";
  public static final String XML_DELETE = "TokenCacheDeleteResults";

  public static final String CREATIONTIME = "creationtime";
  public static final String USERNAME = "username";

  public static final String SINGLEUSER = "singleuser";
  public static final String ALL = "all";

  public static final String NOTEXIST = "notexist";

}

package com.jalnotor.tta.server.glue;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * This interface defines those methods of a context, common to all contexts
 */
public interface IBaseCtx
{
  /**
   * The value of the security requirement, where the context implementation
   * has not yet assigned a value to this information field.
   */
  int UNIMPLEMENTED_INT = 999; // not a valid value, so none will be inadvertantly provided

  /**
   * Gets the fully qualified name of this Context
   *
   * @return the FQName
   */
  public String getFQName();

  /**
   * Sets the name that getFQName later returns.
   */
  public void setFQName(String fq_name);

  /**
   * Return the authenticated DirContext of the caller
   * @return the Users Context
   */
  public DirContext getUserContext();

  /**
   * Indicates if the connection is with another peer (server-server)
   *
   * @return true if peer connection
   */
  public boolean isPeerConnection();

  /**
   * Sets the error code for the operation
   * @param errorcode the error code to return to the client
   */
  public void setErrorcode(int errorcode);

  /**
   * Sets the error code for the operation together with the causing exception
   * @param errorcode the error code to return to the client
   * @param ne the naming exception behind the error
   */
  public void setExtendedError(int errorcode, NamingException ne);

  /**
   * Gets the error code for the operation
   * @return errorcode the error code to return to the client
   */
  public int getErrorcode();
}

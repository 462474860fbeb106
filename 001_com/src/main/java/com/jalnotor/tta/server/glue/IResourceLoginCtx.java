package com.jalnotor.tta.server.glue;

/**
 * This interface defines those methods of a resource login context item,  used at the application side.
 */
public interface IResourceLoginCtx extends IBaseLoginCtx
{
  // interface methods

  /**
   * Gets the login's resourceID as sent by the client.  This will be null for anonymous login.
   *
   * @return the resource ID
   */
  public String getResourceID();
}

package com.jalnotor.tta.server.glue;

/**
 * This is the 'Login' interface for an object that represents resource-based application level information
 * regarding the login command on an ASAD interface.
 */
public interface IResourceLogin
{
  /**
   * The ASAD command name for this command
   */
  public final static String CMD_STRING = "resource login";

  // interface methods

  /**
   * Performs a resource login function.
   * The implementation will have concept of an authenticated login.
   *
   * @param   loginctx         the login context object
   * @return do we have more
   */
  public abstract boolean login(IResourceLoginCtx loginctx);
}

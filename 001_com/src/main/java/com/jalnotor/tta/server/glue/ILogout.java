package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.server.config.IServerPolicy;

/**
 * This interface is an ASAD command to logout from an Environment.
 */
public interface ILogout
{

  /**
   * The ASAD command name for this command
   */
  public final static String CMD_STRING = "logout";

  /**
   * Performs a log-out of from the unit of work
   *
   * @param   logoutctx         the logout context object
   * @return              true
   */
  public abstract boolean logout(ILogoutCtx logoutctx, IServerPolicy basicServerPolicy);

  /**
   * Performs a disconnect from the system.
   * Any active environment will be cleaned up (destroy() method called if it's a session bean)
   *
   * @param   logoutctx         the logout context object
   * @return              true
   */
  public abstract boolean disconnect(ILogoutCtx logoutctx, IServerPolicy basicServerPolicy);
}

package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.connection.IConnectionInformation;

/**
 * This interface defines those methods of a 'logout' context, used at the application side
 */
public interface ILogoutCtx extends IBaseCtx
{
  /**
   * Gets the connection information for the session being logged out.
   */
  public IConnectionInformation getConnectionInfo();
}

package com.jalnotor.tta.server.glue;

/**
 * This interface defines those methods of a 'rename' context, used at the application side
 */
public interface IRenameCtx extends IBaseCtx
{

  /**
   * Gets the target string
   *
   * @return the String
   */
  public String getTarget();
}

package com.jalnotor.tta.server.glue;

import java.util.Enumeration;

/**
 * This interface defines those methods of a 'modify' context,  used at the application side.
 */
public interface IModifyCtx extends IBaseCtx
{
  /**
   * Gets the ASAD Modify Level.
   *
   * @return the level
   */
  public int getModifyLevel();

  /**
   * Gets the Bind attributes as an Enumeration of AsadAttributes...
   *
   * @return the Enumeration of attributes
   */
  public Enumeration getAsadAttributes();
}

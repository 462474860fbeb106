package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadObject;

/**
 * This interface defines those methods of a 'create' context,  used at the application side
 */
public interface ICreateCtx extends IObjectCtx
{
  /**
   * return the object to be created.
   * @return AsadObject the object to be created.
   */
  public AsadObject getObjectToCreate();


  /**
   * return whether the object should be created even if it already exists.
   * @return boolean.
   */
  public boolean doRebind();

  /**
   * return whether the object will be returned
   * @return  true if it will be returned
   */
  public boolean returnObject();
}

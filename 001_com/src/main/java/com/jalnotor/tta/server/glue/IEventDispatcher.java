package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadObject;

/**
 * Sends naming-change events to the listeners registered for a context, and removes them again on
 * cancel.
 */
public interface IEventDispatcher
{
  /**
   * This method virtually fires a event, knowing what to pass a InitialContext
   * @param effectiveTime  in the form of a long (as per Date object)
   * @param type           indicates the type of the event
   * @param oldBinding     sometimes there is one
   * @param newBinding     sometimes...
   */
  public void dispatch(long effectiveTime, int type, AsadObject oldBinding, AsadObject newBinding );


  /**
   * This removes all listeners from the object. Used then leaving the nameEnum.hasMoreElements() section
   * @param ctx  the Context being left
   */
  public void cancel(BaseCtx ctx);
}

package com.jalnotor.tta.server.glue;

import javax.naming.NamingException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingListener;

/**
 * A notification listener wraps an appplication level listener. It contains its own search criteria and enables
 * It to be removed from the underlying store.
 */
public interface IListenerRecord
{
  /**
   * Return the contained NamingListener
   *
   * @return NamingListener
   */
  public NamingListener getNamingListener();

  /**
   * Return the contained EventContext
   *
   * @return EventContext
   */
  public EventContext getEventContext();

  /**
   * Cancels this listener from the store
   */
  public void cancel()
  throws NamingException;
}

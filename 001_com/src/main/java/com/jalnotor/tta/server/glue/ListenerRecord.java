package com.jalnotor.tta.server.glue;

import javax.naming.NamingException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingListener;

/**
 * This class contains information on a listener that has been registered with a context,
 * so that it can be removed cleanly on cancel().
 */
class ListenerRecord implements IListenerRecord
{
  /**
   * The listener and the context it was added to are kept as a pair. This is needed because
   * removal must go through that same context.
   */
  NamingListener listener;
  EventContext source;

  ListenerRecord(NamingListener listener, EventContext source)
  {
    this.listener = listener;
    this.source = source;
  }

  public NamingListener getNamingListener()
  {
    return listener;
  }

  public EventContext getEventContext()
  {
    return source;
  }


  public void cancel()
  throws NamingException
  {
    // Removes the listener from the context it was registered on. Any NamingException from the
    // removal is passed to the caller.
    source.removeNamingListener(listener);
  }
}

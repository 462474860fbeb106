package com.jalnotor.cid.event;

import java.util.EventListener;
import java.util.EventObject;

/**
 * interface EventAdaptor; the purpose is to be an intermediate
 * adaptor between two different objects one implementing an
 * EventListener and the other a commited event dispatcher.
 *
 */
public interface EventAdaptor extends EventListener {

    /**
     * Sends the event to the listeners this adaptor holds.
     */
    void fireEvent(EventObject evt);

    boolean isInterested(EventObject evt);

    /**
     * Returns the adaptor that now holds the listener.
     */
    EventAdaptor addEventListener(ListenerInfo info);

    void removeEventListener(ListenerInfo info);

    boolean containsEventListener(ListenerInfo info);

    boolean isEmpty();

    /**
     * Permanent adaptors are kept even when empty.
     */
    boolean isPermanent();
}

/*
 * Dispatcher whose monitor comes from the listener, which receives the event, when that listener
 * is a GuardedEventListener; otherwise it returns the inherited monitor, which is null.
 */
package com.jalnotor.cid.event;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Defines how an <code>GuardedEventListener</code> is fired.
 *
 */
public abstract class GuardedEventDispatcher extends AbstractEventDispatcher {

    EventListener listener;

    public GuardedEventDispatcher(EventObject event, EventListener listener) {
        super(event);
        this.listener = listener;
    }

    public Object getMonitor() {
        // use listener specific monitor for synchronization
        if(listener instanceof GuardedEventListener) {
            return ((GuardedEventListener)listener).getMonitor(getEvent());
        } else {
            return super.getMonitor();
        }
    }
}

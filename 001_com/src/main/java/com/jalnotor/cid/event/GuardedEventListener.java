/*
 * Listener that supplies the monitor object to use for each event.
 */
package com.jalnotor.cid.event;

import java.util.EventListener;
import java.util.EventObject;

public interface GuardedEventListener extends EventListener {

    public Object getMonitor(EventObject ev);
}

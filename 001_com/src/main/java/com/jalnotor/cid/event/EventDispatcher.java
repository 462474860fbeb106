/*
 * Single event delivery: runs dispatch and carries its event, numeric ID and monitor.
 */
package com.jalnotor.cid.event;

import java.util.EventObject;

public interface EventDispatcher {

    public void dispatch();
    
    public EventObject getEvent();

    public long getID();
    
    public void setID(long id);

    public Object getMonitor();
}

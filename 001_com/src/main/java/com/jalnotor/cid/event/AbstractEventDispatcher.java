package com.jalnotor.cid.event;

import java.util.EventObject;

/**
 * Define through the event dispatcher how an event is fired.
 *
 */

public abstract class AbstractEventDispatcher implements EventDispatcher {

    EventObject event;
    long id;

    /**
     * The event is kept as given; toString uses it, so a null event makes toString throw.
     */
    public AbstractEventDispatcher(EventObject event) {
        this.event = event;
    }

    public EventObject getEvent() {
        return event;
    }

    public long getID() {
        return id;
    }
    
    public abstract void dispatch();

    public void setID(long id) {
        this.id = id;
    }

    /**
     * Implementation of this method is optional as this method
     * will be used the base thread group monitor.
     */
    public Object getMonitor() {
        return null;
    }

    public String toString() {
        return event.toString();
    }

}

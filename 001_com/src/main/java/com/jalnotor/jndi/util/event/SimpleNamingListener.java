/*
 * Gives JNDI naming events empty default handling, so a subclass overrides only the callbacks it
 * cares about. The add, remove, rename and change callbacks all pass their event to
 * unhandledNamingEvent, which does nothing, and exception events are dropped. Neither constructor
 * stores anything; the name argument is ignored.
 */
package com.jalnotor.jndi.util.event;

import java.util.EventObject;

import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.NamingListener;

public class SimpleNamingListener implements NamingListener {

    public SimpleNamingListener() {
    }

    public SimpleNamingListener(String name) {
    }

    public void namingExceptionThrown(NamingExceptionEvent evt) {
    }

    public void objectAdded(NamingEvent evt) {
	unhandledNamingEvent(evt);
    }

    public void objectRemoved(NamingEvent evt) {
	unhandledNamingEvent(evt);
    }

    public void objectRenamed(NamingEvent evt) {
	unhandledNamingEvent(evt);
    }

    public void objectChanged(NamingEvent evt) {
	unhandledNamingEvent(evt);
    }

    public void unhandledNamingEvent(NamingEvent evt) {
    }

    /**
     * Every event gets this listener itself as its monitor object.
     */
    public Object getMonitor(EventObject eventObject) {
	return this;
    }
}

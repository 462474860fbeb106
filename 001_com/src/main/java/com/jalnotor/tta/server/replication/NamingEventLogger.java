/*
 * Listens for namespace and object change events on the naming layer and writes each one, and any
 * listener exception, to the replication log. Two LogEvent handles are fetched once from the
 * shared ReplicationLogPolicy in the constructor; every callback tests its handle before building
 * a message, so no message text is formatted while that event is switched off.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.log.LogEvent;

import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * Simple utility class with the logging policies for naming exception
 * and event listeners on the Naming layer.
 */
public class NamingEventLogger implements NamespaceChangeListener, ObjectChangeListener {

    LogEvent logevent;
    LogEvent logexception;

    public NamingEventLogger() {
        logevent = ReplicationLogPolicy.POLICY.namingEventEvent();
        logexception = ReplicationLogPolicy.POLICY.namingExceptionThrownEvent();
    }

    public void namingExceptionThrown(NamingExceptionEvent evt) {
        if (logexception.test())  logexception.log(ReplicationLogPolicy.POLICY.namingExceptionThrownMessage(evt.getException()));
    }
    
    public void objectAdded(NamingEvent evt) { log("added", evt); }
    
	public void objectRemoved(NamingEvent evt) { log("removed", evt); }

	public void objectChanged(NamingEvent evt) { log("changed", evt); }

	public void objectRenamed(NamingEvent evt) { log("renamed", evt); }


    /**
     * Each callback passes its own verb; the old and new bindings and change info come straight
     * from the event.
     */
    void log(String type, NamingEvent evt) {        
        if (logevent.test())  logevent.log(ReplicationLogPolicy.POLICY.namingEventMessage(type, evt.getOldBinding(), evt.getNewBinding(), evt.getChangeInfo()));
    }

}

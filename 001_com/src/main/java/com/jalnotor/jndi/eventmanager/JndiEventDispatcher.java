package com.jalnotor.jndi.eventmanager;

import javax.naming.event.NamingListener;

/**
 * Implemented by dispatchers so that flush policies can select queued events by namespace and
 * listener.
 */
interface JndiEventDispatcher
{
    /**
     * Get the JNDI namespace this event dispatcher belongs to.
     */
    String getNameSpaceID();


    /**
     * Get the JNDI event listener this event dispatcher is associated
     * with.
     */
    NamingListener getNamingListener();
}

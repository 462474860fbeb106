package com.jalnotor.jndi.provider.asadpeer;

import javax.naming.NamingException;

/**
 * The IListenerAdaptor specifies the
 * operations that can be performed on an externally registered
 * listener.
 */
interface IListenerAdaptor {

    /**
     * Deregister the listener from the
     * appropriate naming event manager that
     * fired it.  If the listener was already
     * deregistered, or was never registered
     * this method may do nothing.  If the
     * implementation issues an exception, the
     * manager should ignore it and take reasonable
     * action.
     */
    public void deregister() throws NamingException;

}

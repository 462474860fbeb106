package com.jalnotor.tta.server.sessions;

import java.util.Enumeration;

/**
 * Read access to sessions plus listener registration.
 */
public interface ISessionModel {

    SessionObject getSession(String s);

    Enumeration listSessions();
    
    /**
     * Obtain a timestamp that is guaranteed to be different to all previous timestamps.
     * @return a timestamp that will be different to all previous timestamps
     */
    long getUniqueTimeStamp();
    
    /**
     * Registers a listener for changes to the session model.
     */
    void addListener(SessionModelListener l);
    
}

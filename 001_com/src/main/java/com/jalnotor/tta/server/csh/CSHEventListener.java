/*
 * Declares what a CSH event consumer provides: delivery through messageSent, callbacks for
 * restart, lost connections and automatic logout, and the accessors the adaptor uses to file and
 * match it by session, event name, key, view and destination.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.event.Adaptable;

public interface CSHEventListener extends Adaptable {

    /**
     * Sends the specified Object to the listener
     * @param message Object to send
     */
    public void messageSent(CSHEvent message);


    public void exceptionThrown();

     public void restart() 
     throws CSHException;
     
     public void connectionLost() 
     throws CSHException;


     public void notifyAutomaticLogout(boolean notified) ;

/**
 *  Accessor Methods
 */

     public String getSessionId();
     public String getConnId();
     public String getHandler();
     public String getTarget();
     public String getName();
     public String getKey();
     public String getDestination();
     /**
      * The adaptor uses this as the listener's identity, both for the duplicate test and for the
      * per-session event count.
      */
     public String getConcatName();
     public String getSessionViewId();
     public String getViewId();
     public ClientSessionObject getClientSessionObject();
     
 }

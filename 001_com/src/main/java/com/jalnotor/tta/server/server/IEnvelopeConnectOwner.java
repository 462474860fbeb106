package com.jalnotor.tta.server.server;

import com.jalnotor.tta.common.connection.IConnectionListener;

import java.net.InetAddress;

/**
 * Defines the interface for objects which deal with EnvelopeConnect.
 */
public interface IEnvelopeConnectOwner {

    /**
     * This method returns an id for the server part connection.
     * @return an id for the serverpart connection
     */
    public int getId();
    
    /**
     * @return the envelope connection context of the task
     */
    public IEnvelopeConnectContext getConnectionContext();
    
    /**
     * Connects the listener to the client connection and allow
     * for a completion task (waiting from the client packet as an listener).
     * @param pListener the listener used to notify the client response
     */
    public void setListener(IConnectionListener pListener);
    
    /**
     * Returns the listener connected to the client connection.
     * @return IConnectionListener 
     */
     public IConnectionListener getListener();
     
    /**
     * Closes the connection associated with this owner.
     */
    public void closeConnection();
 
    /**
     * @return the InetAddress of the peer connection
     */
    public InetAddress getRemoteIP();
    
    /**
     * @return InetAddress bound for server
     */
    public InetAddress getLocalIP();
    
    /**
     * True once the connection associated with this owner has been closed.
     */
    public boolean isClosed();
}

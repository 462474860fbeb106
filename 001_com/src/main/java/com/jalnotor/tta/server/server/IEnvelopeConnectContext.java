package com.jalnotor.tta.server.server;

import com.jalnotor.tta.common.connection.IMessageConnectContext;

import java.util.Enumeration;

/**
 * Defines the context needed by application tasks running on behalf of
 * the remote client.
 */
public interface IEnvelopeConnectContext {

    /**
     * Returns the context of the underlying message connection
     * @return IMessageConnectContext
     */
    public IMessageConnectContext getSubContext();
    
    /**
     * Returns the first Fully Qualified name logged under this session.
     * @return the first Fully Qualified name logged under this session
     */
    public String getFirstFQName();

    /**
     * Returns all Fully Qualified name logged under this session.
     * @return all Fully Qualified name logged under this session
     */
    public Enumeration getAllFQNames(); 
        
    /**
     * Returns the number of pending tasks during the session
     * @return the number of pending tasks during the session
     */
    public int getNumPending();

    /**
     * Returns the number of cancelled tasks during the session
     * @return the number of cancelled tasks during the session
     */
    public int getNumCancelled();

    /**
     * Returns the number of failed tasks during the session
     * @return the number of failed tasks during the session
     */
    public int getNumFailed();

    /**
     * Returns the number of succeeded tasks during the session
     * @return the number of succeeded tasks during the session
     */
    public int getNumSucceeded();
    
    /**
     * Returns the time the last response was sent through this session.
     * @return the time the last response was sent through this session
     */
    public long getTimeLastResponse();
    
    /**
     * Returns the owner ConnectionId
     * @return Integer
     */
    public Integer getOwnerConnectionId();
}

package com.jalnotor.tta.server.server;

import java.util.Iterator;

/**
 * Defines the interface for objects which hold set of connections.
 */
public interface IConnectionSet {

    /**
     * Returns the number of connection present in this set
     * @return an int representing the number of connection in this set
     */
    public int size();

    /**
     * if the size of this connection set is zero, true otherwise.
     * @return true if the size of this set is zero
     */
    public boolean isEmpty();

    /** 
     * Finds the owner of the connection with the given id in this set.
     * @param pConId int
     * @return IEnvelopeConnectOwner, or null if the connection does not exist
     */
    IEnvelopeConnectOwner getOwner(int pConId);

    /**
     * Returns an iterator over this set
     * 
     * @return Iterator
     */
    Iterator iterator();

    /**
     * Creates a clone of this IConnectionSet.
     * 
     * @return IConnectionSet
     */
    Object clone();

}

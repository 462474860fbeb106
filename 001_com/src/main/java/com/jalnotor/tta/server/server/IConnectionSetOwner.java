package com.jalnotor.tta.server.server;

/**
 * Defines the interface to access the connection set.
 */
public interface IConnectionSetOwner {
	
	/**
	 * @return IConnectionSet which contains the objects that
     * own connections to the server
	 */
	IConnectionSet getConnectionOwners();
}

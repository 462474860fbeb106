package com.jalnotor.tta.common.connection;

import java.io.IOException;

public interface IMessageAcceptor
{
	/**
	 * Submits a message
	 * @param message the message to submit
	 * @return the response message
	 * @throws IOException if the write encountered an IOException
	 * 
	 * @throws MessageFailedException if the write failed for some
	 * reason other than an IOException
	 */
	public IMessage submit(IMessage message) throws IOException;
	
	/**
	 * Deregisters itself from the submitter.  Future submits should throw
	 * exceptions
	 */
	public void deregister();
	
	/**
	 * Retrieves the next transaction id that can be used to assign to
	 * transactions.
	 * 
	 * @return The next transaction id to be used.
	 */
	public int getNextTransactionId();
	
	/**
	 * Makes the acceptor adopt the current connection serial id after a reconnection.
	 */
	public void acceptReconnection();
}

package com.jalnotor.tta.common.connection;

/**
 * This interface defines the submission request/response mechanism. You
 * come into it with a Message, and get the response Message from the
 * submit() method.
 */
public interface IMessageSubmitterAcceptor
{
	/**
	 * Register a submitter for corresponding responses
     * @param submit 
	 * @return an IMessageAcceptor that can be used by the user to submit messages
	 */
	public IMessageAcceptor register(ISubmitter submit);
}

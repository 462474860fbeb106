package com.jalnotor.tta.common.connection;

import java.io.IOException;

/**
 * IAsynchronousSubmitter interface.
 * 
 * Anyone using submit and acceptor that registers and wants to be informed 
 * asynchronously about events requiring more than just return of answer, should implement
 * this interface.
 */
public interface IAsynchronousSubmitter
	extends ISubmitter
{
	/**
	 * notifyReceive method.
	 * 
	 * @param reference a Object which is a Class specific reference to make the connection to
	 *         the message that initiated this listener.
	 */
	public void notifyReceive(Object reference);

	/**
	 * publish the IOException to the component.
	 * 
	 * @param e IOException
	 * @param reference a Object which is a Class specific reference to make the connection to
	 *         the message that initiated this listener.
	 */
	public void notifyException(IOException e, Object reference);

}

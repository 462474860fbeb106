package com.jalnotor.tta.common.connection;

/**
 * ISubmitter interface.
 * 
 * Anyone using submit and acceptor that registers should implement this interface 
 * 
 * <p>
 */
public interface ISubmitter
{
	/**
	 * Unconverted message such as a publish message or 
	 * event type unknown.
	 * 
	 * @param reference a Object which is a Class specific reference to make the connection to
	 *         the message that initiated this listener.
	 */
	public void notifyUnexpectedReceive(Object reference);
	
	/**
	 * Fires Reconnection notification events.
	 * @param inSerialId
	 */
	public void notifyReconnection(int inSerialId);
	
	/**
	 * Tells the listener that the connection is closing.
	 */
	public void notifyClose();
}

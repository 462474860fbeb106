package com.jalnotor.tta.server.replication;

import javax.naming.NamingException;

/**
 * This exception signals a stopped queue
 */

public class StoppedQueueException extends NamingException
{
	/**
	 * Carries no extra data beyond the optional detail.
	 */
	public StoppedQueueException() { super(); }
	public StoppedQueueException(String detail) { super(detail); }
}

/*
 * An unchecked exception with no added state; both constructors pass straight to RuntimeException.
 */
package com.jalnotor.cid.common;

public class EmptyQueueException extends RuntimeException
{
	public EmptyQueueException()
	{
		super();
	}

	public EmptyQueueException(String message)
	{
		super(message);
	}
}

package com.jalnotor.jndi.search;

/** Thrown when formatting a filter that has no RFC 2254 form because it matches every entry (an empty AND or OR). */
public class GlobalMatchFilterException extends CantRemoteSearchException
{
	private static final long serialVersionUID = 1L;

	public GlobalMatchFilterException() { super("Filter matches every entry"); }
}

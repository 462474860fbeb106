package com.jalnotor.jndi.search;

import javax.naming.NamingException;

/** Thrown when a filter cannot be formatted for a remote search; the caller then searches locally. */
public class CantRemoteSearchException extends NamingException
{
	private static final long serialVersionUID = 1L;

	public CantRemoteSearchException(String explanation) { super(explanation); }
}

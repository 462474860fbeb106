package com.jalnotor.jndi.search;

import java.util.Vector;

/** Formats a search filter for a remote search.  Values that are passed as parameters are appended to
 * params and referred to as `{n}' placeholders; params may be null where placeholders are not wanted.
 * A filter that cannot be expressed in the format throws CantRemoteSearchException, so the caller can
 * search locally instead.
 */
public interface ISearchFormat
{
	/** Format for asad queries. */
	public String formatAsAsadSearch(Vector params) throws CantRemoteSearchException;
	/** Format as an RFC 2254 filter string. */
	public String formatAsRFC2254Search(Vector params) throws CantRemoteSearchException;
}

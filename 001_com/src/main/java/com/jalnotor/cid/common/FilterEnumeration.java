/*
 * Enumerates only the strings from an iterator that match a glob pattern, always holding the next
 * match in advance. The constructor and each nextElement fetch the following match into next.
 * hasMoreElements just tests whether next is non-null.
 */
package com.jalnotor.cid.common;

import java.util.Enumeration;
import java.util.Iterator;

public class FilterEnumeration implements java.util.Enumeration
{
String pattern;
String next;
java.util.Iterator<String> values;

	public FilterEnumeration(String pattern, Iterator<String> values)
	{
		this.pattern = pattern;
		this.values = values;
		getNextMatch();
	}

	private void getNextMatch()
	{
		while( values.hasNext() )
		{
			String value = values.next();
			if( match(pattern,value) )
			{
				next = value;
				return;
			}
    }
		next = null;
	}

	public boolean hasMoreElements()
	{
		return (next != null);
	}

	public Object nextElement()
	{
		String oldNext = next;
		getNextMatch();
		// Once the matches are exhausted, this returns null rather than throwing.
		return (oldNext);
	}

	// This method is provided for subclassing purposes
	public boolean match(String pattern, String value)
	{
		return( Match.matchGlob(pattern, value) );
	}
}

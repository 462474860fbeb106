/*
 * Splits a string like StringTokenizer, but keeps empty tokens between adjacent delimiters and at
 * either end. It does its own scan over str, using currentPosition, rather than the state in the
 * superclass. Each nextToken skips at most one delimiter, then reads up to the next one, so ",a,"
 * yields "", "a", "".
 */
package com.jalnotor.cid.common;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class StringSplitter extends StringTokenizer
{
	// Unlike StringTokenizer, adjacent delimiters give empty tokens
	int currentPosition;
	int maxPosition;
	String delimiters;
	/**
	 * The text being scanned, which may carry one extra leading delimiter.
	 */
	String str;

	public StringSplitter(String str, String delim)
	{
		super(str, delim, false);
		this.delimiters = delim;
		this.currentPosition = 0;
		// A leading delimiter gets another one prefixed so that an empty first token is returned
		if (str.length() > 0 && this.delimiters.indexOf(str.charAt(this.currentPosition)) >= 0)
		{
			// Without this prefix the first skipDelimiter would step over the leading delimiter
			// and lose the empty first token; e.g. ",a" becomes ",,a", giving "" then "a".
			this.str = delim.substring(0, 1) + str;
		}
		else
		{
			this.str = str;
		}
		this.maxPosition = this.str.length();
	}

	public StringSplitter(String str)
	{
		this(str, " \t\n\r");
	}
	
	void skipDelimiter()
	{
		if (this.currentPosition < this.maxPosition && this.delimiters.indexOf(this.str.charAt(this.currentPosition)) >= 0)
		{
			this.currentPosition++;
		}
	}
	
	public boolean hasMoreTokens()
	{
		return (this.currentPosition < this.maxPosition);
	}
	
	public String nextToken()
	{
		int start = this.currentPosition;
		skipDelimiter();
		if (this.currentPosition >= this.maxPosition)
		{
			// A delimiter was just skipped at the end of the text, so one final empty token is
			// due; an empty input throws instead.
			if (start > 0 && start != this.currentPosition)
			{
				return (""); // If preceded by delimiter  then empty token returned
			}
			throw new NoSuchElementException();
		}
		start = this.currentPosition;
		while (this.currentPosition < this.maxPosition && this.delimiters.indexOf(this.str.charAt(this.currentPosition)) < 0)
		{
			this.currentPosition++;
		}
		return (this.str.substring(start, this.currentPosition));
	}
	
	public String nextToken(String delim)
	{
		if (this.str.length() > 0 && this.delimiters.indexOf(this.str.charAt(0)) >= 0)
		{
			// Swaps the first character of str for the first new delimiter, so a leading delimiter
			// still counts under the new set.
			this.str = delim.substring(0, 1) + this.str.substring(1);
		}
		this.delimiters = delim;
		return nextToken();
	}
	
	/**
	 * Counts the tokens still to come without moving currentPosition, using the same rule as
	 * nextToken; e.g. "a,,b" from the start gives 3.
	 */
	public int countTokens()
	{
		int count = 0;
		int position = this.currentPosition;
		while (position < this.maxPosition)
		{
			int oldPosition = position;
			if (position < this.maxPosition && this.delimiters.indexOf(this.str.charAt(position)) >= 0)
			{
				position++;
			}
			if (position < this.maxPosition)
			{
				while (position < this.maxPosition && this.delimiters.indexOf(this.str.charAt(position)) < 0)
				{
					position++;
				}
				count++;
				continue;
			}
			if (oldPosition > 0 && oldPosition != position)
			{
				count++;
			}
			break;
		}
		return count;
	}

}

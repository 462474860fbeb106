package com.jalnotor.cid.common;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/*
 *  Search and Replacer
 *
 *  Class to do a string search and replacement, either all at once or one
 *  replacement at a time, enumerating the resulting string after each one.
 *
 *	String s = new SearchAndReplacer("c:\\programs\\edf", "\\", "/").replaceAll();
 *
 *	SearchAndReplacer e = new SearchAndReplacer(string, search, replace);
 *	while (e.hasMoreElements())
 *		String s = (String)e.nextElement();
 */

public class SearchAndReplacer implements Enumeration
{

	String string;
	String replace;
	String with;
	int index;

	public SearchAndReplacer( String string, char replace, char with )
	{
		this( string, String.valueOf(replace), String.valueOf(with) );
	}

	public SearchAndReplacer( String string, String replace, String with )
	{
		this.string = string;
		this.replace = replace;
		this.with = with;
		findNext(0);
	}

	public static String replaceAll( String string, char replace, char with )
	{
		return new SearchAndReplacer(string, replace, with).replaceAll();
	}

	public static String replaceAll( String string, String replace, String with )
	{
		return new SearchAndReplacer(string, replace, with).replaceAll();
	}

	public static String replaceOne( String string, String replace, String with )
	{
		return new SearchAndReplacer(string, replace, with).replaceOne();
	}
	/*
	 * Replace all "replace" strings with "with".
	 */
	public synchronized String replaceAll()
	{
		return replaceAll( with );
	}

	/*
	 * Replace all "replace" strings with "replacement".
	 */
	public synchronized String replaceAll( String replacement )
	{
		while (hasMoreElements())
		{
			substitute(replacement);
		}
		return string;
	}

	/*
	 * Replace first "replace" string with "with".
	 */
	public synchronized String replaceOne()
	{
		return replaceOne( with );
	}
	/*
	 * Replace first "replace" string with "replacement".
	 */
	public synchronized String replaceOne( String replacement )
	{
		if (hasMoreElements())
		{
			substitute(replacement);
		}
		return string;
	}

	/*
	 * hasmoreelements is true while there is another replace string to be substituted.
	 * Call nextElement to make the substitution following this if there is one.
	 */
	public boolean hasMoreElements()
	{
		return (index >= 0);
	}

	/*
	 * nextElement makes a substitution then returns the resulting string. Use it if
	 * appropriate to the returned string at each substitution, otherwise use the
	 * replace routines.
	 */
	public Object nextElement()
	{
		String s;
		synchronized( this )
		{
			if (index < 0) throw new NoSuchElementException();
			s = substitute(with);
		}
		return s;
	}

	private synchronized String substitute( String replacement )
	{
		string = string.substring(0, index) + replacement + string.substring(index + replace.length());
		findNext( index + replacement.length() );
		return string;
	}

	private synchronized void findNext( int start ) 
	{
		index = string.indexOf(replace, start);
	}

}

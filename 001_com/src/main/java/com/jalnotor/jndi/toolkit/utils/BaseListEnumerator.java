/*
 * Base for NamingEnumerations whose subclasses supply only next and hasMore. The plain Enumeration
 * methods wrap those two, turning a NamingException into skipping an element or ending the
 * enumeration.
 */
package com.jalnotor.jndi.toolkit.utils;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public abstract class BaseListEnumerator
implements NamingEnumeration
{
	public abstract Object next() throws NamingException;
	public abstract boolean hasMore() throws NamingException;
	public void close() throws NamingException
	{
	}
	/**
	 * On a NamingException it retries if more elements remain; otherwise it throws
	 * IndexOutOfBoundsException carrying the exception text.
	 */
	public Object nextElement()
	{
		try
		{
			return next();
		} catch (NamingException e)
		{
			if (hasMoreElements())
				return nextElement();
			throw new IndexOutOfBoundsException("no elements left in namingenumeration ".concat(e.toString()));
		}
	}
	public boolean hasMoreElements()
	{
		try
		{
			return hasMore();
		} catch (NamingException e)
		{
			return false;
		}
	}
	/**
	 * Shared empty instance: hasMore is always false, and next throws NoSuchElementException.
	 */
	public static final NamingEnumeration EMPTY_ENUMERATION =
		new BaseListEnumerator()
		{
		public Object next() throws NamingException
			{throw new NoSuchElementException();}
		public boolean hasMore() throws NamingException
			{return false;}
		}
	;
}

package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * A {@link javax.naming.NamingEnumeration} implementation that combines two (2) other
 * enumerations.  This simply reads both enumerations, returning the elements of the first until,
 * they are exhausted, then moves on to the second.
 * 
 * @see javax.naming.NamingEnumeration
 * @see NamingEnumeration
 */
class ChainedEnumeration extends BaseListEnumerator
{
	private NamingEnumeration f_first;
	private NamingEnumeration f_second;

	public ChainedEnumeration (NamingEnumeration first, NamingEnumeration second)
	{
		f_first = first;
		f_second = second;
	}

	public final boolean hasMore () throws NamingException
	{
		// Reports more while either side has elements, so an exhausted first enumeration hands
		// over to the second without any explicit switch.
		return f_first.hasMore () || f_second.hasMore ();
	}

	public final Object next () throws NamingException
	{
		// The first enumeration is re-tested on every call rather than tracked by a flag, so it
		// must keep answering false once it is exhausted.
		return f_first.hasMore () ? f_first.next () : f_second.next ();
	}
}

/*
 * Copies another attribute's values into a BasicAttribute under the same or a given ID. IDs pass
 * through a shared static table, so equal ID strings share one String instance.
 */
package com.jalnotor.jndi.toolkit.utils;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

public class CopyAttribute extends BasicAttribute
{
	private static final long serialVersionUID = -5341143938893944270L;
	public CopyAttribute(Attribute a)
		throws NamingException
	{
		this(a,a.getID());
	}
	static Hashtable stringCache = new Hashtable(30);
	/**
	 * The first string seen for a value is stored and returned for every later equal string.
	 */
	private final String getIDString(String s)
	{
		String more = (String)stringCache.get(s);
		if (more==null)
			stringCache.put(s,s);
		else
			s=more;
		return s;
	}
	public CopyAttribute(Attribute a,String id)
		throws NamingException
	{
		super(id, a.isOrdered());
		this.attrID = getIDString(id);
		NamingEnumeration vals = a.getAll();
		// Values are added in enumeration order, and the ordered flag is copied in the super call.
		while (vals.hasMore())
		{
			Object v = vals.next();
			this.add(v);
		}
	}
}

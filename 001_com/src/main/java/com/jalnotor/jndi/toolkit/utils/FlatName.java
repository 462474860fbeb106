/*
 * A compound name built with empty syntax properties, so the whole string forms a single
 * component.
 */
package com.jalnotor.jndi.toolkit.utils;

import java.util.Properties;
import java.util.Vector;

import javax.naming.CompoundName;
import javax.naming.NamingException;

public class FlatName extends CompoundName
{
	private static Vector sm_Empty = new Vector(0);
	protected final static Properties props = new Properties();

	public FlatName()
	{
		super(sm_Empty.elements(),props);
	}
	public FlatName(String s)
		throws NamingException
	{
		super(s,props);
	}
	public FlatName(FlatName fn)
		throws NamingException
	{
		this(fn.toString());
	}
	/**
	 * Returns the single component as it stands, or an empty string for an empty name; the copy
	 * constructor depends on this.
	 */
	public String toString()
	{
		if (size()==0)
			return "";
		else
			return get(0);
	}
}

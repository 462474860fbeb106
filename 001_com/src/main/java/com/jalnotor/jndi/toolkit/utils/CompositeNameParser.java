/*
 * Parses strings into CompositeName objects, through either an instance or a static method, and
 * converts other names to composite form.
 */
package com.jalnotor.jndi.toolkit.utils;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;

public class CompositeNameParser extends BaseParser {
	public CompositeNameParser() {
	}
	public CompositeNameParser(String namespaceType) {
		super(namespaceType);
	}
		
	public Name parse(String name) throws NamingException {
		return new CompositeName(name);
		
	}
	public static Name parseName(String name) throws NamingException {
		return new CompositeName(name);
		
	}
	/**
	 * Returns null or an existing CompositeName unchanged. Any other name is wrapped whole as a
	 * single component, so a compound name like cn=a,o=b is not split.
	 */
	public static CompositeName compositeName(Name n)
	{
		if (n==null || n instanceof CompositeName)
			return (CompositeName)n;
		CompositeName cn = new CompositeName();
		try
		{
			cn.add(n.toString());
		} catch (NamingException e)
		{
			// doesn't actually throw
		}
		return cn;
	}
}

/*
 * A SearchResult with value equality, so results can be compared or hashed by name, bound object
 * and attributes.
 */
package com.jalnotor.jndi.toolkit.utils;

import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

public class AttributeBinding extends SearchResult
{

	private static final long serialVersionUID = 607117946688879758L;

	public AttributeBinding(String name, Object obj, Attributes attrs) {
		super(name, obj, attrs);

	}

	public AttributeBinding(String name, Object obj, Attributes attrs, boolean isRelative) {
		super(name, obj, attrs, isRelative);

	}
	/**
	 * Two results are equal when their names match and their object and attributes are each equal,
	 * or are both null.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof SearchResult))
			return false;
		if (this==o)
			return true;
		SearchResult sr = (SearchResult)o;
		if (!sr.getName().equals(getName()))
			return false;
		if (sr.getObject()==null && getObject()!=null)
			return false;
		if (sr.getObject()!=null && !sr.getObject().equals(getObject()))
			return false;
		if (sr.getAttributes()==null && getAttributes()!=null)
			return false;
		if (sr.getAttributes()!=null && !sr.getAttributes().equals(getAttributes()))
			return false;
		return true;
	}
	/**
	 * Adds the hash codes of the name and of whichever of the object and attributes are non-null.
	 */
	public int hashCode()
	{
		int c = getName().hashCode();
		if (getObject() != null)
			c += (getObject().hashCode());
		if (getAttributes() != null)
			c += (getAttributes().hashCode());
		return c;
	}
}

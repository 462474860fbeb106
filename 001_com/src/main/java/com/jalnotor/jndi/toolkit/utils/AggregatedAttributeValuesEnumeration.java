/*
 * Enumerates the values of one attribute level by level, from a start name up through its shorter
 * prefixes. Each instance covers one level and keeps one value prefetched in nextValue. When its
 * level runs out, it builds a new instance for the parent prefix and hands next, hasMore and
 * getObjectName on to it, forming a chain.
 */
package com.jalnotor.jndi.toolkit.utils;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Enumerates the values of an attribute across the levels of the directory
 * hierarchy, from startName up towards stopName.
 */
public class AggregatedAttributeValuesEnumeration extends BaseListEnumerator
{
	private DirContext initialContext;
	private String [] attributeIDs;
	private Name startName;
	private Name stopName;
	private Object nextValue;
	private Name objectName;
	private AggregatedAttributeValuesEnumeration parentEnum;
	private NamingEnumeration valueEnum;
	private static String [] makeStringArray(String attributeID)
	{
		String [] arr = new String[1];
		arr[0]=attributeID;
		return arr;
	}
	
	public AggregatedAttributeValuesEnumeration(DirContext initialContext,String attributeID,Name startName,Name stopName)
	throws NamingException
	{
		this(initialContext,makeStringArray(attributeID),startName,stopName);
	}
	
	public AggregatedAttributeValuesEnumeration(DirContext initialContext,String [] attributeIDs,Name startName,Name stopName)
	throws NamingException
	{
		this.initialContext = initialContext;
		this.attributeIDs = attributeIDs;
		this.startName = startName;
		this.stopName = stopName;
		this.objectName = startName;
		// Only a name strictly below stopName is queried. When the parent prefixes reach stopName,
		// that instance stays empty, so stopName's own values are never returned.
		if (startName.startsWith(stopName) && !startName.equals(stopName))
			internalNext();
	}

	private Object internalNext()
	throws NamingException
	{
		// Returns the value prefetched earlier and steps one ahead. With values x and y at this
		// level, next returns x while prefetching y, then returns y while creating the parent
		// instance.
		Object ret = nextValue;
		if (valueEnum==null)
		{
			Attributes currentOnes = initialContext.getAttributes(startName,attributeIDs);
			// All listed IDs are requested, but only the first ID's values are enumerated.
			Attribute a = currentOnes.get(attributeIDs[0]);
			if (a!=null)
				valueEnum = a.getAll();
		}
		if (valueEnum==null || !valueEnum.hasMore())
		{
			int l = startName.size();
			Name parent = startName.getPrefix(l-1); // tricky, could overflow type and/or break semantics
			parentEnum = new AggregatedAttributeValuesEnumeration(initialContext,attributeIDs,parent,stopName);
			objectName = parent ;
		} else
		{
			nextValue = valueEnum.next();
		}
		return ret;
	}
	
	public Object next()
	throws NamingException
	{
		// Once a parent instance exists, this instance is finished and every call goes to the
		// chain.
		if (parentEnum != null)
			return parentEnum.next();
		else if (nextValue==null)
			throw new IndexOutOfBoundsException();
		else
			return internalNext();
	}
	public boolean hasMore()
	throws NamingException
	{
		if (parentEnum != null)
			return parentEnum.hasMore();
		else
			return nextValue != null;
	}
	
	/**
	 * Follows the chain to its last instance, giving the name of the level currently being
	 * enumerated.
	 */
	public Name getObjectName()
	{
		if (parentEnum!=null)
			return parentEnum.getObjectName();
		else 
			return objectName;
	}
}

/*
 * Holds one named integer statistic; ReplyPacket builds these from the name=value pairs of a stats
 * element.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

// --------------------------------------------------------------------------------------------------------------------

public class Stat
{
protected String	m_strName;
/**
 * Kept boxed: the int constructor autoboxes its argument, and the Integer constructor stores the
 * reference it is given.
 */
protected Integer	m_Value;

//	--------------------------------------------------------------------------------------------------------------------
public Stat(String strName,int iValue)
{	m_strName = strName;
	m_Value = iValue;
}

//	--------------------------------------------------------------------------------------------------------------------
public Stat(String strName,Integer iValue)
{	m_strName = strName;
	m_Value = iValue;
}

//	--------------------------------------------------------------------------------------------------------------------
//	GETTERS
//	--------------------------------------------------------------------------------------------------------------------
public String	name()	{	return(m_strName);	}
/**
 * Returns the boxed value as stored, and toString calls toString on it.
 */
public Integer	value()		{	return(m_Value);	}

//	--------------------------------------------------------------------------------------------------------------------
@Override
public String toString()	{	return( "[ Name = " + m_strName + " value "+m_Value.toString()+" ]");	}

}

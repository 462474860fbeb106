/*
 * Contract for objects that convert to and from directory attributes, with a shared string
 * constant.
 */
package com.jalnotor.jndi.toolkit.utils;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public interface Attributisable
{
	String JAVA_ATTRIBUTISABLE_OBJECT="javaattributisableobject";
	Attributes toAttributes(String [] hints) throws NamingException;
	Attributisable fromAttributes(Attributes a) throws NamingException;
}

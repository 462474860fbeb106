/*
 * Derives a resource ID from a naming exception, trying the exception itself, then its resolved
 * object, then that context's environment.
 */
package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.tta.common.asadutils.ResourceAssociation;

import javax.naming.Context;
import javax.naming.NamingException;

public class 
ResourceMapper {

private
ResourceMapper()
{}

public static final String
getResourceID(
	final NamingException   exception)
throws
    NamingException {
	String				resName = null;
	final Object		resObj = exception.getResolvedObj();
	if (exception instanceof ResourceAssociation)
	{	resName = ((ResourceAssociation) exception).getResourceID();
	}
	if (null == resName
		&& resObj instanceof ResourceAssociation
	)
	{	resName = ((ResourceAssociation) resObj).getResourceID();
	}
	// A failure while reading the context environment is swallowed, so the method returns null
	// rather than throwing.
	if (null == resName
		&& resObj instanceof Context
	)
	{	try
		{	resName = (String) ((Context) resObj).getEnvironment().get("java.naming.auth.resource.url");
		}
		catch (final NamingException ngne)
		{}
	}
	return resName;
}
}

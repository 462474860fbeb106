/*
 * Stores a launch message in a JNDI Attributes set as two attributes: a numeric message code kept
 * as its decimal string, and a default English text.
 */
package com.jalnotor.tta.common.launch;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

public class LaunchInfo
{
	public static final String	messageCode = "scottamessagecode";
	public static final String	defaultMessage = "scottadefaultmessage";
	
	static void setMessage(	Attributes	attribs,
							int			messageArgument,
							String		message
						) {
		attribs.remove(messageCode);
		attribs.remove(defaultMessage);
		
		// The code is stored as text, so errNoResumeConnectionSupport, which is 0, becomes the
		// value "0".
		Attribute messageCodeAttr = new BasicAttribute(messageCode, Integer.toString(messageArgument));
		Attribute defaultMessageAttr = new BasicAttribute(defaultMessage, message);

		attribs.put(messageCodeAttr);
		attribs.put(defaultMessageAttr);
	}
	
	public static void noResumeConnectionSupport(Attributes	attribs) {
		setMessage(	attribs,
					LaunchInfoValues.errNoResumeConnectionSupport,
					"Cannot resume the application: the server does not support the required connection type. Starting another application session (the original session is still suspended)."
					);
	}

}

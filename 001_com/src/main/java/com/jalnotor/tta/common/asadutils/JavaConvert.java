/*
 * Converts a Java object to directory attributes. A JosiObject is registered in the URL table and
 * referenced by URL when both a table and a session key are given and that attribute passes the
 * filter. Otherwise the JosiObject is serialized, with the inherited generic conversion as the
 * last fallback. Any other object goes straight to the inherited conversion.
 */
package com.jalnotor.tta.common.asadutils;

import com.jalnotor.jndi.toolkit.utils.JavaAttributeConversion;
import com.jalnotor.tta.common.connection.josi.JosiObject;
import com.jalnotor.tta.common.connection.josi.JosiObjectTable;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.net.MalformedURLException;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class JavaConvert extends JavaAttributeConversion {

	public static Attributes convertFromJavaObject(Object aobject,
			Attributes originalattr, String[] attrnames, JosiObjectTable urltable, Object sessionkey)
	throws NamingException {
		
		if (! (aobject instanceof JosiObject)) {
			return JavaAttributeConversion.convertFromJavaObject(aobject, originalattr, attrnames);
		}
		JosiObject joobject = (JosiObject) aobject;
		
		// Additions below go to this clone, so originalattr must be non-null for JosiObject input.
		Attributes response = (Attributes) originalattr.clone();
		if ((urltable != null) && (sessionkey != null) && (filterContains(attrnames, "javaserializedobjecturl"))) {
			try {
				String serialurl = urltable.put(aobject, sessionkey).toString();
				addAttribute(response, "javaserializedobjecturl", serialurl);
			} catch (MalformedURLException mue1) {
				// No usable object URL, fall back to a serialized representation
				try {
					// This early return skips the objectclass and class name attributes that the
					// URL path adds after the catch.
					return JavaAttributeConversion.convertFromSerializable(joobject, response, attrnames);
				} catch (NamingException ne1) {
					return JavaAttributeConversion.convertFromJavaObject(joobject, response, attrnames);
				}
			}
			if (filterContains(attrnames, AttributeNames.LCOBJECTCLASS)) {
				addObjectclass(response, "javaobject");
			}
			if (filterContains(attrnames, "javaclassname")) {
				addAttribute(response, "javaclassname", aobject.getClass().getName());
			}
			return response;
		}
		try {
			return JavaAttributeConversion.convertFromSerializable(joobject, response, attrnames);
		} catch (NamingException ne1) {
			// The failure is only logged here before falling back.
			ne1.printStackTrace();
			return JavaAttributeConversion.convertFromJavaObject(joobject, response, attrnames);
		}
	}

}

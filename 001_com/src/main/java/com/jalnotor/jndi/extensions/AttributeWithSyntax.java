package com.jalnotor.jndi.extensions;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * An attribute that also reports whether users may change its value and which syntax OID governs
 * its values.
 */
public interface AttributeWithSyntax extends Attribute {

	/**
	 * Returns whether the attribute value cannot be modified by users
	 * @return Whether attribute value is not user modifiable
	 * @throws NamingException
	 */
	public boolean isNotUserModifiable() throws NamingException;
	public String  getSyntaxOID() throws NamingException;
}

/*
 * Parses each string into a FlatName, so the whole string becomes one name component.
 */
package com.jalnotor.jndi.toolkit.utils;

import javax.naming.Name;
import javax.naming.NamingException;

public class FlatNameParser extends BaseParser {
	
	public Name parse(String name) throws NamingException {
		return new FlatName(name);
		
	}
}

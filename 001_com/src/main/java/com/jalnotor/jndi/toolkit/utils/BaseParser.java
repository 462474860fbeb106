/*
 * Base for name parsers that compare equal by their namespace type string.
 */
package com.jalnotor.jndi.toolkit.utils;

import javax.naming.NameParser;

public abstract class BaseParser implements NameParser {
	String namespaceType;
	public BaseParser() {};
	public BaseParser(String namespaceType) {
		this.namespaceType = namespaceType;
	}
	/**
	 * This overloads rather than overrides equals(Object). Two untyped parsers are equal only if
	 * they are the same object, and a typed parser never equals an untyped one.
	 */
	public boolean equals(NameParser np)
	{
		if (np instanceof BaseParser)
		{
			BaseParser bp = (BaseParser)np;
			if (namespaceType == null && bp.namespaceType==null)
				return this==bp;
			else if (namespaceType==null || bp.namespaceType==null)
				return false;
			else
				return namespaceType.equals(bp.namespaceType);
		}
		else
			return false;
	}
}

/*
 * Declares how placeholders are read and written, plus a per-attribute test, which may throw
 * NamingException, of whether that attribute's placeholders get expanded.
 */
package com.jalnotor.tta.common.jndi.provider.config;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public interface Substitutor {
	static final String SUBSTITUTOR_PROPERTY = "java.naming.config.substitutor";

	boolean shouldExpandPlaceholders(Attribute a) throws NamingException;

	String getPlaceHolder(String placeh);

	String setPlaceHolder(String placeh, String text);

}

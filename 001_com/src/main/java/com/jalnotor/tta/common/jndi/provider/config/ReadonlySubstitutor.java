/*
 * Forwards placeholder reads and writes unchanged to the wrapped Substitutor, but makes its own
 * expansion choice: an attribute is expanded unless its syntax marks it as user modifiable.
 */
package com.jalnotor.tta.common.jndi.provider.config;

import com.jalnotor.jndi.extensions.AttributeWithSyntax;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

class ReadonlySubstitutor implements Substitutor {

	Substitutor substitutor;

	public ReadonlySubstitutor(Substitutor _substitutor) {
		this.substitutor = _substitutor;
	}

	public String getPlaceHolder(String placeh) {
		return substitutor.getPlaceHolder(placeh);
	}

	public String setPlaceHolder(String placeh, String text) {
		return substitutor.setPlaceHolder(placeh, text);
	}

	/**
	 * A plain Attribute carries no modifiability flag, so it is always treated as expandable.
	 */
	public boolean shouldExpandPlaceholders(Attribute attr) throws NamingException {
		// Only replace in fields that are not user modifiable.
		return !(attr instanceof AttributeWithSyntax) || ((AttributeWithSyntax) attr).isNotUserModifiable();
	}

}

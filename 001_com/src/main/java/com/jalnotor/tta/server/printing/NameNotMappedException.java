/*
 * Thrown when an entry exists but none of its printers remains current.
 */
package com.jalnotor.tta.server.printing;

public class NameNotMappedException
    extends NameMappingException {

	public NameNotMappedException () {
	}

	public NameNotMappedException (String message) {
		super (message);
	}
}

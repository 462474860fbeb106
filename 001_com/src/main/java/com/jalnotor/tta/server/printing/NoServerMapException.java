/*
 * Thrown when no user table exists for the requested server.
 */
package com.jalnotor.tta.server.printing;

public class NoServerMapException
    extends NameMappingException {

	public NoServerMapException (String message) {
		super (message);
	}
}

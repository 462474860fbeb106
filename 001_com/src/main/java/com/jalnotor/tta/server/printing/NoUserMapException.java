/*
 * Thrown when the server's table has no entry for the user.
 */
package com.jalnotor.tta.server.printing;

public class NoUserMapException
    extends NameMappingException {

	public NoUserMapException (String message) {
		super (message);
	}
}

/*
 * Abstract base for name-map lookup failures, with an optional message.
 */
package com.jalnotor.tta.server.printing;

public abstract class NameMappingException
    extends Exception {

    protected NameMappingException() {
    }

	protected NameMappingException (String message) {
		super (message);
	}
}

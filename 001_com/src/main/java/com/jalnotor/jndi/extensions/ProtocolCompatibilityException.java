package com.jalnotor.jndi.extensions;

import javax.naming.ServiceUnavailableException;

/**
 * This exception is thrown when a lookup (or other access) requires a protocol
 * for which the system does not have an appropriate ContextFactory.
 */

public class ProtocolCompatibilityException extends ServiceUnavailableException {
/**
 * Constructs an instance of <code>ProtocolCompatibilityException</code> with no
detail.
 */
public ProtocolCompatibilityException() {
	// Being a ServiceUnavailableException, callers that already handle that type also catch this
	// one.
	super();
}
/**
 * Constructs an instance of <code>ProtocolCompatibilityException</code>
with the specified detail message.
 *
 * @param ex the detail message
 */
public ProtocolCompatibilityException(String ex) {
	// The detail message should name the protocol that had no context factory.
	super(ex);
}
}

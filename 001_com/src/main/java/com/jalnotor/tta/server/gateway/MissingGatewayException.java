package com.jalnotor.tta.server.gateway;

/**
 * Exception thrown when a gateway does not exist.
 * 
 *
 */
public class MissingGatewayException extends Exception {

	/**
	 * Constructor.
	 */
	public MissingGatewayException() {
		// Only the message distinguishes this; callers catch it by type when an alias is absent.
		super("Gateway does not exist.");
	}

}

package com.jalnotor.tta.server.gateway;

/**
 * Exception thrown when the gateway is uninitialised.
 * 
 *
 */
public class UninitialisedGatewayException extends Exception {
	/**
	 * Constructor.
	 */
	public UninitialisedGatewayException() {
		// Thrown by getGatewayKeyStore until initialise has run.
		super("Gateway keystore not initialised");
	}
}

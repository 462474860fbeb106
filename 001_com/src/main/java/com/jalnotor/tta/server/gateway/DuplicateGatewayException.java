package com.jalnotor.tta.server.gateway;

/**
 * Thrown when attempting to add a gateway to the keystore that already exists.
 * 
 *
 */
public class DuplicateGatewayException extends Exception {
	/**
	 * Zero-parameter constructor.
	 */
	public DuplicateGatewayException() {
		// Only the message distinguishes this from other failures; callers catch it by type to
		// report an alias already present.
		super("Gateway already exists.");
	}
}

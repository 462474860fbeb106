/*
 * Checked exception with a fixed message, signaling that a gateway already exists.
 */
package com.jalnotor.tta.common.jndi.provider.gateway;

public class DuplicateGatewayException extends Exception {
	
	public DuplicateGatewayException()
	{
		super("Gateway already exists.");
	}	

}

/*
 * Checked exception with a fixed message, signaling that a gateway does not exist.
 */
package com.jalnotor.tta.common.jndi.provider.gateway;

public class MissingGatewayException extends Exception {
	
	public MissingGatewayException()
	{
		super("Gateway does not exist.");
	}	

}

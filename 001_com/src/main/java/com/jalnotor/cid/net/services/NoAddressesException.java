/*
 * Thrown by getExternalAddress when a service has no external addresses at all.
 */
package com.jalnotor.cid.net.services;

public class NoAddressesException extends NetworkServiceException {


	public NoAddressesException() {
		super();
	}

	public NoAddressesException(String s) {
		super(s);
	}

}

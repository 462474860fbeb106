/*
 * Thrown when external addresses exist but no filter matches the client IP.
 */
package com.jalnotor.cid.net.services;

public class NoAddressesMatchedException extends NetworkServiceException {


	public NoAddressesMatchedException() {
		super();
	}

	public NoAddressesMatchedException(String s) {
		super(s);
	}

}

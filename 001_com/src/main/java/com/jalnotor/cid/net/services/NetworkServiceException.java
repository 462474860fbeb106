/*
 * Base checked exception for the lookups and config parsing in this package.
 */
package com.jalnotor.cid.net.services;

public class NetworkServiceException extends Exception {

	public NetworkServiceException() {
		super();
	}

	public NetworkServiceException(String s) {
		super(s);
	}

}

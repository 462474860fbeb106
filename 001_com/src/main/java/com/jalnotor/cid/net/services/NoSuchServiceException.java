/*
 * A NetworkServiceException subtype offering the same no-message and message constructors.
 */
package com.jalnotor.cid.net.services;

public class NoSuchServiceException extends NetworkServiceException {

	public NoSuchServiceException() {
		super();
	}

	public NoSuchServiceException(String s) {
		super(s);
	}

}

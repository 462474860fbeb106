/*
 * A NetworkServiceException subtype offering the same no-message and message constructors.
 */
package com.jalnotor.cid.net.services;

public class NoSuchTypeException extends NetworkServiceException {

	public NoSuchTypeException() {
		super();
	}

	public NoSuchTypeException(String s) {
		super(s);
	}

}

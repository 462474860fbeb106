package com.jalnotor.tta.common.asadutils;

/**
 * This exception is actually the same as the parent.
 */

public class RetryException extends NoPermissionForResourceException {

	/**
	 * There is no constructor that takes a resource, so the resource ID is always null.
	 */
	public RetryException() {
		super();
	}
	
	public RetryException(String s) {
		super(s);
	}
}

package com.jalnotor.tta.common.asadutils;

/**
 * This exception is actually the same as the parent.
 */
public class CannotDoException extends NoPermissionForResourceException {

	/**
	 * Thin subclass that only passes its arguments to NoPermissionForResourceException.
	 */
	public CannotDoException() {
		super();
	}

	public CannotDoException(String s) {
		super(s);
	}

	public CannotDoException(String s, String resource) {
		super(s, resource);
	}

}

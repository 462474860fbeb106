package com.jalnotor.tta.common.asadutils;

/**
 * This exception is actually the same as the parent.
 */
public class WontPerformException extends NoPermissionForResourceException {

	/**
	 * Thin subclass of NoPermissionForResourceException that forwards its arguments unchanged.
	 */
	public WontPerformException() {
		super();
	}
	
	public WontPerformException(String s) {
		super(s);
	}

	public WontPerformException(String s, String resource) {
		super(s, resource);
	}
}

package com.jalnotor.tta.common.asadutils;

/**
 * This exception is actually the same as the parent.
 */

public class LoggedOutException extends ExtendedErrorException {

	/**
	 * Carries a message only, never error attributes, so getAsadList returns null.
	 */
	public LoggedOutException() {
		super();
	}
	
	public LoggedOutException(String s) {
		super(s);
	}
}

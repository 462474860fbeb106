package com.jalnotor.jndi.extensions;

import javax.naming.InterruptedNamingException;

/**
* A CancelledNamingException is a type of InterruptedNamingException which is
* thrown if a JNDI method is cancelled.
* @see InterruptedNamingException
*/

public class CancelledNamingException extends InterruptedNamingException {

	/*
	 * Constructor for CancelledNamingException.
	 */
	public CancelledNamingException() {
		// No detail message; callers tell cancellation apart from other interruptions by this type
		// alone.
		super();
	}
	/*
	 * Constructor for CancelledNamingException.
	 */
	public CancelledNamingException(String str) {
		// The string becomes the detail message returned by getMessage.
		super(str);
	}
}

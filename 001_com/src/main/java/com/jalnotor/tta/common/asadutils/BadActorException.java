/*
 * An authentication exception subtype that adds no fields or methods of its own.
 */
package com.jalnotor.tta.common.asadutils;

import javax.naming.AuthenticationException;

public class BadActorException extends AuthenticationException{
	public BadActorException() {
		super();
	}
	
	public BadActorException(String s) {
		super();
	}
}

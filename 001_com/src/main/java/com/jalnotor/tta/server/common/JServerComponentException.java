package com.jalnotor.tta.server.common;

/**
 * An exception thrown by the JServerComponent instances during creation.
 * 
 * @see JServerComponent
 * @see JServerComponent#initialiseJServerComponent
 * 
 */

public class JServerComponentException extends Exception {

	/**
	 * This is a checked exception, so callers of initialiseJServerComponent must handle it or
	 * declare it.
	 */
	public JServerComponentException() {
		super();
	}

	public JServerComponentException(String msg) {
		super(msg);
	}
}

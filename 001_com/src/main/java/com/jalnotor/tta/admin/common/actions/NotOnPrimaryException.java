/*
 * Checked exception that can be built either with no message or with one string message.
 */
package com.jalnotor.tta.admin.common.actions;

public class NotOnPrimaryException extends Exception {
	public NotOnPrimaryException() {}
	public NotOnPrimaryException(String p) {
		super(p);
	}


}

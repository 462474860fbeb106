/*
 * Checked exception carrying a message about missing or malformed starter arguments.
 */
package com.jalnotor.tta.client.so.webstart;

@SuppressWarnings("serial")
public class WebstartClientStarterException extends Exception {
	WebstartClientStarterException(String message) {
		super(message);
	}
}

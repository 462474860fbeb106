/*
 * Signals that a primary server's slaves couldn't be found, carrying the host involved.
 */
package com.jalnotor.tta.admin.common.actions;

public class CannotDetermineSlavesException extends CommandHostException {
	public CannotDetermineSlavesException(String badhost) {
		super("Cannot determine slaves of primary server", badhost);
	}
}

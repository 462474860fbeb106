package com.jalnotor.tta.admin.common.actions;

/**
 * This exception is thrown when transparent failover configuration did not return a host
 * to contact
 *
 */
public class NoConfigHostsException extends Exception {
	/**
	 * Carries only a message; no host is attached.
	 */
	public NoConfigHostsException(String p) {
		super(p);
	}
}

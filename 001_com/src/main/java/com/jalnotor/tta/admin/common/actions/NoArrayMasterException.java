package com.jalnotor.tta.admin.common.actions;

/**
 * Thrown when the command only works when there is a TrustedMaster.
 *
 */
public class NoArrayMasterException extends Exception {
	/**
	 * Carries only a message; no host is attached.
	 */
	public NoArrayMasterException(String p) {
		super(p);
	}
}

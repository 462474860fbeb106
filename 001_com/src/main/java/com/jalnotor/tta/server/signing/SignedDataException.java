package com.jalnotor.tta.server.signing;

/**
 * This class is a generic exception denoting an error in manipulating signed data.
 */
public class SignedDataException extends Exception {
	/**
	 * The message is the only detail; no cause is kept.
	 */
	public SignedDataException(String message) {
		super(message);
	}
}

/*
 * Pairs the uid a challenge was issued for with its expiry time in epoch milliseconds.
 */
package com.jalnotor.tta.server.signing;

public class SignedDataChallenge {
	private final String uid;
	private final long expiryTime;

	public SignedDataChallenge(String uid, long expiryTime) {
		this.uid = uid;
		this.expiryTime = expiryTime;
	}

	public String getUid() {
		return uid;
	}

	public long getExpiryTime() {
		return expiryTime;
	}
}

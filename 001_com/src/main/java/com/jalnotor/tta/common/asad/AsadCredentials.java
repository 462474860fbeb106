package com.jalnotor.tta.common.asad;

/**
 * Credentials for a login request: the credential type (1 for a password), its value and the
 * attributes that disambiguate the name.
 */
public class AsadCredentials {
	private final int credentialType;
	private final AsadBinary credentialValue;
	private final AsadList disambiguation;

	public AsadCredentials(int credentialType, byte[] credentialValue, AsadList disambiguation) {
		this.credentialType = credentialType;
		this.credentialValue = new AsadBinary(credentialValue);
		this.disambiguation = disambiguation;
	}

	public int getCredentialType() { return credentialType; }

	public AsadBinary getCredentialValue() { return credentialValue; }

	public AsadList getDisambiguation() { return disambiguation; }
}

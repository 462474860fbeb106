package com.jalnotor.tta.common.connection.asad;

import java.io.IOException;

/**
 * Encrypts and decrypts the param of the messages on one connection. Only a message whose
 * flag_encrypted is set is touched; the flag stays as it is.
 */
public interface IAsadEncryption {
	/** Replaces the plain param of a message marked encrypted with its encrypted form. */
	public void encrypt(XAsadMessage msg) throws IOException;

	/** Replaces the encrypted param of a message marked encrypted with its plain form. */
	public void decrypt(XAsadMessage msg) throws IOException;
}

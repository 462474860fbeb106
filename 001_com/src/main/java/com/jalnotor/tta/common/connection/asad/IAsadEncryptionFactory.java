package com.jalnotor.tta.common.connection.asad;

import java.security.GeneralSecurityException;
import java.util.Hashtable;

/**
 * Makes the encryption for a negotiated connection, for either end.
 */
public interface IAsadEncryptionFactory {
	/**
	 * @param context the negotiation of the connection
	 * @param env the client's naming environment
	 */
	public IAsadEncryption getClientEncryption(IAsadNegotiateContext context, Hashtable env)
		throws GeneralSecurityException;

	/**
	 * @param context the negotiation of the connection
	 * @param properties the server's configuration properties
	 */
	public IAsadEncryption getServerEncryption(IAsadNegotiateContext context, Hashtable properties)
		throws GeneralSecurityException;
}

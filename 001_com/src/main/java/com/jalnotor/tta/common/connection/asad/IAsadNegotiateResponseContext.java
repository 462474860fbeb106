package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.tta.common.asad.AsadFeatureList;

/**
 * What the server answered in its negotiate response.
 */
public interface IAsadNegotiateResponseContext {
	public int getNegotiateType();

	/** The protocol version both sides use on the connection. */
	public int getProtocolVersion();

	public int getMaxTransactionHistory();

	public String getServerTFNPrefix();

	public String getServerSoftware();

	public String getServerVersion();

	public int getServerVersionAsNumber();

	public AsadFeatureList getFeatureList();
}

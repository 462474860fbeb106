/*
 * Read-only view of a client's negotiate request: every member is a getter, and nothing here lets
 * a caller change the values.
 */
package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.tta.common.asad.AsadFeatureList;

/**
 * What the client asked for in its negotiate request.
 */
public interface IAsadNegotiateRequestContext {
	public int getNegotiateType();

	public int getMaxVersionSupported();

	public int getVersionNumber();

	public int getDesiredTransactionHistory();

	public String getSoftware();

	public String getVersion();

	public int getVersionAsNumber();

	/**
	 * The one value here that is neither an int nor a String.
	 */
	public AsadFeatureList getFeatureList();
}

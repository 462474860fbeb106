package com.jalnotor.tta.server.signing;

/**
 * Provides the means to retrieve data from signed data.
 */
@FunctionalInterface
public interface SignedDataParser {
	/**
	 * Returns null when the key is not present.
	 */
	String getString(String settingName);
}

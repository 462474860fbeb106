/*
 * Picks a signed-data parser by MIME-like encoding name: Base64 text or plain key-value text, with
 * plaintext used when no encoding is given.
 */
package com.jalnotor.tta.server.signing;

import java.util.logging.Logger;

/**
 * A factory class for parsing different formats of signed data.
 */
public class SignedDataParsers {
	private static final Logger LOG = Logger.getLogger(SignedDataParsers.class.getName());
	public static final String ENCODING_PLAINTEXT = "text/plain";
	public static final String ENCODING_BASE64 = "application/base64";

	public static SignedDataParser getByEncoding(String encoding, String signedData, int timestampRange)
			throws SignedDataException {
		// Checked first because a switch on a null String throws NullPointerException.
		if (encoding == null) {
			LOG.fine("No encoding provided, using plaintext");
			return new TextSignedDataParser(signedData, timestampRange);
		}

		switch (encoding) {
		case "application/base64":
			return new Base64SignedDataParser(signedData, timestampRange);
		case "text/plain":
			return new TextSignedDataParser(signedData, timestampRange);
		default:
			// Any other name, including differently-cased forms of the two above, is rejected.
			throw new SignedDataException("Unknown encoding " + encoding);
		}
	}
}

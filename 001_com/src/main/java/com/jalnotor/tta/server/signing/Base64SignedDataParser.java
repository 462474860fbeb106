/*
 * Decodes URL-safe Base64 into UTF-8 text and hands it to TextSignedDataParser, which checks the
 * timestamp and answers every lookup.
 */
package com.jalnotor.tta.server.signing;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Parses signed data encoded with the URL-safe Base64 alphabet.
 */
public class Base64SignedDataParser implements SignedDataParser {
	private final SignedDataParser dataParser;

	public Base64SignedDataParser(String signedData, Integer timestampRange) throws SignedDataException {
		// Malformed input throws IllegalArgumentException here rather than SignedDataException.
		byte[] text = Base64.getUrlDecoder().decode(signedData);
		String data = new String(text, StandardCharsets.UTF_8);
		dataParser = new TextSignedDataParser(data, timestampRange);
	}

	@Override
	public String getString(String key) {
		return dataParser.getString(key);
	}
}

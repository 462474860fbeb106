package com.jalnotor.tta.server.signing;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses plain text signed data, a single line of text of key-value pairs delimited by
 * semicolons.
 *
 * key1=value1;key2=value2;...;keyN=valueN
 */
public final class TextSignedDataParser implements SignedDataParser {
	public static final String TRUSTED_DATA_TIMESTAMP_NAME = "timestamp";
	private final Map<String, String> keyValueData;

	/**
	 * Construct the signed data parser with a confirmation that the timestamp is within range.
	 * @param signedData plain text key-value pairs
	 * @param timestampRange width in seconds of the window, centred on the current time,
	 *                       that the timestamp must fall in
	 * @throws SignedDataException if the timestamp cannot be verified as within range
	 */
	public TextSignedDataParser(String signedData, Integer timestampRange) throws SignedDataException {
		if (timestampRange == null) {
			SigningLogPolicy.POLICY.missingTimestampRange();
			throw new SignedDataException("No timestamp range provided.");
		}

		// Parsing happens before the timestamp check, so missing and badly formed timestamps are
		// reported separately.
		keyValueData = parseData(signedData);
		String timeStampValue = keyValueData.get(TRUSTED_DATA_TIMESTAMP_NAME);
		if (timeStampValue == null) {
			SigningLogPolicy.POLICY.missingTimestamp();
			throw new SignedDataException("timestamp is missing from the signed data");
		}

		try {
			// The timestamp is in epoch milliseconds, matching System.currentTimeMillis.
			long tstampValue = Long.parseLong(timeStampValue);
			long age = System.currentTimeMillis() - tstampValue; // millis
			// Half of the range on each side; a range of 60 accepts timestamps within 30000 ms
			// before or after now.
			long comparisonPoint = (timestampRange * 1000L) / 2; // secs*millis

			// Absolute value, so timestamps from the future are limited by the same bound.
			if (Math.abs(age) > comparisonPoint) {
				SigningLogPolicy.POLICY.timestampOutOfRange(timeStampValue);
				throw new SignedDataException(
						"The timestamp of the signed data is outside the acceptable range.");
			}
		}
		catch(NumberFormatException e) {
			SigningLogPolicy.POLICY.invalidTimestamp(timeStampValue);
			throw new SignedDataException("Invalid value for timestamp supplied");
		}
	}

	@Override
	public String getString(String settingName) {
		return keyValueData.get(settingName);
	}

	/**
	 * Pairs without '=' are skipped, values may hold further '='; a repeated key keeps the last
	 * value; null gives an empty map.
	 */
	public static Map<String, String> parseData(String data) {
		Map<String, String> keyValue = new HashMap<>();
		if (data != null) {
			String[] pairs = data.trim().split(";");
			for (String pair : pairs) {
				String[] keyValuePair = pair.trim().split("=", 2);
				if (keyValuePair.length == 2) {
					keyValue.put(keyValuePair[0].trim(), keyValuePair[1].trim());
				}
			}
		}
		return keyValue;
	}
}

/*
 * Supplies the log events and messages for signed-data failures under the "server/signing"
 * category through the single POLICY instance. Each of the six problems has an event getter, a
 * message builder and a void method that builds and logs the message only when the event's test
 * passes, so no message is assembled for events that are switched off. The factory uses the
 * missing-algorithm entry, and TextSignedDataParser uses the timestamp ones.
 */
package com.jalnotor.tta.server.signing;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

public class SigningLogPolicy extends LogPolicy {
	public static final SigningLogPolicy POLICY = new SigningLogPolicy();

	public static final String CATEGORY = "server/signing";

	/**
	 * Private, so POLICY is the only instance and every caller shares the category.
	 */
	private SigningLogPolicy() {
		super(CATEGORY);
	}

	/**
	 * Every event in this class is requested at "error" level.
	 */
	public final LogEvent signatureAlgorithmNotSetEvent() {
		return getLogEvent("error");
	}

	public final LogMessage signatureAlgorithmNotSetMessage() {
		// The three explanation strings give what happened, what it means for verification and
		// what to do; the "event" field names the failure for filtering.
		return getErrorMessage()
				.setExplanation(getErrorExplanation(
						"The signature algorithm to use for signing is not set.",
						"The signed data cannot be verified.",
						"Please set the algorithm and retry."
				))
				.setField("event", "signatureAlgorithmNotSet");
	}

	/**
	 * Called by SignedDataVerifierFactory just before it throws for a null algorithm.
	 */
	public final void signatureAlgorithmNotSet() {
		LogEvent event = signatureAlgorithmNotSetEvent();
		if (event.test()) {
			event.log(signatureAlgorithmNotSetMessage());
		}
	}

	public final LogEvent createSignedDataVerifierFailedEvent() {
		return getLogEvent("error");
	}

	/**
	 * The exception is both rendered into the explanation text and attached whole under the
	 * "java-exception" field.
	 */
	public final LogMessage createSignedDataVerifierFailedMessage(Throwable exception) {
		return getErrorMessage()
				.setExplanation(getErrorExplanation(
						"Failed to create a SignedDataVerifier.\n"
								+ LogPolicy.toString(exception)
								+ ".",
						"The signed data cannot be verified.",
						"Check that certificates are available for the verification."
				))
				.setField("event", "createSignedDataVerifierFailed")
				.setField("java-exception", exception);
	}

	public final void createSignedDataVerifierFailed(Throwable exception) {
		LogEvent event = createSignedDataVerifierFailedEvent();
		if (event.test()) {
			event.log(createSignedDataVerifierFailedMessage(exception));
		}
	}

	public final LogEvent missingTimestampRangeEvent() {
		return getLogEvent("error");
	}

	public final LogMessage missingTimestampRangeMessage() {
		return getErrorMessage()
				.setExplanation(getErrorExplanation(
						"The timestamp range is missing.",
						"The signed data cannot be verified.",
						"Set the timestamp range configuration value."
				))
				.setField("event", "missingTimestampRange");
	}

	/**
	 * Logged by TextSignedDataParser when it is given no timestamp range, before any data is
	 * parsed.
	 */
	public final void missingTimestampRange() {
		LogEvent event = missingTimestampRangeEvent();
		if (event.test()) {
			event.log(missingTimestampRangeMessage());
		}
	}

	public final LogEvent missingTimestampEvent() {
		return getLogEvent("error");
	}

	public final LogMessage missingTimestampMessage() {
		return getErrorMessage()
				.setExplanation(getErrorExplanation(
						"Timestamp missing from the signed data.",
						"The signed data cannot be verified.",
						"Check that the data signer is correctly configured."
				))
				.setField("event", "missingTimestamp");
	}

	/**
	 * Logged when the parsed data has no "timestamp" key.
	 */
	public final void missingTimestamp() {
		LogEvent event = missingTimestampEvent();
		if (event.test()) {
			event.log(missingTimestampMessage());
		}
	}

	public final LogEvent invalidTimestampEvent() {
		return getLogEvent("error");
	}

	/**
	 * Receives the raw text that failed to parse as a long, and records it both in the explanation
	 * and as the "timestamp" field.
	 */
	public final LogMessage invalidTimestampMessage(String timestamp) {
		return getErrorMessage()
				.setExplanation(getErrorExplanation(
						"Invalid timestamp included in the signed data, "
								+ LogPolicy.toString(timestamp)
								+ ".",
						"The signed data cannot be verified.",
						"Check that the data signer is correctly configured."
				))
				.setField("event", "invalidTimestamp")
				.setField("timestamp", timestamp);
	}

	public final void invalidTimestamp(String timestamp) {
		LogEvent event = invalidTimestampEvent();
		if (event.test()) {
			event.log(invalidTimestampMessage(timestamp));
		}
	}

	public final LogEvent timestampOutOfRangeEvent() {
		return getLogEvent("error");
	}

	/**
	 * TextSignedDataParser rejects a timestamp more than half the range from now on either side;
	 * with a range of 60 seconds, a timestamp 31 seconds old is logged through this message.
	 */
	public final LogMessage timestampOutOfRangeMessage(String timestamp) {
		return getErrorMessage()
				.setExplanation(getErrorExplanation(
						"The timestamp supplied is outside of the allowed range, "
								+ LogPolicy.toString(timestamp)
								+ ".",
						"The signed data cannot be verified.",
						"Check that the data signer is correctly configured and the\n"
								+ "clocks are in synch with the SGD server."
				))
				.setField("event", "timestampOutOfRange")
				.setField("timestamp", timestamp);
	}

	/**
	 * Takes the timestamp as the original string so the logged value matches what the signer sent.
	 */
	public final void timestampOutOfRange(String timestamp) {
		LogEvent event = timestampOutOfRangeEvent();
		if (event.test()) {
			event.log(timestampOutOfRangeMessage(timestamp));
		}
	}
}

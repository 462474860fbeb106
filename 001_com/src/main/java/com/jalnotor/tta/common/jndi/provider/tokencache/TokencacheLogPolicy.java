package com.jalnotor.tta.common.jndi.provider.tokencache;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * Singleton to define all log messages reported by the tokencache.
 */
public class TokencacheLogPolicy extends LogPolicy {
	/** The one and only log policy instance. */
	public static final TokencacheLogPolicy POLICY = new TokencacheLogPolicy();

	/** The category for all messages defined in this policy. */
	public static final String CATEGORY = "server/tokencache";

	/**
	 * Only the singleton constructs instances.
	 */
	private TokencacheLogPolicy() {
		// Every message from this policy is filed under the server/tokencache category.
		super(CATEGORY);
	}

	/**
	 * Get cached standard log event for token Add operation.
	 *
	 * @return the cached log event.
	 */
	public final LogEvent newTokenAddedEvent() {
		// Token additions are logged at info level.
		return getLogEvent("info");
	}

	/**
	 * Get standard log message indicating that a new mapping has been added.
	 *
	 * @param user	The user name identifying the token mapping.
	 * @return  standard log message.
	 */
	public final LogMessage newTokenAddedMessage(final String user) {
		// The explanation text is built inside toString, so the string is only assembled when the
		// explanation is rendered.
		return getMessage()
			.setExplanation(getExplanation(new Object() {
					/** {@inheritDoc} */
					public String toString() {
						return "Token mapping added for "
								+LogPolicy.toString(user) + ". ";
					}
				}))

			.setField("event", "newTokenAdded")
			.setField("user", user);
	}

	/**
	 * Log a new mapping added event.
	 * @param user	The user name identifying the token mapping.
	 */
	public final void newTokenAdded(
			final String user) {
		// The event is tested first so no message is built when this level is not being logged.
		LogEvent event = newTokenAddedEvent();
		if (event.test()) {
			event.log(newTokenAddedMessage(user));
		}
	}

	/**
	 * Get cached standard log event for token delete operation.
	 *
	 * @return the cached log event.
	 */
	public final LogEvent tokenDeletedEvent() {
		// Deletions are logged at info level, like additions.
		return getLogEvent("info");
	}

	/**
	 * Get standard log message indicating that a token mapping has been
	 * deleted.
	 * @param user	The user name identifying the token mapping.
	 * @return  standard log message.
	 */
	public final LogMessage tokenDeletedMessage(final String user) {
		// As for additions, the text is built lazily in toString and the user is also stored as a
		// separate field.
		return getMessage()
			.setExplanation(getExplanation(new Object() {
					/** {@inheritDoc} */
					public String toString() {
						return "Token mapping deleted for "
								+LogPolicy.toString(user) + ".";
					}
				}))

			.setField("event", "tokenDeleted")
			.setField("user", user);
	}

	/**
	 * Log a mapping deleted event.
	 * @param user	The user name identifying the token mapping.
	 */
	public final void tokenDeleted(
			final String user) {
		// The message is built only when the event passes its test.
		LogEvent event = tokenDeletedEvent();
		if (event.test()) {
			event.log(tokenDeletedMessage(user));
		}
	}

	/**
	 * Get cached standard log event for token key changed operation.
	 *
	 * @return the cached log event.
	 */
	public final LogEvent tokencacheKeyChangedEvent() {
		// Key changes are logged at info level.
		return getLogEvent("info");
	}

	/**
	 * Get standard log message indicating that the tokencache key has been
	 * changed.
	 * @return  standard log message.
	 */
	public final LogMessage tokencacheKeyChangedMessage() {
		// This message has no user field; only the event name is recorded.
		return getMessage()
			.setExplanation(getExplanation(new Object() {
					/** {@inheritDoc} */
					public String toString() {
						return "Changed the tokencache encryption key.  ";
					}
				}))

			.setField("event", "tokencacheKeyChanged");
	}

	/**
	 * Log tokencache key changed event.
	 */
	public final void tokencacheKeyChanged() {
		// The test guards building the message.
		LogEvent event = tokencacheKeyChangedEvent();
		if (event.test()) {
			event.log(tokencacheKeyChangedMessage());
		}
	}

	/**
	 * Get cached standard log event for failed token add operation.
	 *
	 * @return the cached log event.
	 */
	public final LogEvent tokenAddFailedEvent() {
		// Failed additions are logged at error level.
		return getLogEvent("error");
	}

	/**
	 * Get standard log message indicating that the setting of new mapping
	 * failed for some user.
	 * @param user	The user name identifying the token mapping.
	 * @return  standard log message.
	 */
	public final LogMessage tokenAddFailedMessage(final String user) {
		// Error explanations take three parts: what failed, its effect, and the action to take.
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
					"Failed to add token mapping for "
					+ LogPolicy.toString(user) + ".",
					"The user cannot be authenticated using the token.",
					"Clear any existing token for the user and try again."))

			.setField("event", "tokenAddFailed")
			.setField("user", user);
	}

	/**
	 * Log new mapping add failed event.
	 * @param user	The user name identifying the user.
	 */
	public final void tokenAddFailed(
			final String user) {
		// The message is created only if the error event is enabled.
		LogEvent event = tokenAddFailedEvent();
		if (event.test()) {
			event.log(tokenAddFailedMessage(user));
		}
	}

	/**
	 * Get cached standard log event for missing token operation.
	 *
	 * @return the cached log event.
	 */
	public final LogEvent tokenDoesNotExistEvent() {
		// A missing token mapping is logged at error level.
		return getLogEvent("error");
	}

	/**
	 * Get standard log message indicating that no token mapping exists for
	 * some user.
	 * @param user	The user name identifying the token mapping.
	 * @return  standard log message.
	 */
	public final LogMessage tokenDoesNotExistMessage(final String user) {
		// The effect part refers to deletion, so this message is meant for a failed delete of an
		// absent user.
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
					"No token mapping exists for "
					+ LogPolicy.toString(user) + ".",
					"The token mapping could not be deleted.",
					"List the existing mappings to determine the current "
					+ "status for the user."))

			.setField("event", "tokenDoesNotExist")
			.setField("user", user);
	}

	/**
	 * Log token mapping does not exist event.
	 * @param user	The user name identifying the token mapping.
	 */
	public final void tokenDoesNotExist(
			final String user) {
		// The message is built only when the event passes its test.
		LogEvent event = tokenDoesNotExistEvent();
		if (event.test()) {
			event.log(tokenDoesNotExistMessage(user));
		}
	}

	/**
	 * Get cached standard log event for failed token delete operation.
	 *
	 * @return the cached log event.
	 */
	public final LogEvent tokenDeleteFailedEvent() {
		// Failed deletions are logged at error level.
		return getLogEvent("error");
	}

	/**
	 * Get standard log message indicating that the deletion of a token mapping
	 * failed for some user.
	 * @param user	The user name identifying the token mapping.
	 * @return  standard log message.
	 */
	public final LogMessage tokenDeleteFailedMessage(final String user) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
					"Failed to delete token mapping for "
					+ LogPolicy.toString(user) + ".",
					"The existing mapping has not been removed.",
					"Check the status of the tokencache."))

			.setField("event", "tokenDeleteFailed")
			.setField("user", user);
	}

	/**
	 * Log mapping delete failed event.
	 * @param user	The user name identifying the token mapping.
	 */
	public final void tokenDeleteFailed(
			final String user) {
		// The test keeps disabled logging from constructing the message.
		LogEvent event = tokenDeleteFailedEvent();
		if (event.test()) {
			event.log(tokenDeleteFailedMessage(user));
		}
	}

	/**
	 * Get cached standard log event for failed token list operation.
	 *
	 * @return the cached log event.
	 */
	public final LogEvent tokenListFailedEvent() {
		// Listing failures are logged at error level.
		return getLogEvent("error");
	}

	/**
	 * Get standard log message indicating that the listing of the entire
	 * tokencache failed.
	 * @param e	The exception which caused the failure.
	 * @return  standard log message.
	 */
	public final LogMessage tokenListFailedMessage(final Throwable e) {
		// The exception is stored both in the text and as the java-exception field.
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
					"Failed to list the  token mappings.\nException : "
					+ LogPolicy.toString(e),
					"The existing mappings cannot be viewed. ",
					"Check the status of the tokencache."))

			.setField("event", "tokenListFailed")
			.setField("java-exception", e);
	}

	/**
	 * Log token mapping list failed event.
	 * @param e	The exception which caused the failure.
	 */
	public final void tokenListFailed(
			final Throwable e) {
		// The message is built only when the event passes its test.
		LogEvent event = tokenListFailedEvent();
		if (event.test()) {
			event.log(tokenListFailedMessage(e));
		}
	}

	/**
	 * Get cached standard log event for mapping already exists operation.
	 *
	 * @return the cached log event.
	 */
	public final LogEvent mappingAlreadyExistsEvent() {
		// An existing mapping for the same user is logged at error level.
		return getLogEvent("error");
	}

	/**
	 * Get standard log message indicating that a new tokencache mapping holds
	 * the same username value as an existing entry.
	 * @param user	The identifying user.
	 * @return  standard log message.
	 */
	public final LogMessage mappingAlreadyExistsMessage(
			final String user) {
		// The user name appears in both the failure and the effect parts of the explanation.
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
					"Mapping already exists for "
					+ LogPolicy.toString(user) + ".",
					"The mapping has not been updated for "
					+ LogPolicy.toString(user) + ".",
					"Delete the existing mapping and retry."))

			.setField("event", "mappingAlreadyExists")
			.setField("user", user);
	}

	/**
	 * Log mapping already exists event.
	 * @param user	The user name identifying the token mapping.
	 */
	public final void mappingAlreadyExists(
			final String user) {
		LogEvent event = mappingAlreadyExistsEvent();
		if (event.test()) {
			event.log(mappingAlreadyExistsMessage(user));
		}
	}

	/**
	 * Get cached standard log event for failed to create encryption key event.
	 *
	 * @return the cached log event.
	 */
	public final LogEvent keyCreationFailedEvent() {
		// Failing to create a new key is logged at error level.
		return getLogEvent("error");
	}

	/**
	 * Get standard log message indicating that we were unable to create a new
	 * encryption key and tokencache will be cleared.
	 * @param e	The exception that caused key creation to fail.
	 * @return  standard log message.
	 */
	public final LogMessage keyCreationFailedMessage(final Throwable e) {
		// The text states that the cache is cleared while the old key is kept.
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
					"Failed to change the tokencache encryption key.\n"
					+ "Exception was "
					+ LogPolicy.toString(e) + ".",
					"The tokencache will be cleared but the encryption "
					+ "key will not change.",
					"Check the integrity of the server configuration."))

			.setField("event", "keyCreationFailed")
			.setField("java-exception", e);
	}

	/**
	 * Log encryption key cannot be created event.
	 * @param e	The exception that caused the failure.
	 */
	public final void keyCreationFailed(
			final Throwable e) {
		LogEvent event = keyCreationFailedEvent();
		if (event.test()) {
			event.log(keyCreationFailedMessage(e));
		}
	}

	/**
	 * Get cached standard log event for failed to modify key info attribute.
	 *
	 * @return the cached log event.
	 */
	public final LogEvent attrModifyFailedEvent() {
		// Failing to modify the key attribute is logged at error level.
		return getLogEvent("error");
	}

	/**
	 * Get standard log message indicating that we were unable to modify the
	 * cryptkey attribute.
	 * @param e	The exception that caused key modification to fail.
	 * @return  standard log message.
	 */
	public final LogMessage attrModifyFailedMessage(final Throwable e) {
		// The text names the key attribute and the properties file to check.
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
					"Failed to modify the tokencache encryption key "
					+ "attribute\n"
					+ "lorranix-config-tokencache-cryptkey"
					+ ".",
					"The encryption key will not change, but the cache "
					+ "will be cleared.",
					"Check the integrity of the tokencachekey.properties file."))

			.setField("event", "attrModifyFailed")
			.setField("java-exception", e);
	}

	/**
	 * Log modification of cryptkey attribute failed event.
	 * @param e	The exception that caused the failure.
	 */
	public final void attrModifyFailed(
			final Throwable e) {
		// The message is built only when the event passes its test.
		LogEvent event = attrModifyFailedEvent();
		if (event.test()) {
			event.log(attrModifyFailedMessage(e));
		}
	}

}

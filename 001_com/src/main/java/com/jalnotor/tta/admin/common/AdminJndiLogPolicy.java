/*
 * Defines the log events of the admin/jndi category as method triples, one triple per event.
 * xEvent picks the LogEvent for a level name. xMessage builds a LogMessage with a readable
 * explanation and named fields. x tests the event and builds and logs the message only when the
 * test passes, so disabled events cost no formatting. Callers share the POLICY instance because
 * the constructor is private.
 */
package com.jalnotor.tta.admin.common;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import javax.naming.directory.SearchControls;

public class AdminJndiLogPolicy extends LogPolicy {
	public static final AdminJndiLogPolicy POLICY =
		new AdminJndiLogPolicy();
	public static final String CATEGORY = "admin/jndi";
	private AdminJndiLogPolicy() {
		super(CATEGORY);
	}

	/**
	 * Four of the five events use the info level; only ensLookupFailed uses fatalerror.
	 */
	public final LogEvent searchCEvent() {
		return this.getLogEvent("info");
	}
	/**
	 * Parameters are final so the anonymous object below can capture them.
	 */
	public final LogMessage searchCMessage(
		final String admin_tfn_name,
		final String jndi_search_filter,
		final Object[] jndi_filter_args,
		final SearchControls jndi_search_controls
	) {
		// Each argument is also attached as a named field, next to an event field naming the
		// event.
		return this.getMessage()
		.setExplanation(this.getExplanation(new Object() {
			public String toString() {
				return "Search root: " +
					LogPolicy.toString(admin_tfn_name) + "\n" +
					"Filter: " +
					LogPolicy.toString(jndi_search_filter) + "\n" +
					"Filter args: " +
					LogPolicy.toString(jndi_filter_args) + "\n" +
					"Controls: " +
					LogPolicy.toString(jndi_search_controls);
			}
		}))
		.setField("event","searchC")
		.setField("admin-tfn-name", admin_tfn_name)
		.setField("jndi-search-filter", jndi_search_filter)
		.setField("jndi-filter-args", jndi_filter_args)
		.setField("jndi-search-controls", jndi_search_controls);
	}
	/**
	 * Nothing is built unless event.test() passes, so the filter arguments are rendered only for
	 * enabled events.
	 */
	public final void searchC(
		String admin_tfn_name,
		String jndi_search_filter,
		Object[] jndi_filter_args,
		SearchControls jndi_search_controls
	) {
		LogEvent event = this.searchCEvent();
		if (event.test()) {
			event.log(this.searchCMessage(
				admin_tfn_name,
				jndi_search_filter,
				jndi_filter_args,
				jndi_search_controls));
		}
	}

	public final LogEvent schemaParsingFailedEvent() {
		return this.getLogEvent("info");
	}
	/**
	 * The explanation names the object and embeds LogPolicy.toString of the exception; fields
	 * carry both values.
	 */
	public final LogMessage schemaParsingFailedMessage(
		final String admin_ens_name,
		final Throwable java_exception
	) {
		return this.getMessage()
		.setExplanation(this.getExplanation(new Object() {
			public String toString() {
				return "Schema parsing for object " +
					LogPolicy.toString(admin_ens_name) +
					" failed.\nException was: "+
					LogPolicy.toString(java_exception) + ".";
			}
		}))
		.setField("event","schemaParsingFailed")
		.setField("admin-ens-name", admin_ens_name)
		.setField("java-exception", java_exception);
	}
	public final void schemaParsingFailed(
		String admin_ens_name,
		Throwable java_exception
	) {
		LogEvent event = this.schemaParsingFailedEvent();
		if (event.test()) {
			event.log(this.schemaParsingFailedMessage(
				admin_ens_name,
				java_exception));
		}
	}

	public final LogEvent namingExceptionEvent() {
		return this.getLogEvent("info");
	}
	/**
	 * Same lazy pattern as the other info events, with the exception as the only field.
	 */
	public final LogMessage namingExceptionMessage(
		final Throwable java_exception
	) {
		return this.getMessage()
		.setExplanation(this.getExplanation(new Object() {
			public String toString() {
				return "Naming exception.\nException was: "+
					LogPolicy.toString(java_exception) + ".";
			}
		}))
		.setField("event","namingException")
		.setField("java-exception", java_exception);
	}
	public final void namingException(
		Throwable java_exception
	) {
		LogEvent event = this.namingExceptionEvent();
		if (event.test()) {
			event.log(this.namingExceptionMessage(
				java_exception));
		}
	}

	public final LogEvent doActionExceptionEvent() {
		return this.getLogEvent("info");
	}
	public final LogMessage doActionExceptionMessage(
		final Throwable java_exception
	) {
		return this.getMessage()
		.setExplanation(this.getExplanation(new Object() {
			public String toString() {
				return "Problem executing an action.\nException was: "+
					LogPolicy.toString(java_exception) + ".";
			}
		}))
		.setField("event","doActionException")
		.setField("java-exception", java_exception);
	}
	public final void doActionException(
		Throwable java_exception
	) {
		LogEvent event = this.doActionExceptionEvent();
		if (event.test()) {
			event.log(this.doActionExceptionMessage(
				java_exception));
		}
	}

	public final LogEvent ensLookupFailedEvent() {
		return this.getLogEvent("fatalerror");
	}
	/**
	 * Unlike the info events, this builds an error message with separate problem, impact and
	 * resolution texts, composed eagerly as plain strings.
	 */
	public final LogMessage ensLookupFailedMessage(
		final Throwable java_exception
	) {
		return this.getErrorMessage()
		.setExplanation(this.getErrorExplanation(
			"Failed to look up ENS.\nException was: "+
				LogPolicy.toString(java_exception) + ".",
			"This program must now exit.",
			"Ensure the database is configured correctly."))
		.setField("event","ensLookupFailed")
		.setField("java-exception", java_exception);
	}
	/**
	 * AdminErrorHandler.ensLookupFailed calls this before it shows its own explanation and shuts
	 * down.
	 */
	public final void ensLookupFailed(
		Throwable java_exception
	) {
		LogEvent event = this.ensLookupFailedEvent();
		if (event.test()) {
			event.log(this.ensLookupFailedMessage(
				java_exception));
		}
	}
}

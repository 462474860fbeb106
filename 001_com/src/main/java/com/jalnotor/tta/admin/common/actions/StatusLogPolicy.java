/*
 * Builds and emits the log entries for the admin status action, all through one shared instance
 * created under the "admin/status" category. Each reported situation is a trio of final methods:
 * an event getter that asks the inherited getLogEvent for "moreinfo", a message builder that
 * attaches an explanation and named fields, and a reporting method that builds and logs the
 * message only after the event's test() returns true. Explanations are anonymous objects whose
 * toString assembles the sentence, so the string is put together only when something renders it.
 * The getter and builder are public as well, so a caller can test the event or build the message
 * on its own.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;

import java.util.Date;

import javax.naming.directory.SearchControls;

/**
 * Category handling and log events come from the base LogPolicy; this subclass adds only the
 * status-specific messages.
 */
public class StatusLogPolicy 
	extends
		com.jalnotor.tta.server.log.LogPolicy {

	/**
	 * The single instance, since the constructor is private, so callers reach these methods
	 * through POLICY.
	 */
	public static final StatusLogPolicy POLICY = new StatusLogPolicy();
	/**
	 * Handed to the base constructor as this policy's category.
	 */
	public static final String CATEGORY = "admin/status";

	private StatusLogPolicy () {
		super (CATEGORY);
	}

	public final LogEvent outputtingArrayInfoEvent () {
		// Every event getter in this class passes the same name, "moreinfo", so entries are told
		// apart only by the "event" field set in each message builder.
		return getLogEvent ("moreinfo");
	}

	public final LogMessage outputtingArrayInfoMessage () {
		// The anonymous object defers the sentence until its toString runs; each setField returns
		// the message, which lets the fields be chained.
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				return "Calculating the array members and states.";
			}
		})).setField ("event", "outputtingArrayInfo");
	}

	public final void outputtingArrayInfo () {
		LogEvent logEvent = outputtingArrayInfoEvent ( );
		// Testing first skips building the message and explanation when test() is false; every
		// reporting method here keeps this test-then-log order.
		if (logEvent.test ( )) {
			logEvent.log (outputtingArrayInfoMessage ( ));
		}
	}

	public final LogEvent outputArrayServerNameEvent () {
		return getLogEvent ("moreinfo");
	}

	/**
	 * host is final because the anonymous class reads it; it goes both into the sentence and into
	 * the "host" field.
	 */
	public final LogMessage outputArrayServerNameMessage (final String host) {
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				// Example: if the static toString helper renders "alpha" unchanged, the text is
				// "Found alpha. Working out role and status."
				return "Found "
					+ StatusLogPolicy.toString (host)
					+ ". Working out role and status.";
			}
		})).setField ("event", "outputArrayServerName").setField ("host", host);
	}

	public final void outputArrayServerName (final String host) {
		LogEvent logEvent = outputArrayServerNameEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (outputArrayServerNameMessage (host));
		}
	}

	public final LogEvent outputServerRoleEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage outputServerRoleMessage (
			final String host,
			final String server_role) {
		// Field keys use hyphens where parameter names use underscores, so server_role is stored
		// as "server-role".
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				// Example: host "alpha" and server_role "primary" read as "alpha is a primary
				// server in the array."
				return StatusLogPolicy.toString (host)
					+ " is a "
					+ StatusLogPolicy.toString (server_role)
					+ " server in the array.";
			}
		})).setField ("event", "outputServerRole").setField ("host", host).setField (
				"server-role",
				server_role);
	}

	public final void outputServerRole (
			final String host,
			final String server_role) {
		LogEvent logEvent = outputServerRoleEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (outputServerRoleMessage (host, server_role));
		}
	}

	public final LogEvent outputLongServerStateEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage outputLongServerStateMessage (
			final String host,
			final String server_status,
			final Date time,
			final String security_type) {
		// The explanation spans three lines, split by embedded \n: host and status, start time,
		// then security level; time stays a Date in the "time" field.
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				return StatusLogPolicy.toString (host)
					+ " is "
					+ StatusLogPolicy.toString (server_status)
					+ ".\nStarted at "
					+ StatusLogPolicy.toString (time)
					+ ".\nSecurity level: "
					+ StatusLogPolicy.toString (security_type)
					+ ".";
			}
		})).setField ("event", "outputLongServerState").setField ("host", host).setField (
				"server-status",
				server_status).setField ("time", time).setField (
				"security-type",
				security_type);
	}

	/**
	 * Logs the full state; outputServerStateAndSecurity drops the start time and outputServerState
	 * also drops the security level.
	 */
	public final void outputLongServerState (
			final String host,
			final String server_status,
			final Date time,
			final String security_type) {
		// All four values pass straight through to the builder in the same order.
		LogEvent logEvent = outputLongServerStateEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (
					outputLongServerStateMessage (
							host,
							server_status,
							time,
							security_type));
		}
	}

	public final LogEvent outputServerStateAndSecurityEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage outputServerStateAndSecurityMessage (
			final String host,
			final String server_status,
			final String security_type) {
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				// Example: "alpha", "running" and "ssl" give "alpha is running." followed by
				// "Security level: ssl." on the next line.
				return StatusLogPolicy.toString (host)
					+ " is "
					+ StatusLogPolicy.toString (server_status)
					+ ".\nSecurity level: "
					+ StatusLogPolicy.toString (security_type)
					+ ".";
			}
		})).setField ("event", "outputServerStateAndSecurity").setField (
				"host",
				host).setField ("server-status", server_status).setField (
				"security-type",
				security_type);
	}

	public final void outputServerStateAndSecurity (
			final String host,
			final String server_status,
			final String security_type) {
		LogEvent logEvent = outputServerStateAndSecurityEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (
					outputServerStateAndSecurityMessage (
							host,
							server_status,
							security_type));
		}
	}

	public final LogEvent outputServerStateEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage outputServerStateMessage (
			final String host,
			final String server_status) {
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				// Example: host "alpha" and server_status "running" give "alpha is running."
				return StatusLogPolicy.toString (host)
					+ " is "
					+ StatusLogPolicy.toString (server_status)
					+ ".";
			}
		})).setField ("event", "outputServerState").setField ("host", host).setField (
				"server-status",
				server_status);
	}

	public final void outputServerState (
			final String host,
			final String server_status) {
		LogEvent logEvent = outputServerStateEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (outputServerStateMessage (host, server_status));
		}
	}

	public final LogEvent outputtingWebtopSesisonInfoEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage outputtingWebtopSesisonInfoMessage () {
		// The webtop, emulator and application session messages share one shape: a fixed sentence
		// and an "event" field, with no other data.
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				return "Calculating the number and type of webtop sessions.";
			}
		})).setField ("event", "outputtingWebtopSesisonInfo");
	}

	public final void outputtingWebtopSesisonInfo () {
		LogEvent logEvent = outputtingWebtopSesisonInfoEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (outputtingWebtopSesisonInfoMessage ( ));
		}
	}

	public final LogEvent outputtingEmulatorSessionInfoEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage outputtingEmulatorSessionInfoMessage () {
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				return "Calculating the number and type of emulator sessions.";
			}
		})).setField ("event", "outputtingEmulatorSessionInfo");
	}

	public final void outputtingEmulatorSessionInfo () {
		LogEvent logEvent = outputtingEmulatorSessionInfoEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (outputtingEmulatorSessionInfoMessage ( ));
		}
	}

	public final LogEvent outputtingApplicationSessionInfoEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage outputtingApplicationSessionInfoMessage () {
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				return "Calculating the number and type of application sessions.";
			}
		})).setField ("event", "outputtingApplicationSessionInfo");
	}

	public final void outputtingApplicationSessionInfo () {
		LogEvent logEvent = outputtingApplicationSessionInfoEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (outputtingApplicationSessionInfoMessage ( ));
		}
	};

	public final LogEvent outputSearchParametersEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage outputSearchParametersMessage (
			final String admin_name,
			final String jndi_search_filter,
			final Object[] jndi_filter_args,
			final SearchControls jndi_search_controls) {
		// The filter arguments array and search controls are given to setField as objects, while
		// the sentence uses their toString renderings.
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				// Filter, arguments and controls each start a new line; the filter line carries a
				// trailing space before its line break.
				return "Searching "
					+ StatusLogPolicy.toString (admin_name)
					+ " with:\nFilter: "
					+ StatusLogPolicy.toString (jndi_search_filter)
					+ " \nFilter arguments: "
					+ StatusLogPolicy.toString (jndi_filter_args)
					+ "\nSearch controls: "
					+ StatusLogPolicy.toString (jndi_search_controls);
			}
		})).setField ("event", "outputSearchParameters").setField (
				"admin-name",
				admin_name).setField ("jndi-search-filter", jndi_search_filter).setField (
				"jndi-filter-args",
				jndi_filter_args).setField (
				"jndi-search-controls",
				jndi_search_controls);
	}

	public final void outputSearchParameters (
			final String admin_name,
			final String jndi_search_filter,
			final Object[] jndi_filter_args,
			final SearchControls jndi_search_controls) {
		// Nothing is read from the four parameters unless test() passes, so rendering the search
		// controls is skipped when the event is off.
		LogEvent logEvent = outputSearchParametersEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (
					outputSearchParametersMessage (
							admin_name,
							jndi_search_filter,
							jndi_filter_args,
							jndi_search_controls));
		}
	}

	public final LogEvent outputFailedDuringSearchEvent () {
		return getLogEvent ("moreinfo");
	}

	/**
	 * The Throwable is passed whole under "java-exception", alongside its rendering in the
	 * sentence.
	 */
	public final LogMessage outputFailedDuringSearchMessage (final Throwable java_exception) {
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				return "Failed to complete the search.\nException was: "
					+ StatusLogPolicy.toString (java_exception)
					+ ".";
			}
		})).setField ("event", "outputFailedDuringSearch").setField (
				"java-exception",
				java_exception);
	}

	public final void outputFailedDuringSearch (final Throwable java_exception) {
		LogEvent logEvent = outputFailedDuringSearchEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (outputFailedDuringSearchMessage (java_exception));
		}
	}

	public final LogEvent unableToGetStatusResultEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage unableToGetStatusResultMessage (
			final Throwable java_exception,
			final String host) {
		// The sentence names two possible causes, an older server or an unreachable one, but the
		// fields record only the exception and the host.
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				return "Failed to obtain a status result from server "
					+ StatusLogPolicy.toString (host)
					+ ".\nThe server may be an older version, or may not be contactable.\nException was: "
					+ StatusLogPolicy.toString (java_exception)
					+ ".";
			}
		})).setField ("event", "unableToGetStatusResult").setField (
				"java-exception",
				java_exception).setField ("host", host);
	}

	public final void unableToGetStatusResult (
			final Throwable java_exception,
			final String host) {
		LogEvent logEvent = unableToGetStatusResultEvent ( );
		// The exception comes first in the argument list, reversed from the sentence, which names
		// the host first.
		if (logEvent.test ( )) {
			logEvent.log (unableToGetStatusResultMessage (java_exception, host));
		}
	}

	public final LogEvent unableToSetTimeoutsEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage unableToSetTimeoutsMessage (final Throwable java_exception) {
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				// This method only logs; it applies no timeouts itself.
				return "Could not retrieve user defined timeouts.\nUsing default values.\nException was: "
					+ StatusLogPolicy.toString (java_exception)
					+ ".";
			}
		})).setField ("event", "unableToSetTimeouts").setField (
				"java-exception",
				java_exception);
	}

	public final void unableToSetTimeouts (final Throwable java_exception) {
		LogEvent logEvent = unableToSetTimeoutsEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (unableToSetTimeoutsMessage (java_exception));
		}
	}

	public final LogEvent retrievedStatusResultEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage retrievedStatusResultMessage (final String host) {
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				// The success counterpart of unableToGetStatusResult, with only the host as a
				// field.
				return "Retrieved a status result from server "
					+ StatusLogPolicy.toString (host)
					+ ".";
			}
		})).setField ("event", "retrievedStatusResult").setField ("host", host);
	}

	public final void retrievedStatusResult (final String host) {
		LogEvent logEvent = retrievedStatusResultEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (retrievedStatusResultMessage (host));
		}
	}

	public final LogEvent calculatingSessionTypesEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage calculatingSessionTypesMessage () {
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				return "Working out session types after successful search.";
			}
		})).setField ("event", "calculatingSessionTypes");
	}

	public final void calculatingSessionTypes () {
		LogEvent logEvent = calculatingSessionTypesEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (calculatingSessionTypesMessage ( ));
		}
	}

	public final LogEvent outputConnectionTypeEvent () {
		return getLogEvent ("moreinfo");
	}

	public final LogMessage outputConnectionTypeMessage (
			final String security_type,
			final Integer session_number) {
		// Example: security_type "std" and session_number 3 give "The search found 3 connections
		// of type: std."
		return getMessage ( ).setExplanation (getExplanation (new Object ( ) {
			public String toString () {
				return "The search found "
					+ StatusLogPolicy.toString (session_number)
					+ " connections of type: "
					+ StatusLogPolicy.toString (security_type)
					+ ".";
			}
		})).setField ("event", "outputConnectionType").setField (
				"security-type",
				security_type).setField ("session-number", session_number);
	}

	public final void outputConnectionType (
			final String security_type,
			final Integer session_number) {
		// Dispatches to the Integer builder; the int overloads below funnel here.
		LogEvent logEvent = outputConnectionTypeEvent ( );
		if (logEvent.test ( )) {
			logEvent.log (outputConnectionTypeMessage (security_type, session_number));
		}
	}

	/**
	 * int overload: boxes with Integer.valueOf and delegates to the Integer form, so a primitive
	 * count matches here exactly instead of relying on autoboxing.
	 */
	public final LogMessage outputConnectionTypeMessage (
			final String security_type,
			final int session_number) {
		return outputConnectionTypeMessage (
				security_type,
				Integer.valueOf (session_number));
	}

	public final void outputConnectionType (
			final String security_type,
			final int session_number) {
		// Same boxing as the int message overload, then the Integer reporting method does the test
		// and log.
		outputConnectionType (security_type, Integer.valueOf (session_number));
	}
}

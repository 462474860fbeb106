/*
 * ConnectionLogPolicy is the single log policy for the "server/login" category and covers
 * connection filtering, gateway tokens and connection results. Each event has three methods. The
 * ...Event method picks a LogEvent by level name, and the ...Message method builds a LogMessage
 * with an explanation and structured fields. The plain method tests the event and builds and logs
 * the message only when the test passes, so disabled events cost no message construction. The
 * info, moreinfo and auditinfo events build their text in an anonymous object's toString, so
 * concatenation waits until that method is called. The error events build three eager strings that
 * say what happened, what follows from it and what to do.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.net.InetAddress;

public class ConnectionLogPolicy extends LogPolicy
{
	/**
	 * Private so that POLICY stays the only instance.
	 */
	private ConnectionLogPolicy ()
	{
		super (CATEGORY);
	}
	
	/**
	 * CATEGORY is declared after this line, but as a compile-time constant string it is inlined,
	 * so super(CATEGORY) receives "server/login" rather than null.
	 */
	public static final ConnectionLogPolicy POLICY = new ConnectionLogPolicy ();

	public static final String CATEGORY = "server/login";

	public final LogEvent unknownConnectionErrorEvent ()
	{
		return getLogEvent ("info");
	}

	/**
	 * The user goes through LogPolicy.toString only in the explanation text; the "user" field
	 * stores the raw value, null included.
	 */
	public final LogMessage unknownConnectionErrorMessage (final String user)
	{
		return getMessage ()
			.setExplanation (getExplanation (new Object ()
			{
				public String toString ()
				{
					return
						LogPolicy.toString (user) +
						" connection has been vetoed. The error returned is unknown.";
				}
			}))
			.setField ("event", "unknownConnectionError")
			.setField ("user", user);
	}

	public final void unknownConnectionError (String user)
	{
		LogEvent event = unknownConnectionErrorEvent ();

		if (event.test ())
			event.log (unknownConnectionErrorMessage (user));
	}

	public final LogEvent missingGatewayAlgorithmEvent ()
	{
		return getLogEvent ("info");
	}

	public final LogMessage missingGatewayAlgorithmMessage (final String type)
	{
		return getMessage ()
			.setExplanation (getExplanation (new Object ()
			{
				public String toString ()
				{
					// The message only reports the default; the caller supplies the type actually
					// used.
					return
						"No gateway algorithm configured. \n" +
						"Defaulting to " + LogPolicy.toString (type) + ".  ";
				}
			}))
			.setField ("event", "missingGatewayAlgorithm")
			.setField ("security-type", type);
	}

	public final void missingGatewayAlgorithm (String type)
	{
		LogEvent event = missingGatewayAlgorithmEvent ();

		if (event.test ())
			event.log (missingGatewayAlgorithmMessage (type));
	}

	/**
	 * The per-address filter trace logs at "moreinfo", a different level name from the load and
	 * result events.
	 */
	public final LogEvent ipConnectionFilterEvent ()
	{
		return getLogEvent ("moreinfo");
	}

	/**
	 * The four arguments feed both the sentence and the separate tfn-name, component, ip-address
	 * and ip-filter-action fields, so filters can be searched by any of them.
	 */
	public final LogMessage ipConnectionFilterMessage (final String name,
													   final Object filter,
													   final InetAddress address,
													   final String result)
	{
		return getMessage ()
			.setExplanation (getExplanation (new Object ()
			{
				public String toString ()
				{
					return
						"The connection filter " + LogPolicy.toString (filter) + " for " + LogPolicy.toString (name) +
						" \ngiven address " + LogPolicy.toString (address) + " yields " + LogPolicy.toString (result) + ".";
				}
			}))
			.setField ("event", "ipConnectionFilter")
			.setField ("tfn-name", name)
			.setField ("component", filter)
			.setField ("ip-address", address)
			.setField ("ip-filter-action", result);
	}

	public final void ipConnectionFilter (String name, Object filter, InetAddress address, String result)
	{
		LogEvent event = ipConnectionFilterEvent ();

		if (event.test ())
			event.log (ipConnectionFilterMessage (name, filter, address, result));
	}

	public final LogEvent filterLoadedEvent ()
	{
		return getLogEvent ("moreinfo");
	}

	public final LogMessage filterLoadedMessage (final Object filter, final Object component)
	{
		return getMessage ()
			.setExplanation (getExplanation (new Object ()
			{
				public String toString ()
				{
					return
						"Loaded " + LogPolicy.toString (filter) + "\n" +
						"for filtering connections for\n" +
						LogPolicy.toString (component) + ".";
				}
			}))
			.setField ("event", "filterLoaded")
			.setField ("component", new Object [] { filter, component });
	}

	public final void filterLoaded (Object filter, Object component)
	{
		LogEvent event = filterLoadedEvent ();

		if (event.test ())
			event.log (filterLoadedMessage (filter, component));
	}

	/**
	 * The four connectionResult events share the "auditinfo" level and the keyword field
	 * "connectionFailure", so one keyword finds them all; only the event name and explanation tell
	 * them apart.
	 */
	public final LogEvent connectionResultReconnectEvent ()
	{
		return getLogEvent ("auditinfo");
	}

	public final LogMessage connectionResultReconnectMessage (final String user)
	{
		return getMessage ()
			.setExplanation (getExplanation (new Object ()
			{
				public String toString ()
				{
					// Reconnect and Upgrade differ only in direction: here the client should drop
					// from secure to standard, while Upgrade asks the opposite.
					return
						"Connection attempt for " + LogPolicy.toString (user) + ".\n" +
						"The server has requested that the client reconnect on a different port.\n" +
						"Probable cause: the client was using a secure connection and needs\n" +
						"only a standard connection.";
				}
			}))
			.setField ("event", "connectionResultReconnect")
			.setField ("user", user)
			.setField ("keyword", "connectionFailure");
	}

	public final void connectionResultReconnect (String user)
	{
		LogEvent event = connectionResultReconnectEvent ();

		if (event.test ())
			event.log (connectionResultReconnectMessage (user));
	}

	public final LogEvent connectionResultRejectedEvent ()
	{
		return getLogEvent ("auditinfo");
	}

	public final LogMessage connectionResultRejectedMessage (final String user)
	{
		return getMessage ()
			.setExplanation (getExplanation (new Object ()
			{
				public String toString ()
				{
					return
						"Connection attempt for " + LogPolicy.toString (user) + ".\n" +
						"The server has rejected the client.\n" +
						"Probable cause: connection filter configuration error.";
				}
			}))
			.setField ("event", "connectionResultRejected")
			.setField ("user", user)
			.setField ("keyword", "connectionFailure");
	}

	public final void connectionResultRejected (String user)
	{
		LogEvent event = connectionResultRejectedEvent ();

		if (event.test ())
			event.log (connectionResultRejectedMessage (user));
	}

	public final LogEvent connectionResultUpgradeEvent ()
	{
		return getLogEvent ("auditinfo");
	}

	public final LogMessage connectionResultUpgradeMessage (final String user)
	{
		return getMessage ()
			.setExplanation (getExplanation (new Object ()
			{
				public String toString ()
				{
					return
						"Connection attempt for " + LogPolicy.toString (user) + ".\n" +
						"The server has requested that the client reconnect on a different port.\n" +
						"Probable cause: the client was using a standard connection and needs\n" +
						"only a secure connection.";
				}
			}))
			.setField ("event", "connectionResultUpgrade")
			.setField ("user", user)
			.setField ("keyword", "connectionFailure");
	}

	public final void connectionResultUpgrade (String user)
	{
		LogEvent event = connectionResultUpgradeEvent ();

		if (event.test ())
			event.log (connectionResultUpgradeMessage (user));
	}

	public final LogEvent connectionResultUnknownEvent ()
	{
		return getLogEvent ("auditinfo");
	}

	public final LogMessage connectionResultUnknownMessage (final String user)
	{
		return getMessage ()
			.setExplanation (getExplanation (new Object ()
			{
				public String toString ()
				{
					return
						"Connection attempt for " + LogPolicy.toString (user) + ".\n" +
						"Connection failed: unable to process unexpected connection result.";
				}
			}))
			.setField ("event", "connectionResultUnknown")
			.setField ("user", user)
			.setField ("keyword", "connectionFailure");
	}

	public final void connectionResultUnknown (String user)
	{
		LogEvent event = connectionResultUnknownEvent ();

		if (event.test ())
			event.log (connectionResultUnknownMessage (user));
	}

	public final LogEvent connectionFilterErrorEvent ()
	{
		return getLogEvent ("error");
	}

	public final LogMessage connectionFilterErrorMessage (final Object filter,
														  final Throwable error)
	{
		// The unqualified toString(filter) and toString(error) calls take one argument, so they
		// resolve to LogPolicy's static toString, not Object.toString.
		return getErrorMessage ()
			.setExplanation (getErrorExplanation
							 (
							  "The connection filter " + toString (filter) + " encountered an error.\n" +
							  "Exception was: " + toString (error),

							  "There may be a problem with the configuration of Secure Global Desktop or your \n" +
							  "environment.",

							  "Report the problem to Support."
							 ))
			.setField ("event", "connectionFilterError")
			.setField ("component", filter)
			.setField ("java-exception", error);
	}

	public final void connectionFilterError (Object filter, Throwable error)
	{
		LogEvent event = connectionFilterErrorEvent ();

		if (event.test ())
			event.log (connectionFilterErrorMessage (filter, error));
	}

	public final LogEvent filterNotLoadedEvent ()
	{
		return getLogEvent ("error");
	}

	public final LogMessage filterNotLoadedMessage (final String name,
													 final Throwable error)
	{
		return getErrorMessage ()
			.setExplanation
			(getErrorExplanation
			 (
			  "Failed to load " + toString (name) + ".\n" +
			  "Exception was: " + toString (error) + ".",

			  "Users may not be able to log in to Secure Global Desktop.",

			  "Check that all connection filters are correctly configured."
			 ))
			.setField ("event", "filterNotLoaded")
			.setField ("tfn-name", name)
			.setField ("java-exception", error);
	}

	public final void filterNotLoaded (String name, Throwable error)
	{
		LogEvent event = filterNotLoadedEvent ();

		if (event.test ())
			event.log (filterNotLoadedMessage (name, error));
	}
	
	public final LogEvent gatewayTokenErrorEvent ()
	{
		return getLogEvent ("error");
	}

	public final LogMessage gatewayTokenErrorMessage (final Throwable error)
	{
		return getErrorMessage ()
			.setExplanation (getErrorExplanation
							 (
							 "Failed to generate an SGD gateway token.\n" +
							 "Exception was: " + toString (error),

							 "Connections via the SGD gateway will fail.",

							 "Report the problem to Support."
							 ))
			.setField ("event", "gatewayTokenError")
			.setField ("java-exception", error);
	}

	public final void gatewayTokenError (Throwable error)
	{
		LogEvent event = gatewayTokenErrorEvent ();

		if (event.test ())
			event.log (gatewayTokenErrorMessage (error));
	}

	/**
	 * Takes no arguments; the message carries only its event field.
	 */
	public final LogEvent legacyAlgorithmsNotPermittedEvent ()
	{
		return getLogEvent ("error");
	}

	public final LogMessage legacyAlgorithmsNotPermittedMessage ()
	{
		return getErrorMessage ()
			.setExplanation (getErrorExplanation
							 (
							 "Legacy gateway token algorithms are not supported.",

							 "Connections via the SGD gateway will fail.",
   
							 "To permit legacy algorithms, modify the server's configuration. "
							 ))
			.setField ("event", "legacyAlgorithmsNotPermitted");
	}

	public final void legacyAlgorithmsNotPermitted ()
	{
		LogEvent event = legacyAlgorithmsNotPermittedEvent ();

		if (event.test ())
			event.log (legacyAlgorithmsNotPermittedMessage ());
	}


}

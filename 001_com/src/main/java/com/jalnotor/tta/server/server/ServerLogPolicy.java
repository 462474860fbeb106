/*
 * Defines the server subsystem's log events on one shared policy object, POLICY, whose category is
 * "server/server". Each event is a triple of methods. An ...Event method passes a level name to
 * the inherited getLogEvent. A ...Message method builds a LogMessage with an explanation and named
 * fields. A void method fetches the event, calls test(), and builds and logs the message only when
 * that passes. Informational events put their text inside an anonymous object's toString, while
 * error events pass three ready-made strings to getErrorExplanation; overloads taking int instead
 * of Integer box with Integer.valueOf and delegate to the all-Integer form.
 */
package com.jalnotor.tta.server.server;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.net.InetAddress;

import javax.naming.Name;

/**
 *  This class defines the Log Policy for the server subsystem.
 */
public class ServerLogPolicy
extends LogPolicy {

	// =========================================================== Variables ===

	public static final ServerLogPolicy POLICY = new ServerLogPolicy();
	/**
	 * CATEGORY is a compile-time constant, so its value is inlined and already in place when the
	 * POLICY initialiser above runs the constructor. If it were computed at run time, the
	 * constructor would see null, because POLICY is initialised first.
	 */
	public static final String CATEGORY = "server/server";

	// =========================================================== Code ========

	private ServerLogPolicy() {
		// The constructor is private, so callers reach these events only through the shared POLICY
		// instance; the category string goes to the LogPolicy constructor.
		super(CATEGORY);
	}

	/**
	 * Uses the "info" level; securityServicesStart asks this event whether it passes test() before
	 * building any message.
	 */
	public final LogEvent securityServicesStartEvent() {
		return getLogEvent("info");
	}

	/**
	 * The explanation text lives in an anonymous object's toString, so the concatenation runs only
	 * when something calls toString on that object. No data fields are set beyond the event name.
	 */
	public final LogMessage securityServicesStartMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() { public String toString() { return
				"Starting security services."; }}))
			.setField("event", "securityServicesStart");
	}

	/**
	 * Callers normally use this entry point. The message and the objects behind it are built only
	 * when test() passes, so a disabled event costs just the getLogEvent call and the test.
	 */
	public final void securityServicesStart() {
		LogEvent event = securityServicesStartEvent();
		if (event.test()) {
			event.log(securityServicesStartMessage());
		}
	}

	/**
	 * Uses the "auditinfo" level, which only this event and serverStopEvent use in this class.
	 */
	public final LogEvent serverStartEvent() {
		return getLogEvent("auditinfo");
	}

	/**
	 * Besides the event field, this sets a keyword field with the same value. serverStopMessage
	 * does the same, and no other message here sets keyword.
	 */
	public final LogMessage serverStartMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() { public String toString() { return
				"The server has started."; }}))
			.setField("event", "serverStart")
			.setField("keyword", "serverStart");
	}

	public final void serverStart() {
		LogEvent event = serverStartEvent();
		if (event.test()) {
			event.log(serverStartMessage());
		}
	}

	/**
	 * Shares the auditinfo level with serverStartEvent.
	 */
	public final LogEvent serverStopEvent() {
		return getLogEvent("auditinfo");
	}

	/**
	 * The parameter is final because the anonymous class captures it for its toString. Inside that
	 * class an unqualified toString(x) would resolve against the anonymous class's own
	 * zero-argument toString and fail to compile, hence the explicit LogPolicy.toString. The raw
	 * string is also stored under external-info, apart from the formatted explanation.
	 */
	public final LogMessage serverStopMessage(final String external_info) {
		return getMessage()
			.setExplanation(getExplanation(new Object() { public String toString() { return
				"The server has received a signal to stop. Reason:\n" + LogPolicy.toString(external_info); }}))
			.setField("event", "serverStop")
			.setField("external-info", external_info)
			.setField("keyword", "serverStop");
	}

	/**
	 * external_info passes through unchanged; the message is built only if the auditinfo event
	 * passes test().
	 */
	public final void serverStop(final String external_info) {
		LogEvent event = serverStopEvent();
		if (event.test()) {
			event.log(serverStopMessage(external_info));
		}
	}

	/**
	 * Pairs with passcacheChangeErrorEvent below, which reports a failed change of the same key at
	 * the "error" level.
	 */
	public final LogEvent passcacheChangeEvent() {
		return getLogEvent("info");
	}

	public final LogMessage passcacheChangeMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() { public String toString() { return
				"Changing the password cache encryption key."; }}))
			.setField("event", "passcacheChange");
	}

	public final void passcacheChange() {
		LogEvent event = passcacheChangeEvent();
		if (event.test()) {
			event.log(passcacheChangeMessage());
		}
	}

	/**
	 * Kept as a separate event name from peerConnectionAccept, so the SSL and plain peer
	 * connections can be told apart by the event field.
	 */
	public final LogEvent sslPeerConnectionAcceptEvent() {
		return getLogEvent("info");
	}

	/**
	 * Stores the InetAddress object itself under ip-address, while the explanation holds its
	 * LogPolicy.toString rendering; peerConnectionAcceptMessage uses the same layout with
	 * different wording.
	 */
	public final LogMessage sslPeerConnectionAcceptMessage(final InetAddress ip_address) {
		return getMessage()
			.setExplanation(getExplanation(new Object() { public String toString() { return
				"Accepting a peer SSL connection from " + LogPolicy.toString(ip_address) + "."; }}))
			.setField("event", "sslPeerConnectionAccept")
			.setField("ip-address", ip_address);
	}

	public final void sslPeerConnectionAccept(final InetAddress ip_address) {
		LogEvent event = sslPeerConnectionAcceptEvent();
		if (event.test()) {
			event.log(sslPeerConnectionAcceptMessage(ip_address));
		}
	}

	public final LogEvent peerConnectionAcceptEvent() {
		return getLogEvent("info");
	}

	public final LogMessage peerConnectionAcceptMessage(final InetAddress ip_address) {
		return getMessage()
			.setExplanation(getExplanation(new Object() { public String toString() { return
				"The JServer has accepted a connection on its peer port from " + LogPolicy.toString(ip_address) + "."; }}))
			.setField("event", "peerConnectionAccept")
			.setField("ip-address", ip_address);
	}

	public final void peerConnectionAccept(final InetAddress ip_address) {
		LogEvent event = peerConnectionAcceptEvent();
		if (event.test()) {
			event.log(peerConnectionAcceptMessage(ip_address));
		}
	}

	/**
	 * This is the only event here at the "warningerror" level. It still uses the error builders,
	 * so its explanation carries problem, effect and action texts.
	 */
	public final LogEvent fewConnectionWorkersLeftEvent() {
		return getLogEvent("warningerror");
	}

	/**
	 * Worked example: total 50, busy 48, free 2 gives the problem text "Only 2 connection workers
	 * available, of" followed by a line break and "50 connection workers.", and the worker-count
	 * field holds [50, 48, 2]. The busy count appears only in that field, and nothing here
	 * requires busy plus free to equal total. The text is concatenated at once with the LogPolicy
	 * toString helper, so no anonymous class or final capture is involved.
	 */
	public final LogMessage fewConnectionWorkersLeftMessage(final Integer worker_count__total, final Integer worker_count__busy, final Integer worker_count__free) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"Only " + toString(worker_count__free) + " connection workers available, of \n" +
					toString(worker_count__total) + " connection workers.",
				"You are reaching the limit for the number of connected clients of the \n" +
					"current configuration of this Lorranix server.  New clients will be \n" +
					"unable to connect or log in to this Lorranix server.",
				"Increase the number of connection workers available and restart, or \n" +
					"consider adding more servers to the Lorranix array."))
			.setField("event", "fewConnectionWorkersLeft")
			.setField("worker-count", new Integer[] {worker_count__total, worker_count__busy, worker_count__free});
	}

	/**
	 * Every boxed fewConnectionWorkersLeft overload below ends up calling this all-Integer form,
	 * so the level test happens in one place whichever overload the caller picks.
	 */
	public final void fewConnectionWorkersLeft(final Integer worker_count__total, final Integer worker_count__busy, final Integer worker_count__free) {
		LogEvent event = fewConnectionWorkersLeftEvent();
		if (event.test()) {
			event.log(fewConnectionWorkersLeftMessage(worker_count__total, worker_count__busy, worker_count__free));
		}
	}

    /**
     * The overloads from here accept int for some of the three counts in several combinations.
     * Each boxes its int arguments with Integer.valueOf and delegates to the all-Integer method
     * with the same return type, keeping the argument order total, busy, free.
     */
    public final LogMessage fewConnectionWorkersLeftMessage(final Integer worker_count__total, final int worker_count__busy, final Integer worker_count__free) {
        return fewConnectionWorkersLeftMessage(worker_count__total, Integer.valueOf(worker_count__busy), worker_count__free);
    }

    public final LogMessage fewConnectionWorkersLeftMessage(final Integer worker_count__total, final int worker_count__busy, final int worker_count__free) {
        return fewConnectionWorkersLeftMessage(worker_count__total, Integer.valueOf(worker_count__busy), Integer.valueOf(worker_count__free));
    }

    /**
     * The void overloads mirror the message overloads and end in the all-Integer
     * fewConnectionWorkersLeft, which performs the test before any message is built.
     */
    public final void fewConnectionWorkersLeft(final Integer worker_count__total, final int worker_count__busy, final Integer worker_count__free) {
        fewConnectionWorkersLeft(worker_count__total, Integer.valueOf(worker_count__busy), worker_count__free);
    }

    public final void fewConnectionWorkersLeft(final Integer worker_count__total, final int worker_count__busy, final int worker_count__free) {
        fewConnectionWorkersLeft(worker_count__total, Integer.valueOf(worker_count__busy), Integer.valueOf(worker_count__free));
    }

    /**
     * These variants take an int total. Integer.valueOf never yields null, so only counts passed
     * as Integer can reach the message as null.
     */
    public final LogMessage fewConnectionWorkersLeftMessage(final int worker_count__total, final Integer worker_count__busy, final Integer worker_count__free) {
        return fewConnectionWorkersLeftMessage(Integer.valueOf(worker_count__total), worker_count__busy, worker_count__free);
    }

    public final LogMessage fewConnectionWorkersLeftMessage(final int worker_count__total, final int worker_count__busy, final Integer worker_count__free) {
        return fewConnectionWorkersLeftMessage(Integer.valueOf(worker_count__total), Integer.valueOf(worker_count__busy), worker_count__free);
    }

    public final LogMessage fewConnectionWorkersLeftMessage(final int worker_count__total, final int worker_count__busy, final int worker_count__free) {
        return fewConnectionWorkersLeftMessage(Integer.valueOf(worker_count__total), Integer.valueOf(worker_count__busy), Integer.valueOf(worker_count__free));
    }

    public final void fewConnectionWorkersLeft(final int worker_count__total, final Integer worker_count__busy, final Integer worker_count__free) {
        fewConnectionWorkersLeft(Integer.valueOf(worker_count__total), worker_count__busy, worker_count__free);
    }

    public final void fewConnectionWorkersLeft(final int worker_count__total, final int worker_count__busy, final Integer worker_count__free) {
        fewConnectionWorkersLeft(Integer.valueOf(worker_count__total), Integer.valueOf(worker_count__busy), worker_count__free);
    }

    public final void fewConnectionWorkersLeft(final int worker_count__total, final int worker_count__busy, final int worker_count__free) {
        fewConnectionWorkersLeft(Integer.valueOf(worker_count__total), Integer.valueOf(worker_count__busy), Integer.valueOf(worker_count__free));
    }

    /**
     * Takes Integer total and busy with an int free count, and delegates like the others.
     */
    public final LogMessage fewConnectionWorkersLeftMessage(final Integer worker_count__total, final Integer worker_count__busy, final int worker_count__free) {
        return fewConnectionWorkersLeftMessage(worker_count__total, worker_count__busy, Integer.valueOf(worker_count__free));
    }

    public final void fewConnectionWorkersLeft(final Integer worker_count__total, final Integer worker_count__busy, final int worker_count__free) {
        fewConnectionWorkersLeft(worker_count__total, worker_count__busy, Integer.valueOf(worker_count__free));
    }

	/**
	 * Uses the "error" level. Every method here that calls getErrorMessage belongs to an error,
	 * warningerror or fatalerror event, while the info and auditinfo events use getMessage.
	 */
	public final LogEvent unableToObtainKeystoreKeyEvent() {
		return getLogEvent("error");
	}

	/**
	 * The three getErrorExplanation arguments are, in order, the problem, its effect and the
	 * suggested action. The exception is rendered into the problem text and also stored as the
	 * Throwable under java-exception, a pairing most exception-carrying error messages below
	 * repeat.
	 */
	public final LogMessage unableToObtainKeystoreKeyMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
                "The server failed to obtain the key necessary to access its keystore due to exception: " + toString(java_exception), 
                "If are using peer ssl or ldaps then the server then they are likely\n" +
				"to fail.",
				"Check the keystore key file exists and has suitable permissions."))
			.setField("event", "unableToObtainKeystoreKey")
			.setField("java-exception", java_exception);
	}

	public final void unableToObtainKeystoreKey(final Throwable java_exception) {
		LogEvent event = unableToObtainKeystoreKeyEvent();
		if (event.test()) {
			event.log(unableToObtainKeystoreKeyMessage(java_exception));
		}
	}

	/**
	 * Uses the "error" level. The effect text says a new socket will be created;
	 * fatalServerSocketError below says the server will exit, so the method chosen should match
	 * what the caller then does.
	 */
	public final LogEvent unexpectedServerSocketErrorEvent() {
		return getLogEvent("error");
	}

	public final LogMessage unexpectedServerSocketErrorMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"A server socket accepting connections has encountered an unexpected error.\n" +
				"The Exception was: " + toString(java_exception) + ".",
				"The server will attempt to create a new socket to handle new connections.",
				"If this happens frequently it may indicate a problem with resources on the server."))
			.setField("event", "unexpectedServerSocketError")
			.setField("java-exception", java_exception);
	}

	public final void unexpectedServerSocketError(final Throwable java_exception) {
		LogEvent event = unexpectedServerSocketErrorEvent();
		if (event.test()) {
			event.log(unexpectedServerSocketErrorMessage(java_exception));
		}
	}

	public final LogEvent unexpectedExceptionInClientHandlerEvent() {
		return getLogEvent("error");
	}

	/**
	 * Covers any failure while serving a client; the effect text allows for both an incomplete
	 * request and a dropped client.
	 */
	public final LogMessage unexpectedExceptionInClientHandlerMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"Failed to process a client request or connection.\n" +
				"Exception was: " + toString(java_exception) + ".",
				"A request may not have been completed, or a client may have been \n" +
				"disconnected.",
				"Check the logs for details of the problem."))
			.setField("event", "unexpectedExceptionInClientHandler")
			.setField("java-exception", java_exception);
	}

	public final void unexpectedExceptionInClientHandler(final Throwable java_exception) {
		LogEvent event = unexpectedExceptionInClientHandlerEvent();
		if (event.test()) {
			event.log(unexpectedExceptionInClientHandlerMessage(java_exception));
		}
	}

	/**
	 * Uses the "info" level even though the event carries an exception, so it uses the non-error
	 * builders and a single explanation text instead of problem, effect and action.
	 */
	public final LogEvent failedToInitialiseConnectionEvent() {
		return getLogEvent("info");
	}

	/**
	 * Arguments come in the order exception, remote address, local address, remote port, local
	 * port, but the text reads remote address, colon, remote port, "->", local address, colon,
	 * local port, then the exception. The ip-address and ip-port fields are two-element arrays
	 * with the remote value at index 0 and the local value at index 1. Because both ports are
	 * Integer, swapping them at a call site still compiles.
	 */
	public final LogMessage failedToInitialiseConnectionMessage(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final Integer ip_port__remote, final Integer ip_port__local) {
		return getMessage()
			.setExplanation(getExplanation(new Object() { public String toString() { return
				"Failed to initialise connection: \n" + LogPolicy.toString(ip_address__remote) + ":" +
				LogPolicy.toString(ip_port__remote) + "->" +
				LogPolicy.toString(ip_address__local) + ":" +
				LogPolicy.toString(ip_port__local) + "\n\n" +
				"The exception was: " + LogPolicy.toString(java_exception); }}))
			.setField("event", "failedToInitialiseConnection")
			.setField("java-exception", java_exception)
			.setField("ip-address", new InetAddress[] {ip_address__remote, ip_address__local})
			.setField("ip-port", new Integer[] {ip_port__remote, ip_port__local});
	}

	public final void failedToInitialiseConnection(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final Integer ip_port__remote, final Integer ip_port__local) {
		LogEvent event = failedToInitialiseConnectionEvent();
		if (event.test()) {
			event.log(failedToInitialiseConnectionMessage(java_exception, ip_address__remote, ip_address__local, ip_port__remote, ip_port__local));
		}
	}

    /**
     * The int-port overloads box with Integer.valueOf and delegate to the all-Integer forms, the
     * same pattern the worker-count overloads use.
     */
    public final LogMessage failedToInitialiseConnectionMessage(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final int ip_port__remote, final Integer ip_port__local) {
        return failedToInitialiseConnectionMessage(java_exception, ip_address__remote, ip_address__local, Integer.valueOf(ip_port__remote), ip_port__local);
    }

    public final LogMessage failedToInitialiseConnectionMessage(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final int ip_port__remote, final int ip_port__local) {
        return failedToInitialiseConnectionMessage(java_exception, ip_address__remote, ip_address__local, Integer.valueOf(ip_port__remote), Integer.valueOf(ip_port__local));
    }

    public final void failedToInitialiseConnection(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final int ip_port__remote, final Integer ip_port__local) {
        failedToInitialiseConnection(java_exception, ip_address__remote, ip_address__local, Integer.valueOf(ip_port__remote), ip_port__local);
    }

    public final void failedToInitialiseConnection(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final int ip_port__remote, final int ip_port__local) {
        failedToInitialiseConnection(java_exception, ip_address__remote, ip_address__local, Integer.valueOf(ip_port__remote), Integer.valueOf(ip_port__local));
    }

    public final LogMessage failedToInitialiseConnectionMessage(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final Integer ip_port__remote, final int ip_port__local) {
        return failedToInitialiseConnectionMessage(java_exception, ip_address__remote, ip_address__local, ip_port__remote, Integer.valueOf(ip_port__local));
    }

    public final void failedToInitialiseConnection(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final Integer ip_port__remote, final int ip_port__local) {
        failedToInitialiseConnection(java_exception, ip_address__remote, ip_address__local, ip_port__remote, Integer.valueOf(ip_port__local));
    }

	public final LogEvent failedToInitialiseConnectionNoSocketEvent() {
		return getLogEvent("info");
	}

	/**
	 * This message records only the exception, with no ip-address or ip-port fields, matching its
	 * text about missing socket information.
	 */
	public final LogMessage failedToInitialiseConnectionNoSocketMessage(final Throwable java_exception) {
		return getMessage()
			.setExplanation(getExplanation(new Object() { public String toString() { return
				"Failed to initialise connection. There is no socket information \n" +
				"available.\n\n" +
				"The exception was: " + LogPolicy.toString(java_exception); }}))
			.setField("event", "failedToInitialiseConnectionNoSocket")
			.setField("java-exception", java_exception);
	}

	public final void failedToInitialiseConnectionNoSocket(final Throwable java_exception) {
		LogEvent event = failedToInitialiseConnectionNoSocketEvent();
		if (event.test()) {
			event.log(failedToInitialiseConnectionNoSocketMessage(java_exception));
		}
	}

	public final LogEvent failedToCloseConnectionEvent() {
		return getLogEvent("info");
	}

	/**
	 * Same layout and two-element field arrays as failedToInitialiseConnectionMessage, index 0
	 * remote and index 1 local, with a different opening line and event name.
	 */
	public final LogMessage failedToCloseConnectionMessage(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final Integer ip_port__remote, final Integer ip_port__local) {
		return getMessage()
			.setExplanation(getExplanation(new Object() { public String toString() { return
				"Failed to close connection:\n" + LogPolicy.toString(ip_address__remote) + ":" +
				LogPolicy.toString(ip_port__remote) + "->" +
				LogPolicy.toString(ip_address__local) + ":" +
				LogPolicy.toString(ip_port__local) + "\n\n" +
				"The exception was: " + LogPolicy.toString(java_exception); }}))
			.setField("event", "failedToCloseConnection")
			.setField("java-exception", java_exception)
			.setField("ip-address", new InetAddress[] {ip_address__remote, ip_address__local})
			.setField("ip-port", new Integer[] {ip_port__remote, ip_port__local});
	}

	public final void failedToCloseConnection(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final Integer ip_port__remote, final Integer ip_port__local) {
		LogEvent event = failedToCloseConnectionEvent();
		if (event.test()) {
			event.log(failedToCloseConnectionMessage(java_exception, ip_address__remote, ip_address__local, ip_port__remote, ip_port__local));
		}
	}

    /**
     * These boxing overloads delegate to the all-Integer failedToCloseConnection forms in the same
     * way as the initialise-connection ones.
     */
    public final LogMessage failedToCloseConnectionMessage(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final int ip_port__remote, final Integer ip_port__local) {
        return failedToCloseConnectionMessage(java_exception, ip_address__remote, ip_address__local, Integer.valueOf(ip_port__remote), ip_port__local);
    }

    public final LogMessage failedToCloseConnectionMessage(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final int ip_port__remote, final int ip_port__local) {
        return failedToCloseConnectionMessage(java_exception, ip_address__remote, ip_address__local, Integer.valueOf(ip_port__remote), Integer.valueOf(ip_port__local));
    }

    public final void failedToCloseConnection(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final int ip_port__remote, final Integer ip_port__local) {
        failedToCloseConnection(java_exception, ip_address__remote, ip_address__local, Integer.valueOf(ip_port__remote), ip_port__local);
    }

    public final void failedToCloseConnection(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final int ip_port__remote, final int ip_port__local) {
        failedToCloseConnection(java_exception, ip_address__remote, ip_address__local, Integer.valueOf(ip_port__remote), Integer.valueOf(ip_port__local));
    }

    public final LogMessage failedToCloseConnectionMessage(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final Integer ip_port__remote, final int ip_port__local) {
        return failedToCloseConnectionMessage(java_exception, ip_address__remote, ip_address__local, ip_port__remote, Integer.valueOf(ip_port__local));
    }

    public final void failedToCloseConnection(final Throwable java_exception, final InetAddress ip_address__remote, final InetAddress ip_address__local, final Integer ip_port__remote, final int ip_port__local) {
        failedToCloseConnection(java_exception, ip_address__remote, ip_address__local, ip_port__remote, Integer.valueOf(ip_port__local));
    }

	public final LogEvent passcacheChangeErrorEvent() {
		return getLogEvent("error");
	}

	/**
	 * The effect text says the cache is cleared but the key stays. In noConfigErrorMessage neither
	 * happens, and attModifyErrorMessage also clears the cache.
	 */
	public final LogMessage passcacheChangeErrorMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"Failed to change the password cache encryption key.\n" +
				"Exception was: " + toString(java_exception) + ".",
				"The password cache will be cleared, but the encryption key will not change.",
				"Check the integrity of the server configuration."))
			.setField("event", "passcacheChangeError")
			.setField("java-exception", java_exception);
	}

	public final void passcacheChangeError(final Throwable java_exception) {
		LogEvent event = passcacheChangeErrorEvent();
		if (event.test()) {
			event.log(passcacheChangeErrorMessage(java_exception));
		}
	}

	public final LogEvent noPasscacheErrorEvent() {
		return getLogEvent("error");
	}

	/**
	 * name__tfn appears twice in the text, in the problem and in the suggested action, and is
	 * stored unchanged under tfn-name alongside the exception.
	 */
	public final LogMessage noPasscacheErrorMessage(final String name__tfn, final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"Couldn't find the password cache JNDI DirContext at " + toString(name__tfn) + ".\n" +
				"Exception was: " + toString(java_exception) + ".",
				"The password cache key will not change. Application launches may be affected.",
				"Check that " + toString(name__tfn) + " is the correct location of the password cache.\n" +
				"Check that the password cache exists."))
			.setField("event", "noPasscacheError")
			.setField("tfn-name", name__tfn)
			.setField("java-exception", java_exception);
	}

	public final void noPasscacheError(final String name__tfn, final Throwable java_exception) {
		LogEvent event = noPasscacheErrorEvent();
		if (event.test()) {
			event.log(noPasscacheErrorMessage(name__tfn, java_exception));
		}
	}

	public final LogEvent noUnbindErrorEvent() {
		return getLogEvent("error");
	}

	/**
	 * The exception is stored under java-exception but, unlike in noPasscacheErrorMessage, it is
	 * not rendered into the text.
	 */
	public final LogMessage noUnbindErrorMessage(final String name__tfn, final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"Could not unbind the password cache entry at " + toString(name__tfn) + ".",
				"This password cache entry will have no effect once the password cache\n" +
				"encryption key has changed.",
				"Remove the entry by hand."))
			.setField("event", "noUnbindError")
			.setField("tfn-name", name__tfn)
			.setField("java-exception", java_exception);
	}

	public final void noUnbindError(final String name__tfn, final Throwable java_exception) {
		LogEvent event = noUnbindErrorEvent();
		if (event.test()) {
			event.log(noUnbindErrorMessage(name__tfn, java_exception));
		}
	}

	public final LogEvent noConfigErrorEvent() {
		return getLogEvent("error");
	}

	/**
	 * The exception goes into both the problem text and the java-exception field; the effect text
	 * says neither the key nor the cache changes.
	 */
	public final LogMessage noConfigErrorMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"Failed to retrieve server configuration while trying to change the\n" +
				"password cache encryption key.\n" +
				"Exception was: " + toString(java_exception) + ".",
				"The encryption key will not change, and the cache will not be cleared.",
				"Check the integrity of the server configuration."))
			.setField("event", "noConfigError")
			.setField("java-exception", java_exception);
	}

	public final void noConfigError(final Throwable java_exception) {
		LogEvent event = noConfigErrorEvent();
		if (event.test()) {
			event.log(noConfigErrorMessage(java_exception));
		}
	}

	public final LogEvent attModifyErrorEvent() {
		return getLogEvent("error");
	}

	/**
	 * The problem text is fixed; the exception is kept only in the java-exception field.
	 */
	public final LogMessage attModifyErrorMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"Failed to modify the password cache encryption key attribute\n" +
				"lorranix-config-passcache-cryptkey.",
				"The encryption key will not change, but the cache will be cleared.",
				"Check the integrity of the passwdcachekey.properties file."))
			.setField("event", "attModifyError")
			.setField("java-exception", java_exception);
	}

	public final void attModifyError(final Throwable java_exception) {
		LogEvent event = attModifyErrorEvent();
		if (event.test()) {
			event.log(attModifyErrorMessage(java_exception));
		}
	}

	public final LogEvent filenameMapCollisionErrorEvent() {
		return getLogEvent("error");
	}

	/**
	 * The javax.naming.Name is rendered into the problem text and stored whole under jndi-name.
	 */
	public final LogMessage filenameMapCollisionErrorMessage(final Name jndi_name) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"There was a digest collision when attempting to shorten the filename in\n" +
				"order to store the JNDI namespace: " + toString(jndi_name),
				"Cannot store the given namespace.",
				"Report the problem to Support."))
			.setField("event", "filenameMapCollisionError")
			.setField("jndi-name", jndi_name);
	}

	public final void filenameMapCollisionError(final Name jndi_name) {
		LogEvent event = filenameMapCollisionErrorEvent();
		if (event.test()) {
			event.log(filenameMapCollisionErrorMessage(jndi_name));
		}
	}

	public final LogEvent filenameMapUnavailableAlgorithmErrorEvent() {
		return getLogEvent("error");
	}

	/**
	 * Shares its effect and action texts with filenameMapCollisionErrorMessage, so the two differ
	 * only in the problem text and the event name.
	 */
	public final LogMessage filenameMapUnavailableAlgorithmErrorMessage(final Name jndi_name) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"The system does not support the digest algorithm required to shorten the\n" +
				"filename in order to store the JNDI namespace: " + toString(jndi_name),
				"Cannot store the given namespace.",
				"Report the problem to Support."))
			.setField("event", "filenameMapUnavailableAlgorithmError")
			.setField("jndi-name", jndi_name);
	}

	public final void filenameMapUnavailableAlgorithmError(final Name jndi_name) {
		LogEvent event = filenameMapUnavailableAlgorithmErrorEvent();
		if (event.test()) {
			event.log(filenameMapUnavailableAlgorithmErrorMessage(jndi_name));
		}
	}

	public final LogEvent uncaughtJServerErrorEvent() {
		return getLogEvent("error");
	}

	/**
	 * Same problem text as uncaughtFatalJServerErrorMessage; that one is logged at "fatalerror"
	 * and its effect text says the server will exit instead of restart.
	 */
	public final LogMessage uncaughtJServerErrorMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"JServer error: " + toString(java_exception) + ".",
				"The server will restart.",
				"Check the logs for more information."))
			.setField("event", "uncaughtJServerError")
			.setField("java-exception", java_exception);
	}

	public final void uncaughtJServerError(final Throwable java_exception) {
		LogEvent event = uncaughtJServerErrorEvent();
		if (event.test()) {
			event.log(uncaughtJServerErrorMessage(java_exception));
		}
	}

	public final LogEvent unexpectedExceptionInServerEvent() {
		return getLogEvent("error");
	}

	/**
	 * The effect and action texts describe possibly incomplete processing, not a restart or an
	 * exit.
	 */
	public final LogMessage unexpectedExceptionInServerMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"Unexpected JServer exception: " + toString(java_exception) + ".",
				"Some internal processing may not have completed. You may see some\n" +
				"inconsistent states.",
				"You may need to restart your server. Check the logs more information."))
			.setField("event", "unexpectedExceptionInServer")
			.setField("java-exception", java_exception);
	}

	public final void unexpectedExceptionInServer(final Throwable java_exception) {
		LogEvent event = unexpectedExceptionInServerEvent();
		if (event.test()) {
			event.log(unexpectedExceptionInServerMessage(java_exception));
		}
	}

	public final LogEvent corruptedFileRemovedEvent() {
		return getLogEvent("error");
	}

	/**
	 * The three corrupted-file messages share this opening problem text. The removed and
	 * not-removed versions differ only in effect and action, and
	 * exceptionOnCorruptedFileRemovalMessage adds the Throwable to both text and fields.
	 */
	public final LogMessage corruptedFileRemovedMessage(final String filename) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"A corrupted file was discovered, " + toString(filename) + ".",
				"The corrupted file was successfully removed.",
				"The data from the file could not be recovered."))
			.setField("event", "corruptedFileRemoved")
			.setField("filename", filename);
	}

	public final void corruptedFileRemoved(final String filename) {
		LogEvent event = corruptedFileRemovedEvent();
		if (event.test()) {
			event.log(corruptedFileRemovedMessage(filename));
		}
	}

	public final LogEvent corruptedFileNotRemovedEvent() {
		return getLogEvent("error");
	}

	public final LogMessage corruptedFileNotRemovedMessage(final String filename) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"A corrupted file was discovered, " + toString(filename) + ".",
				"The corrupted file could not be removed.",
				"Report the problem to Support."))
			.setField("event", "corruptedFileNotRemoved")
			.setField("filename", filename);
	}

	public final void corruptedFileNotRemoved(final String filename) {
		LogEvent event = corruptedFileNotRemovedEvent();
		if (event.test()) {
			event.log(corruptedFileNotRemovedMessage(filename));
		}
	}

	public final LogEvent exceptionOnCorruptedFileRemovalEvent() {
		return getLogEvent("error");
	}

	/**
	 * The exception follows the fixed sentence on its own line and is also stored under
	 * java-exception; the filename is stored under filename.
	 */
	public final LogMessage exceptionOnCorruptedFileRemovalMessage(final String filename, final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"A corrupted file was discovered, " + toString(filename) + ".\n" +
				"During an attempt to remove the file an exception was thrown.\n" +
				toString(java_exception),
				"The corrupted file could not be removed.",
				"Report the problem to Support."))
			.setField("event", "exceptionOnCorruptedFileRemoval")
			.setField("filename", filename)
			.setField("java-exception", java_exception);
	}

	public final void exceptionOnCorruptedFileRemoval(final String filename, final Throwable java_exception) {
		LogEvent event = exceptionOnCorruptedFileRemovalEvent();
		if (event.test()) {
			event.log(exceptionOnCorruptedFileRemovalMessage(filename, java_exception));
		}
	}

	public final LogEvent notificationGWRegistrationFailedEvent() {
		return getLogEvent("error");
	}

	/**
	 * The exception text follows a line break directly, without the "Exception was" prefix used by
	 * several earlier messages.
	 */
	public final LogMessage notificationGWRegistrationFailedMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"Failed to register for notifications of changes to the \n" +
				"Gateway keystore.\n" +
				toString(java_exception) + ".",
				"The server may be using an out-of-date version of the keystore.",
				"Check the JServer logs for more information."))
			.setField("event", "notificationGWRegistrationFailed")
			.setField("java-exception", java_exception);
	}

	public final void notificationGWRegistrationFailed(final Throwable java_exception) {
		LogEvent event = notificationGWRegistrationFailedEvent();
		if (event.test()) {
			event.log(notificationGWRegistrationFailedMessage(java_exception));
		}
	}

	public final LogEvent loadKeystoreGWFailedEvent() {
		return getLogEvent("error");
	}

	/**
	 * Same shape as notificationGWRegistrationFailedMessage: problem text plus exception, and the
	 * Throwable under java-exception.
	 */
	public final LogMessage loadKeystoreGWFailedMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"Failed to load the Gateway keystore.\n" +
				toString(java_exception) + ".",
				"The server may be unable to access the keystore or is using an \n" +
				"out-of-date version.",
				"Check the logs for more information."))
			.setField("event", "loadKeystoreGWFailed")
			.setField("java-exception", java_exception);
	}

	public final void loadKeystoreGWFailed(final Throwable java_exception) {
		LogEvent event = loadKeystoreGWFailedEvent();
		if (event.test()) {
			event.log(loadKeystoreGWFailedMessage(java_exception));
		}
	}

    public final LogEvent addNegativeIndexToCacheEvent() {
        return getLogEvent("error");
    }

    /**
     * Takes a stack trace already turned into a String, not a Throwable, and stores it under
     * throwable-stack-trace. The parameter need not be final because no anonymous class captures
     * it.
     */
    public final LogMessage addNegativeIndexToCacheMessage(String thrower_stackTrace) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                "The on disk cache reports a negative index was provided. \n" +
                toString(thrower_stackTrace),
                "The value has not been added to the cache. ",
                "Please contact Support. "))
                .setField("event", "addNegativeIndexToCache")
                .setField("throwable-stack-trace", thrower_stackTrace);
    }

    public final void addNegativeIndexToCache(String thrower_stackTrace) {
        LogEvent event = addNegativeIndexToCacheEvent();
        if (event.test()) {
            event.log(addNegativeIndexToCacheMessage(thrower_stackTrace));
        }
    }

    public final LogEvent removeNegativeIndexFromCacheEvent() {
        return getLogEvent("error");
    }

    /**
     * Mirrors addNegativeIndexToCacheMessage except for the effect text, which says the value was
     * removed and not that it was left out.
     */
    public final LogMessage removeNegativeIndexFromCacheMessage(String thrower_stackTrace) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                "The on disk cache contained a negative index.\n" +
                toString(thrower_stackTrace),
                "The value has been removed from the cache.",
                "Please contact Support."))
                .setField("event", "removeNegativeIndexFromCache")
                .setField("throwable-stack-trace", thrower_stackTrace);
    }

    public final void removeNegativeIndexFromCache(String thrower_stackTrace) {
        LogEvent event = removeNegativeIndexFromCacheEvent();
        if (event.test()) {
            event.log(removeNegativeIndexFromCacheMessage(thrower_stackTrace));
        }
    }

	public final LogEvent loadKeystoreGWNotExistEvent() {
		return getLogEvent("info");
	}

	/**
	 * Informational counterpart to loadKeystoreGWFailed that carries a filename instead of an
	 * exception; the name is captured by the anonymous toString and also stored under filename.
	 */
	public final LogMessage loadKeystoreGWNotExistMessage(final String filename) {
		return getMessage()
			.setExplanation(getExplanation(new Object() { public String toString() { return
				"The Gateway keystore file (" + LogPolicy.toString(filename) + ") does not exist."; }}))
			.setField("event", "loadKeystoreGWNotExist")
			.setField("filename", filename);
	}

	public final void loadKeystoreGWNotExist(final String filename) {
		LogEvent event = loadKeystoreGWNotExistEvent();
		if (event.test()) {
			event.log(loadKeystoreGWNotExistMessage(filename));
		}
	}

	/**
	 * First of three events at the "fatalerror" level; all three effect texts say the server will
	 * exit.
	 */
	public final LogEvent fatalServerSocketErrorEvent() {
		return getLogEvent("fatalerror");
	}

	public final LogMessage fatalServerSocketErrorMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"The server has encountered an error when trying to create a server socket.\n" +
				"The exception: " + toString(java_exception),
				"The server will exit.",
				"This error may indicate a problem with resources on the server."))
			.setField("event", "fatalServerSocketError")
			.setField("java-exception", java_exception);
	}

	/**
	 * Only logs. Nothing here stops the server, so the exit described in the text must come from
	 * the caller.
	 */
	public final void fatalServerSocketError(final Throwable java_exception) {
		LogEvent event = fatalServerSocketErrorEvent();
		if (event.test()) {
			event.log(fatalServerSocketErrorMessage(java_exception));
		}
	}

	public final LogEvent uncaughtFatalJServerErrorEvent() {
		return getLogEvent("fatalerror");
	}

	public final LogMessage uncaughtFatalJServerErrorMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"JServer error: " + toString(java_exception) + ".",
				"The server will exit.",
				"Check the logs for more information."))
			.setField("event", "uncaughtFatalJServerError")
			.setField("java-exception", java_exception);
	}

	public final void uncaughtFatalJServerError(final Throwable java_exception) {
		LogEvent event = uncaughtFatalJServerErrorEvent();
		if (event.test()) {
			event.log(uncaughtFatalJServerErrorMessage(java_exception));
		}
	}

	public final LogEvent uncaughtErrorEvent() {
		return getLogEvent("fatalerror");
	}

	/**
	 * Like uncaughtFatalJServerErrorMessage, with an extra line pointing at the JVM; both use the
	 * same level and the same effect and action texts.
	 */
	public final LogMessage uncaughtErrorMessage(final Throwable java_exception) {
		return getErrorMessage()
			.setExplanation(getErrorExplanation(
				"JServer error: " + toString(java_exception) + ".\n" +
				"There may be a problem with the JVM.",
				"The server will exit.",
				"Check the logs for more information."))
			.setField("event", "uncaughtError")
			.setField("java-exception", java_exception);
	}

	/**
	 * When the fatalerror event fails test(), nothing is logged and this method returns without
	 * other effect.
	 */
	public final void uncaughtError(final Throwable java_exception) {
		LogEvent event = uncaughtErrorEvent();
		if (event.test()) {
			event.log(uncaughtErrorMessage(java_exception));
		}
	}
}

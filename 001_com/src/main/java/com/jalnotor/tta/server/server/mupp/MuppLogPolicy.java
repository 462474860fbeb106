/*
 * Defines the log events for MUPP connection handling under the "server/mupp" category, reached
 * through one shared instance. Each event has three kinds of member. An Event method asks the base
 * policy for a LogEvent at a fixed level. A Message method builds a LogMessage with an explanation
 * and named fields. A logging method tests the event and only then builds and logs the message.
 * Overloads taking int instead of Integer box those arguments and forward to the all-Integer form,
 * so every path ends in the same message builder.
 */
package com.jalnotor.tta.server.server.mupp;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.net.InetAddress;

/**
 * Adds no instance fields of its own; any state lives in LogPolicy. Because the constructor is
 * private, POLICY is the only instance code outside this class can use.
 */
public class MuppLogPolicy extends LogPolicy {
	
	/**
	 * Created eagerly during class initialisation. CATEGORY is declared after this field, but it
	 * is a compile-time constant string, so the constructor already sees its value.
	 */
	public static final MuppLogPolicy POLICY = new MuppLogPolicy();
	
	/**
	 * Passed to the base policy once, so every event below is logged under this one category.
	 */
	public static final String CATEGORY = "server/mupp";
	
	private MuppLogPolicy() {
		// The category is fixed here; callers cannot choose a different one.
		super(CATEGORY);
	}
	
	// mupp-data-dropped
	public final LogEvent muppDataDroppedEvent() {
		// Reported at "info". Unsupported protocol, missing close context and exception recovery
		// use the same level, while per-request tracing further down uses "moreinfo".
		return getLogEvent("info");
	}
	
	/**
	 * Builds the message without checking whether the event is enabled. The explanation is an
	 * anonymous object whose toString assembles the text, so the concatenation runs only when
	 * something calls toString, not while the message is built here.
	 */
	public final LogMessage muppDataDroppedMessage(final Integer muppId) {
		return getMessage()
				.setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						// muppId is captured by the anonymous class, which is why the parameter
						// must be final (or effectively final). The text shows it through
						// LogPolicy.toString, while the "mupp-id" field gets the Integer object
						// itself.
						return "A data packet was received for mupp id " + LogPolicy.toString(muppId) + " but that connection has either been dropped or never existed. The data packet will be discarded.";						
					}
				}))
				.setField("event", "muppDataDropped")
				.setField("mupp-id", muppId);
	}
	
	/**
	 * The event is looked up through muppDataDroppedEvent on each call. When event.test() is
	 * false, neither the message nor its fields are built, so disabled logging costs only the
	 * lookup and the test.
	 */
	public final void muppDataDropped(final Integer muppId) {
		final LogEvent event = muppDataDroppedEvent();
		if (event.test()) {
			event.log(muppDataDroppedMessage(muppId));
		}
	}

	/**
	 * The (Integer) cast makes the call resolve to the Integer overload. Without it, Java would
	 * choose this int method again and recurse until the stack overflows.
	 */
	public final LogMessage muppDataDroppedMessage(final int muppId) {
		return muppDataDroppedMessage((Integer) muppId);
	}

	/**
	 * Same boxing forward as the message overload, so the enabled check happens only once, inside
	 * the Integer version.
	 */
	public final void muppDataDropped(final int muppId) {
		muppDataDropped((Integer) muppId);
	}
	
	// mupp-unsupported-protocol
	public final LogEvent muppUnsupportedProtocolEvent() {
		// Same "info" level as a dropped data packet.
		return getLogEvent("info");
	}
	
	/**
	 * Apart from "event", the only field is "protocol-type". This event carries no mupp id.
	 */
	public final LogMessage muppUnsupportedProtocolMessage(final Integer protocolType) {
		return getMessage()
				.setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						// The explanation text contains an embedded line break after "over", so it
						// spans two lines wherever it is printed.
						return "The server received a packet of unsupported protocol " + LogPolicy.toString(protocolType) + " over \nit's MUPP connection. Trying to process packet but this may fail.";						
					}
				}))
				.setField("event", "muppUnsupportedProtocol")
				.setField("protocol-type", protocolType);
	}
	
	/**
	 * Test-then-log, like every event here, so the message is never built when the event is off.
	 */
	public final void muppUnsupportedProtocol(final Integer protocolType) {
		final LogEvent event = muppUnsupportedProtocolEvent();
		if (event.test()) {
			event.log(muppUnsupportedProtocolMessage(protocolType));
		}
	}

	/**
	 * The cast picks the Integer overload; dropping it would recurse into this method.
	 */
	public final LogMessage muppUnsupportedProtocolMessage(final int protocolType) {
		return muppUnsupportedProtocolMessage((Integer) protocolType);
	}

	public final void muppUnsupportedProtocol(final int protocolType) {
		muppUnsupportedProtocol((Integer) protocolType);
	}
	
	// mupp-close-no-context
	public final LogEvent muppCloseNoContextEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Fields match the dropped-data event ("event" plus "mupp-id"); only the event name and
	 * explanation text differ.
	 */
	public final LogMessage muppCloseNoContextMessage(final Integer muppId) {
		return getMessage()
				.setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Could not close connection with MUPP id " + LogPolicy.toString(muppId) + " because the context information for this connection was not found. This connection might have already been closed.";						
					}
				}))
				.setField("event", "muppCloseNoContext")
				.setField("mupp-id", muppId);
	}
	
	/**
	 * Gated by muppCloseNoContextEvent().test() before any message work is done.
	 */
	public final void muppCloseNoContext(final Integer muppId) {
		final LogEvent event = muppCloseNoContextEvent();
		if (event.test()) {
			event.log(muppCloseNoContextMessage(muppId));
		}
	}

	public final LogMessage muppCloseNoContextMessage(final int muppId) {
		return muppCloseNoContextMessage((Integer) muppId);
	}

	public final void muppCloseNoContext(final int muppId) {
		muppCloseNoContext((Integer) muppId);
	}
	
	// mupp-exception-recovery
	public final LogEvent muppExceptionRecoveryEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * The Throwable goes both into the explanation, formatted by LogPolicy.toString, and into the
	 * "java-exception" field as the object itself.
	 */
	public final LogMessage muppExceptionRecoveryMessage(final Integer muppId, final Throwable javaException) {
		return getMessage()
				.setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "A task processing a request for connection with MUPP id " + LogPolicy.toString(muppId) + " encountered an exception: " + LogPolicy.toString(javaException) + ".";						
					}
				}))
				.setField("event", "muppExceptionRecovery")
				.setField("mupp-id", muppId)
				.setField("java-exception", javaException);
	}
	
	/**
	 * Both arguments reach the builder unchanged; nothing is logged when the event is disabled.
	 */
	public final void muppExceptionRecovery(final Integer muppId, final Throwable javaException) {
		final LogEvent event = muppExceptionRecoveryEvent();
		if (event.test()) {
			event.log(muppExceptionRecoveryMessage(muppId, javaException));
		}
	}

	/**
	 * Only muppId has a primitive form here, so a single int overload per method is enough;
	 * javaException is passed through as is.
	 */
	public final LogMessage muppExceptionRecoveryMessage(final int muppId, final Throwable javaException) {
		return muppExceptionRecoveryMessage((Integer) muppId, javaException);
	}

	public final void muppExceptionRecovery(final int muppId, final Throwable javaException) {
		muppExceptionRecovery((Integer) muppId, javaException);
	}
	
	// mupp-open-request
	public final LogEvent muppOpenRequestEvent() {
		// Open, close, data, context, ownership and negotiation events all use "moreinfo",
		// separate from the "info" events above.
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Records four fields besides "event". ipAddress has no primitive form, so the overloads below
	 * vary only muppId, ipPort and connectionId between int and Integer.
	 */
	public final LogMessage muppOpenRequestMessage(final Integer muppId, final InetAddress ipAddress, final Integer ipPort, final Integer connectionId) {
		return getMessage()
				.setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "A MUPP open request with mupp id " + LogPolicy.toString(muppId) + ", ip address " + LogPolicy.toString(ipAddress) + " and port " + LogPolicy.toString(ipPort) + " has been received. This request has been given a connection id of " + LogPolicy.toString(connectionId) + ".";
					}
				}))
				.setField("event", "muppOpenRequest")
				.setField("mupp-id", muppId)
				.setField("ip-address", ipAddress)
				.setField("ip-port", ipPort)
				.setField("connection-id", connectionId);
	}
	
	/**
	 * The fully boxed entry point that every other muppOpenRequest overload reaches.
	 */
	public final void muppOpenRequest(final Integer muppId, final InetAddress ipAddress, final Integer ipPort, final Integer connectionId) {
		final LogEvent event = muppOpenRequestEvent();
		if (event.test()) {
			event.log(muppOpenRequestMessage(muppId, ipAddress, ipPort, connectionId));
		}
	}

	/**
	 * Each overload boxes only its int arguments and forwards to the builder.
	 */
	public final LogMessage muppOpenRequestMessage(final int muppId, final InetAddress ipAddress, final Integer ipPort, final Integer connectionId) {
		return muppOpenRequestMessage((Integer) muppId, ipAddress, ipPort, connectionId);
	}

	public final void muppOpenRequest(final int muppId, final InetAddress ipAddress, final Integer ipPort, final Integer connectionId) {
		muppOpenRequest((Integer) muppId, ipAddress, ipPort, connectionId);
	}

	/**
	 * With ipPort as int, the cast sends the call to the builder that takes Integer for all three
	 * numbers.
	 */
	public final LogMessage muppOpenRequestMessage(final Integer muppId, final InetAddress ipAddress, final int ipPort, final Integer connectionId) {
		return muppOpenRequestMessage(muppId, ipAddress, (Integer) ipPort, connectionId);
	}

	/**
	 * Example: an Integer muppId with ipPort 8080 and connectionId 3 as ints resolves here; both
	 * are cast, and the call lands on the all-Integer builder.
	 */
	public final LogMessage muppOpenRequestMessage(final Integer muppId, final InetAddress ipAddress, final int ipPort, final int connectionId) {
		return muppOpenRequestMessage(muppId, ipAddress, (Integer) ipPort, (Integer) connectionId);
	}

	public final void muppOpenRequest(final Integer muppId, final InetAddress ipAddress, final int ipPort, final Integer connectionId) {
		muppOpenRequest(muppId, ipAddress, (Integer) ipPort, connectionId);
	}

	/**
	 * Boxes both ints and reaches the all-Integer logging method, which does the enabled check.
	 */
	public final void muppOpenRequest(final Integer muppId, final InetAddress ipAddress, final int ipPort, final int connectionId) {
		muppOpenRequest(muppId, ipAddress, (Integer) ipPort, (Integer) connectionId);
	}

	/**
	 * Only connectionId needs boxing in this combination.
	 */
	public final LogMessage muppOpenRequestMessage(final Integer muppId, final InetAddress ipAddress, final Integer ipPort, final int connectionId) {
		return muppOpenRequestMessage(muppId, ipAddress, ipPort, (Integer) connectionId);
	}

	public final void muppOpenRequest(final Integer muppId, final InetAddress ipAddress, final Integer ipPort, final int connectionId) {
		muppOpenRequest(muppId, ipAddress, ipPort, (Integer) connectionId);
	}
	
	// mupp-close-request
	public final LogEvent muppCloseRequestEvent() {
		// Logged at "moreinfo", like the other request-tracing events.
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Carries only the mupp id; the explanation adds no other detail.
	 */
	public final LogMessage muppCloseRequestMessage(final Integer muppId) {
		return getMessage()
				.setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "A MUPP close request with MUPP id " + LogPolicy.toString(muppId) + " has been received.";
					}
				}))
				.setField("event", "muppCloseRequest")
				.setField("mupp-id", muppId);
	}
	
	/**
	 * Skips building the message when the event is disabled.
	 */
	public final void muppCloseRequest(final Integer muppId) {
		final LogEvent event = muppCloseRequestEvent();
		if (event.test()) {
			event.log(muppCloseRequestMessage(muppId));
		}
	}

	/**
	 * The cast prevents this method from resolving back to itself.
	 */
	public final LogMessage muppCloseRequestMessage(final int muppId) {
		return muppCloseRequestMessage((Integer) muppId);
	}

	public final void muppCloseRequest(final int muppId) {
		muppCloseRequest((Integer) muppId);
	}
	
	// mupp-data-request
	public final LogEvent muppDataRequestEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Same field layout as the close request; the two differ only in event name and text.
	 */
	public final LogMessage muppDataRequestMessage(final Integer muppId) {
		return getMessage()
				.setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "A MUPP data request with MUPP id " + LogPolicy.toString(muppId) + " has been received.";
					}
				}))
				.setField("event", "muppDataRequest")
				.setField("mupp-id", muppId);
	}
	
	/**
	 * Same gating as the other events.
	 */
	public final void muppDataRequest(final Integer muppId) {
		final LogEvent event = muppDataRequestEvent();
		if (event.test()) {
			event.log(muppDataRequestMessage(muppId));
		}
	}

	public final LogMessage muppDataRequestMessage(final int muppId) {
		return muppDataRequestMessage((Integer) muppId);
	}

	public final void muppDataRequest(final int muppId) {
		muppDataRequest((Integer) muppId);
	}
	
	// mupp-context-initialise
	public final LogEvent muppContextInitialiseEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Only the mupp id is recorded; no connection id is part of this message.
	 */
	public final LogMessage muppContextInitialiseMessage(final Integer muppId) {
		return getMessage()
				.setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Initialising the MUPP context for connection with mupp id " + LogPolicy.toString(muppId) + ".";
					}
				}))
				.setField("event", "muppContextInitialise")
				.setField("mupp-id", muppId);
	}
	
	/**
	 * Test-then-log, with the message built only when the event is enabled.
	 */
	public final void muppContextInitialise(final Integer muppId) {
		final LogEvent event = muppContextInitialiseEvent();
		if (event.test()) {
			event.log(muppContextInitialiseMessage(muppId));
		}
	}

	public final LogMessage muppContextInitialiseMessage(final int muppId) {
		return muppContextInitialiseMessage((Integer) muppId);
	}

	public final void muppContextInitialise(final int muppId) {
		muppContextInitialise((Integer) muppId);
	}
	
	// mupp-connection-owner
	public final LogEvent muppConnectionOwnerEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Unlike every other event, both connection ids go into one "connection-id" field as a
	 * two-element Integer array. The owned connection comes first and the owner second, so
	 * swapping the arguments swaps their order in both the array and the text.
	 */
	public final LogMessage muppConnectionOwnerMessage(final Integer muppId, final Integer connectionIdConnection, final Integer connectionIdOwner) {
		return getMessage()
				.setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "The connection with mupp id " + LogPolicy.toString(muppId) + " and connection id " + LogPolicy.toString(connectionIdConnection) + " is now owned by the connection with connection id " + LogPolicy.toString(connectionIdOwner) + ".";
					}
				}))
				.setField("event", "muppConnectionOwner")
				.setField("mupp-id", muppId)
				.setField("connection-id", new Integer[]{connectionIdConnection, connectionIdOwner});
	}
	
	/**
	 * Arguments are forwarded in the same order, which keeps the array order in the built message.
	 */
	public final void muppConnectionOwner(final Integer muppId, final Integer connectionIdConnection, final Integer connectionIdOwner) {
		final LogEvent event = muppConnectionOwnerEvent();
		if (event.test()) {
			event.log(muppConnectionOwnerMessage(muppId, connectionIdConnection, connectionIdOwner));
		}
	}

	/**
	 * The overloads below cover mixes of int and Integer for the three ids. Each casts its int
	 * arguments so resolution lands on the all-Integer builder.
	 */
	public final LogMessage muppConnectionOwnerMessage(final int muppId, final Integer connectionIdConnection, final Integer connectionIdOwner) {
		return muppConnectionOwnerMessage((Integer) muppId, connectionIdConnection, connectionIdOwner);
	}

	public final LogMessage muppConnectionOwnerMessage(final int muppId, final int connectionIdConnection, final Integer connectionIdOwner) {
		return muppConnectionOwnerMessage((Integer) muppId, (Integer) connectionIdConnection, connectionIdOwner);
	}

	public final LogMessage muppConnectionOwnerMessage(final int muppId, final int connectionIdConnection, final int connectionIdOwner) {
		return muppConnectionOwnerMessage((Integer) muppId, (Integer) connectionIdConnection, (Integer) connectionIdOwner);
	}

	public final void muppConnectionOwner(final int muppId, final Integer connectionIdConnection, final Integer connectionIdOwner) {
		muppConnectionOwner((Integer) muppId, connectionIdConnection, connectionIdOwner);
	}

	public final void muppConnectionOwner(final int muppId, final int connectionIdConnection, final Integer connectionIdOwner) {
		muppConnectionOwner((Integer) muppId, (Integer) connectionIdConnection, connectionIdOwner);
	}

	/**
	 * All three casts are needed; leaving any one out would resolve back to this same method.
	 */
	public final void muppConnectionOwner(final int muppId, final int connectionIdConnection, final int connectionIdOwner) {
		muppConnectionOwner((Integer) muppId, (Integer) connectionIdConnection, (Integer) connectionIdOwner);
	}

	public final LogMessage muppConnectionOwnerMessage(final Integer muppId, final int connectionIdConnection, final Integer connectionIdOwner) {
		return muppConnectionOwnerMessage(muppId, (Integer) connectionIdConnection, connectionIdOwner);
	}

	/**
	 * Example: muppConnectionOwnerMessage(id, 5, 9) with id an Integer lands here, and 5 and 9 are
	 * boxed in order as connection and owner.
	 */
	public final LogMessage muppConnectionOwnerMessage(final Integer muppId, final int connectionIdConnection, final int connectionIdOwner) {
		return muppConnectionOwnerMessage(muppId, (Integer) connectionIdConnection, (Integer) connectionIdOwner);
	}

	public final void muppConnectionOwner(final Integer muppId, final int connectionIdConnection, final Integer connectionIdOwner) {
		muppConnectionOwner(muppId, (Integer) connectionIdConnection, connectionIdOwner);
	}

	public final void muppConnectionOwner(final Integer muppId, final int connectionIdConnection, final int connectionIdOwner) {
		muppConnectionOwner(muppId, (Integer) connectionIdConnection, (Integer) connectionIdOwner);
	}

	/**
	 * Only the owner id is boxed here.
	 */
	public final LogMessage muppConnectionOwnerMessage(final Integer muppId, final Integer connectionIdConnection, final int connectionIdOwner) {
		return muppConnectionOwnerMessage(muppId, connectionIdConnection, (Integer) connectionIdOwner);
	}

	public final void muppConnectionOwner(final Integer muppId, final Integer connectionIdConnection, final int connectionIdOwner) {
		muppConnectionOwner(muppId, connectionIdConnection, (Integer) connectionIdOwner);
	}
	
	// mupp-negotiating-connection
	public final LogEvent muppNegotiatingConnectionEvent() {
		// Also at "moreinfo".
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Records only the mupp id; the text says negotiation is happening but holds no protocol
	 * detail.
	 */
	public final LogMessage muppNegotiatingConnectionMessage(final Integer muppId) {
		return getMessage()
				.setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Doing protocol specific negotiation for connection with mupp id " + LogPolicy.toString(muppId) + ".";
					}
				}))
				.setField("event", "muppNegotiatingConnection")
				.setField("mupp-id", muppId);
	}
	
	/**
	 * Same enabled check before building the message.
	 */
	public final void muppNegotiatingConnection(final Integer muppId) {
		final LogEvent event = muppNegotiatingConnectionEvent();
		if (event.test()) {
			event.log(muppNegotiatingConnectionMessage(muppId));
		}
	}

	/**
	 * Boxing forward to the Integer builder.
	 */
	public final LogMessage muppNegotiatingConnectionMessage(final int muppId) {
		return muppNegotiatingConnectionMessage((Integer) muppId);
	}

	public final void muppNegotiatingConnection(final int muppId) {
		muppNegotiatingConnection((Integer) muppId);
	}
	
	// mupp-unknown-command
	public final LogEvent muppUnknownCommandEvent() {
		// The only event at "error". Its message also comes from getErrorMessage instead of
		// getMessage.
		return getLogEvent("error");
	}
	
	/**
	 * Takes no arguments, so there is no int overload. The explanation is three fixed strings
	 * passed to getErrorExplanation in this order, instead of an object whose toString builds the
	 * text.
	 */
	public final LogMessage muppUnknownCommandMessage() {
		return getErrorMessage()
				.setExplanation(getErrorExplanation(
						  "The Server received an unknown MUPP command.",
						  "This should have no effect on the server but it may indicate a more fundemental problem with the server which will affect the server.",
						  "If the server appears to be functioning correct then you can ignore this message. Otherwise you may want to turn off MUPP by changing the lorranix-config-auxserver-mupp-enabled attribute to \"0\"."
				))				.setField("event", "muppUnknownCommand");
	}
	
	/**
	 * Follows the same test-then-log pattern, with nothing to box.
	 */
	public final void muppUnknownCommand() {
		final LogEvent event = muppUnknownCommandEvent();
		if (event.test()) {
			event.log(muppUnknownCommandMessage());
		}
	}

}

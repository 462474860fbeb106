package com.jalnotor.tta.server.security.logging;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/** Log policy for peer authentication events.
  */
public class PeerAuthLogPolicy extends LogPolicy
{
    /** Convenience reference to a canonical instance of this class.
      */
	public static final PeerAuthLogPolicy POLICY = new PeerAuthLogPolicy();

	/** Log facility used by this class.
      */
	public static final String CATEGORY = "server/peerauth";

	/** Default constructor must not be called except for canonical POLICY.
      */
	private PeerAuthLogPolicy()
	{
		// Every event from this policy is logged under the "server/peerauth" category.
		super(CATEGORY);
	}

	/** Get the LogEvent for this message.
	  */
	public final LogEvent peerAuthJosiNegotiateStartEvent()
	{
		// Info level: start of negotiation is routine and needs no operator action.
		return getLogEvent("info");
	}

	/** Get a pre-configured message.
	  * <p> Explanation: Started JOSI negotiation.
	  */
	public final LogMessage peerAuthJosiNegotiateStartMessage()
	{
		// The explanation text is built inside toString(), so it is only produced if the message
		// is rendered.
		return getMessage().setExplanation(getExplanation(
		new Object ()
		{
			public String toString()
			{
				return 
				"Started JOSI negotiation.";
			}
		}))
		.setField("event","peerAuthJosiNegotiateStart");
	}

	/** Log a pre-configured event and message.
	  * <p> Explanation: Started JOSI negotiation.
	  */
	public final void peerAuthJosiNegotiateStart()
	{
		LogEvent event = peerAuthJosiNegotiateStartEvent();
		// Testing first avoids building the message when the event's level is not enabled.
		if (event.test()) event.log(peerAuthJosiNegotiateStartMessage());
	}

	/** Get the LogEvent for this message.
	  */
	public final LogEvent peerAuthJosiNegotiateGotKeyEvent()
	{
		return getLogEvent("info");
	}

	/** Get a pre-configured message.
	  * <p> Explanation: Got key (%s) for server end of JOSI negotiation.
	  * @param auth_name Client's identifier.
	  */
	public final LogMessage peerAuthJosiNegotiateGotKeyMessage(final String auth_name)
	{
		return getMessage().setExplanation(getExplanation(
		new Object ()
		{
			public String toString()
			{
				// LogPolicy.toString formats the name, so a null auth_name is passed to it rather
				// than concatenated directly.
				return 
				"Got key ("+LogPolicy.toString(auth_name)+") for server end of JOSI negotiation.";
			}
		}))
		.setField("event","peerAuthJosiNegotiateGotKey")
		.setField("auth-name",auth_name);
	}

	/** Log a pre-configured event and message.
	  * <p> Explanation: Got key (%s) for server end of JOSI negotiation.
	  * @param auth_name Client's identifier.
	  */
	public final void peerAuthJosiNegotiateGotKey(String auth_name)
	{
		LogEvent event = peerAuthJosiNegotiateGotKeyEvent();
		// The message is built only when the info event is enabled.
		if (event.test()) event.log(peerAuthJosiNegotiateGotKeyMessage(auth_name));
	}

	/** Get the LogEvent for this message.
	  */
	public final LogEvent peerAuthJosiNegotiateSuccessEvent()
	{
		return getLogEvent("info");
	}

	/** Get a pre-configured message.
	  * <p> Explanation: The JOSI peer connection from peer authenticating as %s was
	  * successful.
	  * @param auth_name Client's identifier.
	  */
	public final LogMessage peerAuthJosiNegotiateSuccessMessage(final String auth_name)
	{
		return getMessage().setExplanation(getExplanation(
		new Object ()
		{
			public String toString()
			{
				return 
				"The JOSI peer connection from peer authenticating as "+LogPolicy.toString(auth_name)+" was\n"+
				"successful.";
			}
		}))
		.setField("event","peerAuthJosiNegotiateSuccess")
		.setField("auth-name",auth_name);
	}

	/** Log a pre-configured event and message.
	  * <p> Explanation: The JOSI peer connection from peer authenticating as %s was
	  * successful.
	  * @param auth_name Client's identifier.
	  */
	public final void peerAuthJosiNegotiateSuccess(String auth_name)
	{
		LogEvent event = peerAuthJosiNegotiateSuccessEvent();
		// Build and log only when the event passes its test.
		if (event.test()) event.log(peerAuthJosiNegotiateSuccessMessage(auth_name));
	}

	/** Get the LogEvent for this message.
	  */
	public final LogEvent peerAuthJosiNegotiateFailureEvent()
	{
		// Failure is logged at info, not error, unlike the Asad failure event.
		return getLogEvent("info");
	}

	/** Get a pre-configured message.
	  * <p> Explanation: The JOSI peer connection from peer authenticating as %s was
	  *  a 
	  * failure.
	  * @param auth_name Client's identifier.
	  */
	public final LogMessage peerAuthJosiNegotiateFailureMessage(final String auth_name)
	{
		return getMessage().setExplanation(getExplanation(
		new Object ()
		{
			public String toString()
			{
				return 
				"The JOSI peer connection from peer authenticating as "+LogPolicy.toString(auth_name)+" was a \n"+
				"failure. ";
			}
		}))
		.setField("event","peerAuthJosiNegotiateFailure")
		.setField("auth-name",auth_name);
	}

	/** Log a pre-configured event and message.
	  * <p> Explanation: The JOSI peer connection from peer authenticating as %s was
	  *  a 
	  * failure.
	  * @param auth_name Client's identifier.
	  */
	public final void peerAuthJosiNegotiateFailure(String auth_name)
	{
		LogEvent event = peerAuthJosiNegotiateFailureEvent();
		// The message is built only when the event passes its test.
		if (event.test()) event.log(peerAuthJosiNegotiateFailureMessage(auth_name));
	}

	/** Get the LogEvent for this message.
	  */
	public final LogEvent peerAuthAsadNegotiateStartEvent()
	{
		return getLogEvent("info");
	}

	/** Get a pre-configured message.
	  * <p> Explanation: Started Asad peer authentication.
	  */
	public final LogMessage peerAuthAsadNegotiateStartMessage()
	{
		return getMessage().setExplanation(getExplanation(
		new Object ()
		{
			public String toString()
			{
				return 
				"Started Asad peer authentication.";
			}
		}))
		.setField("event","peerAuthAsadNegotiateStart");
	}

	/** Log a pre-configured event and message.
	  * <p> Explanation: Started Asad peer authentication.
	  */
	public final void peerAuthAsadNegotiateStart()
	{
		LogEvent event = peerAuthAsadNegotiateStartEvent();
		// Same test-then-log pattern: the message is built only when enabled.
		if (event.test()) event.log(peerAuthAsadNegotiateStartMessage());
	}

	/** Get the LogEvent for this message.
	  */
	public final LogEvent peerAuthAsadNegotiateCompleteEvent()
	{
		// Completion is a separate event from success; both are logged at info.
		return getLogEvent("info");
	}

	/** Get a pre-configured message.
	  * <p> Explanation: Asad peer authentication for %s is complete.
	  * @param auth_name Client's identifier.
	  */
	public final LogMessage peerAuthAsadNegotiateCompleteMessage(final String auth_name)
	{
		return getMessage().setExplanation(getExplanation(
		new Object ()
		{
			public String toString()
			{
				return 
				"Asad peer authentication for "+LogPolicy.toString(auth_name)+" is complete.";
			}
		}))
		.setField("event","peerAuthAsadNegotiateComplete")
		.setField("auth-name",auth_name);
	}

	/** Log a pre-configured event and message.
	  * <p> Explanation: Asad peer authentication for %s is complete.
	  * @param auth_name Client's identifier.
	  */
	public final void peerAuthAsadNegotiateComplete(String auth_name)
	{
		LogEvent event = peerAuthAsadNegotiateCompleteEvent();
		// The message is built only when the event passes its test.
		if (event.test()) event.log(peerAuthAsadNegotiateCompleteMessage(auth_name));
	}

	/** Get the LogEvent for this message.
	  */
	public final LogEvent peerAuthAsadNegotiateSuccessEvent()
	{
		return getLogEvent("info");
	}

	/** Get a pre-configured message.
	  * <p> Explanation: Asad peer authentication for %s was successful.
	  * @param auth_name Client's identifier.
	  */
	public final LogMessage peerAuthAsadNegotiateSuccessMessage(final String auth_name)
	{
		return getMessage().setExplanation(getExplanation(
		new Object ()
		{
			public String toString()
			{
				return 
				"Asad peer authentication for "+LogPolicy.toString(auth_name)+" was successful.";
			}
		}))
		.setField("event","peerAuthAsadNegotiateSuccess")
		.setField("auth-name",auth_name);
	}

	/** Log a pre-configured event and message.
	  * <p> Explanation: Asad peer authentication for %s was successful.
	  * @param auth_name Client's identifier.
	  */
	public final void peerAuthAsadNegotiateSuccess(String auth_name)
	{
		LogEvent event = peerAuthAsadNegotiateSuccessEvent();
		// The message is built only when the event passes its test.
		if (event.test()) event.log(peerAuthAsadNegotiateSuccessMessage(auth_name));
	}

	/** Get the LogEvent for this message.
	  */
	public final LogEvent peerAuthAsadNegotiateFailedEvent()
	{
		// Error level, unlike the info-level events above, because the array may break apart.
		return getLogEvent("error");
	}

	/** Get a pre-configured message.
	  * <p> Explanation: Asad peer authentication for %s has failed.
	  * <p> Impact: Peer connections will be unstable. The array may break apart.
	  * <p> Recommendation: Stop all array members then restart all array members. Try
	  *  re-joining
	  * the array.
	  * @param auth_name Client's identifier.
	  */
	public final LogMessage peerAuthAsadNegotiateFailedMessage(final String auth_name)
	{
		// Error messages carry explanation, impact and recommendation text, matching the javadoc
		// sections.
		return getErrorMessage().setExplanation(getErrorExplanation(
		"Asad peer authentication for "+LogPolicy.toString(auth_name)+" has failed.",
		"Peer connections will be unstable. The array may break apart.",
		"Stop all array members then restart all array members. Try re-joining\n"+
		"the array."))
		.setField("event","peerAuthAsadNegotiateFailed")
		.setField("auth-name",auth_name);
	}

	/** Log a pre-configured event and message.
	  * <p> Explanation: Asad peer authentication for %s has failed.
	  * <p> Impact: Peer connections will be unstable. The array may break apart.
	  * <p> Recommendation: Stop all array members then restart all array members. Try
	  *  re-joining
	  * the array.
	  * @param auth_name Client's identifier.
	  */
	public final void peerAuthAsadNegotiateFailed(String auth_name)
	{
		LogEvent event = peerAuthAsadNegotiateFailedEvent();
		// The message is built only when the error event passes its test.
		if (event.test()) event.log(peerAuthAsadNegotiateFailedMessage(auth_name));
	}

	/** Get the LogEvent for this message.
	  */
	public final LogEvent peerAuthAsadNegotiateNoKeyEvent()
	{
		// Error level: without the key, peer authentication cannot go ahead.
		return getLogEvent("error");
	}

	/** Get a pre-configured message.
	  * <p> Explanation: Failed to get key for %s.
	  * <p> Impact: Peer connections will be unstable. The array may break apart.
	  * <p> Recommendation: The peer key should be created on startup and on array join.
	  *  Check the
	  * permissions of the var/info/ directory and the server.keys file in that
	  * directory. Try restarting the server and/or re-creating the array.
	  * @param auth_name Client's identifier.
	  */
	public final LogMessage peerAuthAsadNegotiateNoKeyMessage(final String auth_name)
	{
		// The recommendation names the var/info/ directory and the server.keys file as where to
		// check permissions.
		return getErrorMessage().setExplanation(getErrorExplanation(
		"Failed to get key for "+LogPolicy.toString(auth_name)+".",
		"Peer connections will be unstable. The array may break apart.",
		"The peer key should be created on startup and on array join. Check the\n"+
		"permissions of the var/info/ directory and the server.keys file in that\n"+
		"directory. Try restarting the server and/or re-creating the array."))
		.setField("event","peerAuthAsadNegotiateNoKey")
		.setField("auth-name",auth_name);
	}

	/** Log a pre-configured event and message.
	  * <p> Explanation: Failed to get key for %s.
	  * <p> Impact: Peer connections will be unstable. The array may break apart.
	  * <p> Recommendation: The peer key should be created on startup and on array join.
	  *  Check the
	  * permissions of the var/info/ directory and the server.keys file in that
	  * directory. Try restarting the server and/or re-creating the array.
	  * @param auth_name Client's identifier.
	  */
	public final void peerAuthAsadNegotiateNoKey(String auth_name)
	{
		LogEvent event = peerAuthAsadNegotiateNoKeyEvent();
		// The message is built only when the error event passes its test.
		if (event.test()) event.log(peerAuthAsadNegotiateNoKeyMessage(auth_name));
	}

	/** Get the LogEvent for this message.
	  */
	public final LogEvent peerAuthJosiNegotiateNoKeyEvent()
	{
		// Error level, matching the Asad no-key event.
		return getLogEvent("error");
	}

	/** Get a pre-configured message.
	  * <p> Explanation: Failed to obtain key for peer authentication by %s.
	  * <p> Impact: Peer connections will fail to pass serialized objects. This may
	  *  make array
	  * operation unstable.
	  * <p> Recommendation: The peer key should be created on startup and on array join.
	  *  Check the
	  * permissions of the var/info/ directory and the server.keys file in that
	  * directory. Try restarting the server and/or re-creating the array.
	  * @param auth_name Client's identifier.
	  */
	public final LogMessage peerAuthJosiNegotiateNoKeyMessage(final String auth_name)
	{
		// Same recommendation as the Asad no-key message, with an impact specific to serialized
		// objects.
		return getErrorMessage().setExplanation(getErrorExplanation(
		"Failed to obtain key for peer authentication by "+LogPolicy.toString(auth_name)+".",
		"Peer connections will fail to pass serialized objects. This may make array\n"+
		"operation unstable.",
		"The peer key should be created on startup and on array join. Check the\n"+
		"permissions of the var/info/ directory and the server.keys file in that\n"+
		"directory. Try restarting the server and/or re-creating the array."))
		.setField("event","peerAuthJosiNegotiateNoKey")
		.setField("auth-name",auth_name);
	}

	/** Log a pre-configured event and message.
	  * <p> Explanation: Failed to obtain key for peer authentication by %s.
	  * <p> Impact: Peer connections will fail to pass serialized objects. This may
	  *  make array
	  * operation unstable.
	  * <p> Recommendation: The peer key should be created on startup and on array join.
	  *  Check the
	  * permissions of the var/info/ directory and the server.keys file in that
	  * directory. Try restarting the server and/or re-creating the array.
	  * @param auth_name Client's identifier.
	  */
	public final void peerAuthJosiNegotiateNoKey(String auth_name)
	{
		LogEvent event = peerAuthJosiNegotiateNoKeyEvent();
		// The message is built only when the error event passes its test.
		if (event.test()) event.log(peerAuthJosiNegotiateNoKeyMessage(auth_name));
	}

	/** Get the LogEvent for this message.
	  */
	public final LogEvent peerAuthJosiNegotiateExceptionEvent()
	{
		// Error level for an exception during negotiation.
		return getLogEvent("error");
	}

	/** Get a pre-configured message.
	  * <p> Explanation: The JOSI peer connection negotiation has failed. The exception
	  * 	thrown
	  * was: %s.
	  * <p> Impact: Peer connections will fail to pass serialized objects. This may
	  *  make array
	  * operation unstable.
	  * <p> Recommendation: You should ensure there is no problem with your network
	  *  connectivity and
	  * restart start the server. 
	  * @param e Java exception object.
	  */
	public final LogMessage peerAuthJosiNegotiateExceptionMessage(final Throwable e)
	{
		// The Throwable is put into the text through LogPolicy.toString and is also kept whole in
		// the "java-exception" field.
		return getErrorMessage().setExplanation(getErrorExplanation(
		"The JOSI peer connection negotiation has failed. The exception thrown\nwas: "+LogPolicy.toString(e)+".",
		"Peer connections will fail to pass serialized objects. This may make array\n"+
		"operation unstable.",
		"You should ensure there is no problem with your network connectivity and\n"+
		"restart start the server. "))
		.setField("event","peerAuthJosiNegotiateException")
		.setField("java-exception",e);
	}

	/** Log a pre-configured event and message.
	  * <p> Explanation: The JOSI peer connection negotiation has failed. The exception
	  * 	thrown
	  * was: %s.
	  * <p> Impact: Peer connections will fail to pass serialized objects. This may
	  *  make array
	  * operation unstable.
	  * <p> Recommendation: You should ensure there is no problem with your network
	  *  connectivity and
	  * restart start the server. 
	  * @param e Java exception object.
	  */
	public final void peerAuthJosiNegotiateException(Throwable e)
	{
		LogEvent event = peerAuthJosiNegotiateExceptionEvent();
		// The message is built only when the error event passes its test.
		if (event.test()) event.log(peerAuthJosiNegotiateExceptionMessage(e));
	}
}

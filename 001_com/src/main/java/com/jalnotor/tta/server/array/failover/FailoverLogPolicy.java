package com.jalnotor.tta.server.array.failover;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.util.ArrayList;

import javax.naming.directory.Attributes;

/**
 * Log policy for the failover category. Each event has three methods: one returning its LogEvent
 * at a fixed level, one building its LogMessage with an "event" field equal to the event name, and
 * one logging the message only when the event is enabled.
 */
public class FailoverLogPolicy extends LogPolicy
{
    public static final String CATEGORY = "server/failover";

    /**
     * Shared instance. The constructor is private, so callers log through this one policy and
     * never create their own.
     */
    public static final FailoverLogPolicy POLICY = new FailoverLogPolicy();

    //----------------------------------------
    // Constructors
    //----------------------------------------

    /**
     * Constructs the policy for the failover category.
     */
    private FailoverLogPolicy()
    {
        // Every event this policy creates is filed under the "server/failover" category.
        super(CATEGORY);
    }

    //----------------------------------------
    // Informational and error event-messages.
    //----------------------------------------

    /**
     * Returns the log-event for the "locatePrimary" case.
     * @return
     *  the log-event
     */
    public final LogEvent locatePrimaryEvent()
    {
        // Informational events use the "info" level. Routine progress events further down use
        // "moreinfo", and failures use "error".
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "locatePrimary" case.
     * @return
     *  a LogMessage for locatePrimary
     */
    public final LogMessage locatePrimaryMessage()
    {
        // The text is built inside toString, so the string work happens only when something
        // renders the explanation, not when the message object is created.
        final Object description = new Object() {
            public String toString()
            {
                return "Failover detected. " +
                       "Attempting to locate a back-up primary.";
            }
        };
        // Every message sets "event" to the event's name, so entries can be filtered by that field
        // whatever their text.
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "locatePrimary");
    }

    /**
     * Logs the "locatePrimary" event.
     */
    public final void locatePrimary()
    {
        final LogEvent event = locatePrimaryEvent();
        // The message is built only if the event is enabled at its level. This keeps a disabled
        // event from doing any work beyond the test.
        if (event.test()) event.log(locatePrimaryMessage());
    }

    /**
     * Returns the log-event for the "primaryRequest" case.
     * @return
     *  the log-event
     */
    public final LogEvent primaryRequestEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "primaryRequest" case.
     * @param host
     *  the host name of the server requesting the back-up primary
     * @return
     *  a LogMessage for primaryRequest
     */
    public final LogMessage primaryRequestMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                // The call is written as LogPolicy.toString(host) because, inside this anonymous
                // class, a bare toString(...) would resolve to the class's own no-argument
                // toString and not compile. Keep the qualifier when editing any of these
                // descriptions.
                return "Received a request to become the back-up primary " +
                       "from " + LogPolicy.toString(host) + ".";
            }
        };
        // The raw host goes into the structured "host" field, and the formatted form goes into the
        // text. Log consumers read the field by name, so keep the field keys stable.
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "primaryRequest")
            .setField("host", host);
    }

    /**
     * Logs the "primaryRequest" event.
     * @param host
     *  the host name of the server requesting the back-up primary
     */
    public final void primaryRequest(final String host)
    {
        final LogEvent event = primaryRequestEvent();
        if (event.test()) event.log(primaryRequestMessage(host));
    }

    /**
     * Returns the log-event for the "rejectingSecondaryFailover" case.
     * @return
     *  the log-event
     */
    public final LogEvent rejectingSecondaryFailoverEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "rejectingSecondaryFailover" case.
     * @param state
     *  the server state
     * @return
     *  a LogMessage for rejectingSecondaryFailover
     */
    public final LogMessage rejectingSecondaryFailoverMessage(final String state)
    {
        final Object description = new Object() {
            public String toString()
            {
                // The state is logged as passed in. This method does not check whether the mode is
                // valid.
                return "Rejecting a request to become the back-up primary.\n" +
                       "This node is currently in mode, " + LogPolicy.toString(state) + ", " +
                       "and cannot process the request.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "rejectingSecondaryFailover")
            .setField("state", state);
    }

    /**
     * Logs the "rejectingSecondaryFailover" event.
     * @param state
     *  the state of the server which received the request
     */
    public final void rejectingSecondaryFailover(final String state)
    {
        final LogEvent event = rejectingSecondaryFailoverEvent();
        if (event.test()) event.log(rejectingSecondaryFailoverMessage(state));
    }

    /**
     * Returns the log-event for the "notSecondary" case.
     * @return
     *  the log-event
     */
    public final LogEvent notSecondaryEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "notSecondary" case.
     * @param host
     *  the host name of the server requesting the back-up primary
     * @return
     *  a LogMessage for notSecondary
     */
    public final LogMessage notSecondaryMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Rejecting a request to become the back-up primary.\n" +
                       "The requesting node, " + LogPolicy.toString(host) + ", " +
                       "is not a secondary in the array.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "notSecondary")
            .setField("host", host);
    }

    /**
     * Logs the "notSecondary" event.
     * @param host
     *  the name of the host that requested the back-up primary
     */
    public final void notSecondary(final String host)
    {
        final LogEvent event = notSecondaryEvent();
        if (event.test()) event.log(notSecondaryMessage(host));
    }

    /**
     * Returns the log-event for the "sameServer" case.
     * @return
     *  the log-event
     */
    public final LogEvent sameServerEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "sameServer" case.
     * @return
     *  a LogMessage for sameServer
     */
    public final LogMessage sameServerMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Rejecting a request from the local server to become " +
                       "the back-up primary.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "sameServer");
    }

    /**
     * Logs the "sameServer" event.
     */
    public final void sameServer()
    {
        final LogEvent event = sameServerEvent();
        if (event.test()) event.log(sameServerMessage());
    }

    /**
     * Returns the log-event for the "isPrimary" case.
     * @return
     *  the log-event
     */
    public final LogEvent isPrimaryEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "isPrimary" case.
     * @return
     *  a LogMessage for isPrimary
     */
    public final LogMessage isPrimaryMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Rejecting a request to become the back-up primary as " +
                       "this node is already the primary.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "isPrimary");
    }

    /**
     * Logs the "isPrimary" event.
     */
    public final void isPrimary()
    {
        final LogEvent event = isPrimaryEvent();
        if (event.test()) event.log(isPrimaryMessage());
    }

    /**
     * Returns the log-event for the "primaryContactable" case.
     * @return
     *  the log-event
     */
    public final LogEvent primaryContactableEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "primaryContactable" case.
     * @return
     *  a LogMessage for primaryContactable
     */
    public final LogMessage primaryContactableMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Rejecting a request to become the back-up primary.\n" +
                       "The primary of this array is still contactable.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "primaryContactable");
    }

    /**
     * Logs the "primaryContactable" event.
     */
    public final void primaryContactable()
    {
        final LogEvent event = primaryContactableEvent();
        if (event.test()) event.log(primaryContactableMessage());
    }

    /**
     * Returns the log-event for the "contactBackupPrimary" case.
     * @return
     *  the log-event
     */
    public final LogEvent contactBackupPrimaryEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "contactBackupPrimary" case.
     * @param host
     *  the host name of the server being contacted
     * @return
     *  a LogMessage for contactBackupPrimary
     */
    public final LogMessage contactBackupPrimaryMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Contacting " + LogPolicy.toString(host) + " to request it " +
                       "becomes the back-up primary.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "contactBackupPrimary")
            .setField("host", host);
    }

    /**
     * Logs the "contactBackupPrimary" event.
     * @param host
     *  the host name of the server being contacted
     */
    public final void contactBackupPrimary(final String host)
    {
        final LogEvent event = contactBackupPrimaryEvent();
        if (event.test()) event.log(contactBackupPrimaryMessage(host));
    }

    /**
     * Returns the log-event for the "rejectedByPrimary" case.
     * @return
     *  the log-event
     */
    public final LogEvent rejectedByPrimaryEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "rejectedByPrimary" case.
     * @param host
     *  the host name of the server rejecting the request
     * @return
     *  a LogMessage for rejectedByPrimary
     */
    public final LogMessage rejectedByPrimaryMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "The candidate, " + LogPolicy.toString(host) + ", has " +
                       "rejected the request to become the back-up primary.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "rejectedByPrimary")
            .setField("host", host);
    }

    /**
     * Logs the "rejectedByPrimary" event.
     * @param host
     *  the host name of the server which was asked to become the back-up
     *  primary
     */
    public final void rejectedByPrimary(final String host)
    {
        final LogEvent event = rejectedByPrimaryEvent();
        if (event.test()) event.log(rejectedByPrimaryMessage(host));
    }

    /**
     * Returns the log-event for the "acceptedByPrimary" case.
     * @return
     *  the log-event
     */
    public final LogEvent acceptedByPrimaryEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "acceptedByPrimary" case.
     * @param host
     *  the host name of the server accepting the request
     * @return
     *  a LogMessage for acceptedByPrimary
     */
    public final LogMessage acceptedByPrimaryMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "The candidate, " + LogPolicy.toString(host) + ", has " +
                       "accepted the request to become the back-up primary.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "acceptedByPrimary")
            .setField("host", host);
    }

    /**
     * Logs the "acceptedByPrimary" event.
     * @param host
     *  the host name of the server which was asked to become the back-up
     *  primary
     */
    public final void acceptedByPrimary(final String host)
    {
        final LogEvent event = acceptedByPrimaryEvent();
        if (event.test()) event.log(acceptedByPrimaryMessage(host));
    }

    /**
     * Returns the log-event for the "recoveryRequest" case.
     * @return
     *  the log-event
     */
    public final LogEvent recoveryRequestEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "recoveryRequest" case.
     * @return
     *  a LogMessage for recoveryRequest
     */
    public final LogMessage recoveryRequestMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Received a recovery request from the original " +
                       "primary.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "recoveryRequest");
    }

    /**
     * Logs the "recoveryRequest" event.
     */
    public final void recoveryRequest()
    {
        final LogEvent event = recoveryRequestEvent();
        if (event.test()) event.log(recoveryRequestMessage());
    }

    /**
     * Returns the log-event for the "recoveryRejected" case.
     * @return
     *  the log-event
     */
    public final LogEvent recoveryRejectedEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "recoveryRejected" case.
     * @param host
     *  the host name of the server rejecting the request
     * @return
     *  a LogMessage for recoveryRejected
     */
    public final LogMessage recoveryRejectedMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "The recovery request has been rejected by " +
                       LogPolicy.toString(host) + ".";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "recoveryRejected")
            .setField("host", host);
    }

    /**
     * Logs the "recoveryRejected" event.
     * @param host
     *  the host name of the server rejecting the request
     */
    public final void recoveryRejected(final String host)
    {
        final LogEvent event = recoveryRejectedEvent();
        if (event.test()) event.log(recoveryRejectedMessage(host));
    }

    /**
     * Returns the log-event for the "attemptRecovery" case.
     * @return
     *  the log-event
     */
    public final LogEvent attemptRecoveryEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "attemptRecovery" case.
     * @param host
     *  the host name of the original primary
     * @return
     *  a LogMessage for attemptRecovery
     */
    public final LogMessage attemptRecoveryMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Resumed contact with " + LogPolicy.toString(host) + ". " +
                       "Attempting to recover the array.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "attemptRecovery")
            .setField("host", host);
    }

    /**
     * Logs the "attemptRecovery" event.
     * @param host
     *  the host name of the original primary
     */
    public final void attemptRecovery(final String host)
    {
        final LogEvent event = attemptRecoveryEvent();
        if (event.test()) event.log(attemptRecoveryMessage(host));
    }

    /**
     * Returns the log-event for the "rejectingRecoveryNoSubArray" case.
     * @return
     *  the log-event
     */
    public final LogEvent rejectingRecoveryNoSubArrayEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "rejectingRecoveryNoSubArray" case.
     * @return
     *  a LogMessage for rejectingRecoveryNoSubArray
     */
    public final LogMessage rejectingRecoveryNoSubArrayMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Rejecting a recovery request as the array is not " +
                       "a sub-array.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "rejectingRecoveryNoSubArray");
    }

    /**
     * Logs the "rejectingRecoveryNoSubArray" event.
     */
    public final void rejectingRecoveryNoSubArray()
    {
        final LogEvent event = rejectingRecoveryNoSubArrayEvent();
        if (event.test()) event.log(rejectingRecoveryNoSubArrayMessage());
    }

    /**
     * Returns the log-event for the "rejectingRecoveryNotPrimary" case.
     * @return
     *  the log-event
     */
    public final LogEvent rejectingRecoveryNotPrimaryEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "rejectingRecoveryNotPrimary" case.
     * @return
     *  a LogMessage for rejectingRecoveryNotPrimary
     */
    public final LogMessage rejectingRecoveryNotPrimaryMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Rejecting a recovery request as this node is not " +
                       "a back-up primary.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "rejectingRecoveryNotPrimary");
    }

    /**
     * Logs the "rejectingRecoveryNotPrimary" event.
     */
    public final void rejectingRecoveryNotPrimary()
    {
        final LogEvent event = rejectingRecoveryNotPrimaryEvent();
        if (event.test()) event.log(rejectingRecoveryNotPrimaryMessage());
    }

    /**
     * Returns the log-event for the "rejectingRecoveryIgnore" case.
     * @return
     *  the log-event
     */
    public final LogEvent rejectingRecoveryIgnoreEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "rejectingRecoveryIgnore" case.
     * @param returnAction
     *  the primary return action policy
     * @return
     *  a LogMessage for rejectingRecoveryIgnore
     */
    public final LogMessage rejectingRecoveryIgnoreMessage(final String returnAction)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Rejecting a recovery request with action " +
                       LogPolicy.toString(returnAction) + ".";
            }
        };
        // The return action is stored under the "state" key, not a key of its own. Queries for
        // this event must read "state".
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "rejectingRecoveryIgnore")
            .setField("state", returnAction);
    }

    /**
     * Logs the "rejectingRecoveryIgnore" event.
     * @param returnAction
     *  the primary return action policy
     */
    public final void rejectingRecoveryIgnore(final String returnAction)
    {
        final LogEvent event = rejectingRecoveryIgnoreEvent();
        if (event.test()) event.log(rejectingRecoveryIgnoreMessage(returnAction));
    }

    /**
     * Returns the log-event for the "unsupportedPrimaryReturnAction" case.
     * @return
     *  the log-event
     */
    public final LogEvent unsupportedPrimaryReturnActionEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "unsupportedPrimaryReturnAction" case.
     * @param state
     *  the unsupported primary return action policy
     * @return
     *  a LogMessage for unsupportedPrimaryReturnAction
     */
    public final LogMessage unsupportedPrimaryReturnActionMessage(final String state)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "The given primary return action, " + LogPolicy.toString(state) + ", " +
                       "is not supported.\n" +
                       "Reverting to the supported value, ignore.  ";
            }
        };
        // This event also records the return action under "state", matching
        // rejectingRecoveryIgnore and invalidReturnAction.
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "unsupportedPrimaryReturnAction")
            .setField("state", state);
    }

    /**
     * Logs the "unsupportedPrimaryReturnAction" event.
     * @param state
     *  the unsupported primary return action policy
     */
    public final void unsupportedPrimaryReturnAction(final String state)
    {
        final LogEvent event = unsupportedPrimaryReturnActionEvent();
        if (event.test()) event.log(unsupportedPrimaryReturnActionMessage(state));
    }

    /**
     * Returns the log-event for the "cleanCallReceived" case.
     * @return
     *  the log-event
     */
    public final LogEvent cleanCallReceivedEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "cleanCallReceived" case.
     * @return
     *  a LogMessage for cleanCallReceived
     */
    public final LogMessage cleanCallReceivedMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Received the instruction to clean our array state.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "cleanCallReceived");
    }

    /**
     * Logs the "cleanCallReceived" event.
     */
    public final void cleanCallReceived()
    {
        final LogEvent event = cleanCallReceivedEvent();
        if (event.test()) event.log(cleanCallReceivedMessage());
    }

    /**
     * Returns the log-event for the "cleanSucceeded" case.
     * @return
     *  the log-event
     */
    public final LogEvent cleanSucceededEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "cleanSucceeded" case.
     * @return
     *  a LogMessage for cleanSucceeded
     */
    public final LogMessage cleanSucceededMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Successfully cleaned array state.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "cleanSucceeded");
    }

    /**
     * Logs the "cleanSucceeded" event.
     */
    public final void cleanSucceeded()
    {
        final LogEvent event = cleanSucceededEvent();
        if (event.test()) event.log(cleanSucceededMessage());
    }

    /**
     * Returns the log-event for the "secondaryRecovery" case.
     * @return
     *  the log-event
     */
    public final LogEvent secondaryRecoveryEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "secondaryRecovery" case.
     * @return
     *  a LogMessage for secondaryRecovery
     */
    public final LogMessage secondaryRecoveryMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Received a message indicating that this node will be accepted\n" +
                       "back in to the array as a secondary.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "secondaryRecovery");
    }

    /**
     * Logs the "secondaryRecovery" event.
     */
    public final void secondaryRecovery()
    {
        final LogEvent event = secondaryRecoveryEvent();
        if (event.test()) event.log(secondaryRecoveryMessage());
    }

    /**
     * Returns the log-event for the "primaryRecovery" case.
     * @return
     *  the log-event
     */
    public final LogEvent primaryRecoveryEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "primaryRecovery" case.
     * @return
     *  a LogMessage for primaryRecovery
     */
    public final LogMessage primaryRecoveryMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Received a message indicating that this node will be accepted\n" +
                       "back into the array as the primary. ";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "primaryRecovery");
    }

    /**
     * Logs the "primaryRecovery" event.
     */
    public final void primaryRecovery()
    {
        final LogEvent event = primaryRecoveryEvent();
        if (event.test()) event.log(primaryRecoveryMessage());
    }

    /**
     * Returns the log-event for the "acceptRecovery" case.
     * @return
     *  the log-event
     */
    public final LogEvent acceptRecoveryEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "acceptRecovery" case.
     * @return
     *  a LogMessage for acceptRecovery
     */
    public final LogMessage acceptRecoveryMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Attempting a recovery of the array with this node as " +
                       "the primary.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "acceptRecovery");
    }

    /**
     * Logs the "acceptRecovery" event.
     */
    public final void acceptRecovery()
    {
        final LogEvent event = acceptRecoveryEvent();
        if (event.test()) event.log(acceptRecoveryMessage());
    }

    /**
     * Returns the log-event for the "recoveringNode" case.
     * @return
     *  the log-event
     */
    public final LogEvent recoveringNodeEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "recoveringNode" case.
     * @param host
     *  the host name of the node being recovered
     * @return
     *  a LogMessage for recoveringNode
     */
    public final LogMessage recoveringNodeMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Recovering " + LogPolicy.toString(host) + ".";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "recoveringNode")
            .setField("host", host);
    }

    /**
     * Logs the "recoveringNode" event.
     */
    public final void recoveringNode(final String host)
    {
        final LogEvent event = recoveringNodeEvent();
        if (event.test()) event.log(recoveringNodeMessage(host));
    }

    /**
     * Returns the log-event for the "noAcceptSecondary" case.
     * @return
     *  the log-event
     */
    public final LogEvent noAcceptSecondaryEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "noAcceptSecondary" case.
     * @return
     *  a LogMessage for noAcceptSecondary
     */
    public final LogMessage noAcceptSecondaryMessage()
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    // Only the wording names "ignore" as the fallback. This policy only logs the
                    // event and does not change the return action itself.
                    return "Unable to support the return action \"acceptsecondary\" as there are multiple\n" +
                           "sub-arrays. Reverting to a return action of \"ignore\".";
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "noAcceptSecondary");
    }

    /**
     * Logs the "noAcceptSecondary" event.
     */
    public final void noAcceptSecondary()
    {
        final LogEvent event = noAcceptSecondaryEvent();
        if (event.test()) event.log(noAcceptSecondaryMessage());
    }

    /**
     * Returns the log-event for the "abortingRepair" case.
     * @return
     *  the log-event
     */
    public final LogEvent abortingRepairEvent()
    {
        return getLogEvent(
            "info"
        );
    }

    /**
     * Returns the LogMessage for the "abortingRepair" case.
     * @return
     *  a LogMessage for abortingRepair
     */
    public final LogMessage abortingRepairMessage()
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    return "Received communication from the primary during the repair phase. The repair\n" +
                           "has been aborted and this node will remain in the original array.";
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "abortingRepair");
    }

    /**
     * Logs the "abortingRepair" event.
     */
    public final void abortingRepair()
    {
        final LogEvent event = abortingRepairEvent();
        if (event.test()) event.log(abortingRepairMessage());
    }

    /**
     * Returns the log-event for the "removeSubArrayMembers" case.
     * @return
     *  the log-event
     */
    public final LogEvent removeSubArrayMembersEvent()
    {
        // From here through subArraySkidMappingError, events use the "moreinfo" level. They are
        // filtered separately from the "info" progress events above.
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "removeSubArrayMembers" case.
     * @return
     *  a LogMessage for removeSubArrayMembers
     */
    public final LogMessage removeSubArrayMembersMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Removing secondaries that are members of the sub array.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "removeSubArrayMembers");
    }

    /**
     * Logs the "removeSubArrayMembers" event.
     */
    public final void removeSubArrayMembers()
    {
        final LogEvent event = removeSubArrayMembersEvent();
        if (event.test()) event.log(removeSubArrayMembersMessage());
    }

    /**
     * Returns the log-event for the "recoveryMode" case.
     * @return
     *  the log-event
     */
    public final LogEvent recoveryModeEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "recoveryMode" case.
     * @param state
     *  the operating mode
     * @return
     *  a LogMessage for recoveryMode
     */
    public final LogMessage recoveryModeMessage(final String state)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Recovery mode is " + LogPolicy.toString(state) + ". ";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "recoveryMode")
            .setField("state", state);
    }

    /**
     * Logs the "recoveryMode" event.
     * @param state
     *  the operating mode
     */
    public final void recoveryMode(final String state)
    {
        final LogEvent event = recoveryModeEvent();
        if (event.test()) event.log(recoveryModeMessage(state));
    }

    /**
     * Returns the log-event for the "showOperatingMode" case.
     * @return
     *  the log-event
     */
    public final LogEvent showOperatingModeEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "showOperatingMode" case.
     * @param state
     *  the operating mode
     * @return
     *  a LogMessage for showOperatingMode
     */
    public final LogMessage showOperatingModeMessage(final String state)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Current array operating-mode for this host is " + LogPolicy.toString(state) + ".";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "showOperatingMode")
            .setField("state", state);
    }

    /**
     * Logs the "showOperatingMode" event.
     * @param state
     *  the operating mode
     */
    public final void showOperatingMode(final String state)
    {
        final LogEvent event = showOperatingModeEvent();
        if (event.test()) event.log(showOperatingModeMessage(state));
    }

    /**
     * Returns the log-event for the "attemptingRemaster" case.
     * @return
     *  the log-event
     */
    public final LogEvent attemptingRemasterEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "attemptingRemaster" case.
     * @param host
     *  the host name of the server being set as a secondary
     * @return
     *  a LogMessage for attemptingRemaster
     */
    public final LogMessage attemptingRemasterMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Attempting to reset " + LogPolicy.toString(host) + " to be " +
                       "a secondary in the array.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "attemptingRemaster")
            .setField("host", host);
    }

    /**
     * Logs the "attemptingRemaster" event.
     * @param host
     *  the host name of the server being set as a secondary
     */
    public final void attemptingRemaster(final String host)
    {
        final LogEvent event = attemptingRemasterEvent();
        if (event.test()) event.log(attemptingRemasterMessage(host));
    }

    /**
     * Returns the log-event for the "queryingPrimary" case.
     * @return
     *  the log-event
     */
    public final LogEvent queryingPrimaryEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "queryingPrimary" case.
     * @return
     *  a LogMessage for queryingPrimary
     */
    public final LogMessage queryingPrimaryMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Querying the primary to verify its status.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "queryingPrimary");
    }

    /**
     * Logs the "queryingPrimary" event.
     */
    public final void queryingPrimary()
    {
        final LogEvent event = queryingPrimaryEvent();
        if (event.test()) event.log(queryingPrimaryMessage());
    }

    /**
     * Returns the log-event for the "primaryResponseSucceeded" case.
     * @return
     *  the log-event
     */
    public final LogEvent primaryResponseSucceededEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "primaryResponseSucceeded" case.
     * @return
     *  a LogMessage for primaryResponseSucceeded
     */
    public final LogMessage primaryResponseSucceededMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "The primary responded to a query and verified itself " +
                       "as available.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "primaryResponseSucceeded");
    }

    /**
     * Logs the "primaryResponseSucceeded" event.
     */
    public final void primaryResponseSucceeded()
    {
        final LogEvent event = primaryResponseSucceededEvent();
        if (event.test()) event.log(primaryResponseSucceededMessage());
    }

    /**
     * Returns the log-event for the "primaryResponseFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent primaryResponseFailedEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "primaryResponseFailed" case.
     * @return
     *  a LogMessage for primaryResponseFailed
     */
    public final LogMessage primaryResponseFailedMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "The primary failed to respond to a query and has " +
                       "been marked as unavailable.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "primaryResponseFailed");
    }

    /**
     * Logs the "primaryResponseFailed" event.
     */
    public final void primaryResponseFailed()
    {
        final LogEvent event = primaryResponseFailedEvent();
        if (event.test()) event.log(primaryResponseFailedMessage());
    }

    /**
     * Returns the log-event for the "remasterFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent remasterFailedEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "remasterFailed" case.
     * @param host
     *  the host name of the server being set as a secondary
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for remasterFailed
     */
    public final LogMessage remasterFailedMessage(
        final String host,
        final Throwable exception)
    {
        final Object description = new Object() {
            public String toString()
            {
                // The exception is rendered into the text and also attached under
                // "java-exception", so it can be read either way.
                return "Failed to set " + LogPolicy.toString(host) + " to be " +
                       "a secondary in the array.\n" +
                       LogPolicy.toString(exception);
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "remasterFailed")
            .setField("host", host)
            .setField("java-exception", exception);
    }

    /**
     * Logs the "remasterFailed" event.
     * @param host
     *  the host name of the server being set as a secondary
     * @param exception
     *  the exception thrown
     */
    public final void remasterFailed(
        final String host,
        final Throwable exception)
    {
        final LogEvent event = remasterFailedEvent();
        if (event.test()) event.log(remasterFailedMessage(host, exception));
    }

    /**
     * Returns the log-event for the "remasterSucceeded" case.
     * @return
     *  the log-event
     */
    public final LogEvent remasterSucceededEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "remasterSucceeded" case.
     * @param host
     *  the host name of the server added
     * @return
     *  a LogMessage for remasterSucceeded
     */
    public final LogMessage remasterSucceededMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Successfully added " + LogPolicy.toString(host) + " to the array.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "remasterSucceeded")
            .setField("host", host);
    }

    /**
     * Logs the "remasterSucceeded" event.
     * @param host
     *  the host name of the server added to the array
     */
    public final void remasterSucceeded(final String host)
    {
        final LogEvent event = remasterSucceededEvent();
        if (event.test()) event.log(remasterSucceededMessage(host));
    }

    /**
     * Returns the log-event for the "highestPrioritySecondary" case.
     * @return
     *  the log-event
     */
    public final LogEvent highestPrioritySecondaryEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "highestPrioritySecondary" case.
     * @param host
     *  the host name of the server with the highest priority
     * @return
     *  a LogMessage for highestPrioritySecondary
     */
    public final LogMessage highestPrioritySecondaryMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "The highest priority secondary is " + LogPolicy.toString(host) + ".";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "highestPrioritySecondary")
            .setField("host", host);
    }

    /**
     * Logs the "highestPrioritySecondary" event.
     * @param host
     *  the host name of the server with the highest priority
     */
    public final void highestPrioritySecondary(final String host)
    {
        final LogEvent event = highestPrioritySecondaryEvent();
        if (event.test()) event.log(highestPrioritySecondaryMessage(host));
    }

    /**
     * Returns the log-event for the "makeBackupPrimary" case.
     * @return
     *  the log-event
     */
    public final LogEvent makeBackupPrimaryEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "makeBackupPrimary" case.
     * @return
     *  a LogMessage for makeBackupPrimary
     */
    public final LogMessage makeBackupPrimaryMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Converting this server to a back-up primary.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "makeBackupPrimary");
    }

    /**
     * Logs the "makeBackupPrimary" event.
     */
    public final void makeBackupPrimary()
    {
        final LogEvent event = makeBackupPrimaryEvent();
        if (event.test()) event.log(makeBackupPrimaryMessage());
    }

    /**
     * Returns the log-event for the "waitingToResubmit" case.
     * @return
     *  the log-event
     */
    public final LogEvent waitingToResubmitEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "waitingToResubmit" case.
     * @param host
     *  the host name of the server
     * @return
     *  a LogMessage for waitingToResubmit
     */
    public final LogMessage waitingToResubmitMessage(final String host)
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Waiting to re-submit back-up primary request to " +
                       LogPolicy.toString(host) + ".";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "waitingToResubmit")
            .setField("host", host);
    }

    /**
     * Logs the "waitingToResubmit" event.
     * @param host
     *  the host name of the server
     */
    public final void waitingToResubmit(final String host)
    {
        final LogEvent event = waitingToResubmitEvent();
        if (event.test()) event.log(waitingToResubmitMessage(host));
    }

    /**
     * Returns the log-event for the "backupPrimarySuccess" case.
     * @return
     *  the log-event
     */
    public final LogEvent backupPrimarySuccessEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "backupPrimarySuccess" case.
     * @return
     *  a LogMessage for backupPrimarySuccess
     */
    public final LogMessage backupPrimarySuccessMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Successfully converted this server to a back-up primary.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "backupPrimarySuccess");
    }

    /**
     * Logs the "backupPrimarySuccess" event.
     */
    public final void backupPrimarySuccess()
    {
        final LogEvent event = backupPrimarySuccessEvent();
        if (event.test()) event.log(backupPrimarySuccessMessage());
    }

    /**
     * Returns the log-event for the "addedSubArraySkidKey" case.
     * @return
     *  the log-event
     */
    public final LogEvent addedSubArraySkidKeyEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "addedSubArraySkidKey" case.
     * @return
     *  a LogMessage for addedSubArraySkidKey
     */
    public final LogMessage addedSubArraySkidKeyMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "Successfully added the new sub-array SKID key to the keystore.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "addedSubArraySkidKey");
    }

    /**
     * Logs the "addedSubArraySkidKey" event.
     */
    public final void addedSubArraySkidKey()
    {
        final LogEvent event = addedSubArraySkidKeyEvent();
        if (event.test()) event.log(addedSubArraySkidKeyMessage());
    }

    /**
     * Returns the log-event for the "originalArrayStateAdded" case.
     * @return
     *  the log-event
     */
    public final LogEvent originalArrayStateAddedEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "originalArrayStateAdded" case.
     * @param attributes
     *  the LDAP attributes for the node
     * @return
     *  a LogMessage for originalArrayStateAdded
     */
    public final LogMessage originalArrayStateAddedMessage(final Attributes attributes)
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    return "The original array state has been successfully added.\n\n"
                        +"Original State:\n"+LogPolicy.toString(attributes);
                }
            };
        // The Attributes object itself is attached as the field. The description holds only its
        // rendered form.
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "originalArrayStateAdded")
            .setField("attributes", attributes);
    }

    /**
     * Logs the "originalArrayStateAdded" event.
     * @param attributes
     *  the LDAP attributes for the node
     */
    public final void originalArrayStateAdded(final Attributes attributes)
    {
        final LogEvent event = originalArrayStateAddedEvent();
        if (event.test()) event.log(originalArrayStateAddedMessage(attributes));
    }

    /**
     * Returns the log-event for the "originalArrayStateReset" case.
     * @return
     *  the log-event
     */
    public final LogEvent originalArrayStateResetEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "originalArrayStateReset" case.
     * @return
     *  a LogMessage for originalArrayStateReset
     */
    public final LogMessage originalArrayStateResetMessage()
    {
        final Object description = new Object() {
            public String toString()
            {
                return "The original array state has been successfully reset.";
            }
        };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "originalArrayStateReset");
    }

    /**
     * Logs the "originalArrayStateReset" event.
     */
    public final void originalArrayStateReset()
    {
        final LogEvent event = originalArrayStateResetEvent();
        if (event.test()) event.log(originalArrayStateResetMessage());
    }

    /**
     * Returns the log-event for the "failedToCloseReader" case.
     * @return
     *  the log-event
     */
    public final LogEvent failedToCloseReaderEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "failedToCloseReader" case.
     * @param state
     *  the state that is to be closed
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for failedToCloseReader
     */
    public final LogMessage failedToCloseReaderMessage(final String state, final Throwable exception)
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    return "Failed to close storage reader.\n"+LogPolicy.toString(state)+"\n\n"
                        +"Reason\n"+LogPolicy.toString(exception);
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "failedToCloseReader")
            .setField("state", state)
            .setField("java-exception", exception);
    }

    /**
     * Logs the "failedToCloseReader" event.
     * @param state
     *  the state that is to be closed
     * @param exception
     *  the exception thrown
     */
    public final void failedToCloseReader(final String state, final Throwable exception)
    {
        final LogEvent event = failedToCloseReaderEvent();
        if (event.test()) event.log(failedToCloseReaderMessage(state, exception));
    }

    /**
     * Returns the log-event for the "addedToBackupList" case.
     * @return
     *  the log-event
     */
    public final LogEvent addedToBackupListEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "addedToBackupList" case.
     * @param host
     *  the host name of the server added
     * @return
     *  a LogMessage for addedToBackupList
     */
    public final LogMessage addedToBackupListMessage(final String host)
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    return "Added "+LogPolicy.toString(host)+" to the backup primary list.";
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "addedToBackupList")
            .setField("host", host);
    }

    /**
     * Logs the "addedToBackupList" event.
     * @param host
     *  the host name of the server
     */
    public final void addedToBackupList(final String host)
    {
        final LogEvent event = addedToBackupListEvent();
        if (event.test()) event.log(addedToBackupListMessage(host));
    }

    /**
     * Returns the log-event for the "removedFromBackupList" case.
     * @return
     *  the log-event
     */
    public final LogEvent removedFromBackupListEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "removedFromBackupList" case.
     * @param host
     *  the host name of the server removed
     * @return
     *  a LogMessage for removedFromBackupList
     */
    public final LogMessage removedFromBackupListMessage(final String host)
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    return "Removed "+LogPolicy.toString(host)+" from the backup primary list.";
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "removedFromBackupList")
            .setField("host", host);
    }

    /**
     * Logs the "removedFromBackupList" event.
     * @param host
     *  the host name of the server
     */
    public final void removedFromBackupList(final String host)
    {
        final LogEvent event = removedFromBackupListEvent();
        if (event.test()) event.log(removedFromBackupListMessage(host));
    }

    /**
     * Returns the log-event for the "updatedBackupPrimaryList" case.
     * @return
     *  the log-event
     */
    public final LogEvent updatedBackupPrimaryListEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "updatedBackupPrimaryList" case.
     * @param serverList
     *  the host names of the new servers in the list
     * @return
     *  a LogMessage for updatedBackupPrimaryList
     */
    public final LogMessage updatedBackupPrimaryListMessage(final ArrayList<String> serverList)
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    // The text holds the rendered list, and the "server-list" field holds the
                    // ArrayList itself.
                    return "Updated the backup primary list.\nServers: "+LogPolicy.toString(serverList);
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "updatedBackupPrimaryList")
            .setField("server-list", serverList);
    }

    /**
     * Logs the "updatedBackupPrimaryList" event.
     * @param serverList
     *  the host names of the new servers in the list
     */
    public final void updatedBackupPrimaryList(final ArrayList<String> serverList)
    {
        final LogEvent event = updatedBackupPrimaryListEvent();
        if (event.test()) event.log(updatedBackupPrimaryListMessage(serverList));
    }

    /**
     * Returns the log-event for the "clearedBackupPrimaryList" case.
     * @return
     *  the log-event
     */
    public final LogEvent clearedBackupPrimaryListEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "clearedBackupPrimaryList" case.
     * @return
     *  a LogMessage for clearedBackupPrimaryList
     */
    public final LogMessage clearedBackupPrimaryListMessage()
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    return "Cleared the backup primary list.";
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "clearedBackupPrimaryList");
    }

    /**
     * Logs the "clearedBackupPrimaryList" event.
     */
    public final void clearedBackupPrimaryList()
    {
        final LogEvent event = clearedBackupPrimaryListEvent();
        if (event.test()) event.log(clearedBackupPrimaryListMessage());
    }

    /**
     * Returns the log-event for the "createdBackupPrimaryList" case.
     * @return
     *  the log-event
     */
    public final LogEvent createdBackupPrimaryListEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "createdBackupPrimaryList" case.
     * @param attributes
     *  the LDAP attributes for the node
     * @return
     *  a LogMessage for createdBackupPrimaryList
     */
    public final LogMessage createdBackupPrimaryListMessage(final Attributes attributes)
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    return "Create a new backup primary list.\n\n"
                        +"Backup Primary List\n"+LogPolicy.toString(attributes);
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "createdBackupPrimaryList")
            .setField("attributes", attributes);
    }

    /**
     * Logs the "createdBackupPrimaryList" event.
     * @param attributes
     *  the LDAP attributes for the node
     */
    public final void createdBackupPrimaryList(final Attributes attributes)
    {
        final LogEvent event = createdBackupPrimaryListEvent();
        if (event.test()) event.log(createdBackupPrimaryListMessage(attributes));
    }

    /**
     * Returns the log-event for the "changedBackupList" case.
     * @return
     *  the log-event
     */
    public final LogEvent changedBackupListEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "changedBackupList" case.
     * @param host
     *  the host name of the server changed
     * @param originalPosition
     *  the position of the server before the change
     * @param newPosition
     *  the position of the server after the change
     * @return
     *  a LogMessage for changedBackupList
     */
    public final LogMessage changedBackupListMessage(final String host, final Integer originalPosition, final Integer newPosition)
    {
        // Positions are boxed Integers, and each is rendered through LogPolicy.toString. A null
        // position therefore reaches that helper rather than being unboxed here.
        final Object description = new Object()
            {
                public String toString()
                {
                    return "The backup primary list has been successfully changed.\n\n"
                        +"Host "+LogPolicy.toString(host)+" was moved from position "+LogPolicy.toString(originalPosition)
                        +" to position "+LogPolicy.toString(newPosition)+".";
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "changedBackupList")
            .setField("host", host)
            .setField("original-int", originalPosition)
            .setField("new-int", newPosition);
    }

    /**
     * Logs the "changedBackupList" event.
     * @param host
     *  the host name of the server changed
     * @param originalPosition
     *  the position of the server before the change
     * @param newPosition
     *  the position of the server after the change
     */
    public final void changedBackupList(final String host, final Integer originalPosition, final Integer newPosition)
    {
        final LogEvent event = changedBackupListEvent();
        if (event.test()) event.log(changedBackupListMessage(host, originalPosition, newPosition));
    }
    /**
     * The int and Integer overloads that follow let callers pass either primitive or boxed
     * positions. Each one boxes its ints with Integer.valueOf and ends in the Integer,Integer
     * version, so every mix of arguments produces the same message.
     */
    public final LogMessage changedBackupListMessage(final String host, final int originalPosition, final Integer newPosition)
    {
        return changedBackupListMessage(host, Integer.valueOf(originalPosition), newPosition);
    }
    public final LogMessage changedBackupListMessage(final String host, final int originalPosition, final int newPosition)
    {
        return changedBackupListMessage(host, Integer.valueOf(originalPosition), Integer.valueOf(newPosition));
    }
    /**
     * Boxes the int argument and delegates, so the event test and message building stay in one
     * place.
     */
    public final void changedBackupList(final String host, final int originalPosition, final Integer newPosition)
    {
        changedBackupList(host, Integer.valueOf(originalPosition), newPosition);
    }
    public final void changedBackupList(final String host, final int originalPosition, final int newPosition)
    {
        changedBackupList(host, Integer.valueOf(originalPosition), Integer.valueOf(newPosition));
    }
    public final LogMessage changedBackupListMessage(final String host, final Integer originalPosition, final int newPosition)
    {
        return changedBackupListMessage(host, originalPosition, Integer.valueOf(newPosition));
    }
    public final void changedBackupList(final String host, final Integer originalPosition, final int newPosition)
    {
        changedBackupList(host, originalPosition, Integer.valueOf(newPosition));
    }

    /**
     * Returns the log-event for the "cleanedArrayReceived" case.
     * @return
     *  the log-event
     */
    public final LogEvent cleanedArrayReceivedEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "cleanedArrayReceived" case.
     * @param primary
     *  the host name of the new primary
     * @param secondaryList
     *  the list of new secondary host names
     * @param downServerList
     *  the list of servers removed from the array
     * @return
     *  a LogMessage for cleanedArrayReceived
     */
    public final LogMessage cleanedArrayReceivedMessage(final String primary, final ArrayList<String> secondaryList, final ArrayList<String> downServerList)
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    return "We have been instructed to restore our array state to:\n"
                        +"Primary: "+LogPolicy.toString(primary)+"\n"
                        +"Secondaries: "+LogPolicy.toString(secondaryList)+"\n"
                        +"Servers Removed: "+LogPolicy.toString(downServerList);
                }
            };
        // The new primary is stored under the shared "host" key. The secondaries go under
        // "server-list" and the removed servers under "down-server-list".
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "cleanedArrayReceived")
            .setField("host", primary)
            .setField("server-list", secondaryList)
            .setField("down-server-list", downServerList);
    }

    /**
     * Logs the "cleanedArrayReceived" event.
     * @param primary
     *  the host name of the new primary
     * @param secondaryList
     *  the list of new secondary host names
     * @param downServerList
     *  the list of servers removed from the array
     */
    public final void cleanedArrayReceived(final String primary, final ArrayList<String> secondaryList, final ArrayList<String> downServerList)
    {
        final LogEvent event = cleanedArrayReceivedEvent();
        if (event.test()) event.log(cleanedArrayReceivedMessage(primary, secondaryList, downServerList));
    }

    /**
     * Returns the log-event for the "closePCMsFailure" case.
     * @return
     *  the log-event
     */
    public final LogEvent closePCMsFailureEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "closePCMsFailure" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for closePCMsFailure
     */
    public final LogMessage closePCMsFailureMessage(final Throwable exception)
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    return "Failed to close PCMs.\n"
                        +LogPolicy.toString(exception);
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "closePCMsFailure")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "closePCMsFailure" event.
     * @param exception
     *  the exception thrown
     */
    public final void closePCMsFailure(final Throwable exception)
    {
        final LogEvent event = closePCMsFailureEvent();
        if (event.test()) event.log(closePCMsFailureMessage(exception));
    }

    /**
     * Returns the log-event for the "cannotUnsetCleanOperatingMode" case.
     * @return
     *  the log-event
     */
    public final LogEvent cannotUnsetCleanOperatingModeEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "cannotUnsetCleanOperatingMode" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for cannotUnsetCleanOperatingMode
     */
    public final LogMessage cannotUnsetCleanOperatingModeMessage(final Throwable exception)
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    return "Failed to clear the 'clean' operating mode.\n"
                        +LogPolicy.toString(exception);
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "cannotUnsetCleanOperatingMode")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "cannotUnsetCleanOperatingMode" event.
     * @param exception
     *  the exception thrown
     */
    public final void cannotUnsetCleanOperatingMode(final Throwable exception)
    {
        final LogEvent event = cannotUnsetCleanOperatingModeEvent();
        if (event.test()) event.log(cannotUnsetCleanOperatingModeMessage(exception));
    }

    /**
     * Returns the log-event for the "subArraySkidMappingError" case.
     * @return
     *  the log-event
     */
    public final LogEvent subArraySkidMappingErrorEvent()
    {
        return getLogEvent(
            "moreinfo"
        );
    }

    /**
     * Returns the LogMessage for the "subArraySkidMappingError" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for subArraySkidMappingError
     */
    public final LogMessage subArraySkidMappingErrorMessage(final Throwable exception)
    {
        final Object description = new Object()
            {
                public String toString()
                {
                    return "Error whilst managing a sub-array SKID key.\n"
                        +LogPolicy.toString(exception);
                }
            };
        return getMessage()
            .setExplanation(getExplanation(description))
            .setField("event", "subArraySkidMappingError")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "subArraySkidMappingError" event.
     * @param exception
     *  the exception thrown
     */
    public final void subArraySkidMappingError(final Throwable exception)
    {
        final LogEvent event = subArraySkidMappingErrorEvent();
        if (event.test()) event.log(subArraySkidMappingErrorMessage(exception));
    }

    /**
     * Returns the log-event for the "resetOperatingModeFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent resetOperatingModeFailedEvent()
    {
        // Events from here to the end use the "error" level.
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "resetOperatingModeFailed" case.
     * @param state
     *  the state the operating mode was to be set to
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for resetOperatingModeFailed
     */
    public final LogMessage resetOperatingModeFailedMessage(final String state, final Throwable exception)
    {
        // Unlike the description objects above, this text is built right away, before the
        // explanation is set. The calls to toString(...) need no qualifier here because they are
        // not inside an anonymous class.
        final Object explanation = getErrorExplanation(
            "Unable to reset the operating mode to "+toString(state)+". "+"\n"+toString(exception),
            "The operating mode of the array may be incorrect. ",
            "Please contact an Administrator.    ");
        // Error events start from getErrorMessage, not getMessage, so they share the error-message
        // base set up by LogPolicy.
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "resetOperatingModeFailed")
            .setField("state", state)
            .setField("java-exception", exception);
    }

    /**
     * Logs the "resetOperatingModeFailed" event.
     * @param state
     *  the state the operating mode was to be set to
     * @param exception
     *  the exception thrown
     */
    public final void resetOperatingModeFailed(final String state, final Throwable exception)
    {
        final LogEvent event = resetOperatingModeFailedEvent();
        if (event.test()) event.log(resetOperatingModeFailedMessage(state, exception));
    }

    /**
     * Returns the log-event for the "noSubArraySkidKey" case.
     * @return
     *  the log-event
     */
    public final LogEvent noSubArraySkidKeyEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "noSubArraySkidKey" case.
     * @return
     *  a LogMessage for noSubArraySkidKey
     */
    public final LogMessage noSubArraySkidKeyMessage()
    {
        final Object explanation = getErrorExplanation(
            "Unable to access sub-array SKID key.",
            "The secondary server will not be given the updated SKID key.\n"+
            "Communication with the secondary server may fail.",
            "Please contact an Administrator.");
        // This event has no exception and no extra fields, only the event name.
        return getErrorMessage().setExplanation(explanation)
            .setField("event", "noSubArraySkidKey");
    }

    /**
     * Logs the "noSubArraySkidKey" event.
     */
    public final void noSubArraySkidKey()
    {
        final LogEvent event = noSubArraySkidKeyEvent();
        if (event.test()) event.log(noSubArraySkidKeyMessage());
    }

    /**
     * Returns the log-event for the "locatePrimaryFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent locatePrimaryFailedEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "locatePrimaryFailed" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for locatePrimaryFailed
     */
    public final LogMessage locatePrimaryFailedMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "The attempt to locate a back-up primary failed.\n"+toString(exception),
            "The array is in an inconsistent state.\n"
              +"Inter-array operations may fail.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "locatePrimaryFailed")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "locatePrimaryFailed" event.
     * @param exception
     *  the exception thrown
     */
    public final void locatePrimaryFailed(final Throwable exception)
    {
        final LogEvent event = locatePrimaryFailedEvent();
        if (event.test()) event.log(locatePrimaryFailedMessage(exception));
    }

    /**
     * Returns the log-event for the "addingSubArraySkidKeyFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent addingSubArraySkidKeyFailedEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "addingSubArraySkidKeyFailed" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for addingSubArraySkidKeyFailed
     */
    public final LogMessage addingSubArraySkidKeyFailedMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Adding the new sub-array SKID key failed.\n"+toString(exception),
            "This host will not be able to communicate with the sub-array.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "addingSubArraySkidKeyFailed")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "addingSubArraySkidKeyFailed" event.
     * @param exception
     *  the exception thrown
     */
    public final void addingSubArraySkidKeyFailed(final Throwable exception)
    {
        final LogEvent event = addingSubArraySkidKeyFailedEvent();
        if (event.test()) event.log(addingSubArraySkidKeyFailedMessage(exception));
    }

    /**
     * Returns the log-event for the "failedToResetSkidKey" case.
     * @return
     *  the log-event
     */
    public final LogEvent failedToResetSkidKeyEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "failedToResetSkidKey" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for failedToResetSkidKey
     */
    public final LogMessage failedToResetSkidKeyMessage(final Throwable exception)
    {
        // The exception is not included in this text. It is kept only in the "java-exception"
        // field below.
        final Object explanation = getErrorExplanation(
            "Failed to make the sub-array SKID key the main array skid key.",
            "This host will not be able to communicate with the recovered array.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "failedToResetSkidKey")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "failedToResetSkidKey" event.
     * @param exception
     *  the exception thrown
     */
    public final void failedToResetSkidKey(final Throwable exception)
    {
        final LogEvent event = failedToResetSkidKeyEvent();
        if (event.test()) event.log(failedToResetSkidKeyMessage(exception));
    }

    /**
     * Returns the log-event for the "originalArrayStoreFailure" case.
     * @return
     *  the log-event
     */
    public final LogEvent originalArrayStoreFailureEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "originalArrayStoreFailure" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for originalArrayStoreFailure
     */
    public final LogMessage originalArrayStoreFailureMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Could not access original array state from persistent storage.\n"+toString(exception),
            "The original array state information may be out of date. This may also affect\n"
              +"recovery of one or more sub-arrays.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "originalArrayStoreFailure")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "originalArrayStoreFailure" event.
     * @param exception
     *  the exception thrown
     */
    public final void originalArrayStoreFailure(final Throwable exception)
    {
        final LogEvent event = originalArrayStoreFailureEvent();
        if (event.test()) event.log(originalArrayStoreFailureMessage(exception));
    }

    /**
     * Returns the log-event for the "backupPrimaryListStoreFailure" case.
     * @return
     *  the log-event
     */
    public final LogEvent backupPrimaryListStoreFailureEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "backupPrimaryListStoreFailure" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for backupPrimaryListStoreFailure
     */
    public final LogMessage backupPrimaryListStoreFailureMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Could not access backup primary list from persistent storage.\n"+toString(exception),
            "The backup primary list information may be out of date. This will affect\n"
              +"array failover repair and recovery.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "backupPrimaryListStoreFailure")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "backupPrimaryListStoreFailure" event.
     * @param exception
     *  the exception thrown
     */
    public final void backupPrimaryListStoreFailure(final Throwable exception)
    {
        final LogEvent event = backupPrimaryListStoreFailureEvent();
        if (event.test()) event.log(backupPrimaryListStoreFailureMessage(exception));
    }


    /**
     * Returns the log-event for the "invalidCleanCallParams" case.
     * @return
     *  the log-event
     */
    public final LogEvent invalidCleanCallParamsEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "invalidCleanCallParams" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for invalidCleanCallParams
     */
    public final LogMessage invalidCleanCallParamsMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "The clean instruction was called with invalid parameters.\n"+toString(exception),
            "Cannot complete the array clean operation.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "invalidCleanCallParams")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "invalidCleanCallParams" event.
     * @param exception
     *  the exception thrown
     */
    public final void invalidCleanCallParams(final Throwable exception)
    {
        final LogEvent event = invalidCleanCallParamsEvent();
        if (event.test()) event.log(invalidCleanCallParamsMessage(exception));
    }

    /**
     * Returns the log-event for the "cannotSetCleanOperatingMode" case.
     * @return
     *  the log-event
     */
    public final LogEvent cannotSetCleanOperatingModeEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "cannotSetCleanOperatingMode" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for cannotSetCleanOperatingMode
     */
    public final LogMessage cannotSetCleanOperatingModeMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Could not set this server's operating mode to 'clean'.\n"+toString(exception),
            "Cannot complete the array clean operation.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "cannotSetCleanOperatingMode")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "cannotSetCleanOperatingMode" event.
     * @param exception
     *  the exception thrown
     */
    public final void cannotSetCleanOperatingMode(final Throwable exception)
    {
        final LogEvent event = cannotSetCleanOperatingModeEvent();
        if (event.test()) event.log(cannotSetCleanOperatingModeMessage(exception));
    }

    /**
     * Returns the log-event for the "resetArrayStateFailure" case.
     * @return
     *  the log-event
     */
    public final LogEvent resetArrayStateFailureEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "resetArrayStateFailure" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for resetArrayStateFailure
     */
    public final LogMessage resetArrayStateFailureMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Could not reset the array state to the state given.\n"+toString(exception),
            "Cannot complete the array clean operation.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "resetArrayStateFailure")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "resetArrayStateFailure" event.
     * @param exception
     *  the exception thrown
     */
    public final void resetArrayStateFailure(final Throwable exception)
    {
        final LogEvent event = resetArrayStateFailureEvent();
        if (event.test()) event.log(resetArrayStateFailureMessage(exception));
    }

    /**
     * Returns the log-event for the "contactOriginalPrimaryFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent contactOriginalPrimaryFailedEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "contactOriginalPrimaryFailed" case.
     * @param primary
     *  the host name of the primary
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for contactOriginalPrimaryFailed
     */
    public final LogMessage contactOriginalPrimaryFailedMessage(final String primary, final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Unable to contact the original primary, "+toString(primary)+".\n"+toString(exception),
            "The recovery process will fail.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "contactOriginalPrimaryFailed")
            .setField("host", primary)
            .setField("java-exception", exception);
    }

    /**
     * Logs the "contactOriginalPrimaryFailed" event.
     * @param primary
     *  the host name of the primary
     * @param exception
     *  the exception thrown
     */
    public final void contactOriginalPrimaryFailed(final String primary, final Throwable exception)
    {
        final LogEvent event = contactOriginalPrimaryFailedEvent();
        if (event.test()) event.log(contactOriginalPrimaryFailedMessage(primary, exception));
    }

    /**
     * Returns the log-event for the "acceptSecondaryFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent acceptSecondaryFailedEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "acceptSecondaryFailed" case.
     * @param host
     *  the host name of the server being accepted into the array
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for acceptSecondaryFailed
     */
    public final LogMessage acceptSecondaryFailedMessage(final String host, final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Failed to accept the server, "+toString(host)+", back into the array.\n"+toString(exception),
            "The node will be left in an undefined state.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "acceptSecondaryFailed")
            .setField("host", host)
            .setField("java-exception", exception);
    }

    /**
     * Logs the "acceptSecondaryFailed" event.
     * @param host
     *  the host name of the server being accepted into the array
     * @param exception
     *  the exception thrown
     */
    public final void acceptSecondaryFailed(final String host, final Throwable exception)
    {
        final LogEvent event = acceptSecondaryFailedEvent();
        if (event.test()) event.log(acceptSecondaryFailedMessage(host, exception));
    }

    /**
     * Returns the log-event for the "acceptBackupPrimaryFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent acceptBackupPrimaryFailedEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "acceptBackupPrimaryFailed" case.
     * @param host
     *  the host name of the server being accepted as a primary
     * @return
     *  a LogMessage for acceptBackupPrimaryFailed
     */
    public final LogMessage acceptBackupPrimaryFailedMessage(final String host)
    {
        // This error has no exception parameter. Only the host is recorded.
        final Object description = getErrorExplanation(
            "Failed to accept the back-up primary, "+toString(host)+", back into the array.",
            "Members of the sub-array may be in an undefined state.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(description)
            .setField("event", "acceptBackupPrimaryFailed")
            .setField("host", host);
    }

    /**
     * Logs the "acceptBackupPrimaryFailed" event.
     * @param host
     *  the host name of the server being accepted as a primary
     */
    public final void acceptBackupPrimaryFailed(final String host)
    {
        final LogEvent event = acceptBackupPrimaryFailedEvent();
        if (event.test()) event.log(acceptBackupPrimaryFailedMessage(host));
    }

    /**
     * Returns the log-event for the "recoveryAcceptFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent recoveryAcceptFailedEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "recoveryAcceptFailed" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for recoveryAcceptFailed
     */
    public final LogMessage recoveryAcceptFailedMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Attempt to recover the array with return action \"accept\" has failed.\n"+toString(exception)+".",
            "The array may be in an undefined state.",
            "Consult the failover logging for more details.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "recoveryAcceptFailed")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "recoveryAcceptFailed" event.
     * @param exception
     *  the exception thrown
     */
    public final void recoveryAcceptFailed(final Throwable exception)
    {
        final LogEvent event = recoveryAcceptFailedEvent();
        if (event.test()) event.log(recoveryAcceptFailedMessage(exception));
    }

    /**
     * Returns the log-event for the "informBackupPrimaryErrorFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent informBackupPrimaryErrorFailedEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "informBackupPrimaryErrorFailed" case.
     * @param primary
     *  the host name of the new primary
     * @return
     *  a LogMessage for informBackupPrimaryErrorFailed
     */
    public final LogMessage informBackupPrimaryErrorFailedMessage(final String primary)
    {
        // The host is recorded under "host", the same key used for the primary in
        // cleanedArrayReceived.
        final Object description = getErrorExplanation(
            "Error when informing the back-up primary, "+toString(primary)+", of sub-array\n"+
            "recovery failures.",
            "Some sub-array nodes may not be recovered successfully.",
            "Check the array status for more details.");
        return getErrorMessage()
            .setExplanation(description)
            .setField("event", "informBackupPrimaryErrorFailed")
            .setField("host", primary);
    }

    /**
     * Logs the "informBackupPrimaryErrorFailed" event.
     * @param primary
     *  the host name of the new primary
     */
    public final void informBackupPrimaryErrorFailed(final String primary)
    {
        final LogEvent event = informBackupPrimaryErrorFailedEvent();
        if (event.test()) event.log(informBackupPrimaryErrorFailedMessage(primary));
    }

    /**
     * Returns the log-event for the "subArraySecondaryInformFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent subArraySecondaryInformFailedEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "subArraySecondaryInformFailed" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for subArraySecondaryInformFailed
     */
    public final LogMessage subArraySecondaryInformFailedMessage(final Throwable exception)
    {
        // The exception is not included in the explanation text. It appears only in the
        // "java-exception" field.
        final Object explanation = getErrorExplanation(
            "Error attempting to inform the secondaries in the sub-array that recovery\n"+
            "has failed.",
            "Some sub-array nodes may not be recovered successfully.",
            "Check the array status for more details.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "subArraySecondaryInformFailed")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "subArraySecondaryInformFailed" event.
     * @param exception
     *  the exception thrown
     */
    public final void subArraySecondaryInformFailed(final Throwable exception)
    {
        final LogEvent event = subArraySecondaryInformFailedEvent();
        if (event.test()) event.log(subArraySecondaryInformFailedMessage(exception));
    }

    /**
     * Returns the log-event for the "subArraySecondaryError" case.
     * @return
     *  the log-event
     */
    public final LogEvent subArraySecondaryErrorEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "subArraySecondaryError" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for subArraySecondaryError
     */
    public final LogMessage subArraySecondaryErrorMessage(final Throwable exception)
    {
        // The exception is not included in the text here either. It is recorded only as the
        // "java-exception" field.
        final Object explanation = getErrorExplanation(
            "Error attempting to reset the recovery status.",
            "This node may disagree with the other members of the array.",
            "Check the array status for more details.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "subArraySecondaryError")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "subArraySecondaryError" event.
     * @param exception
     *  the exception thrown
     */
    public final void subArraySecondaryError(final Throwable exception)
    {
        final LogEvent event = subArraySecondaryErrorEvent();
        if (event.test()) event.log(subArraySecondaryErrorMessage(exception));
    }

    /**
     * Returns the log-event for the "recoveryAcceptSecondaryFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent recoveryAcceptSecondaryFailedEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "recoveryAcceptSecondaryFailed" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for recoveryAcceptSecondaryFailed
     */
    public final LogMessage recoveryAcceptSecondaryFailedMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Attempt to recover the array with return action \"acceptsecondary\" has failed.\n"+toString(exception)+".",
            "The array may be in an undefined state.",
            "Consult the failover logging for more details.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "recoveryAcceptSecondaryFailed")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "recoveryAcceptSecondaryFailed" event.
     * @param exception
     *  the exception thrown
     */
    public final void recoveryAcceptSecondaryFailed(final Throwable exception)
    {
        final LogEvent event = recoveryAcceptSecondaryFailedEvent();
        if (event.test()) event.log(recoveryAcceptSecondaryFailedMessage(exception));
    }

    /**
     * Returns the log-event for the "deleteOriginalArrayStateFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent deleteOriginalArrayStateFailedEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "deleteOriginalArrayStateFailed" case.
     * @param host
     *  the host name of the original array state being deleted
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for deleteOriginalArrayStateFailed
     */
    public final LogMessage deleteOriginalArrayStateFailedMessage(final String host, final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Failed to remove the original array state on "+toString(host)+".\n"+toString(exception),
            "The original array state information may be out of date. This may also affect\n"
              +"recovery of one or more sub-arrays.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "deleteOriginalArrayStateFailed")
            .setField("host", host)
            .setField("java-exception", exception);
    }

    /**
     * Logs the "deleteOriginalArrayStateFailed" event.
     * @param host
     *  the host name of the original array state being deleted
     * @param exception
     *  the exception thrown
     */
    public final void deleteOriginalArrayStateFailed(final String host, final Throwable exception)
    {
        final LogEvent event = deleteOriginalArrayStateFailedEvent();
        if (event.test()) event.log(deleteOriginalArrayStateFailedMessage(host, exception));
    }

    /**
     * Returns the log-event for the "failedInformingSecondaryRecovery" case.
     * @return
     *  the log-event
     */
    public final LogEvent failedInformingSecondaryRecoveryEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "failedInformingSecondaryRecovery" case.
     * @param host
     *  the host name of the secondary being recovered
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for failedInformingSecondaryRecovery
     */
    public final LogMessage failedInformingSecondaryRecoveryMessage(final String host, final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Error informing the secondary, "+toString(host)+", that it is being recovered. \n"+
            toString(exception),
            "The array may be in an undefined state.",
            "Consult the failover logging for more details.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "failedInformingSecondaryRecovery")
            .setField("host", host)
            .setField("java-exception", exception);
    }

    /**
     * Logs the "failedInformingSecondaryRecovery" event.
     * @param host
     *  the host name of the secondary being recovered
     * @param exception
     *  the exception thrown
     */
    public final void failedInformingSecondaryRecovery(final String host, final Throwable exception)
    {
        final LogEvent event = failedInformingSecondaryRecoveryEvent();
        if (event.test()) event.log(failedInformingSecondaryRecoveryMessage(host, exception));
    }

    /**
     * Returns the log-event for the "failedInformingSecondaryRecoveryComplete" case.
     * @return
     *  the log-event
     */
    public final LogEvent failedInformingSecondaryRecoveryCompleteEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "failedInformingSecondaryRecoveryComplete" case.
     * @param host
     *  the host name of the recovered secondary
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for failedInformingSecondaryRecoveryComplete
     */
    public final LogMessage failedInformingSecondaryRecoveryCompleteMessage(final String host, final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Error informing the secondary, "+toString(host)+", that recovery is complete.\n"+
            toString(exception),
            "The array may be in an undefined state.",
            "Consult the failover logging for more details.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "failedInformingSecondaryRecoveryComplete")
            .setField("host", host)
            .setField("java-exception", exception);
    }

    /**
     * Logs the "failedInformingSecondaryRecoveryComplete" event.
     * @param host
     *  the host name of the recovered secondary
     * @param exception
     *  the exception thrown
     */
    public final void failedInformingSecondaryRecoveryComplete(final String host, final Throwable exception)
    {
        final LogEvent event = failedInformingSecondaryRecoveryCompleteEvent();
        if (event.test()) event.log(failedInformingSecondaryRecoveryCompleteMessage(host, exception));
    }

    /**
     * Returns the log-event for the "failedStartRecovery" case.
     * @return
     *  the log-event
     */
    public final LogEvent failedStartRecoveryEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "failedStartRecovery" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for failedStartRecovery
     */
    public final LogMessage failedStartRecoveryMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Failed to handle a start recovery message.\n"+
            toString(exception),
            "The array may be in an undefined state.",
            "Consult the failover logging for more details.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "failedStartRecovery")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "failedStartRecovery" event.
     * @param exception
     *  the exception thrown
     */
    public final void failedStartRecovery(final Throwable exception)
    {
        final LogEvent event = failedStartRecoveryEvent();
        if (event.test()) event.log(failedStartRecoveryMessage(exception));
    }

    /**
     * Returns the log-event for the "failedEndRecovery" case.
     * @return
     *  the log-event
     */
    public final LogEvent failedEndRecoveryEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "failedEndRecovery" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for failedEndRecovery
     */
    public final LogMessage failedEndRecoveryMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Failed to handle an end recovery message.\n"+
            toString(exception),
            "The array may be in an undefined state.",
            "Consult the failover logging for more details.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "failedEndRecovery")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "failedEndRecovery" event.
     * @param exception
     *  the exception thrown
     */
    public final void failedEndRecovery(final Throwable exception)
    {
        final LogEvent event = failedEndRecoveryEvent();
        if (event.test()) event.log(failedEndRecoveryMessage(exception));
    }

    /**
     * Returns the log-event for the "invalidReturnAction" case.
     * @return
     *  the log-event
     */
    public final LogEvent invalidReturnActionEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "invalidReturnAction" case.
     * @param returnAction
     *  the return action
     * @return
     *  a LogMessage for invalidReturnAction
     */
    public final LogMessage invalidReturnActionMessage(final String returnAction)
    {
        // The return action is quoted in the text and stored under "state", like the other
        // return-action events.
        final Object explanation = getErrorExplanation(
            "The primary return action specified, \""+toString(returnAction)+"\", is invalid.",
            "The primary return action will fallback to \"ignore\" and\n"+
            "the recovery phase may not behave as expected.",
            "Set the primary return action to a valid value.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "invalidReturnAction")
            .setField("state", returnAction);
    }

    /**
     * Logs the "invalidReturnAction" event.
     * @param returnAction
     *  the return action
     */
    public final void invalidReturnAction(final String returnAction)
    {
        final LogEvent event = invalidReturnActionEvent();
        if (event.test()) event.log(invalidReturnActionMessage(returnAction));
    }

    /**
     * Returns the log-event for the "refreshArrayFailed" case.
     * @return
     *  the log-event
     */
    public final LogEvent refreshArrayFailedEvent()
    {
        return getLogEvent(
            "error"
        );
    }

    /**
     * Returns the LogMessage for the "refreshArrayFailed" case.
     * @param exception
     *  the exception thrown
     * @return
     *  a LogMessage for refreshArrayFailed
     */
    public final LogMessage refreshArrayFailedMessage(final Throwable exception)
    {
        final Object explanation = getErrorExplanation(
            "Failed to refresh the array after clean.\n"
                +toString(exception),
            "The array may be in an undefined state.",
            "Please contact an Administrator.");
        return getErrorMessage()
            .setExplanation(explanation)
            .setField("event", "refreshArrayFailed")
            .setField("java-exception", exception);
    }

    /**
     * Logs the "refreshArrayFailed" event.
     * @param exception
     *  the exception thrown
     */
    public final void refreshArrayFailed(final Throwable exception)
    {
        final LogEvent event = refreshArrayFailedEvent();
        if (event.test()) event.log(refreshArrayFailedMessage(exception));
    }
}

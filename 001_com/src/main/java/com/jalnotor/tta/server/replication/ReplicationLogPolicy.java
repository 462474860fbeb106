/*
 * Provides the server/replication log category as one shared instance whose methods turn
 * replication, synchronisation, array-membership and peer-state occurrences into structured log
 * entries. Each event comes as a trio. An Event method picks the level through getLogEvent. A
 * Message method fills a message with an explanation text and named fields. A void method asks the
 * event's test() and only then builds the message and logs it. The info, debug and moreinfo events
 * wrap their text in an object whose toString does the concatenation, while the error and
 * fatalerror events pass three ready-made strings to getErrorExplanation. Overloads that take
 * primitive long or int box the value and delegate to the boxed form, and the String-path form of
 * recordSaveFailed wraps the path in a File first.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.JServerLogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.io.File;

import javax.naming.Binding;

/**
 * Holds no state of its own beyond the two static constants. Everything else goes through the
 * inherited getLogEvent, getMessage, getErrorMessage, getExplanation and getErrorExplanation and
 * the static toString helpers of LogPolicy, so every method here is a stateless translation from
 * arguments to a log entry.
 */
public class ReplicationLogPolicy extends LogPolicy
{
    /**
     * The single instance, created when the class is initialised. The constructor is private, so
     * callers reach every event through this field, for example
     * ReplicationLogPolicy.POLICY.pcmTimedOut(host).
     */
    public static final ReplicationLogPolicy POLICY = new ReplicationLogPolicy();

    /**
     * Category name passed to the base constructor. The Javadoc on each logging method repeats it
     * as literal text, so a change here does not update those comments.
     */
    public static final String CATEGORY = "server/replication";

    /**
     * Private so that POLICY stays the only instance. It hands CATEGORY to LogPolicy before any
     * event method can be called on the object.
     */
    private ReplicationLogPolicy()
    {
        super(CATEGORY);
    }

    /**
     * Level lookup for the primaries report; it is kept separate from the message method so a
     * caller can call test() on it before paying for any message construction.
     */
    public final LogEvent initialiseMastersEvent()
    {
        return getLogEvent("info");
    }

    /**
     * The caller's array goes into the "host" field unchanged and is also rendered into the text
     * through LogPolicy.toString. The "event" field carries the method's own name, so entries can
     * be matched by field instead of by parsing the text.
     */
    public final LogMessage initialiseMastersMessage(final String[] host)
    {
        // The explanation is an anonymous object, and its toString builds the string, so the
        // concatenation runs only when something calls toString on that object, not while the
        // message is assembled. Inside that class an unqualified toString(x) would be looked up on
        // the anonymous class, find Object.toString() with no parameters, and fail to compile;
        // that is why every call here is written LogPolicy.toString.
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Primaries: " + LogPolicy.toString(host
                        ); // toString
                }}))
            .setField("event", "initialiseMasters")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void initialiseMasters(final String[] host)
    {
        // The event is fetched and tested first. When test() returns false, no message, field
        // array or explanation object is created and nothing is logged. When it returns true, the
        // message built from the same arguments is handed to log on that same event object.
        final LogEvent e = initialiseMastersEvent();
        if ( e.test() ) {
            e.log(
                initialiseMastersMessage(
                    host
                )
            );
        }
    }

    /**
     * Same info level as the primaries event; the two events are told apart only by their "event"
     * field and text.
     */
    public final LogEvent initialiseSlavesEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Mirrors the primaries message: the whole host array is stored under "host" and listed after
     * the "Secondaries: " prefix in the text.
     */
    public final LogMessage initialiseSlavesMessage(final String[] host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Secondaries: " + LogPolicy.toString(host
                        ); // toString
                }}))
            .setField("event", "initialiseSlaves")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void initialiseSlaves(final String[] host)
    {
        // Same test-then-log gate as the other void methods; callers that need the message without
        // logging can call initialiseSlavesMessage directly.
        final LogEvent e = initialiseSlavesEvent();
        if ( e.test() ) {
            e.log(
                initialiseSlavesMessage(
                    host
                )
            );
        }
    }

    /**
     * A fixed-text info event with no arguments; its only field is "event".
     */
    public final LogEvent rescheduledRefreshArrayEvent()
    {
        return getLogEvent("info");
    }

    /**
     * The retry interval in the text is wording only: nothing in this method or its caller here
     * schedules the retry, so the text must be kept in step with whatever code does.
     */
    public final LogMessage rescheduledRefreshArrayMessage()
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Reconfiguration of array state did not complete. \n\n" +
                        "It has been rescheduled and will be retried in around 1 minute. Array\n" +
                        "state may be reported to be inconsistent."
                        ; // toString
                }}))
            .setField("event", "rescheduledRefreshArray");
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void rescheduledRefreshArray()
    {
        final LogEvent e = rescheduledRefreshArrayEvent();
        if ( e.test() ) {
            e.log(
                rescheduledRefreshArrayMessage(
                )
            );
        }
    }

    /**
     * Also logged at info level, although its text reports that retries were exhausted; filters
     * keyed on level will treat it like the reschedule notice.
     */
    public final LogEvent refreshArrayFailedEvent()
    {
        return getLogEvent("info");
    }

    /**
     * No arguments and no fields besides "event"; the text gives the operator the remedy of
     * restarting the service on this node.
     */
    public final LogMessage refreshArrayFailedMessage()
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Failed to reconfigure array state, exceeded maximum retry attempts.\n\n" +
                        "Array state may be reported to be inconsistent.\n\n" +
                        "Restarting SGD will resolve the issue on this node."
                        ; // toString
                }}))
            .setField("event", "refreshArrayFailed");
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void refreshArrayFailed()
    {
        final LogEvent e = refreshArrayFailedEvent();
        if ( e.test() ) {
            e.log(
                refreshArrayFailedMessage(
                )
            );
        }
    }

    /**
     * Info-level start marker for a namespace synchronisation; debugNamespaceSynchronisingEvent
     * carries identical text at debug level.
     */
    public final LogEvent namespaceSynchronisingEvent()
    {
        return getLogEvent("info");
    }

    /**
     * The three host arguments are packed into one "host" array in the fixed order local, source,
     * target. The text shows only source and target, so host__local is visible only in the field.
     * For example, ("views", "a", "b", "c") stores host = {"a", "b", "c"} and the text reads from
     * b to c.
     */
    public final LogMessage namespaceSynchronisingMessage(final String namespace
        , final String host__local, final String host__source, final String host__target)
    {
        // The namespace is stored both as its own field and inside the quoted text; the host array
        // is rebuilt on every call, so callers cannot change it after logging.
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Synchronizing namespace \"" + LogPolicy.toString(namespace
                        ) + "\"\n" +
                        "from " + LogPolicy.toString(host__source
                        ) + " to " + LogPolicy.toString(host__target
                    ) + "."; // toString
                }}))
            .setField("event", "namespaceSynchronising")
            .setField("namespace", namespace)
            .setField("host",
                new String[] {
                    host__local
                    , host__source
                    , host__target
                }
            );
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void namespaceSynchronising(final String namespace
        , final String host__local, final String host__source, final String host__target)
    {
        final LogEvent e = namespaceSynchronisingEvent();
        if ( e.test() ) {
            e.log(
                namespaceSynchronisingMessage(
                    namespace
                    , host__local
                    , host__source
                    , host__target
                )
            );
        }
    }

    /**
     * Completion counterpart of namespaceSynchronisingEvent, also info; a start/finish pair shares
     * the same field layout so the two can be joined on namespace and host.
     */
    public final LogEvent namespaceSynchronisedEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Same layout as the synchronising message, host = {local, source, target}; only the verb in
     * the text and the "event" value differ.
     */
    public final LogMessage namespaceSynchronisedMessage(final String namespace
        , final String host__local, final String host__source, final String host__target)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Synchronized namespace \"" + LogPolicy.toString(namespace
                        ) + "\"\n" +
                        "from " + LogPolicy.toString(host__source
                        ) + " to " + LogPolicy.toString(host__target
                    ) + "."; // toString
                }}))
            .setField("event", "namespaceSynchronised")
            .setField("namespace", namespace)
            .setField("host",
                new String[] {
                    host__local
                    , host__source
                    , host__target
                }
            );
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void namespaceSynchronised(final String namespace
        , final String host__local, final String host__source, final String host__target)
    {
        final LogEvent e = namespaceSynchronisedEvent();
        if ( e.test() ) {
            e.log(
                namespaceSynchronisedMessage(
                    namespace
                    , host__local
                    , host__source
                    , host__target
                )
            );
        }
    }

    /**
     * Info-level failure report for a namespace synchronisation; its debug twin is
     * debugNamespaceNotSynchronisedEvent.
     */
    public final LogEvent namespaceNotSynchronisedEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Extends the synchronised layout with a "java-exception" field. The Throwable is stored as an
     * object and also rendered after "Reason: " in the text, so the same exception appears in both
     * places.
     */
    public final LogMessage namespaceNotSynchronisedMessage(final String namespace
        , final String host__local, final String host__source, final String host__target
        , final Throwable java_exception)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Failed to synchronize namespace \"" + LogPolicy.toString(namespace
                        ) + "\"\n" +
                        "from " + LogPolicy.toString(host__source
                        ) + " to " + LogPolicy.toString(host__target
                        ) + ".\n" +
                        "Reason: " + LogPolicy.toString(java_exception
                    ) + "."; // toString
                }}))
            .setField("event", "namespaceNotSynchronised")
            .setField("namespace", namespace)
            .setField("host",
                new String[] {
                    host__local
                    , host__source
                    , host__target
                }
            )
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void namespaceNotSynchronised(final String namespace
        , final String host__local, final String host__source, final String host__target
        , final Throwable java_exception)
    {
        // The exception is passed through untouched; this method neither rethrows nor inspects it,
        // so logging a failure never alters the caller's error handling.
        final LogEvent e = namespaceNotSynchronisedEvent();
        if ( e.test() ) {
            e.log(
                namespaceNotSynchronisedMessage(
                    namespace
                    , host__local
                    , host__source
                    , host__target
                    , java_exception
                )
            );
        }
    }

    /**
     * Info level for the outgoing delta notice; every overload of deltaReplicationStarted ends up
     * testing this event.
     */
    public final LogEvent deltaReplicationStartedEvent()
    {
        return getLogEvent("info");
    }

    /**
     * This is the one overload that does the building; the other three Message forms box their
     * primitive version numbers and call it. Old and new versions go into a two-element Long[]
     * "repl-replica-version" in that order, so {5L, 6L} means old 5, new 6. Because they are
     * boxed, either may be null here.
     */
    public final LogMessage deltaReplicationStartedMessage(final String repl_delta_action
        , final String tfn_name, final String host
        , final Long repl_replica_version__old, final Long repl_replica_version__new)
    {
        // The text quotes the action and both versions, and it names the target host and the
        // tfn_name. The same values are also stored as separate fields, "repl-delta-action",
        // "tfn-name" and "host", for filtering.
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Sending a delta replication message with action \"" + LogPolicy.toString(repl_delta_action
                        ) + "\"\n" +
                        "to " + LogPolicy.toString(host
                        ) + " for " + LogPolicy.toString(tfn_name
                        ) + ".\n" +
                        "Old replica version: \"" + LogPolicy.toString(repl_replica_version__old
                        ) + "\"\n" +
                        "New version: \"" + LogPolicy.toString(repl_replica_version__new
                    ) + "\"."; // toString
                }}))
            .setField("event", "deltaReplicationStarted")
            .setField("repl-delta-action", repl_delta_action)
            .setField("tfn-name", tfn_name)
            .setField("host", host)
            .setField("repl-replica-version",
                new Long[] {
                    repl_replica_version__old
                    , repl_replica_version__new
                }
            );
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void deltaReplicationStarted(final String repl_delta_action
        , final String tfn_name, final String host
        , final Long repl_replica_version__old, final Long repl_replica_version__new)
    {
        // The canonical logging form with two boxed versions; the primitive overloads below reach
        // the event only through this method, so the test() gate lives in one place.
        final LogEvent e = deltaReplicationStartedEvent();
        if ( e.test() ) {
            e.log(
                deltaReplicationStartedMessage(
                    repl_delta_action
                    , tfn_name
                    , host
                    , repl_replica_version__old
                    , repl_replica_version__new
                )
            );
        }
    }

    /**
     * Boxes the old version with (Long) and delegates; a primitive can never be null, so the
     * stored old version is always present on this path.
     */
    public final LogMessage deltaReplicationStartedMessage(final String repl_delta_action
        , final String tfn_name, final String host, final long repl_replica_version__old
        , final Long repl_replica_version__new)
    {
        return this.deltaReplicationStartedMessage(repl_delta_action
            , tfn_name
            , host
            , (Long)repl_replica_version__old
            , repl_replica_version__new
        ); // deltaReplicationStartedMessage
    }

    /**
     * The all-primitive form is what makes a call with two long arguments compile. Without it,
     * both mixed forms and the boxed form would need boxing, and neither mixed form is more
     * specific than the other, so the call would be ambiguous.
     */
    public final LogMessage deltaReplicationStartedMessage(final String repl_delta_action
        , final String tfn_name, final String host, final long repl_replica_version__old
        , final long repl_replica_version__new)
    {
        return this.deltaReplicationStartedMessage(repl_delta_action
            , tfn_name
            , host
            , (Long)repl_replica_version__old
            , (Long)repl_replica_version__new
        ); // deltaReplicationStartedMessage
    }

    /**
     * Logging counterpart of the (long, Long) message overload; it only boxes and forwards,
     * leaving the test() gate to the boxed method.
     */
    public final void deltaReplicationStarted(final String repl_delta_action
        , final String tfn_name, final String host, final long repl_replica_version__old
        , final Long repl_replica_version__new)
    {
        this.deltaReplicationStarted(repl_delta_action
            , tfn_name
            , host
            , (Long)repl_replica_version__old
            , repl_replica_version__new
        ); // deltaReplicationStarted
    }

    /**
     * Boxes both versions and forwards. For example, (..., 5L, 6L) reaches the canonical method as
     * Long 5 and Long 6 and is stored as {5, 6}.
     */
    public final void deltaReplicationStarted(final String repl_delta_action
        , final String tfn_name, final String host, final long repl_replica_version__old
        , final long repl_replica_version__new)
    {
        this.deltaReplicationStarted(repl_delta_action
            , tfn_name
            , host
            , (Long)repl_replica_version__old
            , (Long)repl_replica_version__new
        ); // deltaReplicationStarted
    }

    /**
     * Mirror of the (long, Long) overload with the boxing on the new version; the Long old version
     * is passed through as is, including null.
     */
    public final LogMessage deltaReplicationStartedMessage(final String repl_delta_action
        , final String tfn_name, final String host, final Long repl_replica_version__old
        , final long repl_replica_version__new)
    {
        return this.deltaReplicationStartedMessage(repl_delta_action
            , tfn_name
            , host
            , repl_replica_version__old
            , (Long)repl_replica_version__new
        ); // deltaReplicationStartedMessage
    }

    /**
     * Last of the mixed forms; together the four signatures cover every boxed and primitive
     * combination of the two version arguments.
     */
    public final void deltaReplicationStarted(final String repl_delta_action
        , final String tfn_name, final String host, final Long repl_replica_version__old
        , final long repl_replica_version__new)
    {
        this.deltaReplicationStarted(repl_delta_action
            , tfn_name
            , host
            , repl_replica_version__old
            , (Long)repl_replica_version__new
        ); // deltaReplicationStarted
    }

    /**
     * Info level is used for the failed-send notice as well; it is separated from the success
     * notice only by the "event" value.
     */
    public final LogEvent deltaReplicationFailureEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Carries the action, tfn_name, target host and Throwable as separate fields. The exception is
     * also appended after "Reason: " in the text, which in this message ends without a full stop.
     */
    public final LogMessage deltaReplicationFailureMessage(final String repl_delta_action
        , final String tfn_name, final String host, final Throwable java_exception)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Failed to send a delta replication message with action \"" + LogPolicy.toString(repl_delta_action
                        ) + "\"\n" +
                        "to " + LogPolicy.toString(host
                        ) + " for " + LogPolicy.toString(tfn_name
                        ) + ".\n" +
                        "Reason: " + LogPolicy.toString(java_exception
                        ); // toString
                }}))
            .setField("event", "deltaReplicationFailure")
            .setField("repl-delta-action", repl_delta_action)
            .setField("tfn-name", tfn_name)
            .setField("host", host)
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void deltaReplicationFailure(final String repl_delta_action
        , final String tfn_name, final String host, final Throwable java_exception)
    {
        // As elsewhere, the exception object is only recorded; whatever the caller does after
        // logging is unaffected by this call.
        final LogEvent e = deltaReplicationFailureEvent();
        if ( e.test() ) {
            e.log(
                deltaReplicationFailureMessage(
                    repl_delta_action
                    , tfn_name
                    , host
                    , java_exception
                )
            );
        }
    }

    /**
     * Info-level success notice for an outgoing delta; paired with deltaReplicationStartedEvent it
     * brackets one send.
     */
    public final LogEvent deltaReplicationSuccessEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Stores the same three identifying fields as the failure message, minus the exception, so
     * successes and failures line up on repl-delta-action, tfn-name and host.
     */
    public final LogMessage deltaReplicationSuccessMessage(final String repl_delta_action
        , final String tfn_name, final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Successfully sent a delta replication message with action \"" + LogPolicy.toString(repl_delta_action
                        ) + "\"\n" +
                        "to " + LogPolicy.toString(host
                        ) + " for " + LogPolicy.toString(tfn_name
                    ) + "."; // toString
                }}))
            .setField("event", "deltaReplicationSuccess")
            .setField("repl-delta-action", repl_delta_action)
            .setField("tfn-name", tfn_name)
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void deltaReplicationSuccess(final String repl_delta_action
        , final String tfn_name, final String host)
    {
        final LogEvent e = deltaReplicationSuccessEvent();
        if ( e.test() ) {
            e.log(
                deltaReplicationSuccessMessage(
                    repl_delta_action
                    , tfn_name
                    , host
                )
            );
        }
    }

    /**
     * Info level for a skewed replica found during a delta replication.
     */
    public final LogEvent replicaSkewedEvent()
    {
        return getLogEvent("info");
    }

    /**
     * The replica version goes only into the "repl-replica-version" field, as a single Long rather
     * than the two-element array used by deltaReplicationStarted; the text mentions the namespace
     * and host but not the version.
     */
    public final LogMessage replicaSkewedMessage(final String host, final String namespace
        , final Long repl_replica_version)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "During a delta replication, the replica of the namespace " + LogPolicy.toString(namespace
                        ) + "\n" +
                        "on " + LogPolicy.toString(host
                        ) + " was found to be skewed, and will be synchronized."; // toString
                }}))
            .setField("event", "replicaSkewed")
            .setField("host", host)
            .setField("namespace", namespace)
            .setField("repl-replica-version", repl_replica_version);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void replicaSkewed(final String host, final String namespace
        , final Long repl_replica_version)
    {
        final LogEvent e = replicaSkewedEvent();
        if ( e.test() ) {
            e.log(
                replicaSkewedMessage(
                    host
                    , namespace
                    , repl_replica_version
                )
            );
        }
    }

    /**
     * Boxes the primitive version and delegates, so both forms yield the same single-value field.
     */
    public final LogMessage replicaSkewedMessage(final String host, final String namespace
        , final long repl_replica_version)
    {
        return this.replicaSkewedMessage(host
            , namespace
            , (Long)repl_replica_version
        ); // replicaSkewedMessage
    }

    /**
     * Boxing counterpart for logging; with only one numeric parameter, two overloads are enough to
     * avoid any ambiguity.
     */
    public final void replicaSkewed(final String host, final String namespace
        , final long repl_replica_version)
    {
        this.replicaSkewed(host
            , namespace
            , (Long)repl_replica_version
        ); // replicaSkewed
    }

    /**
     * Info level for an incoming delta that was received and processed.
     */
    public final LogEvent deltaReplicationReceivedEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Has no host argument, so an entry records only the action and tfn_name; the sender cannot be
     * read from this message.
     */
    public final LogMessage deltaReplicationReceivedMessage(final String repl_delta_action
        , final String tfn_name)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Received and processed a delta replication with action \"" + LogPolicy.toString(repl_delta_action
                        ) + "\"\n" +
                        "for " + LogPolicy.toString(tfn_name
                    ) + "."; // toString
                }}))
            .setField("event", "deltaReplicationReceived")
            .setField("repl-delta-action", repl_delta_action)
            .setField("tfn-name", tfn_name);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void deltaReplicationReceived(final String repl_delta_action
        , final String tfn_name)
    {
        final LogEvent e = deltaReplicationReceivedEvent();
        if ( e.test() ) {
            e.log(
                deltaReplicationReceivedMessage(
                    repl_delta_action
                    , tfn_name
                )
            );
        }
    }

    /**
     * Info level for a delta thrown away because of its serial numbers.
     */
    public final LogEvent deltaReplicationDiscardedEvent()
    {
        return getLogEvent("info");
    }

    /**
     * The namespace argument is described in the text as the delta context's name but is stored
     * under the generic "namespace" field. Its host is the single string given, not an array.
     */
    public final LogMessage deltaReplicationDiscardedMessage(final String repl_delta_action
        , final String namespace, final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Delta message for host " + LogPolicy.toString(host
                        ) + " was discarded due \n" +
                        "to invalid serial numbers. The action was \"" + LogPolicy.toString(repl_delta_action
                        ) + "\",\n" +
                        "for delta context with name \"" + LogPolicy.toString(namespace
                    ) + "\"."; // toString
                }}))
            .setField("event", "deltaReplicationDiscarded")
            .setField("repl-delta-action", repl_delta_action)
            .setField("namespace", namespace)
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void deltaReplicationDiscarded(final String repl_delta_action
        , final String namespace, final String host)
    {
        final LogEvent e = deltaReplicationDiscardedEvent();
        if ( e.test() ) {
            e.log(
                deltaReplicationDiscardedMessage(
                    repl_delta_action
                    , namespace
                    , host
                )
            );
        }
    }

    /**
     * Info-level variant for a discard reported as a serial-number mismatch; its text points at
     * clock skew.
     */
    public final LogEvent deltaReplicationDiscardedTooNewEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Carries only the namespace; neither a host nor the offending serial numbers are recorded, so
     * the entry alone cannot identify the peer.
     */
    public final LogMessage deltaReplicationDiscardedTooNewMessage(final String namespace)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Delta message discarded due to mismatch in serial numbers.\n" +
                        "The namespace for the delta context was \"" + LogPolicy.toString(namespace
                        ) + "\". \n" +
                        "This may indicate a problem with clock skew."; // toString
                }}))
            .setField("event", "deltaReplicationDiscardedTooNew")
            .setField("namespace", namespace);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void deltaReplicationDiscardedTooNew(final String namespace)
    {
        final LogEvent e = deltaReplicationDiscardedTooNewEvent();
        if ( e.test() ) {
            e.log(
                deltaReplicationDiscardedTooNewMessage(
                    namespace
                )
            );
        }
    }

    /**
     * Info level for JNDI naming events passed through from the naming layer.
     */
    public final LogEvent namingEventEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Old and new javax.naming.Binding values go into one Binding[] "jndi-binding" field as {old,
     * new}. The event type and the untyped change info get fields of their own, and all four
     * appear in the text, change info before the bindings.
     */
    public final LogMessage namingEventMessage(final String jndi_event_type
        , final Binding jndi_binding__old, final Binding jndi_binding__new
        , final Object jndi_change_info)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "A JNDI naming event of type " + LogPolicy.toString(jndi_event_type
                        ) + " has occurred.\n" +
                        "The change info is " + LogPolicy.toString(jndi_change_info
                        ) + ".\n" +
                        "Old binding: " + LogPolicy.toString(jndi_binding__old
                        ) + ".\n" +
                        "New binding: " + LogPolicy.toString(jndi_binding__new
                    ) + "."; // toString
                }}))
            .setField("event", "namingEvent")
            .setField("jndi-event-type", jndi_event_type)
            .setField("jndi-binding",
                new Binding[] {
                    jndi_binding__old
                    , jndi_binding__new
                }
            )
            .setField("jndi-change-info", jndi_change_info);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void namingEvent(final String jndi_event_type
        , final Binding jndi_binding__old, final Binding jndi_binding__new
        , final Object jndi_change_info)
    {
        // The Binding objects are captured by reference in the array and by the explanation
        // object, so their rendered state is whatever it is when toString runs.
        final LogEvent e = namingEventEvent();
        if ( e.test() ) {
            e.log(
                namingEventMessage(
                    jndi_event_type
                    , jndi_binding__old
                    , jndi_binding__new
                    , jndi_change_info
                )
            );
        }
    }

    /**
     * Info level for naming exceptions; the exception is reported, not handled.
     */
    public final LogEvent namingExceptionThrownEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Single-argument message: the Throwable is stored under "java-exception" and rendered after a
     * colon in the text.
     */
    public final LogMessage namingExceptionThrownMessage(final Throwable java_exception)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "A naming exception has been thrown: " + LogPolicy.toString(java_exception
                    ); // toString
                }}))
            .setField("event", "namingExceptionThrown")
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void namingExceptionThrown(final Throwable java_exception)
    {
        final LogEvent e = namingExceptionThrownEvent();
        if ( e.test() ) {
            e.log(
                namingExceptionThrownMessage(
                    java_exception
                )
            );
        }
    }

    /**
     * Info level for an array larger than the licensed size.
     */
    public final LogEvent arraySizeLicenseRestrictionEvent()
    {
        return getLogEvent("info");
    }

    /**
     * The field "array-size" stores {licensed, actual} in that order, while the text names the
     * actual count first. For example, licensed 2 and actual 3 store {2, 3} and the text says the
     * array has 3 members against a permitted 2. This method does no comparison of its own, so it
     * logs whatever values it is given.
     */
    public final LogMessage arraySizeLicenseRestrictionMessage(final Integer array_size__licensed
        , final Integer array_size__actual)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "The array has " + LogPolicy.toString(array_size__actual
                        ) + " members, which is more than your \n" +
                        "current license permits (" + LogPolicy.toString(array_size__licensed
                    ) + "). "; // toString
                }}))
            .setField("event", "arraySizeLicenseRestriction")
            .setField("array-size",
                new Integer[] {
                    array_size__licensed
                    , array_size__actual
                }
            );
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void arraySizeLicenseRestriction(
        final Integer array_size__licensed, final Integer array_size__actual
    )
    {
        final LogEvent e = arraySizeLicenseRestrictionEvent();
        if ( e.test() ) {
            e.log(
                arraySizeLicenseRestrictionMessage(
                    array_size__licensed
                    , array_size__actual
                )
            );
        }
    }

    /**
     * Boxes the licensed size and delegates; the four Message forms cover every int and Integer
     * mix of the two arguments.
     */
    public final LogMessage arraySizeLicenseRestrictionMessage(final int array_size__licensed
        , final Integer array_size__actual)
    {
        return this.arraySizeLicenseRestrictionMessage(
            (Integer)array_size__licensed
            , array_size__actual
        ); // arraySizeLicenseRestrictionMessage
    }

    /**
     * The all-int overload keeps a call with two int arguments unambiguous, for the same reason as
     * the all-long deltaReplicationStarted form.
     */
    public final LogMessage arraySizeLicenseRestrictionMessage(final int array_size__licensed
        , final int array_size__actual)
    {
        return this.arraySizeLicenseRestrictionMessage(
            (Integer)array_size__licensed
            , (Integer)array_size__actual
        ); // arraySizeLicenseRestrictionMessage
    }

    /**
     * Logging counterpart that boxes the licensed size; the test() gate is applied once, in the
     * Integer, Integer method.
     */
    public final void arraySizeLicenseRestriction(final int array_size__licensed
        , final Integer array_size__actual)
    {
        this.arraySizeLicenseRestriction(
            (Integer)array_size__licensed
        , array_size__actual
        ); // arraySizeLicenseRestriction
    }

    /**
     * Boxes both sizes and forwards, for example (2, 3) becomes Integer 2 and Integer 3.
     */
    public final void arraySizeLicenseRestriction(final int array_size__licensed
        , final int array_size__actual)
    {
        this.arraySizeLicenseRestriction(
            (Integer)array_size__licensed
        , (Integer)array_size__actual
        ); // arraySizeLicenseRestriction
    }

    /**
     * Boxes only the actual size; a null licensed Integer passes through unchanged.
     */
    public final LogMessage arraySizeLicenseRestrictionMessage(final Integer array_size__licensed
        , final int array_size__actual)
    {
        return this.arraySizeLicenseRestrictionMessage(
            array_size__licensed
            , (Integer)array_size__actual
        ); // arraySizeLicenseRestrictionMessage
    }

    /**
     * Final mixed logging form, mirroring the message overload above.
     */
    public final void arraySizeLicenseRestriction(final Integer array_size__licensed
        , final int array_size__actual)
    {
        this.arraySizeLicenseRestriction(
            array_size__licensed
            , (Integer)array_size__actual
        ); // arraySizeLicenseRestriction
    }

    /**
     * Debug level, so it is usually quieter than the info events around it.
     */
    public final LogEvent createdSynchEvent()
    {
        return getLogEvent("debug");
    }

    /**
     * The target is wrapped in a one-element "host" array, keeping "host" an array here as in the
     * other synchronisation events, though it is a plain string in some others.
     */
    public final LogMessage createdSynchMessage(final String namespace
        , final String host__target)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Created a synchroniser for " + LogPolicy.toString(namespace
                        ) + ".\n" +
                        "Target : " + LogPolicy.toString(host__target
                    ) + "."; // toString
                }}))
            .setField("event", "createdSynch")
            .setField("namespace", namespace)
            .setField("host",
                new String[] {
                    host__target
                }
            );
    }

    /**
     * Logs a message of category server/replication
     * and level debug
     */
    public final void createdSynch(final String namespace
        , final String host__target)
    {
        final LogEvent e = createdSynchEvent();
        if ( e.test() ) {
            e.log(
                createdSynchMessage(
                    namespace
                    , host__target
                )
            );
        }
    }

    /**
     * Debug-level twin of namespaceSynchronisingEvent; both may be called for the same
     * synchronisation, and the "event" value tells them apart.
     */
    public final LogEvent debugNamespaceSynchronisingEvent()
    {
        return getLogEvent("debug");
    }

    /**
     * Text and field layout match namespaceSynchronisingMessage exactly, host = {local, source,
     * target}; only "event" differs.
     */
    public final LogMessage debugNamespaceSynchronisingMessage(final String namespace
        , final String host__local, final String host__source, final String host__target)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Synchronizing namespace \"" + LogPolicy.toString(namespace
                        ) + "\"\n" +
                        "from " + LogPolicy.toString(host__source
                        ) + " to " + LogPolicy.toString(host__target
                    ) + "."; // toString
                }}))
            .setField("event", "debugNamespaceSynchronising")
            .setField("namespace", namespace)
            .setField("host",
                new String[] {
                    host__local
                    , host__source
                    , host__target
                }
            );
    }

    /**
     * Logs a message of category server/replication
     * and level debug
     */
    public final void debugNamespaceSynchronising(final String namespace
        , final String host__local, final String host__source, final String host__target)
    {
        final LogEvent e = debugNamespaceSynchronisingEvent();
        if ( e.test() ) {
            e.log(
                debugNamespaceSynchronisingMessage(
                    namespace
                    , host__local
                    , host__source
                    , host__target
                )
            );
        }
    }

    /**
     * Debug-level twin of namespaceSynchronisedEvent.
     */
    public final LogEvent debugNamespaceSynchronisedEvent()
    {
        return getLogEvent("debug");
    }

    /**
     * Same {local, source, target} host array as the info version, so an edit to one message's
     * layout must be mirrored in the other.
     */
    public final LogMessage debugNamespaceSynchronisedMessage(final String namespace
        , final String host__local, final String host__source, final String host__target)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Synchronized namespace \"" + LogPolicy.toString(namespace
                        ) + "\"\n" +
                        "from " + LogPolicy.toString(host__source
                        ) + " to " + LogPolicy.toString(host__target
                    ) + "."; // toString
                }}))
            .setField("event", "debugNamespaceSynchronised")
            .setField("namespace", namespace)
            .setField("host",
                new String[] {
                    host__local
                    , host__source
                    , host__target
                }
            );
    }

    /**
     * Logs a message of category server/replication
     * and level debug
     */
    public final void debugNamespaceSynchronised(final String namespace
        , final String host__local, final String host__source, final String host__target)
    {
        final LogEvent e = debugNamespaceSynchronisedEvent();
        if ( e.test() ) {
            e.log(
                debugNamespaceSynchronisedMessage(
                    namespace
                    , host__local
                    , host__source
                    , host__target
                )
            );
        }
    }

    /**
     * Debug-level twin of namespaceNotSynchronisedEvent.
     */
    public final LogEvent debugNamespaceNotSynchronisedEvent()
    {
        return getLogEvent("debug");
    }

    /**
     * Adds the "java-exception" field like the info version; the text and fields are otherwise
     * identical to it.
     */
    public final LogMessage debugNamespaceNotSynchronisedMessage(final String namespace
        , final String host__local, final String host__source, final String host__target
        , final Throwable java_exception)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Failed to synchronize namespace \"" + LogPolicy.toString(namespace
                        ) + "\"\n" +
                        "from " + LogPolicy.toString(host__source
                        ) + " to " + LogPolicy.toString(host__target
                        ) + ".\n" +
                        "Reason: " + LogPolicy.toString(java_exception
                    ) + "."; // toString
                }}))
            .setField("event", "debugNamespaceNotSynchronised")
            .setField("namespace", namespace)
            .setField("host",
                new String[] {
                    host__local
                    , host__source
                    , host__target
                }
            )
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level debug
     */
    public final void debugNamespaceNotSynchronised(final String namespace
        , final String host__local, final String host__source, final String host__target
        , final Throwable java_exception)
    {
        final LogEvent e = debugNamespaceNotSynchronisedEvent();
        if ( e.test() ) {
            e.log(
                debugNamespaceNotSynchronisedMessage(
                    namespace
                    , host__local
                    , host__source
                    , host__target
                    , java_exception
                )
            );
        }
    }

    /**
     * The moreinfo level is used for this group of synchronisation-progress and peer-state
     * details.
     */
    public final LogEvent synchronisationNoSourceExistsEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * The host is stored as a single string here, not as the array used by the other
     * synchronisation events, so consumers reading "host" must handle both shapes.
     */
    public final LogMessage synchronisationNoSourceExistsMessage(final String namespace
        , final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "No valid source could be found for synchronization of " + LogPolicy.toString(namespace
                        ) + " \n" +
                        "to " + LogPolicy.toString(host
                    ) + "."; // toString
                }}))
            .setField("event", "synchronisationNoSourceExists")
            .setField("namespace", namespace)
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void synchronisationNoSourceExists(final String namespace
        , final String host)
    {
        final LogEvent e = synchronisationNoSourceExistsEvent();
        if ( e.test() ) {
            e.log(
                synchronisationNoSourceExistsMessage(
                    namespace
                    , host
                )
            );
        }
    }

    /**
     * Moreinfo level for a passed topology check.
     */
    public final LogEvent synchronisationTopologyPassedEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * Host array holds only {source, target}; no local host is recorded for this event.
     */
    public final LogMessage synchronisationTopologyPassedMessage(final String namespace
        , final String host__source, final String host__target)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Synchronization of namespace \"" + LogPolicy.toString(namespace
                        ) + "\" has verified the array\n" +
                        "topology between servers " + LogPolicy.toString(host__source
                        ) + " and " + LogPolicy.toString(host__target
                    ) + "."; // toString
                }}))
            .setField("event", "synchronisationTopologyPassed")
            .setField("namespace", namespace)
            .setField("host",
                new String[] {
                    host__source
                    , host__target
                }
            );
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void synchronisationTopologyPassed(final String namespace
        , final String host__source, final String host__target)
    {
        // Same gate: the two-element array is allocated only after test() succeeds.
        final LogEvent e = synchronisationTopologyPassedEvent();
        if ( e.test() ) {
            e.log(
                synchronisationTopologyPassedMessage(
                    namespace
                    , host__source
                    , host__target
                )
            );
        }
    }

    /**
     * Moreinfo level for a synchronisation skipped because the peer is unavailable.
     */
    public final LogEvent missedSyncWithUnavailPeerEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * Records only the namespace and the unavailable host, as plain strings.
     */
    public final LogMessage missedSyncWithUnavailPeerMessage(final String namespace
        , final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Missed synchronization of namespace \"" + LogPolicy.toString(namespace
                        ) + "\" with server " + LogPolicy.toString(host
                    ) + " as server is currently unavailable."; // toString
                }}))
            .setField("event", "missedSyncWithUnavailPeer")
            .setField("namespace", namespace)
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void missedSyncWithUnavailPeer(final String namespace
        , final String host)
    {
        final LogEvent e = missedSyncWithUnavailPeerEvent();
        if ( e.test() ) {
            e.log(
                missedSyncWithUnavailPeerMessage(
                    namespace
                    , host
                )
            );
        }
    }

    /**
     * Fatalerror level: from here on the error events use getErrorMessage and getErrorExplanation
     * instead of the lazy explanation object.
     */
    public final LogEvent synchronisationTrustFailedEvent()
    {
        return getLogEvent("fatalerror");
    }

    /**
     * The three strings passed to getErrorExplanation read, in order, as what happened, what
     * follows from it, and what to do; they are concatenated here, eagerly, but only after the
     * caller's test() has passed. Outside an anonymous class the unqualified toString(x) resolves
     * to LogPolicy's static helper. Hosts are stored as {local, secondary}.
     */
    public final LogMessage synchronisationTrustFailedMessage(final String namespace
        , final String host__local, final String host__secondary
        , final Throwable java_exception)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Trust between the servers " + toString(host__local
                ) + " and " + toString(host__secondary
                ) + "\n" +
                "has failed during the synchronization of the namespace \"" + toString(namespace
                ) + "\".\n" +
                "This may happen if a clean was performed on a primary, or if a secondary\n" +
                "server was promoted to be primary while the original primary was\n" +
                "unavailable, and the original primary is now available again."
            , "The secondary server " + toString(host__secondary
                ) + " \n" +
                "will not function correctly as part of the array, and will be detached."
            , "Join the server to the array again if desired."))
            .setField("event", "synchronisationTrustFailed")
            .setField("namespace", namespace)
            .setField("host",
                new String[] {
                    host__local
                    , host__secondary
                }
            )
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level fatalerror
     */
    public final void synchronisationTrustFailed(final String namespace
        , final String host__local, final String host__secondary
        , final Throwable java_exception)
    {
        // The exception is only attached as a field; this method does not detach anything,
        // whatever the text says about the secondary.
        final LogEvent e = synchronisationTrustFailedEvent();
        if ( e.test() ) {
            e.log(
                synchronisationTrustFailedMessage(
                    namespace
                    , host__local
                    , host__secondary
                    , java_exception
                )
            );
        }
    }

    /**
     * Fatalerror level for an incompatible remote server.
     */
    public final LogEvent synchronisationIncompatibleEvent()
    {
        return getLogEvent("fatalerror");
    }

    /**
     * The message is kept in m because the text needs m.getField("localhost") before any field is
     * set here, so the local name shown in the text comes from whatever getErrorMessage filled in,
     * not from host__local. host__local is still stored, first in the {local, secondary, remote}
     * host array.
     */
    public final LogMessage synchronisationIncompatibleMessage(final String namespace
        , final String host__local, final String host__secondary, final String host__remote
        , final Throwable java_exception)
    {
        final JServerLogMessage m = getErrorMessage();
        return m
            .setExplanation(getErrorExplanation(
                "Synchronization of the namespace \"" + toString(namespace
                ) + "\" has failed\n" +
                "because the remote server " + toString(host__remote
                ) + " is not compatible with the\n" +
                "local server " + toString(m.getField("localhost")) + "."
            , "The secondary server " + toString(host__secondary
                ) + " \n" +
                "will not function correctly as part of the array."
            , "The secondary server " + toString(host__secondary
                ) + " \n" +
                "will now be detached from the array. \n" +
                "Join it to the array again if desired."))
            .setField("event", "synchronisationIncompatible")
            .setField("namespace", namespace)
            .setField("host",
                new String[] {
                    host__local
                    , host__secondary
                    , host__remote
                }
            )
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level fatalerror
     */
    public final void synchronisationIncompatible(final String namespace
        , final String host__local, final String host__secondary, final String host__remote
        , final Throwable java_exception)
    {
        // All five arguments are forwarded unchanged; the exception is recorded only as a field
        // and is not rendered into this text.
        final LogEvent e = synchronisationIncompatibleEvent();
        if ( e.test() ) {
            e.log(
                synchronisationIncompatibleMessage(
                    namespace
                    , host__local
                    , host__secondary
                    , host__remote
                    , java_exception
                )
            );
        }
    }

    /**
     * Error rather than fatalerror level, although the text also announces that the secondary will
     * be detached.
     */
    public final LogEvent synchronisationTopologyFailedEvent()
    {
        return getLogEvent("error");
    }

    /**
     * Records no exception; the host array is {local, secondary}, and both names appear in the
     * text as the pair that disagreed.
     */
    public final LogMessage synchronisationTopologyFailedMessage(final String namespace
        , final String host__local, final String host__secondary)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "During synchronization of namespace \"" + toString(namespace
                ) + "\", the servers\n" +
                toString(host__local
                ) + " and " + toString(host__secondary
                ) + " disagreed on which server is\n" +
                "the primary server.\n" +
                "This may happen if array topology changes during array\n" +
                "synchronization."
            , "The secondary server " + toString(host__secondary
                ) + " \n" +
                "cannot function correctly as part of the array, and will be detached."
            , "Join the server to the array again if desired."))
            .setField("event", "synchronisationTopologyFailed")
            .setField("namespace", namespace)
            .setField("host",
                new String[] {
                    host__local
                    , host__secondary
                }
            );
    }

    /**
     * Logs a message of category server/replication
     * and level error
     */
    public final void synchronisationTopologyFailed(final String namespace
        , final String host__local, final String host__secondary)
    {
        final LogEvent e = synchronisationTopologyFailedEvent();
        if ( e.test() ) {
            e.log(
                synchronisationTopologyFailedMessage(
                    namespace
                    , host__local
                    , host__secondary
                )
            );
        }
    }

    /**
     * Info level for a topology change noticed during synchronisation.
     */
    public final LogEvent replicationToNonArrayMemberEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Stores {source, target}; the text cannot say which of the two left, so it names both. Unlike
     * the other anonymous explanations, the statement's semicolon follows the trailing comment,
     * which changes nothing in the returned string.
     */
    public final LogMessage replicationToNonArrayMemberMessage(final String host__source
        , final String host__target)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "During synchronization, the array topology has changed such that \n" +
                        "either " + LogPolicy.toString(host__source
                        ) + " or " + LogPolicy.toString(host__target
                        ) + " \n" +
                        "is no longer in this server's array.\n\n" +
                        "This may happen if the array topology has changed recently.\n" +
                        "The server will ignore this problem." // toString
                ; }}))
            .setField("event", "replicationToNonArrayMember")
            .setField("host",
                new String[] {
                    host__source
                    , host__target
                }
            );
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void replicationToNonArrayMember(final String host__source
        , final String host__target)
    {
        final LogEvent e = replicationToNonArrayMemberEvent();
        if ( e.test() ) {
            e.log(
                replicationToNonArrayMemberMessage(
                    host__source
                    , host__target
                )
            );
        }
    }

    /**
     * Error level for a secondary that could not be removed.
     */
    public final LogEvent slaveRemovalFailedEvent()
    {
        return getLogEvent("error");
    }

    /**
     * The exception appears both in the first explanation string and in the "java-exception"
     * field.
     */
    public final LogMessage slaveRemovalFailedMessage(final String host
        , final Throwable java_exception)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "The secondary server " + toString(host
                ) + " could not be removed \n" +
                "from the array.\n" +
                "Reason: " + toString(java_exception
            ) // toString
        , "The secondary server " + toString(host
                ) + " \n" +
                "will not function correctly as part of the array."
        , "Please contact Support or reinstall Secure Global Desktop."))
            .setField("event", "slaveRemovalFailed")
            .setField("host", host)
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level error
     */
    public final void slaveRemovalFailed(final String host, final Throwable java_exception)
    {
        final LogEvent e = slaveRemovalFailedEvent();
        if ( e.test() ) {
            e.log(
                slaveRemovalFailedMessage(
                    host
                    , java_exception
                )
            );
        }
    }

    /**
     * Error level for a failed file write.
     */
    public final LogEvent recordSaveFailedEvent()
    {
        return getLogEvent("error");
    }

    /**
     * The File object itself is stored under "file" and rendered in the text; no check is made
     * that the path exists.
     */
    public final LogMessage recordSaveFailedMessage(final File file
        , final Throwable java_exception)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Failed to write the file: " + toString(file
                ) + ".\n" +
                "Exception was: " + toString(java_exception
            ) // toString
        , "Replication may have failed."
            , "Make sure there's enough free disk space."))
            .setField("event", "recordSaveFailed")
            .setField("file", file)
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level error
     */
    public final void recordSaveFailed(final File file
        , final Throwable java_exception)
    {
        final LogEvent e = recordSaveFailedEvent();
        if ( e.test() ) {
            e.log(
                recordSaveFailedMessage(
                    file
                    , java_exception
                )
            );
        }
    }

    /**
     * Wraps the String in a File and delegates. A null path makes the File constructor throw
     * NullPointerException before any message exists.
     */
    public final LogMessage recordSaveFailedMessage(final String file
        , final Throwable java_exception)
    {
        return this.recordSaveFailedMessage(new File(file
        ) // File
        , java_exception
        ); // recordSaveFailedMessage
    }

    /**
     * The File is created before the boxed method calls test(), so a null path throws
     * NullPointerException here even when the event would not be logged.
     */
    public final void recordSaveFailed(final String file
        , final Throwable java_exception)
    {
        this.recordSaveFailed(new File(file
        ) // File
        , java_exception
        ); // recordSaveFailed
    }

    /**
     * Error level for a synchronisation with no reply in time.
     */
    public final LogEvent synchronisationTimedOutEvent()
    {
        return getLogEvent("error");
    }

    /**
     * The text calls time_period milliseconds. For example, 30000 is stored as time-period 30000
     * and described as 30000 milliseconds; no unit conversion is done.
     */
    public final LogMessage synchronisationTimedOutMessage(final String namespace
        , final String host, final Long time_period)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "There was no response from the server " + toString(host
                ) + " after \n" +
                toString(time_period
                ) + " milliseconds during synchronization of the \n" +
                "namespace \"" + toString(namespace
            ) + "\"." // toString
        , "Replication with " + toString(host
            ) + " will not operate."
            , "Check the server " + toString(host
            ) + " and restart it if necessary."))
            .setField("event", "synchronisationTimedOut")
            .setField("namespace", namespace)
            .setField("host", host)
            .setField("time-period", time_period);
    }

    /**
     * Logs a message of category server/replication
     * and level error
     */
    public final void synchronisationTimedOut(final String namespace
        , final String host, final Long time_period)
    {
        final LogEvent e = synchronisationTimedOutEvent();
        if ( e.test() ) {
            e.log(
                synchronisationTimedOutMessage(
                    namespace
                    , host
                    , time_period
                )
            );
        }
    }

    /**
     * Boxes the primitive period and delegates; a primitive period is never null, while the Long
     * form may pass null through.
     */
    public final LogMessage synchronisationTimedOutMessage(final String namespace
        , final String host, final long time_period)
    {
        return this.synchronisationTimedOutMessage(namespace
            , host
            , (Long)time_period
        ); // synchronisationTimedOutMessage
    }

    /**
     * Logging counterpart that only boxes; the test() gate stays in the Long method.
     */
    public final void synchronisationTimedOut(final String namespace
        , final String host, final long time_period)
    {
        this.synchronisationTimedOut(namespace
            , host
            , (Long)time_period
        ); // synchronisationTimedOut
    }

    /**
     * Info level for a delta that timed out, the milder counterpart of
     * synchronisationTimedOutEvent.
     */
    public final LogEvent deltaTimedOutEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Same fields as synchronisationTimedOutMessage, namespace, host and time-period, but built
     * with the lazy explanation object at info level. Its closing sentence is wording only; no
     * synchronisation is started here.
     */
    public final LogMessage deltaTimedOutMessage(final String namespace
        , final String host, final Long time_period)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "There was no response from the server " + LogPolicy.toString(host
                        ) + " after \n" +
                        LogPolicy.toString(time_period
                        ) + " milliseconds during delta replication for the\n" +
                        "namespace \"" + LogPolicy.toString(namespace
                        ) + "\". The namespace will now be synchronized."; // toString
                }}))
            .setField("event", "deltaTimedOut")
            .setField("namespace", namespace)
            .setField("host", host)
            .setField("time-period", time_period);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void deltaTimedOut(final String namespace
        , final String host, final Long time_period)
    {
        final LogEvent e = deltaTimedOutEvent();
        if ( e.test() ) {
            e.log(
                deltaTimedOutMessage(
                    namespace
                    , host
                    , time_period
                )
            );
        }
    }

    /**
     * Boxes the period and delegates, matching the synchronisationTimedOut overload pair.
     */
    public final LogMessage deltaTimedOutMessage(final String namespace
        , final String host, final long time_period)
    {
        return this.deltaTimedOutMessage(namespace
            , host
            , (Long)time_period
        ); // deltaTimedOutMessage
    }

    /**
     * Boxing counterpart for logging.
     */
    public final void deltaTimedOut(final String namespace
        , final String host, final long time_period)
    {
        this.deltaTimedOut(namespace
            , host
            , (Long)time_period
        ); // deltaTimedOut
    }

    /**
     * Info level for an expired views-table object.
     */
    public final LogEvent viewsObjectExpiredEvent()
    {
        return getLogEvent("info");
    }

    /**
     * A single Binding is stored directly under "jndi-binding", unlike namingEventMessage, which
     * stores a two-element array under the same field name.
     */
    public final LogMessage viewsObjectExpiredMessage(final Binding jndi_binding)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "A views table object expired:\n" +
                        LogPolicy.toString(jndi_binding
                    ); // toString
                }}))
            .setField("event", "viewsObjectExpired")
            .setField("jndi-binding", jndi_binding);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void viewsObjectExpired(final Binding jndi_binding)
    {
        final LogEvent e = viewsObjectExpiredEvent();
        if ( e.test() ) {
            e.log(
                viewsObjectExpiredMessage(
                    jndi_binding
                )
            );
        }
    }

    /**
     * Info level marking the start of a purge; pcmPurgeCompleteEvent marks its end.
     */
    public final LogEvent pcmPurgeEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Records only the authority host whose entries are being purged.
     */
    public final LogMessage pcmPurgeMessage(final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Purging entries from local views table for which " + LogPolicy.toString(host
                    ) + " is the authority."; // toString
                }}))
            .setField("event", "pcmPurge")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void pcmPurge(final String host)
    {
        final LogEvent e = pcmPurgeEvent();
        if ( e.test() ) {
            e.log(
                pcmPurgeMessage(
                    host
                )
            );
        }
    }

    /**
     * Info level for a finished purge.
     */
    public final LogEvent pcmPurgeCompleteEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Same single "host" field as pcmPurgeMessage, so start and end entries can be paired by host.
     */
    public final LogMessage pcmPurgeCompleteMessage(final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Finished purging views table entries for which " + LogPolicy.toString(host
                    ) + " is the authority."; // toString
                }}))
            .setField("event", "pcmPurgeComplete")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void pcmPurgeComplete(final String host)
    {
        final LogEvent e = pcmPurgeCompleteEvent();
        if ( e.test() ) {
            e.log(
                pcmPurgeCompleteMessage(
                    host
                )
            );
        }
    }

    /**
     * Info level for an ignored state change.
     */
    public final LogEvent pcmNotReadyEvent()
    {
        return getLogEvent("info");
    }

    /**
     * No arguments and no fields besides "event"; the text says the attempt was ignored, but the
     * ignoring happens in the caller.
     */
    public final LogMessage pcmNotReadyMessage()
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Ignored an attempt to change the state of a connection monitor before it \n" +
                        "was fully initialized. "; // toString
                }}))
            .setField("event", "pcmNotReady");
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void pcmNotReady()
    {
        final LogEvent e = pcmNotReadyEvent();
        if ( e.test() ) {
            e.log(
                pcmNotReadyMessage(
                )
            );
        }
    }

    /**
     * Info level for a successful registration.
     */
    public final LogEvent pcmAddedSuccessEvent()
    {
        return getLogEvent("info");
    }

    public final LogMessage pcmAddedSuccessMessage(final String host)
    {
        // m is final because the anonymous explanation captures it. It reads
        // m.getField("localhost") only when toString runs, by which time "event" and "host" have
        // been set, although only the "localhost" value is used.
        final JServerLogMessage m = getMessage();
        return m
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "The connection monitor for " + LogPolicy.toString(host
                        ) + " has been registered successfully on " + LogPolicy.toString(m.getField("localhost")) + "."; // toString
                }}))
            .setField("event", "pcmAddedSuccess")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void pcmAddedSuccess(final String host)
    {
        final LogEvent e = pcmAddedSuccessEvent();
        if ( e.test() ) {
            e.log(
                pcmAddedSuccessMessage(
                    host
                )
            );
        }
    }

    /**
     * Info level for a peer timeout.
     */
    public final LogEvent pcmTimedOutEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Single host field; the text carries no duration, unlike synchronisationTimedOut.
     */
    public final LogMessage pcmTimedOutMessage(final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "The connection monitor for host " + LogPolicy.toString(host
                    ) + " has timed out."; // toString
                }}))
            .setField("event", "pcmTimedOut")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void pcmTimedOut(final String host)
    {
        final LogEvent e = pcmTimedOutEvent();
        if ( e.test() ) {
            e.log(
                pcmTimedOutMessage(
                    host
                )
            );
        }
    }

    /**
     * Info level for a peer that left the array.
     */
    public final LogEvent pcmLeftArrayEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Records the departing host; the removal announced in the text is carried out elsewhere.
     */
    public final LogMessage pcmLeftArrayMessage(final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "The connection monitor for host " + LogPolicy.toString(host
                        ) + " will be removed as it\n" +
                        "has left the array."; // toString
                }}))
            .setField("event", "pcmLeftArray")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void pcmLeftArray(final String host)
    {
        final LogEvent e = pcmLeftArrayEvent();
        if ( e.test() ) {
            e.log(
                pcmLeftArrayMessage(
                    host
                )
            );
        }
    }

    /**
     * Info level for this node being made standalone; pcmGoStandaloneFailedEvent reports the
     * failure case.
     */
    public final LogEvent pcmGoingStandaloneEvent()
    {
        return getLogEvent("info");
    }

    /**
     * No arguments: the text refers to the primary and this host without naming either.
     */
    public final LogMessage pcmGoingStandaloneMessage()
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "The primary reports that this host is not in the array.\n" +
                        "Converting this node to a standalone server."; // toString
                }}))
            .setField("event", "pcmGoingStandalone");
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void pcmGoingStandalone()
    {
        final LogEvent e = pcmGoingStandaloneEvent();
        if ( e.test() ) {
            e.log(
                pcmGoingStandaloneMessage(
                )
            );
        }
    }

    /**
     * Info level for the primary changing its key.
     */
    public final LogEvent pcmPrimarySKIDChangedEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Fixed text with no fields besides "event"; the key values are not recorded.
     */
    public final LogMessage pcmPrimarySKIDChangedMessage()
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "The primary has changed its SKID key.  We must have been removed from the\n" +
                        "array."; // toString
                }}))
            .setField("event", "pcmPrimarySKIDChanged");
    }

    /**
     * Logs a message of category server/replication
     * and level info
     */
    public final void pcmPrimarySKIDChanged()
    {
        final LogEvent e = pcmPrimarySKIDChangedEvent();
        if ( e.test() ) {
            e.log(
                pcmPrimarySKIDChangedMessage(
                )
            );
        }
    }

    /**
     * Moreinfo level for a successful local purge.
     */
    public final LogEvent pcmPurgeLocalSuccessEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * Stores the authority host whose entries were purged from the local table.
     */
    public final LogMessage pcmPurgeLocalSuccessMessage(final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Successfully purged entries from local views table for which server " + LogPolicy.toString(host
                    ) + "\n" +
                        "is the authority."; // toString
                }}))
            .setField("event", "pcmPurgeLocalSuccess")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void pcmPurgeLocalSuccess(final String host)
    {
        final LogEvent e = pcmPurgeLocalSuccessEvent();
        if ( e.test() ) {
            e.log(
                pcmPurgeLocalSuccessMessage(
                    host
                )
            );
        }
    }

    /**
     * Moreinfo level for acquiring synchronisation schedulers.
     */
    public final LogEvent pcmGotSyncSchedulersEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * Records only the target host; the schedulers themselves are not logged.
     */
    public final LogMessage pcmGotSyncSchedulersMessage(final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Successfully obtained schedulers for synchronizing to server " + LogPolicy.toString(host
                        ) + "."; // toString
                }}))
            .setField("event", "pcmGotSyncSchedulers")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void pcmGotSyncSchedulers(final String host)
    {
        final LogEvent e = pcmGotSyncSchedulersEvent();
        if ( e.test() ) {
            e.log(
                pcmGotSyncSchedulersMessage(
                    host
                )
            );
        }
    }

    /**
     * Moreinfo level for a schedule reset.
     */
    public final LogEvent pcmResetScheduleSuccessEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * Single host field, same layout as pcmGotSyncSchedulersMessage.
     */
    public final LogMessage pcmResetScheduleSuccessMessage(final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Successfully reset a schedule for synchronizing to server " + LogPolicy.toString(host
                        ) + "."; // toString
                }}))
            .setField("event", "pcmResetScheduleSuccess")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void pcmResetScheduleSuccess(final String host)
    {
        final LogEvent e = pcmResetScheduleSuccessEvent();
        if ( e.test() ) {
            e.log(
                pcmResetScheduleSuccessMessage(
                    host
                )
            );
        }
    }

    /**
     * Moreinfo level for a deferred monitor creation.
     */
    public final LogEvent pcmNotInArrayYetEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * The host is rendered twice in the text but stored once under "host".
     */
    public final LogMessage pcmNotInArrayYetMessage(final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "The server " + LogPolicy.toString(host
                        ) + " is not (yet) in the array. Deferring creation of\n" +
                        "connection monitor for " + LogPolicy.toString(host
                    ) + "."; // toString
                }}))
            .setField("event", "pcmNotInArrayYet")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void pcmNotInArrayYet(final String host)
    {
        final LogEvent e = pcmNotInArrayYetEvent();
        if ( e.test() ) {
            e.log(
                pcmNotInArrayYetMessage(
                    host
                )
            );
        }
    }

    /**
     * Moreinfo level for a no-op state update.
     */
    public final LogEvent pcmStateUnchangedEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * State is stored as a single string here, while pcmStateChangeMessage stores "state" as a
     * {from, to} array.
     */
    public final LogMessage pcmStateUnchangedMessage(final String host, final String state)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Peer connection monitor for host " + LogPolicy.toString(host
                        ) + " already knows that host is in state\n" +
                        LogPolicy.toString(state
                    ) + "."; // toString
                }}))
            .setField("event", "pcmStateUnchanged")
            .setField("host", host)
            .setField("state", state);
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void pcmStateUnchanged(final String host, final String state)
    {
        final LogEvent e = pcmStateUnchangedEvent();
        if ( e.test() ) {
            e.log(
                pcmStateUnchangedMessage(
                    host
                    , state
                )
            );
        }
    }

    /**
     * Moreinfo level for a state transition.
     */
    public final LogEvent pcmStateChangeEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * "state" holds {from, to} in that order; for example ("h", "DOWN", "UP") stores {"DOWN",
     * "UP"} and the text reads from DOWN to UP.
     */
    public final LogMessage pcmStateChangeMessage(final String host, final String state__from
        , final String state__to)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "The connection monitor for " + LogPolicy.toString(host
                        ) + " has changed state from\n" +
                        LogPolicy.toString(state__from
                        ) + " to " + LogPolicy.toString(state__to
                    ) + "."; // toString
                }}))
            .setField("event", "pcmStateChange")
            .setField("host", host)
            .setField("state",
                new String[] {
                    state__from
                    , state__to
                }
            );
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void pcmStateChange(final String host, final String state__from
        , final String state__to)
    {
        final LogEvent e = pcmStateChangeEvent();
        if ( e.test() ) {
            e.log(
                pcmStateChangeMessage(
                    host
                    , state__from
                    , state__to
                )
            );
        }
    }

    /**
     * Moreinfo level for an updated monitor.
     */
    public final LogEvent pcmUpdatedEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * Records the host only; what was updated is not captured.
     */
    public final LogMessage pcmUpdatedMessage(final String host)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "The connection monitor for " + LogPolicy.toString(host
                        ) + " has been updated."; // toString
                }}))
            .setField("event", "pcmUpdated")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void pcmUpdated(final String host)
    {
        final LogEvent e = pcmUpdatedEvent();
        if ( e.test() ) {
            e.log(
                pcmUpdatedMessage(
                    host
                )
            );
        }
    }

    /**
     * Moreinfo level for an explicit removal.
     */
    public final LogEvent pcmRemovedEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * The state argument goes only into the "state" field; the text mentions just the host.
     */
    public final LogMessage pcmRemovedMessage(final String host, final String state)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "The connection monitor for " + LogPolicy.toString(host
                        ) + " was removed explicitly."; // toString
                }}))
            .setField("event", "pcmRemoved")
            .setField("host", host)
            .setField("state", state);
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void pcmRemoved(final String host, final String state)
    {
        final LogEvent e = pcmRemovedEvent();
        if ( e.test() ) {
            e.log(
                pcmRemovedMessage(
                    host
                    , state
                )
            );
        }
    }

    /**
     * Moreinfo level, so failed peer connections are reported below info.
     */
    public final LogEvent pcmConnectFailedEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * The exception follows "Reason:" on its own line in the text and is also stored under
     * "java-exception".
     */
    public final LogMessage pcmConnectFailedMessage(final String host
        , final Throwable java_exception)
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "A peer connection attempt to " + LogPolicy.toString(host
                        ) + " failed.\n\n" +
                        "Reason:\n" +
                        LogPolicy.toString(java_exception
                    ); // toString
                }}))
            .setField("event", "pcmConnectFailed")
            .setField("host", host)
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void pcmConnectFailed(final String host, final Throwable java_exception)
    {
        final LogEvent e = pcmConnectFailedEvent();
        if ( e.test() ) {
            e.log(
                pcmConnectFailedMessage(
                    host
                    , java_exception
                )
            );
        }
    }

    /**
     * Moreinfo level with no arguments; pairs with stoppingAllPCMsEvent.
     */
    public final LogEvent startingAllPCMsEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * Fixed text and the "event" field only.
     */
    public final LogMessage startingAllPCMsMessage()
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Starting all connection monitors."; // toString
                }}))
            .setField("event", "startingAllPCMs");
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void startingAllPCMs()
    {
        final LogEvent e = startingAllPCMsEvent();
        if ( e.test() ) {
            e.log(
                startingAllPCMsMessage(
                )
            );
        }
    }

    /**
     * Moreinfo level with no arguments.
     */
    public final LogEvent stoppingAllPCMsEvent()
    {
        return getLogEvent("moreinfo");
    }

    /**
     * Fixed text and the "event" field only; nothing here counts how many were stopped.
     */
    public final LogMessage stoppingAllPCMsMessage()
    {
        return getMessage()
            .setExplanation(getExplanation( new Object() {
                public String toString() {
                    return
                        "Stopping all connection monitors."; // toString
                }}))
            .setField("event", "stoppingAllPCMs");
    }

    /**
     * Logs a message of category server/replication
     * and level moreinfo
     */
    public final void stoppingAllPCMs()
    {
        final LogEvent e = stoppingAllPCMsEvent();
        if ( e.test() ) {
            e.log(
                stoppingAllPCMsMessage(
                )
            );
        }
    }

    /**
     * Error level for a failed precondition when adding a peer.
     */
    public final LogEvent pcmPreconditionFailedEvent()
    {
        return getLogEvent("error");
    }

    /**
     * All three explanation strings wrap the host in square brackets; the host is also stored as a
     * plain "host" field.
     */
    public final LogMessage pcmPreconditionFailedMessage(final String host)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "A precondition failed attempting to add a peer connection monitor [" + toString(host
                ) + "]."
            , "The initializing peer connection monitor for [" + toString(host
                ) + "] will be \n" +
                "removed immediately."
            , "Verify that [" + toString(host
                    ) + "] is a primary or secondary of the local\n" +
                "server and report the problem to Support. "))
            .setField("event", "pcmPreconditionFailed")
            .setField("host", host);
    }

    /**
     * Logs a message of category server/replication
     * and level error
     */
    public final void pcmPreconditionFailed(final String host)
    {
        final LogEvent e = pcmPreconditionFailedEvent();
        if ( e.test() ) {
            e.log(
                pcmPreconditionFailedMessage(
                    host
                )
            );
        }
    }

    /**
     * Error level for lost peer contact.
     */
    public final LogEvent pcmPeerContactLostEvent()
    {
        return getLogEvent("error");
    }

    /**
     * The Integer is stored under "seconds" and inserted into the second explanation string
     * exactly as given, with no conversion of any kind.
     */
    public final LogMessage pcmPeerContactLostMessage(final String host, final Integer seconds)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Contact with " + toString(host
                ) + " has been lost."
            , "If contact is not re-established with " + toString(host
                ) + " in " +
                toString(seconds
                    ) + " minutes\n" +
                "then it will be assumed to be down and all entries in the local\n" +
                "views table of which host " + toString(host
                    ) + " is authoritative will be purged."
            , "Verify the state of host " + toString(host
                    ) + "."))
            .setField("event", "pcmPeerContactLost")
            .setField("host", host)
            .setField("seconds", seconds);
    }

    /**
     * Logs a message of category server/replication
     * and level error
     */
    public final void pcmPeerContactLost(final String host, final Integer seconds)
    {
        final LogEvent e = pcmPeerContactLostEvent();
        if ( e.test() ) {
            e.log(
                pcmPeerContactLostMessage(
                    host
                    , seconds
                )
            );
        }
    }

    /**
     * Boxes the int and delegates, so both forms store an Integer field.
     */
    public final LogMessage pcmPeerContactLostMessage(final String host, final int seconds)
    {
        return this.pcmPeerContactLostMessage(host
            , (Integer)seconds
        ); // pcmPeerContactLostMessage
    }

    /**
     * Boxing counterpart for logging; the test() gate runs in the Integer method.
     */
    public final void pcmPeerContactLost(final String host, final int seconds)
    {
        this.pcmPeerContactLost(host
            , (Integer)seconds
        ); // pcmPeerContactLost
    }

    /**
     * Error level for a failed schedule reset during a purge.
     */
    public final LogEvent pcmPurgeFailureOnSchedulersEvent()
    {
        return getLogEvent("error");
    }

    /**
     * No host argument; only the exception is recorded, in the text and under "java-exception".
     */
    public final LogMessage pcmPurgeFailureOnSchedulersMessage(final Throwable java_exception)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Failed to reset synchronization schedule while purging views table \n" +
                "entries across array. Reason: " + toString(java_exception
            ) + "." // toString
        , "The local changes to the views table will not be propagated\n" +
                "immediately."
            , "Report the problem to Support."))
            .setField("event", "pcmPurgeFailureOnSchedulers")
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level error
     */
    public final void pcmPurgeFailureOnSchedulers(final Throwable java_exception)
    {
        final LogEvent e = pcmPurgeFailureOnSchedulersEvent();
        if ( e.test() ) {
            e.log(
                pcmPurgeFailureOnSchedulersMessage(
                    java_exception
                )
            );
        }
    }

    /**
     * Error level for a failed conversion to standalone.
     */
    public final LogEvent pcmGoStandaloneFailedEvent()
    {
        return getLogEvent("error");
    }

    /**
     * The exception is rendered on its own line in the first explanation string and also stored as
     * a field.
     */
    public final LogMessage pcmGoStandaloneFailedMessage(final Throwable java_exception)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Failed to convert this node to a standalone server.\n" +
                toString(java_exception
            ) + " " // toString
        , "The array state may be invalid. "
            , "Report the problem to Support."))
            .setField("event", "pcmGoStandaloneFailed")
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level error
     */
    public final void pcmGoStandaloneFailed(final Throwable java_exception)
    {
        final LogEvent e = pcmGoStandaloneFailedEvent();
        if ( e.test() ) {
            e.log(
                pcmGoStandaloneFailedMessage(
                    java_exception
                )
            );
        }
    }

    /**
     * Error level for a failure while creating synchronisers.
     */
    public final LogEvent failedToCreateSynchronisersEvent()
    {
        return getLogEvent("error");
    }

    /**
     * Only the exception is recorded; which resources were affected is not part of the message.
     */
    public final LogMessage failedToCreateSynchronisersMessage(final Throwable java_exception)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Failure while creating synchronisers.\n\nReason: \n" +
                toString(java_exception
            ) // toString
        , "The affected resources may not be synchronised."
            , "If the problem persists after a restart, report the problem to Support. "))
            .setField("event", "failedToCreateSynchronisers")
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level error
     */
    public final void failedToCreateSynchronisers(final Throwable java_exception)
    {
        final LogEvent e = failedToCreateSynchronisersEvent();
        if ( e.test() ) {
            e.log(
                failedToCreateSynchronisersMessage(
                    java_exception
                )
            );
        }
    }

    /**
     * Error level for a namespace that could not be synchronised.
     */
    public final LogEvent failedToSynchroniseEvent()
    {
        return getLogEvent("error");
    }

    /**
     * The exception is stored only in the "java-exception" field and is not rendered into any of
     * the three strings. The namespace opens the second string.
     */
    public final LogMessage failedToSynchroniseMessage(final String namespace
        , final String host, final Throwable java_exception)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Failed to synchronise '" + toString(namespace
                ) + "' to " + toString(host
                ) + ". "
            , toString(namespace
                ) + " will not be synchronised."
            , "If the problem persists after a restart, report the problem to Support."))
            .setField("event", "failedToSynchronise")
            .setField("namespace", namespace)
            .setField("host", host)
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level error
     */
    public final void failedToSynchronise(final String namespace, final String host
        , final Throwable java_exception)
    {
        // Forwards all three arguments; no retry or restart is started here.
        final LogEvent e = failedToSynchroniseEvent();
        if ( e.test() ) {
            e.log(
                failedToSynchroniseMessage(
                    namespace
                    , host
                    , java_exception
                )
            );
        }
    }

    /**
     * Fatalerror level for a failure to determine array membership.
     */
    public final LogEvent pcmFailedToFindArrayEvent()
    {
        return getLogEvent("fatalerror");
    }

    /**
     * Like failedToSynchronise, it keeps the exception only as a field; the restart named in the
     * text is not performed by this method.
     */
    public final LogMessage pcmFailedToFindArrayMessage(final String host
        , final Throwable java_exception)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "The connection monitor for " + toString(host
                ) + " failed to determine the\n" +
                "members of the array."
            , "The Jserver will restart."
            , "Examine previous log messages for the cause."))
            .setField("event", "pcmFailedToFindArray")
            .setField("host", host)
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level fatalerror
     */
    public final void pcmFailedToFindArray(final String host, final Throwable java_exception)
    {
        final LogEvent e = pcmFailedToFindArrayEvent();
        if ( e.test() ) {
            e.log(
                pcmFailedToFindArrayMessage(
                    host
                    , java_exception
                )
            );
        }
    }

    /**
     * Fatalerror level for a failed purge of authoritative objects.
     */
    public final LogEvent pcmPurgeFailureEvent()
    {
        return getLogEvent("fatalerror");
    }

    /**
     * The host appears twice in the first string, as the monitored peer and as the authority, and
     * the exception follows "Reason: ". The restart announced in the second string happens outside
     * this method.
     */
    public final LogMessage pcmPurgeFailureMessage(final String host
        , final Throwable java_exception)
    {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "The connection monitor for " + toString(host
                ) + " failed to purge the objects\n" +
                "from the local server for which " + toString(host
                ) + " is authoritative.\n" +
                "Reason: " + toString(java_exception
            ) // toString
        , "The local server will be restarted."
            , "No further action is required."))
            .setField("event", "pcmPurgeFailure")
            .setField("host", host)
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a message of category server/replication
     * and level fatalerror
     */
    public final void pcmPurgeFailure(final String host, final Throwable java_exception)
    {
        // Last event of the class, and it uses the same gate: nothing is built or logged unless
        // test() on the fatalerror event returns true.
        final LogEvent e = pcmPurgeFailureEvent();
        if ( e.test() ) {
            e.log(
                pcmPurgeFailureMessage(
                    host
                    , java_exception
                )
            );
        }
    }

} // ReplicationLogPolicy

/*
 * Holds the single LogPolicy for category "server/logging" and its reports about log filter setup
 * errors. Each error kind has three parts: an event getter that returns the cached "error" event,
 * and a message builder. The builder sets a problem/impact/resolution explanation plus fields for
 * the event, the exception and the filter or destination. The third part is a method that builds
 * and logs the message only when the event's test() passes. LogManager instead queues the built
 * messages and logs them later.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;

public class LoggingLogPolicy extends LogPolicy {
    /**
     * Created at class load through the private constructor; this field holds the only instance.
     */
    public static final LoggingLogPolicy POLICY = new LoggingLogPolicy();

    public static final String CATEGORY = "server/logging";

    private LoggingLogPolicy() {
        super(CATEGORY);
    }

    public final LogEvent filterErrorEvent() {
        return getLogEvent("error");
    }

    /**
     * The filter is reported as given. LogManager passes the whole offending line, such as
     * "server/error main.jsl".
     */
    public final LogMessage filterErrorMessage(Throwable exception, String filter) {
        return getErrorMessage().setExplanation(getErrorExplanation(
                "Syntax error in the log filter - missing \":\".\n"
                        + "The log filter was: " + toString(filter) + " ",
                "Some log messages may not be written to the correct destination.",
                "Fix the log filter. Log filters have the format:\n"
                        + "component/subcomponent/severity:destination")).setField(
                "event", "filterError").setField("java-exception", exception).setField(
                "log-filter", filter);
    }

    public final void filterError(Throwable exception, String filter) {
        LogEvent evt = filterErrorEvent();
        // The message is built only when test() is true, so no message is created for an event
        // that would not be logged.
        if (evt.test()) {
            evt.log(filterErrorMessage(exception, filter));
        }
    }

    public final LogEvent beanLookupErrorEvent() {
        return getLogEvent("error");
    }

    public final LogMessage beanLookupErrorMessage(Throwable exception, String category,
            String destination) {
        // toString(exception) puts the full stack trace into the problem text, and the exception
        // itself is also kept in the java-exception field.
        return getErrorMessage().setExplanation(getErrorExplanation(
                "Failed to look up a bean." + "\nCategory: " + toString(category)
                        + "\nDestination: " + toString(destination) + "\nException was: "
                        + toString(exception),
                "Some log messages may not be written to the correct destination.",
                "Fix the log filter referring to the bean.")).setField("event",
                "beanLookupError").setField("java-exception", exception).setField(
                "log-category", category).setField("log-sink", destination);
    }

    public final void beanLookupError(Throwable exception, String category, String destination) {
        LogEvent evt = beanLookupErrorEvent();
        if (evt.test()) {
            evt.log(beanLookupErrorMessage(exception, category, destination));
        }
    }

    public final LogEvent fileCreationErrorEvent() {
        return getLogEvent("error");
    }

    public final LogMessage fileCreationErrorMessage(Throwable exception, String category,
            String destination) {
        return getErrorMessage().setExplanation(getErrorExplanation(
                "Failed to create a log file." + "\nCategory: "
                        + toString(category) + "\nDestination: " + toString(destination)
                        + "\nException was: " + toString(exception),
                "Some log messages may not be written to the correct destination.",
                "Make sure there's enough free disk space.")).setField("event",
                "fileCreationError").setField("java-exception", exception).setField(
                "log-category", category).setField("log-sink", destination);
    }

    public final void fileCreationError(Throwable exception, String category, String destination) {
        LogEvent evt = fileCreationErrorEvent();
        if (evt.test()) {
            evt.log(fileCreationErrorMessage(exception, category, destination));
        }
    }
}

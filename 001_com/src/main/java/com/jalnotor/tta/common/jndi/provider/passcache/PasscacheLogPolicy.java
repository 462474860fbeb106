/*
 * Turns password cache events into structured log records through one shared instance. Each event
 * has three methods: one returns its LogEvent from getLogEvent by level name, one builds the
 * LogMessage, and one builds and logs that message only when event.test() passes. Non-error events
 * use getMessage, with explanation text produced by an anonymous object's toString. Error events
 * use getErrorMessage with three strings joined at once: a description, an impact line and a
 * suggested action. Primitive overloads box their arguments and delegate to the boxed versions, so
 * both set the same fields.
 */
package com.jalnotor.tta.common.jndi.provider.passcache;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import javax.naming.Binding;
import javax.naming.Name;

/**
 * Passes CATEGORY to the LogPolicy constructor; every method here relies on the inherited
 * getLogEvent, getMessage, getErrorMessage, getExplanation, getErrorExplanation and toString
 * helpers.
 */
public class PasscacheLogPolicy extends LogPolicy {

    /**
     * The only instance, because the constructor is private; callers such as PasscacheRandom reach
     * the methods through this field.
     */
    public static final PasscacheLogPolicy POLICY = new PasscacheLogPolicy();
    /**
     * Shared by every event of this class, since it is the only value handed to super.
     */
    public static final String CATEGORY = "server/passcache";

    private PasscacheLogPolicy() {
        super(CATEGORY);
    }

    /**
     * Level name "moreinfo" picks the event that logPasscacheConvert consults before any message
     * is built.
     */
    public final LogEvent logPasscacheConvertEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * The entry count goes both into the explanation text and into the passcache-length field; the
     * Integer is handed unchanged to LogPolicy.toString and setField.
     */
    public final LogMessage logPasscacheConvertMessage(final Integer passcache_length) {
        // explanation text is only built when the message is rendered
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        // Reads the captured final parameter each time toString runs, so the text
                        // always shows the value passed to this call.
                        return "Converting " + LogPolicy.toString(passcache_length) + " password cache entries.";
                    }
                }))
                .setField("event",                   "logPasscacheConvert")
                .setField("passcache-length",        passcache_length);
    }

    /**
     * Testing the event first means a disabled event costs no message construction, anonymous
     * object or field setting.
     */
    public final void logPasscacheConvert(final Integer passcache_length) {
        final LogEvent event = logPasscacheConvertEvent();
        if (event.test()) {
            event.log(logPasscacheConvertMessage(passcache_length));
        }
    }

    /**
     * Boxes the primitive count with Integer.valueOf and delegates, so int and Integer callers get
     * identical fields.
     */
    public final LogMessage logPasscacheConvertMessage(final int passcache_length) {
        return logPasscacheConvertMessage(Integer.valueOf(passcache_length));
    }

    /**
     * Boxes and goes through the Integer version, which does the event test.
     */
    public final void logPasscacheConvert(final int passcache_length) {
        logPasscacheConvert(Integer.valueOf(passcache_length));
    }

    public final LogEvent logPasscacheConvertSuccessEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * User and resource appear both in the explanation and as separate user and resource fields,
     * so a record can be matched on either field without parsing the text.
     */
    public final LogMessage logPasscacheConvertSuccessMessage(final String user, final String resource) {
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        return "Successfully converted password cache entry for " +
                               "User: " + LogPolicy.toString(user) + ", " +
                               "Resource: " + LogPolicy.toString(resource) + ".";
                    }
                }))
                .setField("event",    "logPasscacheConvertSuccess")
                .setField("user",     user)
                .setField("resource", resource);
    }

    /**
     * Same gate-then-build pattern: the message and its anonymous explanation object exist only if
     * test() passes.
     */
    public final void logPasscacheConvertSuccess(final String user, final String resource) {
        final LogEvent event = logPasscacheConvertSuccessEvent();
        if (event.test()) {
            event.log(logPasscacheConvertSuccessMessage(user, resource));
        }
    }

    public final LogEvent logPasscacheUpdatedEntriesEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * The text labels time_period as milliseconds, so a value in any other unit would be logged
     * under the wrong unit. The count goes into passcache-length and the period into time-period.
     */
    public final LogMessage logPasscacheUpdatedEntriesMessage(final Integer passcache_length, final Long time_period) {
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        return "Updated " + LogPolicy.toString(passcache_length) + " password cache entries in " + LogPolicy.toString(time_period) + " ms.";
                    }
                }))
                .setField("event",                   "logPasscacheUpdatedEntries")
                .setField("passcache-length",        passcache_length)
                .setField("time-period",             time_period);
    }

    /**
     * Canonical logging path for this event; the four primitive and mixed overloads below box
     * their arguments and end here or at the matching message builder.
     */
    public final void logPasscacheUpdatedEntries(final Integer passcache_length, final Long time_period) {
        final LogEvent event = logPasscacheUpdatedEntriesEvent();
        if (event.test()) {
            event.log(logPasscacheUpdatedEntriesMessage(passcache_length, time_period));
        }
    }

    /**
     * Boxes only the count; the Long period is passed through as is.
     */
    public final LogMessage logPasscacheUpdatedEntriesMessage(final int passcache_length, final Long time_period) {
        return logPasscacheUpdatedEntriesMessage(Integer.valueOf(passcache_length), time_period);
    }

    /**
     * Boxes both the count and the period before delegating.
     */
    public final LogMessage logPasscacheUpdatedEntriesMessage(final int passcache_length, final long time_period) {
        return logPasscacheUpdatedEntriesMessage(Integer.valueOf(passcache_length), Long.valueOf(time_period));
    }

    /**
     * Boxes the count and delegates to the Integer/Long logging method, which performs the test.
     */
    public final void logPasscacheUpdatedEntries(final int passcache_length, final Long time_period) {
        logPasscacheUpdatedEntries(Integer.valueOf(passcache_length), time_period);
    }

    /**
     * Boxes both values and delegates to the Integer/Long logging method.
     */
    public final void logPasscacheUpdatedEntries(final int passcache_length, final long time_period) {
        logPasscacheUpdatedEntries(Integer.valueOf(passcache_length), Long.valueOf(time_period));
    }

    /**
     * Boxes only the period; the Integer count is passed through.
     */
    public final LogMessage logPasscacheUpdatedEntriesMessage(final Integer passcache_length, final long time_period) {
        return logPasscacheUpdatedEntriesMessage(passcache_length, Long.valueOf(time_period));
    }

    /**
     * Boxes only the period and delegates to the Integer/Long logging method.
     */
    public final void logPasscacheUpdatedEntries(final Integer passcache_length, final long time_period) {
        logPasscacheUpdatedEntries(passcache_length, Long.valueOf(time_period));
    }

    /**
     * Error level; each "error" event in this class pairs with getErrorMessage and
     * getErrorExplanation.
     */
    public final LogEvent logPasscacheInvalidFileEvent() {
        return getLogEvent("error");
    }

    /**
     * Unlike the moreinfo messages, the explanation string is concatenated at once here. When
     * reached through logPasscacheInvalidFile, that happens only after test() passes. The
     * unqualified toString(filename) resolves to the one-argument toString inherited from
     * LogPolicy, not to Object.toString.
     */
    public final LogMessage logPasscacheInvalidFileMessage(final String filename) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation("Invalid password cache entry for " +
                                                    "Filename: " + toString(filename) + ".",
                                                    "A password cache entry cannot be decoded.", "Remove the corrupt file."))
                .setField("event",    "logPasscacheInvalidFile")
                .setField("filename", filename);
    }

    /**
     * Builds the error message only when the event passes its test.
     */
    public final void logPasscacheInvalidFile(final String filename) {
        final LogEvent event = logPasscacheInvalidFileEvent();

        if (event.test()) {
            event.log(logPasscacheInvalidFileMessage(filename));
        }
    }

    /**
     * Error-level event shared by the generic exception message below.
     */
    public final LogEvent logPasscacheExceptionEvent() {
        return getLogEvent("error");
    }

    /**
     * The rendered exception follows the fixed description on a new line, and the Throwable itself
     * is stored under java-exception, so both a text form and the object reach the log.
     */
    public final LogMessage logPasscacheExceptionMessage(final Throwable e) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                                                    "Exception thrown whilst performing a password cache operation.\n" +
                                                    toString(e),
                                                    "The password cache operation has failed.",
                                                    "Please contact Support."))
                .setField("event",           "logPasscacheException")
                .setField("java-exception",  e);
    }

    /**
     * Same gate-then-build pattern as the other logging methods.
     */
    public final void logPasscacheException(final Throwable e) {
        final LogEvent event = logPasscacheExceptionEvent();
        if (event.test()) {
            event.log(logPasscacheExceptionMessage(e));
        }
    }

    /**
     * Error-level event for failed preference-change handling.
     */
    public final LogEvent failedToProcessPasscachePrefChangeEvent() {
        return getLogEvent("error");
    }

    /**
     * Old binding, new binding and exception each get their own line in the explanation. The two
     * bindings are stored together as a two-element array under jndi-binding, old first and new
     * second.
     */
    public final LogMessage failedToProcessPasscachePrefChangeMessage(final Binding oldBinding, final Binding newBinding, final Throwable e) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                                                   "Failed to process the change to the user's password cache preferences.\n" +
                                                   "Old binding: " + toString(oldBinding) + "\n" +
                                                   "New binding: " + toString(newBinding) + "\n" +
                                                   "Exception: "   + toString(e),
                                                   "The failure does not affect password cache entries.",
                                                   "Please contact Support."))
                .setField("event",           "failedToProcessPasscachePrefChange")
                .setField("jndi-binding",    new Binding[] { oldBinding, newBinding } )
                .setField("java-exception",  e);
    }

    /**
     * Passes the three arguments through in the same order to the message builder.
     */
    public final void failedToProcessPasscachePrefChange(final Binding oldBinding, final Binding newBinding, final Throwable e) {
        final LogEvent event = failedToProcessPasscachePrefChangeEvent();
        if (event.test()) {
            event.log(failedToProcessPasscachePrefChangeMessage(oldBinding, newBinding, e));
        }
    }

    /**
     * Error-level event for a preference change whose scope is rejected.
     */
    public final LogEvent invalidPasscachePrefScopeEvent() {
        return getLogEvent("error");
    }

    /**
     * Same shape as the preference-change failure, but with no exception; jndi-binding again holds
     * {oldBinding, newBinding} in that order.
     */
    public final LogMessage invalidPasscachePrefScopeMessage(final Binding oldBinding, final Binding newBinding) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                                                   "The change to the user password cache preferences has invalid scope.\n" +
                                                   "Old Binding: " + toString(oldBinding) + "\n" +
                                                   "New Binding: " + toString(newBinding),
                                                   "The failure does not affect password cache entries.",
                                                   "Please contact Support."))
                .setField("event",           "invalidPasscachePrefScope")
                .setField("jndi-binding",    new Binding[] { oldBinding, newBinding });
    }

    /**
     * Logs only when the event test passes.
     */
    public final void invalidPasscachePrefScope(final Binding oldBinding, final Binding newBinding) {
        final LogEvent event = invalidPasscachePrefScopeEvent();
        if (event.test()) {
            event.log(invalidPasscachePrefScopeMessage(oldBinding, newBinding));
        }
    }

    /**
     * Error-level event for a failed cache upgrade.
     */
    public final LogEvent logPasscacheUpgradeExceptionEvent() {
        return getLogEvent("error");
    }

    /**
     * Takes the Throwable first and the filename second. The filename appears in square brackets
     * inside the impact text, which states that the cache remains at that path and previously
     * cached passwords still work. The filename is also set as its own field.
     */
    public final LogMessage logPasscacheUpgradeExceptionMessage(final Throwable e, final String filename) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                                                    "Exception thrown whilst upgrading the password cache.\n" +
                                                    toString(e),
                                                    "The password cache has not been upgraded.\n" +
                                                    "The password cache remains at:\n" +
                                                    "[" + toString(filename) + "]\n\n" +
                                                    "Users can still use previously cached passwords.",
                                                    "Please contact Support."))
                .setField("event",           "logPasscacheUpgradeException")
                .setField("java-exception",  e)
                .setField("filename", filename);
    }

    /**
     * Keeps the Throwable-then-filename order of the message builder.
     */
    public final void logPasscacheUpgradeException(final Throwable e, final String filename) {
        final LogEvent event = logPasscacheUpgradeExceptionEvent();
        if (event.test()) {
            event.log(logPasscacheUpgradeExceptionMessage(e, filename));
        }
    }

    /**
     * Error-level event for an upgrade that timed out.
     */
    public final LogEvent logPasscacheUpgradeTimeoutExceptionEvent() {
        return getLogEvent("error");
    }

    /**
     * Description, impact text and fields match logPasscacheUpgradeExceptionMessage except for the
     * event name; only the action text differs, pointing at entropy, disk speed and the upgrade
     * timeout. Neither method inspects the Throwable, so the caller picks the variant by which
     * method it calls.
     */
    public final LogMessage logPasscacheUpgradeTimeoutExceptionMessage(final Throwable e, final String filename) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                                                    "Exception thrown whilst upgrading the password cache.\n" +
                                                    toString(e),
                                                    "The password cache has not been upgraded.\n" +
                                                    "The password cache remains at:\n" +
                                                    "[" + toString(filename) + "]\n\n" +
                                                    "Users can still use previously cached passwords.",
                                                    "This error can be caused by a lack of entropy, or slow disk access times.\n" +
                                                    "Consider increasing the password cache upgrade timeout and retrying the upgrade.\n\n" +
                                                    "If the problem re-occurs please contact support."))
                .setField("event",           "logPasscacheUpgradeTimeoutException")
                .setField("java-exception",  e)
                .setField("filename", filename);
    }

    /**
     * Same gate-then-build pattern, with the arguments in the same order as the builder.
     */
    public final void logPasscacheUpgradeTimeoutException(final Throwable e, final String filename) {
        final LogEvent event = logPasscacheUpgradeTimeoutExceptionEvent();
        if (event.test()) {
            event.log(logPasscacheUpgradeTimeoutExceptionMessage(e, filename));
        }
    }

    /**
     * Error-level event for a key upgrade that did not complete.
     */
    public final LogEvent logPasscacheKeyUpgradeFailureEvent() {
        return getLogEvent("error");
    }

    /**
     * Takes no arguments and sets only the event field. The variant that also records an exception
     * is logPasscacheKeyUpgradeExceptionMessage.
     */
    public final LogMessage logPasscacheKeyUpgradeFailureMessage() {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                                                    "The password cache keys have not been upgraded.",
                                                    "The password cache will continue to use old cryptographic keys.",
                                                    "Check error logs for information."))
                .setField("event",           "logPasscacheKeyUpgradeFailure");
    }

    /**
     * No arguments to pass; only the event test guards construction.
     */
    public final void logPasscacheKeyUpgradeFailure() {
        final LogEvent event = logPasscacheKeyUpgradeFailureEvent();
        if (event.test()) {
            event.log(logPasscacheKeyUpgradeFailureMessage());
        }
    }

    /**
     * Error-level event for a key upgrade that ended in an exception.
     */
    public final LogEvent logPasscacheKeyUpgradeExceptionEvent() {
        return getLogEvent("error");
    }

    /**
     * Adds the rendered exception to the description and the Throwable as java-exception. The
     * impact text is the same as for the argument-free key upgrade failure.
     */
    public final LogMessage logPasscacheKeyUpgradeExceptionMessage(final Throwable e) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                                                    "The password cache keys have not been upgraded, due to unexpected\n" +
                                                    "exception during upgrade.\n" +
                                                    toString(e),
                                                    "The password cache will continue to use old cryptographic keys.",
                                                    "Plese contact Support."))
                .setField("event",           "logPasscacheKeyUpgradeException")
                .setField("java-exception",  e);
    }

    /**
     * Logs only when the event test passes.
     */
    public final void logPasscacheKeyUpgradeException(final Throwable e) {
        final LogEvent event = logPasscacheKeyUpgradeExceptionEvent();
        if (event.test()) {
            event.log(logPasscacheKeyUpgradeExceptionMessage(e));
        }
    }

    /**
     * Error-level event for naming failures during entry creation.
     */
    public final LogEvent logNamingExceptionEvent() {
        return getLogEvent("error");
    }

    /**
     * The parameter is typed Throwable, so any exception can be passed. It is rendered into the
     * text and stored as java-exception like the other exception events.
     */
    public final LogMessage logNamingExceptionMessage(final Throwable e) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                                                    "Naming exception thrown when creating a password cache entry. \n" +
                                                    toString(e),
                                                    "The password cache entry was not created.",
                                                    "Plese contact Support."))
                .setField("event",           "logNamingException")
                .setField("java-exception",  e);
    }

    /**
     * Builds the message only after a successful test.
     */
    public final void logNamingException(final Throwable e) {
        final LogEvent event = logNamingExceptionEvent();
        if (event.test()) {
            event.log(logNamingExceptionMessage(e));
        }
    }

    /**
     * Error-level event for a failed session search.
     */
    public final LogEvent logSessionSearchFailedEvent() {
        return getLogEvent("error");
    }

    /**
     * The impact line states that entries may be deleted earlier than expected when the session
     * search fails. The Throwable is rendered and stored as for the other error events.
     */
    public final LogMessage logSessionSearchFailedMessage(final Throwable e) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                                                    "Unable to search for webtop sessions before removing a \n" +
                                                    "password cache entry.\n" +
                                                    toString(e),
                                                    "Password cache entries may be deleted earlier than expected.",
                                                    "Please contact Support."))
                .setField("event",           "logSessionSearchFailed")
                .setField("java-exception",  e);
    }

    /**
     * Same gate-then-build pattern as the other logging methods.
     */
    public final void logSessionSearchFailed(final Throwable e) {
        final LogEvent event = logSessionSearchFailedEvent();
        if (event.test()) {
            event.log(logSessionSearchFailedMessage(e));
        }
    }

    /**
     * The service lifecycle events from here take no parameters and use the moreinfo level.
     */
    public final LogEvent logServiceStoppedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Carries only the event field, with fixed explanation text.
     */
    public final LogMessage logServiceStoppedMessage() {
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        return "The password cache service has stopped.";
                    }
                }))
                .setField("event",           "logServiceStopped");
    }

    /**
     * Nothing is built unless the event test passes.
     */
    public final void logServiceStopped() {
        final LogEvent event = logServiceStoppedEvent();
        if (event.test()) {
            event.log(logServiceStoppedMessage());
        }
    }

    /**
     * Moreinfo event for the audit service starting.
     */
    public final LogEvent logAuditServiceStartEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Fixed text and a single event field; it pairs with logAuditServiceStoppedMessage.
     */
    public final LogMessage logAuditServiceStartMessage() {
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        return "The password cache audit service has started.";
                    }
                }))
                .setField("event",           "logAuditServiceStart");
    }

    /**
     * Logs the start message when the event test passes.
     */
    public final void logAuditServiceStart() {
        final LogEvent event = logAuditServiceStartEvent();
        if (event.test()) {
            event.log(logAuditServiceStartMessage());
        }
    }

    /**
     * Moreinfo event for the audit service stopping.
     */
    public final LogEvent logAuditServiceStoppedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Fixed text only. The stop caused by losing primary status has its own message,
     * logAuditNoLongerPrimaryMessage.
     */
    public final LogMessage logAuditServiceStoppedMessage() {
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        return "The password cache audit service has stopped.";
                    }
                }))
                .setField("event",           "logAuditServiceStopped");
    }

    /**
     * Logs the stop message when the event test passes.
     */
    public final void logAuditServiceStopped() {
        final LogEvent event = logAuditServiceStoppedEvent();
        if (event.test()) {
            event.log(logAuditServiceStoppedMessage());
        }
    }

    /**
     * Moreinfo event for the audit service stopping because this server is no longer the primary.
     */
    public final LogEvent logAuditNoLongerPrimaryEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Audit-side counterpart of logManagerServiceNoLongerPrimaryMessage; the two differ only in
     * event name and in which service the text names.
     */
    public final LogMessage logAuditNoLongerPrimaryMessage() {
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        return "The password cache audit service is stopping - this server is no longer the primary.";
                    }
                }))
                .setField("event",           "logAuditNoLongerPrimary");
    }

    /**
     * Same gate-then-build pattern.
     */
    public final void logAuditNoLongerPrimary() {
        final LogEvent event = logAuditNoLongerPrimaryEvent();
        if (event.test()) {
            event.log(logAuditNoLongerPrimaryMessage());
        }
    }

    /**
     * Moreinfo event for the password cache service stopping on loss of primary status.
     */
    public final LogEvent logManagerServiceNoLongerPrimaryEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Fixed text with only the event field set.
     */
    public final LogMessage logManagerServiceNoLongerPrimaryMessage() {
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        return "The password cache service is stopping - this server is no longer the primary.";
                    }
                }))
                .setField("event",           "logManagerServiceNoLongerPrimary");
    }

    /**
     * Logs only when the event test passes.
     */
    public final void logManagerServiceNoLongerPrimary() {
        final LogEvent event = logManagerServiceNoLongerPrimaryEvent();
        if (event.test()) {
            event.log(logManagerServiceNoLongerPrimaryMessage());
        }
    }

    /**
     * Moreinfo event for audit rename records.
     */
    public final LogEvent logAuditRenameEventEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * The passcacheevent string is placed between square brackets in the text and stored unchanged
     * as the passcacheevent field.
     */
    public final LogMessage logAuditRenameEventMessage(final String passcacheevent) {
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        return "Password cache rename event [ " + LogPolicy.toString(passcacheevent) + " ].";
                    }
                }))
                .setField("event",           "logAuditRenameEvent")
                .setField("passcacheevent",  passcacheevent);
    }

    /**
     * Passes the string straight through to the message builder.
     */
    public final void logAuditRenameEvent(final String passcacheevent) {
        final LogEvent event = logAuditRenameEventEvent();
        if (event.test()) {
            event.log(logAuditRenameEventMessage(passcacheevent));
        }
    }

    /**
     * Logged at moreinfo, not error, even though the text calls the null attribute unexpected.
     */
    public final LogEvent logPasscacheCreateUnexpectedNullAttrEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * The attribute name appears both in the text and in the attribute-name field.
     */
    public final LogMessage logPasscacheCreateUnexpectedNullAttrMessage(final String attribute_name) {
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        return "Unexpected null attribute returned for " + LogPolicy.toString(attribute_name) + ".";
                    }
                }))
                .setField("event",               "logPasscacheCreateUnexpectedNullAttr")
                .setField("attribute-name",      attribute_name);
    }

    /**
     * Same gate-then-build pattern.
     */
    public final void logPasscacheCreateUnexpectedNullAttr(final String attribute_name) {
        final LogEvent event = logPasscacheCreateUnexpectedNullAttrEvent();
        if (event.test()) {
            event.log(logPasscacheCreateUnexpectedNullAttrMessage(attribute_name));
        }
    }

    /**
     * Uses the "info" level name, unlike the moreinfo and error levels used by the other events in
     * this class.
     */
    public final LogEvent invalidPasscacheEntryTypeScopeEvent() {
        return getLogEvent("info");
    }

    /**
     * The explanation puts namespace, resource, type and scope on separate lines after a blank
     * line. Type and scope share one Object[] field, attribute, in that order, while jndi-name and
     * resource get their own fields. The text reports that the entry will be removed, but this
     * method only builds the message.
     */
    public final LogMessage invalidPasscacheEntryTypeScopeMessage(final Name jndi_name, final String resource,
                                                                  final Object attribute__type, final Object attribute__scope) {
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        return "A password cache entry has an invalid type or scope and will be \n" +
                               "removed.\n" +
                               "\n" +
                               "Namespace: " + LogPolicy.toString(jndi_name) + "\n" +
                               "Resource: "  + LogPolicy.toString(resource)  + "\n" +
                               "Type: "      + LogPolicy.toString(attribute__type)     + "\n" +
                               "Scope: "     + LogPolicy.toString(attribute__scope);
                    }
                }))
                .setField("event",     "invalidPasscacheEntryTypeScope")
                .setField("jndi-name", jndi_name)
                .setField("resource",  resource)
                .setField("attribute", new Object[] { attribute__type, attribute__scope });
    }

    /**
     * The camelCase parameters map by position onto the message builder's arguments.
     */
    public final void invalidPasscacheEntryTypeScope(final Name jndiName, final String resource,
                                                     final Object attributeType,  final Object attributeScope) {
        final LogEvent event = invalidPasscacheEntryTypeScopeEvent();
        if (event.test()) {
            event.log(invalidPasscacheEntryTypeScopeMessage(jndiName, resource, attributeType, attributeScope));
        }
    }

    /**
     * Moreinfo event for an attribute value that is rejected.
     */
    public final LogEvent invalidAttributeValueEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * java_object can be any Object. It is stored as is under java-object and rendered through
     * LogPolicy.toString for the text.
     */
    public final LogMessage invalidAttributeValueMessage(final String attribute_name, final Object java_object) {
        return getMessage()
                .setExplanation(getExplanation(new Object() {
                    @Override
                    public String toString() {
                        return "Attribute " + LogPolicy.toString(attribute_name) + " has invalid value: " + LogPolicy.toString(java_object) + ".";
                    }
                }))
                .setField("event",           "invalidAttributeValue")
                .setField("attribute-name",  attribute_name)
                .setField("java-object",     java_object);
    }

    /**
     * Builds the message only when the event test passes.
     */
    public final void invalidAttributeValue(final String attribute_name, final Object java_object) {
        final LogEvent event = invalidAttributeValueEvent();
        if (event.test()) {
            event.log(invalidAttributeValueMessage(attribute_name, java_object));
        }
    }

}

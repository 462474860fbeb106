/*
 * Defines the log events of the SecurID login service as one shared policy object for the category
 * "server/securid". Each of the 26 events comes as three methods: one picks the level through
 * getLogEvent, one builds a LogMessage with an explanation and named fields, and a wrapper tests
 * the level before building and logging that message. Info and moreinfo events wrap their text in
 * an anonymous object whose toString composes it from the captured arguments. Error and fatalerror
 * events pass getErrorExplanation three eagerly built strings in a fixed order: what failed, what
 * follows, and what to do. The "event" field of every message holds the wrapper method's own name,
 * so records can be matched to the code that wrote them.
 */
package com.jalnotor.tta.server.login.securid;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * Holds no state of its own beyond the inherited category, so every method only builds or emits a
 * message from its arguments and can be called from any caller that holds POLICY.
 */
public class SecurIDLogPolicy extends LogPolicy {
    /**
     * The only instance, because the constructor is private; callers reach every event through
     * this field.
     */
    public static final SecurIDLogPolicy POLICY = new SecurIDLogPolicy();
    /**
     * Same literal the constructor passes to super, so both must change together or code filtering
     * by CATEGORY will miss this policy's records.
     */
    public static final String CATEGORY = "server/securid";

    /**
     * Event getters let a caller check the level with test() on its own, for example before
     * gathering costly arguments, and then pass the matching Message method's result to log().
     */
    public final LogEvent securIDServiceHasStoppedEvent() {
        return getLogEvent("info");
    }

    /**
     * The chain sets the explanation first and then the "event" field, and each setter's return
     * value carries the next call, so the whole message is built in one expression.
     */
    public final LogMessage securIDServiceHasStoppedMessage() {
        // The explanation text is only built when toString() is called.
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "Stopped the SecurID authentication service.";
            }
        })).setField("event", "securIDServiceHasStopped");
    }

    /**
     * Testing first means that when "info" is disabled neither the message nor its anonymous
     * explanation object is created.
     */
    public final void securIDServiceHasStopped() {
        LogEvent event = securIDServiceHasStoppedEvent();
        if (event.test()) {
            event.log(securIDServiceHasStoppedMessage());
        }
    }

    /**
     * Same "info" level as the stop event, so enabling one enables both and start and stop records
     * appear together.
     */
    public final LogEvent securIDServiceHasStartedEvent() {
        return getLogEvent("info");
    }

    public final LogMessage securIDServiceHasStartedMessage() {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "Started the SecurID authentication service.";
            }
        })).setField("event", "securIDServiceHasStarted");
    }

    /**
     * Wrapper pattern as above: no allocation happens unless the level passes.
     */
    public final void securIDServiceHasStarted() {
        LogEvent event = securIDServiceHasStartedEvent();
        if (event.test()) {
            event.log(securIDServiceHasStartedMessage());
        }
    }

    public final LogEvent securIDServiceHelperMsgEvent() {
        return getLogEvent("info");
    }

    /**
     * The command_line parameter is captured by the anonymous class, so it must stay effectively
     * final; it is stored raw in the "command-line" field and, separately, rendered into the text.
     */
    public final LogMessage securIDServiceHelperMsgMessage(String command_line) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                // The LogPolicy.toString result is wrapped in square brackets, which keeps leading
                // or trailing spaces of the helper's output visible in the text.
                return "Message from helper: [" + LogPolicy.toString(command_line) + "].";
            }
        })).setField("event", "securIDServiceHelperMsg").setField("command-line", command_line);
    }

    /**
     * Takes whatever line the helper produced; this method adds no filtering of its own.
     */
    public final void securIDServiceHelperMsg(String command_line) {
        LogEvent event = securIDServiceHelperMsgEvent();
        if (event.test()) {
            event.log(securIDServiceHelperMsgMessage(command_line));
        }
    }

    public final LogEvent securIDUserMappingEvent() {
        return getLogEvent("info");
    }

    /**
     * Both arguments go twice into the message: once rendered into the text and once raw as the
     * "user" and "details" fields.
     */
    public final LogMessage securIDUserMappingMessage(String user, String details) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                // The details value is bracketed while the user value is not, so a reader can tell
                // where the option list starts and ends.
                return "Attempting to map user: " + LogPolicy.toString(user) + " with options: [" + LogPolicy.toString(details) + "].";
            }
        })).setField("event", "securIDUserMapping").setField("user", user).setField("details", details);
    }

    public final void securIDUserMapping(String user, String details) {
        LogEvent event = securIDUserMappingEvent();
        if (event.test()) {
            event.log(securIDUserMappingMessage(user, details));
        }
    }

    /**
     * Still at "info" although it reports a missing component, so it is written whenever service
     * start and stop events are.
     */
    public final LogEvent securIDNotFoundEvent() {
        return getLogEvent("info");
    }

    public final LogMessage securIDNotFoundMessage() {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "A component that is required for SecurID authentication could not be found.";
            }
        })).setField("event", "securIDNotFound");
    }

    /**
     * No arguments, so the record does not say which component was missing; callers wanting that
     * must log it elsewhere.
     */
    public final void securIDNotFound() {
        LogEvent event = securIDNotFoundEvent();
        if (event.test()) {
            event.log(securIDNotFoundMessage());
        }
    }

    /**
     * From here up to the user profile mapping event the level is "moreinfo", so these per-session
     * records can be enabled apart from the service-level "info" ones.
     */
    public final LogEvent securIDAuthSessionCreatedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * The session value is stored under the hyphenated key "securid-session", the shared key for
     * every session event in this class, so one filter on that field follows a session across
     * created, retrieved, token, PIN and access records.
     */
    public final LogMessage securIDAuthSessionCreatedMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                // User comes before session here, while the retrieved, token, PIN and access texts
                // put the session first.
                return "SecurID Authentication Session for " + LogPolicy.toString(user) + " has been created. Session " + LogPolicy.toString(securid_session) + ".";
            }
        })).setField("event", "securIDAuthSessionCreated").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDAuthSessionCreated(String user, String securid_session) {
        LogEvent event = securIDAuthSessionCreatedEvent();
        if (event.test()) {
            event.log(securIDAuthSessionCreatedMessage(user, securid_session));
        }
    }

    public final LogEvent securIDAuthSessionRetrievedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Parameters come in the order user then session, matching the created event, although the
     * text prints them the other way round.
     */
    public final LogMessage securIDAuthSessionRetrievedMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Authentication Retrieved for Session: " + LogPolicy.toString(securid_session) + ", User: " + LogPolicy.toString(user) + ".";
            }
        })).setField("event", "securIDAuthSessionRetrieved").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDAuthSessionRetrieved(String user, String securid_session) {
        LogEvent event = securIDAuthSessionRetrievedEvent();
        if (event.test()) {
            event.log(securIDAuthSessionRetrievedMessage(user, securid_session));
        }
    }

    public final LogEvent securIDAuthSessionExpiredEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Only the session is known at removal, so unlike its neighbours this message has no "user"
     * field.
     */
    public final LogMessage securIDAuthSessionExpiredMessage(String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Authentication removed Session: " + LogPolicy.toString(securid_session) + ".";
            }
        })).setField("event", "securIDAuthSessionExpired").setField("securid-session", securid_session);
    }

    /**
     * Callers pass only the session id; a search by user will not find this record and has to go
     * through the session id.
     */
    public final void securIDAuthSessionExpired(String securid_session) {
        LogEvent event = securIDAuthSessionExpiredEvent();
        if (event.test()) {
            event.log(securIDAuthSessionExpiredMessage(securid_session));
        }
    }

    public final LogEvent securIDAuthSessionNextTokenEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Same fields as the other session events; only the "event" field and the text set a
     * next-token request apart from a wait-for-token record.
     */
    public final LogMessage securIDAuthSessionNextTokenMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Authentication Session Next Token Request for Session: " + LogPolicy.toString(securid_session) + ", User: " + LogPolicy.toString(user) + ".";
            }
        })).setField("event", "securIDAuthSessionNextToken").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDAuthSessionNextToken(String user, String securid_session) {
        LogEvent event = securIDAuthSessionNextTokenEvent();
        if (event.test()) {
            event.log(securIDAuthSessionNextTokenMessage(user, securid_session));
        }
    }

    public final LogEvent securIDAuthSessionWaitNextTokenEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Paired with the next-token event in the same "moreinfo" level, so both sides of a token
     * exchange are logged together or not at all.
     */
    public final LogMessage securIDAuthSessionWaitNextTokenMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Authentication Session wait for token Session: " + LogPolicy.toString(securid_session) + ", User: " + LogPolicy.toString(user) + ".";
            }
        })).setField("event", "securIDAuthSessionWaitNextToken").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDAuthSessionWaitNextToken(String user, String securid_session) {
        LogEvent event = securIDAuthSessionWaitNextTokenEvent();
        if (event.test()) {
            event.log(securIDAuthSessionWaitNextTokenMessage(user, securid_session));
        }
    }

    public final LogEvent securIDNewPINRequestEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * User PIN and system PIN requests share fields and level and differ only by the "event" name
     * and the word User or System in the text.
     */
    public final LogMessage securIDNewPINRequestMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Authentication New User PIN Request for Session: " + LogPolicy.toString(securid_session) + ", User: " + LogPolicy.toString(user) + ".";
            }
        })).setField("event", "securIDNewPINRequest").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDNewPINRequest(String user, String securid_session) {
        LogEvent event = securIDNewPINRequestEvent();
        if (event.test()) {
            event.log(securIDNewPINRequestMessage(user, securid_session));
        }
    }

    public final LogEvent securIDNewSystemPINRequestEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * See the user PIN request above; filters should match on the "event" field to tell the two
     * apart.
     */
    public final LogMessage securIDNewSystemPINRequestMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Authentication New System PIN Request for Session: " + LogPolicy.toString(securid_session) + ", User: " + LogPolicy.toString(user) + ".";
            }
        })).setField("event", "securIDNewSystemPINRequest").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDNewSystemPINRequest(String user, String securid_session) {
        LogEvent event = securIDNewSystemPINRequestEvent();
        if (event.test()) {
            event.log(securIDNewSystemPINRequestMessage(user, securid_session));
        }
    }

    public final LogEvent securIDAuthRejectedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Rejected, denied, bad PIN and reject PIN are separate "event" names, so counting failures
     * means matching all of them.
     */
    public final LogMessage securIDAuthRejectedMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Auhtentication Rejected for Session: " + LogPolicy.toString(securid_session) + ", User: " + LogPolicy.toString(user) + ".";
            }
        })).setField("event", "securIDAuthRejected").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDAuthRejected(String user, String securid_session) {
        LogEvent event = securIDAuthRejectedEvent();
        if (event.test()) {
            event.log(securIDAuthRejectedMessage(user, securid_session));
        }
    }

    public final LogEvent securIDAuthenticationBadPINEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Same fields as the other PIN events; the text alone has a different ending, so parsers
     * should read the fields rather than the text.
     */
    public final LogMessage securIDAuthenticationBadPINMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Authentication Bad PIN for Session: " + LogPolicy.toString(securid_session) + ", User: " + LogPolicy.toString(user);
            }
        })).setField("event", "securIDAuthenticationBadPIN").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDAuthenticationBadPIN(String user, String securid_session) {
        LogEvent event = securIDAuthenticationBadPINEvent();
        if (event.test()) {
            event.log(securIDAuthenticationBadPINMessage(user, securid_session));
        }
    }

    public final LogEvent securIDAuthenticationRejectPINEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Sibling of the accept PIN event below; the outcome is carried only by the "event" name and
     * the word Reject or Accept.
     */
    public final LogMessage securIDAuthenticationRejectPINMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Authentication Reject PIN for Session: " + LogPolicy.toString(securid_session) + ", User: " + LogPolicy.toString(user) + ".";
            }
        })).setField("event", "securIDAuthenticationRejectPIN").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDAuthenticationRejectPIN(String user, String securid_session) {
        LogEvent event = securIDAuthenticationRejectPINEvent();
        if (event.test()) {
            event.log(securIDAuthenticationRejectPINMessage(user, securid_session));
        }
    }

    public final LogEvent securIDAuthenticationAcceptPINEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Logged at "moreinfo" like the rejections, so success and failure of a PIN change share one
     * switch.
     */
    public final LogMessage securIDAuthenticationAcceptPINMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Authentication Accept PIN for Session: " + LogPolicy.toString(securid_session) + ", User: " + LogPolicy.toString(user) + ".";
            }
        })).setField("event", "securIDAuthenticationAcceptPIN").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDAuthenticationAcceptPIN(String user, String securid_session) {
        LogEvent event = securIDAuthenticationAcceptPINEvent();
        if (event.test()) {
            event.log(securIDAuthenticationAcceptPINMessage(user, securid_session));
        }
    }

    public final LogEvent securIDAuthenticationAccessDeniedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Outcome event; together with the access OK event below it closes a session's record sequence
     * at this level.
     */
    public final LogMessage securIDAuthenticationAccessDeniedMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Authentication Access Denied for Session: " + LogPolicy.toString(securid_session) + ", User: " + LogPolicy.toString(user) + ".";
            }
        })).setField("event", "securIDAuthenticationAccessDenied").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDAuthenticationAccessDenied(String user, String securid_session) {
        LogEvent event = securIDAuthenticationAccessDeniedEvent();
        if (event.test()) {
            event.log(securIDAuthenticationAccessDeniedMessage(user, securid_session));
        }
    }

    public final LogEvent securIDAuthenticationAccessOKEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Same key set as access denied so the two can be compared field by field.
     */
    public final LogMessage securIDAuthenticationAccessOKMessage(String user, String securid_session) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Authentication Access OK for Session: " + LogPolicy.toString(securid_session) + ", User: " + LogPolicy.toString(user);
            }
        })).setField("event", "securIDAuthenticationAccessOK").setField("user", user).setField("securid-session", securid_session);
    }

    public final void securIDAuthenticationAccessOK(String user, String securid_session) {
        LogEvent event = securIDAuthenticationAccessOKEvent();
        if (event.test()) {
            event.log(securIDAuthenticationAccessOKMessage(user, securid_session));
        }
    }

    public final LogEvent securIDSuccessfullyMappedUserProfileEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * The mapped name is quoted in the text and kept raw under "fq-name"; the session is not
     * recorded here.
     */
    public final LogMessage securIDSuccessfullyMappedUserProfileMessage(String user, String fq_name) {
        return getMessage().setExplanation(getExplanation(new Object() {
            public String toString() {
                return "SecurID Successfully Mapped User: " + LogPolicy.toString(user) + " to \"" + LogPolicy.toString(fq_name) + "\".";
            }
        })).setField("event", "securIDSuccessfullyMappedUserProfile").setField("user", user).setField("fq-name", fq_name);
    }

    public final void securIDSuccessfullyMappedUserProfile(String user, String fq_name) {
        LogEvent event = securIDSuccessfullyMappedUserProfileEvent();
        if (event.test()) {
            event.log(securIDSuccessfullyMappedUserProfileMessage(user, fq_name));
        }
    }

    /**
     * The first "error" event; from here on messages use getErrorMessage and getErrorExplanation
     * instead of the lazy anonymous object.
     */
    public final LogEvent securIDSessionExpiredBeforeCompletionEvent() {
        return getLogEvent("error");
    }

    public final LogMessage securIDSessionExpiredBeforeCompletionMessage(String securid_session) {
        // The first argument holds a newline, so the session id appears on a second text line; the
        // string is concatenated at call time, which through the wrapper happens only after test()
        // passes.
        return getErrorMessage().setExplanation(getErrorExplanation("An operation on the SecurID authentication service failed.\nDue to the timeout of session (" + LogPolicy.toString(securid_session) + ")", "The login will be rejected.", "Considered increasing SecurID Session timeout value.")).setField("event", "securIDSessionExpiredBeforeCompletion").setField("securid-session", securid_session);
    }

    /**
     * Called directly, the Message method builds its text even when the level is off; the wrapper
     * avoids that.
     */
    public final void securIDSessionExpiredBeforeCompletion(String securid_session) {
        LogEvent event = securIDSessionExpiredBeforeCompletionEvent();
        if (event.test()) {
            event.log(securIDSessionExpiredBeforeCompletionMessage(securid_session));
        }
    }

    public final LogEvent securIDOperationFailedEvent() {
        return getLogEvent("error");
    }

    /**
     * The throwable goes in twice: rendered into the text and as an object under "java-exception",
     * the field shared with securIDException.
     */
    public final LogMessage securIDOperationFailedMessage(Throwable e) {
        // Text, effect and advice are the same strings as securIDException; only the "event" name
        // and the level ("error" against "fatalerror") set them apart.
        return getErrorMessage().setExplanation(getErrorExplanation("An operation on the SecurID authentication service failed.\nException was: " + LogPolicy.toString(e) + ".", "Authentication using SecurID cannot be performed.", "Resolution unknown.")).setField("event", "securIDOperationFailed").setField("java-exception", e);
    }

    public final void securIDOperationFailed(Throwable e) {
        LogEvent event = securIDOperationFailedEvent();
        if (event.test()) {
            event.log(securIDOperationFailedMessage(e));
        }
    }

    public final LogEvent securIDUnexpectedErrorEvent() {
        return getLogEvent("error");
    }

    /**
     * The details string is bracketed in the text and kept raw under "details", the same key the
     * user mapping event uses.
     */
    public final LogMessage securIDUnexpectedErrorMessage(String details) {
        // The effect string ends with a trailing space, which is carried as is into the
        // explanation.
        return getErrorMessage().setExplanation(getErrorExplanation("Unexpected Error During Operation [" + LogPolicy.toString(details) + "]", "Operation will fail. ", "Resolution unknown.")).setField("event", "securIDUnexpectedError").setField("details", details);
    }

    public final void securIDUnexpectedError(String details) {
        LogEvent event = securIDUnexpectedErrorEvent();
        if (event.test()) {
            event.log(securIDUnexpectedErrorMessage(details));
        }
    }

    public final LogEvent noSecurIDServiceEvent() {
        return getLogEvent("error");
    }

    /**
     * Fixed text with no arguments, so every occurrence yields the same message apart from what
     * the base class adds.
     */
    public final LogMessage noSecurIDServiceMessage() {
        return getErrorMessage().setExplanation(getErrorExplanation("The SecurID service is not available.", "Authentication using SecurID cannot be performed.", "Please contact support.")).setField("event", "noSecurIDService");
    }

    public final void noSecurIDService() {
        LogEvent event = noSecurIDServiceEvent();
        if (event.test()) {
            event.log(noSecurIDServiceMessage());
        }
    }

    /**
     * The first "fatalerror" event; the remaining three events in this class use that level.
     */
    public final LogEvent securIDExceptionEvent() {
        return getLogEvent("fatalerror");
    }

    /**
     * Builds the same explanation as securIDOperationFailedMessage, so code choosing between them
     * decides only the severity and event name.
     */
    public final LogMessage securIDExceptionMessage(Throwable e) {
        return getErrorMessage().setExplanation(getErrorExplanation("An operation on the SecurID authentication service failed.\nException was: " + LogPolicy.toString(e) + ".", "Authentication using SecurID cannot be performed.", "Resolution unknown.")).setField("event", "securIDException").setField("java-exception", e);
    }

    public final void securIDException(Throwable e) {
        LogEvent event = securIDExceptionEvent();
        if (event.test()) {
            event.log(securIDExceptionMessage(e));
        }
    }

    public final LogEvent securIDFailedToMapUserProfileEvent() {
        return getLogEvent("fatalerror");
    }

    /**
     * The user value is rendered twice in the explanation, once in the problem and once quoted in
     * the effect, and stored once under "user".
     */
    public final LogMessage securIDFailedToMapUserProfileMessage(String user) {
        // The advice string contains a newline, splitting the hint about directory search filters
        // onto its own line.
        return getErrorMessage().setExplanation(getErrorExplanation("The SecurID Service was unable to map user " + LogPolicy.toString(user) + " to\na user profile.", "The user \"" + LogPolicy.toString(user) + "\" will be unable to login.", "Check Profile Assignment Configuration, and LDAP/AD Search Filter \nif using Directory Services.")).setField("event", "securIDFailedToMapUserProfile").setField("user", user);
    }

    public final void securIDFailedToMapUserProfile(String user) {
        LogEvent event = securIDFailedToMapUserProfileEvent();
        if (event.test()) {
            event.log(securIDFailedToMapUserProfileMessage(user));
        }
    }

    public final LogEvent securIDUserSelectablePINUnsupportedEvent() {
        return getLogEvent("fatalerror");
    }

    /**
     * No arguments; the message says nothing about which server or user offered the selectable PIN
     * option.
     */
    public final LogMessage securIDUserSelectablePINUnsupportedMessage() {
        return getErrorMessage().setExplanation(getErrorExplanation("User selectable PIN assignments are not supported.", "Authentication will fail.", "Reconfigure SecurID Server to not provide User Selectable Option.")).setField("event", "securIDUserSelectablePINUnsupported");
    }

    public final void securIDUserSelectablePINUnsupported() {
        LogEvent event = securIDUserSelectablePINUnsupportedEvent();
        if (event.test()) {
            event.log(securIDUserSelectablePINUnsupportedMessage());
        }
    }

    /**
     * Private so that POLICY stays the sole instance; the category passed to the base class is the
     * same literal as CATEGORY.
     */
    private SecurIDLogPolicy() {
        super("server/securid");
    }
}

/*
 * Produces every log record that the SOAP command layer writes under the category
 * "server/soapcommands", all through the single shared instance POLICY. Each event is a triple of
 * methods. An xEvent method fetches a LogEvent at level "info" or "error". An xMessage method
 * builds a LogMessage with an explanation and named fields. An x method, which callers use, asks
 * the event test() and builds and logs the message only when that returns true. Info messages pass
 * getExplanation an anonymous object whose toString assembles the sentence, while error messages
 * pass three finished strings (what happened, the impact, what to do) to getErrorExplanation.
 * Overloads taking int or boolean box the value and delegate, so both forms produce the same
 * record.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.net.InetAddress;

/**
 * Inherits getLogEvent, getMessage, getErrorMessage, getExplanation, getErrorExplanation and the
 * static toString renderers from LogPolicy. Its only fields are static: the singleton and the
 * category name, so every call runs against the same policy.
 */
public class SOAPCommandsLogPolicy
    extends LogPolicy
{
	/**
	 * Created during class initialisation, and the private constructor stops anyone making a
	 * second instance, so every caller goes through this field. All methods are final, so this
	 * instance's behaviour cannot be changed by a subclass.
	 */
	public static final SOAPCommandsLogPolicy POLICY = new SOAPCommandsLogPolicy();

	// Constants
	public static final String CATEGORY = "server/soapcommands";

	// Constructor
	private SOAPCommandsLogPolicy() {
		// Files every event and message of this policy under server/soapcommands. CATEGORY is a
		// compile-time constant and is inlined, so it already holds its value here even though
		// POLICY's initialiser, which runs this constructor, is declared above it.
		super(CATEGORY);
	}

	/**
	 * Fetches the LogEvent for the level name "info" in this policy's category. The method is
	 * public, so a caller can test the level before gathering data of its own; the createSession
	 * wrapper does the same test before building anything.
	 */
	public final LogEvent createSessionEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records a new webtop session for a client address. The address appears in the sentence
	 * through LogPolicy.toString and again, unchanged, under the "client-ip" field, while "event"
	 * names the record "createSession" so it can be filtered without parsing the text.
	 */
	public final LogMessage createSessionMessage(final String client_ip) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	// Overriding toString on an anonymous Object puts off the string concatenation
		        	// until something asks for the explanation text. The call has to be qualified
		        	// as LogPolicy.toString: inside this anonymous class an unqualified toString
		        	// would find the class's own no-argument toString and fail to compile against
		        	// a String argument.
		        	public String toString() {
		        		return 	  "Creating webtop session for "
		        				+ LogPolicy.toString(client_ip)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "createSession")
		        .setField("client-ip", client_ip));
	}
	/**
	 * Gets the event, and builds the message only when test() reports the level enabled. With info
	 * logging off, no anonymous explanation object or LogMessage is created; the cost is one
	 * lookup and one test.
	 */
	public final void createSession(final String client_ip) {
		final LogEvent createSessionEvent = createSessionEvent();
		if (createSessionEvent.test()) createSessionEvent.log(createSessionMessage(client_ip));
		return;
	}

	/**
	 * Same "info" lookup as every other informational event in this policy; only the errors
	 * further down use "error".
	 */
	public final LogEvent destroySessionEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records an administrator ending another session. The ids go under "admin-session-id" and
	 * "session-id". With ids A and S the text reads "Administrator session " + rendered A + " has
	 * requested the destruction of session " + rendered S + ".".
	 */
	public final LogMessage destroySessionMessage(final String admin_session_id,
	                                              final String session_id)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Administrator session "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ " has requested the destruction of session "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "destroySession")
		        .setField("admin-session-id", admin_session_id)
		        .setField("session-id", session_id));
	}
	/**
	 * The administrator id comes first and the destroyed session second, matching
	 * destroySessionMessage; swapping the arguments would file each id under the other's field
	 * name.
	 */
	public final void destroySession(final String admin_session_id,
	                                 final String session_id)
	{
		final LogEvent destroySessionEvent = destroySessionEvent();
		if (destroySessionEvent.test()) destroySessionEvent.log(destroySessionMessage(admin_session_id,session_id));
		return;
	}

	public final LogEvent loginEvent() {
		return getLogEvent("info");
	}
	/**
	 * The text names the user before the session ("Logging <user> into <session>. ") even though
	 * session_id is the first parameter. Both values are also stored as separate "session-id" and
	 * "user" fields.
	 */
	public final LogMessage loginMessage(final String session_id,
	                                     final String user)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Logging "
		        				+ LogPolicy.toString(user)
		        				+ " into "
		        				+ LogPolicy.toString(session_id)
		        				+ ". ";
		        	}
		        }))
		        .setField("event", "login")
		        .setField("session-id", session_id)
		        .setField("user", user));
	}
	/**
	 * Guarded like every wrapper in this policy: loginMessage runs, and its fields are set, only
	 * when loginEvent().test() is true.
	 */
	public final void login(final String session_id,
	                        final String user)
	{
		final LogEvent loginEvent = loginEvent();
		if (loginEvent.test()) loginEvent.log(loginMessage(session_id,user));
		return;
	}

	public final LogEvent authenticateEvent() {
		return getLogEvent("info");
	}
	/**
	 * Authentication happens before a session id is known to this record, so the only field
	 * besides "event" is "user", and the sentence names just that user.
	 */
	public final LogMessage authenticateMessage(final String user) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Authentication request for user "
		        				+ LogPolicy.toString(user)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "authenticate")
		        .setField("user", user));
	}
	/**
	 * Takes only the user name; the message has no session-id field, so log searches by session
	 * will not find this record.
	 */
	public final void authenticate(final String user) {
		final LogEvent authenticateEvent = authenticateEvent();
		if (authenticateEvent.test()) authenticateEvent.log(authenticateMessage(user));
		return;
	}

	public final LogEvent logoutEvent() {
		return getLogEvent("info");
	}
	/**
	 * One-argument record for a session logging out, stored under "session-id". Compare
	 * logoutFailedMessage, the error-level record for a failed end-session attempt.
	 */
	public final LogMessage logoutMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Logging out of "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "logout")
		        .setField("session-id", session_id));
	}
	/**
	 * Logs nothing unless logoutEvent().test() is true; the session id is not checked here, and a
	 * null is passed straight on to the message.
	 */
	public final void logout(final String session_id) {
		final LogEvent logoutEvent = logoutEvent();
		if (logoutEvent.test()) logoutEvent.log(logoutMessage(session_id));
		return;
	}

	public final LogEvent endViewsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Text "Ending all views for <session>." with the id also in "session-id". The builder records
	 * only the request and does not touch any views itself.
	 */
	public final LogMessage endViewsMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Ending all views for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "endViews")
		        .setField("session-id", session_id));
	}
	/**
	 * Same guard-then-build pattern; callers can invoke this freely because the message is built
	 * only when info is enabled.
	 */
	public final void endViews(final String session_id) {
		final LogEvent endViewsEvent = endViewsEvent();
		if (endViewsEvent.test()) endViewsEvent.log(endViewsMessage(session_id));
		return;
	}

	public final LogEvent getCurrentSessionsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Request to list the running sessions, keyed by the requesting session id. The "event" field
	 * value matches this method's base name, as it does throughout the policy.
	 */
	public final LogMessage getCurrentSessionsMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting the running sessions for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getCurrentSessions")
		        .setField("session-id", session_id));
	}
	/**
	 * The wrapper's local variable has the same name as the Event method; it holds the LogEvent
	 * fetched for this one call only.
	 */
	public final void getCurrentSessions(final String session_id) {
		final LogEvent getCurrentSessionsEvent = getCurrentSessionsEvent();
		if (getCurrentSessionsEvent.test()) getCurrentSessionsEvent.log(getCurrentSessionsMessage(session_id));
		return;
	}

	public final LogEvent sessionStatusEvent() {
		return getLogEvent("info");
	}
	/**
	 * Status query for one session: the sentence "Getting the session status for <id>." plus a
	 * "session-id" field.
	 */
	public final LogMessage sessionStatusMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting the session status for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "sessionStatus")
		        .setField("session-id", session_id));
	}
	/**
	 * The local is capitalised as SessionStatusEvent, but it is an ordinary local holding the
	 * fetched event and works like the other wrappers.
	 */
	public final void sessionStatus(final String session_id) {
		final LogEvent SessionStatusEvent = sessionStatusEvent();
		if (SessionStatusEvent.test()) SessionStatusEvent.log(sessionStatusMessage(session_id));
		return;
	}

	public final LogEvent getClientCapabilitiesEvent() {
		return getLogEvent("info");
	}
	/**
	 * Read side of the client capabilities pair; setClientCapabilitiesMessage records the write,
	 * and both carry only "session-id" beside "event".
	 */
	public final LogMessage getClientCapabilitiesMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting the client capabilities for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getClientCapabilities")
		        .setField("session-id", session_id));
	}
	/**
	 * Only the session id is logged; the capabilities themselves never reach the log record.
	 */
	public final void getClientCapabilities(final String session_id) {
		final LogEvent getClientCapabilitiesEvent = getClientCapabilitiesEvent();
		if (getClientCapabilitiesEvent.test()) getClientCapabilitiesEvent.log(getClientCapabilitiesMessage(session_id));
		return;
	}

	public final LogEvent getSessionInfoEvent() {
		return getLogEvent("info");
	}
	/**
	 * Read request for session info. setSessionInfoMessage is its write counterpart and sets the
	 * same single field.
	 */
	public final LogMessage getSessionInfoMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting the session info for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getSessionInfo")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper; with info disabled the session id is never rendered.
	 */
	public final void getSessionInfo(final String session_id) {
		final LogEvent getSessionInfoEvent = getSessionInfoEvent();
		if (getSessionInfoEvent.test()) getSessionInfoEvent.log(getSessionInfoMessage(session_id));
		return;
	}

	public final LogEvent lookupSessionEvent() {
		return getLogEvent("info");
	}
	/**
	 * Lookup of a session by id, with text "Lookup session request for <id>.". Distinct from
	 * lookupSessionsMessage, which also carries an array of emulator session ids.
	 */
	public final LogMessage lookupSessionMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Lookup session request for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "lookupSession")
		        .setField("session-id", session_id));
	}
	/**
	 * Produces one record per call, with no de-duplication, so repeated lookups each log once when
	 * enabled.
	 */
	public final void lookupSession(final String session_id) {
		final LogEvent lookupSessionEvent = lookupSessionEvent();
		if (lookupSessionEvent.test()) lookupSessionEvent.log(lookupSessionMessage(session_id));
		return;
	}

	public final LogEvent getSessionObjectEvent() {
		return getLogEvent("info");
	}
	/**
	 * The text names the emulator session first and the owning session second ("Getting emulator
	 * session E for S."), the reverse of the parameter order. The fields "session-id" and
	 * "emulatorsession-id" keep the two apart.
	 */
	public final LogMessage getSessionObjectMessage(final String session_id,
	                                                final String emulatorsession_id)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting emulator session "
		        				+ LogPolicy.toString(emulatorsession_id)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getSessionObject")
		        .setField("session-id", session_id)
		        .setField("emulatorsession-id", emulatorsession_id));
	}
	/**
	 * Forwards both ids in declared order: webtop session first, emulator session second.
	 */
	public final void getSessionObject(final String session_id,
	                                   final String emulatorsession_id)
	{
		final LogEvent getSessionObjectEvent = getSessionObjectEvent();
		if (getSessionObjectEvent.test()) getSessionObjectEvent.log(getSessionObjectMessage(session_id,emulatorsession_id));
		return;
	}

	public final LogEvent setSessionNameEvent() {
		return getLogEvent("info");
	}
	/**
	 * Three values: the emulator session being renamed, the new name (stored under
	 * "attribute-name"), and the requesting session. The sentence reads "Setting emulator session
	 * E name to N for session S.".
	 */
	public final LogMessage setSessionNameMessage(final String session_id,
	                                              final String emulatorsession_id,
	                                              final String attribute_name)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Setting emulator session "
		        				+ LogPolicy.toString(emulatorsession_id)
		        				+ " name to "
		        				+ LogPolicy.toString(attribute_name)
		        				+ " for session "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "setSessionName")
		        .setField("session-id", session_id)
		        .setField("emulatorsession-id", emulatorsession_id)
		        .setField("attribute-name", attribute_name));
	}
	/**
	 * The argument order (session, emulator session, new name) must match setSessionNameMessage,
	 * or the fields receive the wrong values.
	 */
	public final void setSessionName(final String session_id,
	                                 final String emulatorsession_id,
	                                 final String attribute_name)
	{
		final LogEvent setSessionNameEvent = setSessionNameEvent();
		if (setSessionNameEvent.test()) setSessionNameEvent.log(setSessionNameMessage(session_id,emulatorsession_id,attribute_name));
		return;
	}

	public final LogEvent setClientCapabilitiesEvent() {
		return getLogEvent("info");
	}
	/**
	 * Write side of the capabilities pair; like the read side, only the session id is recorded,
	 * not the capability values.
	 */
	public final LogMessage setClientCapabilitiesMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Setting the client capabilities for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "setClientCapabilities")
		        .setField("session-id", session_id));
	}
	/**
	 * Built and logged only when the info event passes test().
	 */
	public final void setClientCapabilities(final String session_id) {
		final LogEvent setClientCapabilitiesEvent = setClientCapabilitiesEvent();
		if (setClientCapabilitiesEvent.test()) setClientCapabilitiesEvent.log(setClientCapabilitiesMessage(session_id));
		return;
	}

	public final LogEvent setSessionInfoEvent() {
		return getLogEvent("info");
	}
	/**
	 * Write counterpart of getSessionInfoMessage; same single "session-id" field, with a
	 * "setSessionInfo" event name so the two can be told apart.
	 */
	public final LogMessage setSessionInfoMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Setting the session info for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "setSessionInfo")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard first, then build and log.
	 */
	public final void setSessionInfo(final String session_id) {
		final LogEvent setSessionInfoEvent = setSessionInfoEvent();
		if (setSessionInfoEvent.test()) setSessionInfoEvent.log(setSessionInfoMessage(session_id));
		return;
	}

	public final LogEvent sendKeepAliveEvent() {
		return getLogEvent("info");
	}
	/**
	 * Takes no arguments, so the text is a fixed sentence and "event" is the only field. The
	 * anonymous toString still returns it lazily, like the other info messages.
	 */
	public final LogMessage sendKeepAliveMessage() {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return "Received sendKeepAlive message.";
		        	}
		        }))
		        .setField("event", "sendKeepAlive"));
	}
	/**
	 * With no parameters, every keep-alive record that is logged is identical apart from whatever
	 * getMessage adds. When info is on, one record is written per call.
	 */
	public final void sendKeepAlive() {
		final LogEvent sendKeepAliveEvent = sendKeepAliveEvent();
		if (sendKeepAliveEvent.test()) sendKeepAliveEvent.log(sendKeepAliveMessage());
		return;
	}

	public final LogEvent passcacheMigrateEvent() {
		return getLogEvent("info");
	}
	/**
	 * Fixed sentence, no fields beyond "event". Like the keep-alive message, it identifies no
	 * session or user.
	 */
	public final LogMessage passcacheMigrateMessage() {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return "Received passcacheMigrate message.";
		        	}
		        }))
		        .setField("event", "passcacheMigrate"));
	}
	/**
	 * No arguments, so nothing about which cache or session is recorded; callers needing that must
	 * log it elsewhere.
	 */
	public final void passcacheMigrate() {
		final LogEvent passcacheMigrateEvent = passcacheMigrateEvent();
		if (passcacheMigrateEvent.test()) passcacheMigrateEvent.log(passcacheMigrateMessage());
		return;
	}

	public final LogEvent registerEventEvent() {
		return getLogEvent("info");
	}
	/**
	 * The sentence places the listener name first, then the session, then soap_connection_id after
	 * the words "of type". All three values are stored as fields: "session-id",
	 * "soap-connection-id" and "eventname".
	 */
	public final LogMessage registerEventMessage(final String session_id,
	                                             final String soap_connection_id,
	                                             final String eventname)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Registering an event listener, "
		        				+ LogPolicy.toString(eventname)
		        				+ ", for "
		        				+ LogPolicy.toString(session_id)
		        				+ " of type "
		        				+ LogPolicy.toString(soap_connection_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "registerEvent")
		        .setField("session-id", session_id)
		        .setField("soap-connection-id", soap_connection_id)
		        .setField("eventname", eventname));
	}
	/**
	 * Parameter order is session, connection id, event name, which differs from the order the
	 * sentence prints them; keep the message call in step with it.
	 */
	public final void registerEvent(final String session_id,
	                                final String soap_connection_id,
	                                final String eventname)
	{
		final LogEvent registerEventEvent = registerEventEvent();
		if (registerEventEvent.test()) registerEventEvent.log(registerEventMessage(session_id,soap_connection_id,eventname));
		return;
	}

	public final LogEvent deregisterAllEventsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Bulk deregistration for one session: only "session-id" is stored, since no individual keys
	 * are named.
	 */
	public final LogMessage deregisterAllEventsMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Deregistering all event listeners for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "deregisterAllEvents")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper; compare deregisterEvent, which also logs the keys.
	 */
	public final void deregisterAllEvents(final String session_id) {
		final LogEvent deregisterAllEventsEvent = deregisterAllEventsEvent();
		if (deregisterAllEventsEvent.test()) deregisterAllEventsEvent.log(deregisterAllEventsMessage(session_id));
		return;
	}

	public final LogEvent deregisterEventEvent() {
		return getLogEvent("info");
	}
	/**
	 * Takes the keys as a String[] and hands the same array reference to both LogPolicy.toString
	 * and setField under "eventkeys". A null or empty array is passed through unchanged, and its
	 * rendering is up to LogPolicy.
	 */
	public final LogMessage deregisterEventMessage(final String session_id,
	                                               final String[] eventkeys)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Deregistering an event listener for "
		        				+ LogPolicy.toString(session_id)
		        				+ " with "
		        				+ LogPolicy.toString(eventkeys)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "deregisterEvent")
		        .setField("session-id", session_id)
		        .setField("eventkeys", eventkeys));
	}
	/**
	 * The array is not copied here, so if the caller changes it after a buffered log call, what
	 * gets rendered depends on when LogMessage reads it.
	 */
	public final void deregisterEvent(final String session_id,
	                                  final String[] eventkeys)
	{
		final LogEvent deregisterEventEvent = deregisterEventEvent();
		if (deregisterEventEvent.test()) deregisterEventEvent.log(deregisterEventMessage(session_id,eventkeys));
		return;
	}

	public final LogEvent deregisterNamedEventEvent() {
		return getLogEvent("info");
	}
	/**
	 * Same fields as deregisterEventMessage, but the event name is "deregisterNamedEvent" and the
	 * sentence prints the keys before the session.
	 */
	public final LogMessage deregisterNamedEventMessage(final String session_id,
	                                                    final String[] eventkeys)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Deregistering named event listeners "
		        				+ LogPolicy.toString(eventkeys)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "deregisterNamedEvent")
		        .setField("session-id", session_id)
		        .setField("eventkeys", eventkeys));
	}
	/**
	 * Guard, then build with the session id and key array in that order.
	 */
	public final void deregisterNamedEvent(final String session_id,
	                                       final String[] eventkeys)
	{
		final LogEvent deregisterNamedEventEvent = deregisterNamedEventEvent();
		if (deregisterNamedEventEvent.test()) deregisterNamedEventEvent.log(deregisterNamedEventMessage(session_id,eventkeys));
		return;
	}

	public final LogEvent fireEventEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records an event being fired for a session. The event name appears in the sentence and again
	 * under "eventname"; compare noServerOutpostRunningMessage, which logs the same pair when
	 * delivery fails.
	 */
	public final LogMessage fireEventMessage(final String session_id,
	                                         final String eventname)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Firing an event of type "
		        				+ LogPolicy.toString(eventname)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "fireEvent")
		        .setField("session-id", session_id)
		        .setField("eventname", eventname));
	}
	/**
	 * One record per fire when info is enabled, so a busy event stream produces an equal number of
	 * records.
	 */
	public final void fireEvent(final String session_id,
	                            final String eventname)
	{
		final LogEvent fireEventEvent = fireEventEvent();
		if (fireEventEvent.test()) fireEventEvent.log(fireEventMessage(session_id,eventname));
		return;
	}

	public final LogEvent sendMessageEvent() {
		return getLogEvent("info");
	}
	/**
	 * Two values: the session and soap_connection_id, which the sentence presents after "of type"
	 * and the fields store under "soap-connection-id".
	 */
	public final LogMessage sendMessageMessage(final String session_id,
	                                           final String soap_connection_id)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Sending a message for "
		        				+ LogPolicy.toString(session_id)
		        				+ " of type "
		        				+ LogPolicy.toString(soap_connection_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "sendMessage")
		        .setField("session-id", session_id)
		        .setField("soap-connection-id", soap_connection_id));
	}
	/**
	 * Forwards session id and connection id in declared order.
	 */
	public final void sendMessage(final String session_id,
	                              final String soap_connection_id)
	{
		final LogEvent sendMessageEvent = sendMessageEvent();
		if (sendMessageEvent.test()) sendMessageEvent.log(sendMessageMessage(session_id,soap_connection_id));
		return;
	}

	public final LogEvent initEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records an init request arriving from the client for a session, with only "session-id"
	 * beside "event".
	 */
	public final LogMessage initMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Processing an init request from the Secure Global Desktop Client for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "init")
		        .setField("session-id", session_id));
	}
	/**
	 * The method is named init, but it only writes a log record and initialises nothing.
	 */
	public final void init(final String session_id) {
		final LogEvent initEvent = initEvent();
		if (initEvent.test()) initEvent.log(initMessage(session_id));
		return;
	}

	public final LogEvent restartEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records a client restart request for a session. Not the same record as
	 * restartSessionMessage, which logs a webtop session restart under a different event name.
	 */
	public final LogMessage restartMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Processing a restart request from the Secure Global Desktop Client for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "restart")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded; logs only when info passes test().
	 */
	public final void restart(final String session_id) {
		final LogEvent restartEvent = restartEvent();
		if (restartEvent.test()) restartEvent.log(restartMessage(session_id));
		return;
	}

	public final LogEvent clientCapabilitiesResponseEvent() {
		return getLogEvent("info");
	}
	/**
	 * One of a family of "response" records (client capabilities, requestLaunch, print, doLaunch,
	 * start CDM, restart data). Each stores only the session id and differs in sentence and event
	 * name.
	 */
	public final LogMessage clientCapabilitiesResponseMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Processing a client capabilities response for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "clientCapabilitiesResponse")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build and log.
	 */
	public final void clientCapabilitiesResponse(final String session_id) {
		final LogEvent clientCapabilitiesResponseEvent = clientCapabilitiesResponseEvent();
		if (clientCapabilitiesResponseEvent.test()) clientCapabilitiesResponseEvent.log(clientCapabilitiesResponseMessage(session_id));
		return;
	}

	public final LogEvent requestLaunchResponseEvent() {
		return getLogEvent("info");
	}
	/**
	 * The sentence embeds the literal word requestLaunchResponse, so the text and the "event"
	 * field carry the same token.
	 */
	public final LogMessage requestLaunchResponseMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Processing a requestLaunchResponse for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "requestLaunchResponse")
		        .setField("session-id", session_id));
	}
	/**
	 * Same pattern as the other response wrappers.
	 */
	public final void requestLaunchResponse(final String session_id) {
		final LogEvent requestLaunchResponseEvent = requestLaunchResponseEvent();
		if (requestLaunchResponseEvent.test()) requestLaunchResponseEvent.log(requestLaunchResponseMessage(session_id));
		return;
	}

	public final LogEvent printResponseEvent() {
		return getLogEvent("info");
	}
	/**
	 * Print-response record; noJobNameMessage is the error-level record for a print response that
	 * arrives without a job name.
	 */
	public final LogMessage printResponseMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Processing a print response for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "printResponse")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper with the session id as its only input.
	 */
	public final void printResponse(final String session_id) {
		final LogEvent printResponseEvent = printResponseEvent();
		if (printResponseEvent.test()) printResponseEvent.log(printResponseMessage(session_id));
		return;
	}

	public final LogEvent doLaunchResponseEvent() {
		return getLogEvent("info");
	}
	/**
	 * doLaunch response record, with only "session-id" beside the event name.
	 * noTransactionIdMessage and noLaunchObjectMessage cover launches that go wrong.
	 */
	public final LogMessage doLaunchResponseMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Processing a doLaunch response for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "doLaunchResponse")
		        .setField("session-id", session_id));
	}
	/**
	 * Logs only when info is enabled.
	 */
	public final void doLaunchResponse(final String session_id) {
		final LogEvent doLaunchResponseEvent = doLaunchResponseEvent();
		if (doLaunchResponseEvent.test()) doLaunchResponseEvent.log(doLaunchResponseMessage(session_id));
		return;
	}

	public final LogEvent startCdmResponseEvent() {
		return getLogEvent("info");
	}
	/**
	 * Start CDM response record. The error-level noDrivesMessage covers the case where the client
	 * supplies no drives.
	 */
	public final LogMessage startCdmResponseMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Processing a start CDM response for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "startCdmResponse")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void startCdmResponse(final String session_id) {
		final LogEvent startCdmResponseEvent = startCdmResponseEvent();
		if (startCdmResponseEvent.test()) startCdmResponseEvent.log(startCdmResponseMessage(session_id));
		return;
	}

	public final LogEvent restartDataResponseEvent() {
		return getLogEvent("info");
	}
	/**
	 * Restart data response record, keyed only by session id.
	 */
	public final LogMessage restartDataResponseMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Processing a restart data response for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "restartDataResponse")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void restartDataResponse(final String session_id) {
		final LogEvent restartDataResponseEvent = restartDataResponseEvent();
		if (restartDataResponseEvent.test()) restartDataResponseEvent.log(restartDataResponseMessage(session_id));
		return;
	}

	public final LogEvent getWebtopEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records a webtop fetch for a session. hierarchicalWebtopMessage is a separate record with a
	 * different event name for the hierarchical form.
	 */
	public final LogMessage getWebtopMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting a webtop for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getWebtop")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void getWebtop(final String session_id) {
		final LogEvent getWebtopEvent = getWebtopEvent();
		if (getWebtopEvent.test()) getWebtopEvent.log(getWebtopMessage(session_id));
		return;
	}

	public final LogEvent hierarchicalWebtopEvent() {
		return getLogEvent("info");
	}
	/**
	 * The sentence ends with the fixed phrase "has requested a hierarchical webtop." after the
	 * rendered id. The only data field is "session-id".
	 */
	public final LogMessage hierarchicalWebtopMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Session "
		        				+ LogPolicy.toString(session_id)
		        				+ " has requested a hierarchical webtop.";
		        	}
		        }))
		        .setField("event", "hierarchicalWebtop")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void hierarchicalWebtop(final String session_id) {
		final LogEvent hierarchicalWebtopEvent = hierarchicalWebtopEvent();
		if (hierarchicalWebtopEvent.test()) hierarchicalWebtopEvent.log(hierarchicalWebtopMessage(session_id));
		return;
	}

	public final LogEvent getObjectEvent() {
		return getLogEvent("info");
	}
	/**
	 * The object name is stored under "tfn-name" as a one-element String[] built here. The field
	 * is therefore always an array; a null name gives an array of length 1 holding null, not a
	 * null field.
	 */
	public final LogMessage getObjectMessage(final String session_id,
	                                         final String tfn_name__object)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting the webtop object, "
		        				+ LogPolicy.toString(tfn_name__object)
		        				+ ", for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getObject")
		        .setField("session-id", session_id)
		        .setField("tfn-name", new String[]{tfn_name__object}));               
	}
	/**
	 * Passes the single object name; wrapping it into an array is left to getObjectMessage.
	 */
	public final void getObject(final String session_id,
	                            final String tfn_name__object)
	{
		final LogEvent getObjectEvent = getObjectEvent();
		if (getObjectEvent.test()) getObjectEvent.log(getObjectMessage(session_id,tfn_name__object));
		return;
	}

	public final LogEvent createEvent() {
		return getLogEvent("info");
	}
	/**
	 * Three fields for a create request: "bean-name", "session-id", "entryname". The sentence
	 * spans two lines: "Create request in bean B." then, after the newline, "Creating E for S.".
	 */
	public final LogMessage createMessage(final String bean_name,
	                                      final String session_id,
	                                      final String entryname)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Create request in bean "
		        				+ LogPolicy.toString(bean_name)
		        				+ ".\nCreating "
		        				+ LogPolicy.toString(entryname)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "create")
		        .setField("bean-name", bean_name)
		        .setField("session-id", session_id)
		        .setField("entryname", entryname));
	}
	/**
	 * Parameter order is bean, session, entry, shared by create, delete, lookup, modify and
	 * search. Keep calls consistent, since every one of them is a String and the compiler cannot
	 * catch a swap.
	 */
	public final void create(final String bean_name,
	                         final String session_id,
	                         final String entryname)
	{
		final LogEvent createEvent = createEvent();
		if (createEvent.test()) createEvent.log(createMessage(bean_name,session_id,entryname));
		return;
	}

	public final LogEvent deleteEvent() {
		return getLogEvent("info");
	}
	/**
	 * Same layout as createMessage, with "Delete" and "Deleting" in place of "Create" and
	 * "Creating". A delete refused because the entry still has contents is logged by
	 * contextNotEmptyMessage.
	 */
	public final LogMessage deleteMessage(final String bean_name,
	                                      final String session_id,
	                                      final String entryname)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Delete request in bean "
		        				+ LogPolicy.toString(bean_name)
		        				+ ".\nDeleting "
		        				+ LogPolicy.toString(entryname)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "delete")
		        .setField("bean-name", bean_name)
		        .setField("session-id", session_id)
		        .setField("entryname", entryname));
	}
	/**
	 * Guard, then build with bean, session and entry in order.
	 */
	public final void delete(final String bean_name,
	                         final String session_id,
	                         final String entryname)
	{
		final LogEvent deleteEvent = deleteEvent();
		if (deleteEvent.test()) deleteEvent.log(deleteMessage(bean_name,session_id,entryname));
		return;
	}

	public final LogEvent lookupEvent() {
		return getLogEvent("info");
	}
	/**
	 * Same three fields as create and delete. Its first line reads "Lookup request in B." with no
	 * word "bean" before the name.
	 */
	public final LogMessage lookupMessage(final String bean_name,
	                                      final String session_id,
	                                      final String entryname)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Lookup request in "
		        				+ LogPolicy.toString(bean_name)
		        				+ ".\nLooking up "
		        				+ LogPolicy.toString(entryname)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "lookup")
		        .setField("bean-name", bean_name)
		        .setField("session-id", session_id)
		        .setField("entryname", entryname));
	}
	/**
	 * Guarded wrapper for a single-entry lookup; lookupArray covers many entries at once.
	 */
	public final void lookup(final String bean_name,
	                         final String session_id,
	                         final String entryname)
	{
		final LogEvent lookupEvent = lookupEvent();
		if (lookupEvent.test()) lookupEvent.log(lookupMessage(bean_name,session_id,entryname));
		return;
	}

	public final LogEvent lookupArrayEvent() {
		return getLogEvent("info");
	}
	/**
	 * Array form of lookup: the entries are a String[] stored under "object-array". The sentence
	 * names bean and session on the first line and lists the rendered array on the second.
	 */
	public final LogMessage lookupArrayMessage(final String bean_name,
	                                           final String session_id,
	                                           final String[] object_array)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Lookup request in "
		        				+ LogPolicy.toString(bean_name)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".\nLooking up "
		        				+ LogPolicy.toString(object_array)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "lookupArray")
		        .setField("bean-name", bean_name)
		        .setField("session-id", session_id)
		        .setField("object-array", object_array));
	}
	/**
	 * The array reference is forwarded as is; the message method does not copy it.
	 */
	public final void lookupArray(final String bean_name,
	                              final String session_id,
	                              final String[] object_array)
	{
		final LogEvent lookupArrayEvent = lookupArrayEvent();
		if (lookupArrayEvent.test()) lookupArrayEvent.log(lookupArrayMessage(bean_name,session_id,object_array));
		return;
	}

	public final LogEvent modifyEvent() {
		return getLogEvent("info");
	}
	/**
	 * Modify request record, laid out like lookup with "Modifying" on the second line.
	 */
	public final LogMessage modifyMessage(final String bean_name,
	                                      final String session_id,
	                                      final String entryname)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Modify request in "
		        				+ LogPolicy.toString(bean_name)
		        				+ ".\nModifying "
		        				+ LogPolicy.toString(entryname)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "modify")
		        .setField("bean-name", bean_name)
		        .setField("session-id", session_id)
		        .setField("entryname", entryname));
	}
	/**
	 * Guard, then build.
	 */
	public final void modify(final String bean_name,
	                         final String session_id,
	                         final String entryname)
	{
		final LogEvent modifyEvent = modifyEvent();
		if (modifyEvent.test()) modifyEvent.log(modifyMessage(bean_name,session_id,entryname));
		return;
	}

	public final LogEvent searchEvent() {
		return getLogEvent("info");
	}
	/**
	 * The entry name here is the root of the search, as the sentence "Searching from the root E
	 * for S." says, yet it is stored under the same "entryname" field the other bean records use.
	 */
	public final LogMessage searchMessage(final String bean_name,
	                                      final String session_id,
	                                      final String entryname)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Search request in "
		        				+ LogPolicy.toString(bean_name)
		        				+ ".\nSearching from the root "
		        				+ LogPolicy.toString(entryname)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "search")
		        .setField("bean-name", bean_name)
		        .setField("session-id", session_id)
		        .setField("entryname", entryname));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void search(final String bean_name,
	                         final String session_id,
	                         final String entryname)
	{
		final LogEvent searchEvent = searchEvent();
		if (searchEvent.test()) searchEvent.log(searchMessage(bean_name,session_id,entryname));
		return;
	}

	public final LogEvent launchEvent() {
		return getLogEvent("info");
	}
	/**
	 * Takes a Boolean so a null toggle can be logged as is. The sentence reports it as "Display
	 * in-place is <value>." and the field "launch-toggle" keeps the Boolean object; the object
	 * name is wrapped into a one-element array for "tfn-name".
	 */
	public final LogMessage launchMessage(final String session_id,
	                                      final String tfn_name__object,
	                                      final Boolean launch_toggle)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Attempting to start emulator session "
		        				+ LogPolicy.toString(tfn_name__object)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".\nDisplay in-place is "
		        				+ LogPolicy.toString(launch_toggle)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "launch")
		        .setField("session-id", session_id)
		        .setField("tfn-name", new String[]{tfn_name__object})
		        .setField("launch-toggle", launch_toggle));
	}
	/**
	 * Overload resolution sends primitive boolean calls to the boolean form below, which boxes and
	 * returns here. This Boolean form is the only one that fetches and tests the event.
	 */
	public final void launch(final String session_id,
	                         final String tfn_name__object,
	                         final Boolean launch_toggle)
	{
		final LogEvent launchEvent = launchEvent();
		if (launchEvent.test()) launchEvent.log(launchMessage(session_id,tfn_name__object,launch_toggle));
		return;
	}
	/**
	 * Primitive overload: Boolean.valueOf(true) yields Boolean.TRUE, so launchMessage(s, o, true)
	 * produces the same record as the Boolean form given Boolean.TRUE. A primitive can never
	 * arrive as null.
	 */
	public final LogMessage launchMessage(final String session_id,
	                                      final String tfn_name__object,
	                                      final boolean launch_toggle)
	{
		return launchMessage(session_id,tfn_name__object,Boolean.valueOf(launch_toggle));
	}
	/**
	 * Boxes and delegates to the Boolean launch instead of testing the event itself, so the test()
	 * guard lives in one place.
	 */
	public final void launch(final String session_id,
	                         final String tfn_name__object,
	                         final boolean launch_toggle)
	{
		launch(session_id,tfn_name__object,Boolean.valueOf(launch_toggle));
		return;
	}

	public final LogEvent resumeEvent() {
		return getLogEvent("info");
	}
	/**
	 * Like launchMessage, but it names an existing emulator session rather than an object, stored
	 * as a plain String under "emulatorsession-id" instead of a wrapped array.
	 */
	public final LogMessage resumeMessage(final String session_id,
	                                      final String emulatorsession_id,
	                                      final Boolean launch_toggle)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Attempting to resume "
		        				+ LogPolicy.toString(emulatorsession_id)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".\nDisplay in-place is "
		        				+ LogPolicy.toString(launch_toggle)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "resume")
		        .setField("session-id", session_id)
		        .setField("emulatorsession-id", emulatorsession_id)
		        .setField("launch-toggle", launch_toggle));
	}
	/**
	 * Boolean form, the only resume overload that tests the event; a null toggle passes through
	 * unchanged.
	 */
	public final void resume(final String session_id,
	                         final String emulatorsession_id,
	                         final Boolean launch_toggle)
	{
		final LogEvent resumeEvent = resumeEvent();
		if (resumeEvent.test()) resumeEvent.log(resumeMessage(session_id,emulatorsession_id,launch_toggle));
		return;
	}
	/**
	 * Boxes the primitive toggle, e.g. false becomes Boolean.FALSE, and delegates, so both
	 * overloads produce the same fields.
	 */
	public final LogMessage resumeMessage(final String session_id,
	                                      final String emulatorsession_id,
	                                      final boolean launch_toggle)
	{
		return resumeMessage(session_id,emulatorsession_id,Boolean.valueOf(launch_toggle));
	}
	/**
	 * Delegates after boxing; the guard in the Boolean form decides whether anything is built.
	 */
	public final void resume(final String session_id,
	                         final String emulatorsession_id,
	                         final boolean launch_toggle)
	{
		resume(session_id,emulatorsession_id,Boolean.valueOf(launch_toggle));
		return;
	}

	public final LogEvent noRunningSessionsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Info-level record that a session has no running sessions, with text "No running sessions
	 * found for <id>.".
	 */
	public final LogMessage noRunningSessionsMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "No running sessions found for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "noRunningSessions")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void noRunningSessions(final String session_id) {
		final LogEvent noRunningSessionsEvent = noRunningSessionsEvent();
		if (noRunningSessionsEvent.test()) noRunningSessionsEvent.log(noRunningSessionsMessage(session_id));
		return;
	}

	public final LogEvent endEmulatorSessionEvent() {
		return getLogEvent("info");
	}
	/**
	 * The acting session is stored under "admin-session-id" and the target under
	 * "emulatorsession-id"; the sentence names the acting session first, then the one being
	 * terminated.
	 */
	public final LogMessage endEmulatorSessionMessage(final String admin_session_id,
	                                                  final String emulatorsession_id)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Session "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ " terminating emulator session "
		        				+ LogPolicy.toString(emulatorsession_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "endEmulatorSession")
		        .setField("admin-session-id", admin_session_id)
		        .setField("emulatorsession-id", emulatorsession_id));
	}
	/**
	 * Forwards the acting session first and the emulator session second.
	 */
	public final void endEmulatorSession(final String admin_session_id,
	                                     final String emulatorsession_id)
	{
		final LogEvent endEmulatorSessionEvent = endEmulatorSessionEvent();
		if (endEmulatorSessionEvent.test()) endEmulatorSessionEvent.log(endEmulatorSessionMessage(admin_session_id,emulatorsession_id));
		return;
	}

	public final LogEvent suspendEmulatorSessionEvent() {
		return getLogEvent("info");
	}
	/**
	 * Same shape as endEmulatorSessionMessage, with "suspending" in place of "terminating" and its
	 * own event name. suspendFailedMessage records the error case.
	 */
	public final LogMessage suspendEmulatorSessionMessage(final String admin_session_id,
	                                                      final String emulatorsession_id)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Session "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ " suspending emulator session "
		        				+ LogPolicy.toString(emulatorsession_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "suspendEmulatorSession")
		        .setField("admin-session-id", admin_session_id)
		        .setField("emulatorsession-id", emulatorsession_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void suspendEmulatorSession(final String admin_session_id,
	                                         final String emulatorsession_id)
	{
		final LogEvent suspendEmulatorSessionEvent = suspendEmulatorSessionEvent();
		if (suspendEmulatorSessionEvent.test()) suspendEmulatorSessionEvent.log(suspendEmulatorSessionMessage(admin_session_id,emulatorsession_id));
		return;
	}

	public final LogEvent listJobsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Per-session listing of print jobs; listJobsArrayMessage is the administrator form that also
	 * carries a user list.
	 */
	public final LogMessage listJobsMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Listing print jobs for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "listJobs")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void listJobs(final String session_id) {
		final LogEvent listJobsEvent = listJobsEvent();
		if (listJobsEvent.test()) listJobsEvent.log(listJobsMessage(session_id));
		return;
	}

	public final LogEvent listJobsArrayEvent() {
		return getLogEvent("info");
	}
	/**
	 * Administrator form: the requesting admin session plus a String[] of users, stored under
	 * "object-array" and printed after "Requested users : " on a second line.
	 */
	public final LogMessage listJobsArrayMessage(final String admin_session_id,
	                                             final String[] object_array)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "List of the print jobs requested by administrator session "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ ".\nRequested users : "
		        				+ LogPolicy.toString(object_array)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "listJobsArray")
		        .setField("admin-session-id", admin_session_id)
		        .setField("object-array", object_array));
	}
	/**
	 * Forwards the admin id and the user array unchanged.
	 */
	public final void listJobsArray(final String admin_session_id,
	                                final String[] object_array)
	{
		final LogEvent listJobsArrayEvent = listJobsArrayEvent();
		if (listJobsArrayEvent.test()) listJobsArrayEvent.log(listJobsArrayMessage(admin_session_id,object_array));
		return;
	}

	public final LogEvent countJobsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Count of print jobs for one session; the count itself is not logged, only the request.
	 */
	public final LogMessage countJobsMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Count of the print jobs requested by "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "countJobs")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void countJobs(final String session_id) {
		final LogEvent countJobsEvent = countJobsEvent();
		if (countJobsEvent.test()) countJobsEvent.log(countJobsMessage(session_id));
		return;
	}

	public final LogEvent countJobsArrayEvent() {
		return getLogEvent("info");
	}
	/**
	 * Admin variant of countJobsMessage, with the same field layout as listJobsArrayMessage but
	 * its own sentence and event name.
	 */
	public final LogMessage countJobsArrayMessage(final String admin_session_id,
	                                              final String[] object_array)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Count of the print jobs requested by administrator session "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ ".\nRequested users : "
		        				+ LogPolicy.toString(object_array)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "countJobsArray")
		        .setField("admin-session-id", admin_session_id)
		        .setField("object-array", object_array));
	}
	/**
	 * Guard, then build.
	 */
	public final void countJobsArray(final String admin_session_id,
	                                 final String[] object_array)
	{
		final LogEvent countJobsArrayEvent = countJobsArrayEvent();
		if (countJobsArrayEvent.test()) countJobsArrayEvent.log(countJobsArrayMessage(admin_session_id,object_array));
		return;
	}

	public final LogEvent getAdminStatusEvent() {
		return getLogEvent("info");
	}
	/**
	 * Read side of the print admin status pair; only the session id is stored.
	 */
	public final LogMessage getAdminStatusMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Returning print admin status for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getAdminStatus")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void getAdminStatus(final String session_id) {
		final LogEvent getAdminStatusEvent = getAdminStatusEvent();
		if (getAdminStatusEvent.test()) getAdminStatusEvent.log(getAdminStatusMessage(session_id));
		return;
	}
	
	public final LogEvent setAdminStatusEvent() {
		return getLogEvent("info");
	}
	/**
	 * The new status is an Object, rendered in the sentence with LogPolicy.toString and stored
	 * under "attribute" as the object itself; its type decides how each renders.
	 */
	public final LogMessage setAdminStatusMessage(final String session_id,
	                                              final Object attribute)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Setting print admin status to "
		        				+ LogPolicy.toString(attribute)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "setAdminStatus")
		        .setField("session-id", session_id)
		        .setField("attribute", attribute));
	}
	/**
	 * Passes the attribute object through untouched.
	 */
	public final void setAdminStatus(final String session_id,
	                                 final Object attribute)
	{
		final LogEvent setAdminStatusEvent = setAdminStatusEvent();
		if (setAdminStatusEvent.test()) setAdminStatusEvent.log(setAdminStatusMessage(session_id,attribute));
		return;
	}

	public final LogEvent printJobsEvent() {
		return getLogEvent("info");
	}
	/**
	 * The sentence ends with the rendered job array and no closing full stop, unlike most info
	 * texts. The array is also stored under "object-array".
	 */
	public final LogMessage printJobsMessage(final String session_id,
	                                         final String[] object_array)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Printing jobs for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".\nJobs : "
		        				+ LogPolicy.toString(object_array);
		        	}
		        }))
		        .setField("event", "printJobs")
		        .setField("session-id", session_id)
		        .setField("object-array", object_array));
	}
	/**
	 * Forwards the session id and job array.
	 */
	public final void printJobs(final String session_id,
	                            final String[] object_array)
	{
		final LogEvent printJobsEvent = printJobsEvent();
		if (printJobsEvent.test()) printJobsEvent.log(printJobsMessage(session_id,object_array));
		return;
	}

	public final LogEvent printAllJobsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Print-all counterpart of printJobsMessage; no job list is given, so only "session-id" is
	 * stored.
	 */
	public final LogMessage printAllJobsMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Printing all jobs for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "printAllJobs")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void printAllJobs(final String session_id) {
		final LogEvent printAllJobsEvent = printAllJobsEvent();
		if (printAllJobsEvent.test()) printAllJobsEvent.log(printAllJobsMessage(session_id));
		return;
	}

	public final LogEvent openPPEEvent() {
		return getLogEvent("info");
	}
	/**
	 * The four open records (PPE, XPE, PE, CPE) each store only the session id; their sentences
	 * and event names differ only in the acronym, used here as is.
	 */
	public final LogMessage openPPEMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Opening a PPE for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "openPPE")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void openPPE(final String session_id) {
		final LogEvent openPPEEvent = openPPEEvent();
		if (openPPEEvent.test()) openPPEEvent.log(openPPEMessage(session_id));
		return;
	}

	public final LogEvent openXPEEvent() {
		return getLogEvent("info");
	}
	/**
	 * Same layout as openPPEMessage with XPE in text and event name.
	 */
	public final LogMessage openXPEMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Opening a XPE for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "openXPE")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void openXPE(final String session_id) {
		final LogEvent openXPEEvent = openXPEEvent();
		if (openXPEEvent.test()) openXPEEvent.log(openXPEMessage(session_id));
		return;
	}	

	public final LogEvent openPEEvent() {
		return getLogEvent("info");
	}
	/**
	 * Same layout as its siblings, for PE.
	 */
	public final LogMessage openPEMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Opening a PE for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "openPE")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void openPE(final String session_id) {
		final LogEvent openPEEvent = openPEEvent();
		if (openPEEvent.test()) openPEEvent.log(openPEMessage(session_id));
		return;
	}	

	public final LogEvent openCPEEvent() {
		return getLogEvent("info");
	}
	/**
	 * Same layout as its siblings, for CPE.
	 */
	public final LogMessage openCPEMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Opening a CPE for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "openCPE")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void openCPE(final String session_id) {
		final LogEvent openCPEEvent = openCPEEvent();
		if (openCPEEvent.test()) openCPEEvent.log(openCPEMessage(session_id));
		return;
	}

	public final LogEvent getTotalJobsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Server-wide job total requested by an administrator, so the only id stored is
	 * "admin-session-id".
	 */
	public final LogMessage getTotalJobsMessage(final String admin_session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting total number of jobs on server for administrator session "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getTotalJobs")
		        .setField("admin-session-id", admin_session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void getTotalJobs(final String admin_session_id) {
		final LogEvent getTotalJobsEvent = getTotalJobsEvent();
		if (getTotalJobsEvent.test()) getTotalJobsEvent.log(getTotalJobsMessage(admin_session_id));
		return;
	}

	public final LogEvent getUserListEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records a request for the users who have print jobs, keyed by the admin session.
	 */
	public final LogMessage getUserListMessage(final String admin_session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting list of users with print jobs for administrator session "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getUserList")
		        .setField("admin-session-id", admin_session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void getUserList(final String admin_session_id) {
		final LogEvent getUserListEvent = getUserListEvent();
		if (getUserListEvent.test()) getUserListEvent.log(getUserListMessage(admin_session_id));
		return;
	}

	public final LogEvent disconnectEvent() {
		return getLogEvent("info");
	}
	/**
	 * Administrator-forced logout of another session: the admin id comes first in text and fields,
	 * the target under "session-id". The event name is "disconnect", while destroySessionMessage
	 * uses "destroySession" for a similar pair of ids.
	 */
	public final LogMessage disconnectMessage(final String admin_session_id,
	                                          final String session_id)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Administrator session "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ " has requested an implicit log out of "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "disconnect")
		        .setField("admin-session-id", admin_session_id)
		        .setField("session-id", session_id));
	}
	/**
	 * Argument order is admin, then target; keep it aligned with disconnectMessage.
	 */
	public final void disconnect(final String admin_session_id,
	                             final String session_id)
	{
		final LogEvent disconnectEvent = disconnectEvent();
		if (disconnectEvent.test()) disconnectEvent.log(disconnectMessage(admin_session_id,session_id));
		return;
	}

	public final LogEvent getUnAuthSessionsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Admin request for sessions not yet authenticated; the maxSessionsMessage error concerns the
	 * limit on such sessions.
	 */
	public final LogMessage getUnAuthSessionsMessage(final String admin_session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting a list of unauthenticated sessions for administrator session "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getUnAuthSessions")
		        .setField("admin-session-id", admin_session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void getUnAuthSessions(final String admin_session_id) {
		final LogEvent getUnAuthSessionsEvent = getUnAuthSessionsEvent();
		if (getUnAuthSessionsEvent.test()) getUnAuthSessionsEvent.log(getUnAuthSessionsMessage(admin_session_id));
		return;
	}

	public final LogEvent listEventsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Listing of the event listeners registered for a session, the read side of registerEvent and
	 * the deregister records.
	 */
	public final LogMessage listEventsMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting a list of events registered for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "listEvents")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void listEvents(final String session_id) {
		final LogEvent listEventsEvent = listEventsEvent();
		if (listEventsEvent.test()) listEventsEvent.log(listEventsMessage(session_id));
		return;
	}

	public final LogEvent adminMethodEvent() {
		return getLogEvent("info");
	}
	/**
	 * Four Strings: bean, method, session, admin session. The sentence prints the method first,
	 * then the bean in parentheses, then the admin session on a new line, and the supplied session
	 * id on a third. All four are stored as separate fields.
	 */
	public final LogMessage adminMethodMessage(final String bean_name,
	                                           final String method_name,
	                                           final String session_id,
	                                           final String admin_session_id)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Administrator request for "
		        				+ LogPolicy.toString(method_name)
		        				+ " ("
		        				+ LogPolicy.toString(bean_name)
		        				+ "). \nReceived from administrator session "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ ".\nSession-id provided : "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "adminMethod")
		        .setField("bean-name", bean_name)
		        .setField("method-name", method_name)
		        .setField("session-id", session_id)
		        .setField("admin-session-id", admin_session_id));
	}
	/**
	 * All four parameters are Strings in the order bean, method, session, admin; the compiler
	 * cannot catch a reordering, so match adminMethodMessage exactly.
	 */
	public final void adminMethod(final String bean_name,
	                              final String method_name,
	                              final String session_id,
	                              final String admin_session_id)
	{
		final LogEvent adminMethodEvent = adminMethodEvent();
		if (adminMethodEvent.test()) adminMethodEvent.log(adminMethodMessage(bean_name,method_name,session_id,admin_session_id));
		return;
	}

	public final LogEvent searchEmulatorSessionsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Admin search of emulator sessions; only "admin-session-id" is stored, with no search
	 * criteria.
	 */
	public final LogMessage searchEmulatorSessionsMessage(final String admin_session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting a list of emulator sessions requested by "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "searchEmulatorSessions")
		        .setField("admin-session-id", admin_session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void searchEmulatorSessions(final String admin_session_id) {
		final LogEvent searchEmulatorSessionsEvent = searchEmulatorSessionsEvent();
		if (searchEmulatorSessionsEvent.test()) searchEmulatorSessionsEvent.log(searchEmulatorSessionsMessage(admin_session_id));
		return;
	}

	public final LogEvent searchWebtopSessionsEvent() {
		return getLogEvent("info");
	}
	/**
	 * The session_id here is printed after "Sessions to return : ", so it describes which sessions
	 * the admin asked for rather than the caller's own session. It is still stored under the
	 * shared "session-id" field name.
	 */
	public final LogMessage searchWebtopSessionsMessage(final String admin_session_id,
	                                                    final String session_id)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting a list of webtop sessions requested by "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ ".\nSessions to return : "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "searchWebtopSessions")
		        .setField("admin-session-id", admin_session_id)
		        .setField("session-id", session_id));
	}
	/**
	 * Forwards the admin id first, then the requested sessions value.
	 */
	public final void searchWebtopSessions(final String admin_session_id,
	                                       final String session_id)
	{
		final LogEvent searchWebtopSessionsEvent = searchWebtopSessionsEvent();
		if (searchWebtopSessionsEvent.test()) searchWebtopSessionsEvent.log(searchWebtopSessionsMessage(admin_session_id,session_id));
		return;
	}

	public final LogEvent batchRequestEvent() {
		return getLogEvent("info");
	}
	/**
	 * Integer form: the count appears in the sentence between "containing" and "requests" and is
	 * stored under "request-count". A null count is passed through to both.
	 */
	public final LogMessage batchRequestMessage(final String session_id,
	                                            final Integer request_count)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Processing a batch request containing "
		        				+ LogPolicy.toString(request_count)
		        				+ " requests from "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "batchRequest")
		        .setField("session-id", session_id)
		        .setField("request-count", request_count));
	}
	/**
	 * The Integer form owns the test() guard; the int overload below boxes into it.
	 */
	public final void batchRequest(final String session_id,
	                               final Integer request_count)
	{
		final LogEvent batchRequestEvent = batchRequestEvent();
		if (batchRequestEvent.test()) batchRequestEvent.log(batchRequestMessage(session_id,request_count));
		return;
	}
	/**
	 * Boxes the count: batchRequestMessage(s, 5) becomes batchRequestMessage(s,
	 * Integer.valueOf(5)), so the sentence reads "... containing " + rendered 5 + " requests from
	 * ...".
	 */
	public final LogMessage batchRequestMessage(final String session_id,
	                                            final int request_count)
	{
		return batchRequestMessage(session_id,Integer.valueOf(request_count));
	}
	/**
	 * Boxes and delegates like the other primitive overloads; the guarded Integer form decides
	 * whether to log.
	 */
	public final void batchRequest(final String session_id,
	                               final int request_count)
	{
		batchRequest(session_id,Integer.valueOf(request_count));
	}

	public final LogEvent getLicensesEvent() {
		return getLogEvent("info");
	}
	/**
	 * Licence listing request; only the session id is stored, not the licences found.
	 */
	public final LogMessage getLicensesMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting list of licenses currently available for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getLicenses")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void getLicenses(final String session_id) {
		final LogEvent getLicensesEvent = getLicensesEvent();
		if (getLicensesEvent.test()) getLicensesEvent.log(getLicensesMessage(session_id));
		return;
	}

	public final LogEvent runCommandEvent() {
		return getLogEvent("info");
	}
	/**
	 * The command line and its role are joined by a single space in the sentence, e.g. line L and
	 * role R give "Running the command L R as requested by S.". They are kept apart in the
	 * "command-line" and "command-role" fields.
	 */
	public final LogMessage runCommandMessage(final String session_id,
	                                          final String command_line,
	                                          final String command_role)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Running the command "
		        				+ LogPolicy.toString(command_line)
		        				+ " "
		        				+ LogPolicy.toString(command_role)
		        				+ " as requested by "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "runCommand")
		        .setField("session-id", session_id)
		        .setField("command-line", command_line)
		        .setField("command-role", command_role));
	}
	/**
	 * Takes session, command line, role in that order; the message method prints the line and role
	 * before the session.
	 */
	public final void runCommand(final String session_id,
	                             final String command_line,
	                             final String command_role)
	{
		final LogEvent runCommandEvent = runCommandEvent();
		if (runCommandEvent.test()) runCommandEvent.log(runCommandMessage(session_id,command_line,command_role));
		return;
	}

	public final LogEvent initUtilityEvent() {
		return getLogEvent("info");
	}
	/**
	 * Not tied to a session: the fields are "url" and "tcc-version", and the sentence names both.
	 * Neither value is checked here.
	 */
	public final LogMessage initUtilityMessage(final String url,final String tcc_version) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Initialization the SOAP connections for TCC URL "
		        				+ LogPolicy.toString(url)
		        				+ " and version "
		        				+ LogPolicy.toString(tcc_version)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "initUtility")
		        .setField("url", url)
		        .setField("tcc-version", tcc_version));
	}
	/**
	 * Guard, then build with the URL first and the version second.
	 */
	public final void initUtility(final String url,final String tcc_version) {
		final LogEvent initUtilityEvent = initUtilityEvent();
		if (initUtilityEvent.test()) initUtilityEvent.log(initUtilityMessage(url,tcc_version));
		return;
	}
	public final LogEvent restartSessionEvent() {
		return getLogEvent("info");
	}
	/**
	 * Webtop session restart, with event name "restartSession". Distinct from restartMessage,
	 * which records a restart request from the client.
	 */
	public final LogMessage restartSessionMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Restart for the webtop session "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "restartSession")
		        .setField("session-id",session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void restartSession(final String session_id) {
		final LogEvent restartSessionEvent = restartSessionEvent();
		if (restartSessionEvent.test()) restartSessionEvent.log(restartSessionMessage(session_id));
		return;
	}
	public final LogEvent modifySessionEvent() {
		return getLogEvent("info");
	}
	/**
	 * Plain modify-session request; modifySessionWithSignedDataMessage is the separate record for
	 * the signed-data variant.
	 */
	public final LogMessage modifySessionMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Modify session request for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "modifySession")
		        .setField("session-id",session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void modifySession(final String session_id) {
		final LogEvent modifySessionEvent = modifySessionEvent();
		if (modifySessionEvent.test()) modifySessionEvent.log(modifySessionMessage(session_id));
		return;
	}
	public final LogEvent modifySessionWithSignedDataEvent() {
		return getLogEvent("info");
	}
	/**
	 * Signed-data variant of modify-session. The signed data itself is not logged; only the
	 * session id is.
	 */
	public final LogMessage modifySessionWithSignedDataMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Modify session with signed data request for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "modifySessionWithSignedData")
		        .setField("session-id",session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void modifySessionWithSignedData(final String session_id) {
		final LogEvent modifySessionWithSignedDataEvent = modifySessionWithSignedDataEvent();
		if (modifySessionWithSignedDataEvent.test()) modifySessionWithSignedDataEvent.log(modifySessionWithSignedDataMessage(session_id));
		return;
	}

	public final LogEvent setSessionIdentityEvent() {
		return getLogEvent("info");
	}
	/**
	 * The identity being set is stored under "user", the same field name login and authenticate
	 * use, and the sentence names it before the session.
	 */
	public final LogMessage setSessionIdentityMessage(final String session_id,
	                                                  final String user)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Setting the session identity to "
		        				+ LogPolicy.toString(user)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "setSessionIdentity")
		        .setField("session-id",session_id)
		        .setField("user", user));
	}
	/**
	 * Forwards session first, then the user name.
	 */
	public final void setSessionIdentity(final String session_id,
	                                     final String user)
	{
		final LogEvent setSessionIdentityEvent = setSessionIdentityEvent();
		if (setSessionIdentityEvent.test()) setSessionIdentityEvent.log(setSessionIdentityMessage(session_id,user));
		return;
	}

	public final LogEvent refreshClientInfoEvent() {
		return getLogEvent("info");
	}
	/**
	 * Unlike most info texts, this sentence ends right after the rendered id with no full stop.
	 */
	public final LogMessage refreshClientInfoMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Refreshing the client attributes for "
		        				+ LogPolicy.toString(session_id);
		        	}
		        }))
		        .setField("event", "refreshClientInfo")
		        .setField("session-id",session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void refreshClientInfo(final String session_id) {
		final LogEvent refreshClientInfoEvent = refreshClientInfoEvent();
		if (refreshClientInfoEvent.test()) refreshClientInfoEvent.log(refreshClientInfoMessage(session_id));
		return;
	}

	public final LogEvent setTCCConfigEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records TCC configuration data being set for a session; the data itself is not part of the
	 * record.
	 */
	public final LogMessage setTCCConfigMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Setting the TCC configuration data for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "setTCCConfig")
		        .setField("session-id",session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void setTCCConfig(final String session_id) {
		final LogEvent setTCCConfigEvent = setTCCConfigEvent();
		if (setTCCConfigEvent.test()) setTCCConfigEvent.log(setTCCConfigMessage(session_id));
		return;
	}
	
	public final LogEvent startTCCEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records a request for the HTML that starts a TCC helper. Only the session id is stored, not
	 * the HTML.
	 */
	public final LogMessage startTCCMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting HTML to start a TCC helper for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "startTCC")
		        .setField("session-id",session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void startTCC(final String session_id) {
		final LogEvent startTCCEvent = startTCCEvent();
		if (startTCCEvent.test()) startTCCEvent.log(startTCCMessage(session_id));
		return;
	}
	
	public final LogEvent associateTCCEvent() {
		return getLogEvent("info");
	}
	/**
	 * Association of a TCC with a session; only "session-id" is stored beside the event name.
	 */
	public final LogMessage associateTCCMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Associating a TCC for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".  ";
		        	}
		        }))
		        .setField("event", "associateTCC")
		        .setField("session-id",session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void associateTCC(final String session_id) {
		final LogEvent associateTCCEvent = associateTCCEvent();
		if (associateTCCEvent.test()) associateTCCEvent.log(associateTCCMessage(session_id));
		return;
	}

	public final LogEvent lookupSessionsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Emulator session ids are a String[] stored under "emulator-sessions", the only record using
	 * that field name. The sentence lists them after "Sessions : " with no trailing full stop.
	 */
	public final LogMessage lookupSessionsMessage(final String session_id,
	                                              final String[] emulator_sessions)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Lookup requested by "
		        				+ LogPolicy.toString(session_id)
		        				+ " for emulator sessions.\nSessions : "
		        				+ LogPolicy.toString(emulator_sessions);
		        	}
		        }))
		        .setField("event", "lookupSessions")
		        .setField("session-id", session_id)
		        .setField("emulator-sessions", emulator_sessions));
	}
	/**
	 * Forwards the session id and the array reference.
	 */
	public final void lookupSessions(final String session_id,
	                                 final String[] emulator_sessions)
	{
		final LogEvent lookupSessionsEvent = lookupSessionsEvent();
		if (lookupSessionsEvent.test()) lookupSessionsEvent.log(lookupSessionsMessage(session_id,emulator_sessions));
		return;
	}

	public final LogEvent lookupWebtopItemsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Same shape as lookupSessionsMessage, but the array holds webtop items and is stored under
	 * the more general "object-array".
	 */
	public final LogMessage lookupWebtopItemsMessage(final String session_id,
	                                                 final String[] object_array)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Lookup requested by "
		        				+ LogPolicy.toString(session_id)
		        				+ " for webtop items.\nItems : "
		        				+ LogPolicy.toString(object_array);
		        	}
		        }))
		        .setField("event", "lookupWebtopItems")
		        .setField("session-id", session_id)
		        .setField("object-array", object_array));
	}
	/**
	 * Guard, then build.
	 */
	public final void lookupWebtopItems(final String session_id,
	                                    final String[] object_array)
	{
		final LogEvent lookupWebtopItemsEvent = lookupWebtopItemsEvent();
		if (lookupWebtopItemsEvent.test()) lookupWebtopItemsEvent.log(lookupWebtopItemsMessage(session_id,object_array));
		return;
	}

	public final LogEvent cancelJobsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Job ids as a String[] under "object-array", listed after "Jobs : "; cancelAllJobsMessage is
	 * the variant with no list.
	 */
	public final LogMessage cancelJobsMessage(final String session_id,
	                                          final String[] object_array)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Cancelling print jobs for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".\nJobs : "
		        				+ LogPolicy.toString(object_array);
		        	}
		        }))
		        .setField("event", "cancelJobs")
		        .setField("session-id", session_id)
		        .setField("object-array", object_array));
	}
	/**
	 * Forwards the session id and job array.
	 */
	public final void cancelJobs(final String session_id,
	                             final String[] object_array)
	{
		final LogEvent cancelJobsEvent = cancelJobsEvent();
		if (cancelJobsEvent.test()) cancelJobsEvent.log(cancelJobsMessage(session_id,object_array));
		return;
	}

	public final LogEvent cancelAllJobsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Cancels every job for the session, so only "session-id" is stored.
	 */
	public final LogMessage cancelAllJobsMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Cancelling all print jobs for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "cancelAllJobs")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void cancelAllJobs(final String session_id) {
		final LogEvent cancelAllJobsEvent = cancelAllJobsEvent();
		if (cancelAllJobsEvent.test()) cancelAllJobsEvent.log(cancelAllJobsMessage(session_id));
		return;
	}

	public final LogEvent lookupJobsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Job lookup with the same fields and sentence layout as cancelJobsMessage, different wording
	 * and event name.
	 */
	public final LogMessage lookupJobsMessage(final String session_id,
	                                          final String[] object_array)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Looking up print jobs for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".\nJobs : "
		        				+ LogPolicy.toString(object_array);
		        	}
		        }))
		        .setField("event", "lookupJobs")
		        .setField("session-id", session_id)
		        .setField("object-array", object_array));
	}
	/**
	 * Guard, then build.
	 */
	public final void lookupJobs(final String session_id,
	                             final String[] object_array)
	{
		final LogEvent lookupJobsEvent = lookupJobsEvent();
		if (lookupJobsEvent.test()) lookupJobsEvent.log(lookupJobsMessage(session_id,object_array));
		return;
	}

	public final LogEvent lookupPrefsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Read side of the user preferences pair; the preference values are not logged.
	 */
	public final LogMessage lookupPrefsMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Lookup user preferences request for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "lookupPrefs")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void lookupPrefs(final String session_id) {
		final LogEvent lookupPrefsEvent = lookupPrefsEvent();
		if (lookupPrefsEvent.test()) lookupPrefsEvent.log(lookupPrefsMessage(session_id));
		return;
	}

	public final LogEvent modifyPrefsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Write side of the preferences pair; as with lookupPrefs, only the session id is recorded.
	 */
	public final LogMessage modifyPrefsMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Modify user preferences request for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "modifyPrefs")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void modifyPrefs(final String session_id) {
		final LogEvent modifyPrefsEvent = modifyPrefsEvent();
		if (modifyPrefsEvent.test()) modifyPrefsEvent.log(modifyPrefsMessage(session_id));
		return;
	}

	public final LogEvent countObjectsEvent() {
		return getLogEvent("info");
	}
	/**
	 * entryname is the root the count starts from, printed as "Counting objects from the root E
	 * for S.". The resulting count is not logged.
	 */
	public final LogMessage countObjectsMessage(final String session_id,
	                                            final String entryname)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Counting objects from the root "
		        				+ LogPolicy.toString(entryname)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "countObjects")
		        .setField("session-id", session_id)
		        .setField("entryname", entryname));
	}
	/**
	 * Forwards the session id and root entry.
	 */
	public final void countObjects(final String session_id,
	                               final String entryname)
	{
		final LogEvent countObjectsEvent = countObjectsEvent();
		if (countObjectsEvent.test()) countObjectsEvent.log(countObjectsMessage(session_id,entryname));
		return;
	}

	public final LogEvent renameObjectEvent() {
		return getLogEvent("info");
	}
	/**
	 * The old name goes under "entryname" as a plain String and the new name under "tfn-name" as a
	 * one-element array, so the two names use different field types.
	 */
	public final LogMessage renameObjectMessage(final String session_id,
	                                            final String entryname,
	                                            final String tfn_name__object)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Renaming object from "
		        				+ LogPolicy.toString(entryname)
		        				+ " to "
		        				+ LogPolicy.toString(tfn_name__object)
		        				+ " for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "renameObject")
		        .setField("session-id", session_id)
		        .setField("entryname", entryname)
		        .setField("tfn-name", new String[]{tfn_name__object}));               
	}
	/**
	 * Order is session, old name, new name; the sentence prints old before new.
	 */
	public final void renameObject(final String session_id,
	                               final String entryname,
	                               final String tfn_name__object)
	{
		final LogEvent renameObjectEvent = renameObjectEvent();
		if (renameObjectEvent.test()) renameObjectEvent.log(renameObjectMessage(session_id,entryname,tfn_name__object));
		return;
	}

	public final LogEvent lookupUserEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records a lookup of user attributes, keyed by session only.
	 */
	public final LogMessage lookupUserMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Looking up user attributes for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "lookupUser")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void lookupUser(final String session_id) {
		final LogEvent lookupUserEvent = lookupUserEvent();
		if (lookupUserEvent.test()) lookupUserEvent.log(lookupUserMessage(session_id));
		return;
	}

	public final LogEvent noServerOutpostRunningEvent() {
		return getLogEvent("info");
	}
	/**
	 * Info level even though the sentence says the event was not delivered. It stores the session
	 * and the undelivered event name, the same pair fireEventMessage logs.
	 */
	public final LogMessage noServerOutpostRunningMessage(final String session_id,
	                                                      final String eventname)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "No Secure Global Desktop Client registered for "
		        				+ LogPolicy.toString(session_id)
		        				+ ". \nEvent, "
		        				+ LogPolicy.toString(eventname)
		        				+ ", was not delivered.";
		        	}
		        }))
		        .setField("event", "noServerOutpostRunning")
		        .setField("session-id", session_id)
		        .setField("eventname", eventname));
	}
	/**
	 * Guard, then build; callers use this when no client is registered to receive the event.
	 */
	public final void noServerOutpostRunning(final String session_id,
	                                         final String eventname)
	{
		final LogEvent noServerOutpostRunningEvent = noServerOutpostRunningEvent();
		if (noServerOutpostRunningEvent.test()) noServerOutpostRunningEvent.log(noServerOutpostRunningMessage(session_id,eventname));
		return;
	}

	public final LogEvent getSessionTokenEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records that a session token is being generated; the token itself is not part of the record,
	 * only the session id.
	 */
	public final LogMessage getSessionTokenMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Generating a session token for "
		        				+ LogPolicy.toString(session_id)
		        				+ ". ";
		        	}
		        }))
		        .setField("event", "getSessionToken")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void getSessionToken(final String session_id) {
		final LogEvent getSessionTokenEvent = getSessionTokenEvent();
		if (getSessionTokenEvent.test()) getSessionTokenEvent.log(getSessionTokenMessage(session_id));
		return;
	}

	public final LogEvent getSessionCookieEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records a session cookie request; as with the token, only the session id is stored.
	 * invalidSessionCookieMessage and cookieInvalidMessage cover rejected cookies.
	 */
	public final LogMessage getSessionCookieMessage(final String session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Getting a session cookie for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getSessionCookie")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void getSessionCookie(final String session_id) {
		final LogEvent getSessionCookieEvent = getSessionCookieEvent();
		if (getSessionCookieEvent.test()) getSessionCookieEvent.log(getSessionCookieMessage(session_id));
		return;
	}

	public final LogEvent countEmulatorSessionsEvent() {
		return getLogEvent("info");
	}
	/**
	 * One of three admin count requests (emulator sessions, print jobs, webtop sessions), each
	 * storing only "admin-session-id".
	 */
	public final LogMessage countEmulatorSessionsMessage(final String admin_session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Count of the number of emulator sessions requested by "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "countEmulatorSessions")
		        .setField("admin-session-id", admin_session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void countEmulatorSessions(final String admin_session_id) {
		final LogEvent countEmulatorSessionsEvent = countEmulatorSessionsEvent();
		if (countEmulatorSessionsEvent.test()) countEmulatorSessionsEvent.log(countEmulatorSessionsMessage(admin_session_id));
		return;
	}

	public final LogEvent countPrintJobsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Print job count requested by an administrator, with the same shape as the other admin count
	 * records.
	 */
	public final LogMessage countPrintJobsMessage(final String admin_session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Count of the number of print jobs requested by "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "countPrintJobs")
		        .setField("admin-session-id", admin_session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void countPrintJobs(final String admin_session_id) {
		final LogEvent countPrintJobsEvent = countPrintJobsEvent();
		if (countPrintJobsEvent.test()) countPrintJobsEvent.log(countPrintJobsMessage(admin_session_id));
		return;
	}

	public final LogEvent countWebtopSessionsEvent() {
		return getLogEvent("info");
	}
	/**
	 * Webtop session count requested by an administrator.
	 */
	public final LogMessage countWebtopSessionsMessage(final String admin_session_id) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Count of the number of webtop session requested by "
		        				+ LogPolicy.toString(admin_session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "countWebtopSessions")
		        .setField("admin-session-id", admin_session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void countWebtopSessions(final String admin_session_id) {
		final LogEvent countWebtopSessionsEvent = countWebtopSessionsEvent();
		if (countWebtopSessionsEvent.test()) countWebtopSessionsEvent.log(countWebtopSessionsMessage(admin_session_id));
		return;
	}

	public final LogEvent getPasswordEntryEvent() {
		return getLogEvent("info");
	}
	/**
	 * Stores the server name under "server-name" and the session under "session-id". No password
	 * value is passed in, so none can reach the record.
	 */
	public final LogMessage getPasswordEntryMessage(final String session_id,
	                                                final String server_name)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Looking up a password entry from "
		        				+ LogPolicy.toString(server_name)
		        				+ " for session "
		        				+ LogPolicy.toString(session_id)
		        				+ ". ";
		        	}
		        }))
		        .setField("event", "getPasswordEntry")
		        .setField("session-id", session_id)
		        .setField("server-name", server_name));
	}
	/**
	 * Forwards the session first, then the server name.
	 */
	public final void getPasswordEntry(final String session_id,
	                                   final String server_name)
	{
		final LogEvent getPasswordEntryEvent = getPasswordEntryEvent();
		if (getPasswordEntryEvent.test()) getPasswordEntryEvent.log(getPasswordEntryMessage(session_id,server_name));
		return;
	}

	public final LogEvent setPasswordEntryEvent() {
		return getLogEvent("info");
	}
	/**
	 * Three fields: "session-id", "server-name" and "user". The signature takes no password, so
	 * only the identity of the entry is recorded.
	 */
	public final LogMessage setPasswordEntryMessage(final String session_id,
	                                                final String server_name,
	                                                final String user)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Setting a password entry for "
		        				+ LogPolicy.toString(server_name)
		        				+ " for user, "
		        				+ LogPolicy.toString(user)
		        				+ ", for session "
		        				+ LogPolicy.toString(session_id)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "setPasswordEntry")
		        .setField("session-id", session_id)
		        .setField("server-name", server_name)
		        .setField("user", user));
	}
	/**
	 * Argument order is session, server, user; all are Strings, so match setPasswordEntryMessage
	 * exactly.
	 */
	public final void setPasswordEntry(final String session_id,
	                                   final String server_name,
	                                   final String user)
	{
		final LogEvent setPasswordEntryEvent = setPasswordEntryEvent();
		if (setPasswordEntryEvent.test()) setPasswordEntryEvent.log(setPasswordEntryMessage(session_id,server_name,user));
		return;
	}

	public final LogEvent verifyCredentialEvent() {
		return getLogEvent("info");
	}
	/**
	 * Takes only the user name; the credential is not a parameter and cannot appear in the record.
	 */
	public final LogMessage verifyCredentialMessage(final String user) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Verifying credential for user "
		        				+ LogPolicy.toString(user)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "verifyCredential")
		        .setField("user", user));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void verifyCredential(final String user) {
		final LogEvent verifyCredentialEvent = verifyCredentialEvent();
		if (verifyCredentialEvent.test()) verifyCredentialEvent.log(verifyCredentialMessage(user));
		return;
	}

	public final LogEvent tccEventEvent() {
		return getLogEvent("info");
	}
	/**
	 * Stores the raw soap_response string under "soap-response" and prints it after "Data : " on a
	 * second line. A long response therefore makes an equally long record.
	 */
	public final LogMessage tccEventMessage(final String session_id,
	                                        final String soap_response)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Received dynamic device update for "
		        				+ LogPolicy.toString(session_id)
		        				+ ".\nData : "
		        				+ LogPolicy.toString(soap_response);
		        	}
		        }))
		        .setField("event", "tccEvent")
		        .setField("session-id", session_id)
		        .setField("soap-response", soap_response));
	}
	/**
	 * Forwards session id and response text; they are rendered only when info is enabled.
	 */
	public final void tccEvent(final String session_id,
	                           final String soap_response)
	{
		final LogEvent tccEventEvent = tccEventEvent();
		if (tccEventEvent.test()) tccEventEvent.log(tccEventMessage(session_id,soap_response));
		return;
	}

	public final LogEvent getWebsocketConnectionDataEvent() {
		return getLogEvent("info");
	}
	/**
	 * Records a request for websocket connection data for a session and an entry, stored under
	 * "session-id" and "entryname".
	 */
	public final LogMessage getWebsocketConnectionDataMessage(final String session_id,
	                                                          final String entryname)
	{
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Request for the data to create a websocket connection for "
		        				+ LogPolicy.toString(session_id)
		        				+ " with "
		        				+ LogPolicy.toString(entryname)
		        				+ ".";
		        	}
		        }))
		        .setField("event", "getWebsocketConnectionData")
		        .setField("session-id", session_id)
		        .setField("entryname", entryname));
	}
	/**
	 * Guard, then build.
	 */
	public final void getWebsocketConnectionData(final String session_id,
	                                             final String entryname)
	{
		final LogEvent getWebsocketConnectionDataEvent = getWebsocketConnectionDataEvent();
		if (getWebsocketConnectionDataEvent.test()) getWebsocketConnectionDataEvent.log(getWebsocketConnectionDataMessage(session_id,entryname));
		return;
	}

	/**
	 * First of the error events: getLogEvent("error") gives these records their own level, so they
	 * can be enabled while the info records above stay off.
	 */
	public final LogEvent loadLoginBeanFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * Error messages come from getErrorMessage and take three fixed strings in the order what
	 * happened, the impact and the remedy. None of them depends on an argument, and no anonymous
	 * object is needed.
	 */
	public final LogMessage loadLoginBeanFailedMessage() {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to load the login bean.",
		                                            "Login attempts via SOAP will fail. ",
		                                            "Restart the server."))
		        .setField("event", "loadLoginBeanFailed"));
	}
	/**
	 * Takes no arguments, so every record is the same apart from what getErrorMessage adds.
	 */
	public final void loadLoginBeanFailed() {
		final LogEvent loadLoginBeanFailedEvent = loadLoginBeanFailedEvent();
		if (loadLoginBeanFailedEvent.test()) loadLoginBeanFailedEvent.log(loadLoginBeanFailedMessage());
		return;
	}

	/**
	 * Error level, like every event from here on except noRoleForServer and noDataForServer.
	 */
	public final LogEvent loadLogoutBeanFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * Same shape as the login-bean failure, with logout in the first two strings.
	 */
	public final LogMessage loadLogoutBeanFailedMessage() {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to load the logout bean.",
		                                            "Logout attempts via SOAP will fail. ",
		                                            "Restart the server."))
		        .setField("event", "loadLogoutBeanFailed"));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void loadLogoutBeanFailed() {
		final LogEvent loadLogoutBeanFailedEvent = loadLogoutBeanFailedEvent();
		if (loadLogoutBeanFailedEvent.test()) loadLogoutBeanFailedEvent.log(loadLogoutBeanFailedMessage());
		return;
	}

	public final LogEvent loadConnectionFilterBeanFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * The impact string mentions logins, matching the login-bean failure rather than naming the
	 * filter.
	 */
	public final LogMessage loadConnectionFilterBeanFailedMessage() {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to load the connection filter bean.",
		                                            "Login attempts via SOAP will fail. ",
		                                            "Restart the server."))
		        .setField("event", "loadConnectionFilterBeanFailed"));
	}
	/**
	 * Guard, then build.
	 */
	public final void loadConnectionFilterBeanFailed() {
		final LogEvent loadConnectionFilterBeanFailedEvent = loadConnectionFilterBeanFailedEvent();
		if (loadConnectionFilterBeanFailedEvent.test()) loadConnectionFilterBeanFailedEvent.log(loadConnectionFilterBeanFailedMessage());
		return;
	}

	/**
	 * Error-level counterpart of the info login record.
	 */
	public final LogEvent loginFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * The first explanation string is concatenated immediately, using the inherited static
	 * toString, unqualified because there is no anonymous class here. It reads "Login attempt of
	 * <user> for <session> failed. ". The fields repeat both values.
	 */
	public final LogMessage loginFailedMessage(final String session_id,
	                                         final String user)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Login attempt of "
		                                                  +  toString(user)
		                                                  + " for "
		                                                  +  toString(session_id)
		                                                  + " failed. ",
		                                                  "The login has failed.",
		                                                  "Check the login credentials and re-try."))
		         .setField("event", "loginFailed")
		        .setField("session-id", session_id)
		        .setField("user", user));
	}
	/**
	 * The concatenation in loginFailedMessage runs only after test() passes, so the guard still
	 * spares the string work when error logging is off.
	 */
	public final void loginFailed(final String session_id,
	                            final String user)
	{
		final LogEvent loginFailedEvent = loginFailedEvent();
		if (loginFailedEvent.test()) loginFailedEvent.log(loginFailedMessage(session_id,user));
		return;
	}

	public final LogEvent logoutFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * The first string names the object and the session ("End session attempt of O failed for
	 * S."), and the object is stored as a one-element "tfn-name" array like the info records.
	 */
	public final LogMessage logoutFailedMessage(final String session_id,
	                                            final String tfn_name__object)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("End session attempt of "
		                                                  +  toString(tfn_name__object)
		                                                  + " failed for "
		                                                  +  toString(session_id)
		                                                  +   ".",
		                                            "The end session failed.",
		                                            "Check the user was logged in and re-try."))
		         .setField("event", "logoutFailed")
		        .setField("session-id", session_id)
		        .setField("tfn-name", new String[]{tfn_name__object}));
	}
	/**
	 * Forwards the session id and object name.
	 */
	public final void logoutFailed(final String session_id,
	                               final String tfn_name__object)
	{
		final LogEvent logoutFailedEvent = logoutFailedEvent();
		if (logoutFailedEvent.test()) logoutFailedEvent.log(logoutFailedMessage(session_id,tfn_name__object));
		return;
	}

	public final LogEvent writeToServerOutpostFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * The remedy string spans two source literals joined with + and contains a newline, so it
	 * prints over two lines.
	 */
	public final LogMessage writeToServerOutpostFailedMessage(final String session_id,
	                                                          final String eventname)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to write message of type " 
		                                                  +  toString(eventname)
		                                                  + " for "
		                                                  +  toString(session_id)
		                                                  + ".",
		                                                    "Request will fail.",
		                                                    "The user should close the Secure Global Desktop Client " +
		                                                    "process, end the\nsession and start a new session."))
		        .setField("event", "writeToServerOutpostFailed")
		        .setField("session-id", session_id)
		        .setField("eventname", eventname));
	}
	/**
	 * Same logic as the other wrappers, written with braces; the local variable's spelling differs
	 * from the method name but it holds the fetched event.
	 */
	public final void writeToServerOutpostFailed(final String session_id,
	                                             final String eventname)
	{
		final LogEvent writeToServerOuptostFailedEvent = writeToServerOutpostFailedEvent();
		if (writeToServerOuptostFailedEvent.test()) {
			writeToServerOuptostFailedEvent.log(writeToServerOutpostFailedMessage(session_id,eventname));
		}
		return;
	}

	public final LogEvent noPermissionNoValueEvent() {
		return getLogEvent("error");
	}
	/**
	 * Only the admin session is known here, so the sentence calls it "The user <id>" and stores it
	 * under "admin-session-id".
	 */
	public final LogMessage noPermissionNoValueMessage(final String admin_session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The user "
		                                                  +  toString(admin_session_id)
		                                                  + " does not have permission to access the requested resource.",
		                                            "The request will fail.",
		                                            "Check the permissions for the user."))
		         .setField("event", "noPermissionNoValue")
		        .setField("admin-session-id", admin_session_id));
	}	
	/**
	 * Guarded wrapper; noPermission below also records which session the request targeted.
	 */
	public final void noPermissionNoValue(final String admin_session_id) {
		final LogEvent noPermissionNoValueEvent = noPermissionNoValueEvent();
		if (noPermissionNoValueEvent.test()) noPermissionNoValueEvent.log(noPermissionNoValueMessage(admin_session_id));
		return;
	}

	public final LogEvent noPermissionEvent() {
		return getLogEvent("error");
	}
	/**
	 * Two ids: the requester under "admin-session-id" and the target session under "session-id",
	 * both named in the sentence.
	 */
	public final LogMessage noPermissionMessage(final String admin_session_id,final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The user "
		                                                  +  toString(admin_session_id)
		                                                  + " does not have permission to access the requested resource for "
		                                                  +  toString(session_id) 
		                                                  + ".",
		                                            "The request will fail.",
		                                            "Check the permissions for the user."))
		         .setField("event", "noPermission")
		        .setField("admin-session-id", admin_session_id)
		        .setField("session-id", session_id));
	}	
	/**
	 * The requester goes first and the target second.
	 */
	public final void noPermission(final String admin_session_id,final String session_id) {
		final LogEvent noPermissionEvent = noPermissionEvent();
		if (noPermissionEvent.test()) noPermissionEvent.log(noPermissionMessage(admin_session_id,session_id));
		return;
	}

	public final LogEvent invalidContentEvent() {
		return getLogEvent("error");
	}
	/**
	 * Not tied to a session: the fields are "object-type" and "tree-name", and the sentence reads
	 * "The object of type T cannot exist in the N tree.".
	 */
	public final LogMessage invalidContentMessage(final String object_type,final String tree_name) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The object of type "
		                                                  +  toString(object_type)
		                                                  + " cannot exist in the "
		                                                  +  toString(tree_name)
		                                                  + " tree.",
		                                            "The event will fail.",
		                                            "Check the object and it's contents are of a valid type for this location."))
		         .setField("event", "invalidContent")
		        .setField("object-type", object_type)
		        .setField("tree-name", tree_name));
	}
	/**
	 * Forwards the type first, then the tree name.
	 */
	public final void invalidContent(final String object_type,final String tree_name) {
		final LogEvent invalidContentEvent = invalidContentEvent();
		if (invalidContentEvent.test()) invalidContentEvent.log(invalidContentMessage(object_type,tree_name));
		return;
	}

	public final LogEvent noDestinationEvent() {
		return getLogEvent("error");
	}
	/**
	 * An event with no destination is reported per session; the remedy text says other events keep
	 * working.
	 */
	public final LogMessage noDestinationMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("No destination provided for the event for "
		                                                  + toString(session_id)
		                                                  + ".",
		                                                    "The event will not be delivered.",
		                                                    "Other events should continue to work."))
		        .setField("event", "noDestination")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void noDestination(final String session_id) {
		final LogEvent noDestinationEvent = noDestinationEvent();
		if (noDestinationEvent.test()) noDestinationEvent.log(noDestinationMessage(session_id));
		return;
	}

	public final LogEvent cookieInvalidEvent() {
		return getLogEvent("error");
	}
	/**
	 * Cookie rejected as invalid. cookieExpiredMessage is the same shape for an expired cookie,
	 * and both say the client connection was refused.
	 */
	public final LogMessage cookieInvalidMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The cookie supplied by the Secure Global Desktop Client for "
		                                                  + toString(session_id)
		                                                  + " was invalid.",
		                                                    "The Secure Global Desktop Client connection has been refused.",
		                                                    "Close the connections and restart the session."))
		        .setField("event", "cookieInvalid")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void cookieInvalid(final String session_id) {
		final LogEvent cookieInvalidEvent = cookieInvalidEvent();
		if (cookieInvalidEvent.test()) cookieInvalidEvent.log(cookieInvalidMessage(session_id));
		return;
	}

	public final LogEvent cookieExpiredEvent() {
		return getLogEvent("error");
	}
	/**
	 * Expired-cookie record with the same fields and impact text as cookieInvalidMessage, so the
	 * two differ only in the first string and the event name.
	 */
	public final LogMessage cookieExpiredMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The cookie provided by the Secure Global Desktop Client for "
		                                                  + toString(session_id)
		                                                  + " has expired.",
		                                                    "The Secure Global Desktop Client connection has been refused.",
		                                                    "Close the connections and restart the session."))
		        .setField("event", "cookieExpired")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void cookieExpired(final String session_id) {
		final LogEvent cookieExpiredEvent = cookieExpiredEvent();
		if (cookieExpiredEvent.test()) cookieExpiredEvent.log(cookieExpiredMessage(session_id));
		return;
	}

	public final LogEvent noTransactionIdEvent() {
		return getLogEvent("error");
	}
	/**
	 * Launch error when the client gave no transaction id. noLaunchObjectMessage covers an id that
	 * was given but matched nothing.
	 */
	public final LogMessage noTransactionIdMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("No transactionId was provided by the Secure Global Desktop Client for "
		                                                  + toString(session_id)
		                                                  + ".",
		                                                    "The launch will fail.",
		                                                    "Check the Secure Global Desktop Client logs for errors."))
		        .setField("event", "noTransactionId")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void noTransactionId(final String session_id) {
		final LogEvent noTransactionIdEvent = noTransactionIdEvent();
		if (noTransactionIdEvent.test()) noTransactionIdEvent.log(noTransactionIdMessage(session_id));
		return;
	}

	public final LogEvent noLaunchObjectEvent() {
		return getLogEvent("error");
	}
	/**
	 * Stores the rejected transaction id under "transaction-id" beside the session and prints it
	 * first in the sentence.
	 */
	public final LogMessage noLaunchObjectMessage(final String session_id,final String transaction_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The transactionId, "
		                                                  + toString(transaction_id)
		                                                  + ", provided by the Secure Global Desktop Client for "
		                                                  + toString(session_id)
		                                                  + " was incorrect.",
		                                                    "The launch will fail.",
		                                                    "Check the Secure Global Desktop Client logs for errors."))
		        .setField("event", "noLaunchObject")
                        .setField("session-id", session_id)
		        .setField("transaction-id", transaction_id));
	}
	/**
	 * Forwards the session first, then the transaction id.
	 */
	public final void noLaunchObject(final String session_id,final String transaction_id) {
		final LogEvent noLaunchObjectEvent = noLaunchObjectEvent();
		if (noLaunchObjectEvent.test()) noLaunchObjectEvent.log(noLaunchObjectMessage(session_id,transaction_id));
		return;
	}

	public final LogEvent parsingFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * The raw response is put into the error text after "Response : " and also stored under
	 * "soap-response", so the unparsed payload appears in the log twice.
	 */
	public final LogMessage parsingFailedMessage(final String session_id,final String soap_response) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to parse XML response for "
		                                                  + toString(session_id)
		                                                  + ".\nResponse : "
		                                                  + toString(soap_response)
		                                                  + ".",
		                                                    "The request will fail.",
		                                                    "Check the Secure Global Desktop Client logs for errors."))
		        .setField("event", "parsingFailed")
		        .setField("session-id", session_id)
		        .setField("soap-response", soap_response));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void parsingFailed(final String session_id,final String soap_response) {
		final LogEvent parsingFailedEvent = parsingFailedEvent();
		if (parsingFailedEvent.test()) parsingFailedEvent.log(parsingFailedMessage(session_id,soap_response));
		return;
	}

	public final LogEvent noJobNameEvent() {
		return getLogEvent("error");
	}
	/**
	 * Print response that named no job; only the session id is stored.
	 */
	public final LogMessage noJobNameMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("No jobname provided in the print response for "
		                                                  + toString(session_id)
		                                                  + ".",
		                                                    "The print job will not be processed.",
		                                                    "Check the Secure Global Desktop Client logs for errors."))
		        .setField("event", "noJobName")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void noJobName(final String session_id) {
		final LogEvent noJobNameEvent = noJobNameEvent();
		if (noJobNameEvent.test()) noJobNameEvent.log(noJobNameMessage(session_id));
		return;
	}

	public final LogEvent noDrivesEvent() {
		return getLogEvent("error");
	}
	/**
	 * The client supplied no drives for a session; the impact string says CDM will not function.
	 */
	public final LogMessage noDrivesMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("No drives were supplied by the Secure Global Desktop Client for "
		                                                  + toString(session_id)
		                                                  + ".",
		                                                    "CDM will not function.",
		                                                    "Check the Secure Global Desktop Client logs for errors."))
		        .setField("event", "noDrives")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void noDrives(final String session_id) {
		final LogEvent noDrivesEvent = noDrivesEvent();
		if (noDrivesEvent.test()) noDrivesEvent.log(noDrivesMessage(session_id));
		return;
	}

	public final LogEvent objectDoesNotExistEvent() {
		return getLogEvent("error");
	}
	/**
	 * The object name is wrapped into a one-element "tfn-name" array, as in the info records, and
	 * appears in the sentence before the session.
	 */
	public final LogMessage objectDoesNotExistMessage(final String session_id,
	                                                  final String tfn_name__object)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The requested object, "
		                                                  + toString(tfn_name__object)
		                                                  + ", does not exist for "
		                                                  + toString(session_id)
		                                                  + ".",
		                                                    "The request will fail.",
		                                                    "Check the object name is correct and re-try."))
		        .setField("event", "objectDoesNotExist")
		        .setField("session-id", session_id)
		        .setField("tfn-name", new String[]{tfn_name__object}));
	}
	/**
	 * Forwards the session id and object name.
	 */
	public final void objectDoesNotExist(final String session_id,
	                                     final String tfn_name__object)
	{
		final LogEvent objectDoesNotExistEvent = objectDoesNotExistEvent();
		if (objectDoesNotExistEvent.test()) objectDoesNotExistEvent.log(objectDoesNotExistMessage(session_id,tfn_name__object));
		return;
	}

	public final LogEvent attributeDoesNotExistEvent() {
		return getLogEvent("error");
	}
	/**
	 * Not tied to a session: the missing attribute name is the only field besides "event".
	 */
	public final LogMessage attributeDoesNotExistMessage(final String attribute_name) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The requested attribute, "
		                                                  + toString(attribute_name)
		                                                  + ", does not exist.",
		                                                    "The request will fail.",
		                                                    "Check the attribute name is correct and re-try."))
		        .setField("event", "attributeDoesNotExist")
		        .setField("attribute-name", attribute_name));
	}
	/**
	 * Guard, then build.
	 */
	public final void attributeDoesNotExist(final String attribute_name) {
		final LogEvent attributeDoesNotExistEvent = attributeDoesNotExistEvent();
		if (attributeDoesNotExistEvent.test()) attributeDoesNotExistEvent.log(attributeDoesNotExistMessage(attribute_name));
		return;
	}

	public final LogEvent nameAlreadyBoundEvent() {
		return getLogEvent("error");
	}
	/**
	 * Duplicate entry on create; the entry and session are stored as in createMessage, so both
	 * records can be matched by field.
	 */
	public final LogMessage nameAlreadyBoundMessage(final String session_id,
	                                                final String entryname)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The request entry, "
		                                                  + toString(entryname)
		                                                  + ", already exists for "
		                                                  + toString(session_id)
		                                                  + ".",
		                                                    "New entry was not created.",
		                                                    "Edit the object entry name or delete the previous entry."))
		        .setField("event", "nameAlreadyBound")
		        .setField("session-id", session_id)
		        .setField("entryname", entryname));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void nameAlreadyBound(final String session_id,
	                                   final String entryname)
	{
		final LogEvent nameAlreadyBoundEvent = nameAlreadyBoundEvent();
		if (nameAlreadyBoundEvent.test()) nameAlreadyBoundEvent.log(nameAlreadyBoundMessage(session_id,entryname));
		return;
	}

	public final LogEvent contextNotEmptyEvent() {
		return getLogEvent("error");
	}
	/**
	 * Delete refused because the entry still has contents; same fields as deleteMessage.
	 */
	public final LogMessage contextNotEmptyMessage(final String session_id,
	                                               final String entryname)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Entry to be deleted, "
		                                                  + toString(entryname)
		                                                  + ", was not empty for "
		                                                  + toString(session_id)
		                                                  + ".",
		                                                    "The entry was not removed.",
		                                                    "Check the contents of the entry."))
		        .setField("event", "contextNotEmpty")
		        .setField("session-id", session_id)
		        .setField("entryname", entryname));
	}
	/**
	 * Guard, then build.
	 */
	public final void contextNotEmpty(final String session_id,
	                                  final String entryname)
	{
		final LogEvent contextNotEmptyEvent = contextNotEmptyEvent();
		if (contextNotEmptyEvent.test()) contextNotEmptyEvent.log(contextNotEmptyMessage(session_id,entryname));
		return;
	}

	public final LogEvent noResumeEvent() {
		return getLogEvent("error");
	}
	/**
	 * Error counterpart of resumeMessage. It stores the session and emulator session but not the
	 * display toggle.
	 */
	public final LogMessage noResumeMessage(final String session_id,
	                                        final String emulatorsession_id)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to resume "
		                                                  + toString(emulatorsession_id)
		                                                  + " for "
		                                                  + toString(session_id)
		                                                  + ".",
		                                                    "The application could not be resumed.",
		                                                    "Check the emulator session exists."))
		        .setField("event", "noResume")
		        .setField("session-id", session_id)
		        .setField("emulatorsession-id", emulatorsession_id));
	}
	/**
	 * Forwards the session first, then the emulator session.
	 */
	public final void noResume(final String session_id,
	                           final String emulatorsession_id)
	{
		final LogEvent noResumeEvent = noResumeEvent();
		if (noResumeEvent.test()) noResumeEvent.log(noResumeMessage(session_id,emulatorsession_id));
		return;
	}

	public final LogEvent noLaunchEvent() {
		return getLogEvent("error");
	}
	/**
	 * Error counterpart of launchMessage, with the object in a one-element "tfn-name" array and no
	 * toggle.
	 */
	public final LogMessage noLaunchMessage(final String session_id,
	                                        final String tfn_name__object)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to launch "
		                                                  + toString(tfn_name__object)
		                                                  + " for "
		                                                  + toString(session_id)
		                                                  + ".",
		                                                    "The launch has failed.",
		                                                    "Check the launch log files for further details."))
		        .setField("event", "noLaunch")
		        .setField("session-id", session_id)
		        .setField("tfn-name", new String[]{tfn_name__object}));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void noLaunch(final String session_id,
	                           final String tfn_name__object)
	{
		final LogEvent noLaunchEvent = noLaunchEvent();
		if (noLaunchEvent.test()) noLaunchEvent.log(noLaunchMessage(session_id,tfn_name__object));
		return;
	}

	public final LogEvent noClientCapabilitiesEvent() {
		return getLogEvent("error");
	}
	/**
	 * The client supplied no capabilities for a session; the impact says the client state is
	 * unknown.
	 */
	public final LogMessage noClientCapabilitiesMessage(final String session_id) {
		return (getErrorMessage()
		         .setExplanation(getErrorExplanation("No client Capability supplied for "
		                                                   + toString(session_id)
		                                                   + ".",
		                                             "The client state is unknown.",
		                                             "Check the Secure Global Desktop Client logs for errors.  "))
		         .setField("event", "noClientCapabilities")
		         .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void noClientCapabilities(final String session_id) {
		final LogEvent noClientCapabilitiesEvent = noClientCapabilitiesEvent();
		if (noClientCapabilitiesEvent.test()) noClientCapabilitiesEvent.log(noClientCapabilitiesMessage(session_id));
		return;
	}

	public final LogEvent invalidAttributeEvent() {
		return getLogEvent("error");
	}
	/**
	 * The attribute is stored under "attribute" but not put into any of the three explanation
	 * strings, so only the field shows which value was rejected.
	 */
	public final LogMessage invalidAttributeMessage(final Object attribute) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Invalid attribute supplied in request.",
		                                            "The operation will failed.",
		                                            "Check the value of the attribute."))
		        .setField("event", "invalidAttribute")
		        .setField("attribute", attribute));
	}
	/**
	 * Passes the attribute object through; its type decides how setField stores it.
	 */
	public final void invalidAttribute(final Object attribute) {
		final LogEvent invalidAttributeEvent = invalidAttributeEvent();
		if (invalidAttributeEvent.test()) invalidAttributeEvent.log(invalidAttributeMessage(attribute));
		return;
	}

	public final LogEvent maxSessionsEvent() {
		return getLogEvent("error");
	}
	/**
	 * No arguments: the record says only that the unauthenticated-session limit was reached, not
	 * which client hit it.
	 */
	public final LogMessage maxSessionsMessage() {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Maximum number of unauthenticated sessions reached.",
		                                            "The session could not be created.",
		                                            "Check configuration for maxmimum unauthenticated sessions allowed."))
		        .setField("event", "maxSessions"));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void maxSessions() {
		final LogEvent maxSessionsEvent = maxSessionsEvent();
		if (maxSessionsEvent.test()) maxSessionsEvent.log(maxSessionsMessage());
		return;
	}

	/**
	 * Uses the "info" level although it reports a missing role, so it follows the info setting,
	 * not the error one.
	 */
	public final LogEvent noRoleForServerEvent() {
		return getLogEvent("info");
	}
	/**
	 * Built with getMessage and an anonymous toString like the other info records. The sentence
	 * says the default role of secondary is used; this method only records that and chooses no
	 * role itself.
	 */
	public final LogMessage noRoleForServerMessage(final String server_name) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Could not find role of "
		        				+ LogPolicy.toString(server_name)
		        				+ ".  \nUsing default role of secondary.";
		        	}
		        }))
		        .setField("event", "noRoleForServer")
		        .setField("server-name", server_name));
	}
	/**
	 * Guard, then build with the server name.
	 */
	public final void noRoleForServer(final String server_name) {
		final LogEvent noRoleForServerEvent = noRoleForServerEvent();
		if (noRoleForServerEvent.test()) noRoleForServerEvent.log(noRoleForServerMessage(server_name));
		return;
	}

	/**
	 * Also "info" level despite reporting missing data, like noRoleForServerEvent.
	 */
	public final LogEvent noDataForServerEvent() {
		return getLogEvent("info");
	}
	/**
	 * The sentence tells readers that NOT RUNNING is used as the default; the method only records
	 * this, and the server name goes under "server-name".
	 */
	public final LogMessage noDataForServerMessage(final String server_name) {
		return (getMessage()
		        .setExplanation(getExplanation(new Object(){
		        	public String toString() {
		        		return 	  "Could not get information for server "
		        				+ LogPolicy.toString(server_name)
		        				+ ".\nUsing default value of NOT RUNNING.";
		        	}
		        }))
		        .setField("event", "noDataForServer")
		        .setField("server-name", server_name));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void noDataForServer(final String server_name) {
		final LogEvent noDataForServerEvent = noDataForServerEvent();
		if (noDataForServerEvent.test()) noDataForServerEvent.log(noDataForServerMessage(server_name));
		return;
	}

	public final LogEvent webtopSessionListFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * Puts the exception's rendering in the first error string after a newline and stores the
	 * Throwable itself under "java-exception".
	 */
	public final LogMessage webtopSessionListFailedMessage(final Throwable e) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Listing of webtop sessions failed.\n"
		          + toString(e),"Webtop sessions were not fully listed.","Re-try to fully list the webtop sessions."))
		        .setField("event", "webtopSessionListFailed")
		        .setField("java-exception", e));
	}
	/**
	 * Takes just the Throwable; nothing identifies which admin asked for the list.
	 */
	public final void webtopSessionListFailed(final Throwable e) {
		final LogEvent webtopSessionListFailedEvent = webtopSessionListFailedEvent();
		if (webtopSessionListFailedEvent.test()) webtopSessionListFailedEvent.log(webtopSessionListFailedMessage(e));
		return;
	}
	
	public final LogEvent emulatorSessionListFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * Emulator-session twin of webtopSessionListFailedMessage, with the same exception handling.
	 */
	public final LogMessage emulatorSessionListFailedMessage(final Throwable e) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Listing of emulator sessions failed.\n"+toString(e),
		                                            "Emulator sessions were not fully listed.",
		                                            "Re-try to fully list the emulator sessions."))
		        .setField("event", "emulatorSessionListFailed")
		        .setField("java-exception", e));
	}
	/**
	 * Guard, then build.
	 */
	public final void emulatorSessionListFailed(final Throwable e) {
		final LogEvent emulatorSessionListFailedEvent = emulatorSessionListFailedEvent();
		if (emulatorSessionListFailedEvent.test()) emulatorSessionListFailedEvent.log(emulatorSessionListFailedMessage(e));
		return;
	}

	public final LogEvent failedToStartServiceEvent() {
		return getLogEvent("error");
	}
	/**
	 * The service's class name goes under "java-class" and in the sentence before the exception
	 * text; the Throwable is stored under "java-exception".
	 */
	public final LogMessage failedToStartServiceMessage(final String java_class,
	                                                    final Throwable e)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Failed to start SOAP service "+toString(java_class)+".\n"+toString(e),
		                                            "SOAP service is unavailable.",
		                                            "Re-start server to make service available."))
		        .setField("event", "failedToStartService")
		        .setField("java-class", java_class)
		        .setField("java-exception", e));
	}
	/**
	 * Forwards the class name first, then the exception.
	 */
	public final void failedToStartService(final String java_class,
	                                       final Throwable e)
	{
		final LogEvent failedToStartServiceEvent = failedToStartServiceEvent();
		if (failedToStartServiceEvent.test()) failedToStartServiceEvent.log(failedToStartServiceMessage(java_class,e));
		return;
	}

	public final LogEvent failedToGetStatusEvent() {
		return getLogEvent("error");
	}
	/**
	 * Server-status failure keyed by server name under "server-name", the field noRoleForServer
	 * and noDataForServer also use.
	 */
	public final LogMessage failedToGetStatusMessage(final String server_name) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Failed to get the status for server "
		                                                  + toString(server_name)
		                                                  + ".",
		                                                    "Server may not may not be part of the array.",
		                                                    "Check the server is part of the array, and try again."))
		        .setField("event", "failedToGetStatus")
		        .setField("server-name", server_name));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void failedToGetStatus(final String server_name) {
		final LogEvent failedToGetStatusEvent = failedToGetStatusEvent();
		if (failedToGetStatusEvent.test()) failedToGetStatusEvent.log(failedToGetStatusMessage(server_name));
		return;
	}

	public final LogEvent noSkidEvent() {
		return getLogEvent("error");
	}
	/**
	 * The session id is stored only as a field; the three explanation strings are fixed and do not
	 * mention it.
	 */
	public final LogMessage noSkidMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("No SKID authentication available on the connection.",
		                                            "SOAP service is unavailable",
		                                            "Reconnect using a SKID authenticated connection."))
		        .setField("event", "noSkid")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void noSkid(final String session_id) {
		final LogEvent noSkidEvent = noSkidEvent();
		if (noSkidEvent.test()) noSkidEvent.log(noSkidMessage(session_id));
		return;
	}

	public final LogEvent invalidSessionCookieEvent() {
		return getLogEvent("error");
	}
	/**
	 * Bad session cookie on a request, with the session named in the first string and stored under
	 * "session-id".
	 */
	public final LogMessage invalidSessionCookieMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Invalid session cookie supplied for session "
		                                                  + toString(session_id)
		                                                  + ".",
		                                                    "The operation will fail.",
		                                                    "Repeat the request with a valid session cookie."))
		        .setField("event", "invalidSessionCookie")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void invalidSessionCookie(final String session_id) {
		final LogEvent invalidSessionCookieEvent = invalidSessionCookieEvent();
		if (invalidSessionCookieEvent.test()) invalidSessionCookieEvent.log(invalidSessionCookieMessage(session_id));
		return;
	}

	public final LogEvent invalidSessionIdEvent() {
		return getLogEvent("error");
	}
	/**
	 * The rejected id is itself the value logged and stored under "session-id", so the field may
	 * hold an id that names no session.
	 */
	public final LogMessage invalidSessionIdMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Invalid sessionId supplied "
		                                                  + toString(session_id)
		                                                  + ".",
		                                                    "The operation will fail.",
		                                                    "Repeat the request with a valid sessionId."))
		        .setField("event", "invalidSessionId")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void invalidSessionId(final String session_id) {
		final LogEvent invalidSessionIdEvent = invalidSessionIdEvent();
		if (invalidSessionIdEvent.test()) invalidSessionIdEvent.log(invalidSessionIdMessage(session_id));
		return;
	}

	public final LogEvent noCSOFoundEvent() {
		return getLogEvent("error");
	}
	/**
	 * No ClientSessionObject could be found for the session; the remedy text tells users to log
	 * out and retry.
	 */
	public final LogMessage noCSOFoundMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to find a valid ClientSessionObject for "
		                                                  + toString(session_id)
		                                                  + ".",
		                                            "The operation will fail.",
		                                            "Logout of the existing session and try again."))
		        .setField("event", "noCSOFound")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void noCSOFound(final String session_id) {
		final LogEvent noCSOFoundEvent = noCSOFoundEvent();
		if (noCSOFoundEvent.test()) noCSOFoundEvent.log(noCSOFoundMessage(session_id));
		return;
	}

	public final LogEvent noUserAuthEvent() {
		return getLogEvent("error");
	}
	/**
	 * Operation refused because the session is not authenticated; alreadyUserAuthMessage is the
	 * opposite case.
	 */
	public final LogMessage noUserAuthMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The session "
		                                                  + toString(session_id)
		                                                  + " is not authenticated.",
		                                            "The operation will fail.",
		                                            "Provide authentication for the session."))
		        .setField("event", "noUserAuth")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void noUserAuth(final String session_id) {
		final LogEvent noUserAuthEvent = noUserAuthEvent();
		if (noUserAuthEvent.test()) noUserAuthEvent.log(noUserAuthMessage(session_id));
		return;
	}

	public final LogEvent alreadyUserAuthEvent() {
		return getLogEvent("error");
	}
	/**
	 * Authentication refused because the session is already authenticated; the fields match
	 * noUserAuthMessage and only the texts and event name differ.
	 */
	public final LogMessage alreadyUserAuthMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The session "
		                                                  + toString(session_id)
		                                                  + " is already authenticated.",
		                                            "The operation wil fail.",
		                                            "Logout and create a new session for authentication."))
		        .setField("event", "alreadyUserAuth")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void alreadyUserAuth(final String session_id) {
		final LogEvent alreadyUserAuthEvent = alreadyUserAuthEvent();
		if (alreadyUserAuthEvent.test()) alreadyUserAuthEvent.log(alreadyUserAuthMessage(session_id));
		return;
	}

	public final LogEvent noUserContextEvent() {
		return getLogEvent("error");
	}
	/**
	 * Session lacking a user context. The wrapper's local is named noUserEvent, but it holds the
	 * noUserContext event.
	 */
	public final LogMessage noUserContextMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The session "
		                                                  + toString(session_id)
		                                                  + " does not have a valid user context.",
		                                            "The operation will fail.",
		                                            "Logout and restart the session."))
		        .setField("event", "noUserContext")
		        .setField("session-id", session_id));
	}
	/**
	 * The local name echoes the next method, but the value comes from noUserContextEvent, so this
	 * logs under "noUserContext".
	 */
	public final void noUserContext(final String session_id) {
		final LogEvent noUserEvent = noUserContextEvent();
		if (noUserEvent.test()) noUserEvent.log(noUserContextMessage(session_id));
		return;
	}

	public final LogEvent noUserEvent() {
		return getLogEvent("error");
	}
	/**
	 * Session lacking a fully qualified user name; a separate event from noUserContext, with the
	 * same field.
	 */
	public final LogMessage noUserMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The session "
		                                                  + toString(session_id)
		                                                  + " does not have a valid fully qualified username.",
		                                            "The operation will fail.",
		                                            "Logout and restart the session."))
		        .setField("event", "noUser")
		        .setField("session-id", session_id));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void noUser(final String session_id) {
		final LogEvent noUserEvent = noUserEvent();
		if (noUserEvent.test()) noUserEvent.log(noUserMessage(session_id));
		return;
	}

	public final LogEvent noSuperUserEvent() {
		return getLogEvent("error");
	}
	/**
	 * As with noSkid, the session id is only a field; the text states that the server has no super
	 * user.
	 */
	public final LogMessage noSuperUserMessage(final String session_id) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("No super user is defined for this server.",
		                                            "The login attempt will fail.",
		                                            "Add a super user and retry."))
		        .setField("event", "noSuperUser")
		        .setField("session-id", session_id));
	}
	/**
	 * Guard, then build.
	 */
	public final void noSuperUser(final String session_id) {
		final LogEvent noSuperUserEvent = noSuperUserEvent();
		if (noSuperUserEvent.test()) noSuperUserEvent.log(noSuperUserMessage(session_id));
		return;
	}

	public final LogEvent deleteFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * Three inputs: the session, the emulator session it tried to delete, and the exception. The
	 * sentence names the emulator session first, adds the exception after a newline, and stores
	 * all three as fields.
	 */
	public final LogMessage deleteFailedMessage(final String session_id,
	                                            final String emulatorsession_id,
	                                            final Throwable e)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Attempt to delete the emulator session "
		                                                  + toString(emulatorsession_id)
		                                                  + " by " 
		                                                  + toString(session_id)
		                                                  + " failed.\n"
		                                                  + toString(e),
		                                                    "The operation has failed.",
		                                                    "Consult the stack trace for more details"))
		        .setField("event", "deleteFailed")
		        .setField("session-id", session_id)
		        .setField("emulatorsession-id", emulatorsession_id)
		        .setField("java-exception", e));
	}
	/**
	 * Order is session, emulator session, exception, which differs from the order the sentence
	 * prints the two ids.
	 */
	public final void deleteFailed(final String session_id,
	                               final String emulatorsession_id,
	                               final Throwable e)
	{
		final LogEvent deleteFailedEvent = deleteFailedEvent();
		if (deleteFailedEvent.test()) deleteFailedEvent.log(deleteFailedMessage(session_id,emulatorsession_id,e));
		return;
	}

	public final LogEvent suspendFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * Suspend twin of deleteFailedMessage, with the same fields and layout. It is the error side
	 * of suspendEmulatorSessionMessage.
	 */
	public final LogMessage suspendFailedMessage(final String session_id,
	                                             final String emulatorsession_id,
	                                             final Throwable e)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Attempt to suspend the emulator session "
		                                                  + toString(emulatorsession_id)
		                                                  + " by " 
		                                                  + toString(session_id)
		                                                  + " failed.\n"
		                                                  + toString(e),
		                                                    "The operation has failed.",
		                                                    "Consult the stack trace for more details"))
		        .setField("event", "suspendFailed")
		        .setField("session-id", session_id)
		        .setField("emulatorsession-id", emulatorsession_id)
		        .setField("java-exception", e));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void suspendFailed(final String session_id,
	                                final String emulatorsession_id,
	                                final Throwable e)
	{
		final LogEvent suspendFailedEvent = suspendFailedEvent();
		if (suspendFailedEvent.test()) suspendFailedEvent.log(suspendFailedMessage(session_id,emulatorsession_id,e));
		return;
	}

	public final LogEvent noClientPrinterEvent() {
		return getLogEvent("error");
	}
	public final LogMessage noClientPrinterMessage(final String session_id,
	                                               final String[] object_array)
	{
		// The unprinted job ids go under "object-array" and are listed after a newline; the first
		// line carries no full stop after the session id.
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("No client printer configured for "
		                                                  + toString(session_id)
		                                                  + "\nUnable to print jobs : "
		                                                  + toString(object_array),
		                                                    "The operation has failed.",
		                                                    "Configure a client printer and retry."))
		        .setField("event", "noClientPrinter")
		        .setField("session-id", session_id)
		        .setField("object-array", object_array));
	}
	/**
	 * Forwards the session id and job array.
	 */
	public final void noClientPrinter(final String session_id,
	                                  final String[] object_array)
	{
		final LogEvent noClientPrinterEvent = noClientPrinterEvent();
		if (noClientPrinterEvent.test()) noClientPrinterEvent.log(noClientPrinterMessage(session_id,object_array));
		return;
	}

	public final LogEvent queuePausedEvent() {
		return getLogEvent("error");
	}
	public final LogMessage queuePausedMessage(final String session_id,
	                                           final String[] object_array)
	{
		// Same fields as noClientPrinterMessage; the text blames a paused queue instead.
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The print queue is paused for "
		                                                  + toString(session_id)
		                                                  + ".\nUnable to print jobs : "
		                                                  + toString(object_array),
		                                                    "The operation has failed.  ",
		                                                    "Resume the print queue and retry."))
		        .setField("event", "queuePaused")
		        .setField("session-id", session_id)
		        .setField("object-array", object_array));
	}
	/**
	 * Guard, then build.
	 */
	public final void queuePaused(final String session_id,
	                              final String[] object_array)
	{
		final LogEvent queuePausedEvent = queuePausedEvent();
		if (queuePausedEvent.test()) queuePausedEvent.log(queuePausedMessage(session_id,object_array));
		return;
	}

	public final LogEvent notPrivilegedPeerEvent() {
		return getLogEvent("error");
	}
	/**
	 * The peer's address and port are stored as the InetAddress and the Integer themselves under
	 * "ip-address" and "ip-port", and both are rendered in a sentence that breaks after "does
	 * not".
	 */
	public final LogMessage notPrivilegedPeerMessage(final InetAddress address,
	                                                 final Integer ip_port)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("The connection from port "
		                                                  + toString(ip_port)
		                                                  + " on "
		                                                  + toString(address)
		                                                  + " does not\n"
		                                                  + "have the privileges to run the command line operation.",
		                                                    "The operation has failed.",
		                                                    "Run the command as super user on a server in the array."))
		        .setField("event", "notPrivilegedPeer")
		        .setField("ip-address", address)
		        .setField("ip-port", ip_port));
	}
	/**
	 * The Integer form holds the test() guard; the int overload boxes and comes here.
	 */
	public final void notPrivilegedPeer(final InetAddress address,
	                                    final Integer ip_port)
	{
		final LogEvent notPrivilegedPeerEvent = notPrivilegedPeerEvent();
		if (notPrivilegedPeerEvent.test()) notPrivilegedPeerEvent.log(notPrivilegedPeerMessage(address,ip_port));
		return;
	}
	/**
	 * Boxes the port: notPrivilegedPeerMessage(a, 8080) delegates with Integer.valueOf(8080),
	 * giving the same record as the Integer form.
	 */
	public final LogMessage notPrivilegedPeerMessage(final InetAddress address,
	                                                 final int ip_port)
	{
		return notPrivilegedPeerMessage(address,Integer.valueOf(ip_port));
	}
	/**
	 * Boxes and delegates, so the guard is evaluated only once, in the Integer form.
	 */
	public final void notPrivilegedPeer(final InetAddress address,
	                                    final int ip_port)
	{
		notPrivilegedPeer(address,Integer.valueOf(ip_port));
		return;
	}

	public final LogEvent localXServerNotAvailableEvent() {
		return getLogEvent("error");
	}
	/**
	 * Keyed by user rather than session: the user goes under "user" and the object into a
	 * one-element "tfn-name" array. The impact text says the launch falls back to its remote host.
	 */
	public final LogMessage localXServerNotAvailableMessage(final String user,
	                                                        final String tfn_name__object)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Local X-Server is not available to launch "
		                                                  + toString(tfn_name__object)
		                                                  + " \nfor "
		                                                  + toString(user)
		                                                  + ". ",
		                                                    "The launch will default to its remote host. The launch may fail.",
		                                                    "Enable the local X-Server."))
		        .setField("event", "localXServerNotAvailable")
		        .setField("user", user)
		        .setField("tfn-name", new String[]{tfn_name__object}));
	}
	/**
	 * Order is user first, then object; the sentence prints the object first.
	 */
	public final void localXServerNotAvailable(final String user,
	                                           final String tfn_name__object)
	{
		final LogEvent localXServerNotAvailableEvent = localXServerNotAvailableEvent();
		if (localXServerNotAvailableEvent.test()) localXServerNotAvailableEvent.log(localXServerNotAvailableMessage(user,tfn_name__object));
		return;
	}

	public final LogEvent forwardFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * The request could not be forwarded to a peer server, named under "server-name".
	 */
	public final LogMessage forwardFailedMessage(final String server_name) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to forward request to the peer "
		                                                  + toString(server_name)
		                                                  + ".",
		                                                    "The operation has failed.",
		                                                    "Confirm that the peer server is available to accept requests."))
		        .setField("event", "forwardFailed")
		        .setField("server-name", server_name));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void forwardFailed(final String server_name) {
		final LogEvent forwardFailedEvent = forwardFailedEvent();
		if (forwardFailedEvent.test()) forwardFailedEvent.log(forwardFailedMessage(server_name));
		return;
	}

	public final LogEvent noUserContentPolicyEvent() {
		return getLogEvent("error");
	}
	/**
	 * The object is stored as a one-element "tfn-name" array with the exception; the impact string
	 * says the object's sgdusercontentpolicy value is left out of the value being generated.
	 */
	public final LogMessage noUserContentPolicyMessage(final String tfn_name__object,
	                                                   final Throwable e)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to get an sgdusercontentpolicy value for object\n"
		                                                  + toString(tfn_name__object)
		                                                  + ".\n"
		                                                  + toString(e),
		                                                    "This object's sgdusercontentpolicy value will be omitted from the value\n" +
		                                                    "being generated.",
		                                                    "Confirm that the value of sgdusercontentpolicy is valid for this object."))
		        .setField("event", "noUserContentPolicy")
		        .setField("tfn-name", new String[]{tfn_name__object})
		        .setField("java-exception", e));
	}
	/**
	 * Forwards the object name and exception.
	 */
	public final void noUserContentPolicy(final String tfn_name__object,
	                                      final Throwable e)
	{
		final LogEvent noUserContentPolicyEvent = noUserContentPolicyEvent();
		if (noUserContentPolicyEvent.test()) noUserContentPolicyEvent.log(noUserContentPolicyMessage(tfn_name__object,e));
		return;
	}

	public final LogEvent generateUserContentPolicyFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * Session-wide failure to generate the content policy. Only the exception is recorded, so no
	 * session or object id appears.
	 */
	public final LogMessage generateUserContentPolicyFailedMessage(final Throwable e) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation(
		                  "Unable to generate the sgdusercontentpolicy attribute for this session.\n"+toString(e),
		                  "No user content policy was generated for this session.  The user will not be\n"+
		                  "presented with a customised webtop.",
		                  "Confirm that the objects in this user's hierarchy have valid\n"+
		                  "sgdusercontentpolicy values"))
		        .setField("event", "generateUserContentPolicyFailed")
		        .setField("java-exception", e));
	}
	/**
	 * Same guard as the others, split across lines.
	 */
	public final void generateUserContentPolicyFailed(final Throwable e) {
		final LogEvent generateUserContentPolicyFailedEvent =
		  generateUserContentPolicyFailedEvent();
		if (generateUserContentPolicyFailedEvent.test())
		  generateUserContentPolicyFailedEvent.log(generateUserContentPolicyFailedMessage(e));
		return;
	}

	public final LogEvent webtopContentErrorEvent() {
		return getLogEvent("error");
	}
	/**
	 * The object goes in a one-element "tfn-name" array and the exception under "java-exception";
	 * the text warns that launches of that object may fail.
	 */
	public final LogMessage webtopContentErrorMessage(final String tfn_name__object,
	                                                  final Throwable e)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Error whilst listing the webtop attributes for the object\n"
		                                                  + toString(tfn_name__object)
		                                                  + ". \n"
		                                                  + toString(e),
		                                                    "Launches of the object may fail.",
		                                                    "Check the object's configuration."))
		        .setField("event", "webtopContentError")
		        .setField("tfn-name", new String[]{tfn_name__object})
		        .setField("java-exception", e));
	}
	/**
	 * Forwards the object name and exception.
	 */
	public final void webtopContentError(final String tfn_name__object,
	                                     final Throwable e)
	{
		final LogEvent webtopContentErrorEvent = webtopContentErrorEvent();
		if (webtopContentErrorEvent.test()) webtopContentErrorEvent.log(webtopContentErrorMessage(tfn_name__object,e));
		return;
	}

	public final LogEvent failedToReadJNLPTemplateEvent() {
		return getLogEvent("error");
	}
	/**
	 * JNLP template read failure, with the exception appended to the first string after a newline.
	 */
	public final LogMessage failedToReadJNLPTemplateMessage(final Throwable e) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to read JNLP Template file.\n"+toString(e),
		                                            "Users will be unable to start clients via Java Webstart.",
		                                            "If the problem persists contact Support."))
		        .setField("event", "failedToReadJNLPTemplate")
		        .setField("java-exception", e));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void failedToReadJNLPTemplate(final Throwable e) {
		final LogEvent failedToReadJNLPTemplateEvent = failedToReadJNLPTemplateEvent();
		if (failedToReadJNLPTemplateEvent.test()) failedToReadJNLPTemplateEvent.log(failedToReadJNLPTemplateMessage(e));
		return;
	}

	public final LogEvent failedToLocateJNLPTemplateEvent() {
		return getLogEvent("error");
	}
	/**
	 * JNLP template file not found; the file name is printed after a newline and stored under
	 * "filename".
	 */
	public final LogMessage failedToLocateJNLPTemplateMessage(final String filename) {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to find JNLP Template file:\n"+toString(filename),
		                                            "Users will be unable to start clients via Java Webstart.",
		                                            "If the problem persists contact Support."))
		        .setField("event", "failedToLocateJNLPTemplate")
		        .setField("filename", filename));
	}
	/**
	 * Guard, then build.
	 */
	public final void failedToLocateJNLPTemplate(final String filename) {
		final LogEvent failedToLocateJNLPTemplateEvent = failedToLocateJNLPTemplateEvent();
		if (failedToLocateJNLPTemplateEvent.test()) failedToLocateJNLPTemplateEvent.log(failedToLocateJNLPTemplateMessage(filename));
		return;
	}

	public final LogEvent sessionCountInvalidEvent() {
		return getLogEvent("error");
	}
	/**
	 * No arguments: the record does not show which count was invalid, only that auto resume will
	 * not happen.
	 */
	public final LogMessage sessionCountInvalidMessage() {
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Invalid active/inactive session count supplied.",
		                                            "Applications will not be automatically resumed after \na reconnection.",
		                                            "Users must resume the applications manually."))
		        .setField("event", "sessionCountInvalid"));
	}
	/**
	 * Guarded wrapper.
	 */
	public final void sessionCountInvalid() {
		final LogEvent sessionCountInvalidEvent = sessionCountInvalidEvent();
		if (sessionCountInvalidEvent.test()) sessionCountInvalidEvent.log(sessionCountInvalidMessage());
		return;
	}

	public final LogEvent autoResumeFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * The session id appears between commas in the first string and is stored with the exception.
	 * resumeFailedMessage is the same shape for a resume that was not automatic.
	 */
	public final LogMessage autoResumeFailedMessage(final String session_id,
	                                                final Throwable e)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to auto resume, "+toString(session_id)+" after reconnection.\n"+
		                                            toString(e),
		                                            "The application will not be automatically resumed after\n"+
		                                            "a reconnection.",
		                                            "Users must resume the application manually."))
		        .setField("event", "autoResumeFailed")
		        .setField("session-id",session_id)
		        .setField("java-exception", e));
	}
	/**
	 * Forwards the session id and exception.
	 */
	public final void autoResumeFailed(final String session_id,
	                                   final Throwable e)
	{
		final LogEvent autoResumeFailedEvent = autoResumeFailedEvent();
		if (autoResumeFailedEvent.test()) autoResumeFailedEvent.log(autoResumeFailedMessage(session_id,e));
		return;
	}

	public final LogEvent resumeFailedEvent() {
		return getLogEvent("error");
	}
	/**
	 * Same fields as autoResumeFailedMessage, and its first sentence also reads "after
	 * reconnection"; it differs in the impact text and the event name.
	 */
	public final LogMessage resumeFailedMessage(final String session_id,
	                                            final Throwable e)
	{
		return (getErrorMessage()
		        .setExplanation(getErrorExplanation("Unable to resume, "+toString(session_id)+" after reconnection.\n"+toString(e),
		                                            "The application will not be resumed.",
		                                            "Users must resume the application manually."))
		        .setField("event", "resumeFailed")
		        .setField("session-id",session_id)
		        .setField("java-exception", e));
	}
	/**
	 * Guard, then build, like every wrapper in the policy.
	 */
	public final void resumeFailed(final String session_id,
	                               final Throwable e)
	{
		final LogEvent resumeFailedEvent = resumeFailedEvent();
		if (resumeFailedEvent.test()) resumeFailedEvent.log(resumeFailedMessage(session_id,e));
		return;
	}
}

package com.jalnotor.tta.server.websocket;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * Log policy class for package com.jalnotor.tta.server.websocket.
 */
public class WebsocketEventsLogPolicy extends LogPolicy
{
   /** The shared instance of this policy. */
   public static final WebsocketEventsLogPolicy POLICY = new WebsocketEventsLogPolicy();

   /** The log category for this resource. */
   public static final String CATEGORY = "server/websocketevents";

   /**
    * Private so POLICY stays the only instance; the category is "server/websocketevents".
    */
   private WebsocketEventsLogPolicy() {
      super(CATEGORY);
   }


   /** "moreinfo" LogEvent: InfoEvent. "A successful dispatch of a websocket event." */
   public final LogEvent dispatchEventEvent() {
      // Successful dispatch, add and remove use the "moreinfo" level, so they are logged only at
      // that extra detail.
      return getLogEvent("moreinfo");
   }

   /** "moreinfo" LogMessage: LogMessage. "A message for the "dispatchEvent" event.
      Dispatching event {eventname} for {sessionId}." */
   public final LogMessage dispatchEventMessage(final String session_id, final String eventname) {
      return getMessage()
           .setExplanation(getExplanation(new Object() {
                // The explanation text is built only when the message is rendered.
                public String toString() {
                    StringBuilder explanation = new StringBuilder();

                    explanation.append("Dispatching event ");
                    explanation.append(LogPolicy.toString(eventname));
                    explanation.append(" for ");
                    explanation.append(LogPolicy.toString(session_id));
                    explanation.append(".");
                    return explanation.toString();
                }
            }))
           .setField("event", "dispatchEvent")
           .setField("session-id", session_id)
           .setField("eventname", eventname);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void dispatchEvent(final String session_id, final String eventname) {
      LogEvent event = dispatchEventEvent();
      // test() is checked first so the message is built only when the event will be logged.
      if (event.test()) {
         event.log(dispatchEventMessage(session_id, eventname));
      }
   }

   /** "moreinfo" LogEvent: InfoEvent. "The event used when a connection to the client has been established." */
   public final LogEvent addedConnectionEvent() {
      return getLogEvent("moreinfo");
   }

   /** "moreinfo" LogMessage: LogMessage. "A message for the "addedConnection" event.
      Added a connection for {sessionId}." */
   public final LogMessage addedConnectionMessage(final String session_id) {
      return getMessage()
           .setExplanation(getExplanation(new Object() {
                public String toString() {
                    StringBuilder explanation = new StringBuilder();

                    explanation.append("Added a connection for ");
                    explanation.append(LogPolicy.toString(session_id));
                    explanation.append(".");
                    return explanation.toString();
                }
            }))
           .setField("event", "addedConnection")
           .setField("session-id", session_id);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void addedConnection(final String session_id) {
      LogEvent event = addedConnectionEvent();
      if (event.test()) {
         event.log(addedConnectionMessage(session_id));
      }
   }

   /** "moreinfo" LogEvent: InfoEvent. "The event that a connection to the client no longer exists." */
   public final LogEvent removedConnectionEvent() {
      return getLogEvent("moreinfo");
   }

   /** "moreinfo" LogMessage: LogMessage. "A message for the "removedConnection" event.
      Removed a connection for {sessionId}." */
   public final LogMessage removedConnectionMessage(final String session_id) {
      return getMessage()
           .setExplanation(getExplanation(new Object() {
                public String toString() {
                    StringBuilder explanation = new StringBuilder();

                    explanation.append("Removed a connection for ");
                    explanation.append(LogPolicy.toString(session_id));
                    explanation.append(".");
                    return explanation.toString();
                }
            }))
           .setField("event", "removedConnection")
           .setField("session-id", session_id);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void removedConnection(final String session_id) {
      LogEvent event = removedConnectionEvent();
      if (event.test()) {
         event.log(removedConnectionMessage(session_id));
      }
   }

   /** "error" LogEvent: ErrorEvent. "An error event that indicates that the websocket failed to deliver the message to the client." */
   public final LogEvent dispatchErrorEvent() {
      return getLogEvent("error");
   }

   /** "error" LogMessage: LogMessage.
      Error dispatching websocket event {eventname} to {sessionId}.
      {exception} */
   public final LogMessage dispatchErrorMessage(final String session_id, final String eventname, final Throwable e) {
      // The exception is written into the text and also attached as the "java-exception" field.
      return getErrorMessage()
           .setExplanation(getErrorExplanation("Error dispatching websocket event " + LogPolicy.toString(eventname)
                   + " to " + LogPolicy.toString(session_id) + ".\n" + LogPolicy.toString(e) + " ",
                   "The event will not be delivered.",
                   "Other events should continue to function."))
           .setField("event", "dispatchError")
           .setField("session-id", session_id)
           .setField("eventname", eventname)
           .setField("java-exception", e);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void dispatchError(final String session_id, final String eventname, final Throwable e) {
      LogEvent event = dispatchErrorEvent();
      if (event.test()) {
         event.log(dispatchErrorMessage(session_id, eventname, e));
      }
   }

   /** "error" LogEvent: ErrorEvent. "An error event that indicates that a websocket component tried to dispatch an illegal event." */
   public final LogEvent invalidWebsocketEventEvent() {
      return getLogEvent("error");
   }

   /** "error" LogMessage: LogMessage.
      Unsupported websocket event {eventname} for {sessionId}.  */
   public final LogMessage invalidWebsocketEventMessage(final String session_id, final String eventname) {
      return getErrorMessage()
           .setExplanation(getErrorExplanation("Unsupported websocket event " + LogPolicy.toString(eventname) + " for "
                   + LogPolicy.toString(session_id) + ".",
                   "The event will not be delivered.",
                   "Other events should continue to function."))
           .setField("event", "invalidWebsocketEvent")
           .setField("session-id", session_id)
           .setField("eventname", eventname);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void invalidWebsocketEvent(final String session_id, final String eventname) {
      LogEvent event = invalidWebsocketEventEvent();
      if (event.test()) {
         event.log(invalidWebsocketEventMessage(session_id, eventname));
      }
   }

   /** "error" LogEvent: ErrorEvent. "An error event that indicates that the client has supplied an invalid token." */
   public final LogEvent invalidTokenEvent() {
      return getLogEvent("error");
   }

   /** "error" LogMessage: LogMessage.
      Invalid websocket token : {token}.  */
   public final LogMessage invalidTokenMessage(final String soap_connection_id) {
      // Although the parameter is called soap_connection_id, callers pass the token, and it lands
      // in the "soap-connection-id" field.
      return getErrorMessage()
           .setExplanation(getErrorExplanation("Invalid websocket token : " + LogPolicy.toString(soap_connection_id) + ".",
                   "The websocket connection will be rejected.",
                   "No websocket events will be sent on this connection."))
           .setField("event", "invalidToken")
           .setField("soap-connection-id", soap_connection_id);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void invalidToken(final String soap_connection_id) {
      LogEvent event = invalidTokenEvent();
      if (event.test()) {
         event.log(invalidTokenMessage(soap_connection_id));
      }
   }

   /** "error" LogEvent: ErrorEvent. "Error code indicating that a websocket connection failed because the token has expired." */
   public final LogEvent expiredTokenEvent() {
      return getLogEvent("error");
   }

   /** "error" LogMessage: LogMessage.
      Expired websocket token : {token}.  */
   public final LogMessage expiredTokenMessage(final String soap_connection_id) {
      // Called with the consumed token once its age has reached tokenTimeout.
      return getErrorMessage()
           .setExplanation(getErrorExplanation("Expired websocket token : " + LogPolicy.toString(soap_connection_id) + ".",
                   "The websocket connection will be rejected.",
                   "No websocket events will be sent on this connection."))
           .setField("event", "expiredToken")
           .setField("soap-connection-id", soap_connection_id);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void expiredToken(final String soap_connection_id) {
      LogEvent event = expiredTokenEvent();
      if (event.test()) {
         event.log(expiredTokenMessage(soap_connection_id));
      }
   }

   /** "error" LogEvent: ErrorEvent. "An error event that indicates that the clean-up task has failed." */
   public final LogEvent cleanerFailedEvent() {
      return getLogEvent("error");
   }

   /** "error" LogMessage: LogMessage.
      Token cleaner failed.
      {exception}.  */
   public final LogMessage cleanerFailedMessage(final Throwable e) {
      // The text says the cleaner keeps running, which is true because run() catches the
      // exception.
      return getErrorMessage()
           .setExplanation(getErrorExplanation("Token cleaner failed." + "\n" + LogPolicy.toString(e) + ".",
                   "Expired tokens may not be removed. ",
                   "The token cleaner will continue to run."))
           .setField("event", "cleanerFailed")
           .setField("java-exception", e);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void cleanerFailed(final Throwable e) {
      LogEvent event = cleanerFailedEvent();
      if (event.test()) {
         event.log(cleanerFailedMessage(e));
      }
   }

   /** "error" LogEvent: ErrorEvent. "An error event that indicates that an IO error has occurred when trying to close a client connection." */
   public final LogEvent ioErrorOnCloseEvent() {
      return getLogEvent("error");
   }

   /** "error" LogMessage: LogMessage.
      Failed to close the client connection.
      {exception}.  */
   public final LogMessage ioErrorOnCloseMessage(final Throwable e) {
      return getErrorMessage()
           .setExplanation(getErrorExplanation("Failed to close the client connection." + "\n" + LogPolicy.toString(e)
                   + ".",
                   "The connection may remain open. ",
                   "Other events should continue to function."))
           .setField("event", "ioErrorOnClose")
           .setField("java-exception", e);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void ioErrorOnClose(final Throwable e) {
      LogEvent event = ioErrorOnCloseEvent();
      if (event.test()) {
         event.log(ioErrorOnCloseMessage(e));
      }
   }

   /** "error" LogEvent: ErrorEvent. "An error event that indicates that the sessionId could not be extracted from the websocketId." */
   public final LogEvent failedParseIdEvent() {
      return getLogEvent("error");
   }

   /** "error" LogMessage: LogMessage.
      Failed to extract the sessionId from the websocketId.
      {token}.  */
   public final LogMessage failedParseIdMessage(final String soap_connection_id) {
      // Logged when an id has no ":" separator and the whole id is used as the session key.
      return getErrorMessage()
           .setExplanation(getErrorExplanation("Failed to extract the sessionId from the websocketId." + "\n"
                   + LogPolicy.toString(soap_connection_id) + ".",
                   "The websocket connection is not mapped to a webtop session.",
                   "Other websockets should continue to function."))
           .setField("event", "failedParseId")
           .setField("soap-connection-id", soap_connection_id);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void failedParseId(final String soap_connection_id) {
      LogEvent event = failedParseIdEvent();
      if (event.test()) {
         event.log(failedParseIdMessage(soap_connection_id));
      }
   }
}

package com.jalnotor.tta.server.wsv;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 *  The WSV server log policy
 */
public class WSVLogPolicy extends LogPolicy {

    /**
     *  Routing category name
     */
    public static final String CATEGORY = "server/wsv";

    /**
     *  WSV log policy
     */
    public static final WSVLogPolicy POLICY = new WSVLogPolicy();

    /**
     * Private so POLICY is the only instance.
     */
    private WSVLogPolicy() {
        super(CATEGORY);
    }

    //#############################################################################
    // Update methods
    //#############################################################################

    //--- Dispatch EVENT event ----------------------------------------------------

    /**
     * Returns log event for dispatchEvent method.
     * @return the log event.
     */
    public final LogEvent dispatchEventEvent() {
        // Dispatches are logged at "moreinfo" level; every other event here uses "error".
        return getLogEvent("moreinfo");
    }

    /**
     * Returns log message for dispatchEvent method.
     * @return the log message.
     */
    public final LogMessage dispatchEventMessage( final String session_id, final String eventname) {
        return getMessage()
            .setExplanation(getExplanation(new Object() {
                @Override
                public String toString() {
                    return "Dispatching event " + LogPolicy.toString(eventname) + " for " + LogPolicy.toString(session_id)+'.';
                }
            }))
            .setField("event", "dispatchEvent")
            .setField("session-id", session_id)
            .setField("eventname", eventname);
    }

    /**
     * Dispatch WSV event.
     * @param    session_id  session id
     * @param    eventname   name of event
     */
    public final void dispatchEvent(String session_id, String eventname) {
        LogEvent event = dispatchEventEvent();
        // The test call avoids building the message when the level is disabled; each public log
        // method follows this pattern.
        if (event.test())
            event.log(dispatchEventMessage(session_id, eventname));
    }

    //--- Dispatch ALL ERROR event ----------------------------------------------------

    /**
     * Returns log event for dispatchAllError method.
     * @return the log event.
     */
    public final LogEvent dispatchAllErrorEvent() {
        return getLogEvent("error");
    }

    /**
     * Returns log message for dispatchAllError method.
     * @return the log message.
     */
    public final LogMessage dispatchAllErrorMessage(Throwable e) {
        // Carries no event name, since a broadcast failure covers a single connection among many.
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Error dispatching webserver event.\n" + LogPolicy.toString(e) + ' ',
                "The event will not be delivered.",
                "Other events should continue to function."
            ))
            .setField("event", "dispatchAllError")
            .setField("java-exception", e);
    }

    /**
     * Dispatch WSV all error.
     * @param    e  exception
     */
    public final void dispatchAllError(Throwable e) {
        LogEvent event = dispatchAllErrorEvent();
        if (event.test())
            event.log(dispatchAllErrorMessage(e));
    }

    //--- Argument ERROR event ----------------------------------------------------

    /**
     * Returns log event for argumentError method.
     * @return the log event.
     */
    public final LogEvent argumentErrorEvent() {
        return getLogEvent("error");
    }

    /**
     * Returns log message for argumentError method.
     * @return the log message.
     */
    public final LogMessage argumentErrorMessage(String eventname, Throwable e) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Error adding data to the webserver event, "+LogPolicy.toString(eventname)+".\n" + LogPolicy.toString(e) + ' ',
                "The event will not contain the data.",
                "Other events should continue to function."
            ))
            .setField("event", "argumentError")
            .setField("eventname", eventname)
            .setField("java-exception", e);
    }

    /**
     * WSV Argument error
     * @param    eventname   name of the event
     * @param    e           exception
     */
    public final void argumentError(String eventname, Throwable e) {
        LogEvent event = argumentErrorEvent();
        if (event.test())
            event.log(argumentErrorMessage(eventname, e));
    }

    //--- Invalid WSV EVENT event ----------------------------------------------------

    /**
     * Returns log event for invalidWSVEvent method.
     * @return the log event.
     */
    public final LogEvent invalidWSVEventEvent() {
        return getLogEvent("error");
    }

    /**
     * Returns log message for invalidWSVEvent method.
     * @return the log message.
     */
    public final LogMessage invalidWSVEventMessage(String session_id, String eventname) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Unsupported webserver event " + LogPolicy.toString(eventname) + " for " + LogPolicy.toString(session_id)+'.',
                "The event will not be delivered.",
                "Other events should continue to function."
            ))
            .setField("event", "invalidWSVEvent")
            .setField("session-id", session_id)
            .setField("eventname", eventname);
    }

    /**
     * Invalid WSV event
     * @param    session_id  session id
     * @param    eventname    name of event
     */
    public final void invalidWSVEvent(String session_id, String eventname) {
        LogEvent event = invalidWSVEventEvent();
        if (event.test())
            event.log(invalidWSVEventMessage(session_id, eventname));
    }
    
    //--- Dispatch ERROR event ----------------------------------------------------

    /**
     * Returns log event for dispatchError method.
     * @return the log event.
     */
    public final LogEvent dispatchErrorEvent() {
        return getLogEvent("error");
    }

    /**
     * Returns log message for dispatchError method.
     * @return the log message.
     */
    public final LogMessage dispatchErrorMessage(String eventname, Throwable e) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Error dispatching webserver event, "+LogPolicy.toString(eventname)+".\n" + LogPolicy.toString(e) + ' ',
                "The event will not be delivered.",
                "Other events should continue to function."
            ))
            .setField("event", "dispatchError")
            .setField("eventname", eventname)
            .setField("java-exception", e);
    }

    /**
     * Dispatch error
     * @param    eventname   name of event
     * @param    e           exception
     */
    public final void dispatchError(String eventname, Throwable e) {
        LogEvent event = dispatchErrorEvent();
        if (event.test())
            event.log(dispatchErrorMessage(eventname, e));
    }
 
}

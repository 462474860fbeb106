/*
 * Defines the log events of the XML server layer on one shared instance under the category
 * server/xml. Each event has three methods. One returns its LogEvent at a fixed level, and one
 * builds the LogMessage with an explanation and named fields. The third tests the event and builds
 * and logs the message only when the test passes. The two close events log at moreinfo and every
 * other event at error.
 */
package com.jalnotor.tta.server.server.xml;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

public class XMLLogPolicy extends LogPolicy {
    /**
     * The only instance, since the constructor is private; callers across the package use it as
     * XMLLogPolicy.POLICY.
     */
    public static final XMLLogPolicy POLICY = new XMLLogPolicy();
    /**
     * Handed to the LogPolicy constructor by the private constructor below.
     */
    public static final String CATEGORY = "server/xml";

    private XMLLogPolicy() { super(CATEGORY); }

    // ----- CloseConnection -----

    public final LogEvent closeConnectionEvent() {
        // Uses the moreinfo level, as the other close event does, rather than error.
        return getLogEvent("moreinfo");
    }

    /**
     * The id is recorded both in the explanation text and as the soap-connection-id field, using
     * that key name as it stands.
     */
    public final LogMessage closeConnectionMessage(final String soap_connection_id) {
        return getMessage()
                .setExplanation(getExplanation(new Object() { public String toString() {
                    // Runs only when the anonymous object's toString is called, so the
                    // concatenation is deferred until the explanation is turned into text.
                    return "XML connection closed : " + LogPolicy.toString(soap_connection_id) + ". ";
                }}))
                .setField("event", "closeConnection")
                .setField("soap-connection-id", soap_connection_id);
    }

    /**
     * Called from XMLEnvelopeConnect.close with the id that init assigned.
     */
    public final void closeConnection(String soap_connection_id) {
        LogEvent E = closeConnectionEvent();
        if(E.test()) E.log(closeConnectionMessage(soap_connection_id));
    }

    // ----- CloseUnInitConnection -----

    public final LogEvent closeUnInitConnectionEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Carries only the event field, since no id exists before init.
     */
    public final LogMessage closeUnInitConnectionMessage() {
        return getMessage()
                .setExplanation(getExplanation(new Object() { public String toString() {
                    return "Uninitialised XML connection closed. ";
                }}))
                .setField("event", "closeUnInitConnection");
    }

    /**
     * Called from XMLEnvelopeConnect.close when no connection id was ever set.
     */
    public final void closeUnInitConnection() {
        LogEvent E = closeUnInitConnectionEvent();
        if(E.test()) E.log(closeUnInitConnectionMessage());
    }

    // ----- InvalidMagic -----

    public final LogEvent invalidMagicEvent() {
        return getLogEvent("error");
    }

    /**
     * Unlike the close messages, error messages pass three plain strings to getErrorExplanation:
     * what went wrong, what happens to this message, and the effect on other messages.
     */
    public final LogMessage invalidMagicMessage(final String keyword) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                        "Error reading XML data.\n" +
                                "Expected 'XML ', got '" + LogPolicy.toString(keyword) + "'",
                        "The XML message will not be processed.",
                        "Other messages should continue to function."))
                .setField("event", "invalidMagic")
                .setField("keyword", keyword);
    }

    /**
     * Called by XMLMessageConnect.read with the four magic bytes decoded as a string, just before
     * it throws an IOException.
     */
    public final void invalidMagic(String keyword) {
        LogEvent E = invalidMagicEvent();
        if(E.test())
            E.log(invalidMagicMessage(keyword));
    }

    // ----- InvalidLength -----

    public final LogEvent invalidLengthEvent() {
        return getLogEvent("error");
    }

    /**
     * The keyword is the whole header text read, brackets included, for example "<4x>".
     */
    public final LogMessage invalidLengthMessage(final String keyword) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                        "Error reading XML data.\n" +
                                "Expected a length, got " + LogPolicy.toString(keyword) + ".",
                        "The XML message will not be processed.",
                        "Other messages should continue to function."))
                .setField("event", "invalidLength")
                .setField("keyword", keyword);
    }

    /**
     * Called from XMLMessageConnect.read when the length header fails the digits-in-brackets
     * pattern.
     */
    public final void invalidLength(String keyword) {
        LogEvent E = invalidLengthEvent();
        if(E.test())
            E.log(invalidLengthMessage(keyword));
    }

    // ----- MissingType -----

    public final LogEvent missingTypeEvent() {
        return getLogEvent("error");
    }

    /**
     * Has no fields beyond the event name, as there is no value to report.
     */
    public final LogMessage missingTypeMessage() {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                        "Error reading XML data.\n" +
                                "Type data missing from the message.",
                        "The XML message will not be processed.",
                        "Other messages should continue to function."))
                .setField("event", "missingType");
    }

    /**
     * Called by XMLCalcTask when parsing left the type null, for example when the request element
     * has no type attribute.
     */
    public final void missingType() {
        LogEvent E = missingTypeEvent();
        if(E.test())
            E.log(missingTypeMessage());
    }

    // ----- InvalidType -----

    public final LogEvent invalidTypeEvent() {
        return getLogEvent("error");
    }

    /**
     * The keyword is the type attribute value that matched neither init nor keepalive.
     */
    public final LogMessage invalidTypeMessage(final String keyword) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                        "Error reading XML data.\n" +
                                "Invalid type supplied : " + LogPolicy.toString(keyword) + ".",
                        "The XML message will not be processed.",
                        "Other messages should continue to function."))
                .setField("event", "invalidType")
                .setField("keyword", keyword);
    }

    public final void invalidType(String keyword) {
        LogEvent E = invalidTypeEvent();
        if(E.test())
            E.log(invalidTypeMessage(keyword));
    }

    // ----- ProcessingFailed -----

    public final LogEvent processingFailedEvent() {
        return getLogEvent("error");
    }

    /**
     * The entryname argument receives the raw packet bytes decoded with the platform default
     * charset, so the whole incoming XML lands in the log.
     */
    public final LogMessage processingFailedMessage(final Throwable java_exception, final String entryname) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                        "Error handling XML message.\n" +
                                LogPolicy.toString(entryname) + " \n" +
                                LogPolicy.toString(java_exception) + ".",
                        "The XML message will not be processed.",
                        "Other messages should continue to function."))
                .setField("event", "processingFailed")
                .setField("java-exception", java_exception)
                .setField("entryname", entryname);
    }

    /**
     * Called from XMLCalcTask's catch for any exception during parsing or dispatch.
     */
    public final void processingFailed(Throwable java_exception, String entryname) {
        LogEvent E = processingFailedEvent();
        if(E.test())
            E.log(processingFailedMessage(java_exception, entryname));
    }

    // ----- ErrorFailed -----

    public final LogEvent errorFailedEvent() {
        return getLogEvent("error");
    }

    /**
     * Logged when building the error reply itself throws, for example when the exception message
     * is null.
     */
    public final LogMessage errorFailedMessage(final Throwable java_exception) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                        "Failed to generate an error response.\n" +
                                LogPolicy.toString(java_exception) + ".",
                        "The XML message will not be processed.",
                        "Other messages should continue to function."))
                .setField("event", "errorFailed")
                .setField("java-exception", java_exception);
    }

    public final void errorFailed(Throwable java_exception) {
        LogEvent E = errorFailedEvent();
        if(E.test())
            E.log(errorFailedMessage(java_exception));
    }

    // ----- InvalidTypeOutgoing -----

    public final LogEvent invalidTypeOutgoingEvent() {
        return getLogEvent("error");
    }

    /**
     * Covers types rejected by OutgoingXMLMessage.setType, which accepts only response, error,
     * event and keepalive.
     */
    public final LogMessage invalidTypeOutgoingMessage(final String keyword) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                        "Error creating XML message.\n" +
                                "Invalid type : " + LogPolicy.toString(keyword) + ".",
                        "The XML message will not be sent.",
                        "Other messages should continue to function."))
                .setField("event", "invalidTypeOutgoing")
                .setField("keyword", keyword);
    }

    public final void invalidTypeOutgoing(String keyword) {
        LogEvent E = invalidTypeOutgoingEvent();
        if(E.test())
            E.log(invalidTypeOutgoingMessage(keyword));
    }

    // ----- MessageCreationFailed -----

    public final LogEvent messageCreationFailedEvent() {
        return getLogEvent("error");
    }

    /**
     * The keyword is the outgoing type, which may be null if setType was never called.
     */
    public final LogMessage messageCreationFailedMessage(final String keyword, final Throwable java_exception) {
        return getErrorMessage()
                .setExplanation(getErrorExplanation(
                        "Failed to create XML message of type " + LogPolicy.toString(keyword) + ".\n" +
                        LogPolicy.toString(java_exception) + ".",
                        "The XML message will not be sent.",
                        "Other messages should continue to function."))
                .setField("event", "messageCreationFailed")
                .setField("keyword", keyword)
                .setField("java-exception", java_exception);
    }

    /**
     * Called from OutgoingXMLMessage.getBytes, which then returns null to its caller.
     */
    public final void messageCreationFailed(String keyword, Throwable java_exception) {
        LogEvent E = messageCreationFailedEvent();
        if(E.test())
            E.log(messageCreationFailedMessage(keyword, java_exception));
    }

}

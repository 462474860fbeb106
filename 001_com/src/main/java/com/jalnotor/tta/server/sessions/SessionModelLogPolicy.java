/*
 * Supplies log events and messages for the session model under one fixed category. POLICY is its
 * only instance because the constructor is private.
 */
package com.jalnotor.tta.server.sessions;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import javax.naming.directory.Attributes;

/**
 * Log policy for the session model.
 * 
 */
public class SessionModelLogPolicy extends LogPolicy {

    public final static SessionModelLogPolicy POLICY = new SessionModelLogPolicy();

    public final static String CATEGORY = "server/session";

    private SessionModelLogPolicy() {
        super(CATEGORY);
    }

    /**
     * Event for a required attribute missing from a session object.
     */
    public final LogEvent missingAttributeEvent() {

        return getLogEvent("error");
    }

    public final LogMessage missingAttributeMessage(Attributes attrs, String attrName) {

        // The explanation embeds the attribute name and all the attributes, and both are also
        // attached as separate fields for structured output.
        return getErrorMessage()
                .setExplanation(
                        getErrorExplanation("Attribute \"" + toString(attrName)
                                + "\" was unexpectedly missing from\na session object: "
                                + toString(attrs), "Suspension of sessions may have failed.",
                                "Internal error: please report to Support."))
                .setField("event", "missingAttribute").setField("attributes", attrs).setField(
                        "attribute-name", attrName);
    }

    public final void missingAttribute(Attributes attrs, String attrName) {
        LogEvent m_event = missingAttributeEvent();
        // The event is tested before the message is built, so the text and fields are only
        // assembled when the error event will actually be logged.
        if (m_event.test()) {
            m_event.log(missingAttributeMessage(attrs, attrName));
        }
    }

}

/*
 * Defines the single log policy for the admin/auth category and its loggedInAsUser event. The
 * message is built only after the info-level event reports that it is enabled.
 */
package com.jalnotor.tta.admin.authentication;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

public class AdminAuthLogPolicy extends LogPolicy {

    /**
     * Only instance: the constructor is private.
     */
    public static final AdminAuthLogPolicy POLICY = new AdminAuthLogPolicy();
    
    public static final String CATEGORY = "admin/auth";

    private AdminAuthLogPolicy() {

	super(CATEGORY);
    }

    public final LogEvent loggedInAsUserEvent() {

	return getLogEvent("info");
    }

    public final LogMessage loggedInAsUserMessage(final String admin_tfn_name) {

	// The explanation text is built only when the anonymous object's toString is called. The
	// message also gets the event name and the admin TFN name as fields.
	return getMessage().setExplanation(getExplanation(new Object() { public String toString() { return "Logged-in as: " + LogPolicy.toString(admin_tfn_name); }})).setField("event", "loggedInAsUser").setField("admin-tfn-name", admin_tfn_name);
    }

    public final void loggedInAsUser(final String admin_tfn_name) {

	final LogEvent event = loggedInAsUserEvent();

	if (event.test()) {

	    event.log(loggedInAsUserMessage(admin_tfn_name));
	}
    }
}

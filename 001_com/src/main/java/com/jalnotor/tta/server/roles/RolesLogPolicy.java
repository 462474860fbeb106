/*
 * Builds and emits the log records for loading server roles under the server/roles category,
 * through one shared instance. Each record takes three steps: an event method picks the level, a
 * message method fills in the explanation and fields, and a void method tests the event and builds
 * and logs the message only when that test passes. The role loader calls the void methods, for
 * example loadRole for each role it reads.
 */
package com.jalnotor.tta.server.roles;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

public class RolesLogPolicy extends LogPolicy {

    /**
     * Single shared instance; the private constructor stops other instances from being made.
     */
    public static final RolesLogPolicy POLICY = new RolesLogPolicy();

    public static final String CATEGORY = "server/roles";

    private RolesLogPolicy() {
        super(CATEGORY);
    }

    public final LogEvent loadRoleEvent() {
        return getLogEvent("info");
    }

    public final LogMessage loadRoleMessage(final String tfn_name, final String details) {
    	// The explanation is an object whose toString builds the text, so the sentence is composed
    	// only when that string is requested.
    	return getMessage()
    		.setExplanation(getExplanation(new Object() {
                        /**
                         * Return a string containing the explanation.
                         */
                        @Override public String toString() {
                            return "Loading role, " + LogPolicy.toString(tfn_name) +
                                ", with permissions : " + LogPolicy.toString(details) + ".";
                        }
                    }))
    		.setField("event", "loadRole")
    		.setField("tfn-name", tfn_name)
    		.setField("details", details);
    }

    public final void loadRole(String tfn_name, String details) {
        LogEvent event = loadRoleEvent();
        if (event.test())
            event.log(loadRoleMessage(tfn_name, details));
    }

    public final LogEvent invalidRoleEvent() {
        // Logged at info level, the same as a successful load, even though the caller skips the
        // role.
        return getLogEvent("info");
    }

    public final LogMessage invalidRoleMessage(final String tfn_name) {
    	return getMessage()
    		.setExplanation(getExplanation(new Object() {
                        /**
                         * Return a string containing the explanation.
                         */
                        @Override public String toString() {
                            return "Invalid role attributes found for, " + LogPolicy.toString(tfn_name) + ".";
                        }
                    }))
    		.setField("event", "invalidRole")
    		.setField("tfn-name", tfn_name);
    }

    public final void invalidRole(String tfn_name) {
        LogEvent event = invalidRoleEvent();
        if (event.test())
            event.log(invalidRoleMessage(tfn_name));
    }

    public final LogEvent loadRoleFailureEvent() {
        // Error level; the message below uses the error form, whose explanation gives a summary,
        // the exception text and the effect on the server.
        return getLogEvent("error");
    }

    public final LogMessage loadRoleFailureMessage(final Throwable t) {
    	return getErrorMessage()
    		.setExplanation(getErrorExplanation("Failed to load the server roles.", "" + LogPolicy.toString(t), "Some server roles may not be available."))
    		.setField("event", "loadRoleFailure")
    		.setField("java-exception", t);
    }

    public final void loadRoleFailure(Throwable t) {
        LogEvent event = loadRoleFailureEvent();
        if (event.test())
            event.log(loadRoleFailureMessage(t));
    }
}

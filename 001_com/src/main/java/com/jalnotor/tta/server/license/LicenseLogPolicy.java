/*
 * Builds and emits the audit/license log entries for licensing through one shared instance,
 * POLICY. Each event has three members: an Event method that picks a log level by name, a Message
 * method that fills in the explanation and structured fields, and a logging method that asks the
 * event whether it is enabled and only then builds and logs the message. Events at the moreinfo
 * and info levels use getMessage with text produced by an anonymous object's toString. Those at
 * the error, warningerror and fatalerror levels use getErrorMessage with three ready-made texts.
 * Overloads taking int values or String paths box or wrap them and forward, so each event's
 * formatting lives in one place.
 */
package com.jalnotor.tta.server.license;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.io.File;
import java.util.Date;

/**
 * Defines all audit/license log messages.
 */
public class LicenseLogPolicy extends LogPolicy {
    
    /**
     * The one shared instance. The constructor is private, so callers reach every event through
     * this field, for example LicenseLogPolicy.POLICY.licenseUsed(type, count).
     */
    public static final LicenseLogPolicy POLICY = new LicenseLogPolicy();
    
    /**
     * Category handed to the LogPolicy base class. It is a compile-time constant, so Java inlines
     * it and it is usable in the constructor even though POLICY is created first during class
     * initialisation. A computed value here would reach the constructor as null.
     */
    public static final String CATEGORY = "audit/license";
    
    /**
     * Private so that POLICY stays the only instance built inside this class.
     */
    private LicenseLogPolicy() {
        // The category is passed once here, for all events the instance later produces.
        super(CATEGORY);
    }

    /*
     * Event explaining how many licenses are available thanks to the initial 30-day seed.
     */

    public final LogEvent examineSeedEvent() {
        // Looks up the event by level name on each call. examineSeed tests the returned event
        // before it builds a message.
        return getLogEvent("moreinfo");
    }

    /**
     * Sets the explanation plus the event and license-available fields. license_available goes to
     * setField exactly as received, and to the text through LogPolicy.toString.
     */
    public final LogMessage examineSeedMessage(final Integer license_available) {
        // Starts from the base class's plain message. setExplanation and each setField are chained
        // in one expression, and the last result is returned as the LogMessage.
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            // The explanation is an anonymous object whose toString builds the sentence. The
            // concatenation runs only when something calls toString, not when the message is
            // assembled.
            public String toString() {
                // Reads license_available from the enclosing method. That works only because the
                // parameter is final; Java requires captured locals to be final or effectively
                // final.
                return "Examining the initial 30-day license seed; there are " + LogPolicy.toString(license_available)
                + " usable licenses.";
            }}))
        .setField("event", "examineSeed")
        .setField("license-available", license_available);
    }

    /**
     * Tests the event first, so when test() returns false no message, text object or field is
     * built. Callers who need the entry without logging it can call examineSeedMessage directly.
     */
    public final void examineSeed(final Integer license_available) {
        final LogEvent event = examineSeedEvent();
        if (event.test()) {
            event.log(examineSeedMessage(license_available));
        }
    }
    
    
    /**
     * Primitive overload. It boxes with Integer.valueOf and forwards, so examineSeedMessage(25)
     * ends in the Integer version with an Integer holding 25.
     */
    public final LogMessage examineSeedMessage(int license_available) {
        return examineSeedMessage(Integer.valueOf(license_available));
    }

    
    /**
     * Boxes and forwards to the Integer version, so the enabled check and the message building
     * happen in one place.
     */
    public final void examineSeed(int license_available) {
        examineSeed(Integer.valueOf(license_available));
    }
    
    /*
     * Ignorable event explaining that the license key table has been modified.
     */

    public final LogEvent examiningTableEvent() {
        // Same moreinfo level as the seed event. This event takes no arguments.
        return getLogEvent("moreinfo");
    }

    /**
     * There are no parameters, so the explanation text is fixed and the only field set is event.
     */
    public final LogMessage examiningTableMessage() {
        // Uses the same plain-message form as the other moreinfo events, with no extra fields.
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "License keys have changed.  Re-examining all keys.";
            }}))
        .setField("event", "examiningTable");
    }

    /**
     * Same guard pattern as the other logging methods: test first, build and log only when
     * enabled.
     */
    public final void examiningTable() {
        final LogEvent event = examiningTableEvent();
        if (event.test()) {
            event.log(examiningTableMessage());
        }
    }
    
    /*
     * Ignorable event explaining that a license was found in the license key table.
     */

    public final LogEvent licenseAddToTableEvent() {
        // moreinfo level, shared with the other table-examination messages.
        return getLogEvent("moreinfo");
    }

    /**
     * Records one examined key with three fields. The text breaks the line before "which
     * licenses", and the count is read as a number of users.
     */
    public final LogMessage licenseAddToTableMessage(final String license_key, final String license_components, final Integer license_available) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                // The key, the components string and the user count are each passed through
                // LogPolicy.toString before concatenation.
                return "Examined the license key " + LogPolicy.toString(license_key) + "\nwhich licenses " + LogPolicy.toString(license_components)
                + " for " + LogPolicy.toString(license_available) + " users.";
            }}))
        .setField("event", "licenseAddToTable")
        .setField("license-key", license_key)
        .setField("license-components", license_components)
        .setField("license-available", license_available);
    }

    /**
     * Guarded logging for one examined key. When test() is false the three arguments are not used
     * at all.
     */
    public final void licenseAddToTable(final String license_key, final String license_components, final Integer license_available) {
        final LogEvent event = licenseAddToTableEvent();
        if (event.test()) {
            event.log(licenseAddToTableMessage(license_key, license_components, license_available));
        }
    }
    
    
    /**
     * Boxes only the count. The key and components strings are passed on unchanged.
     */
    public final LogMessage licenseAddToTableMessage(String license_key, String license_components, int license_available) {
        return licenseAddToTableMessage(license_key, license_components, Integer.valueOf(license_available));
    }

    
    /**
     * int counterpart of licenseAddToTable. It boxes the count and forwards to the Integer
     * version, which does the test.
     */
    public final void licenseAddToTable(String license_key, String license_components, int license_available) {
        licenseAddToTable(license_key, license_components, Integer.valueOf(license_available));
    }
    
    /*
     * Ignorable event explaining that an installed license key will expire at some point in the future.
     */

    public final LogEvent licenseWillExpireEvent() {
        // moreinfo level, lower than the error level of licenseExpired, which takes the same key
        // and Date arguments.
        return getLogEvent("moreinfo");
    }

    /**
     * The same Date object goes into both the explanation text and the time field.
     */
    public final LogMessage licenseWillExpireMessage(final String license_key, final Date time) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "The license key " + LogPolicy.toString(license_key) + " expires at " + LogPolicy.toString(time) + ".";
            }}))
        .setField("event", "licenseWillExpire")
        .setField("license-key", license_key)
        .setField("time", time);
    }

    /**
     * Guarded logging for an upcoming expiry. Nothing is built when the event is disabled.
     */
    public final void licenseWillExpire(final String license_key, final Date time) {
        final LogEvent event = licenseWillExpireEvent();
        if (event.test()) {
            event.log(licenseWillExpireMessage(license_key, time));
        }
    }
    
    /*
     * Ignorable event explaining that counting is now in effect.
     */

    public final LogEvent licenseNowMasterEvent() {
        // moreinfo level, like its counterpart licenseNoLongerMasterEvent.
        return getLogEvent("moreinfo");
    }

    /**
     * Reports that this server counts licenses. The text covers both a fresh start and a switch to
     * primary.
     */
    public final LogMessage licenseNowMasterMessage() {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                // The embedded newline splits the explanation over two lines when it is printed.
                return "This server will count licenses. (The server has either just started, or is\nnow the primary server in the array.)";
            }}))
        .setField("event", "licenseNowMaster");
    }

    /**
     * No arguments, so the only work skipped when disabled is building the fixed message.
     */
    public final void licenseNowMaster() {
        final LogEvent event = licenseNowMasterEvent();
        if (event.test()) {
            event.log(licenseNowMasterMessage());
        }
    }
    
    /*
     * Ignorable event explaining that counting is no longer in effect.
     */

    public final LogEvent licenseNoLongerMasterEvent() {
        // Same level as licenseNowMasterEvent, so both role changes are visible or hidden
        // together.
        return getLogEvent("moreinfo");
    }

    /**
     * Counterpart of licenseNowMasterMessage for the secondary role. Only the text and the event
     * field differ.
     */
    public final LogMessage licenseNoLongerMasterMessage() {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "This server will not count licenses. (The server has either just started,\nor is now a secondary server in the array.)";
            }}))
        .setField("event", "licenseNoLongerMaster");
    }

    /**
     * Guarded logging for the switch to not counting licenses.
     */
    public final void licenseNoLongerMaster() {
        final LogEvent event = licenseNoLongerMasterEvent();
        if (event.test()) {
            event.log(licenseNoLongerMasterMessage());
        }
    }
    
    /*
     * Event explaining that another license has been used properly.
     */

    public final LogEvent licenseUsedEvent() {
        // info level, one step above the moreinfo events above. Consumption, freeing, additions,
        // removals and expired leases all use it.
        return getLogEvent("info");
    }

    /**
     * license_consumed is the total in use after this consumption, as the text's "Total now in
     * use" shows. license_type names which kind of license was taken.
     */
    public final LogMessage licenseUsedMessage(final String license_type, final Integer license_consumed) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                // Type and total are rendered through LogPolicy.toString inside the deferred
                // toString.
                return "Consuming " + LogPolicy.toString(license_type) + " license. Total now in use: " + LogPolicy.toString(license_consumed) + ".";
            }}))
        .setField("event", "licenseUsed")
        .setField("license-type", license_type)
        .setField("license-consumed", license_consumed);
    }

    /**
     * Guarded logging of one license consumption together with the running total.
     */
    public final void licenseUsed(final String license_type, final Integer license_consumed) {
        final LogEvent event = licenseUsedEvent();
        if (event.test()) {
            event.log(licenseUsedMessage(license_type, license_consumed));
        }
    }
    
    
    /**
     * Boxes the running total and forwards. The type string passes through unchanged.
     */
    public final LogMessage licenseUsedMessage(String license_type, int license_consumed) {
        return licenseUsedMessage(license_type, Integer.valueOf(license_consumed));
    }

    
    /**
     * int form of licenseUsed. It boxes the total so the Integer version performs the single
     * enabled check.
     */
    public final void licenseUsed(String license_type, int license_consumed) {
        licenseUsed(license_type, Integer.valueOf(license_consumed));
    }
    
    /*
     * Event explaining that a license has been freed properly.
     */

    public final LogEvent licenseFreedEvent() {
        // info level, matching licenseUsedEvent so consumption and release are logged together.
        return getLogEvent("info");
    }

    /**
     * Mirror of licenseUsedMessage, with "Freeing" in the text and licenseFreed as the event. The
     * count is the total still in use afterwards.
     */
    public final LogMessage licenseFreedMessage(final String license_type, final Integer license_consumed) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "Freeing " + LogPolicy.toString(license_type) + " license. Total now in use: " + LogPolicy.toString(license_consumed) + ".";
            }}))
        .setField("event", "licenseFreed")
        .setField("license-type", license_type)
        .setField("license-consumed", license_consumed);
    }

    /**
     * Guarded logging of a release with the remaining total.
     */
    public final void licenseFreed(final String license_type, final Integer license_consumed) {
        final LogEvent event = licenseFreedEvent();
        if (event.test()) {
            event.log(licenseFreedMessage(license_type, license_consumed));
        }
    }
    
    
    /**
     * Boxes the total and forwards to the Integer message builder.
     */
    public final LogMessage licenseFreedMessage(String license_type, int license_consumed) {
        return licenseFreedMessage(license_type, Integer.valueOf(license_consumed));
    }

    
    /**
     * int form of licenseFreed. It boxes the total and forwards.
     */
    public final void licenseFreed(String license_type, int license_consumed) {
        licenseFreed(license_type, Integer.valueOf(license_consumed));
    }
    
    /*
     * Event explaining that more licenses have been added.
     */

    public final LogEvent licenseAddedEvent() {
        // info level, the same as licenseRemovedEvent.
        return getLogEvent("info");
    }

    /**
     * Takes four values: the type, how many were added (license-delta), the total in use and the
     * total now available. The text gives delta, then available, then in use, while the fields
     * follow parameter order.
     */
    public final LogMessage licenseAddedMessage(final String license_type, final Integer license_delta, final Integer license_consumed, final Integer license_available) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                // The deferred text puts the available total before the in-use total, the reverse
                // of the parameter order.
                return "Added " + LogPolicy.toString(license_delta) + " " + LogPolicy.toString(license_type) + " licenses. Total now available: "
                + LogPolicy.toString(license_available) + " (in use: " + LogPolicy.toString(license_consumed) + ").";
            }}))
        .setField("event", "licenseAdded")
        .setField("license-type", license_type)
        .setField("license-delta", license_delta)
        .setField("license-consumed", license_consumed)
        .setField("license-available", license_available);
    }

    /**
     * Guarded logging for an increase in available licenses. All three counts must already be
     * Integers here.
     */
    public final void licenseAdded(final String license_type, final Integer license_delta, final Integer license_consumed, final Integer license_available) {
        final LogEvent event = licenseAddedEvent();
        if (event.test()) {
            event.log(licenseAddedMessage(license_type, license_delta, license_consumed, license_available));
        }
    }
    
    
    /**
     * Mixed overloads follow. Each boxes its int arguments with Integer.valueOf and calls the
     * all-Integer version. licenseAddedMessage(t, 5, 10, 20) matches the all-int overload, which
     * boxes 5, 10 and 20 and forwards.
     */
    public final LogMessage licenseAddedMessage(String license_type, int license_delta, Integer license_consumed, Integer license_available) {
        return licenseAddedMessage(license_type, Integer.valueOf(license_delta), license_consumed, license_available);
    }

    
    /**
     * Boxes the delta and in-use count. The available total is already an Integer and passes
     * through.
     */
    public final LogMessage licenseAddedMessage(String license_type, int license_delta, int license_consumed, Integer license_available) {
        return licenseAddedMessage(license_type, Integer.valueOf(license_delta), Integer.valueOf(license_consumed), license_available);
    }

    
    /**
     * All-int form. All three counts are boxed here, in parameter order: delta, in use, available.
     */
    public final LogMessage licenseAddedMessage(String license_type, int license_delta, int license_consumed, int license_available) {
        return licenseAddedMessage(license_type, Integer.valueOf(license_delta), Integer.valueOf(license_consumed), Integer.valueOf(license_available));
    }

    
    /**
     * Logging counterpart of the overload at 298. It forwards to licenseAdded rather than to the
     * message builder, so the event test still runs.
     */
    public final void licenseAdded(String license_type, int license_delta, Integer license_consumed, Integer license_available) {
        licenseAdded(license_type, Integer.valueOf(license_delta), license_consumed, license_available);
    }

    
    /**
     * Boxes delta and in-use count, then goes through the guarded licenseAdded.
     */
    public final void licenseAdded(String license_type, int license_delta, int license_consumed, Integer license_available) {
        licenseAdded(license_type, Integer.valueOf(license_delta), Integer.valueOf(license_consumed), license_available);
    }

    
    /**
     * All-int logging form. licenseAdded(t, 5, 10, 20) arrives here and reaches the Integer
     * version with 5, 10 and 20 boxed.
     */
    public final void licenseAdded(String license_type, int license_delta, int license_consumed, int license_available) {
        licenseAdded(license_type, Integer.valueOf(license_delta), Integer.valueOf(license_consumed), Integer.valueOf(license_available));
    }
    
    
    /**
     * Delta is already an Integer. Only the in-use count needs boxing.
     */
    public final LogMessage licenseAddedMessage(String license_type, Integer license_delta, int license_consumed, Integer license_available) {
        return licenseAddedMessage(license_type, license_delta, Integer.valueOf(license_consumed), license_available);
    }

    
    /**
     * Boxes the in-use and available counts, keeping the Integer delta.
     */
    public final LogMessage licenseAddedMessage(String license_type, Integer license_delta, int license_consumed, int license_available) {
        return licenseAddedMessage(license_type, license_delta, Integer.valueOf(license_consumed), Integer.valueOf(license_available));
    }

    
    /**
     * Logging form that boxes only the in-use count.
     */
    public final void licenseAdded(String license_type, Integer license_delta, int license_consumed, Integer license_available) {
        licenseAdded(license_type, license_delta, Integer.valueOf(license_consumed), license_available);
    }

    /**
     * Logging form that boxes the in-use and available counts.
     */
    public final void licenseAdded(String license_type, Integer license_delta, int license_consumed, int license_available) {
        licenseAdded(license_type, license_delta, Integer.valueOf(license_consumed), Integer.valueOf(license_available));
    }
    
    
    /**
     * Only the available total is an int here. It is boxed and the rest forward unchanged.
     */
    public final LogMessage licenseAddedMessage(String license_type, Integer license_delta, Integer license_consumed, int license_available) {
        return licenseAddedMessage(license_type, license_delta, license_consumed, Integer.valueOf(license_available));
    }
    
    /**
     * Logging form that boxes only the available total.
     */
    public final void licenseAdded(String license_type, Integer license_delta, Integer license_consumed, int license_available) {
        licenseAdded(license_type, license_delta, license_consumed, Integer.valueOf(license_available));
    }
    
    /*
     * Event explaining that licenses have been removed.
     */

    public final LogEvent licenseRemovedEvent() {
        // info level, paired with licenseAddedEvent.
        return getLogEvent("info");
    }

    /**
     * Same layout as licenseAddedMessage. Here the delta is the number removed, and both totals
     * are the values after removal.
     */
    public final LogMessage licenseRemovedMessage(final String license_type, final Integer license_delta, final Integer license_consumed, final Integer license_available) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "Removed " + LogPolicy.toString(license_delta) + " " + LogPolicy.toString(license_type) + " licenses. Total now available: "
                + LogPolicy.toString(license_available) + " (in use: " + LogPolicy.toString(license_consumed) + ").";
            }}))
        .setField("event", "licenseRemoved")
        .setField("license-type", license_type)
        .setField("license-delta", license_delta)
        .setField("license-consumed", license_consumed)
        .setField("license-available", license_available);
    }

    
    /**
     * Guarded logging for a decrease in available licenses.
     */
    public final void licenseRemoved(final String license_type, final Integer license_delta, final Integer license_consumed, final Integer license_available) {
        final LogEvent event = licenseRemovedEvent();
        if (event.test()) {
            event.log(licenseRemovedMessage(license_type, license_delta, license_consumed, license_available));
        }
    }
    
    
    /**
     * Mixed overloads for removals mirror the ones for additions. Each boxes its int arguments and
     * forwards to the all-Integer version.
     */
    public final LogMessage licenseRemovedMessage(String license_type, int license_delta, Integer license_consumed, Integer license_available) {
        return licenseRemovedMessage(license_type, Integer.valueOf(license_delta), license_consumed, license_available);
    }

    
    /**
     * Boxes delta and in-use count. The available total passes through as an Integer.
     */
    public final LogMessage licenseRemovedMessage(String license_type, int license_delta, int license_consumed, Integer license_available) {
        return licenseRemovedMessage(license_type, Integer.valueOf(license_delta), Integer.valueOf(license_consumed), license_available);
    }

    
    /**
     * All-int form. It boxes delta, in use and available, in that order.
     */
    public final LogMessage licenseRemovedMessage(String license_type, int license_delta, int license_consumed, int license_available) {
        return licenseRemovedMessage(license_type, Integer.valueOf(license_delta), Integer.valueOf(license_consumed), Integer.valueOf(license_available));
    }

    
    /**
     * Logging counterpart that boxes the delta and calls the guarded licenseRemoved.
     */
    public final void licenseRemoved(String license_type, int license_delta, Integer license_consumed, Integer license_available) {
        licenseRemoved(license_type, Integer.valueOf(license_delta), license_consumed, license_available);
    }

    
    /**
     * Boxes delta and in-use count before the guarded call.
     */
    public final void licenseRemoved(String license_type, int license_delta, int license_consumed, Integer license_available) {
        licenseRemoved(license_type, Integer.valueOf(license_delta), Integer.valueOf(license_consumed), license_available);
    }

    
    /**
     * All-int logging form. licenseRemoved(t, 2, 8, 18) forwards Integers 2, 8 and 18.
     */
    public final void licenseRemoved(String license_type, int license_delta, int license_consumed, int license_available) {
        licenseRemoved(license_type, Integer.valueOf(license_delta), Integer.valueOf(license_consumed), Integer.valueOf(license_available));
    }
    
    
    /**
     * Delta stays an Integer. Only the in-use count is boxed.
     */
    public final LogMessage licenseRemovedMessage(String license_type, Integer license_delta, int license_consumed, Integer license_available) {
        return licenseRemovedMessage(license_type, license_delta, Integer.valueOf(license_consumed), license_available);
    }

    
    /**
     * Boxes in-use and available, keeping the Integer delta.
     */
    public final LogMessage licenseRemovedMessage(String license_type, Integer license_delta, int license_consumed, int license_available) {
        return licenseRemovedMessage(license_type, license_delta, Integer.valueOf(license_consumed), Integer.valueOf(license_available));
    }

    
    /**
     * Logging form that boxes only the in-use count.
     */
    public final void licenseRemoved(String license_type, Integer license_delta, int license_consumed, Integer license_available) {
        licenseRemoved(license_type, license_delta, Integer.valueOf(license_consumed), license_available);
    }

    
    /**
     * Logging form that boxes in-use and available.
     */
    public final void licenseRemoved(String license_type, Integer license_delta, int license_consumed, int license_available) {
        licenseRemoved(license_type, license_delta, Integer.valueOf(license_consumed), Integer.valueOf(license_available));
    }
    
    
    /**
     * Only the available total is boxed here.
     */
    public final LogMessage licenseRemovedMessage(String license_type, Integer license_delta, Integer license_consumed, int license_available) {
        return licenseRemovedMessage(license_type, license_delta, license_consumed, Integer.valueOf(license_available));
    }
    
    /**
     * Logging form that boxes only the available total.
     */
    public final void licenseRemoved(String license_type, Integer license_delta, Integer license_consumed, int license_available) {
        licenseRemoved(license_type, license_delta, license_consumed, Integer.valueOf(license_available));
    }
    
    /*
     * Event explaining that a license key reached its expiry date and has been ignored.
     */

    public final LogEvent licenseKeyExpiredEvent() {
        // info level with the single-text form, unlike licenseExpiredEvent, which is at error
        // level and uses three texts.
        return getLogEvent("info");
    }

    /**
     * The only field besides event is the key that has been set aside.
     */
    public final LogMessage licenseKeyExpiredMessage(final String license_key) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "The license key " + LogPolicy.toString(license_key) + " has expired and is ignored.";
            }}))
        .setField("event", "licenseKeyExpired")
        .setField("license-key", license_key);
    }

    /**
     * Guarded logging of an expired key that is being ignored.
     */
    public final void licenseKeyExpired(final String license_key) {
        final LogEvent event = licenseKeyExpiredEvent();
        if (event.test()) {
            event.log(licenseKeyExpiredMessage(license_key));
        }
    }
    
    /*
     * Event explaining that a secondary server tried to update license use.
     */

    public final LogEvent noExpireOnSecondaryEvent() {
        // info level, so this attempt is recorded without the effect and action texts of an error
        // message.
        return getLogEvent("info");
    }

    /**
     * host names the secondary server that attempted the update. It appears in both the text and
     * the host field.
     */
    public final LogMessage noExpireOnSecondaryMessage(final String host) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "Secondary server " + LogPolicy.toString(host) + " tried to update license use.\n"
                + "Only the primary server is allowed to update license use.";
            }}))
        .setField("event", "noExpireOnSecondary")
        .setField("host", host);
    }

    /**
     * Guarded logging for a rejected update from a secondary server.
     */
    public final void noExpireOnSecondary(final String host) {
        final LogEvent event = noExpireOnSecondaryEvent();
        if (event.test()) {
            event.log(noExpireOnSecondaryMessage(host));
        }
    }
    
    /*
     * Event explaining that an exception occurred while updating the license usage.
     */

    public final LogEvent exceptionWhileUpdatingLicenseUseEvent() {
        // info level, even though it reports an exception. The Throwable is still kept as a field.
        return getLogEvent("info");
    }

    /**
     * The Throwable is used twice: rendered into the text via LogPolicy.toString and stored whole
     * in the java-exception field.
     */
    public final LogMessage exceptionWhileUpdatingLicenseUseMessage(final Throwable java_exception) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "An exception occurred while updating the license usage.\n" + LogPolicy.toString(java_exception);
            }}))
        .setField("event", "exceptionWhileUpdatingLicenseUse")
        .setField("java-exception", java_exception);
    }

    /**
     * Guarded logging of the exception. When disabled, the Throwable is neither rendered nor
     * stored.
     */
    public final void exceptionWhileUpdatingLicenseUse(final Throwable java_exception) {
        final LogEvent event = exceptionWhileUpdatingLicenseUseEvent();
        if (event.test()) {
            event.log(exceptionWhileUpdatingLicenseUseMessage(java_exception));
        }
    }
    
    /*
     * Event explaining that an illegal attempt was made to modify the license use on the primary server.
     */

    public final LogEvent ileagalLicenseUseModificationEvent() {
        // info level, like noExpireOnSecondaryEvent, the other rejected-update event.
        return getLogEvent("info");
    }

    /**
     * According to the text, host is the primary server whose license use someone tried to change.
     */
    public final LogMessage ileagalLicenseUseModificationMessage(final String host) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "An attempt was made to modify the license use on the primary \nserver "
                + LogPolicy.toString(host) + " by an ASAD client. This is not allowed.";
            }}))
        .setField("event", "ileagalLicenseUseModification")
        .setField("host", host);
    }

    /**
     * Guarded logging for the blocked modification attempt.
     */
    public final void ileagalLicenseUseModification(final String host) {
        final LogEvent event = ileagalLicenseUseModificationEvent();
        if (event.test()) {
            event.log(ileagalLicenseUseModificationMessage(host));
        }
    }
    
    /*
     * Event warning the user about an infringement of their license agreement.
     */

    public final LogEvent licenseViolationEvent() {
        // First error-level event. From here the messages use getErrorMessage and
        // getErrorExplanation instead of the deferred-text form.
        return getLogEvent("error");
    }

    /**
     * getErrorExplanation receives three texts, all concatenated immediately: what happened with
     * the counts, its effect, and what to do. The consumed count is labelled "Required" in the
     * text.
     */
    public final LogMessage licenseViolationMessage(final String license_type, final Integer license_consumed, final Integer license_available) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("License infringement: all " + LogPolicy.toString(license_type) + " licenses are already in use.\n"
                + "Required: " + LogPolicy.toString(license_consumed) + ".  Available: " + LogPolicy.toString(license_available) + ". ",
                "Users may still start applications. However, you currently do not comply\n"
                + "with your license agreement.",
                "Obtain and install more " + LogPolicy.toString(license_type) + " licenses."))
        .setField("event", "licenseViolation")
        .setField("license-type", license_type)
        .setField("license-consumed", license_consumed)
        .setField("license-available", license_available);
    }

    
    /**
     * Guarded logging. Because the error texts are built eagerly in the message method, this test
     * is what keeps the concatenation from running when the event is off.
     */
    public final void licenseViolation(final String license_type, final Integer license_consumed, final Integer license_available) {
        final LogEvent event = licenseViolationEvent();
        if (event.test()) {
            event.log(licenseViolationMessage(license_type, license_consumed, license_available));
        }
    }
    
    
    /**
     * Boxes the consumed count and forwards. The available total is already an Integer.
     */
    public final LogMessage licenseViolationMessage(String license_type, int license_consumed, Integer license_available) {
        return licenseViolationMessage(license_type, Integer.valueOf(license_consumed), license_available);
    }
    
    
    /**
     * All-int form. It boxes both counts in order, consumed then available.
     */
    public final LogMessage licenseViolationMessage(String license_type, int license_consumed, int license_available) {
        return licenseViolationMessage(license_type, Integer.valueOf(license_consumed), Integer.valueOf(license_available));
    }
    

    /**
     * Logging form that boxes only the consumed count before the guarded call.
     */
    public final void licenseViolation(String license_type, int license_consumed, Integer license_available) {
        licenseViolation(license_type, Integer.valueOf(license_consumed), license_available);
    }

    
    /**
     * All-int logging form. licenseViolation(t, 12, 10) reaches the Integer version with 12
     * consumed and 10 available.
     */
    public final void licenseViolation(String license_type, int license_consumed, int license_available) {
        licenseViolation(license_type, Integer.valueOf(license_consumed), Integer.valueOf(license_available));
    }
    
    
    /**
     * Only the available total is boxed here.
     */
    public final LogMessage licenseViolationMessage(String license_type, Integer license_consumed, int license_available) {
        return licenseViolationMessage(license_type, license_consumed, Integer.valueOf(license_available));
    }

    
    /**
     * Logging form that boxes only the available total.
     */
    public final void licenseViolation(String license_type, Integer license_consumed, int license_available) {
        licenseViolation(license_type, license_consumed, Integer.valueOf(license_available));
    }
    
    /*
     * Event explaining that a license key is invalid.
     */

    public final LogEvent licenseInvalidEvent() {
        // error level, the same as the other two key-rejection events that follow.
        return getLogEvent("error");
    }

    /**
     * Three texts in the usual order: the problem with the key, its lack of effect, and the
     * removal command. Only the key is stored as a field.
     */
    public final LogMessage licenseInvalidMessage(final String license_key) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation(
                "The license key " + LogPolicy.toString(license_key) + " is invalid.\nIt should not be used with this server.\n" +
                "Run lorranix license list for more information.",
                "This license key has no effect.",
                "Use \"lorranix license remove\" to remove the license key."))
        .setField("event", "licenseInvalid")
        .setField("license-key", license_key);
    }

    /**
     * Guarded logging for an invalid key.
     */
    public final void licenseInvalid(final String license_key) {
        final LogEvent event = licenseInvalidEvent();
        if (event.test()) {
            event.log(licenseInvalidMessage(license_key));
        }
    }
    
    /*
     * Event explaining that a license key is invalid because it is for a different product type.
     */

    public final LogEvent licenseIncompatibleLicenseKeyEvent() {
        // error level, paired with licenseInvalidEvent.
        return getLogEvent("error");
    }

    /**
     * The conflict text is split across three lines by embedded newlines. The effect and action
     * texts match licenseInvalidMessage.
     */
    public final LogMessage licenseIncompatibleLicenseKeyMessage(final String license_key) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation(
                "The license key " + LogPolicy.toString(license_key) + " conflicts with\none or more other installed licenses, " +
                "because it is for\na different product type.",
                "This license key has no effect.", 
                "Use \"lorranix license remove\" to remove the license key."))
        .setField("event", "licenseIncompatibleLicenseKey")
        .setField("license-key", license_key);
    }

    /**
     * Guarded logging for a key of a different product type.
     */
    public final void licenseIncompatibleLicenseKey(final String license_key) {
        final LogEvent event = licenseIncompatibleLicenseKeyEvent();
        if (event.test()) {
            event.log(licenseIncompatibleLicenseKeyMessage(license_key));
        }
    }
    
    /*
     * Event explaining that a license key has been installed more than once.
     */

    public final LogEvent licenseInvalidDuplicateEvent() {
        // error level, the same as the other key problems.
        return getLogEvent("error");
    }

    /**
     * The action text asks for the extra copies to be removed. The key is the only extra field.
     */
    public final LogMessage licenseInvalidDuplicateMessage(final String license_key) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation(
                "License key " + LogPolicy.toString(license_key) + " has been installed more than once.",
                "The duplicate license keys have no effect. Only one is honored.",
                "Use \"lorranix license remove\" to remove duplicate license keys."))
        .setField("event", "licenseInvalidDuplicate")
        .setField("license-key", license_key);
    }

    /**
     * Guarded logging for a key installed more than once.
     */
    public final void licenseInvalidDuplicate(final String license_key) {
        final LogEvent event = licenseInvalidDuplicateEvent();
        if (event.test()) {
            event.log(licenseInvalidDuplicateMessage(license_key));
        }
    }
    
    /*
     * Event explaining that not enough licenses are available for a user to log in.
     */

    public final LogEvent insufficientLicensesForLoginEvent() {
        // error level, raised when a login is refused for lack of licenses.
        return getLogEvent("error");
    }

    /**
     * tfn_name is the refused user and license_type the exhausted type. Both also become fields.
     */
    public final LogMessage insufficientLicensesForLoginMessage(final String tfn_name, final String license_type) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("The user " + LogPolicy.toString(tfn_name) + " was not allowed\n"
                + "to log in as all licenses of type " + LogPolicy.toString(license_type) + " \nare in use.",
                "Users not already consuming a license of this type can't log in.",
                "Use \"lorranix license status\" to determine your current license limits.\n"
                + "Obtain and install more license keys, or log out other users."))
        .setField("event", "insufficientLicensesForLogin")
        .setField("tfn-name", tfn_name)
        .setField("license-type", license_type);
    }

    /**
     * Guarded logging for a refused login.
     */
    public final void insufficientLicensesForLogin(final String tfn_name, final String license_type) {
        final LogEvent event = insufficientLicensesForLoginEvent();
        if (event.test()) {
            event.log(insufficientLicensesForLoginMessage(tfn_name, license_type));
        }
    }
    
    /*
     * Event explaining that the evaluation period has expired for a login attempt.
     */

    public final LogEvent evalExpiredForLoginEvent() {
        // error level, like the launch-refusal event that follows.
        return getLogEvent("error");
    }

    /**
     * Only the refused user is recorded. The text says no one can log in.
     */
    public final LogMessage evalExpiredForLoginMessage(final String tfn_name) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("The user " + LogPolicy.toString(tfn_name) + " was not allowed\n"
                + "to log in as the evaluation period for this server has expired.",
                "No users may log in to this server.",
                "You must either obtain and install license keys or stop using and\n"
                + "uninstall Secure Global Desktop."))
        .setField("event", "evalExpiredForLogin")
        .setField("tfn-name", tfn_name);
    }

    /**
     * Guarded logging for a login refused because the evaluation period is over.
     */
    public final void evalExpiredForLogin(final String tfn_name) {
        final LogEvent event = evalExpiredForLoginEvent();
        if (event.test()) {
            event.log(evalExpiredForLoginMessage(tfn_name));
        }
    }

    /*
     * Event explaining that the evaluation period has expired for an application launch attempt.
     */

    public final LogEvent evalExpiredForLaunchEvent() {
        // error level, the launch counterpart of evalExpiredForLoginEvent.
        return getLogEvent("error");
    }

    /**
     * The tfn-name field holds a two-element array, user name first and application name second.
     * No separate application field is set.
     */
    public final LogMessage evalExpiredForLaunchMessage(final String tfn_name, final String application_name) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("The user " + LogPolicy.toString(tfn_name) + " \n"
                + "was not allowed to start the application\n" + LogPolicy.toString(application_name) + " \n"
                + "as the evaluation period for this server has expired.",
                "No users may start applications.",
                "You must either obtain and install license keys or stop using and\n"
                + "uninstall Secure Global Desktop."))
        .setField("event", "evalExpiredForLaunch")
        .setField("tfn-name", new String[] { tfn_name, application_name });
    }

    /**
     * Guarded logging for a refused application start.
     */
    public final void evalExpiredForLaunch(final String tfn_name, final String application_name) {
        final LogEvent event = evalExpiredForLaunchEvent();
        if (event.test()) {
            event.log(evalExpiredForLaunchMessage(tfn_name, application_name));
        }
    }
    
    /*
     * Event explaining that a license has expired.
     */

    public final LogEvent licenseExpiredEvent() {
        // error level. licenseWillExpireEvent reports expiry at moreinfo level with the same key
        // and Date arguments.
        return getLogEvent("error");
    }

    /**
     * The same Date goes into the text and the time field. The effect and action texts are shared
     * with evalExpiredMessage.
     */
    public final LogMessage licenseExpiredMessage(final String license_key, final Date time) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("The license key " + LogPolicy.toString(license_key) + " expired at " + LogPolicy.toString(time) + ".",
                "This server may now be unlicensed.",
                "You may need to add new license keys to allow users to\nlog in or start applications."))
        .setField("event", "licenseExpired")
        .setField("license-key", license_key)
        .setField("time", time);
    }

    /**
     * Guarded logging of a key that has just expired.
     */
    public final void licenseExpired(final String license_key, final Date time) {
        final LogEvent event = licenseExpiredEvent();
        if (event.test()) {
            event.log(licenseExpiredMessage(license_key, time));
        }
    }
    
    /*
     * Event explaining that the evaluation period has expired.
     */

    public final LogEvent evalExpiredEvent() {
        // error level, matching licenseExpiredEvent.
        return getLogEvent("error");
    }

    /**
     * Only a time is recorded, since no key is involved. The time appears after "expired at" in
     * the text.
     */
    public final LogMessage evalExpiredMessage(final Date time) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("The initial 30-day evaluation period expired at " + LogPolicy.toString(time) + ".",
                "This server may now be unlicensed.",
                "You may need to add new license keys to allow users to\nlog in or start applications."))
        .setField("event", "evalExpired")
        .setField("time", time);
    }

    /**
     * Guarded logging for the end of the evaluation period.
     */
    public final void evalExpired(final Date time) {
        final LogEvent event = evalExpiredEvent();
        if (event.test()) {
            event.log(evalExpiredMessage(time));
        }
    }
    
    /*
     * Event explaining that a namestamp file is invalid.
     */

    public final LogEvent invalidNameStampEvent() {
        // error level, the same as the namelist and expiretime file events.
        return getLogEvent("error");
    }

    /**
     * Takes a File. The String overloads below wrap a path in new File before calling here. The
     * effect and action texts are shared by all three file-validity events.
     */
    public final LogMessage invalidNameStampMessage(final File file) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("The namestamp file is invalid.\nFile: " + LogPolicy.toString(file),
                "The information in this file will be ignored.",
                "Do not modify this file. Check there is enough free disk space."))
        .setField("event", "invalidNameStamp")
        .setField("file", file);
    }

    /**
     * Guarded logging for a bad namestamp file.
     */
    public final void invalidNameStamp(final File file) {
        final LogEvent event = invalidNameStampEvent();
        if (event.test()) {
            event.log(invalidNameStampMessage(file));
        }
    }
    
    
    /**
     * new File(path) throws NullPointerException for a null path, so a null string fails here
     * before any message is built.
     */
    public final LogMessage invalidNameStampMessage(String path) {
        return invalidNameStampMessage(new File(path));
    }
    
    
    /**
     * The File is built before invalidNameStamp tests the event, so the wrap happens even when
     * logging is off.
     */
    public final void invalidNameStamp(String path) {
        invalidNameStamp(new File(path));
    }
    
    /*
     * Event explaining that a namelist file is invalid.
     */

    public final LogEvent invalidNameListEvent() {
        // error level, matching invalidNameStampEvent.
        return getLogEvent("error");
    }

    /**
     * Same shape as invalidNameStampMessage, with only the file kind in the text and the event
     * name changed.
     */
    public final LogMessage invalidNameListMessage(final File file) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("The namelist file is invalid.\nFile: " + LogPolicy.toString(file),
                "The information in this file will be ignored.",
                "Do not modify this file. Check there is enough free disk space."))
        .setField("event", "invalidNameList")
        .setField("file", file);
    }

    /**
     * Guarded logging for a bad namelist file.
     */
    public final void invalidNameList(final File file) {
        final LogEvent event = invalidNameListEvent();
        if (event.test()) {
            event.log(invalidNameListMessage(file));
        }
    }
    
    
    /**
     * Wraps the path in a File and forwards. A null path throws at the File constructor.
     */
    public final LogMessage invalidNameListMessage(String path) {
        return invalidNameListMessage(new File(path));
    }
    
    
    /**
     * Wraps the path and calls the guarded File version.
     */
    public final void invalidNameList(String path) {
        invalidNameList(new File(path));
    }
    
    /*
     * Event explaining that an expiretime file is invalid.
     */

    public final LogEvent invalidExpireFileEvent() {
        // error level, matching the other file-validity events.
        return getLogEvent("error");
    }

    /**
     * Text says "An expiretime file", since several such files may exist. The File object is
     * stored as the file field.
     */
    public final LogMessage invalidExpireFileMessage(final File file) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("An expiretime file is invalid.\nFile: " + LogPolicy.toString(file),
                "The information in this file will be ignored.",
                "Do not modify this file. Check there is enough free disk space."))
        .setField("event", "invalidExpireFile")
        .setField("file", file);
    }

    /**
     * Guarded logging for a bad expiretime file.
     */
    public final void invalidExpireFile(final File file) {
        final LogEvent event = invalidExpireFileEvent();
        if (event.test()) {
            event.log(invalidExpireFileMessage(file));
        }
    }
    
    
    /**
     * Path form. It converts to File and forwards.
     */
    public final LogMessage invalidExpireFileMessage(String path) {
        return invalidExpireFileMessage(new File(path));
    }
    
    
    /**
     * Path form of the logging method. It converts and forwards.
     */
    public final void invalidExpireFile(String path) {
        invalidExpireFile(new File(path));
    }
    
    /*
     * Event explaining that a new namelist file was created after error recovery.
     */

    public final LogEvent nameListRecoveredEvent() {
        // warningerror level, yet the message is built with getErrorMessage, like the error
        // events.
        return getLogEvent("warningerror");
    }

    /**
     * number_of_entries is the count of dummy users written to the replacement namelist. The
     * effect text says they hold licenses until their leases run out.
     */
    public final LogMessage nameListRecoveredMessage(final Integer number_of_entries) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("A new namelist file was created because the previous version was invalid.\n"
                + LogPolicy.toString(number_of_entries) + " dummy users have been added to the new file.",
                "Dummy users will consume licenses until their license reservations expire.\n"
                + "This may prevent users from logging in.",
                "You must wait for the license leases to expire."))
        .setField("event", "nameListRecovered")
        .setField("number-of-entries", number_of_entries);
    }

    /**
     * Guarded logging for namelist recovery.
     */
    public final void nameListRecovered(final Integer number_of_entries) {
        final LogEvent event = nameListRecoveredEvent();
        if (event.test()) {
            event.log(nameListRecoveredMessage(number_of_entries));
        }
    }
    
    
    /**
     * Boxes the entry count and forwards.
     */
    public final LogMessage nameListRecoveredMessage(int number_of_entries) {
        return nameListRecoveredMessage(Integer.valueOf(number_of_entries));
    }
    
    
    /**
     * int form. It boxes the count and forwards to the guarded version.
     */
    public final void nameListRecovered(int number_of_entries) {
        nameListRecovered(Integer.valueOf(number_of_entries));
    }
    
    /*
     * Event explaining that a new expiretime file was created after error recovery.
     */

    public final LogEvent expireTimeFileRecoveredEvent() {
        // error level, though the matching namelist recovery uses warningerror.
        return getLogEvent("error");
    }

    /**
     * short_name appears in double quotes in the text. number_of_entries counts the expiry times
     * written to the new file.
     */
    public final LogMessage expireTimeFileRecoveredMessage(final String short_name, final Integer number_of_entries) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("A new expiretime file \"" + LogPolicy.toString(short_name) + "\" was created because the\n" +
                "previous version was invalid.\n" + LogPolicy.toString(number_of_entries) + " expiry times have been added to the new file.",
                "All license leases have restarted, since the original expiry times\n"
                + "have been invalidated. No licenses have been released.",
                "You must wait for the license leases to expire."))
        .setField("event", "expireTimeFileRecovered")
        .setField("short-name", short_name)
        .setField("number-of-entries", number_of_entries);
    }

    /**
     * Guarded logging for expiretime file recovery.
     */
    public final void expireTimeFileRecovered(final String short_name, final Integer number_of_entries) {
        final LogEvent event = expireTimeFileRecoveredEvent();
        if (event.test()) {
            event.log(expireTimeFileRecoveredMessage(short_name, number_of_entries));
        }
    }
    
    
    /**
     * Boxes the entry count. The short name passes through unchanged.
     */
    public final LogMessage expireTimeFileRecoveredMessage(String short_name, int number_of_entries) {
        return expireTimeFileRecoveredMessage(short_name, Integer.valueOf(number_of_entries));
    }
    
    
    /**
     * int form. It boxes the count before the guarded call.
     */
    public final void expireTimeFileRecovered(String short_name, int number_of_entries) {
        expireTimeFileRecovered(short_name, Integer.valueOf(number_of_entries));
    }
    
    /*
     * Event explaining that an exception occurred while reading a file.
     */

    public final LogEvent ioExceptionDuringReadEvent() {
        // error level, paired with ioExceptionDuringWriteEvent.
        return getLogEvent("error");
    }

    /**
     * Takes the exception first and the file second. The text prints the file on its own line,
     * then the exception, and both are stored as fields.
     */
    public final LogMessage ioExceptionDuringReadMessage(final Throwable java_exception, final File file) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation(
                "An exception occurred accessing the file\n" + LogPolicy.toString(file) + "\n" + LogPolicy.toString(java_exception),
                "The information read from this file will be invalid. This may cause\nmore licenses to be consumed than should be.",
                "Check the file exists. If not, restart the server."))
        .setField("event", "ioExceptionDuringRead")
        .setField("java-exception", java_exception)
        .setField("file", file);
    }

    /**
     * Guarded logging of a read failure.
     */
    public final void ioExceptionDuringRead(final Throwable java_exception, final File file) {
        final LogEvent event = ioExceptionDuringReadEvent();
        if (event.test()) {
            event.log(ioExceptionDuringReadMessage(java_exception, file));
        }
    }
    
    
    /**
     * Path form. It wraps the path in a File. The exception argument keeps its first position.
     */
    public final LogMessage ioExceptionDuringReadMessage(Throwable java_exception, String path) {
        return ioExceptionDuringReadMessage(java_exception, new File(path));
    }
    
    
    /**
     * Wraps the path and forwards to the guarded File version.
     */
    public final void ioExceptionDuringRead(Throwable java_exception, String path) {
        ioExceptionDuringRead(java_exception, new File(path));
    }
    
    /*
     * Event explaining that an exception occurred while writing to a file.
     */

    public final LogEvent ioExceptionDuringWriteEvent() {
        // error level, matching the read-failure event.
        return getLogEvent("error");
    }

    /**
     * Same structure as ioExceptionDuringReadMessage. The action text adds a disk-space check.
     */
    public final LogMessage ioExceptionDuringWriteMessage(final Throwable java_exception, final File file) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation(
                "An exception occurred writing to the file\n" + LogPolicy.toString(file) + "\n" + LogPolicy.toString(java_exception),
                "The information written to this file will be invalid. This may cause\nmore licenses to be consumed than should be.",
                "Check there is enough free disk space, and that the file exists.\n"
                + "If the file does not exist, restart the server."))
        .setField("event", "ioExceptionDuringWrite")
        .setField("java-exception", java_exception)
        .setField("file", file);
    }

    /**
     * Guarded logging of a write failure.
     */
    public final void ioExceptionDuringWrite(final Throwable java_exception, final File file) {
        final LogEvent event = ioExceptionDuringWriteEvent();
        if (event.test()) {
            event.log(ioExceptionDuringWriteMessage(java_exception, file));
        }
    }
    
    
    /**
     * Path form of the write-failure message. It wraps the path in a File.
     */
    public final LogMessage ioExceptionDuringWriteMessage(Throwable java_exception, String path) {
        return ioExceptionDuringWriteMessage(java_exception, new File(path));
    }
    
    
    /**
     * Wraps the path and forwards to the guarded File version.
     */
    public final void ioExceptionDuringWrite(Throwable java_exception, String path) {
        ioExceptionDuringWrite(java_exception, new File(path));
    }
    
    /*
     * Event explaining that an exception occurred while recording use of a license.
     */

    public final LogEvent exceptionWhilePersistingLicenseUsageEvent() {
        // error level, for failures while recording usage.
        return getLogEvent("error");
    }

    /**
     * The exception is rendered into the first text and kept whole in the java-exception field.
     */
    public final LogMessage exceptionWhilePersistingLicenseUsageMessage(final Throwable java_exception) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation(
                "An exception occurred while recording license usage.\n" + LogPolicy.toString(java_exception),
                "License usage will not be recorded correctly.",
                "Restart the server."))
        .setField("event", "exceptionWhilePersistingLicenseUsage")
        .setField("java-exception", java_exception);
    }

    /**
     * Guarded logging of the recording failure.
     */
    public final void exceptionWhilePersistingLicenseUsage(final Throwable java_exception) {
        final LogEvent event = exceptionWhilePersistingLicenseUsageEvent();
        if (event.test()) {
            event.log(exceptionWhilePersistingLicenseUsageMessage(java_exception));
        }
    }
    
    /*
     * Event explaining that a namestamp file referred to a future time.
     */

    public final LogEvent futureTimeInNameStampEvent() {
        // info level, so this message uses the deferred-text form even though it reports an
        // unexpected file content.
        return getLogEvent("info");
    }

    /**
     * Only file and time are recorded. The claim that earlier leases expire now lives only in the
     * text.
     */
    public final LogMessage futureTimeInNameStampMessage(final File file, final Date time) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "The namestamp file " + LogPolicy.toString(file) + "\ncontained a future time of " + LogPolicy.toString(time) + ".\n"
                + "All license leases that expire before this time will be expired now.";
            }}))
        .setField("event", "futureTimeInNameStamp")
        .setField("file", file)
        .setField("time", time);
    }

    /**
     * Guarded logging for a namestamp holding a future time.
     */
    public final void futureTimeInNameStamp(final File file, final Date time) {
        final LogEvent event = futureTimeInNameStampEvent();
        if (event.test()) {
            event.log(futureTimeInNameStampMessage(file, time));
        }
    }
    
    
    /**
     * Path form. It wraps the path in a File and keeps the Date as given.
     */
    public final LogMessage futureTimeInNameStampMessage(String path, Date time) {
        return futureTimeInNameStampMessage(new File(path), time);
    }
    
    
    /**
     * Wraps the path and forwards to the guarded File version.
     */
    public final void futureTimeInNameStamp(String path, Date time) {
        futureTimeInNameStamp(new File(path), time);
    }
    
    /*
     * Event explaining that a NamingException occurred while writing license usage to disk.
     */

    public final LogEvent namingExceptionWhilePersistingEvent() {
        // error level, shared with couldNotRevertFilesEvent.
        return getLogEvent("error");
    }

    /**
     * The effect text says the affected files revert to earlier versions. couldNotRevertFiles is
     * the event for when that revert fails.
     */
    public final LogMessage namingExceptionWhilePersistingMessage(final Throwable java_exception) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation(
                "A NamingException occurred while writing license usage to disk.\n" + LogPolicy.toString(java_exception),
                "License use was not recorded correctly.\nFiles affected will be reverted to their previous versions.",
                ""))
        .setField("event", "namingExceptionWhilePersisting")
        .setField("java-exception", java_exception);
    }

    /**
     * Guarded logging of the naming failure.
     */
    public final void namingExceptionWhilePersisting(final Throwable java_exception) {
        final LogEvent event = namingExceptionWhilePersistingEvent();
        if (event.test()) {
            event.log(namingExceptionWhilePersistingMessage(java_exception));
        }
    }
    
    
    /*
     * Event explaining that the server is unable to roll files back to their previous
     * "consistent" version.
     */

    public final LogEvent couldNotRevertFilesEvent() {
        // error level, for the case where reverting after a failure also fails.
        return getLogEvent("error");
    }

    /**
     * The exception is rendered into the first text and stored as java-exception. The texts warn
     * that counts may be wrong after restart.
     */
    public final LogMessage couldNotRevertFilesMessage(final Throwable java_exception) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("An exception occurred while reverting files.\n" + LogPolicy.toString(java_exception),
                "Current files will be invalid.\n"
                + "When the server is next restarted, license use may be counted incorrectly.",            
                "If license counts are incorrect after restarting the server,\n"
                + "contact Support."))
        .setField("event", "couldNotRevertFiles")
        .setField("java-exception", java_exception);
    }

    /**
     * Guarded logging of the failed revert.
     */
    public final void couldNotRevertFiles(final Throwable java_exception) {
        final LogEvent event = couldNotRevertFilesEvent();
        if (event.test()) {
            event.log(couldNotRevertFilesMessage(java_exception));
        }
    }
    
    /*
     * Event explaining the time taken to write the named user information.
     */

    public final LogEvent writingOfFilesTookEvent() {
        // moreinfo level, for timing only.
        return getLogEvent("moreinfo");
    }

    /**
     * seconds is a whole number of seconds. int callers go through the boxing overload below.
     */
    public final LogMessage writingOfFilesTookMessage(final Integer seconds) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "Writing of the named user information took " + LogPolicy.toString(seconds) + " seconds.";
            }}))
        .setField("event", "writingOfFilesTook")
        .setField("seconds", seconds);
    }

    /**
     * Guarded logging of the write duration.
     */
    public final void writingOfFilesTook(final Integer seconds) {
        final LogEvent event = writingOfFilesTookEvent();
        if (event.test()) {
            event.log(writingOfFilesTookMessage(seconds));
        }
    }
    
    
    /**
     * Boxes the seconds and forwards.
     */
    public final LogMessage writingOfFilesTookMessage(int seconds) {
        return writingOfFilesTookMessage(Integer.valueOf(seconds));
    }
    
    
    /**
     * int form. It boxes and forwards to the guarded version.
     */
    public final void writingOfFilesTook(int seconds) {
        writingOfFilesTook(Integer.valueOf(seconds));
    }
    
    /*
     * Event explaining the time taken to read the named user information.
     */

    public final LogEvent readingOfFilesTookEvent() {
        // moreinfo level, paired with writingOfFilesTookEvent.
        return getLogEvent("moreinfo");
    }

    /**
     * Read-side twin of writingOfFilesTookMessage. It stores the same seconds field under a
     * different event name.
     */
    public final LogMessage readingOfFilesTookMessage(final Integer seconds) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "Reading of the name user information took " + LogPolicy.toString(seconds) + " seconds.";
            }}))
        .setField("event", "readingOfFilesTook")
        .setField("seconds", seconds);
    }

    /**
     * Guarded logging of the read duration.
     */
    public final void readingOfFilesTook(final Integer seconds) {
        final LogEvent event = readingOfFilesTookEvent();
        if (event.test()) {
            event.log(readingOfFilesTookMessage(seconds));
        }
    }
    
    
    /**
     * Boxes the seconds and forwards.
     */
    public final LogMessage readingOfFilesTookMessage(int seconds) {
        return readingOfFilesTookMessage(Integer.valueOf(seconds));
    }
    
    
    /**
     * int form. It boxes and forwards to the guarded version.
     */
    public final void readingOfFilesTook(int seconds) {
        readingOfFilesTook(Integer.valueOf(seconds));
    }
    
    /*
     * Event explaining that a lease has expired on the license named.
     */

    public final LogEvent expiredLeaseEvent() {
        // info level, the same as licenseUsedEvent and licenseFreedEvent.
        return getLogEvent("info");
    }

    /**
     * Same text shape as the consume and free messages, with "Expiring". The count is the total
     * still in use after the lease ends.
     */
    public final LogMessage expiredLeaseMessage(final String license_type, final Integer license_consumed) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "Expiring " + LogPolicy.toString(license_type) + " license. Total now in use: " + LogPolicy.toString(license_consumed) + ".";
            }}))
        .setField("event", "expiredLease")
        .setField("license-type", license_type)
        .setField("license-consumed", license_consumed);
    }

    /**
     * Guarded logging of an expired lease.
     */
    public final void expiredLease(final String license_type, final Integer license_consumed) {
        final LogEvent event = expiredLeaseEvent();
        if (event.test()) {
            event.log(expiredLeaseMessage(license_type, license_consumed));
        }
    }
    
    
    /**
     * Boxes the total and forwards.
     */
    public final LogMessage expiredLeaseMessage(String license_type, int license_consumed) {
        return expiredLeaseMessage(license_type, Integer.valueOf(license_consumed));
    }
    
    
    /**
     * int form. It boxes the total before the guarded call.
     */
    public final void expiredLease(String license_type, int license_consumed) {
        expiredLease(license_type, Integer.valueOf(license_consumed));
    }
    
    /*
     * Event explaining that a JNDI operation failed due to a lack of licenses of the type required.
     */

    public final LogEvent operationBlockedEvent() {
        // info level, so a blocked operation is recorded without error texts.
        return getLogEvent("info");
    }

    /**
     * Only the type that ran short is recorded, in both the text and the license-type field.
     */
    public final LogMessage operationBlockedMessage(final String license_type) {
        return getMessage()
        .setExplanation(getExplanation(new Object() { 
            public String toString() {
                return "Could not perform JNDI operation: not enough free " + LogPolicy.toString(license_type) + " licenses.";
            }}))
        .setField("event", "operationBlocked")
        .setField("license-type", license_type);
    }

    /**
     * Guarded logging of the blocked operation.
     */
    public final void operationBlocked(final String license_type) {
        final LogEvent event = operationBlockedEvent();
        if (event.test()) {
            event.log(operationBlockedMessage(license_type));
        }
    }
    
    /*
     * Event explaining that an exception occurred while initialising licensing.
     */

    public final LogEvent errorDuringInitEvent() {
        // fatalerror level, used by no other event here.
        return getLogEvent("fatalerror");
    }

    /**
     * The exception goes into the first text and the java-exception field. The effect text says
     * counting cannot be performed.
     */
    public final LogMessage errorDuringInitMessage(final Throwable java_exception) {
        return getErrorMessage()
        .setExplanation(getErrorExplanation("An exception occurred while initialising licensing:\n" + LogPolicy.toString(java_exception),
                "License counting cannot be performed. The server may not function \ncorrectly.",
                ""))
        .setField("event", "errorDuringInit")
        .setField("java-exception", java_exception);
    }

    /**
     * Guarded logging of the initialisation failure. When test() is false the exception is dropped
     * without being rendered.
     */
    public final void errorDuringInit(final Throwable java_exception) {
        final LogEvent event = errorDuringInitEvent();
        if (event.test()) {
            event.log(errorDuringInitMessage(java_exception));
        }
    }

}

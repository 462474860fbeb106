package com.jalnotor.tta.server.config;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * Log conditions for server component installation and upgrade.
 */
public class InstallLogPolicy extends LogPolicy {

    /**
     * All events of this policy are logged under this category, passed to the LogPolicy
     * constructor.
     */
    public static final String CATEGORY = "server/install";

    /**
     * Single shared instance; the constructor is private so callers log through POLICY.
     */
    public static final InstallLogPolicy POLICY = new InstallLogPolicy();

    private InstallLogPolicy() {
        super(CATEGORY);
    }


// ----------------- Starting the JNDI search event  -----------
    public final LogEvent startingBeanSearchEvent() {
	// Logged at "info", so whether it is written depends on the level enabled for the category.
	return getLogEvent("info");
    }


    public final LogMessage startingBeanSearchMessage(final String jndi_search_filter, final Object[] jndi_filter_args) {
	return getMessage()
	    .setExplanation(getExplanation(new Object() {
		public String toString() {
		    return "Starting a search for old beans using a filter:\n"
			+ LogPolicy.toString(jndi_search_filter) + "\n"
			+ "and associated arguments:\n"
			+ LogPolicy.toString(jndi_filter_args);
		}
	    }))
	    .setField("event","startingBeanSearch")
	    .setField("jndi-search-filter",jndi_search_filter)
	    .setField("jndi-filter-args",jndi_filter_args);
    }

    /**
     * Create a log entry to indicate that a search has just
     * commenced for some components.
     *
     * @param jndi_search_filter  -- the JNDI search filter
     * @param jndi_filter_args -- the arguments to that filter
     */
    public final void startingBeanSearch(final String jndi_search_filter, final Object[] jndi_filter_args) {
	// The event is tested before the message is built, so no message object is created when the
	// event is disabled.
	LogEvent event = startingBeanSearchEvent();
	if (event.test()) {
	    event.log(startingBeanSearchMessage(jndi_search_filter, jndi_filter_args));
	}
    }


// ----------------- Found an old component event  -----------
    public final LogEvent foundOldBeanEvent() {
	return getLogEvent("info");
    }


    public final LogMessage foundOldBeanMessage(final Object component) {
	return getMessage()
	    .setExplanation(getExplanation(new Object() {
		public String toString() {
		    return "Located an old version of: " + LogPolicy.toString(component);
		}
	    }))
	    .setField("event","foundOldBean")
	    .setField("component",component);
    }

    /**
     * Create a log entry to some old components being uncovered.
     *
     * @param component -- the old component
     */
    public final void foundOldBean(final Object component) {
	LogEvent event = foundOldBeanEvent();
	if (event.test()) {
	    event.log(foundOldBeanMessage(component));
	}
    }


// ----------------- Saved the copy of some component event  -----------
    public final LogEvent savedBeanEvent() {
	return getLogEvent("info");
    }


    public final LogMessage savedBeanMessage(final Object component) {
	return getMessage()
	    .setExplanation(getExplanation(new Object() {
		public String toString() {
		    return "Saved the component: " + LogPolicy.toString(component);
		}
	    }))
	    .setField("event","savedBean")
	    .setField("component",component);
    }

    /**
     * Create a log entry to indicate that some component has
     * been successfully obtained and stored.
     *
     * @param component -- the retrieved component
     */
    public final void savedBean(final Object component) {
	LogEvent event = savedBeanEvent();
	if (event.test()) {
	    event.log(savedBeanMessage(component));
	}
    }


// ----------------- Failed to install the server required component -----------
    public final LogEvent failureEvent() {
	// Logged as "fatalerror", unlike the other events in this policy which use "info".
	return getLogEvent("fatalerror");
    }


    public final LogMessage failureMessage(Throwable e) {
	// Uses the error form of message and explanation, which take the problem, its consequence and
	// the remedy as separate texts.
	return getErrorMessage()
	    .setExplanation(getErrorExplanation(
		"Server component installation/upgrade has failed.\n" +
		"The reason given was: " + LogPolicy.toString(e),
		"The server may not operate correctly.",
		"Please re-install Secure Global Desktop.\n" +
		"If problems persist, you may need to remove the existing installation\n" +
		"first using the command:\n\n" +
		"lorranix uninstall"))
	    .setField("event","failure")
	    .setField("java-exception",e);
    }


    /**
     * Create a log entry to indicate that the server installer
     * has failed in some way.
     *
     * @param e -- reason for the failure of the installer
     */
    public final void failure(Throwable e) {
	LogEvent event = failureEvent();
	if (event.test()) {
	    event.log(failureMessage(e));
	}
    }

}

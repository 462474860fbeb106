/*
 * Defines the log events for third-tier load balancing: host discovery, load and statistics
 * updates, choosing a launch host, changes to the host list, request outcomes, and startup or
 * registration failures. Each event has three parts. An Event accessor picks a log level ("info",
 * "moreinfo" or "error") through getLogEvent. A Message builder fills in explanation text and
 * named fields. A logging method checks the event's test() first and builds and logs the message
 * only when the check passes. Overloads that take int or long box the value and pass it on to the
 * boxed version, so each event has one real builder. Callers share one instance through the static
 * POLICY field.
 */
package com.jalnotor.tta.server.loadbalancing.log;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.log.LogPolicy;

import java.util.Date;
import java.util.Vector;

/**
 * A singleton holder of event definitions for one log category. It keeps no mutable state of its
 * own. Every public method is final, and the private constructor keeps other classes from creating
 * instances or subclassing it.
 */
public class Tier3LoadBalancingLogPolicy extends LogPolicy {

	/**
	 * Created during static initialisation, before the CATEGORY line below. This works only
	 * because CATEGORY is a compile-time constant that gets inlined. If CATEGORY were computed at
	 * runtime, this constructor would see null.
	 */
	public static final Tier3LoadBalancingLogPolicy POLICY = new Tier3LoadBalancingLogPolicy();

        /**
         * The category name given to the LogPolicy base class. It must stay a literal string so it
         * remains a constant variable; see POLICY above.
         */
        public static final String CATEGORY = "server/tier3loadbalancing";

        /**
         * Private, so POLICY is the only instance and callers reach every event through it.
         */
        private Tier3LoadBalancingLogPolicy() {

            // Ties every getLogEvent, getMessage and getErrorMessage call in this class to this
            // one category.
            super(CATEGORY);

        }

	//
	// Information messages
	//

    public final LogEvent updatesRemainingEvent() {

	    // Logged at "info". The level string here is the only thing that decides which threshold
	    // this event is tested against.
	    return getLogEvent("info");
    }

	/**
	 * Builds the message with no caller data; only the explanation text and the "event" field are
	 * set.
	 */
	public final LogMessage updatesRemainingMessage() {

		// getMessage supplies a fresh builder. Each setter returns the builder, so the calls
		// chain, and the last one's result is what the method returns.
		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    // The explanation is an anonymous object whose toString produces the text, so
                    // the string is assembled only when something calls toString on it. Its
                    // multi-sentence advice text reaches the log unchanged.
                    public String toString() {
                        return
                            "Load balancing may have failed to kill load updates from some servers.\n" +
                            "This should not cause any problems, but updates can be stopped by restarting Secure Global " +
                            "Desktop Load Balancing services on third tier servers. " +
                            "Alternatively, the updates will just die after 24 hours.";
                    }
                }))
            .setField("event", "updatesRemaining");

	}

	/**
	 * This pattern repeats for every event: get the event, test it, and only then build and log
	 * the message. A disabled event therefore never allocates the message or its explanation
	 * object.
	 */
	public final void updatesRemaining() {

		// A new LogEvent is fetched on every call, so a level change made through getLogEvent
		// applies to the next call without any caching here.
		LogEvent logEvent = updatesRemainingEvent();
		// test() guards both building and logging. The message builder runs only when the test is
		// true.
		if (logEvent.test()) logEvent.log(updatesRemainingMessage());
	}



    /**
     * Retry progress is logged at "info", so it appears at the ordinary information threshold.
     */
    public final LogEvent nextRetryEvent() {

	    return getLogEvent("info");
    }

	/**
	 * This is the one overload that really builds the retry message; the primitive variants below
	 * all box their values and land here. The host and both counters go into the text and also
	 * into separate fields.
	 */
	public final LogMessage nextRetryMessage(
                String host,
                Integer lbt3_retries,
                Integer lbt3_timeout) {

		// The field keys use hyphens ("lbt3-retries") where the parameters use underscores.
		// Anything that reads these logs matches on the hyphenated keys.
		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    // Parameters used inside toString are captured by the anonymous class, so they
                    // must stay effectively final; reassigning one in this method would stop
                    // compilation. LogPolicy.toString is qualified because a bare toString(x)
                    // would resolve to this anonymous class's own no-argument toString and fail to
                    // compile.
                    public String toString() {
                        return
                            "A connection to host " + LogPolicy.toString(host) + " has been attempted " + LogPolicy.toString(lbt3_retries) + " times. \n" +
                            "It may not have the Secure Global Desktop load balancing service installed,\n" +
                            "it may be unavailable, or it may be coming up after a re-boot. \n" +
                            "The next retries will occur in " + LogPolicy.toString(lbt3_timeout) + " seconds.";
                    }
                }))
            .setField("event", "nextRetry")
            .setField("host", host)
            .setField("lbt3-retries", lbt3_retries)
            .setField("lbt3-timeout", lbt3_timeout);

	}

	/**
	 * The canonical retry logger. Every primitive overload of nextRetry ends up here, so only this
	 * method consults the event.
	 */
	public final void nextRetry(
                String host,
                Integer lbt3_retries,
                Integer lbt3_timeout) {

		LogEvent logEvent = nextRetryEvent();
		// The two counters go into the message unchanged; the retry count and timeout are computed
		// by the caller, not here.
		if (logEvent.test()) logEvent.log(nextRetryMessage(host, lbt3_retries, lbt3_timeout));
	}


	/**
	 * Boxes only the retry count. For example, nextRetryMessage("h", 3, someInteger) reaches the
	 * builder above as Integer 3 and the same Integer object.
	 */
	public final LogMessage nextRetryMessage(
                String host,
                int lbt3_retries,
                Integer lbt3_timeout) {

                    // Integer.valueOf never returns null, so only a boxed argument the caller
                    // passes in can reach the builder as null.
                    return nextRetryMessage(host, Integer.valueOf(lbt3_retries), lbt3_timeout);
        }

	/**
	 * Both counters are primitive here and both are boxed before delegating. A call with (host, 5,
	 * 30) arrives at the canonical builder as Integer 5 and Integer 30.
	 */
	public final LogMessage nextRetryMessage(
                String host,
                int lbt3_retries,
                int lbt3_timeout) {

                    return nextRetryMessage(host, Integer.valueOf(lbt3_retries), Integer.valueOf(lbt3_timeout));
        }

	/**
	 * Lets a call site with a primitive retry count and a boxed timeout log directly. The event
	 * test still happens only in the canonical nextRetry.
	 */
	public final void nextRetry(
                String host,
                int lbt3_retries,
                Integer lbt3_timeout) {

                    nextRetry(host, Integer.valueOf(lbt3_retries), lbt3_timeout);
        }

	/**
	 * For two primitive counters. Java picks this overload for an all-int call because it is the
	 * most specific match, with no boxing needed during overload resolution.
	 */
	public final void nextRetry(
                String host,
                int lbt3_retries,
                int lbt3_timeout) {

                    nextRetry(host, Integer.valueOf(lbt3_retries), Integer.valueOf(lbt3_timeout));
        }

	/**
	 * Completes the boxed and primitive combinations for the message builder by boxing only the
	 * timeout.
	 */
	public final LogMessage nextRetryMessage(
                String host,
                Integer lbt3_retries,
                int lbt3_timeout) {

                    return nextRetryMessage(host, lbt3_retries, Integer.valueOf(lbt3_timeout));
        }

	/**
	 * Boxes only the timeout and delegates, so the event is tested exactly once, in the canonical
	 * method.
	 */
	public final void nextRetry(
                String host,
                Integer lbt3_retries,
                int lbt3_timeout) {

                    nextRetry(host, lbt3_retries, Integer.valueOf(lbt3_timeout));
        }


    /**
     * Shutdown progress is logged at "moreinfo", a separate level from the ordinary "info" events.
     */
    public final LogEvent tier3ShutdownEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * A fixed-text message. Since there are no parameters, only the event name distinguishes it in
	 * structured output.
	 */
	public final LogMessage tier3ShutdownMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Shutting down the Stats Collection service.";
                    }
                }))
            .setField("event", "tier3Shutdown");

	}

	/**
	 * Logs the shutdown notice when the "moreinfo" event passes its test.
	 */
	public final void tier3Shutdown() {

		LogEvent logEvent = tier3ShutdownEvent();
		if (logEvent.test()) logEvent.log(tier3ShutdownMessage());
	}



    /**
     * Shares the "moreinfo" level with tier3Shutdown, so both appear or vanish together at a given
     * threshold.
     */
    public final LogEvent tier3ShutdownNicelyWaitingEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * The explanation ends with a trailing space; the text is passed on exactly as written.
	 */
	public final LogMessage tier3ShutdownNicelyWaitingMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Shutdown nicely - waiting for notifications to stop ";
                    }
                }))
            .setField("event", "tier3ShutdownNicelyWaiting");

	}

	/**
	 * Like the other no-argument loggers, this does no work beyond the test when the event is off.
	 */
	public final void tier3ShutdownNicelyWaiting() {

		LogEvent logEvent = tier3ShutdownNicelyWaitingEvent();
		if (logEvent.test()) logEvent.log(tier3ShutdownNicelyWaitingMessage());
	}



    /**
     * Listener registration success is "moreinfo"; the matching failure,
     * configChangeRegistrationFailed, is logged at "error".
     */
    public final LogEvent addedConfigChangeNotifierEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * The success message carries no exception or host; it sets only the "event" field.
	 */
	public final LogMessage addedConfigChangeNotifierMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Added the configuration change listener.";
                    }
                }))
            .setField("event", "addedConfigChangeNotifier");

	}

	/**
	 * Logs that the configuration listener was added, guarded by the event test.
	 */
	public final void addedConfigChangeNotifier() {

		LogEvent logEvent = addedConfigChangeNotifierEvent();
		if (logEvent.test()) logEvent.log(addedConfigChangeNotifierMessage());
	}




    /**
     * Load-change details are "moreinfo", while the first load data from a new host (newLoadData)
     * is "info".
     */
    public final LogEvent loadChangeEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Takes each of the three tracked values as an old/new pair. Callers must pass both halves
	 * even if one side has not changed.
	 */
	public final LogMessage loadChangeMessage(
                String host,
                Vector lbt3_sparecapacities__old,
                Vector lbt3_sparecapacities__new,
                Date time__old,
                Date time__new,
                String lbt3_launchstate__old,
                String lbt3_launchstate__new) {

		// Old and new values are each stored under one field key as a two-element array, with the
		// old value at index 0 and the new at index 1. For example, time__old=t1 and time__new=t2
		// give "time" = {t1, t2}.
		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    // Orders the text line as capacities, launch state, then time. That is not the
                    // parameter order, so edit the text and the parameters separately.
                    public String toString() {
                        return
                            "Received load change event for " + LogPolicy.toString(host) + "  \n" +
                            "Old values: " + LogPolicy.toString(lbt3_sparecapacities__old)  + " " + LogPolicy.toString(lbt3_launchstate__old) + " " + LogPolicy.toString(time__old) + "\n" +
                            "New values: " + LogPolicy.toString(lbt3_sparecapacities__new) + " " + LogPolicy.toString(lbt3_launchstate__new) + " " + LogPolicy.toString(time__new);
                    }
                }))
            .setField("event", "loadChange")
            .setField("host", host)
            .setField("lbt3-sparecapacities", new Vector[] {lbt3_sparecapacities__old,lbt3_sparecapacities__new})
            .setField("time", new Date[] {time__old,time__new})
            .setField("lbt3-launchstate", new String[] {lbt3_launchstate__old,lbt3_launchstate__new});

	}

	/**
	 * Passes all seven arguments straight to loadChangeMessage in the same order. Swapping an
	 * old/new pair at the call site would swap them in both the text and the arrays.
	 */
	public final void loadChange(
                String host,
                Vector lbt3_sparecapacities__old,
                Vector lbt3_sparecapacities__new,
                Date time__old,
                Date time__new,
                String lbt3_launchstate__old,
                String lbt3_launchstate__new) {

		LogEvent logEvent = loadChangeEvent();
		// The message and its three arrays are created only after test() passes.
		if (logEvent.test()) logEvent.log(loadChangeMessage(host, lbt3_sparecapacities__old, lbt3_sparecapacities__new, time__old, time__new, lbt3_launchstate__old, lbt3_launchstate__new));
	}



    /**
     * Data from a host seen for the first time is "info"; later changes for that host go through
     * loadChange at "moreinfo".
     */
    public final LogEvent newLoadDataEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Records single values rather than old/new pairs because there is no earlier value; here
	 * "time" is a single Date, not an array.
	 */
	public final LogMessage newLoadDataMessage(
                String host,
                Vector lbt3_sparecapacities,
                Date time) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return
                            "Received load event for new host " + LogPolicy.toString(host) + "  " + LogPolicy.toString(lbt3_sparecapacities) + " " + LogPolicy.toString(time);
                    }
                }))
            .setField("event", "newLoadData")
            .setField("host", host)
            .setField("lbt3-sparecapacities", lbt3_sparecapacities)
            .setField("time", time);

	}

	/**
	 * Logs first-seen load data when the "info" event passes.
	 */
	public final void newLoadData(
                String host,
                Vector lbt3_sparecapacities,
                Date time) {

		LogEvent logEvent = newLoadDataEvent();
		if (logEvent.test()) logEvent.log(newLoadDataMessage(host, lbt3_sparecapacities, time));
	}



    /**
     * Session additions are logged at "info".
     */
    public final LogEvent addedSessionEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Records the host and the application name under the "host" and "tfn-name" keys; both also
	 * appear in the text, separated by a space.
	 */
	public final LogMessage addedSessionMessage(
                String host,
                String tfn_name) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return
                            "Added session for " + LogPolicy.toString(host) + " " + LogPolicy.toString(tfn_name);
                    }
                }))
            .setField("event", "addedSession")
            .setField("host", host)
            .setField("tfn-name", tfn_name);

	}

	/**
	 * Logs a session addition for the given host and name when the event is enabled.
	 */
	public final void addedSession(
                String host,
                String tfn_name) {

		LogEvent logEvent = addedSessionEvent();
		if (logEvent.test()) logEvent.log(addedSessionMessage(host, tfn_name));
	}



    /**
     * Start of a host search at "info". The matching end event uses "moreinfo", so at plain "info"
     * the start can appear without its end.
     */
    public final LogEvent searchForHostsStartEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Its explanation text is identical to appSearchForHostsStartMessage. Only the "event" field
	 * ("searchForHostsStart" versus "appSearchForHostsStart") tells the two searches apart.
	 */
	public final LogMessage searchForHostsStartMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Searching for third tier hosts to contact.";
                    }
                }))
            .setField("event", "searchForHostsStart");

	}

	/**
	 * Logs the start of the load host search.
	 */
	public final void searchForHostsStart() {

		LogEvent logEvent = searchForHostsStartEvent();
		if (logEvent.test()) logEvent.log(searchForHostsStartMessage());
	}



    /**
     * Search completion is logged at "moreinfo".
     */
    public final LogEvent searchForHostsEndEvent() {

	    return getLogEvent("moreinfo");
    }

	public final LogMessage searchForHostsEndMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Finished searching for third tier hosts.";
                    }
                }))
            .setField("event", "searchForHostsEnd");

	}

	public final void searchForHostsEnd() {

		LogEvent logEvent = searchForHostsEndEvent();
		if (logEvent.test()) logEvent.log(searchForHostsEndMessage());
	}



    /**
     * "No hosts found" is logged at "info", so it shows at a lower threshold than the "moreinfo"
     * found-host records.
     */
    public final LogEvent searchNoHostsFoundEvent() {

	    return getLogEvent("info");
    }

	public final LogMessage searchNoHostsFoundMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "No third tier hosts found.";
                    }
                }))
            .setField("event", "searchNoHostsFound");

	}

	public final void searchNoHostsFound() {

		LogEvent logEvent = searchNoHostsFoundEvent();
		if (logEvent.test()) logEvent.log(searchNoHostsFoundMessage());
	}



    /**
     * One record per host found, at "moreinfo".
     */
    public final LogEvent searchForHostsFoundHostEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * The text reads "Third tier hosts found <host>." for one host; the same host also goes into
	 * the "host" field.
	 */
	public final LogMessage searchForHostsFoundHostMessage(
                String host) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Third tier hosts found " + LogPolicy.toString(host) + ".";
                    }
                }))
            .setField("event", "searchForHostsFoundHost")
            .setField("host", host);

	}

	public final void searchForHostsFoundHost(
                String host) {

		LogEvent logEvent = searchForHostsFoundHostEvent();
		if (logEvent.test()) logEvent.log(searchForHostsFoundHostMessage(host));
	}



    /**
     * Same "info" level as searchForHostsStart; the two are separate events only so each search
     * can be told apart.
     */
    public final LogEvent appSearchForHostsStartEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Same text as the load search; only the "appSearchForHostsStart" field distinguishes it.
	 */
	public final LogMessage appSearchForHostsStartMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Searching for third tier hosts to contact.";
                    }
                }))
            .setField("event", "appSearchForHostsStart");

	}

	public final void appSearchForHostsStart() {

		LogEvent logEvent = appSearchForHostsStartEvent();
		if (logEvent.test()) logEvent.log(appSearchForHostsStartMessage());
	}



    /**
     * Mirrors searchForHostsEnd at "moreinfo", and its text is the same as that one's.
     */
    public final LogEvent appSearchForHostsEndEvent() {

	    return getLogEvent("moreinfo");
    }

	public final LogMessage appSearchForHostsEndMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Finished searching for third tier hosts.";
                    }
                }))
            .setField("event", "appSearchForHostsEnd");

	}

	public final void appSearchForHostsEnd() {

		LogEvent logEvent = appSearchForHostsEndEvent();
		if (logEvent.test()) logEvent.log(appSearchForHostsEndMessage());
	}



    /**
     * Mirrors searchNoHostsFound at "info" and shares its text; the event name is
     * "appNoHostsFound", without the "search" prefix the load variant uses.
     */
    public final LogEvent appNoHostsFoundEvent() {

	    return getLogEvent("info");
    }

	public final LogMessage appNoHostsFoundMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "No third tier hosts found.";
                    }
                }))
            .setField("event", "appNoHostsFound");

	}

	public final void appNoHostsFound() {

		LogEvent logEvent = appNoHostsFoundEvent();
		if (logEvent.test()) logEvent.log(appNoHostsFoundMessage());
	}



    /**
     * Mirrors searchForHostsFoundHost at "moreinfo"; the event name tells which search found the
     * host.
     */
    public final LogEvent appSearchForHostsFoundHostEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Same text and fields as searchForHostsFoundHostMessage, except for the "event" value.
	 */
	public final LogMessage appSearchForHostsFoundHostMessage(
                String host) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Third tier hosts found " + LogPolicy.toString(host) + ".";
                    }
                }))
            .setField("event", "appSearchForHostsFoundHost")
            .setField("host", host);

	}

	public final void appSearchForHostsFoundHost(
                String host) {

		LogEvent logEvent = appSearchForHostsFoundHostEvent();
		if (logEvent.test()) logEvent.log(appSearchForHostsFoundHostMessage(host));
	}



    /**
     * Registration success for the application monitor is "moreinfo"; its failure counterpart is
     * appRegistrationFailed at "error".
     */
    public final LogEvent appRegistrationWorkedEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * A fixed-text success message with only the "event" field.
	 */
	public final LogMessage appRegistrationWorkedMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Tier3 app monitor registration succeeded.";
                    }
                }))
            .setField("event", "appRegistrationWorked");

	}

	public final void appRegistrationWorked() {

		LogEvent logEvent = appRegistrationWorkedEvent();
		if (logEvent.test()) logEvent.log(appRegistrationWorkedMessage());
	}



    /**
     * New-application notices are logged at "moreinfo".
     */
    public final LogEvent newApplicationAddedEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Stores the application name under "tfn-name", the same key addedSession uses, so both events
	 * can be searched by that name.
	 */
	public final LogMessage newApplicationAddedMessage(
                String tfn_name) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "New application " + LogPolicy.toString(tfn_name) + " added.";
                    }
                }))
            .setField("event", "newApplicationAdded")
            .setField("tfn-name", tfn_name);

	}

	public final void newApplicationAdded(
                String tfn_name) {

		LogEvent logEvent = newApplicationAddedEvent();
		if (logEvent.test()) logEvent.log(newApplicationAddedMessage(tfn_name));
	}



    /**
     * Logged at "moreinfo" when the application algorithm is reported as unset.
     */
    public final LogEvent noAppAlgorithmSetEvent() {

	    return getLogEvent("moreinfo");
    }

	public final LogMessage noAppAlgorithmSetMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "The application algorithm not set.";
                    }
                }))
            .setField("event", "noAppAlgorithmSet");

	}

	public final void noAppAlgorithmSet() {

		LogEvent logEvent = noAppAlgorithmSetEvent();
		if (logEvent.test()) logEvent.log(noAppAlgorithmSetMessage());
	}



    /**
     * The application algorithm value is logged at "moreinfo".
     */
    public final LogEvent appAlgorithmSetToEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Records the algorithm string under "lbt3-algorithm", the same key systemAlgorithmSetTo and
	 * appAlgorithmChanged use; the "event" field says which one it is.
	 */
	public final LogMessage appAlgorithmSetToMessage(
                String lbt3_algorithm) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "The application algorithm is set to " + LogPolicy.toString(lbt3_algorithm) + ".";
                    }
                }))
            .setField("event", "appAlgorithmSetTo")
            .setField("lbt3-algorithm", lbt3_algorithm);

	}

	public final void appAlgorithmSetTo(
                String lbt3_algorithm) {

		LogEvent logEvent = appAlgorithmSetToEvent();
		if (logEvent.test()) logEvent.log(appAlgorithmSetToMessage(lbt3_algorithm));
	}



    /**
     * The array-wide algorithm value is logged at "moreinfo".
     */
    public final LogEvent systemAlgorithmSetToEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Shares the "lbt3-algorithm" key with the application-level event. The text contains a double
	 * space after "array"; the string is logged as it stands.
	 */
	public final LogMessage systemAlgorithmSetToMessage(
                String lbt3_algorithm) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "The array  wide algorithm is set to " + LogPolicy.toString(lbt3_algorithm) + ".";
                    }
                }))
            .setField("event", "systemAlgorithmSetTo")
            .setField("lbt3-algorithm", lbt3_algorithm);

	}

	public final void systemAlgorithmSetTo(
                String lbt3_algorithm) {

		LogEvent logEvent = systemAlgorithmSetToEvent();
		if (logEvent.test()) logEvent.log(systemAlgorithmSetToMessage(lbt3_algorithm));
	}



    /**
     * Application change notices are logged at "moreinfo".
     */
    public final LogEvent applicationChangedEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Records only the application name; no before/after details are captured.
	 */
	public final LogMessage applicationChangedMessage(
                String tfn_name) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Application " + LogPolicy.toString(tfn_name) + " changed.";
                    }
                }))
            .setField("event", "applicationChanged")
            .setField("tfn-name", tfn_name);

	}

	public final void applicationChanged(
                String tfn_name) {

		LogEvent logEvent = applicationChangedEvent();
		if (logEvent.test()) logEvent.log(applicationChangedMessage(tfn_name));
	}



    /**
     * Algorithm transitions are logged at "moreinfo".
     */
    public final LogEvent appAlgorithmChangedEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Packs the two algorithm names into one "lbt3-algorithm" array: {old, new}. From "a" to "b",
	 * the field holds {"a","b"} and the text reads "from a to b".
	 */
	public final LogMessage appAlgorithmChangedMessage(
                String lbt3_algorithm__old,
                String lbt3_algorithm__new) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Application algorithm changed from " + LogPolicy.toString(lbt3_algorithm__old) + " to " + LogPolicy.toString(lbt3_algorithm__new) + ".";
                    }
                }))
            .setField("event", "appAlgorithmChanged")
            .setField("lbt3-algorithm", new String[] {lbt3_algorithm__old,lbt3_algorithm__new});

	}

	/**
	 * Argument order is old first, then new, matching the array layout in the message.
	 */
	public final void appAlgorithmChanged(
                String lbt3_algorithm__old,
                String lbt3_algorithm__new) {

		LogEvent logEvent = appAlgorithmChangedEvent();
		if (logEvent.test()) logEvent.log(appAlgorithmChangedMessage(lbt3_algorithm__old, lbt3_algorithm__new));
	}



    /**
     * The first statistics from a host are logged at "moreinfo".
     */
    public final LogEvent initialStatisticsEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Records the statistics Vector under "lbt3-statistics". Its contents are rendered by
	 * LogPolicy.toString when the explanation is rendered, not copied here.
	 */
	public final LogMessage initialStatisticsMessage(
                String host,
                Vector lbt3_statistics) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Initial statistic from " + LogPolicy.toString(host) + " " + LogPolicy.toString(lbt3_statistics) + " ";
                    }
                }))
            .setField("event", "initialStatistics")
            .setField("host", host)
            .setField("lbt3-statistics", lbt3_statistics);

	}

	public final void initialStatistics(
                String host,
                Vector lbt3_statistics) {

		LogEvent logEvent = initialStatisticsEvent();
		if (logEvent.test()) logEvent.log(initialStatisticsMessage(host, lbt3_statistics));
	}



    /**
     * Later statistics updates share the "moreinfo" level with initialStatistics.
     */
    public final LogEvent statisticsUpdateEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Uses the same field keys as initialStatisticsMessage; only the "event" value and the wording
	 * ("New" versus "Initial") differ.
	 */
	public final LogMessage statisticsUpdateMessage(
                String host,
                Vector lbt3_statistics) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "New statistic from " + LogPolicy.toString(host) + " " + LogPolicy.toString(lbt3_statistics);
                    }
                }))
            .setField("event", "statisticsUpdate")
            .setField("host", host)
            .setField("lbt3-statistics", lbt3_statistics);

	}

	public final void statisticsUpdate(
                String host,
                Vector lbt3_statistics) {

		LogEvent logEvent = statisticsUpdateEvent();
		if (logEvent.test()) logEvent.log(statisticsUpdateMessage(host, lbt3_statistics));
	}



    /**
     * Updates for a disconnected host are logged at "info".
     */
    public final LogEvent overduePacketEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Records the update id under "lbt3-id" together with the host it came from.
	 */
	public final LogMessage overduePacketMessage(
                String host,
                Integer lbt3_id) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return
                            "Got an update for id  " + LogPolicy.toString(lbt3_id) + "  but machine " + LogPolicy.toString(host) + " is not connected. " +
                            "It is safe to kill it, or will die eventually";
                    }
                }))
            .setField("event", "overduePacket")
            .setField("host", host)
            .setField("lbt3-id", lbt3_id);

	}

	public final void overduePacket(
                String host,
                Integer lbt3_id) {

		LogEvent logEvent = overduePacketEvent();
		if (logEvent.test()) logEvent.log(overduePacketMessage(host, lbt3_id));
	}


	/**
	 * Boxes a primitive id so the canonical builder above does the work.
	 */
	public final LogMessage overduePacketMessage(
                String host,
                int lbt3_id) {

                    return overduePacketMessage(host, Integer.valueOf(lbt3_id));
        }

	/**
	 * Boxes the id and delegates to the Integer variant, where the event test happens.
	 */
	public final void overduePacket(
                String host,
                int lbt3_id) {

                    overduePacket(host, Integer.valueOf(lbt3_id));
        }


    /**
     * Updates with an unknown id are logged at "info", the same level as overduePacket.
     */
    public final LogEvent unexpectedPacketEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Same field layout as overduePacketMessage (host and "lbt3-id"). The two differ only in text
	 * and event name: overdue means the host is not connected, unexpected means the id is unknown.
	 */
	public final LogMessage unexpectedPacketMessage(
                String host,
                Integer lbt3_id) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return
                            "Got an update for unknown id  " + LogPolicy.toString(lbt3_id) + " from machine " + LogPolicy.toString(host) + ". " +
                            "It is safe to kill it, or will die eventually";
                    }
                }))
            .setField("event", "unexpectedPacket")
            .setField("host", host)
            .setField("lbt3-id", lbt3_id);

	}

	public final void unexpectedPacket(
                String host,
                Integer lbt3_id) {

		LogEvent logEvent = unexpectedPacketEvent();
		if (logEvent.test()) logEvent.log(unexpectedPacketMessage(host, lbt3_id));
	}


	/**
	 * Boxes a primitive id and delegates to the Integer builder.
	 */
	public final LogMessage unexpectedPacketMessage(
                String host,
                int lbt3_id) {

                    return unexpectedPacketMessage(host, Integer.valueOf(lbt3_id));
        }

	/**
	 * Boxes the id; the event test runs once, inside the Integer overload.
	 */
	public final void unexpectedPacket(
                String host,
                int lbt3_id) {

                    unexpectedPacket(host, Integer.valueOf(lbt3_id));
        }


    /**
     * Ignored packets are logged at "moreinfo".
     */
    public final LogEvent ignorePacketEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Puts the raw response between newline-framed lines of text, and also records it unchanged
	 * under "lbt3-response".
	 */
	public final LogMessage ignorePacketMessage(
                String host,
                String lbt3_response) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Ignoring packet \n" + LogPolicy.toString(lbt3_response) + " \nfrom tier3 host " + LogPolicy.toString(host) + ".";
                    }
                }))
            .setField("event", "ignorePacket")
            .setField("host", host)
            .setField("lbt3-response", lbt3_response);

	}

	public final void ignorePacket(
                String host,
                String lbt3_response) {

		LogEvent logEvent = ignorePacketEvent();
		if (logEvent.test()) logEvent.log(ignorePacketMessage(host, lbt3_response));
	}



    /**
     * The switch to round robin is logged at "info".
     */
    public final LogEvent hostsUnavailableEvent() {

	    return getLogEvent("info");
    }

	/**
	 * A fixed-text notice with no parameters; which hosts lacked capacity is not recorded here.
	 */
	public final LogMessage hostsUnavailableMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "No Tier3 hosts appear have any spare capacity - using round robin load balancing.";
                    }
                }))
            .setField("event", "hostsUnavailable");

	}

	public final void hostsUnavailable() {

		LogEvent logEvent = hostsUnavailableEvent();
		if (logEvent.test()) logEvent.log(hostsUnavailableMessage());
	}



    /**
     * The candidate set is logged at "info".
     */
    public final LogEvent launchChoicesEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Stores the ILaunchGroup object itself under "launch-host-group". The text shows whatever
	 * LogPolicy.toString gives for it.
	 */
	public final LogMessage launchChoicesMessage(
                ILaunchGroup launch_host_group) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Choosing host from this set " + LogPolicy.toString(launch_host_group) + ".";
                    }
                }))
            .setField("event", "launchChoices")
            .setField("launch-host-group", launch_host_group);

	}

	public final void launchChoices(
                ILaunchGroup launch_host_group) {

		LogEvent logEvent = launchChoicesEvent();
		if (logEvent.test()) logEvent.log(launchChoicesMessage(launch_host_group));
	}



    /**
     * Per-host candidate details are "moreinfo", a different threshold from the "info" set logged
     * by launchChoices.
     */
    public final LogEvent hostCandidateEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Records one spare-capacity number per host under "lbt3-sp".
	 */
	public final LogMessage hostCandidateMessage(
                String host,
                Integer lbt3_sp) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Host " + LogPolicy.toString(host) + " spare capacities " + LogPolicy.toString(lbt3_sp);
                    }
                }))
            .setField("event", "hostCandidate")
            .setField("host", host)
            .setField("lbt3-sp", lbt3_sp);

	}

	public final void hostCandidate(
                String host,
                Integer lbt3_sp) {

		LogEvent logEvent = hostCandidateEvent();
		if (logEvent.test()) logEvent.log(hostCandidateMessage(host, lbt3_sp));
	}


	/**
	 * Boxes a primitive spare capacity and delegates to the Integer builder.
	 */
	public final LogMessage hostCandidateMessage(
                String host,
                int lbt3_sp) {

                    return hostCandidateMessage(host, Integer.valueOf(lbt3_sp));
        }

	/**
	 * Boxes the capacity and delegates; the event is tested once, in the Integer overload.
	 */
	public final void hostCandidate(
                String host,
                int lbt3_sp) {

                    hostCandidate(host, Integer.valueOf(lbt3_sp));
        }


    /**
     * Session-based candidate details are logged at "moreinfo".
     */
    public final LogEvent hostCandidateSessionsEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Takes two counts from the caller, a weighted count and a raw count, and performs no
	 * weighting itself. For example, passing 6 and 3 records 6 as "lb-sessiontable-sessioncount"
	 * and 3 as "lbt3-statistic-value".
	 */
	public final LogMessage hostCandidateSessionsMessage(
                String host,
                Integer lb_sessiontable_sessioncount,
                Integer lbt3_statistic_value) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return
                            "Host " + LogPolicy.toString(host) + " has weighted session count = " + LogPolicy.toString(lb_sessiontable_sessioncount) + " " +
                            "(raw session count = " + LogPolicy.toString(lbt3_statistic_value) + ")";
                    }
                }))
            .setField("event", "hostCandidateSessions")
            .setField("host", host)
            .setField("lb-sessiontable-sessioncount", lb_sessiontable_sessioncount)
            .setField("lbt3-statistic-value", lbt3_statistic_value);

	}

	/**
	 * The canonical logger for session candidates. Every primitive overload of
	 * hostCandidateSessions delegates here.
	 */
	public final void hostCandidateSessions(
                String host,
                Integer lb_sessiontable_sessioncount,
                Integer lbt3_statistic_value) {

		LogEvent logEvent = hostCandidateSessionsEvent();
		if (logEvent.test()) logEvent.log(hostCandidateSessionsMessage(host, lb_sessiontable_sessioncount, lbt3_statistic_value));
	}


	/**
	 * Boxes only the weighted count before delegating.
	 */
	public final LogMessage hostCandidateSessionsMessage(
                String host,
                int lb_sessiontable_sessioncount,
                Integer lbt3_statistic_value) {

                    return hostCandidateSessionsMessage(host, Integer.valueOf(lb_sessiontable_sessioncount), lbt3_statistic_value);
        }


	/**
	 * Boxes both counts; an all-int call binds here as the most specific overload.
	 */
	public final LogMessage hostCandidateSessionsMessage(
                String host,
                int lb_sessiontable_sessioncount,
                int lbt3_statistic_value) {

                    return hostCandidateSessionsMessage(host, Integer.valueOf(lb_sessiontable_sessioncount), Integer.valueOf(lbt3_statistic_value));
        }

	/**
	 * Boxes the weighted count and keeps the raw count as passed.
	 */
	public final void hostCandidateSessions(
                String host,
                int lb_sessiontable_sessioncount,
                Integer lbt3_statistic_value) {

                    hostCandidateSessions(host, Integer.valueOf(lb_sessiontable_sessioncount), lbt3_statistic_value);
        }

	/**
	 * Boxes both counts and delegates; the Integer overload does the test and logging.
	 */
	public final void hostCandidateSessions(
                String host,
                int lb_sessiontable_sessioncount,
                int lbt3_statistic_value) {

                    hostCandidateSessions(host, Integer.valueOf(lb_sessiontable_sessioncount), Integer.valueOf(lbt3_statistic_value));
        }


	/**
	 * Boxes only the raw count.
	 */
	public final LogMessage hostCandidateSessionsMessage(
                String host,
                Integer lb_sessiontable_sessioncount,
                int lbt3_statistic_value) {

                    return hostCandidateSessionsMessage(host, lb_sessiontable_sessioncount, Integer.valueOf(lbt3_statistic_value));
        }

	/**
	 * Boxes only the raw count before delegating to the canonical logger.
	 */
	public final void hostCandidateSessions(
                String host,
                Integer lb_sessiontable_sessioncount,
                int lbt3_statistic_value) {

                    hostCandidateSessions(host, lb_sessiontable_sessioncount, Integer.valueOf(lbt3_statistic_value));
        }


    /**
     * The summary across all hosts is logged at "moreinfo".
     */
    public final LogEvent hostSessionSummaryEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * Records totals and a mean computed by the caller; nothing is derived here. With 12 sessions
	 * across 4 hosts, the caller passes 12, 4 and whatever mean it computed, and all three are
	 * stored as given.
	 */
	public final LogMessage hostSessionSummaryMessage(
                Integer lb_sessiontable_sessioncount,
                Integer lbt3_hosts,
                Integer lbt3_statistic_value) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return
                            "Total tier3 sessions " + LogPolicy.toString(lb_sessiontable_sessioncount) + "; total tier3 hosts " + LogPolicy.toString(lbt3_hosts) + ";  " +
                            "mean session count " + LogPolicy.toString(lbt3_statistic_value) + ".";
                    }
                }))
            .setField("event", "hostSessionSummary")
            .setField("lb-sessiontable-sessioncount", lb_sessiontable_sessioncount)
            .setField("lbt3-hosts", lbt3_hosts)
            .setField("lbt3-statistic-value", lbt3_statistic_value);

	}

	/**
	 * The canonical summary logger. Each primitive overload below boxes its int arguments and ends
	 * here.
	 */
	public final void hostSessionSummary(
                Integer lb_sessiontable_sessioncount,
                Integer lbt3_hosts,
                Integer lbt3_statistic_value) {

		LogEvent logEvent = hostSessionSummaryEvent();
		if (logEvent.test()) logEvent.log(hostSessionSummaryMessage(lb_sessiontable_sessioncount, lbt3_hosts, lbt3_statistic_value));
	}


	/**
	 * Boxes the session total only.
	 */
	public final LogMessage hostSessionSummaryMessage(
                int lb_sessiontable_sessioncount,
                Integer lbt3_hosts,
                Integer lbt3_statistic_value) {

                    return hostSessionSummaryMessage(Integer.valueOf(lb_sessiontable_sessioncount), lbt3_hosts, lbt3_statistic_value);
        }


	/**
	 * Boxes the session total and host count; the mean stays as passed.
	 */
	public final LogMessage hostSessionSummaryMessage(
                int lb_sessiontable_sessioncount,
                int lbt3_hosts,
                Integer lbt3_statistic_value) {

                    return hostSessionSummaryMessage(Integer.valueOf(lb_sessiontable_sessioncount), Integer.valueOf(lbt3_hosts), lbt3_statistic_value);
        }


	/**
	 * Boxes all three values; an all-int call resolves here.
	 */
	public final LogMessage hostSessionSummaryMessage(
                int lb_sessiontable_sessioncount,
                int lbt3_hosts,
                int lbt3_statistic_value) {

                    return hostSessionSummaryMessage(Integer.valueOf(lb_sessiontable_sessioncount), Integer.valueOf(lbt3_hosts), Integer.valueOf(lbt3_statistic_value));
        }

	/**
	 * Boxes the session total and delegates to the canonical logger.
	 */
	public final void hostSessionSummary(
                int lb_sessiontable_sessioncount,
                Integer lbt3_hosts,
                Integer lbt3_statistic_value) {

                    hostSessionSummary(Integer.valueOf(lb_sessiontable_sessioncount), lbt3_hosts, lbt3_statistic_value);
        }

	/**
	 * Boxes the session total and host count, then delegates.
	 */
	public final void hostSessionSummary(
                int lb_sessiontable_sessioncount,
                int lbt3_hosts,
                Integer lbt3_statistic_value) {

                    hostSessionSummary(Integer.valueOf(lb_sessiontable_sessioncount), Integer.valueOf(lbt3_hosts), lbt3_statistic_value);
        }

	/**
	 * Boxes all three summary values before delegating.
	 */
	public final void hostSessionSummary(
                int lb_sessiontable_sessioncount,
                int lbt3_hosts,
                int lbt3_statistic_value) {

                    hostSessionSummary(Integer.valueOf(lb_sessiontable_sessioncount), Integer.valueOf(lbt3_hosts), Integer.valueOf(lbt3_statistic_value));
        }


	/**
	 * Boxes only the host count.
	 */
	public final LogMessage hostSessionSummaryMessage(
                Integer lb_sessiontable_sessioncount,
                int lbt3_hosts,
                Integer lbt3_statistic_value) {

                    return hostSessionSummaryMessage(lb_sessiontable_sessioncount, Integer.valueOf(lbt3_hosts), lbt3_statistic_value);
        }


	/**
	 * Boxes the host count and mean; the session total stays boxed as passed.
	 */
	public final LogMessage hostSessionSummaryMessage(
                Integer lb_sessiontable_sessioncount,
                int lbt3_hosts,
                int lbt3_statistic_value) {

                    return hostSessionSummaryMessage(lb_sessiontable_sessioncount, Integer.valueOf(lbt3_hosts), Integer.valueOf(lbt3_statistic_value));
        }

	/**
	 * Boxes only the host count before delegating.
	 */
	public final void hostSessionSummary(
                Integer lb_sessiontable_sessioncount,
                int lbt3_hosts,
                Integer lbt3_statistic_value) {

                    hostSessionSummary(lb_sessiontable_sessioncount, Integer.valueOf(lbt3_hosts), lbt3_statistic_value);
        }

	/**
	 * Boxes the host count and mean, then delegates to the canonical logger.
	 */
	public final void hostSessionSummary(
                Integer lb_sessiontable_sessioncount,
                int lbt3_hosts,
                int lbt3_statistic_value) {

                    hostSessionSummary(lb_sessiontable_sessioncount, Integer.valueOf(lbt3_hosts), Integer.valueOf(lbt3_statistic_value));
        }


	/**
	 * Boxes only the mean.
	 */
	public final LogMessage hostSessionSummaryMessage(
                Integer lb_sessiontable_sessioncount,
                Integer lbt3_hosts,
                int lbt3_statistic_value) {

                    return hostSessionSummaryMessage(lb_sessiontable_sessioncount, lbt3_hosts, Integer.valueOf(lbt3_statistic_value));
        }

	/**
	 * Boxes only the mean and delegates; the event test happens once, downstream.
	 */
	public final void hostSessionSummary(
                Integer lb_sessiontable_sessioncount,
                Integer lbt3_hosts,
                int lbt3_statistic_value) {

                    hostSessionSummary(lb_sessiontable_sessioncount, lbt3_hosts, Integer.valueOf(lbt3_statistic_value));
        }


    /**
     * Deselection because of stale or missing capacity data is logged at "info".
     */
    public final LogEvent hostNotAvailableEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Records only the host. The text covers both the stale and the missing case, so the log does
	 * not say which one applied.
	 */
	public final LogMessage hostNotAvailableMessage(
                String host) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Host " + LogPolicy.toString(host) + " deselected from list of launch candidates. Its capacity data is stale OR it is not supplying capacity data.";
                    }
                }))
            .setField("event", "hostNotAvailable")
            .setField("host", host);

	}

	public final void hostNotAvailable(
                String host) {

		LogEvent logEvent = hostNotAvailableEvent();
		if (logEvent.test()) logEvent.log(hostNotAvailableMessage(host));
	}



    /**
     * Deselection for lack of spare capacity is logged at "info", the same level as
     * hostNotAvailable.
     */
    public final LogEvent hostNoSpareCapEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Same single "host" field as hostNotAvailableMessage; only the event name and wording give
	 * the reason.
	 */
	public final LogMessage hostNoSpareCapMessage(
                String host) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Host " + LogPolicy.toString(host) + " deselected from list of launch candidates. It has no spare capacity.";
                    }
                }))
            .setField("event", "hostNoSpareCap")
            .setField("host", host);

	}

	public final void hostNoSpareCap(
                String host) {

		LogEvent logEvent = hostNoSpareCapEvent();
		if (logEvent.test()) logEvent.log(hostNoSpareCapMessage(host));
	}



    /**
     * Logged at "info" when a host is marked unavailable for launch.
     */
    public final LogEvent hostNotAvailableInENSEvent() {

	    return getLogEvent("info");
    }

	/**
	 * The text quotes the marker with escaped double quotes; the host also goes into the "host"
	 * field.
	 */
	public final LogMessage hostNotAvailableInENSMessage(
                String host) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Host " + LogPolicy.toString(host) + " is marked \"not available for launch\" in ENS.";
                    }
                }))
            .setField("event", "hostNotAvailableInENS")
            .setField("host", host);

	}

	public final void hostNotAvailableInENS(
                String host) {

		LogEvent logEvent = hostNotAvailableInENSEvent();
		if (logEvent.test()) logEvent.log(hostNotAvailableInENSMessage(host));
	}



    /**
     * A generic exclusion notice at "info" that gives no reason.
     */
    public final LogEvent hostNotConsideredEvent() {

	    return getLogEvent("info");
    }

	/**
	 * The text ends with a trailing space and gives no cause; pair it with the reason-specific
	 * events when you read logs.
	 */
	public final LogMessage hostNotConsideredMessage(
                String host) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Host " + LogPolicy.toString(host) + " NOT considered for launch. ";
                    }
                }))
            .setField("event", "hostNotConsidered")
            .setField("host", host);

	}

	public final void hostNotConsidered(
                String host) {

		LogEvent logEvent = hostNotConsideredEvent();
		if (logEvent.test()) logEvent.log(hostNotConsideredMessage(host));
	}



    /**
     * The final preference order is logged at "info".
     */
    public final LogEvent launchResultsEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Stores the ILaunchGroups object under "launch-group". The text describes it as being in
	 * descending order of preference, an order set by the caller's object, not here.
	 */
	public final LogMessage launchResultsMessage(
                ILaunchGroups launch_group) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "The tier3 launch groups in descending order of preference are " + LogPolicy.toString(launch_group) + ".";
                    }
                }))
            .setField("event", "launchResults")
            .setField("launch-group", launch_group);

	}

	public final void launchResults(
                ILaunchGroups launch_group) {

		LogEvent logEvent = launchResultsEvent();
		if (logEvent.test()) logEvent.log(launchResultsMessage(launch_group));
	}



    /**
     * The least-loaded and most-loaded groups are logged at "info".
     */
    public final LogEvent launchResultsSessionsEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Order matters: the first argument is reported as the group with the fewest sessions and the
	 * second as the one with the most. Swapping them at a call site would swap the labels in the
	 * text.
	 */
	public final LogMessage launchResultsSessionsMessage(
                ILaunchGroup launch_host_group,
                ILaunchGroup launch_host_group2) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "The tier3 launch group with least sessions is \n" + LogPolicy.toString(launch_host_group) + " \nand the tier3 launch group with most sessions is \n" + LogPolicy.toString(launch_host_group2);
                    }
                }))
            .setField("event", "launchResultsSessions")
            .setField("launch-host-group", launch_host_group)
            .setField("launch-host-group2", launch_host_group2);

	}

	/**
	 * Passes both groups to the builder in the same order.
	 */
	public final void launchResultsSessions(
                ILaunchGroup launch_host_group,
                ILaunchGroup launch_host_group2) {

		LogEvent logEvent = launchResultsSessionsEvent();
		if (logEvent.test()) logEvent.log(launchResultsSessionsMessage(launch_host_group, launch_host_group2));
	}



    /**
     * Logged at "info" when a launch host is missing from the load data table.
     */
    public final LogEvent failedToFindLaunchHostEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Only the host name is recorded; the text says an add will be attempted, and the caller is
	 * the one that attempts it.
	 */
	public final LogMessage failedToFindLaunchHostMessage(
                String host) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Failed to find a reference to " + LogPolicy.toString(host) + " in the load data table; trying to add it.";
                    }
                }))
            .setField("event", "failedToFindLaunchHost")
            .setField("host", host);

	}

	public final void failedToFindLaunchHost(
                String host) {

		LogEvent logEvent = failedToFindLaunchHostEvent();
		if (logEvent.test()) logEvent.log(failedToFindLaunchHostMessage(host));
	}



    /**
     * Host additions are logged at "info".
     */
    public final LogEvent addHostEvent() {

	    return getLogEvent("info");
    }

	/**
	 * The canonical add-host builder: every overload with primitive arguments boxes them and
	 * delegates here. It records ten values, each under its own hyphenated key.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    // The text puts the listening port after launch state, although ip_port is the
                    // third parameter, so the text order differs from both the parameter order and
                    // the field order.
                    public String toString() {
                        return
                            "Adding to the Tier3 load balancing host list " +
                                "host " + LogPolicy.toString(host) + " " +
                                "address " + LogPolicy.toString(lbt3_address) + " " +
                                "status " + LogPolicy.toString(lbt3_status) + " " +
                                "launchstate " + LogPolicy.toString(lbt3_launchstate) + " " +
                                "listening port " + LogPolicy.toString(ip_port) + " " +
                                "windowsize " + LogPolicy.toString(lbt3_windowsize) + " " +
                                "samplerate " + LogPolicy.toString(lbt3_samplerate) + " " +
                                "replyfrequency " + LogPolicy.toString(lbt3_replyfrequency) + " " +
                                "percentchange " + LogPolicy.toString(lbt3_percentchange) + " " +
                                "weighting " + LogPolicy.toString(lbt3_weighting) + " ";
                    }
                }))
            .setField("event", "addHost")
            .setField("host", host)
            .setField("lbt3-address", lbt3_address)
            .setField("ip-port", ip_port)
            .setField("lbt3-status", lbt3_status)
            .setField("lbt3-launchstate", lbt3_launchstate)
            .setField("lbt3-windowsize", lbt3_windowsize)
            .setField("lbt3-samplerate", lbt3_samplerate)
            .setField("lbt3-replyfrequency", lbt3_replyfrequency)
            .setField("lbt3-percentchange", lbt3_percentchange)
            .setField("lbt3-weighting", lbt3_weighting);

	}

	/**
	 * The canonical add-host logger. Each primitive combination of addHost below boxes its ints
	 * and reaches this method, the only one that tests the event.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

		LogEvent logEvent = addHostEvent();
		if (logEvent.test()) logEvent.log(addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, lbt3_replyfrequency, lbt3_percentchange, lbt3_weighting));
	}


	/**
	 * Boxes only the port.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                int ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, Integer.valueOf(ip_port), lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, lbt3_replyfrequency, lbt3_percentchange, lbt3_weighting);
        }

	/**
	 * Boxes only the port and delegates to the canonical logger.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                int ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    addHost(host, lbt3_address, Integer.valueOf(ip_port), lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, lbt3_replyfrequency, lbt3_percentchange, lbt3_weighting);
        }


	/**
	 * Boxes the window size; the port stays as passed.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                int lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, Integer.valueOf(lbt3_windowsize), lbt3_samplerate, lbt3_replyfrequency, lbt3_percentchange, lbt3_weighting);
        }


	/**
	 * Boxes window size and sample rate.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                int lbt3_windowsize,
                int lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, Integer.valueOf(lbt3_windowsize), Integer.valueOf(lbt3_samplerate), lbt3_replyfrequency, lbt3_percentchange, lbt3_weighting);
        }


	/**
	 * Boxes window size, sample rate and reply frequency.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                int lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, Integer.valueOf(lbt3_windowsize), Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), lbt3_percentchange, lbt3_weighting);
        }


	/**
	 * Boxes the four sampling values; weighting stays as passed.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                int lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                Integer lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, Integer.valueOf(lbt3_windowsize), Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), lbt3_weighting);
        }


	/**
	 * Boxes all five sampling and weighting values; the port stays as passed.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                int lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                int lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, Integer.valueOf(lbt3_windowsize), Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), Integer.valueOf(lbt3_weighting));
        }

	/**
	 * Boxes window size and delegates to the canonical logger.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                int lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, Integer.valueOf(lbt3_windowsize), lbt3_samplerate, lbt3_replyfrequency, lbt3_percentchange, lbt3_weighting);
        }

	/**
	 * Boxes window size and sample rate before delegating.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                int lbt3_windowsize,
                int lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, Integer.valueOf(lbt3_windowsize), Integer.valueOf(lbt3_samplerate), lbt3_replyfrequency, lbt3_percentchange, lbt3_weighting);
        }

	/**
	 * Boxes the first three sampling values and delegates.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                int lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, Integer.valueOf(lbt3_windowsize), Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), lbt3_percentchange, lbt3_weighting);
        }

	/**
	 * Boxes four values and keeps weighting boxed as passed.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                int lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                Integer lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, Integer.valueOf(lbt3_windowsize), Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), lbt3_weighting);
        }

	/**
	 * Boxes all five trailing values; the event test happens in the canonical addHost.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                int lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                int lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, Integer.valueOf(lbt3_windowsize), Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), Integer.valueOf(lbt3_weighting));
        }


	/**
	 * Boxes the sample rate alone; window size stays as passed.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                int lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, Integer.valueOf(lbt3_samplerate), lbt3_replyfrequency, lbt3_percentchange, lbt3_weighting);
        }


	/**
	 * Boxes sample rate and reply frequency.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), lbt3_percentchange, lbt3_weighting);
        }


	/**
	 * Boxes sample rate, reply frequency and percent change.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                Integer lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), lbt3_weighting);
        }


	/**
	 * Boxes the last four values.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                int lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), Integer.valueOf(lbt3_weighting));
        }

	/**
	 * Boxes sample rate and delegates to the canonical logger.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                int lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, Integer.valueOf(lbt3_samplerate), lbt3_replyfrequency, lbt3_percentchange, lbt3_weighting);
        }

	/**
	 * Boxes sample rate and reply frequency, then delegates.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), lbt3_percentchange, lbt3_weighting);
        }

	/**
	 * Boxes sample rate through percent change and delegates.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                Integer lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), lbt3_weighting);
        }

	/**
	 * Boxes the last four values and delegates.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                int lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                int lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, Integer.valueOf(lbt3_samplerate), Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), Integer.valueOf(lbt3_weighting));
        }


	/**
	 * Boxes reply frequency alone.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                int lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, Integer.valueOf(lbt3_replyfrequency), lbt3_percentchange, lbt3_weighting);
        }


	/**
	 * Boxes reply frequency and percent change.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                Integer lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), lbt3_weighting);
        }


	/**
	 * Boxes the last three values.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                int lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), Integer.valueOf(lbt3_weighting));
        }

	/**
	 * Boxes reply frequency and delegates.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                int lbt3_replyfrequency,
                Integer lbt3_percentchange,
                Integer lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, Integer.valueOf(lbt3_replyfrequency), lbt3_percentchange, lbt3_weighting);
        }

	/**
	 * Boxes reply frequency and percent change before delegating.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                Integer lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), lbt3_weighting);
        }

	/**
	 * Boxes the last three values and delegates to the canonical logger.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                int lbt3_replyfrequency,
                int lbt3_percentchange,
                int lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, Integer.valueOf(lbt3_replyfrequency), Integer.valueOf(lbt3_percentchange), Integer.valueOf(lbt3_weighting));
        }


	/**
	 * Boxes percent change alone.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                int lbt3_percentchange,
                Integer lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, lbt3_replyfrequency, Integer.valueOf(lbt3_percentchange), lbt3_weighting);
        }


	/**
	 * Boxes percent change and weighting.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                int lbt3_percentchange,
                int lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, lbt3_replyfrequency, Integer.valueOf(lbt3_percentchange), Integer.valueOf(lbt3_weighting));
        }

	/**
	 * Boxes percent change and delegates.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                int lbt3_percentchange,
                Integer lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, lbt3_replyfrequency, Integer.valueOf(lbt3_percentchange), lbt3_weighting);
        }

	/**
	 * Boxes the last two values and delegates.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                int lbt3_percentchange,
                int lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, lbt3_replyfrequency, Integer.valueOf(lbt3_percentchange), Integer.valueOf(lbt3_weighting));
        }


	/**
	 * Boxes weighting alone.
	 */
	public final LogMessage addHostMessage(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                int lbt3_weighting) {

                    return addHostMessage(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, lbt3_replyfrequency, lbt3_percentchange, Integer.valueOf(lbt3_weighting));
        }

	/**
	 * Boxes weighting and delegates; the canonical addHost then runs the event test.
	 */
	public final void addHost(
                String host,
                String lbt3_address,
                Integer ip_port,
                String lbt3_status,
                String lbt3_launchstate,
                Integer lbt3_windowsize,
                Integer lbt3_samplerate,
                Integer lbt3_replyfrequency,
                Integer lbt3_percentchange,
                int lbt3_weighting) {

                    addHost(host, lbt3_address, ip_port, lbt3_status, lbt3_launchstate, lbt3_windowsize, lbt3_samplerate, lbt3_replyfrequency, lbt3_percentchange, Integer.valueOf(lbt3_weighting));
        }



    /**
     * Host removals are logged at "info".
     */
    public final LogEvent removeHostEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Records status and launch state as they were at removal. The text and fields match
	 * deleteHostMessage apart from the verb and event name.
	 */
	public final LogMessage removeHostMessage(
                String host,
                String lbt3_status,
                String lbt3_launchstate) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return
                            "Removing host " + LogPolicy.toString(host) + " status " + LogPolicy.toString(lbt3_status) + " launchstate " + LogPolicy.toString(lbt3_launchstate) + 
                                " from the Tier3 load balancing host list.";
                    }
                }))
            .setField("event", "removeHost")
            .setField("host", host)
            .setField("lbt3-status", lbt3_status)
            .setField("lbt3-launchstate", lbt3_launchstate);

	}

	/**
	 * Logs a removal with the host's status and launch state.
	 */
	public final void removeHost(
                String host,
                String lbt3_status,
                String lbt3_launchstate) {

		LogEvent logEvent = removeHostEvent();
		if (logEvent.test()) logEvent.log(removeHostMessage(host, lbt3_status, lbt3_launchstate));
	}



    /**
     * Host deletions are logged at "info", alongside removeHost.
     */
    public final LogEvent deleteHostEvent() {

	    return getLogEvent("info");
    }

	/**
	 * Same three fields as removeHostMessage; only "Deleting" and the "deleteHost" event name tell
	 * the two apart.
	 */
	public final LogMessage deleteHostMessage(
                String host,
                String lbt3_status,
                String lbt3_launchstate) {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return
                            "Deleting host " + LogPolicy.toString(host) + " status " + LogPolicy.toString(lbt3_status) + " launchstate " + LogPolicy.toString(lbt3_launchstate) + 
                                " from the Tier3 load balancing host list.";
                    }
                }))
            .setField("event", "deleteHost")
            .setField("host", host)
            .setField("lbt3-status", lbt3_status)
            .setField("lbt3-launchstate", lbt3_launchstate);

	}

	/**
	 * Logs a deletion with the host's status and launch state.
	 */
	public final void deleteHost(
                String host,
                String lbt3_status,
                String lbt3_launchstate) {

		LogEvent logEvent = deleteHostEvent();
		if (logEvent.test()) logEvent.log(deleteHostMessage(host, lbt3_status, lbt3_launchstate));
	}



    /**
     * Load listener registration success is "moreinfo"; loadRegistrationFailed is its "error"
     * counterpart.
     */
    public final LogEvent loadRegistrationWorkedEvent() {

	    return getLogEvent("moreinfo");
    }

	/**
	 * A fixed-text success message with only the "event" field.
	 */
	public final LogMessage loadRegistrationWorkedMessage() {

		return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return "Tier3 load listener registration succeeded.";
                    }
                }))
            .setField("event", "loadRegistrationWorked");

	}

	/**
	 * Logs that load listener registration succeeded.
	 */
	public final void loadRegistrationWorked() {

		LogEvent logEvent = loadRegistrationWorkedEvent();
		if (logEvent.test()) logEvent.log(loadRegistrationWorkedMessage());
	}


    //
    // Host availability messages
    //

    public final LogEvent requestSucceededEvent() {

	// Successful requests are logged at "info", the same level as failed ones, so both appear
	// together.
	return getLogEvent("info");
    }

    /**
     * Takes the raw request and response strings and records each under its own key along with the
     * host and status.
     */
    public final LogMessage requestSucceededMessage(
                    String host,
                    String lbt3_status,
                    String lbt3_request,
                    String lbt3_response) {

        return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    // The text's first line joins host and status, and the request and response
                    // each get a line of their own.
                    public String toString() {
                        return
                            "Request to " + LogPolicy.toString(host) + " " + LogPolicy.toString(lbt3_status) + "\n" +
                            "Request: " + LogPolicy.toString(lbt3_request) + "\n" +
                            "Response: "+ LogPolicy.toString(lbt3_response);
                    }
                }))
            .setField("event", "requestSucceeded")
            .setField("host", host)
            .setField("lbt3-status", lbt3_status)
            .setField("lbt3-request", lbt3_request)
            .setField("lbt3-response", lbt3_response);
    }

    /**
     * Logs a request outcome only when the "info" event passes its test.
     */
    public final void requestSucceeded(
                    String host,
                    String lbt3_status,
                    String lbt3_request,
                    String lbt3_response) {

        LogEvent logEvent = requestSucceededEvent();
        if (logEvent.test()) logEvent.log(requestSucceededMessage(host, lbt3_status, lbt3_request, lbt3_response));
    }

    /**
     * Request failures share the "info" level with successes rather than using "error".
     */
    public final LogEvent requestFailedEvent() {

	return getLogEvent("info");
    }

    /**
     * Records the Throwable under "java-exception" and shows it in the text through
     * LogPolicy.toString.
     */
    public final LogMessage requestFailedMessage(
                    String host,
                    String lbt3_request,
                    Throwable java_exception) {

        return getMessage()
            .setExplanation(getExplanation(
                new Object() {
                    public String toString() {
                        return
                            "Request to " + LogPolicy.toString(host) + " FAILED\n" +
                            "Request: " + LogPolicy.toString(lbt3_request) + "\n" +
                            "Exception: "+ LogPolicy.toString(java_exception);
                    }
                }))
            .setField("event", "requestFailed")
            .setField("host", host)
            .setField("lbt3-request", lbt3_request)
            .setField("java-exception", java_exception);
    }

    /**
     * Logs a failed request with its exception when the event is enabled.
     */
    public final void requestFailed(
                    String host,
                    String lbt3_request,
                    Throwable java_exception) {

        LogEvent logEvent = requestFailedEvent();
        if (logEvent.test()) logEvent.log(requestFailedMessage(host, lbt3_request, java_exception));
    }

	//
	// Error messages
	//

	public final LogEvent notLicensedEvent() {

        // Error-level events are tested against the "error" threshold, separate from the
        // informational ones.
        return getLogEvent("error");
	}

	/**
	 * Error messages use getErrorMessage and getErrorExplanation, which take three strings instead
	 * of a lazily rendered object. Here they read as the problem, its effect, and the remedy.
	 */
	public final LogMessage notLicensedMessage() {

        // These strings are plain literals, so nothing is deferred; the explanation is complete as
        // soon as it is built.
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "The server is not licensed for CPU-based or memory-based tier3 load balancing.",
                "Tier3 load balancing will use the default (sessions-based) policy.",
                "Add a Tier3 load balancing license to use CPU-based or memory-based tier3 load balancing."))
            .setField("event", "notLicensed");
	}

	/**
	 * Logs the licensing error when the "error" event passes.
	 */
	public final void notLicensed() {

		LogEvent logEvent = notLicensedEvent();
		if (logEvent.test()) logEvent.log(notLicensedMessage());
	}



	/**
	 * Policy failures are logged at "error".
	 */
	public final LogEvent policyFailureEvent() {

        return getLogEvent("error");
	}

	/**
	 * A fixed three-part explanation with only the "event" field.
	 */
	public final LogMessage policyFailureMessage() {

        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Failed to determine tier3 load balancing policy from configuration.",
                "Tier3 load balancing will be unavailable.",
                "Check and correct the configuration, then restart Lorranix."))
            .setField("event", "policyFailure");
	}

	/**
	 * Logs the policy failure when enabled.
	 */
	public final void policyFailure() {

		LogEvent logEvent = policyFailureEvent();
		if (logEvent.test()) logEvent.log(policyFailureMessage());
	}


	/**
	 * Logged at "error" when the listening socket cannot be created.
	 */
	public final LogEvent listeningFailureEvent() {

        return getLogEvent("error");
	}

	/**
	 * Carries no port or exception; portBindFailMessage covers the case where the port is known.
	 */
	public final LogMessage listeningFailureMessage() {

        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Unable to create a listening socket for Load Balancing updates.",
                "Load Balancing will be unavailable.",
                "Restart the server"))
            .setField("event", "listeningFailure");
	}

	/**
	 * Logs the socket failure when enabled.
	 */
	public final void listeningFailure() {

		LogEvent logEvent = listeningFailureEvent();
		if (logEvent.test()) logEvent.log(listeningFailureMessage());
	}


	/**
	 * Registration failures for configuration changes are logged at "error".
	 */
	public final LogEvent configChangeRegistrationFailedEvent() {

        return getLogEvent("error");
	}

	/**
	 * Builds the first explanation string eagerly by concatenation, so the exception is rendered
	 * here even though the message is built only after test() passes.
	 */
	public final LogMessage configChangeRegistrationFailedMessage(Throwable java_exception) {

        // The unqualified toString(java_exception) resolves to the static LogPolicy helper,
        // because this code sits directly in the class, not inside an anonymous Object.
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Failed to register the third tier load balancing service for configuration changes   \n" +
                "Exception was: " + toString(java_exception) + ".",
                "Load Balancing will not pick up configuration changes.",
                "Check load balancing error messages for the problem."))
            .setField("event", "configChangeRegistrationFailed")
            .setField("java-exception", java_exception);
	}

	/**
	 * Logs the registration failure along with its exception.
	 */
	public final void configChangeRegistrationFailed(Throwable java_exception) {

		LogEvent logEvent = configChangeRegistrationFailedEvent();
		if (logEvent.test()) logEvent.log(configChangeRegistrationFailedMessage(java_exception));
	}


	/**
	 * Registration failures for application changes are logged at "error".
	 */
	public final LogEvent appRegistrationFailedEvent() {

        return getLogEvent("error");
	}

	/**
	 * Same layout as configChangeRegistrationFailedMessage: the exception goes into the first text
	 * part and the "java-exception" field.
	 */
	public final LogMessage appRegistrationFailedMessage(Throwable java_exception) {

        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Failed to register the third tier load balancing service for application changes\n" +
                "Exception was: " + toString(java_exception) + ".",
                "Load Balancing will not pick up application changes.",
                "Check load balancing error messages for the problem."))
            .setField("event", "appRegistrationFailed")
            .setField("java-exception", java_exception);
	}

	/**
	 * Logs the application-registration failure when enabled.
	 */
	public final void appRegistrationFailed(Throwable java_exception) {

		LogEvent logEvent = appRegistrationFailedEvent();
		if (logEvent.test()) logEvent.log(appRegistrationFailedMessage(java_exception));
	}


	/**
	 * Registration failures for load updates are logged at "error".
	 */
	public final LogEvent loadRegistrationFailedEvent() {

        return getLogEvent("error");
	}

	/**
	 * Eagerly renders the exception into the first explanation string and also stores it under
	 * "java-exception".
	 */
	public final LogMessage loadRegistrationFailedMessage(Throwable java_exception) {

        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Failed to register the third tier load balancing service for host load changes\n" +
                "Exception was: " + toString(java_exception) + ".",
                "Load Balancing will not detect load changes reported by Tier3 hosts.",
                "Check load balancing error messages for the problem."))
            .setField("event", "loadRegistrationFailed")
            .setField("java-exception", java_exception);
	}

	/**
	 * Logs the load-registration failure when enabled.
	 */
	public final void loadRegistrationFailed(Throwable java_exception) {

		LogEvent logEvent = loadRegistrationFailedEvent();
		if (logEvent.test()) logEvent.log(loadRegistrationFailedMessage(java_exception));
	}



	/**
	 * Incomplete data from a new host is logged at "error".
	 */
	public final LogEvent newHostMissingAttributeEvent() {

        return getLogEvent("error");
	}

	/**
	 * Takes the timestamp as a Long, unlike newLoadData's Date. The capacities and timestamp are
	 * rendered into the text and also stored as single fields.
	 */
	public final LogMessage newHostMissingAttributeMessage(
										String host,
										Vector lbt3_sparecapacities,
										Long lbt3_timestamp) {

        // The problem string is concatenated when the message is built, so the Vector is rendered
        // at that point.
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Received load event for new host " + toString(host) + " with missing attributes. " + toString(lbt3_sparecapacities) + " " + toString(lbt3_timestamp),
                "Tier3 load balancing will not use this data.",
                "If the problem of missing load attributes persists, try restarting Lorranix."))
            .setField("event", "newHostMissingAttribute")
            .setField("host", host)
            .setField("lbt3-sparecapacities", lbt3_sparecapacities)
            .setField("lbt3-timestamp", lbt3_timestamp);
	}

	/**
	 * The canonical logger for this event; the long overload below boxes its timestamp and
	 * delegates here.
	 */
	public final void newHostMissingAttribute(
										String host,
										Vector lbt3_sparecapacities,
										Long lbt3_timestamp) {

		LogEvent logEvent = newHostMissingAttributeEvent();
		if (logEvent.test()) logEvent.log(newHostMissingAttributeMessage(host, lbt3_sparecapacities, lbt3_timestamp));
	}

	/**
	 * Boxes a primitive timestamp with Long.valueOf and delegates.
	 */
	public final LogMessage newHostMissingAttributeMessage(
										String host,
										Vector lbt3_sparecapacities,
										long lbt3_timestamp) {

                    return newHostMissingAttributeMessage(host, lbt3_sparecapacities, Long.valueOf(lbt3_timestamp));
	}

	/**
	 * Boxes the timestamp and delegates; the Long variant tests the event.
	 */
	public final void newHostMissingAttribute(
										String host,
										Vector lbt3_sparecapacities,
										long lbt3_timestamp) {

                    newHostMissingAttribute(host, lbt3_sparecapacities, Long.valueOf(lbt3_timestamp));
	}



	/**
	 * Incomplete load changes from a known host are logged at "error".
	 */
	public final LogEvent missingAttributeEvent() {

        return getLogEvent("error");
	}

	/**
	 * Like loadChangeMessage, this takes old/new pairs, but with Long timestamps and no launch
	 * state.
	 */
	public final LogMessage missingAttributeMessage(
										String host,
										Vector lbt3_sparecapacities__old,
										Vector lbt3_sparecapacities__new,
										Long lbt3_timestamp__old,
										Long lbt3_timestamp__new) {

        // The old/new pairs are stored as two-element arrays, index 0 old and index 1 new. With
        // timestamps 100 and 200, "lbt3-timestamp" holds {100, 200}.
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Received load changed event from host " + toString(host) + " with missing attributes. " +
						  toString(lbt3_sparecapacities__old) + " " + toString(lbt3_sparecapacities__new) + " " + toString(lbt3_timestamp__old) + " " + toString(lbt3_timestamp__new),
                "Tier3 load balancing will not use this data.",
                "If the problem of missing load attributes persists, try restarting Lorranix."))
            .setField("event", "missingAttribute")
            .setField("host", host)
            .setField("lbt3-sparecapacities", new Vector[] {lbt3_sparecapacities__old,lbt3_sparecapacities__new})
            .setField("lbt3-timestamp", new Long[] {lbt3_timestamp__old,lbt3_timestamp__new});
	}

	/**
	 * The canonical logger; each long overload boxes its timestamps and ends here.
	 */
	public final void missingAttribute(
										String host,
										Vector lbt3_sparecapacities__old,
										Vector lbt3_sparecapacities__new,
										Long lbt3_timestamp__old,
										Long lbt3_timestamp__new) {

		LogEvent logEvent = missingAttributeEvent();
		if (logEvent.test()) logEvent.log(missingAttributeMessage(host, lbt3_sparecapacities__old, lbt3_sparecapacities__new, lbt3_timestamp__old, lbt3_timestamp__new));
	}

	/**
	 * Boxes the old timestamp only.
	 */
	public final LogMessage missingAttributeMessage(
											String host,
											Vector lbt3_sparecapacities__old,
											Vector lbt3_sparecapacities__new,
											long lbt3_timestamp__old,
											Long lbt3_timestamp__new) {

                    return missingAttributeMessage(host, lbt3_sparecapacities__old, lbt3_sparecapacities__new, Long.valueOf(lbt3_timestamp__old), lbt3_timestamp__new);
	}


	/**
	 * Boxes both timestamps.
	 */
	public final LogMessage missingAttributeMessage(
											String host,
											Vector lbt3_sparecapacities__old,
											Vector lbt3_sparecapacities__new,
											long lbt3_timestamp__old,
											long lbt3_timestamp__new) {

                    return missingAttributeMessage(host, lbt3_sparecapacities__old, lbt3_sparecapacities__new, Long.valueOf(lbt3_timestamp__old), Long.valueOf(lbt3_timestamp__new));
	}

	/**
	 * Boxes the old timestamp and delegates.
	 */
	public final void missingAttribute(
											String host,
											Vector lbt3_sparecapacities__old,
											Vector lbt3_sparecapacities__new,
											long lbt3_timestamp__old,
											Long lbt3_timestamp__new) {

                    missingAttribute(host, lbt3_sparecapacities__old, lbt3_sparecapacities__new, Long.valueOf(lbt3_timestamp__old), lbt3_timestamp__new);
	}

	/**
	 * Boxes both timestamps and delegates to the canonical logger.
	 */
	public final void missingAttribute(
											String host,
											Vector lbt3_sparecapacities__old,
											Vector lbt3_sparecapacities__new,
											long lbt3_timestamp__old,
											long lbt3_timestamp__new) {

                    missingAttribute(host, lbt3_sparecapacities__old, lbt3_sparecapacities__new, Long.valueOf(lbt3_timestamp__old), Long.valueOf(lbt3_timestamp__new));
	}


	/**
	 * Boxes the new timestamp only.
	 */
	public final LogMessage missingAttributeMessage(
											String host,
											Vector lbt3_sparecapacities__old,
											Vector lbt3_sparecapacities__new,
											Long lbt3_timestamp__old,
											long lbt3_timestamp__new) {

                    return missingAttributeMessage(host, lbt3_sparecapacities__old, lbt3_sparecapacities__new, lbt3_timestamp__old, Long.valueOf(lbt3_timestamp__new));
	}

	/**
	 * Boxes the new timestamp and delegates.
	 */
	public final void missingAttribute(
											String host,
											Vector lbt3_sparecapacities__old,
											Vector lbt3_sparecapacities__new,
											Long lbt3_timestamp__old,
											long lbt3_timestamp__new) {

                    missingAttribute(host, lbt3_sparecapacities__old, lbt3_sparecapacities__new, lbt3_timestamp__old, Long.valueOf(lbt3_timestamp__new));
	}




	/**
	 * Port binding failures are logged at "error".
	 */
	public final LogEvent portBindFailEvent() {

        return getLogEvent("error");
	}

	/**
	 * Renders the port twice, once in the problem and once in the remedy string, and stores it
	 * under "ip-port", the key addHost uses for the listening port.
	 */
	public final LogMessage portBindFailMessage(Integer ip_port) {

        // Both strings are built when the message is built; the remedy names a properties key that
        // the caller's configuration is expected to hold.
        return getErrorMessage()
            .setExplanation(getErrorExplanation(
                "Failed to bind to port " + toString(ip_port) + ".",
                "Tier3 load balancing is not listening for load updates.",
                "Free up port " + toString(ip_port) + " or change the listeningport in tier3lb.properties to a free port number, then restart Lorranix."))
            .setField("event", "portBindFail")
            .setField("ip-port", ip_port);
	}

	/**
	 * The canonical port-bind logger; the int overload boxes and delegates here.
	 */
	public final void portBindFail(Integer ip_port) {

		LogEvent logEvent = portBindFailEvent();
		if (logEvent.test()) logEvent.log(portBindFailMessage(ip_port));
	}


	/**
	 * Boxes a primitive port before delegating to the Integer builder.
	 */
	public final LogMessage portBindFailMessage(int ip_port) {

                    return portBindFailMessage(Integer.valueOf(ip_port));
	}

	/**
	 * Boxes the port and delegates; the event test runs in the Integer overload.
	 */
	public final void portBindFail(int ip_port) {

                    portBindFail(Integer.valueOf(ip_port));
	}

}

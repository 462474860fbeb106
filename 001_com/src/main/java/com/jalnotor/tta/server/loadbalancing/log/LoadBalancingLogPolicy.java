/*
 * Holds the single logging policy for the load-balancing category. Each load-balancing event gets
 * three methods: an ...Event() accessor that asks the base policy for a LogEvent under a fixed
 * level key, a ...Message(...) builder that fills in an explanation and named fields, and a void
 * method that builds and logs the message only when the event's test() passes. Informational
 * messages build their explanation text inside toString() of an anonymous object, so the text is
 * produced only when that method is called. Error messages concatenate their text at once and add
 * a java-exception field. Primitive and path overloads only box or wrap their arguments and then
 * delegate to the object-typed variant, so each event sets its fields in one place.
 */
package com.jalnotor.tta.server.loadbalancing.log;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.JServerLogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.io.File;

/**
 * Every public method here is final, and the private constructor makes POLICY the only instance,
 * so callers reach each event through LoadBalancingLogPolicy.POLICY. The helpers getLogEvent,
 * getMessage, getExplanation, getErrorMessage, getErrorExplanation and the static toString(x) all
 * come from LogPolicy.
 */
public class LoadBalancingLogPolicy extends LogPolicy {
	/**
	 * Created during class initialization, which runs before CATEGORY in textual order. This works
	 * only because CATEGORY is a compile-time constant String, which Java inlines, so
	 * super(CATEGORY) receives the real category value. If CATEGORY were computed instead, it
	 * would still be null when this instance is built.
	 */
	public static final LoadBalancingLogPolicy POLICY = new LoadBalancingLogPolicy();
	/**
	 * Category passed to LogPolicy for every event of this policy. Keep it a constant expression,
	 * because POLICY above is constructed before this field would otherwise be assigned.
	 */
	public static final String CATEGORY = "server/loadbalancing";
	
	/**
	 * Private, so POLICY is the only instance and the category is fixed rather than chosen by
	 * callers.
	 */
	private LoadBalancingLogPolicy() {
		super(CATEGORY);
	}
	
	/**
	 * Asks the base policy for the event under level key "moreinfo". lbTableSetCpuLoad calls this
	 * on every logging attempt, so the event returned at that moment decides whether anything is
	 * logged.
	 */
	public final LogEvent lbTableSetCpuLoadEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Builds the message for a CPU load table update request. The parameters are final so the
	 * anonymous explanation object can capture them; its toString() builds the text only when
	 * called. The same four values are also stored as separate fields, so they can be read without
	 * parsing the text. What a null argument turns into is left to LogPolicy.toString and
	 * setField.
	 */
	public final LogMessage lbTableSetCpuLoadMessage(final String external_info, final String host, final Integer lbs_item_int, final Long lb_cputable_ref) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			// LogPolicy.toString must be qualified inside this anonymous class. An unqualified
    			// toString(x) would be looked up in the anonymous class, which has only the
    			// no-argument toString(), and would not compile. Calling it through the class name
    			// also shows that LogPolicy.toString is static.
    			public String toString() {
    				// The text has two lines: "Updating CPU load table from [<external_info>]",
    				// then "(host=<host>, cpu=<lbs_item_int>, ref=<lb_cputable_ref>).", with each
    				// value rendered by LogPolicy.toString. For example, host h1, cpu 40 and ref 7
    				// fill the second line in that order.
    				return new StringBuilder()
    					.append("Updating CPU load table from [").append(LogPolicy.toString(external_info)).append("]\n")
    					.append("(host=").append(LogPolicy.toString(host)).append(", ")
    					.append("cpu=").append(LogPolicy.toString(lbs_item_int)).append(", ")
    					.append("ref=").append(LogPolicy.toString(lb_cputable_ref)).append(").")
    					.toString();
    			}
    		}))
    		.setField("event", "lbTableSetCpuLoad")
    		.setField("external-info", external_info)
    		.setField("host", host)
    		.setField("lbs-item-int", lbs_item_int)
    		.setField("lb-cputable-ref", lb_cputable_ref);
	}
	
	/**
	 * Every primitive overload of lbTableSetCpuLoad ends here. test() runs first, so when the
	 * event is not wanted no message, fields or anonymous explanation object are created. The
	 * event that passed the test is the same one that logs the message.
	 */
	public final void lbTableSetCpuLoad(String external_info, String host, Integer lbs_item_int, Long lb_cputable_ref) {
    	LogEvent event = lbTableSetCpuLoadEvent();
    	if (event.test()) {
    		event.log(lbTableSetCpuLoadMessage(external_info, host, lbs_item_int, lb_cputable_ref));
    	}
    }
	
	/**
	 * Boxes the int and calls the all-object builder. Java picks this overload for a call such as
	 * (x, h, 40, null): a primitive int matches the int parameter before any boxing is tried, and
	 * a null ref can only go to Long.
	 */
	public final LogMessage lbTableSetCpuLoadMessage(String external_info, String host, int lbs_item_int, Long lb_cputable_ref) {
		return lbTableSetCpuLoadMessage(external_info, host, Integer.valueOf(lbs_item_int), lb_cputable_ref);	
	}

	/**
	 * Chosen when both cpu and ref are primitives. For example, (x, h, 40, 7L) becomes Integer 40
	 * and Long 7 and reaches the boxed builder. Neither of these two values can be null on this
	 * path.
	 */
	public final LogMessage lbTableSetCpuLoadMessage(String external_info, String host, int lbs_item_int, long lb_cputable_ref) {
		return lbTableSetCpuLoadMessage(external_info, host, Integer.valueOf(lbs_item_int), Long.valueOf(lb_cputable_ref));	
	}

	/**
	 * Boxes only cpu and delegates to the boxed lbTableSetCpuLoad, so the event test and the
	 * message building stay in one method.
	 */
	public final void lbTableSetCpuLoad(String external_info, String host, int lbs_item_int, Long lb_cputable_ref) {
    	lbTableSetCpuLoad(external_info, host, Integer.valueOf(lbs_item_int), lb_cputable_ref);
    }
	/**
	 * Boxes both primitives before delegating, as every primitive overload in this group does.
	 */
	public final void lbTableSetCpuLoad(String external_info, String host, int lbs_item_int, long lb_cputable_ref) {
    	lbTableSetCpuLoad(external_info, host, Integer.valueOf(lbs_item_int), Long.valueOf(lb_cputable_ref));
    }
	/**
	 * Covers a boxed cpu with a primitive ref. Together with the int/Long and int/long forms,
	 * every mix of int or Integer with long or Long resolves to exactly one overload.
	 */
	public final LogMessage lbTableSetCpuLoadMessage(String external_info, String host, Integer lbs_item_int, long lb_cputable_ref) {
		return lbTableSetCpuLoadMessage(external_info, host, lbs_item_int,  Long.valueOf(lb_cputable_ref));	
	}
	/**
	 * Boxes only the ref; the Integer cpu passes through unchanged, including a null.
	 */
	public final void lbTableSetCpuLoad(String external_info, String host, Integer lbs_item_int, long lb_cputable_ref) {
    	lbTableSetCpuLoad(external_info, host, lbs_item_int, Long.valueOf(lb_cputable_ref));
    }

	/**
	 * Uses level key "info", while the request event and the ignored event in this group use
	 * "moreinfo". What each key enables is decided by getLogEvent in the base policy.
	 */
	public final LogEvent lbTableSetCpuLoadSuccessEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Unlike the request message, this one records the resulting table entry as a string under
	 * lb-cputable-entry instead of the cpu and ref numbers. It has no boxed overloads because all
	 * three values are strings.
	 */
	public final LogMessage lbTableSetCpuLoadSuccessMessage(final String external_info, final String host, final String lb_cputable_entry) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Successfully updated CPU load table based on [").append(LogPolicy.toString(external_info)).append("]\n")
    					.append("for ").append(LogPolicy.toString(host)).append(" with entry ").append(LogPolicy.toString(lb_cputable_entry)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "lbTableSetCpuLoadSuccess")
    		.setField("external-info", external_info)
    		.setField("host", host)
    		.setField("lb-cputable-entry", lb_cputable_entry);
	}
	
	/**
	 * Same order as the other log methods: the event is fetched and tested before any message
	 * exists.
	 */
	public final void lbTableSetCpuLoadSuccess(String external_info, String host, String lb_cputable_entry) {
    	LogEvent event = lbTableSetCpuLoadSuccessEvent();
    	if (event.test()) {
    		event.log(lbTableSetCpuLoadSuccessMessage(external_info, host, lb_cputable_entry));
    	}
    }
	
	/**
	 * Uses the same "moreinfo" key as lbTableSetCpuLoadEvent.
	 */
	public final LogEvent lbTableSetCpuLoadIgnoredEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Carries the same four fields and the same text layout as lbTableSetCpuLoadMessage. Only the
	 * event field and the first line differ, so an ignored request can be told from an accepted
	 * one by the event field alone.
	 */
	public final LogMessage lbTableSetCpuLoadIgnoredMessage(final String external_info, final String host, final Integer lbs_item_int, final Long lb_cputable_ref) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Ignored CPU load table update request based on [").append(LogPolicy.toString(external_info)).append("]\n")
    					.append("(host=").append(LogPolicy.toString(host)).append(", ")
    					.append("cpu=").append(LogPolicy.toString(lbs_item_int)).append(", ")
    					.append("ref=").append(LogPolicy.toString(lb_cputable_ref)).append(").")
    					.toString();
    			}
    		}))
    		.setField("event", "lbTableSetCpuLoadIgnored")
    		.setField("external-info", external_info)
    		.setField("host", host)
    		.setField("lbs-item-int", lbs_item_int)
    		.setField("lb-cputable-ref", lb_cputable_ref);
	}
	
	/**
	 * Base form for the ignored event. The overloads that follow box their int and long arguments
	 * and then call this method or the matching message builder.
	 */
	public final void lbTableSetCpuLoadIgnored(String external_info, String host, Integer lbs_item_int, Long lb_cputable_ref) {
    	LogEvent event = lbTableSetCpuLoadIgnoredEvent();
    	if (event.test()) {
    		event.log(lbTableSetCpuLoadIgnoredMessage(external_info, host, lbs_item_int, lb_cputable_ref));
    	}
    }
	
	/**
	 * Boxes the int cpu; a null ref still passes through to the boxed builder.
	 */
	public final LogMessage lbTableSetCpuLoadIgnoredMessage(String external_info, String host, int lbs_item_int, Long lb_cputable_ref) {
		return lbTableSetCpuLoadIgnoredMessage(external_info, host, Integer.valueOf(lbs_item_int), lb_cputable_ref);	
	}

	/**
	 * Boxes both values. For example, cpu 0 and ref 0L become Integer 0 and Long 0, not null.
	 */
	public final LogMessage lbTableSetCpuLoadIgnoredMessage(String external_info, String host, int lbs_item_int, long lb_cputable_ref) {
		return lbTableSetCpuLoadIgnoredMessage(external_info, host, Integer.valueOf(lbs_item_int), Long.valueOf(lb_cputable_ref));	
	}

	/**
	 * Boxes only cpu, then delegates so the event test happens once, in the boxed method.
	 */
	public final void lbTableSetCpuLoadIgnored(String external_info, String host, int lbs_item_int, Long lb_cputable_ref) {
    	lbTableSetCpuLoadIgnored(external_info, host, Integer.valueOf(lbs_item_int), lb_cputable_ref);
    }
	/**
	 * Boxes both primitives before delegating to the boxed log method.
	 */
	public final void lbTableSetCpuLoadIgnored(String external_info, String host, int lbs_item_int, long lb_cputable_ref) {
    	lbTableSetCpuLoadIgnored(external_info, host, Integer.valueOf(lbs_item_int), Long.valueOf(lb_cputable_ref));
    }
	/**
	 * Covers the Integer cpu and long ref mix, so every int/Integer and long/Long combination has
	 * exactly one matching overload.
	 */
	public final LogMessage lbTableSetCpuLoadIgnoredMessage(String external_info, String host, Integer lbs_item_int, long lb_cputable_ref) {
		return lbTableSetCpuLoadIgnoredMessage(external_info, host, lbs_item_int,  Long.valueOf(lb_cputable_ref));	
	}
	/**
	 * Boxes only the ref; a null Integer cpu is passed on unchanged.
	 */
	public final void lbTableSetCpuLoadIgnored(String external_info, String host, Integer lbs_item_int, long lb_cputable_ref) {
    	lbTableSetCpuLoadIgnored(external_info, host, lbs_item_int, Long.valueOf(lb_cputable_ref));
    }
	
	/**
	 * Uses "moreinfo" and the ordinary message path, not getErrorMessage. Its text reports that
	 * the existing entry was kept because it is more current than the requested update.
	 */
	public final LogEvent lbTableUpdateFailedEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Parameter order differs from the request message: host first, then the retained entry, then
	 * the refused cpu and ref. For example, entry E for host h with cpu 40 and ref 7 gives
	 * "Retaining original CPU load table entry E for h.", a fixed middle line, then "(cpu=40,
	 * ref=7).", with values rendered by LogPolicy.toString.
	 */
	public final LogMessage lbTableUpdateFailedMessage(final String host, final String lb_cputable_entry, final Integer lbs_item_int, final Long lb_cputable_ref) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Retaining original CPU load table entry ").append(LogPolicy.toString(lb_cputable_entry)).append(" for ").append(LogPolicy.toString(host)).append(".\n")
    					.append("This entry is more current than the requested update\n")
    					.append("(cpu=").append(LogPolicy.toString(lbs_item_int)).append(", ")
    					.append("ref=").append(LogPolicy.toString(lb_cputable_ref)).append(").")
    					.toString();
    			}
    		}))
    		.setField("event", "lbTableUpdateFailed")
    		.setField("host", host)
    		.setField("lb-cputable-entry", lb_cputable_entry)
    		.setField("lbs-item-int", lbs_item_int)
    		.setField("lb-cputable-ref", lb_cputable_ref);
	}
	
	/**
	 * Base form for this event. The boxing overloads below all funnel into it or into the boxed
	 * builder.
	 */
	public final void lbTableUpdateFailed(String host, String lb_cputable_entry, Integer lbs_item_int, Long lb_cputable_ref) {
    	LogEvent event = lbTableUpdateFailedEvent();
    	if (event.test()) {
    		event.log(lbTableUpdateFailedMessage(host, lb_cputable_entry, lbs_item_int, lb_cputable_ref));
    	}
    }
	
	/**
	 * Boxes the int cpu and keeps the Long ref as given, including null.
	 */
	public final LogMessage lbTableUpdateFailedMessage(String host, String lb_cputable_entry, int lbs_item_int, Long lb_cputable_ref) {
		return lbTableUpdateFailedMessage(host, lb_cputable_entry, Integer.valueOf(lbs_item_int), lb_cputable_ref);	
	}

	/**
	 * Boxes both numbers before building, so the fields always hold Integer and Long objects.
	 */
	public final LogMessage lbTableUpdateFailedMessage(String host, String lb_cputable_entry, int lbs_item_int, long lb_cputable_ref) {
		return lbTableUpdateFailedMessage(host, lb_cputable_entry, Integer.valueOf(lbs_item_int), Long.valueOf(lb_cputable_ref));	
	}

	/**
	 * Boxes only cpu; the event test still happens once, in the boxed method.
	 */
	public final void lbTableUpdateFailed(String host, String lb_cputable_entry, int lbs_item_int, Long lb_cputable_ref) {
    	lbTableUpdateFailed(host, lb_cputable_entry, Integer.valueOf(lbs_item_int), lb_cputable_ref);
    }
	/**
	 * Boxes cpu and ref, then delegates to the boxed log method.
	 */
	public final void lbTableUpdateFailed(String host, String lb_cputable_entry, int lbs_item_int, long lb_cputable_ref) {
    	lbTableUpdateFailed(host, lb_cputable_entry, Integer.valueOf(lbs_item_int), Long.valueOf(lb_cputable_ref));
    }
	/**
	 * Boxes only the long ref; the Integer cpu passes through unchanged.
	 */
	public final LogMessage lbTableUpdateFailedMessage(String host, String lb_cputable_entry, Integer lbs_item_int, long lb_cputable_ref) {
		return lbTableUpdateFailedMessage(host, lb_cputable_entry, lbs_item_int,  Long.valueOf(lb_cputable_ref));	
	}
	/**
	 * Completes the four int/Integer and long/Long combinations for this event's log method.
	 */
	public final void lbTableUpdateFailed(String host, String lb_cputable_entry, Integer lbs_item_int, long lb_cputable_ref) {
    	lbTableUpdateFailed(host, lb_cputable_entry, lbs_item_int, Long.valueOf(lb_cputable_ref));
    }

	/**
	 * Uses "info". The added message records one entry string, while the updated message below
	 * records an old and new pair.
	 */
	public final LogEvent lbTableAddedHostEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * One-line text naming the new entry and the host; both values are also stored as fields.
	 */
	public final LogMessage lbTableAddedHostMessage(final String host, final String lb_cputable_entry) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Added new entry ").append(LogPolicy.toString(lb_cputable_entry)).append(" to CPU load table for ").append(LogPolicy.toString(host)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "lbTableAddedHost")
    		.setField("host", host)
    		.setField("lb-cputable-entry", lb_cputable_entry);
	}
	
	/**
	 * Tests the event before building, like every log method in this policy.
	 */
	public final void lbTableAddedHost(String host, String lb_cputable_entry) {
    	LogEvent event = lbTableAddedHostEvent();
    	if (event.test()) {
    		event.log(lbTableAddedHostMessage(host, lb_cputable_entry));
    	}
    }
	
	/**
	 * Uses the same "info" key as the added-host event.
	 */
	public final LogEvent lbTableUpdatedHostEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Stores the old and new entries together under lb-cputable-entry as a two-element String
	 * array, old at index 0 and new at index 1. Other messages in this policy store a single
	 * string under that same field name, so readers of the field must handle both shapes.
	 */
	public final LogMessage lbTableUpdatedHostMessage(final String host, final String lb_cputable_entry__old, final String lb_cputable_entry__new) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Updated CPU load table entry for ").append(LogPolicy.toString(host)).append(".\n")
    					.append("Old entry: ").append(LogPolicy.toString(lb_cputable_entry__old)).append(" \n")
    					.append("New entry: ").append(LogPolicy.toString(lb_cputable_entry__new))
    					.toString();
    			}
    		}))
    		.setField("event", "lbTableUpdatedHost")
    		.setField("host", host)
    		.setField("lb-cputable-entry", new String[]{lb_cputable_entry__old, lb_cputable_entry__new});
	}
	
	/**
	 * Passes both entries through unchanged; the array is built only inside the message builder,
	 * after the test passes.
	 */
	public final void lbTableUpdatedHost(String host, String lb_cputable_entry__old, String lb_cputable_entry__new) {
    	LogEvent event = lbTableUpdatedHostEvent();
    	if (event.test()) {
    		event.log(lbTableUpdatedHostMessage(host, lb_cputable_entry__old, lb_cputable_entry__new));
    	}
    }
	
	/**
	 * Removal success and removal failure are separate events, both at "info", and each records
	 * only the host.
	 */
	public final LogEvent lbTableRemovedHostSuccessEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Single-line text with the host, which is also stored in the host field.
	 */
	public final LogMessage lbTableRemovedHostSuccessMessage(final String host) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Removed ").append(LogPolicy.toString(host)).append(" from CPU load table.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbTableRemovedHostSuccess")
    		.setField("host", host);
	}
	
	public final void lbTableRemovedHostSuccess(String host) {
    	LogEvent event = lbTableRemovedHostSuccessEvent();
    	if (event.test()) {
    		event.log(lbTableRemovedHostSuccessMessage(host));
    	}
    }
	
	public final LogEvent lbTableRemovedHostFailureEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Used when a removal finds no entry; the text states that the host was not present in the
	 * table.
	 */
	public final LogMessage lbTableRemovedHostFailureMessage(final String host) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Couldn't remove ").append(LogPolicy.toString(host)).append(" from CPU load table: not currently present.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbTableRemovedHostFailure")
    		.setField("host", host);
	}
	
	public final void lbTableRemovedHostFailure(String host) {
    	LogEvent event = lbTableRemovedHostFailureEvent();
    	if (event.test()) {
    		event.log(lbTableRemovedHostFailureMessage(host));
    	}
    }
	
	public final LogEvent lbTableEntryNotFoundEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * A single call reports both that the lookup missed and that a default entry was added. The
	 * added default is the lb_cputable_entry argument, which is stored as a field and printed on
	 * the second line.
	 */
	public final LogMessage lbTableEntryNotFoundMessage(final String host, final String lb_cputable_entry) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Couldn't find an entry for ").append(LogPolicy.toString(host)).append(" in the CPU load table.\n")
    					.append("Added a default entry ").append(LogPolicy.toString(lb_cputable_entry)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "lbTableEntryNotFound")
    		.setField("host", host)
    		.setField("lb-cputable-entry", lb_cputable_entry);
	}
	
	public final void lbTableEntryNotFound(String host, String lb_cputable_entry) {
    	LogEvent event = lbTableEntryNotFoundEvent();
    	if (event.test()) {
    		event.log(lbTableEntryNotFoundMessage(host, lb_cputable_entry));
    	}
    }
	
	public final LogEvent hostObjectChangeListenerRestartEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Takes no arguments, so the message holds only the event field and fixed text. Even so, the
	 * anonymous object rebuilds its StringBuilder each time toString() is called.
	 */
	public final LogMessage hostObjectChangeListenerRestartMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Restarted host object change listener.")
    					.toString();
    			}
    		}))
    		.setField("event", "hostObjectChangeListenerRestart");
	}
	
	/**
	 * Guarded like the others, so even fixed-text messages are not built when the event is not
	 * wanted.
	 */
	public final void hostObjectChangeListenerRestart() {
    	LogEvent event = hostObjectChangeListenerRestartEvent();
    	if (event.test()) {
    		event.log(hostObjectChangeListenerRestartMessage());
    	}
    }
	
	public final LogEvent aipLocationConstraintEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Stores a host pair and a location pair, each as a two-element String array with the tier2
	 * value at index 0 and the tier3 value at index 1. The text puts the tier2 host and its
	 * location on one line and the tier3 host and its location on the next.
	 */
	public final LogMessage aipLocationConstraintMessage(final String host__tier2, final String host__tier3, final String location__tier2, final String location__tier3) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Applying intelligent array routing constraint.\n")
    					.append("Secure Global Desktop server: ").append(LogPolicy.toString(host__tier2)).append(" - location ")
    					    .append(LogPolicy.toString(location__tier2)).append("\n")
    					.append("Application server: ").append(LogPolicy.toString(host__tier3)).append(" - location ")
    					    .append(LogPolicy.toString(location__tier3))
    					.toString();
    			}
    		}))
    		.setField("event", "aipLocationConstraint")
    		.setField("host", new String[]{host__tier2, host__tier3})
    		.setField("location", new String[]{location__tier2, location__tier3});
	}
	
	/**
	 * The four strings go straight to the builder; the arrays exist only if the event passes its
	 * test.
	 */
	public final void aipLocationConstraint(String host__tier2, String host__tier3, String location__tier2, String location__tier3) {
    	LogEvent event = aipLocationConstraintEvent();
    	if (event.test()) {
    		event.log(aipLocationConstraintMessage(host__tier2, host__tier3, location__tier2, location__tier3));
    	}
    }
	
	public final LogEvent launchConstraintFailedEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Uses the same host-pair layout as aipLocationConstraintMessage, tier2 first, but without
	 * locations. It is a "moreinfo" event built on the ordinary message path, not an error.
	 */
	public final LogMessage launchConstraintFailedMessage(final String host__tier2, final String host__tier3) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Failed to apply launch constraint.\n")
    					.append("Secure Global Desktop server: ").append(LogPolicy.toString(host__tier2)).append("\n")
    					.append("Application server: ").append(LogPolicy.toString(host__tier3))
    					.toString();
    			}
    		}))
    		.setField("event", "launchConstraintFailed")
    		.setField("host", new String[]{host__tier2, host__tier3});
	}
	
	public final void launchConstraintFailed(String host__tier2, String host__tier3) {
    	LogEvent event = launchConstraintFailedEvent();
    	if (event.test()) {
    		event.log(launchConstraintFailedMessage(host__tier2, host__tier3));
    	}
    }
	
	public final LogEvent launchConstraintPassedEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * external_info is printed as given inside the sentence about which server combinations
	 * passed. The method takes one string, so the combinations must already be formatted before
	 * the call.
	 */
	public final LogMessage launchConstraintPassedMessage(final String external_info) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The launch constraint passed for the server combinations ")
    					    .append(LogPolicy.toString(external_info)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "launchConstraintPassed")
    		.setField("external-info", external_info);
	}
	
	public final void launchConstraintPassed(String external_info) {
    	LogEvent event = launchConstraintPassedEvent();
    	if (event.test()) {
    		event.log(launchConstraintPassedMessage(external_info));
    	}
    }
	
	public final LogEvent launchUnconstrainedEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Fixed text for the case where no combination passed and all of them go on to the launch
	 * decision. No values are recorded besides the event field.
	 */
	public final LogMessage launchUnconstrainedMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("No server combination passed the launch constraint.\n")
    					.append("All combinations will now be considered for the launch decision.")
    					.toString();
    			}
    		}))
    		.setField("event", "launchUnconstrained");
	}
	
	public final void launchUnconstrained() {
    	LogEvent event = launchUnconstrainedEvent();
    	if (event.test()) {
    		event.log(launchUnconstrainedMessage());
    	}
    }
	
	public final LogEvent launchCandidateOrderingEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Records the candidate order as a single preformatted string, in the text and in
	 * external-info.
	 */
	public final LogMessage launchCandidateOrderingMessage(final String external_info) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Launch candidates will be considered in order ")
    					    .append(LogPolicy.toString(external_info)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "launchCandidateOrdering")
    		.setField("external-info", external_info);
	}
	
	public final void launchCandidateOrdering(String external_info) {
    	LogEvent event = launchCandidateOrderingEvent();
    	if (event.test()) {
    		event.log(launchCandidateOrderingMessage(external_info));
    	}
    }
	
	/**
	 * Uses level key "error". Error events build their message with getErrorMessage and
	 * getErrorExplanation, whose three strings here give what happened, its consequence and what
	 * to check.
	 */
	public final LogEvent lbTableListenerAddFailedEvent() {
		return getLogEvent("error");
	}
	
    /**
     * The explanation is concatenated at once, so toString(e) runs every time this builder is
     * called, unlike the deferred text of the informational messages. The Throwable itself is also
     * kept in the java-exception field. The unqualified toString(e) works here because the call is
     * not inside an anonymous class.
     */
    public final LogMessage lbTableListenerAddFailedMessage(Throwable e) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to add a config listener for the CPU load table.\n" +
                "Exception was: " + toString(e) + ".",
            "The CPU-based load balancing policy will not operate correctly.",
            "Check load balancing error messages for the problem.\nAlternatively, use another load balancing policy."))
            .setField("event", "lbTableListenerAddFailed")
            .setField("java-exception", e);
    }
    
    /**
     * Even for errors, the message is built only after test() passes, so no exception text is
     * rendered for a disabled event.
     */
    public final void lbTableListenerAddFailed(Throwable e) {
    	LogEvent event = lbTableListenerAddFailedEvent();
    	if (event.test()) {
    		event.log(lbTableListenerAddFailedMessage(e));
    	}
    }

	public final LogEvent lbTableAddFailureEvent() {
		return getLogEvent("error");
	}
	
    /**
     * The host appears twice in the text and once in the host field. The advice refers to updates
     * logged at "info", which is the key lbTableSetCpuLoadSuccessEvent uses.
     */
    public final LogMessage lbTableAddFailureMessage(Throwable e, String host) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to add an entry for " + toString(host) + " to the CPU load table\n" +
                "Exception was: " + toString(e) + ".",
            "The CPU-based load balancing policy can't determine the load on " + toString(host) +
            "\nuntil the next update from that server.",
            "Monitor the log file and verify that the update is received.\n" +
                "(Updates are logged with severity \"info\".)"))
            .setField("event", "lbTableAddFailure")
            .setField("java-exception", e)
            .setField("host", host);
    }
    
    /**
     * Passes the Throwable and host through unchanged; the argument order is exception first, host
     * second.
     */
    public final void lbTableAddFailure(Throwable e, String host) {
    	LogEvent event = lbTableAddFailureEvent();
    	if (event.test()) {
    		event.log(lbTableAddFailureMessage(e, host));
    	}
    }
    
    /**
     * Error event paired with the "moreinfo" restart event hostObjectChangeListenerRestart.
     */
    public final LogEvent hostObjectChangeListenerFailureEvent() {
		return getLogEvent("error");
	}
	
    /**
     * external_info names the change whose handling failed and appears in brackets in the first
     * line. Both it and the exception are stored as fields.
     */
    public final LogMessage hostObjectChangeListenerFailureMessage(String external_info, Throwable e) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to handle [" + toString(external_info) + "] event on the CPU load table.\n" +
                "Exception was: " + toString(e) + ".",
            "Load balancing decisions may be based on old data until the next update.",
            "Monitor the log file and verify that updates are received.\n" +
                "(Updates are logged with severity \"info\".)"))
            .setField("event", "hostObjectChangeListenerFailure")
            .setField("external-info", external_info)
            .setField("java-exception", e);
    }
    
    /**
     * Argument order here is external_info first, exception second, the reverse of
     * lbTableAddFailure.
     */
    public final void hostObjectChangeListenerFailure(String external_info, Throwable e) {
    	LogEvent event = hostObjectChangeListenerFailureEvent();
    	if (event.test()) {
    		event.log(hostObjectChangeListenerFailureMessage(external_info, e));
    	}
    }

	/**
	 * Uses "error", while the successful constraint event aipLocationConstraintEvent uses
	 * "moreinfo".
	 */
	public final LogEvent aipConstraintLocationFailureEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * The text says both hosts are treated as having no location. The host pair is stored tier2
	 * first, like the other two-host messages.
	 */
	public final LogMessage aipConstraintLocationFailureMessage(String host__tier2, String host__tier3, Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The intelligent array routing constraint failed\n" +
    			"for Secure Global Desktop server " + toString(host__tier2) + " and\n" +
    			"application server " + toString(host__tier3) + ".\n" +
    			"No location information, due to exception " + toString(e) + ".",
    		"These hosts will be considered to have no location.",
    		"Check subsequent log messages for further details."))
    		.setField("event", "aipConstraintLocationFailure")
    		.setField("host", new String[]{host__tier2, host__tier3})
    		.setField("java-exception", e);
	}
	
	/**
	 * The three values pass straight through to the builder once the event passes its test.
	 */
	public final void aipConstraintLocationFailure(String host__tier2, String host__tier3, Throwable e) {
		LogEvent event = aipConstraintLocationFailureEvent();
		if (event.test()) {
			event.log(aipConstraintLocationFailureMessage(host__tier2, host__tier3, e));
		}
	}

	public final LogEvent loadProbeLaunchSuccessEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * command_line appears in brackets in the text and under command-line, the same field name
	 * loadProbeLaunchFailureMessage uses, so a launch's success and failure records share that
	 * key.
	 */
	public final LogMessage loadProbeLaunchSuccessMessage(final String command_line) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Started load measurement probe [").append(LogPolicy.toString(command_line)).append("].")
    					.toString();
    			}
    		}))
    		.setField("event", "loadProbeLaunchSuccess")
    		.setField("command-line", command_line);
	}
	
	public final void loadProbeLaunchSuccess(String command_line) {
    	LogEvent event = loadProbeLaunchSuccessEvent();
    	if (event.test()) {
    		event.log(loadProbeLaunchSuccessMessage(command_line));
    	}
    }
	
	public final LogEvent lbsLaunchSuccessEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Fixed text with only the event field; no values are recorded.
	 */
	public final LogMessage lbsLaunchSuccessMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Started the load balancing service.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsLaunchSuccess");
	}
	
	public final void lbsLaunchSuccess() {
    	LogEvent event = lbsLaunchSuccessEvent();
    	if (event.test()) {
    		event.log(lbsLaunchSuccessMessage());
    	}
    }
	
	/**
	 * Restarting, stopping, urgent stop and stopped are separate "info" events with fixed text.
	 * Failures to restart and to stop have their own "error" events further down.
	 */
	public final LogEvent lbsRestartingEvent() {
		return getLogEvent("info");
	}
	
	public final LogMessage lbsRestartingMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Restarting the load balancing service.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsRestarting");
	}
	
	/**
	 * Logged only when the event's test passes, like the other lifecycle events.
	 */
	public final void lbsRestarting() {
    	LogEvent event = lbsRestartingEvent();
    	if (event.test()) {
    		event.log(lbsRestartingMessage());
    	}
    }
	
	public final LogEvent lbsStoppingEvent() {
		return getLogEvent("info");
	}
	
	public final LogMessage lbsStoppingMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Stopping the load balancing service.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsStopping");
	}
	
	public final void lbsStopping() {
    	LogEvent event = lbsStoppingEvent();
    	if (event.test()) {
    		event.log(lbsStoppingMessage());
    	}
    }
	
	/**
	 * Uses "info", the same key as the normal stop, not "error".
	 */
	public final LogEvent lbsUrgentStopEvent() {
		return getLogEvent("info");
	}
	
	public final LogMessage lbsUrgentStopMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Emergency stop for load balancing service.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsUrgentStop");
	}
	
	public final void lbsUrgentStop() {
    	LogEvent event = lbsUrgentStopEvent();
    	if (event.test()) {
    		event.log(lbsUrgentStopMessage());
    	}
    }
	
	/**
	 * Uses "info"; the text reports that the service has stopped.
	 */
	public final LogEvent lbsHasStoppedEvent() {
		return getLogEvent("info");
	}
	
	public final LogMessage lbsHasStoppedMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Stopped the load balancing service.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsHasStopped");
	}
	
	public final void lbsHasStopped() {
    	LogEvent event = lbsHasStoppedEvent();
    	if (event.test()) {
    		event.log(lbsHasStoppedMessage());
    	}
    }
	
	/**
	 * Reopen-logs start and success are "info" events. The failure cases are lbsReopenLogsFailed
	 * at "error" and lbsReopenLogsInactiveFailure at "info".
	 */
	public final LogEvent lbsReopenLogsEvent() {
		return getLogEvent("info");
	}
	
	public final LogMessage lbsReopenLogsMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The load balancing service is reopening log files after archiving.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsReopenLogs");
	}
	
	public final void lbsReopenLogs() {
    	LogEvent event = lbsReopenLogsEvent();
    	if (event.test()) {
    		event.log(lbsReopenLogsMessage());
    	}
    }
	
	public final LogEvent lbsReopenLogsSuccessEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Fixed text; the matching start event is lbsReopenLogs.
	 */
	public final LogMessage lbsReopenLogsSuccessMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The load balancing service has reopened its log files.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsReopenLogsSuccess");
	}
	
	public final void lbsReopenLogsSuccess() {
    	LogEvent event = lbsReopenLogsSuccessEvent();
    	if (event.test()) {
    		event.log(lbsReopenLogsSuccessMessage());
    	}
    }
	
	/**
	 * Uses "moreinfo", while the error case for a blocking time described as infinite is
	 * lbsBlockingTimeInfiniteError.
	 */
	public final LogEvent lbsBlockOnReadTimeEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * The value is followed by " ms", so callers pass milliseconds. For example, 5000 gives a
	 * second line reading "5000 ms to read from the load probe.", with the value rendered by
	 * LogPolicy.toString.
	 */
	public final LogMessage lbsBlockOnReadTimeMessage(final Long time_period) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The load balancing service is using a maximum blocking time of\n")
    					.append(LogPolicy.toString(time_period)).append(" ms to read from the load probe.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsBlockOnReadTime")
    		.setField("time-period", time_period);
	}
	
	/**
	 * Base form; the long overload below boxes its value and calls it.
	 */
	public final void lbsBlockOnReadTime(Long time_period) {
    	LogEvent event = lbsBlockOnReadTimeEvent();
    	if (event.test()) {
    		event.log(lbsBlockOnReadTimeMessage(time_period));
    	}
    }
	
	/**
	 * Boxes the long; a value of 0 becomes Long 0, not null.
	 */
	public final LogMessage lbsBlockOnReadTimeMessage(long time_period) {
		return lbsBlockOnReadTimeMessage(Long.valueOf(time_period));	
	}

	/**
	 * Boxes, then delegates so the event test happens in one place.
	 */
	public final void lbsBlockOnReadTime(long time_period) {
    	lbsBlockOnReadTime(Long.valueOf(time_period));
    }
	
	public final LogEvent lbsAcquiredLockEvent() {
		return getLogEvent("moreinfo");
	}

	/**
	 * The message is kept in a final local msg before chaining, because the anonymous explanation
	 * object needs it: its toString() reads the message's own systime field. The time shown is
	 * whatever that field holds when the text is rendered, not when this builder runs. component
	 * may be any Object; it is rendered by LogPolicy.toString and stored as given.
	 */
	public final LogMessage lbsAcquiredLockMessage(final Object component, final String lock) {
		final JServerLogMessage msg = getMessage();
		return msg
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Load balancing service component [").append(LogPolicy.toString(component)).append("] has acquired lock [")
    					    .append(LogPolicy.toString(lock)).append("] \n")
    					.append("at UTC time ").append(LogPolicy.toString(msg.getField("systime"))).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsAcquiredLock")
    		.setField("component", component)
            .setField("lock", lock);
	}
	
	/**
	 * The parameters are final but nothing in this method captures them; the capturing happens in
	 * the message builder.
	 */
	public final void lbsAcquiredLock(final Object component, final String lock) {
    	LogEvent event = lbsAcquiredLockEvent();
    	if (event.test()) {
    		event.log(lbsAcquiredLockMessage(component, lock));
    	}
    }

	/**
	 * Uses "info" for a probe configuration change.
	 */
	public final LogEvent lbsNewProbeConfigEvent() {
		return getLogEvent("info");
	}

	/**
	 * Stores the old and new configuration as a two-element array under lbs-config, old first.
	 * lbsAlgorithmChangedMessage uses the same order, while lbsConfigChangeEventFailureMessage
	 * puts the new value first.
	 */
	public final LogMessage lbsNewProbeConfigMessage(final String lbs_config__old, final String lbs_config__new) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The load balancing service is updating the load probe configuration.\n")
    					.append("Old: [").append(LogPolicy.toString(lbs_config__old)).append("]\n")
    					.append("New: [").append(LogPolicy.toString(lbs_config__new)).append("]")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsNewProbeConfig")
    		.setField("lbs-config", new String[]{lbs_config__old, lbs_config__new});
	}

	/**
	 * Old then new, in the same order as the builder's parameters.
	 */
	public final void lbsNewProbeConfig(String lbs_config__old, String lbs_config__new) {
    	LogEvent event = lbsNewProbeConfigEvent();
    	if (event.test()) {
    		event.log(lbsNewProbeConfigMessage(lbs_config__old, lbs_config__new));
    	}
    }

	/**
	 * Received and ignored configuration changes use "moreinfo"; a change passed on successfully
	 * uses "info".
	 */
	public final LogEvent lbsConfigChangeEventEvent() {
		return getLogEvent("moreinfo");
	}

	public final LogMessage lbsConfigChangeEventMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The load balancing service received a configuration change event.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsConfigChangeEvent");
	}

	public final void lbsConfigChangeEvent() {
    	LogEvent event = lbsConfigChangeEventEvent();
    	if (event.test()) {
    		event.log(lbsConfigChangeEventMessage());
    	}
    }

	public final LogEvent lbsConfigChangeEventIgnoredEvent() {
		return getLogEvent("moreinfo");
	}

	/**
	 * Fixed text for a change event that did not concern this service.
	 */
	public final LogMessage lbsConfigChangeEventIgnoredMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The configuration change event was not relevant to the load balancing service.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsConfigChangeEventIgnored");
	}

	public final void lbsConfigChangeEventIgnored() {
    	LogEvent event = lbsConfigChangeEventIgnoredEvent();
    	if (event.test()) {
    		event.log(lbsConfigChangeEventIgnoredMessage());
    	}
    }

	public final LogEvent lbsConfigChangeEventSuccessEvent() {
		return getLogEvent("info");
	}

	/**
	 * The text says the change was passed on to the load probe; there are no fields besides event.
	 */
	public final LogMessage lbsConfigChangeEventSuccessMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The load balancing service has successfully passed on a configuration change\n")
    					.append("to the load probe.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsConfigChangeEventSuccess");
	}

	public final void lbsConfigChangeEventSuccess() {
    	LogEvent event = lbsConfigChangeEventSuccessEvent();
    	if (event.test()) {
    		event.log(lbsConfigChangeEventSuccessMessage());
    	}
    }

	public final LogEvent lbsAlgorithmChangedEvent() {
		return getLogEvent("info");
	}

	/**
	 * Same old/new array layout as lbsNewProbeConfigMessage; the text labels the two values From
	 * and To.
	 */
	public final LogMessage lbsAlgorithmChangedMessage(final String lbs_config__old, final String lbs_config__new) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The load balancing algorithm has been changed.\n")
    					.append("From: [").append(LogPolicy.toString(lbs_config__old)).append("] \n")
    					.append("To:   [").append(LogPolicy.toString(lbs_config__new)).append("]")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsAlgorithmChanged")
    		.setField("lbs-config", new String[]{lbs_config__old, lbs_config__new});
	}

	/**
	 * Old then new, matching the builder and the lbs-config array order.
	 */
	public final void lbsAlgorithmChanged(String lbs_config__old, String lbs_config__new) {
    	LogEvent event = lbsAlgorithmChangedEvent();
    	if (event.test()) {
    		event.log(lbsAlgorithmChangedMessage(lbs_config__old, lbs_config__new));
    	}
    }

	/**
	 * Enabling, started and disabling CPU-based balancing are "info" events. A failure to enable
	 * is lbsStartingCpuAlgorithmFailure at "error".
	 */
	public final LogEvent lbsStartingCpuAlgorithmEvent() {
		return getLogEvent("info");
	}

	public final LogMessage lbsStartingCpuAlgorithmMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Enabling CPU-based load balancing.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsStartingCpuAlgorithm");
	}

	public final void lbsStartingCpuAlgorithm() {
    	LogEvent event = lbsStartingCpuAlgorithmEvent();
    	if (event.test()) {
    		event.log(lbsStartingCpuAlgorithmMessage());
    	}
    }

	public final LogEvent lbsStartingCpuAlgorithmSuccessEvent() {
		return getLogEvent("info");
	}

	/**
	 * Fixed text reporting that CPU-based balancing has started.
	 */
	public final LogMessage lbsStartingCpuAlgorithmSuccessMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Started CPU-based load balancing.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsStartingCpuAlgorithmSuccess");
	}

	public final void lbsStartingCpuAlgorithmSuccess() {
    	LogEvent event = lbsStartingCpuAlgorithmSuccessEvent();
    	if (event.test()) {
    		event.log(lbsStartingCpuAlgorithmSuccessMessage());
    	}
    }

	public final LogEvent lbsStoppingCpuAlgorithmEvent() {
		return getLogEvent("info");
	}

	/**
	 * Fixed text reporting that CPU-based balancing is being disabled.
	 */
	public final LogMessage lbsStoppingCpuAlgorithmMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Disabling CPU-based load balancing.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsStoppingCpuAlgorithm");
	}

	public final void lbsStoppingCpuAlgorithm() {
    	LogEvent event = lbsStoppingCpuAlgorithmEvent();
    	if (event.test()) {
    		event.log(lbsStoppingCpuAlgorithmMessage());
    	}
    }

	/**
	 * End of probe input is only "moreinfo"; connection and protocol failures have their own
	 * "error" events below.
	 */
	public final LogEvent loadProbeEOFEvent() {
		return getLogEvent("moreinfo");
	}

	public final LogMessage loadProbeEOFMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("No more input from the load probe daemon.")
    					.toString();
    			}
    		}))
    		.setField("event", "loadProbeEOF");
	}

	public final void loadProbeEOF() {
    	LogEvent event = loadProbeEOFEvent();
    	if (event.test()) {
    		event.log(loadProbeEOFMessage());
    	}
    }

	public final LogEvent loadProbeLaunchFailureEvent() {
		return getLogEvent("error");
	}

	/**
	 * Records the command line like loadProbeLaunchSuccessMessage and adds the exception. The text
	 * states that the service can't start.
	 */
	public final LogMessage loadProbeLaunchFailureMessage(String command_line, Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("Load balancing service failed to launch the load probe [" + toString(command_line) + "].\n" +
    			"Exception was: " + toString(e) + ".",
    		"The load balancing service can't start.",
    		"Check the service helper and load probe binaries are installed."))
    		.setField("event", "loadProbeLaunchFailure")
    		.setField("command-line", command_line)
    		.setField("java-exception", e);
	}

	public final void loadProbeLaunchFailure(String command_line, Throwable e) {
		LogEvent event = loadProbeLaunchFailureEvent();
		if (event.test()) {
			event.log(loadProbeLaunchFailureMessage(command_line, e));
		}
	}

	public final LogEvent loadProtocolErrorEvent() {
		return getLogEvent("error");
	}

	/**
	 * The consequence line states that the service will shut down. Only the exception is recorded
	 * as a field.
	 */
	public final LogMessage loadProtocolErrorMessage(Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The load balancing service encountered a load probe protocol error.\n" +
    			"Exception was: " + toString(e) + ".",
    		"The load balancing service will shut down.",
    		"Check load balancing error messages for the problem."))
    		.setField("event", "loadProtocolError")
    		.setField("java-exception", e);
	}

	public final void loadProtocolError(Throwable e) {
		LogEvent event = loadProtocolErrorEvent();
		if (event.test()) {
			event.log(loadProtocolErrorMessage(e));
		}
	}

	public final LogEvent loadProbeConnectionFailureEvent() {
		return getLogEvent("error");
	}

	/**
	 * The file is rendered with toString(file) inside the advice text and is also stored under the
	 * file field.
	 */
	public final LogMessage loadProbeConnectionFailureMessage(Throwable e, File file) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The connection between the load balancing service and load probe has failed.\n" +
    			"Exception was: " + toString(e) + ".",
    		"The load balancing service will shut down.\nLoad balancing decisions will be based on historical data.",
    		"Check previous load balancing messages for the problem, and examine the\n" +
    		    "load probe log file " + toString(file) + "."))
    		.setField("event", "loadProbeConnectionFailure")
    		.setField("java-exception", e)
    		.setField("file", file);
	}

	public final void loadProbeConnectionFailure(Throwable e, File file) {
		LogEvent event = loadProbeConnectionFailureEvent();
		if (event.test()) {
			event.log(loadProbeConnectionFailureMessage(e, file));
		}
	}

	/**
	 * Wraps the path in java.io.File before delegating. A null file_path makes the File
	 * constructor throw NullPointerException.
	 */
	public final LogMessage loadProbeConnectionFailureMessage(Throwable e, String file_path) {
		return loadProbeConnectionFailureMessage(e, new File(file_path));
	}

	/**
	 * The File is constructed while the argument is evaluated, before any event test. A null
	 * file_path therefore throws even when the event is disabled.
	 */
	public final void loadProbeConnectionFailure(Throwable e, String file_path) {
		loadProbeConnectionFailure(e, new File(file_path));
	}

	public final LogEvent lbsRestartingFailedEvent() {
		return getLogEvent("error");
	}

	/**
	 * The text refers to restarting after a configuration change; the consequence line says the
	 * service stays inactive.
	 */
	public final LogMessage lbsRestartingFailedMessage(Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("Failed to restart load balancing service after configuration change.\n" +
    			"Exception was: " + toString(e) + ".",
    		"The load balancing service will remain inactive.",
    		"Check load balancing error messages for the problem."))
    		.setField("event", "lbsRestartingFailed")
    		.setField("java-exception", e);
	}

	public final void lbsRestartingFailed(Throwable e) {
		LogEvent event = lbsRestartingFailedEvent();
		if (event.test()) {
			event.log(lbsRestartingFailedMessage(e));
		}
	}

	public final LogEvent lbsStoppingFailedEvent() {
		return getLogEvent("error");
	}

	/**
	 * The exception is stored only in the java-exception field; unlike the other error
	 * explanations here, the text does not include toString(e).
	 */
	public final LogMessage lbsStoppingFailedMessage(Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("Failed to stop the load balancing service cleanly.",
    		"The load balancing service may not be restartable.",
    		"Check load balancing error messages for the problem."))
    		.setField("event", "lbsStoppingFailed")
    		.setField("java-exception", e);
	}

	public final void lbsStoppingFailed(Throwable e) {
		LogEvent event = lbsStoppingFailedEvent();
		if (event.test()) {
			event.log(lbsStoppingFailedMessage(e));
		}
	}

	public final LogEvent lbsReopenLogsFailedEvent() {
		return getLogEvent("error");
	}

	public final LogMessage lbsReopenLogsFailedMessage(Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("Failed to reopen log files for the load balancing service.\n" +
    			"Exception was: " + toString(e) + ".",
    		"The load balancing service will continue to use old log files.",
    		"Check load balancing error messages for the problem."))
    		.setField("event", "lbsReopenLogsFailed")
    		.setField("java-exception", e);
	}

	public final void lbsReopenLogsFailed(Throwable e) {
		LogEvent event = lbsReopenLogsFailedEvent();
		if (event.test()) {
			event.log(lbsReopenLogsFailedMessage(e));
		}
	}

	public final LogEvent lbsConfigChangeEventFailureEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * Parameter order is new, old, then the exception, and the lbs-config array keeps that order,
	 * with the new value at index 0. This is the reverse of lbsNewProbeConfigMessage. The text
	 * itself prints old before new.
	 */
	public final LogMessage lbsConfigChangeEventFailureMessage(String lbs_config__new, String lbs_config__old, Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("Failed to reconfigure load balancing service after configuration change\n" +
    			"as the load probe could not be contacted.\n" +
    			"Exception was: " + toString(e) + ".\n" +
    			"Old configuration: [" + toString(lbs_config__old) + "]\n" +
    			"New configuration: [" + toString(lbs_config__new) + "]. ",
    		"The load balancing service will continue to use the old configuration.",
    		"Check load balancing error messages for the problem, and verify that the\n" +
    			"load probe daemon ttaloadprobe is still running."))
    		.setField("event", "lbsConfigChangeEventFailure")
    		.setField("lbs-config", new String[]{lbs_config__new, lbs_config__old})
    		.setField("java-exception", e);
	}
	
	/**
	 * Passes new before old, matching this builder's parameter order.
	 */
	public final void lbsConfigChangeEventFailure(String lbs_config__new, String lbs_config__old, Throwable e) {
		LogEvent event = lbsConfigChangeEventFailureEvent();
		if (event.test()) {
			event.log(lbsConfigChangeEventFailureMessage(lbs_config__new, lbs_config__old, e));
		}
	}

	/**
	 * Uses "info" and the ordinary message path; the text says the probe is inactive, so it can't
	 * be told to reopen its logs now.
	 */
	public final LogEvent lbsReopenLogsInactiveFailureEvent() {
		return getLogEvent("info");
	}

	public final LogMessage lbsReopenLogsInactiveFailureMessage() {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The load probe is currently inactive, so the load balancing service \n")
    					.append("can't instruct it to reopen its log files immediately.")
    					.toString();
    			}
    		}))
    		.setField("event", "lbsReopenLogsInactiveFailure");
	}

	public final void lbsReopenLogsInactiveFailure() {
    	LogEvent event = lbsReopenLogsInactiveFailureEvent();
    	if (event.test()) {
    		event.log(lbsReopenLogsInactiveFailureMessage());
    	}
    }

	public final LogEvent lbsBlockingTimeInfiniteErrorEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * Prints whatever value it receives in parentheses and performs no check on it, so deciding
	 * when the value counts as infinite is up to the caller.
	 */
	public final LogMessage lbsBlockingTimeInfiniteErrorMessage(Long time_period) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The load balancing service is configured to use an infinite blocking time\n" +
    			"(" + toString(time_period) + ") to read from the load probe daemon.",
    		"It may not be possible to stop the load balancing service cleanly.",
    		"Check the configuration of the load balancing service and change the\n" +
    			"maximum blocking time to a positive integer (for example,. 5000 ms)."))
    		.setField("event", "lbsBlockingTimeInfiniteError")
    		.setField("time-period", time_period);
	}
	
	public final void lbsBlockingTimeInfiniteError(Long time_period) {
		LogEvent event = lbsBlockingTimeInfiniteErrorEvent();
		if (event.test()) {
			event.log(lbsBlockingTimeInfiniteErrorMessage(time_period));
		}
	}

	/**
	 * Boxes the long value; for example, 0 becomes Long 0 and is printed inside the parentheses.
	 */
	public final LogMessage lbsBlockingTimeInfiniteErrorMessage(long time_period) {
		return lbsBlockingTimeInfiniteErrorMessage(Long.valueOf(time_period));
	}
	
	/**
	 * Boxes, then delegates to the Long form, which tests the event.
	 */
	public final void lbsBlockingTimeInfiniteError(long time_period) {
		lbsBlockingTimeInfiniteError(Long.valueOf(time_period));
	}
	
	public final LogEvent lbsStartingCpuAlgorithmFailureEvent() {
		return getLogEvent("error");
	}

	/**
	 * The text says the previous algorithm stays in use after the probe fails to start.
	 */
	public final LogMessage lbsStartingCpuAlgorithmFailureMessage(Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The load balancing service can't enable CPU-based load balancing as a\n" +
    			"load probe could not be started.\n" +
    			"Exception was: " + toString(e) + ".",
    		"The load balancing service will continue to use the original algorithm.",
    		"Check previous load balancing messages for the problem."))
    		.setField("event", "lbsStartingCpuAlgorithmFailure")
    		.setField("java-exception", e);
	}

	public final void lbsStartingCpuAlgorithmFailure(Throwable e) {
		LogEvent event = lbsStartingCpuAlgorithmFailureEvent();
		if (event.test()) {
			event.log(lbsStartingCpuAlgorithmFailureMessage(e));
		}
	}

	/**
	 * Raw probe input and output are "moreinfo" events, both stored under the same lbs-io field
	 * and told apart by the event field.
	 */
	public final LogEvent inputEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * The received text goes in brackets, unchanged apart from LogPolicy.toString.
	 */
	public final LogMessage inputMessage(final String lbs_io) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Load balancing service has received input [").append(LogPolicy.toString(lbs_io)).append("] from load probe.")
    					.toString();
    			}
    		}))
    		.setField("event", "input")
    		.setField("lbs-io", lbs_io);
	}
	
	public final void input(String lbs_io) {
    	LogEvent event = inputEvent();
    	if (event.test()) {
    		event.log(inputMessage(lbs_io));
    	}
    }
	
	public final LogEvent outputEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Mirrors inputMessage, with the direction reversed in both the text and the event name.
	 */
	public final LogMessage outputMessage(final String lbs_io) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Load balancing service has sent output [").append(LogPolicy.toString(lbs_io)).append("] to load probe.")
    					.toString();
    			}
    		}))
    		.setField("event", "output")
    		.setField("lbs-io", lbs_io);
	}
	
	public final void output(String lbs_io) {
    	LogEvent event = outputEvent();
    	if (event.test()) {
    		event.log(outputMessage(lbs_io));
    	}
    }
	
	public final LogEvent configSettingEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Records one configuration setting as found. The two configSettingFailure events below cover
	 * settings rejected for a bad name or a missing assignment.
	 */
	public final LogMessage configSettingMessage(final String lbs_variable_setting) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Found load balancing service configuration setting [").append(LogPolicy.toString(lbs_variable_setting)).append("].")
    					.toString();
    			}
    		}))
    		.setField("event", "configSetting")
    		.setField("lbs-variable-setting", lbs_variable_setting);
	}
	
	public final void configSetting(String lbs_variable_setting) {
    	LogEvent event = configSettingEvent();
    	if (event.test()) {
    		event.log(configSettingMessage(lbs_variable_setting));
    	}
    }
	
	public final LogEvent powerEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * The measured local server power goes in the text, followed by a unit word, and in
	 * lbs-item-int.
	 */
	public final LogMessage powerMessage(final Integer lbs_item_int) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Load balancing service has measured the local server power as ").
    					    append(LogPolicy.toString(lbs_item_int)).append(" bogomips.")
    					.toString();
    			}
    		}))
    		.setField("event", "power")
    		.setField("lbs-item-int", lbs_item_int);
	}
	
	/**
	 * Base form; the int overload boxes its value and calls it.
	 */
	public final void power(Integer lbs_item_int) {
    	LogEvent event = powerEvent();
    	if (event.test()) {
    		event.log(powerMessage(lbs_item_int));
    	}
    }
	
	/**
	 * Boxes the int; 0 becomes Integer 0, not null.
	 */
	public final LogMessage powerMessage(int lbs_item_int) {
		return powerMessage(Integer.valueOf(lbs_item_int));	
	}

	public final void power(int lbs_item_int) {
    	power(Integer.valueOf(lbs_item_int));
    }
	
	public final LogEvent cpuloadEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Records two integers, the measured idle time and the weighted idle value, under lbs-item-int
	 * and lbs-item-int2. For example, cpuload(70, 55) boxes both and reaches cpuload(Integer,
	 * Integer), which tests the event before building.
	 */
	public final LogMessage cpuloadMessage(final Integer lbs_item_int, final Integer lbs_item_int2) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Load balancing service has measured CPU loading (idle time) as ").
    					    append(LogPolicy.toString(lbs_item_int)).append(", weighted idle is ").append(LogPolicy.toString(lbs_item_int2)).append(" .")
    					.toString();
    			}
    		}))
    		.setField("event", "cpuload")
    		.setField("lbs-item-int", lbs_item_int)
    		.setField("lbs-item-int2", lbs_item_int2);
	}
	
	/**
	 * Base form for the CPU load event; the four overloads below cover every int/Integer mix of
	 * the two values.
	 */
	public final void cpuload(Integer lbs_item_int, Integer lbs_item_int2) {
    	LogEvent event = cpuloadEvent();
    	if (event.test()) {
    		event.log(cpuloadMessage(lbs_item_int, lbs_item_int2));
    	}
    }
	
	/**
	 * Boxes only the first value; the second Integer may be null.
	 */
	public final LogMessage cpuloadMessage(int lbs_item_int, Integer lbs_item_int2) {
		return cpuloadMessage(Integer.valueOf(lbs_item_int), lbs_item_int2);	
	}
	
	/**
	 * Boxes both values before building the message.
	 */
	public final LogMessage cpuloadMessage(int lbs_item_int, int lbs_item_int2) {
		return cpuloadMessage(Integer.valueOf(lbs_item_int), Integer.valueOf(lbs_item_int2));	
	}

	/**
	 * Boxes the idle time and passes the weighted value through unchanged.
	 */
	public final void cpuload(int lbs_item_int, Integer lbs_item_int2) {
    	cpuload(Integer.valueOf(lbs_item_int), lbs_item_int2);
    }
	
	/**
	 * Boxes both values, then delegates so the event test happens in one place.
	 */
	public final void cpuload(int lbs_item_int, int lbs_item_int2) {
    	cpuload(Integer.valueOf(lbs_item_int), Integer.valueOf(lbs_item_int2));
    }
	
	/**
	 * Covers an Integer idle time with an int weighted value.
	 */
	public final LogMessage cpuloadMessage(Integer lbs_item_int, int lbs_item_int2) {
		return cpuloadMessage(lbs_item_int, Integer.valueOf(lbs_item_int2));	
	}

	/**
	 * Boxes only the weighted value before delegating.
	 */
	public final void cpuload(Integer lbs_item_int, int lbs_item_int2) {
    	cpuload(lbs_item_int, Integer.valueOf(lbs_item_int2));
    }

	public final LogEvent protocolStoppingEvent() {
		return getLogEvent("moreinfo");
	}

	/**
	 * external_info is printed after "Reason: " on the second line and stored under external-info.
	 */
	public final LogMessage protocolStoppingMessage(final String external_info) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The load probe protocol for the load balancing service is shutting down.\n")
    					.append("Reason: ").append(LogPolicy.toString(external_info)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "protocolStopping")
    		.setField("external-info", external_info);
	}

	public final void protocolStopping(String external_info) {
    	LogEvent event = protocolStoppingEvent();
    	if (event.test()) {
    		event.log(protocolStoppingMessage(external_info));
    	}
    }
	
	public final LogEvent configSettingFailureNameEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * lbs_variable_setting is the whole setting, and lbs_item_str is the part the text says may
	 * only contain letters or digits. Both are stored as fields.
	 */
	public final LogMessage configSettingFailureNameMessage(String lbs_variable_setting, String lbs_item_str) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("Load balancing service configuration item " + toString(lbs_variable_setting) + " is invalid.\n" +
    			"Reason: " + toString(lbs_item_str) + " may only consist of letters or digits.",
    		"The setting " + toString(lbs_variable_setting) + " will not be passed to the load probe.\n" +
    			"The load balancing service may not start.",
    		"Check the load balancing service configuration and use settings of the\n" +
    			"form name=value."))
    		.setField("event", "configSettingFailureName")
    		.setField("lbs-variable-setting", lbs_variable_setting)
    		.setField("lbs-item-str", lbs_item_str);
	}
	
	public final void configSettingFailureName(String lbs_variable_setting, String lbs_item_str) {
		LogEvent event = configSettingFailureNameEvent();
		if (event.test()) {
			event.log(configSettingFailureNameMessage(lbs_variable_setting, lbs_item_str));
		}
	}
	
	public final LogEvent configSettingFailureAssignEvent() {
		return getLogEvent("error");
	}

	/**
	 * Covers a setting with no assignment. Only the setting itself is recorded.
	 */
	public final LogMessage configSettingFailureAssignMessage(String lbs_variable_setting) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("Load balancing service configuration item " + toString(lbs_variable_setting) + " is invalid.\n" +
    			"Reason: it does not contain an assignment to an attribute.",
    		"The setting " + toString(lbs_variable_setting) + " will not be passed to the load probe.\n" +
    			"The load balancing service may not start.",
    		"Check the load balancing service configuration and use settings of the\n" +
    			"form name=value."))
    		.setField("event", "configSettingFailureAssign")
    		.setField("lbs-variable-setting", lbs_variable_setting);
	}

	public final void configSettingFailureAssign(String lbs_variable_setting) {
		LogEvent event = configSettingFailureAssignEvent();
		if (event.test()) {
			event.log(configSettingFailureAssignMessage(lbs_variable_setting));
		}
	}

	public final LogEvent valueSyntaxErrorEvent() {
		return getLogEvent("error");
	}

	/**
	 * Reports one load statistic with bad syntax. The text says the statistic will be ignored, and
	 * it is stored under lbs-item-str.
	 */
	public final LogMessage valueSyntaxErrorMessage(String lbs_item_str) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The load balancing service has encountered a syntax error in a load\n" +
    			"statistic " + toString(lbs_item_str) + " sent over the load probe protocol.",
    		"The load statistic will be ignored.",
    		"Check the configuration for the load balancing service."))
    		.setField("event", "valueSyntaxError")
    		.setField("lbs-item-str", lbs_item_str);
	}

	/**
	 * The final modifier has no effect here; nothing captures the parameter.
	 */
	public final void valueSyntaxError(final String lbs_item_str) {
		LogEvent event = valueSyntaxErrorEvent();
		if (event.test()) {
			event.log(valueSyntaxErrorMessage(lbs_item_str));
		}
	}

	public final LogEvent stateErrorEvent() {
		return getLogEvent("error");
	}

	/**
	 * The state value is appended after a line break, so it appears on its own line.
	 */
	public final LogMessage stateErrorMessage(String lbs_state) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The load balancing service is processing input in an invalid state\n" +
    			toString(lbs_state) + ".",
    		"The load balancing service will shut down.",
    		"Check load balancing error messages for the problem."))
    		.setField("event", "stateError")
    		.setField("lbs-state", lbs_state);
	}

	public final void stateError(String lbs_state) {
		LogEvent event = stateErrorEvent();
		if (event.test()) {
			event.log(stateErrorMessage(lbs_state));
		}
	}

	public final LogEvent badInputEvent() {
		return getLogEvent("error");
	}

	/**
	 * lbs_io is the rejected input and external_info the reason; each appears in brackets and as a
	 * field.
	 */
	public final LogMessage badInputMessage(String lbs_io, String external_info) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The load balancing service has received input [" + toString(lbs_io) + "] from the\n" +
    			"load probe that is invalid due to [" + toString(external_info)+ "].",
    		"The load balancing service will shut down.",
    		"Check load balancing error messages for the problem."))
    		.setField("event", "badInput")
    		.setField("lbs-io", lbs_io)
    		.setField("external-info", external_info);
	}

	public final void badInput(String lbs_io, String external_info) {
		LogEvent event = badInputEvent();
		if (event.test()) {
			event.log(badInputMessage(lbs_io, external_info));
		}
	}

	public final LogEvent versionMismatchEvent() {
		return getLogEvent("error");
	}

	/**
	 * Records the unsupported probe version string under lbs-item-str.
	 */
	public final LogMessage versionMismatchMessage(String lbs_item_str) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The load balancing service does not support the load probe version\n" +
    			toString(lbs_item_str) + ".",
    		"The load balancing service will shut down.",
    		"Install a compatible load probe daemon."))
    		.setField("event", "versionMismatch")
    		.setField("lbs-item-str", lbs_item_str);
	}

	public final void versionMismatch(String lbs_item_str) {
		LogEvent event = versionMismatchEvent();
		if (event.test()) {
			event.log(versionMismatchMessage(lbs_item_str));
		}
	}

	public final LogEvent probeRejectedConfigEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * The probe's own error text goes in external_info. The file is the probe's local log and is
	 * stored under the file field.
	 */
	public final LogMessage probeRejectedConfigMessage(String external_info, File file) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The load balancing service is incorrectly configured. The load probe \n" +
    			"reported an error: " + toString(external_info) + ".",
    		"The load balancing service will shut down.",
    		"Check the configuration for the load balancing service and examine the\n" +
    			"local log file for the load probe, " + toString(file) + "."))
    		.setField("event", "probeRejectedConfig")
    		.setField("external-info", external_info)
    		.setField("file", file);
	}
	
	public final void probeRejectedConfig(String external_info, File file) {
		LogEvent event = probeRejectedConfigEvent();
		if (event.test()) {
			event.log(probeRejectedConfigMessage(external_info, file));
		}
	}

	/**
	 * Wraps the path in File; a null path throws NullPointerException before the event is tested.
	 */
	public final LogMessage probeRejectedConfigMessage(String external_info, String file_path) {
		return probeRejectedConfigMessage(external_info, new File(file_path));
	}
	
	/**
	 * Same path wrapping as above, so a null path fails even when the event is disabled.
	 */
	public final void probeRejectedConfig(String external_info, String file_path) {
		probeRejectedConfig(external_info, new File(file_path));
	}

	public final LogEvent probeDroppedConnectionEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * Records the reason in external-info and the probe log file under file; the text says the
	 * service will shut down.
	 */
	public final LogMessage probeDroppedConnectionMessage(String external_info, File file) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The load probe dropped the connection to the load balancing service.\n" +
    			"Reason: " + toString(external_info) + ".",
    		"The load balancing service will shut down.",
    		"Check the local log file for the load probe, " + toString(file) + "."))
    		.setField("event", "probeDroppedConnection")
    		.setField("external-info", external_info)
    		.setField("file", file);
	}
	
	public final void probeDroppedConnection(String external_info, File file) {
		LogEvent event = probeDroppedConnectionEvent();
		if (event.test()) {
			event.log(probeDroppedConnectionMessage(external_info, file));
		}
	}

	/**
	 * Converts the path with new File before calling the File form.
	 */
	public final LogMessage probeDroppedConnectionMessage(String external_info, String file_path) {
		return probeDroppedConnectionMessage(external_info, new File(file_path));
	}
	
	public final void probeDroppedConnection(String external_info, String file_path) {
		probeDroppedConnection(external_info, new File(file_path));
	}
	
	/**
	 * Uses "moreinfo" to report which CPU load table is in use, passed in as one string.
	 */
	public final LogEvent cpuLoadTableEvent() {
		return getLogEvent("moreinfo");
	}
	
	public final LogMessage cpuLoadTableMessage(final String external_info) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Emulator session load balancing is using CPU load table ").
    					    append(LogPolicy.toString(external_info)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "cpuLoadTable")
    		.setField("external-info", external_info);
	}
	
	public final void cpuLoadTable(String external_info) {
    	LogEvent event = cpuLoadTableEvent();
    	if (event.test()) {
    		event.log(cpuLoadTableMessage(external_info));
    	}
    }

	public final LogEvent validHostsEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * A header line comes first, then the list of valid servers on the next line. The trailing
	 * append of an empty string adds nothing.
	 */
	public final LogMessage validHostsMessage(final String external_info) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Valid servers for emulator session load balancing:\n").
    					    append(LogPolicy.toString(external_info)).append("")
    					.toString();
    			}
    		}))
    		.setField("event", "validHosts")
    		.setField("external-info", external_info);
	}
	
	public final void validHosts(String external_info) {
    	LogEvent event = validHostsEvent();
    	if (event.test()) {
    		event.log(validHostsMessage(external_info));
    	}
    }
	
	public final LogEvent oneHostOptimisationEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Logged when only one host is possible; the host goes in both the text and the host field.
	 */
	public final LogMessage oneHostOptimisationMessage(final String host) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Emulator session load balancing selected ").
    					    append(LogPolicy.toString(host)).append(" as the only\npossible result.")
    					.toString();
    			}
    		}))
    		.setField("event", "oneHostOptimisation")
    		.setField("host", host);
	}
	
	public final void oneHostOptimisation(String host) {
    	LogEvent event = oneHostOptimisationEvent();
    	if (event.test()) {
    		event.log(oneHostOptimisationMessage(host));
    	}
    }
	
	public final LogEvent selectedHostsEvent() {
		return getLogEvent("info");
	}
	
	/**
	 * Records the selected hosts as one preformatted string after a header line.
	 */
	public final LogMessage selectedHostsMessage(final String external_info) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Emulator session CPU-based load balancing selected hosts\n").
    					    append(LogPolicy.toString(external_info)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "selectedHosts")
    		.setField("external-info", external_info);
	}
	
	public final void selectedHosts(String external_info) {
    	LogEvent event = selectedHostsEvent();
    	if (event.test()) {
    		event.log(selectedHostsMessage(external_info));
    	}
    }
	
	public final LogEvent leastLoadedToleranceEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Uses "moreinfo" for the tolerance value; the int overloads below box it.
	 */
	public final LogMessage leastLoadedToleranceMessage(final Integer lbs_item_int) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Load balancing service is using least-loaded tolerance ").
    					    append(LogPolicy.toString(lbs_item_int)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "leastLoadedTolerance")
    		.setField("lbs-item-int", lbs_item_int);
	}
	
	public final void leastLoadedTolerance(Integer lbs_item_int) {
    	LogEvent event = leastLoadedToleranceEvent();
    	if (event.test()) {
    		event.log(leastLoadedToleranceMessage(lbs_item_int));
    	}
    }
	
	public final LogMessage leastLoadedToleranceMessage(int lbs_item_int) {
		return leastLoadedToleranceMessage(Integer.valueOf(lbs_item_int));
	}

	public final void leastLoadedTolerance(int lbs_item_int) {
    	leastLoadedTolerance(Integer.valueOf(lbs_item_int));
    }

	public final LogEvent boundaryIdleTimeEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * The text states that hosts with weighted idle time at least lbs_item_int are chosen. For
	 * example, 30 gives "weighted cpu idle time >= 30.", with the value rendered by
	 * LogPolicy.toString.
	 */
	public final LogMessage boundaryIdleTimeMessage(final Integer lbs_item_int) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Load balancing will select from the valid servers those hosts with\n")
    					.append("weighted cpu idle time >= ").
    					    append(LogPolicy.toString(lbs_item_int)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "boundaryIdleTime")
    		.setField("lbs-item-int", lbs_item_int);
	}
	
	public final void boundaryIdleTime(Integer lbs_item_int) {
    	LogEvent event = boundaryIdleTimeEvent();
    	if (event.test()) {
    		event.log(boundaryIdleTimeMessage(lbs_item_int));
    	}
    }
	
	/**
	 * Boxes the int so the boxed builder is used.
	 */
	public final LogMessage boundaryIdleTimeMessage(int lbs_item_int) {
		return boundaryIdleTimeMessage(Integer.valueOf(lbs_item_int));
	}

	public final void boundaryIdleTime(int lbs_item_int) {
    	boundaryIdleTime(Integer.valueOf(lbs_item_int));
    }

	public final LogEvent launchHostCacheListenerRestartEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Unlike the other exception-bearing messages, this one uses the ordinary message path at
	 * "moreinfo", and the Throwable is captured by the anonymous object as java_exception.
	 */
	public final LogMessage launchHostCacheListenerRestartMessage(final Throwable java_exception) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("The cache that contains the names of hosts used for each type of launch\n")
    					.append("has received exception ").
    					    append(LogPolicy.toString(java_exception)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "launchHostCacheListenerRestart")
    		.setField("java-exception", java_exception);
	}
	
	/**
	 * Passes e straight through to the builder under its different parameter name.
	 */
	public final void launchHostCacheListenerRestart(Throwable e) {
    	LogEvent event = launchHostCacheListenerRestartEvent();
    	if (event.test()) {
    		event.log(launchHostCacheListenerRestartMessage(e));
    	}
    }
	
	public final LogEvent hostAttributeTableErrorEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * The consequence line says no choice can be made based on CPU load.
	 */
	public final LogMessage hostAttributeTableErrorMessage(Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The load balancing service has failed to construct a CPU load table.\n" +
    			"Exception was: " + toString(e) + ".",
    		"The emulator session load balancing service cannot make a load balancing\n" +
    			"choice based on CPU load.",
    		"Install an alternative load balancing policy."))
    		.setField("event", "hostAttributeTableError")
    		.setField("java-exception", e);
	}
	
	public final void hostAttributeTableError(Throwable e) {
		LogEvent event = hostAttributeTableErrorEvent();
		if (event.test()) {
			event.log(hostAttributeTableErrorMessage(e));
		}
	}

	public final LogEvent launchHostCacheFailureEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * The text refers to registering as a NamingListener; the consequence line says launches may
	 * be slower.
	 */
	public final LogMessage launchHostCacheFailureMessage(Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("The cache that contains the names of hosts used for each type of launch\n" +
    			"has failed to register itself as a NamingListener.\n" +
    			"Exception was: " + toString(e) + ".",
    		"The speed of launches may be slower.",
    		"Try restarting the server."))
    		.setField("event", "launchHostCacheFailure")
    		.setField("java-exception", e);
	}
	
	public final void launchHostCacheFailure(Throwable e) {
		LogEvent event = launchHostCacheFailureEvent();
		if (event.test()) {
			event.log(launchHostCacheFailureMessage(e));
		}
	}

	public final LogEvent selectLBPFailedEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * Includes the exception text and field; selectLBPNullMessage gives the same consequence and
	 * advice without an exception.
	 */
	public final LogMessage selectLBPFailedMessage(Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("Failed to find a load balancing policy.\n" +
    			"Exception was: " + toString(e) + ". ",
    		"Emulator session load balancing will fail, and so launches will fail.",
    		"Check that a valid load balancing algorithm has been configured.\n" +
    			"Use \"lorranix config list --sessions-loadbalancing-algorithm\"."))
    		.setField("event", "selectLBPFailed")
    		.setField("java-exception", e);
	}
	
	public final void selectLBPFailed(Throwable e) {
		LogEvent event = selectLBPFailedEvent();
		if (event.test()) {
			event.log(selectLBPFailedMessage(e));
		}
	}

	public final LogEvent selectLBPNullEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * Counterpart for when no policy was found and no exception exists, so only the event field is
	 * set.
	 */
	public final LogMessage selectLBPNullMessage() {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("Failed to find a load balancing policy.",
    		"Emulator session load balancing will fail, and so launches will fail.",
    		"Check that a valid load balancing algorithm has been configured.\n" +
    			"Use \"lorranix config list --sessions-loadbalancing-algorithm\"."))
    		.setField("event", "selectLBPNull");
	}

	public final void selectLBPNull() {
		LogEvent event = selectLBPNullEvent();
		if (event.test()) {
			event.log(selectLBPNullMessage());
		}
	}

	public final LogEvent sessionLoadTableIncrementEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * The caller supplies the count after the increment; this method does no arithmetic and only
	 * reports the value, in the text and the lb-sessiontable-sessioncount field.
	 */
	public final LogMessage sessionLoadTableIncrementMessage(final String host, final Integer lb_sessiontable_sessioncount) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Incremented number of sessions on ").
    					    append(LogPolicy.toString(host)).append("  to ").
    					    append(LogPolicy.toString(lb_sessiontable_sessioncount)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "sessionLoadTableIncrement")
    		.setField("host", host)
    		.setField("lb-sessiontable-sessioncount", lb_sessiontable_sessioncount);
	}
	
	public final void sessionLoadTableIncrement(String host, Integer lb_sessiontable_sessioncount) {
    	LogEvent event = sessionLoadTableIncrementEvent();
    	if (event.test()) {
    		event.log(sessionLoadTableIncrementMessage(host, lb_sessiontable_sessioncount));
    	}
    }
	
	/**
	 * Boxes the count; 0 becomes Integer 0.
	 */
	public final LogMessage sessionLoadTableIncrementMessage(String host, int lb_sessiontable_sessioncount) {
		return sessionLoadTableIncrementMessage(host, Integer.valueOf(lb_sessiontable_sessioncount));
	}

	public final void sessionLoadTableIncrement(String host, int lb_sessiontable_sessioncount) {
    	sessionLoadTableIncrement(host, Integer.valueOf(lb_sessiontable_sessioncount));
    }

	public final LogEvent sessionLoadTableDecrementEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * Same layout as the increment message, with the direction word and event name changed.
	 */
	public final LogMessage sessionLoadTableDecrementMessage(final String host, final Integer lb_sessiontable_sessioncount) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Decremented number of sessions on ").
    					    append(LogPolicy.toString(host)).append("  to ").
    					    append(LogPolicy.toString(lb_sessiontable_sessioncount)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "sessionLoadTableDecrement")
    		.setField("host", host)
    		.setField("lb-sessiontable-sessioncount", lb_sessiontable_sessioncount);
	}
	
	public final void sessionLoadTableDecrement(String host, Integer lb_sessiontable_sessioncount) {
    	LogEvent event = sessionLoadTableDecrementEvent();
    	if (event.test()) {
    		event.log(sessionLoadTableDecrementMessage(host, lb_sessiontable_sessioncount));
    	}
    }
	
	/**
	 * Boxes the int count before building.
	 */
	public final LogMessage sessionLoadTableDecrementMessage(String host, int lb_sessiontable_sessioncount) {
		return sessionLoadTableDecrementMessage(host, Integer.valueOf(lb_sessiontable_sessioncount));
	}

	public final void sessionLoadTableDecrement(String host, int lb_sessiontable_sessioncount) {
    	sessionLoadTableDecrement(host, Integer.valueOf(lb_sessiontable_sessioncount));
    }

	public final LogEvent sessionLoadTableAddEvent() {
		return getLogEvent("moreinfo");
	}
	
	/**
	 * The text names the host being added, then its session count on a second line; both are also
	 * fields.
	 */
	public final LogMessage sessionLoadTableAddMessage(final String host, final Integer lb_sessiontable_sessioncount) {
		return getMessage()
			.setExplanation(getExplanation(new Object() {
    			public String toString() {
    				return new StringBuilder()
    					.append("Adding ").append(LogPolicy.toString(host)).append(" to the session load table.\n").
    					    append("Number of sessions: ").
    					    append(LogPolicy.toString(lb_sessiontable_sessioncount)).append(".")
    					.toString();
    			}
    		}))
    		.setField("event", "sessionLoadTableAdd")
    		.setField("host", host)
    		.setField("lb-sessiontable-sessioncount", lb_sessiontable_sessioncount);
	}
	
	public final void sessionLoadTableAdd(String host, Integer lb_sessiontable_sessioncount) {
    	LogEvent event = sessionLoadTableAddEvent();
    	if (event.test()) {
    		event.log(sessionLoadTableAddMessage(host, lb_sessiontable_sessioncount));
    	}
    }
	
	/**
	 * Boxes the int count; 0 becomes Integer 0.
	 */
	public final LogMessage sessionLoadTableAddMessage(String host, int lb_sessiontable_sessioncount) {
		return sessionLoadTableAddMessage(host, Integer.valueOf(lb_sessiontable_sessioncount));
	}

	public final void sessionLoadTableAdd(String host, int lb_sessiontable_sessioncount) {
    	sessionLoadTableAdd(host, Integer.valueOf(lb_sessiontable_sessioncount));
    }

	public final LogEvent sessionLoadTableInitErrorEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * toString(e) ends the first text argument with no trailing period, unlike most error
	 * explanations here.
	 */
	public final LogMessage sessionLoadTableInitErrorMessage(Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("Failed to initialize session load table. It may include incorrect values.\n" +
    			"Exception was: " + toString(e),
    		"Application server load balancing and session-based emulator session\n" +
    			"load balancing may not work correctly. ",
    		"Try restarting the server."))
    		.setField("event", "sessionLoadTableInitError")
    		.setField("java-exception", e);
	}
	
	public final void sessionLoadTableInitError(Throwable e) {
		LogEvent event = sessionLoadTableInitErrorEvent();
		if (event.test()) {
			event.log(sessionLoadTableInitErrorMessage(e));
		}
	}

	public final LogEvent objectChangedErrorEvent() {
		return getLogEvent("error");
	}
	
	/**
	 * The text speaks of incrementing the session load table and reuses the consequence and advice
	 * lines of sessionLoadTableInitErrorMessage.
	 */
	public final LogMessage objectChangedErrorMessage(Throwable e) {
		return getErrorMessage()
    		.setExplanation(getErrorExplanation("Failed to increment the session load table. It may include incorrect values.\n" +
    			"Exception was: " + toString(e),
    		"Application server load balancing and session-based emulator session\n" +
    			"load balancing may not work correctly. ",
    		"Try restarting the server."))
    		.setField("event", "objectChangedError")
    		.setField("java-exception", e);
	}
	
	/**
	 * Tests the event before building the error message, like every other log method in this
	 * policy.
	 */
	public final void objectChangedError(Throwable e) {
		LogEvent event = objectChangedErrorEvent();
		if (event.test()) {
			event.log(objectChangedErrorMessage(e));
		}
	}
}

/*
 * Builds and emits the structured log records for the "server/launch" category: launch and resume
 * requests, load-balancing decisions, Hypervisor host activity, continuation launches and launch
 * failures. Each record has three parts. An accessor returns the LogEvent for a level name, a
 * builder returns a LogMessage with a readable explanation plus named fields, and a reporter calls
 * the event's test() before building and logging that message. Outside code gets an instance only
 * through POLICY, because the constructor is private. Records at "info" and "moreinfo" defer their
 * text to an anonymous object's toString, while "warningerror" and "error" records pass three
 * fixed strings to getErrorExplanation.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.tier2.ITier2LoadBalancingPolicy;
import com.jalnotor.tta.server.log.LogPolicy;

import javax.naming.Name;

/**
 * Holds no state of its own; every method reads only its arguments and what the LogPolicy base
 * class returns, so the one shared instance can serve any number of callers without per-call
 * setup.
 */
public class LaunchLogPolicy extends LogPolicy {

	/**
	 * Private so that POLICY stays the only instance; it passes CATEGORY to the base class, which
	 * ties every event and message below to the "server/launch" category.
	 */
	private LaunchLogPolicy() {
		super(CATEGORY);
	}

	/**
	 * Declared before CATEGORY, yet the constructor still sees the right value because CATEGORY is
	 * a compile-time constant that the compiler inlines; if CATEGORY were changed to a computed
	 * expression, this initializer would run first and hand the base class null.
	 */
	public static final LaunchLogPolicy POLICY = new LaunchLogPolicy();

	/**
	 * A constant string literal, which is what lets it be read safely while POLICY is still being
	 * initialised above.
	 */
	public static final String CATEGORY = "server/launch";

	/**
	 * Accessors like this one let callers fetch the event and run test() themselves, for example
	 * to skip costly work done only to produce a message argument, before calling the matching
	 * builder.
	 */
	public final LogEvent applicationLaunchRequestEvent() {
		return getLogEvent("info");
	}

	/**
	 * The parameters are final because the anonymous class below reads them; reassigning one would
	 * stop this compiling, whereas the error-level builders further down leave theirs non-final
	 * because they use no inner class.
	 */
	public final LogMessage applicationLaunchRequestMessage(final String tfn_name__user, final String tfn_name__object,
															final Boolean launch_redirect_flag) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						// Each value goes through the base class's static toString, so that method
						// decides how null or odd values read; the embedded line breaks split the
						// text into three lines: the requester, the launched object, then the
						// redirect flag.
						return "Received request" +
								" by " + LogPolicy.toString(tfn_name__user) +
								" \nto launch " + LogPolicy.toString(tfn_name__object) +
								".\nDo-not-redirect is " + LogPolicy.toString(launch_redirect_flag) +
								".";
					}
				})).
				setField("event", "applicationLaunchRequest").
				setField("tfn-name", new String[]{tfn_name__user, tfn_name__object}).
				setField("launch-redirect-flag", launch_redirect_flag);
	}

	/**
	 * When test() is false nothing is built, so disabled logging costs one accessor call and one
	 * check, with no message or explanation object created.
	 */
	public final void applicationLaunchRequest(String tfn_name__user, String tfn_name__object, Boolean launch_redirect_flag) {
		LogEvent event = applicationLaunchRequestEvent();
		if (event.test())
			event.log(applicationLaunchRequestMessage(tfn_name__user, tfn_name__object, launch_redirect_flag));
	}

	/**
	 * Primitive overload: Boolean.valueOf boxes the flag and the call goes to the Boolean version,
	 * so both variants produce the same text and fields. A call with a boolean literal binds here
	 * rather than to the boxed method.
	 */
	public final LogMessage applicationLaunchRequestMessage(String tfn_name__user, String tfn_name__object,
															boolean launch_redirect_flag) {
		return applicationLaunchRequestMessage(tfn_name__user, tfn_name__object, Boolean.valueOf(launch_redirect_flag));
	}

	/**
	 * Boxes and delegates to the Boolean reporter, so the test() gate runs once, inside that
	 * method, never twice.
	 */
	public final void applicationLaunchRequest(String tfn_name__user, String tfn_name__object, boolean launch_redirect_flag) {
		applicationLaunchRequest(tfn_name__user, tfn_name__object, Boolean.valueOf(launch_redirect_flag));
	}

	/**
	 * Shares the "info" level with the request event, so enabling one for this category in the
	 * base class's level lookup normally affects both.
	 */
	public final LogEvent applicationLaunchRemoteEvent() {
		return getLogEvent("info");
	}

	/**
	 * Unlike the request record, this adds a third field, "host", which holds the chosen target
	 * separately from the two names in "tfn-name".
	 */
	public final LogMessage applicationLaunchRemoteMessage(final String tfn_name__user, final String tfn_name__object,
														   final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						// Puts the object first, then the host, then the user; the success text
						// below uses the same order, so the two lines can be compared side by
						// side.
						return "Load-balanced launch of " + LogPolicy.toString(tfn_name__object) +
								"\nto " + LogPolicy.toString(host) +
								"\nfor " + LogPolicy.toString(tfn_name__user) +
								".";
					}
				})).
				setField("event", "applicationLaunchRemote").
				setField("tfn-name", new String[]{tfn_name__user, tfn_name__object}).
				setField("host", host);
	}

	/**
	 * Reports that a remote launch is starting; the matching success or failure record reports how
	 * it ended, and each fetches its own event.
	 */
	public final void applicationLaunchRemote(String tfn_name__user, String tfn_name__object, String host) {
		LogEvent event = applicationLaunchRemoteEvent();
		if (event.test())
			event.log(applicationLaunchRemoteMessage(tfn_name__user, tfn_name__object, host));
	}

	/**
	 * Same level and fields as applicationLaunchRemoteEvent; only the "event" field value and the
	 * wording set the two records apart.
	 */
	public final LogEvent applicationLaunchRemoteSuccessEvent() {
		return getLogEvent("info");
	}

	/**
	 * Builds fields identical to applicationLaunchRemoteMessage except for the "event" value
	 * "applicationLaunchRemoteSuccess", so a filter must key on that field to separate start from
	 * success.
	 */
	public final LogMessage applicationLaunchRemoteSuccessMessage(final String tfn_name__user, final String tfn_name__object,
																  final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Successfully load-balanced launch of " + LogPolicy.toString(tfn_name__object) +
								"\nto " + LogPolicy.toString(host) +
								"\nfor " + LogPolicy.toString(tfn_name__user) +
								".";
					}
				})).
				setField("event", "applicationLaunchRemoteSuccess").
				setField("tfn-name", new String[]{tfn_name__user, tfn_name__object}).
				setField("host", host);
	}

	/**
	 * Pairs with applicationLaunchRemote; code that reports one and not the other leaves a start
	 * with no recorded end, or the reverse.
	 */
	public final void applicationLaunchRemoteSuccess(String tfn_name__user, String tfn_name__object, String host) {
		LogEvent event = applicationLaunchRemoteSuccessEvent();
		if (event.test())
			event.log(applicationLaunchRemoteSuccessMessage(tfn_name__user, tfn_name__object, host));
	}

	/**
	 * Local launch events carry no host, since the text names the local Secure Global Desktop
	 * server rather than a parameter.
	 */
	public final LogEvent applicationLaunchLocalEvent() {
		return getLogEvent("info");
	}

	/**
	 * Only two fields follow the explanation: the event name and the user/object pair.
	 */
	public final LogMessage applicationLaunchLocalMessage(final String tfn_name__user, final String tfn_name__object) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Launching " + LogPolicy.toString(tfn_name__object) +
								"\non local Secure Global Desktop server" +
								"\nfor " + LogPolicy.toString(tfn_name__user) +
								".";
					}
				})).
				setField("event", "applicationLaunchLocal").
				setField("tfn-name", new String[]{tfn_name__user, tfn_name__object});
	}

	/**
	 * Reporter for a local launch start; the local success record below takes the same two
	 * arguments in the same order.
	 */
	public final void applicationLaunchLocal(String tfn_name__user, String tfn_name__object) {
		LogEvent event = applicationLaunchLocalEvent();
		if (event.test())
			event.log(applicationLaunchLocalMessage(tfn_name__user, tfn_name__object));
	}

	public final LogEvent applicationLaunchLocalSuccessEvent() {
		return getLogEvent("info");
	}

	/**
	 * Same two-field layout as the local launch message; only the wording and the "event" value
	 * differ.
	 */
	public final LogMessage applicationLaunchLocalSuccessMessage(final String tfn_name__user, final String tfn_name__object) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Successfully launched " + LogPolicy.toString(tfn_name__object) +
								"\non local Secure Global Desktop server" +
								"\nfor " + LogPolicy.toString(tfn_name__user) +
								".";
					}
				})).
				setField("event", "applicationLaunchLocalSuccess").
				setField("tfn-name", new String[]{tfn_name__user, tfn_name__object});
	}

	/**
	 * Pairs with applicationLaunchLocal for the same user and object.
	 */
	public final void applicationLaunchLocalSuccess(String tfn_name__user, String tfn_name__object) {
		LogEvent event = applicationLaunchLocalSuccessEvent();
		if (event.test())
			event.log(applicationLaunchLocalSuccessMessage(tfn_name__user, tfn_name__object));
	}

	/**
	 * Resume gets its own event name, so a resume is never counted as a launch in records keyed on
	 * the "event" field.
	 */
	public final LogEvent applicationResumeLocalEvent() {
		return getLogEvent("info");
	}

	/**
	 * Same shape as the local launch messages: text plus the user/object array, with no host or
	 * exception.
	 */
	public final LogMessage applicationResumeLocalMessage(final String tfn_name__user, final String tfn_name__object) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Resumed " + LogPolicy.toString(tfn_name__object) +
								"\non local Secure Global Desktop server" +
								"\nfor " + LogPolicy.toString(tfn_name__user) +
								".";
					}
				})).
				setField("event", "applicationResumeLocal").
				setField("tfn-name", new String[]{tfn_name__user, tfn_name__object});
	}

	/**
	 * Reporter for a successful local resume; the failure case is applicationResumeFailure at the
	 * "error" level.
	 */
	public final void applicationResumeLocal(String tfn_name__user, String tfn_name__object) {
		LogEvent event = applicationResumeLocalEvent();
		if (event.test())
			event.log(applicationResumeLocalMessage(tfn_name__user, tfn_name__object));
	}

	/**
	 * This failure record sits at "info" with the launch and success records; the remote resume
	 * failure at "error" below takes the same four arguments.
	 */
	public final LogEvent applicationLaunchRemoteFailureEvent() {
		return getLogEvent("info");
	}

	/**
	 * Adds a "java-exception" field holding the Throwable itself, next to the host, so the field
	 * keeps the object while the text holds only its string form.
	 */
	public final LogMessage applicationLaunchRemoteFailureMessage(final String tfn_name__user, final String tfn_name__object,
																  final String host, final Throwable java_exception) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Failed to launch " + LogPolicy.toString(tfn_name__object) +
								" \non " + LogPolicy.toString(host) +
								"\nfor " + LogPolicy.toString(tfn_name__user) +
								".\nException was: " + LogPolicy.toString(java_exception) +
								".";
					}
				})).
				setField("event", "applicationLaunchRemoteFailure").
				setField("tfn-name", new String[] { tfn_name__user, tfn_name__object }).
				setField("host", host).
				setField("java-exception", java_exception);
	}

	/**
	 * Argument order is user, object, host, exception; applicationRemoteResumeFailure at "error"
	 * uses the same order.
	 */
	public final void applicationLaunchRemoteFailure(String tfn_name__user, String tfn_name__object, String host,
													 Throwable java_exception) {
		LogEvent event = applicationLaunchRemoteFailureEvent();
		if (event.test())
			event.log(applicationLaunchRemoteFailureMessage(tfn_name__user, tfn_name__object, host, java_exception));
	}

	/**
	 * "tier2" and "tier3" are separate records with the same layout; only the wording and event
	 * name show which tier's policy is being applied.
	 */
	public final LogEvent tier2LoadBalancingPolicyEvent() {
		return getLogEvent("info");
	}

	/**
	 * The free-form description goes both into the text and into the "external-info" field, so it
	 * is recorded twice in one message.
	 */
	public final LogMessage tier2LoadBalancingPolicyMessage(final String external_info) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						// The description is wrapped in square brackets, so a call with
						// "least-load" yields a second line reading [least-load]. as
						// LogPolicy.toString renders it.
						return "Applying emulator session load balancing policy" +
								"\n[" + LogPolicy.toString(external_info) + "].";
					}
				})).
				setField("event", "tier2LoadBalancingPolicy").
				setField("external-info", external_info);
	}

	/**
	 * Reporter for the emulator-session tier; the call with tier3 below covers application
	 * servers.
	 */
	public final void tier2LoadBalancingPolicy(String external_info) {
		LogEvent event = tier2LoadBalancingPolicyEvent();
		if (event.test())
			event.log(tier2LoadBalancingPolicyMessage(external_info));
	}

	public final LogEvent tier3LoadBalancingPolicyEvent() {
		return getLogEvent("info");
	}

	/**
	 * Identical to tier2LoadBalancingPolicyMessage except for the words "application server" and
	 * the event name "tier3LoadBalancingPolicy".
	 */
	public final LogMessage tier3LoadBalancingPolicyMessage(final String external_info) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Applying application server load balancing policy" +
								"\n[" + LogPolicy.toString(external_info) + "].";
					}
				})).
				setField("event", "tier3LoadBalancingPolicy").
				setField("external-info", external_info);
	}

	/**
	 * Reports which application server policy is applied, at the same "info" level as tier2.
	 */
	public final void tier3LoadBalancingPolicy(String external_info) {
		LogEvent event = tier3LoadBalancingPolicyEvent();
		if (event.test())
			event.log(tier3LoadBalancingPolicyMessage(external_info));
	}

	/**
	 * Reports how long the policy took; the unit in the text is milliseconds, so callers must pass
	 * milliseconds.
	 */
	public final LogEvent launchDecisionTimingEvent() {
		return getLogEvent("info");
	}

	/**
	 * Takes a Long so the value can go into a field as an object; a caller with 42 gets the text
	 * "Load balancing policy took 42 ms to reach a decision." if LogPolicy.toString renders a Long
	 * as its digits.
	 */
	public final LogMessage launchDecisionTimingMessage(final Long time_period) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Load balancing policy took " + LogPolicy.toString(time_period) + " ms to reach a decision.";
					}
				})).
				setField("event", "launchDecisionTiming").
				setField("time-period", time_period);
	}

	/**
	 * Boxed reporter; the primitive overload below delegates here, so the gate sits in one place.
	 */
	public final void launchDecisionTiming(Long time_period) {
		LogEvent event = launchDecisionTimingEvent();
		if (event.test())
			event.log(launchDecisionTimingMessage(time_period));
	}

	/**
	 * Long.valueOf boxes the primitive and the call goes to the Long builder, so both overloads
	 * give identical output.
	 */
	public final LogMessage launchDecisionTimingMessage(long time_period) {
		return launchDecisionTimingMessage(Long.valueOf(time_period));
	}

	/**
	 * Overload resolution sends a long argument here and a Long argument to the boxed version;
	 * both end at the same reporter.
	 */
	public final void launchDecisionTiming(long time_period) {
		launchDecisionTiming(Long.valueOf(time_period));
	}

	/**
	 * The launch group records accept the whole ILaunchGroups object instead of a string, so how
	 * they render depends on that type's conversion through LogPolicy.toString.
	 */
	public final LogEvent tier2LaunchGroupsEvent() {
		return getLogEvent("info");
	}

	/**
	 * The ILaunchGroups object is stored as it is under "launch-group", so whatever reads the
	 * field receives the object, not a formatted string.
	 */
	public final LogMessage tier2LaunchGroupsMessage(final ILaunchGroups launch_group) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						// The text says the groups are in descending order of preference; this
						// method does not sort them, so the caller must supply them in that order.
						return "The 2nd tier launch groups in descending order of preference are " + LogPolicy.toString(launch_group) + ".";
					}
				})).
				setField("event", "tier2LaunchGroups").
				setField("launch-group", launch_group);
	}

	/**
	 * Reporter for second-tier groups; tier3LaunchGroups differs only in wording and event name.
	 */
	public final void tier2LaunchGroups(ILaunchGroups launch_group) {
		LogEvent event = tier2LaunchGroupsEvent();
		if (event.test())
			event.log(tier2LaunchGroupsMessage(launch_group));
	}

	public final LogEvent tier3LaunchGroupsEvent() {
		return getLogEvent("info");
	}

	/**
	 * Same field name "launch-group" as the tier-2 record, so only the "event" field tells the two
	 * tiers apart.
	 */
	public final LogMessage tier3LaunchGroupsMessage(final ILaunchGroups launch_group) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "The 3rd tier launch groups in descending order of preference are " + LogPolicy.toString(launch_group) + ".";
					}
				})).
				setField("event", "tier3LaunchGroups").
				setField("launch-group", launch_group);
	}

	/**
	 * Reporter for third-tier groups, gated the same way as the tier-2 one.
	 */
	public final void tier3LaunchGroups(ILaunchGroups launch_group) {
		LogEvent event = tier3LaunchGroupsEvent();
		if (event.test())
			event.log(tier3LaunchGroupsMessage(launch_group));
	}

	/**
	 * Records the removal of a client-supplied attribute; this class only logs it, and the removal
	 * itself takes place in the caller.
	 */
	public final LogEvent applicationLaunchIllegalAttributeEvent() {
		return getLogEvent("info");
	}

	/**
	 * The single attribute name is both quoted into the text and stored under "attribute-name".
	 */
	public final LogMessage applicationLaunchIllegalAttributeMessage(final String attribute_name) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "The attribute " + LogPolicy.toString(attribute_name) +
								" was removed from the client attribute set as only " +
								"the launch master may set that attribute.";
					}
				})).
				setField("event", "applicationLaunchIllegalAttribute").
				setField("attribute-name", attribute_name);
	}

	/**
	 * One call reports one attribute, so a caller that strips several attributes calls this once
	 * for each.
	 */
	public final void applicationLaunchIllegalAttribute(String attribute_name) {
		LogEvent event = applicationLaunchIllegalAttributeEvent();
		if (event.test())
			event.log(applicationLaunchIllegalAttributeMessage(attribute_name));
	}

	public final LogEvent noResumeConnectionSupportEvent() {
		return getLogEvent("info");
	}

	/**
	 * Parameters arrive as security type, host, session, but the text names the session, then the
	 * host, then the connection type; the fields follow parameter order.
	 */
	public final LogMessage noResumeConnectionSupportMessage(final String security_type, final String host, final String session_id) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Failed to resume session " + LogPolicy.toString(session_id) + " on host " + LogPolicy.toString(host) +
								" because that host does not support the user's connection type (" +
								LogPolicy.toString(security_type) + ").";
					}
				})).
				setField("event", "noResumeConnectionSupport").
				setField("security-type", security_type).
				setField("host", host).
				setField("session-id", session_id);
	}

	/**
	 * Argument order is security type, host, session id; swapping the strings would compile and
	 * log without any error.
	 */
	public final void noResumeConnectionSupport(String security_type, String host, String session_id) {
		LogEvent event = noResumeConnectionSupportEvent();
		if (event.test())
			event.log(noResumeConnectionSupportMessage(security_type, host, session_id));
	}

	/**
	 * The text includes escaped double quotes, so the logged line shows the phrase not available
	 * for launch in literal quotes.
	 */
	public final LogEvent hostNotAvailableInENSEvent() {
		return getLogEvent("info");
	}

	/**
	 * Only the host is recorded; the text adds nothing that varies beyond it.
	 */
	public final LogMessage hostNotAvailableInENSMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Host " + LogPolicy.toString(host) + " is marked \"not available for launch\" in ENS.";
					}
				})).
				setField("event", "hostNotAvailableInENS").
				setField("host", host);
	}

	/**
	 * Reporter for a host marked unavailable in ENS.
	 */
	public final void hostNotAvailableInENS(String host) {
		LogEvent event = hostNotAvailableInENSEvent();
		if (event.test())
			event.log(hostNotAvailableInENSMessage(host));
	}

	/**
	 * Singular record for one named Hypervisor; hypervisorHostsNoAvailableVMs below covers the
	 * case with no host name.
	 */
	public final LogEvent hypervisorHostNoAvailableVMsEvent() {
		return getLogEvent("info");
	}

	/**
	 * Names the Hypervisor through the "host" field, the same key the other Hypervisor records
	 * use.
	 */
	public final LogMessage hypervisorHostNoAvailableVMsMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Hypervisor " + LogPolicy.toString(host) + " has no virtual machines available for launch.";
					}
				})).
				setField("event", "hypervisorHostNoAvailableVMs").
				setField("host", host);
	}

	/**
	 * Reporter for one Hypervisor with no free virtual machines.
	 */
	public final void hypervisorHostNoAvailableVMs(String host) {
		LogEvent event = hypervisorHostNoAvailableVMsEvent();
		if (event.test())
			event.log(hypervisorHostNoAvailableVMsMessage(host));
	}

	/**
	 * Takes no arguments, so the record cannot say which Hypervisor hosts were involved.
	 */
	public final LogEvent hypervisorHostsNoAvailableVMsEvent() {
		return getLogEvent("info");
	}

	/**
	 * The only field set is "event"; the explanation text is a fixed string.
	 */
	public final LogMessage hypervisorHostsNoAvailableVMsMessage() {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Hypervisor host(s) have no virtual machines available for launch.";
					}
				})).
				setField("event", "hypervisorHostsNoAvailableVMs");
	}

	/**
	 * With no arguments, each call writes the same fixed text and fields.
	 */
	public final void hypervisorHostsNoAvailableVMs() {
		LogEvent event = hypervisorHostsNoAvailableVMsEvent();
		if (event.test())
			event.log(hypervisorHostsNoAvailableVMsMessage());
	}

	public final LogEvent hypervisorHostInvalidSearchAttributesEvent() {
		return getLogEvent("info");
	}

	/**
	 * Fixed text with no fields beyond the event name, so the record gives no clue to which
	 * criteria were invalid.
	 */
	public final LogMessage hypervisorHostInvalidSearchAttributesMessage() {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Invalid Hypervisor virtual machine selection criteria.";
					}
				})).
				setField("event", "hypervisorHostInvalidSearchAttributes");
	}

	/**
	 * Reporter for invalid selection criteria; it cannot carry detail because its builder takes no
	 * arguments.
	 */
	public final void hypervisorHostInvalidSearchAttributes() {
		LogEvent event = hypervisorHostInvalidSearchAttributesEvent();
		if (event.test())
			event.log(hypervisorHostInvalidSearchAttributesMessage());
	}

	public final LogEvent hypervisorInvalidConfigurationEvent() {
		return getLogEvent("info");
	}

	/**
	 * Names the Hypervisor but not the faulty setting; the text and the "host" field are the only
	 * content.
	 */
	public final LogMessage hypervisorInvalidConfigurationMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Hypervisor " + LogPolicy.toString(host) + " has invalid configuration.";
					}
				})).
				setField("event", "hypervisorInvalidConfiguration").
				setField("host", host);
	}

	/**
	 * Reporter for a Hypervisor with invalid configuration.
	 */
	public final void hypervisorInvalidConfiguration(String host) {
		LogEvent event = hypervisorInvalidConfigurationEvent();
		if (event.test())
			event.log(hypervisorInvalidConfigurationMessage(host));
	}

	/**
	 * Reports a completed connection at "info"; the "connecting" record that comes before it is at
	 * the quieter "moreinfo" level.
	 */
	public final LogEvent hypervisorHostConnectedEvent() {
		return getLogEvent("info");
	}

	/**
	 * Single-field record keyed on "host", matching the disconnected and failed-to-disconnect
	 * records.
	 */
	public final LogMessage hypervisorHostConnectedMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Hypervisor " + LogPolicy.toString(host) + " connected.";
					}
				})).
				setField("event", "hypervisorHostConnected").
				setField("host", host);
	}

	/**
	 * Reporter for a completed connection.
	 */
	public final void hypervisorHostConnected(String host) {
		LogEvent event = hypervisorHostConnectedEvent();
		if (event.test())
			event.log(hypervisorHostConnectedMessage(host));
	}

	public final LogEvent hypervisorHostDisconnectedEvent() {
		return getLogEvent("info");
	}

	/**
	 * Same layout as the connected record, with the wording and event name changed.
	 */
	public final LogMessage hypervisorHostDisconnectedMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Hypervisor " + LogPolicy.toString(host) + " disconnected.";
					}
				})).
				setField("event", "hypervisorHostDisconnected").
				setField("host", host);
	}

	/**
	 * Reporter for a completed disconnection; hypervisorHostDisconnecting reports the start at
	 * "moreinfo".
	 */
	public final void hypervisorHostDisconnected(String host) {
		LogEvent event = hypervisorHostDisconnectedEvent();
		if (event.test())
			event.log(hypervisorHostDisconnectedMessage(host));
	}

	public final LogEvent hypervisorHostFailedToDisconnectEvent() {
		return getLogEvent("info");
	}

	/**
	 * Same single-field layout as the other Hypervisor host records.
	 */
	public final LogMessage hypervisorHostFailedToDisconnectMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Hypervisor " + LogPolicy.toString(host) + " failed to disconnect.";
					}
				})).
				setField("event", "hypervisorHostFailedToDisconnect").
				setField("host", host);
	}

	/**
	 * Reporter for a failed disconnection; it takes no exception, so the cause is not recorded
	 * here.
	 */
	public final void hypervisorHostFailedToDisconnect(String host) {
		LogEvent event = hypervisorHostFailedToDisconnectEvent();
		if (event.test())
			event.log(hypervisorHostFailedToDisconnectMessage(host));
	}

	public final LogEvent hypervisorFailedToAddVMToLaunchGroupEvent() {
		return getLogEvent("info");
	}

	/**
	 * In the text, host is printed as the virtual machine and tfn_name as the Hypervisor; the
	 * fields keep the parameter names "tfn-name", "host" and "state".
	 */
	public final LogMessage hypervisorFailedToAddVMToLaunchGroupMessage(final String tfn_name, final String host, final String state) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						// The reason goes after "Reason: " with no closing full stop, unlike most
						// explanations in this class.
						return "Failed to add virtual machine " + LogPolicy.toString(host) +
								" to launch group for Hypervisor " + LogPolicy.toString(tfn_name) +
								". Reason: " + LogPolicy.toString(state);
					}
				})).
				setField("event", "hypervisorFailedToAddVMToLaunchGroup").
				setField("tfn-name", tfn_name).
				setField("host", host).
				setField("state", state);
	}

	/**
	 * Argument order is tfn_name, host, state, as the builder expects.
	 */
	public final void hypervisorFailedToAddVMToLaunchGroup(String tfn_name, String host, String state) {
		LogEvent event = hypervisorFailedToAddVMToLaunchGroupEvent();
		if (event.test())
			event.log(hypervisorFailedToAddVMToLaunchGroupMessage(tfn_name, host, state));
	}

	public final LogEvent hypervisorHostInvalidTypeEvent() {
		return getLogEvent("info");
	}

	/**
	 * Fixed text naming no host, so several invalid hosts produce identical records.
	 */
	public final LogMessage hypervisorHostInvalidTypeMessage() {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Invalid Hypervisor host type.";
					}
				})).
				setField("event", "hypervisorHostInvalidType");
	}

	/**
	 * Reporter with no arguments; each call logs the same content.
	 */
	public final void hypervisorHostInvalidType() {
		LogEvent event = hypervisorHostInvalidTypeEvent();
		if (event.test())
			event.log(hypervisorHostInvalidTypeMessage());
	}

	public final LogEvent hypervisorHostInvalidConnectionAddressEvent() {
		return getLogEvent("info");
	}

	/**
	 * Names the host whose address setting is invalid; the later warningerror record deals with
	 * the virtual machine connection address.
	 */
	public final LogMessage hypervisorHostInvalidConnectionAddressMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Invalid Hypervisor host connection address configuration for " + LogPolicy.toString(host) + ".";
					}
				})).
				setField("event", "hypervisorHostInvalidConnectionAddress").
				setField("host", host);
	}

	/**
	 * Reporter for an invalid Hypervisor host connection address at "info".
	 */
	public final void hypervisorHostInvalidConnectionAddress(String host) {
		LogEvent event = hypervisorHostInvalidConnectionAddressEvent();
		if (event.test())
			event.log(hypervisorHostInvalidConnectionAddressMessage(host));
	}

	public final LogEvent hypervisorHostGotCachedPasswordEvent() {
		return getLogEvent("info");
	}

	/**
	 * Parameters are host then user, while the text names the user first; the fields follow
	 * parameter order, "host" then "user".
	 */
	public final LogMessage hypervisorHostGotCachedPasswordMessage(final String host, final String user) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						// Only the user name and Hypervisor are recorded; the password itself
						// never reaches the text or any field.
						return "Got user " + LogPolicy.toString(user) + " cached password for Hypervisor " + LogPolicy.toString(host) + ".";
					}
				})).
				setField("event", "hypervisorHostGotCachedPassword").
				setField("host", host).
				setField("user", user);
	}

	/**
	 * Argument order is host, user; both are Strings, so swapping them would compile and log under
	 * the wrong keys.
	 */
	public final void hypervisorHostGotCachedPassword(String host, String user) {
		LogEvent event = hypervisorHostGotCachedPasswordEvent();
		if (event.test())
			event.log(hypervisorHostGotCachedPasswordMessage(host, user));
	}

	public final LogEvent hypervisorHostGetCachedPasswordFailedEvent() {
		return getLogEvent("info");
	}

	/**
	 * Records only the host; unlike hypervisorHostGotCachedPassword, no user is recorded.
	 */
	public final LogMessage hypervisorHostGetCachedPasswordFailedMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Get Cached Password for Hypervisor " + LogPolicy.toString(host) + " failed.";
					}
				})).
				setField("event", "hypervisorHostGetCachedPasswordFailed").
				setField("host", host);
	}

	/**
	 * Reporter for a failed cached-password lookup; the cause is not passed in.
	 */
	public final void hypervisorHostGetCachedPasswordFailed(String host) {
		LogEvent event = hypervisorHostGetCachedPasswordFailedEvent();
		if (event.test())
			event.log(hypervisorHostGetCachedPasswordFailedMessage(host));
	}

	public final LogEvent unexpectedMultipleDynamicHostsEvent() {
		return getLogEvent("info");
	}

	/**
	 * The text says the named host is ignored, which means the caller keeps one dynamic server and
	 * reports each extra one through this record.
	 */
	public final LogMessage unexpectedMultipleDynamicHostsMessage(final String tfn_name, final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Multiple Dynamic application servers assigned to application " + LogPolicy.toString(tfn_name) +
								".\nIgnoring " + LogPolicy.toString(host) + ".";
					}
				})).
				setField("event", "unexpectedMultipleDynamicHosts").
				setField("tfn-name", tfn_name).
				setField("host", host);
	}

	/**
	 * One call per ignored host, with the same application name each time.
	 */
	public final void unexpectedMultipleDynamicHosts(String tfn_name, String host) {
		LogEvent event = unexpectedMultipleDynamicHostsEvent();
		if (event.test())
			event.log(unexpectedMultipleDynamicHostsMessage(tfn_name, host));
	}

	public final LogEvent noSuitableExternalDNSNameEvent() {
		return getLogEvent("info");
	}

	/**
	 * Info-level note with the client address only; applicationLaunchExternalDNSFailure at "error"
	 * reports the same problem with the exception added.
	 */
	public final LogMessage noSuitableExternalDNSNameMessage(final String client_ip) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Failed to obtain an external DNS name suitable for client " +
								"with address " + LogPolicy.toString(client_ip) + ".";
					}
				})).
				setField("event", "noSuitableExternalDNSName").
				setField("client-ip", client_ip);
	}

	/**
	 * Reporter for a missing external DNS name at "info".
	 */
	public final void noSuitableExternalDNSName(String client_ip) {
		LogEvent event = noSuitableExternalDNSNameEvent();
		if (event.test())
			event.log(noSuitableExternalDNSNameMessage(client_ip));
	}

	public final LogEvent noSessionClientURLAttributeEvent() {
		return getLogEvent("info");
	}

	/**
	 * Fixed text with no detail; only the event name separates it from other records.
	 */
	public final LogMessage noSessionClientURLAttributeMessage() {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "The client attributes for this launch don't include a client access URL.";
					}
				})).
				setField("event", "noSessionClientURLAttribute");
	}

	/**
	 * Reporter with no arguments for a launch whose client attributes lack a client access URL.
	 */
	public final void noSessionClientURLAttribute() {
		LogEvent event = noSessionClientURLAttributeEvent();
		if (event.test())
			event.log(noSessionClientURLAttributeMessage());
	}

	/**
	 * The records from here to continuationNextHostFailure use "moreinfo" instead of "info", so
	 * they follow that level's setting in the base class, not the one above.
	 */
	public final LogEvent hypervisorHostNoVMConnectionAddressEvent() {
		return getLogEvent("moreinfo");
	}

	/**
	 * Fixed text with no host field, so the record does not say which Hypervisor lacked an
	 * address.
	 */
	public final LogMessage hypervisorHostNoVMConnectionAddressMessage() {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Failed to obtain Hypervisor VM connection address.";
					}
				})).
				setField("event", "hypervisorHostNoVMConnectionAddress");
	}

	/**
	 * Reporter for a missing VM connection address at "moreinfo".
	 */
	public final void hypervisorHostNoVMConnectionAddress() {
		LogEvent event = hypervisorHostNoVMConnectionAddressEvent();
		if (event.test())
			event.log(hypervisorHostNoVMConnectionAddressMessage());
	}

	public final LogEvent hypervisorHostNoVMConnectionSettingsEvent() {
		return getLogEvent("moreinfo");
	}

	/**
	 * Same fixed-text, event-only layout as the VM connection address record.
	 */
	public final LogMessage hypervisorHostNoVMConnectionSettingsMessage() {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Failed to obtain Hypervisor VM connection settings.";
					}
				})).
				setField("event", "hypervisorHostNoVMConnectionSettings");
	}

	/**
	 * Reporter for missing VM connection settings at "moreinfo".
	 */
	public final void hypervisorHostNoVMConnectionSettings() {
		LogEvent event = hypervisorHostNoVMConnectionSettingsEvent();
		if (event.test())
			event.log(hypervisorHostNoVMConnectionSettingsMessage());
	}

	/**
	 * The start of a connection is logged at "moreinfo", while its completion,
	 * hypervisorHostConnected, is at "info".
	 */
	public final LogEvent hypervisorHostConnectingEvent() {
		return getLogEvent("moreinfo");
	}

	/**
	 * Single "host" field, matching the connected and disconnected records, so all stages of one
	 * host can be found by that key.
	 */
	public final LogMessage hypervisorHostConnectingMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Hypervisor " + LogPolicy.toString(host) + " connecting.";
					}
				})).
				setField("event", "hypervisorHostConnecting").
				setField("host", host);
	}

	/**
	 * Reporter for a connection attempt that is starting.
	 */
	public final void hypervisorHostConnecting(String host) {
		LogEvent event = hypervisorHostConnectingEvent();
		if (event.test())
			event.log(hypervisorHostConnectingMessage(host));
	}

	public final LogEvent hypervisorHostDisconnectingEvent() {
		return getLogEvent("moreinfo");
	}

	/**
	 * Same layout as the connecting message with the wording and event name changed.
	 */
	public final LogMessage hypervisorHostDisconnectingMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Hypervisor " + LogPolicy.toString(host) + " disconnecting.";
					}
				})).
				setField("event", "hypervisorHostDisconnecting").
				setField("host", host);
	}

	/**
	 * Reporter for a disconnection that is starting; the result is reported by
	 * hypervisorHostDisconnected or hypervisorHostFailedToDisconnect.
	 */
	public final void hypervisorHostDisconnecting(String host) {
		LogEvent event = hypervisorHostDisconnectingEvent();
		if (event.test())
			event.log(hypervisorHostDisconnectingMessage(host));
	}

	public final LogEvent continuationOrigSessionIdEvent() {
		return getLogEvent("moreinfo");
	}

	/**
	 * The session id is stored under "session-id", the same key noResumeConnectionSupport uses, so
	 * both kinds of record can be matched on it.
	 */
	public final LogMessage continuationOrigSessionIdMessage(final String session_id) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "The original session ID for the continuation launch is " + LogPolicy.toString(session_id) + ".";
					}
				})).
				setField("event", "continuationOrigSessionId").
				setField("session-id", session_id);
	}

	/**
	 * Reporter for a found original session id; continuationOrigSessionIdFailure covers the case
	 * where none is found.
	 */
	public final void continuationOrigSessionId(String session_id) {
		LogEvent event = continuationOrigSessionIdEvent();
		if (event.test())
			event.log(continuationOrigSessionIdMessage(session_id));
	}

	public final LogEvent continuationOrigSessionIdFailureEvent() {
		return getLogEvent("moreinfo");
	}

	/**
	 * Fixed text, since when the lookup fails there is no id to record.
	 */
	public final LogMessage continuationOrigSessionIdFailureMessage() {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Cannot find original session ID for continuation launch.";
					}
				})).
				setField("event", "continuationOrigSessionIdFailure");
	}

	/**
	 * Reporter with no arguments for a failed session id lookup.
	 */
	public final void continuationOrigSessionIdFailure() {
		LogEvent event = continuationOrigSessionIdFailureEvent();
		if (event.test())
			event.log(continuationOrigSessionIdFailureMessage());
	}

	public final LogEvent continuationNextHostEvent() {
		return getLogEvent("moreinfo");
	}

	/**
	 * Records the chosen host under "host"; continuationNextHostFailure uses the same key for the
	 * fallback host.
	 */
	public final LogMessage continuationNextHostMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "The next host for the continuation launch is " + LogPolicy.toString(host) + ".";
					}
				})).
				setField("event", "continuationNextHost").
				setField("host", host);
	}

	/**
	 * Reporter for the next host picked for a continuation launch.
	 */
	public final void continuationNextHost(String host) {
		LogEvent event = continuationNextHostEvent();
		if (event.test())
			event.log(continuationNextHostMessage(host));
	}

	public final LogEvent continuationNextHostFailureEvent() {
		return getLogEvent("moreinfo");
	}

	/**
	 * The host argument here is the fallback host used once third-tier hosts run out, not a failed
	 * host; the text wraps it in square brackets.
	 */
	public final LogMessage continuationNextHostFailureMessage(final String host) {
		return getMessage().
				setExplanation(getExplanation(new Object() {
					@Override
					public String toString() {
						return "Continuation launch attempted when no further third tier hosts available." +
								"\nResorting to fallback host [" + LogPolicy.toString(host) + "].";
					}
				})).
				setField("event", "continuationNextHostFailure").
				setField("host", host);
	}

	/**
	 * Reporter for falling back to another host, at "moreinfo" despite the word failure in its
	 * name.
	 */
	public final void continuationNextHostFailure(String host) {
		LogEvent event = continuationNextHostFailureEvent();
		if (event.test())
			event.log(continuationNextHostFailureMessage(host));
	}

	/**
	 * The only record at the "warningerror" level; the accessor is otherwise the same as the
	 * others.
	 */
	public final LogEvent hypervisorHostInvalidVMConnectionAddressEvent() {
		return getLogEvent("warningerror");
	}

	/**
	 * From here on, messages are built with getErrorMessage and getErrorExplanation, which take
	 * three finished strings: the problem, its effect, then what to do. Those strings are
	 * concatenated when the builder runs, so the reporter's test() gate is what keeps this cost
	 * off when the event is disabled.
	 */
	public final LogMessage hypervisorHostInvalidVMConnectionAddressMessage(String host) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"The configuration of the Virtual Machine Connection Address is invalid\n" +
								"for this Hypervisor host\n" +
								LogPolicy.toString(host),
						"Invalid subnet connection configuration will be ignored.",
						"Verify the Virtual Machine Connection Address and Netmask configuration\n" +
								"values are valid.")).
				setField("event", "hypervisorHostInvalidVMConnectionAddress").
				setField("host", host);
	}

	/**
	 * Reporter for an invalid VM connection address; the text says the subnet setting is ignored,
	 * so the caller carries on after logging.
	 */
	public final void hypervisorHostInvalidVMConnectionAddress(String host) {
		LogEvent event = hypervisorHostInvalidVMConnectionAddressEvent();
		if (event.test())
			event.log(hypervisorHostInvalidVMConnectionAddressMessage(host));
	}

	/**
	 * The records from here to the end of the class all use the "error" level and the three-string
	 * error explanation.
	 */
	public final LogEvent applicationLaunchNoCandidatesEvent() {
		return getLogEvent("error");
	}

	/**
	 * The policy object itself goes into "tier2-load-balancing-policy" and into the text through
	 * LogPolicy.toString, so a custom policy's string form appears in the log.
	 */
	public final LogMessage applicationLaunchNoCandidatesMessage(String tfn_name__user, String tfn_name__object,
																 ITier2LoadBalancingPolicy policy) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Either the load balancing policy " + LogPolicy.toString(policy) +
								" has\nfound no candidates, or launch has failed on all candidates." +
								"\nTrying to launch " + LogPolicy.toString(tfn_name__object) + "\nfor " + LogPolicy.toString(tfn_name__user) +
								".",
						"The application will not start.",
						"Make sure that at least one array member supports this type of application\n" +
								"and that they are functioning correctly. If you are using a custom\n" +
								"load balancing policy, then your policy may not be working correctly.\n" +
								"Try using a standard load balancing policy.")).
				setField("event", "applicationLaunchNoCandidates").
				setField("tfn-name", new String[] { tfn_name__user, tfn_name__object }).
				setField("tier2-load-balancing-policy", policy);
	}

	/**
	 * Argument order is user, object, policy, matching the builder.
	 */
	public final void applicationLaunchNoCandidates(String tfn_name__user, String tfn_name__object,
													ITier2LoadBalancingPolicy policy) {
		LogEvent event = applicationLaunchNoCandidatesEvent();
		if (event.test())
			event.log(applicationLaunchNoCandidatesMessage(tfn_name__user, tfn_name__object, policy));
	}

	public final LogEvent applicationResumeFailureEvent() {
		return getLogEvent("error");
	}

	/**
	 * Logs the exception both as text in the problem string and as the object under
	 * "java-exception".
	 */
	public final LogMessage applicationResumeFailureMessage(String tfn_name__user, String tfn_name__object,
															Throwable java_exception) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Failed to resume " + LogPolicy.toString(tfn_name__object) +
								"\non the local Secure Global Desktop server" +
								"\nfor " + LogPolicy.toString(tfn_name__user) +
								".\nException was: " + LogPolicy.toString(java_exception) +
								".",
						"The application will not be resumed.",
						"The user should try resuming the application again. If that fails,\n" +
								"end the session. The user must start another session.")).
				setField("event", "applicationResumeFailure").
				setField("tfn-name", new String[] { tfn_name__user, tfn_name__object }).
				setField("java-exception", java_exception);
	}

	/**
	 * Reporter for a local resume failure; applicationRemoteResumeFailure below adds a host.
	 */
	public final void applicationResumeFailure(String tfn_name__user, String tfn_name__object, Throwable java_exception) {
		LogEvent event = applicationResumeFailureEvent();
		if (event.test())
			event.log(applicationResumeFailureMessage(tfn_name__user, tfn_name__object, java_exception));
	}

	public final LogEvent applicationRemoteResumeFailureEvent() {
		return getLogEvent("error");
	}

	/**
	 * Same fields as the remote launch failure record, but at "error" and with an effect and an
	 * action string added.
	 */
	public final LogMessage applicationRemoteResumeFailureMessage(String tfn_name__user, String tfn_name__object,
																  String host, Throwable java_exception) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"The attempt to resume application " + LogPolicy.toString(tfn_name__object) +
								" by " + LogPolicy.toString(tfn_name__user) + " on host " + LogPolicy.toString(host) +
								" has failed because of exception " + LogPolicy.toString(java_exception) +
								".",
						"You cannot resume this application.",
						"Try resuming this application again. If that fails have the administrator kill" +
								" the application session so that you may launch another.")).
				setField("event", "applicationRemoteResumeFailure").
				setField("tfn-name", new String[] { tfn_name__user, tfn_name__object }).
				setField("host", host).
				setField("java-exception", java_exception);
	}

	/**
	 * Argument order is user, object, host, exception.
	 */
	public final void applicationRemoteResumeFailure(String tfn_name__user, String tfn_name__object, String host,
													 Throwable java_exception) {
		LogEvent event = applicationRemoteResumeFailureEvent();
		if (event.test())
			event.log(applicationRemoteResumeFailureMessage(tfn_name__user, tfn_name__object, host, java_exception));
	}

	public final LogEvent applicationLaunchLocalFailureEvent() {
		return getLogEvent("error");
	}

	/**
	 * Takes the JNDI Name of the object being created as its first argument and stores it under
	 * "launch-session-name", before the user/object pair.
	 */
	public final LogMessage applicationLaunchLocalFailureMessage(Name name, String tfn_name__user, String tfn_name__object,
																 Throwable java_exception) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Failed to launch " + LogPolicy.toString(tfn_name__object) +
								"\non the local Secure Global Desktop server" +
								"\nfor " + LogPolicy.toString(tfn_name__user) +
								".\nException was: " + LogPolicy.toString(java_exception) +
								" \nwhile creating " + LogPolicy.toString(name) +
								".",
						"The application will not start.",
						"The user should try launching the application again.")).
				setField("event", "applicationLaunchLocalFailure").
				setField("launch-session-name", name).
				setField("tfn-name", new String[] { tfn_name__user, tfn_name__object }).
				setField("java-exception", java_exception);
	}

	/**
	 * The Name comes first and the exception last, unlike configException, which puts the
	 * exception first.
	 */
	public final void applicationLaunchLocalFailure(Name name, String tfn_name__user, String tfn_name__object,
													Throwable java_exception) {
		LogEvent event = applicationLaunchLocalFailureEvent();
		if (event.test())
			event.log(applicationLaunchLocalFailureMessage(name, tfn_name__user, tfn_name__object, java_exception));
	}

	public final LogEvent namingExceptionEvent() {
		return getLogEvent("error");
	}

	/**
	 * The Name appears twice in the text, in the problem string and in the effect string, and once
	 * under "launch-session-name".
	 */
	public final LogMessage namingExceptionMessage(Name name, Throwable java_exception) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Naming exception thrown with " + LogPolicy.toString(name) +
								".\nException was: " + LogPolicy.toString(java_exception) +
								".",
						"Can't create emulator session " + LogPolicy.toString(name) + ".",
						"The user should try launching the application again.")).
				setField("event", "namingException").
				setField("launch-session-name", name).
				setField("java-exception", java_exception);
	}

	/**
	 * Argument order is name, then exception.
	 */
	public final void namingException(Name name, Throwable java_exception) {
		LogEvent event = namingExceptionEvent();
		if (event.test())
			event.log(namingExceptionMessage(name, java_exception));
	}

	public final LogEvent applicationLaunchArrayMembersEvent() {
		return getLogEvent("error");
	}

	/**
	 * Carries only the exception; no user or application is recorded, because this failure does
	 * not concern a single launch.
	 */
	public final LogMessage applicationLaunchArrayMembersMessage(Throwable java_exception) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Failed to obtain a list of array members.\nException was: " + LogPolicy.toString(java_exception)
								+ ".",
						"Launching may fail.",
						"Try restarting all array members.")).
				setField("event", "applicationLaunchArrayMembers").
				setField("java-exception", java_exception);
	}

	/**
	 * Reporter for failing to list array members.
	 */
	public final void applicationLaunchArrayMembers(Throwable java_exception) {
		LogEvent event = applicationLaunchArrayMembersEvent();
		if (event.test())
			event.log(applicationLaunchArrayMembersMessage(java_exception));
	}

	public final LogEvent applicationLaunchAllFailedEvent() {
		return getLogEvent("error");
	}

	/**
	 * Records only the user/object pair; it takes no exception, since it sums up several earlier
	 * failed attempts.
	 */
	public final LogMessage applicationLaunchAllFailedMessage(String tfn_name__user, String tfn_name__object) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Unable to launch " + LogPolicy.toString(tfn_name__object) + "\nfor " + LogPolicy.toString(tfn_name__user) +
								".\nTried and failed to launch on all servers.",
						"The application will not start.\nLaunch attempts may be disabled on this server.",
						"The user should try starting the application again.\n" +
								"If this server does not host emulator sessions, check that the \n" +
								"load balancing policy will allow sessions to be hosted on other servers.")).
				setField("event", "applicationLaunchAllFailed").
				setField("tfn-name", new String[] { tfn_name__user, tfn_name__object });
	}

	/**
	 * Argument order is user, then object, the same as the other two-name records.
	 */
	public final void applicationLaunchAllFailed(String tfn_name__user, String tfn_name__object) {
		LogEvent event = applicationLaunchAllFailedEvent();
		if (event.test())
			event.log(applicationLaunchAllFailedMessage(tfn_name__user, tfn_name__object));
	}

	public final LogEvent applicationLaunchServerDisabledEvent() {
		return getLogEvent("error");
	}

	/**
	 * Takes one name stored directly as "tfn-name", not the two-element array the user/object
	 * records use, so readers of that field must allow for both shapes.
	 */
	public final LogMessage applicationLaunchServerDisabledMessage(String tfn_name) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Failed to launch " + LogPolicy.toString(tfn_name) + ".\n" +
								"Launching on this server is disabled.",
						"The launch will fail on this server. If this server is in an array,\n" +
								"the launch attempt may recover and launch elsewhere.",
						"Enable launches on this server.")).
				setField("event", "applicationLaunchServerDisabled").
				setField("tfn-name", tfn_name);
	}

	/**
	 * Reporter for a launch refused because launching is disabled on this server.
	 */
	public final void applicationLaunchServerDisabled(String tfn_name) {
		LogEvent event = applicationLaunchServerDisabledEvent();
		if (event.test())
			event.log(applicationLaunchServerDisabledMessage(tfn_name));
	}

	public final LogEvent applicationLaunchNoAttributesEvent() {
		return getLogEvent("error");
	}

	/**
	 * Single-name "tfn-name" field, like applicationLaunchServerDisabledMessage.
	 */
	public final LogMessage applicationLaunchNoAttributesMessage(String tfn_name) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"The application " + LogPolicy.toString(tfn_name) + " has no attributes.",
						"The application will not start.",
						"Your server configuration may be damaged. Try restarting the server.\n" +
								"If this fails to fix this problem, you may need to reinstall or restore\n" +
								"from a backup.")).
				setField("event", "applicationLaunchNoAttributes").
				setField("tfn-name", tfn_name);
	}

	/**
	 * Reporter for an application that has no attributes.
	 */
	public final void applicationLaunchNoAttributes(String tfn_name) {
		LogEvent event = applicationLaunchNoAttributesEvent();
		if (event.test())
			event.log(applicationLaunchNoAttributesMessage(tfn_name));
	}

	public final LogEvent sessionCleanupFailureEvent() {
		return getLogEvent("error");
	}

	/**
	 * Records only the exception; the session that failed to clean up is not named.
	 */
	public final LogMessage sessionCleanupFailureMessage(Throwable java_exception) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Failed to fully clean up emulator session during logout.\n" +
								LogPolicy.toString(java_exception) +
								".",
						"One emulator session may not have been cleaned up properly but this\n" +
								"should not affect the user's ability to use this application.",
						"Report this error to Support.")).
				setField("event", "sessionCleanupFailure").
				setField("java-exception", java_exception);
	}

	/**
	 * Reporter for a cleanup failure during logout.
	 */
	public final void sessionCleanupFailure(Throwable java_exception) {
		LogEvent event = sessionCleanupFailureEvent();
		if (event.test())
			event.log(sessionCleanupFailureMessage(java_exception));
	}

	public final LogEvent applicationLaunchExternalDNSFailureEvent() {
		return getLogEvent("error");
	}

	/**
	 * The error-level version of noSuitableExternalDNSName, adding the exception to both the text
	 * and "java-exception".
	 */
	public final LogMessage applicationLaunchExternalDNSFailureMessage(String client_ip, Throwable java_exception) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Failed to obtain an external dns name suitable for client\n" +
								"with address " + LogPolicy.toString(client_ip) +
								".\n" + LogPolicy.toString(java_exception) +
								".",
						"This launch/resumption will fail. Other launches/resumptions via this\n" +
								"client will probably fail.",
						"You should make sure that the client address that failed has a entry\n" +
								"to match it in the server-dns-external attribute.")).
				setField("event", "applicationLaunchExternalDNSFailure").
				setField("client-ip", client_ip).
				setField("java-exception", java_exception);
	}

	/**
	 * Argument order is client address, then exception.
	 */
	public final void applicationLaunchExternalDNSFailure(String client_ip, Throwable java_exception) {
		LogEvent event = applicationLaunchExternalDNSFailureEvent();
		if (event.test())
			event.log(applicationLaunchExternalDNSFailureMessage(client_ip, java_exception));
	}

	public final LogEvent invalidUserSearchEvent() {
		return getLogEvent("error");
	}

	/**
	 * The text states the rule it reports: each application server object may have only one search
	 * filter.
	 */
	public final LogMessage invalidUserSearchMessage(String tfn_name) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Invalid user assignment for " + LogPolicy.toString(tfn_name) + ".\n" +
								"Only one search filter is permitted per application server object.",
						"The application server will not be available to host sessions. ",
						"Correct the invalid assignment.")).
				setField("event", "invalidUserSearch").
				setField("tfn-name", tfn_name);
	}

	/**
	 * Reporter for an invalid user assignment.
	 */
	public final void invalidUserSearch(String tfn_name) {
		LogEvent event = invalidUserSearchEvent();
		if (event.test())
			event.log(invalidUserSearchMessage(tfn_name));
	}

	public final LogEvent invalidMaxAppCountEvent() {
		return getLogEvent("error");
	}

	/**
	 * The rejected value is typed Object so that any kind of value can be passed, and it is stored
	 * as it is under "java-object".
	 */
	public final LogMessage invalidMaxAppCountMessage(String tfn_name, Object java_object) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Invalid maximum application count for application server " + LogPolicy.toString(tfn_name) +
								".\n" +
								"Current value: " + LogPolicy.toString(java_object),
						"The maximum application count value has been ignored.",
						"Correct the invalid maximum application count.")).
				setField("event", "invalidMaxAppCount").
				setField("tfn-name", tfn_name).
				setField("java-object", java_object);
	}

	/**
	 * Argument order is server name, then the rejected value.
	 */
	public final void invalidMaxAppCount(String tfn_name, Object java_object) {
		LogEvent event = invalidMaxAppCountEvent();
		if (event.test())
			event.log(invalidMaxAppCountMessage(tfn_name, java_object));
	}

	public final LogEvent noDynamicOverridesFailEvent() {
		return getLogEvent("error");
	}

	/**
	 * The problem text matches noDynamicOverridesFailoverMessage word for word; only the effect
	 * string and event name show whether the launch stopped or went to a real server.
	 */
	public final LogMessage noDynamicOverridesFailMessage(String tfn_name) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Attempted to launch an application (" + LogPolicy.toString(tfn_name) + ") hosted on a Dynamic\n" +
								"Application Server when Dynamic Overrides were not turned on.",
						"The application will not be launched.",
						"Enable Dynamic Overrides.")).
				setField("event", "noDynamicOverridesFail").
				setField("tfn-name", tfn_name);
	}

	/**
	 * Reporter for the case where the launch is refused.
	 */
	public final void noDynamicOverridesFail(String tfn_name) {
		LogEvent event = noDynamicOverridesFailEvent();
		if (event.test())
			event.log(noDynamicOverridesFailMessage(tfn_name));
	}

	public final LogEvent noDynamicOverridesFailoverEvent() {
		return getLogEvent("error");
	}

	/**
	 * Same problem and action text as noDynamicOverridesFailMessage, with an effect saying the
	 * launch goes ahead on an assigned real server.
	 */
	public final LogMessage noDynamicOverridesFailoverMessage(String tfn_name) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Attempted to launch an application (" + LogPolicy.toString(tfn_name) + ") " +
								"hosted on a Dynamic\n" +
								"Application Server when Dynamic Overrides were not turned on.",
						"The application will be launched on one of the real application servers\n" +
								"assigned to it. ",
						"Enable Dynamic Overrides.")).
				setField("event", "noDynamicOverridesFailover").
				setField("tfn-name", tfn_name);
	}

	/**
	 * Reporter for the failover case; the caller chooses between this and noDynamicOverridesFail.
	 */
	public final void noDynamicOverridesFailover(String tfn_name) {
		LogEvent event = noDynamicOverridesFailoverEvent();
		if (event.test())
			event.log(noDynamicOverridesFailoverMessage(tfn_name));
	}

	public final LogEvent invalidMappingEvent() {
		return getLogEvent("error");
	}

	/**
	 * The name passed is the mapped application that could not be found, not the one the user
	 * launched.
	 */
	public final LogMessage invalidMappingMessage(String tfn_name) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"The mapped application, " + LogPolicy.toString(tfn_name) + ", does not exist.",
						"The mapping will be ignored for this launch.",
						"Update the mapping to reference a valid application. ")).
				setField("event", "invalidMapping").
				setField("tfn-name", tfn_name);
	}

	/**
	 * Reporter for a mapping that points to a missing application.
	 */
	public final void invalidMapping(String tfn_name) {
		LogEvent event = invalidMappingEvent();
		if (event.test())
			event.log(invalidMappingMessage(tfn_name));
	}

	public final LogEvent configExceptionEvent() {
		return getLogEvent("error");
	}

	/**
	 * Puts the exception first and the user/object pair after it, and the fields follow that order
	 * too: "java-exception" is set before "tfn-name".
	 */
	public final LogMessage configExceptionMessage(Throwable java_exception,
												   String tfn_name__user, String tfn_name__object) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Configuration exception thrown during launch.\n" +
								"User: " + LogPolicy.toString(tfn_name__user) + ".\n" +
								"Application: " + LogPolicy.toString(tfn_name__object) + ".\n" +
								"Exception was: " + LogPolicy.toString(java_exception) +
								".",
						"The application will not start.",
						"If problem persists, please report this issue to support.")).
				setField("event", "configException").
				setField("java-exception", java_exception).
				setField("tfn-name", new String[] { tfn_name__user, tfn_name__object });
	}

	/**
	 * Exception first, then user, then object; this differs from the failure records that take the
	 * exception last.
	 */
	public final void configException(Throwable java_exception, String tfn_name__user, String tfn_name__object) {
		LogEvent event = configExceptionEvent();
		if (event.test())
			event.log(configExceptionMessage(java_exception, tfn_name__user, tfn_name__object));
	}

	public final LogEvent failedToGeneratePossibleHostsXMLEvent() {
		return getLogEvent("error");
	}

	/**
	 * Same argument order and fields as configExceptionMessage; only the wording and the event
	 * name differ.
	 */
	public final LogMessage failedToGeneratePossibleHostsXMLMessage(Throwable java_exception, String tfn_name__user,
																	String tfn_name__object) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Naming exception thrown while generating XML for possible hosts.\n" +
								"User: " + LogPolicy.toString(tfn_name__user) + ".\n" +
								"Application: " + LogPolicy.toString(tfn_name__object) + ".\n" +
								"Exception was: " + LogPolicy.toString(java_exception) +
								".",
						"The application will not start.",
						"If problem persists, please report this issue to support.")).
				setField("event", "failedToGeneratePossibleHostsXML").
				setField("java-exception", java_exception).
				setField("tfn-name", new String[] { tfn_name__user, tfn_name__object });
	}

	/**
	 * Reporter for a failure while generating the possible-hosts XML, exception first.
	 */
	public final void failedToGeneratePossibleHostsXML(Throwable java_exception, String tfn_name__user,
													   String tfn_name__object) {
		LogEvent event = failedToGeneratePossibleHostsXMLEvent();
		if (event.test())
			event.log(failedToGeneratePossibleHostsXMLMessage(java_exception, tfn_name__user, tfn_name__object));
	}

	public final LogEvent hypervisorHostFailedSSLHandshakeEvent() {
		return getLogEvent("error");
	}

	/**
	 * Here "tfn-name" holds application then server, not user then object, so readers of that
	 * field cannot assume the first element is a user.
	 */
	public final LogMessage hypervisorHostFailedSSLHandshakeMessage(String tfn_name__application, String tfn_name__server) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"SSL handshake failed while connecting to Hypervisor application server." +
								"\nApplication Server: " + LogPolicy.toString(tfn_name__server) + ".\n" +
								"Application: " + LogPolicy.toString(tfn_name__application) +
								".",
						"The application cannot be launched on virtual machines hosted by this Hypervisor.",
						"Check SSL configuration for this Hypervisor application server. \n" +
								"The Hypervisor's SSL Certificate may need installing in the SGD server truststore.")).
				setField("event", "hypervisorHostFailedSSLHandshake").
				setField("tfn-name", new String[] { tfn_name__application, tfn_name__server });
	}

	/**
	 * Argument order is application, then server.
	 */
	public final void hypervisorHostFailedSSLHandshake(String tfn_name__application, String tfn_name__server) {
		LogEvent event = hypervisorHostFailedSSLHandshakeEvent();
		if (event.test())
			event.log(hypervisorHostFailedSSLHandshakeMessage(tfn_name__application, tfn_name__server));
	}

	public final LogEvent hypervisorHostFailedToConnectEvent() {
		return getLogEvent("error");
	}

	/**
	 * Same two-name array as the SSL handshake record, preceded by the exception.
	 */
	public final LogMessage hypervisorHostFailedToConnectMessage(Throwable java_exception, String tfn_name__application,
																 String tfn_name__server) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Failed to connect to Hypervisor application server." +
								"\nApplication Server: " + LogPolicy.toString(tfn_name__server) + ".\n" +
								"Application: " + LogPolicy.toString(tfn_name__application) + ".\n" +
								"Exception: " + LogPolicy.toString(java_exception),
						"The application cannot be launched on virtual machines hosted by this Hypervisor.",
						"Ensure the Hypervisor application server is configured correctly and retry.")).
				setField("event", "hypervisorHostFailedToConnect").
				setField("java-exception", java_exception).
				setField("tfn-name", new String[] { tfn_name__application, tfn_name__server });
	}

	/**
	 * Exception first, then application, then server.
	 */
	public final void hypervisorHostFailedToConnect(Throwable java_exception, String tfn_name__application,
													String tfn_name__server) {
		LogEvent event = hypervisorHostFailedToConnectEvent();
		if (event.test())
			event.log(hypervisorHostFailedToConnectMessage(java_exception, tfn_name__application, tfn_name__server));
	}

	public final LogEvent encodeSSODestinationUrlFailedEvent() {
		return getLogEvent("error");
	}

	/**
	 * The destination URL is stored under the "host" key, so lookups on "host" also return these
	 * URLs.
	 */
	public final LogMessage encodeSSODestinationUrlFailedMessage(String destination_url, Throwable java_exception) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Unable to encode the destination URL, " + LogPolicy.toString(destination_url) + ",\n" +
								"for a single sign-on launch." +
								"\n" + LogPolicy.toString(java_exception),
						"The URL loaded in the remote browser may be invalid.",
						"If the problem persists, please report this issue to support.")).
				setField("event", "encodeSSODestinationUrlFailed").
				setField("host", destination_url).
				setField("java-exception", java_exception);
	}

	/**
	 * Reporter for a URL that could not be encoded for a single sign-on launch.
	 */
	public final void encodeSSODestinationUrlFailed(String destination_url, Throwable java_exception) {
		LogEvent event = encodeSSODestinationUrlFailedEvent();
		if (event.test())
			event.log(encodeSSODestinationUrlFailedMessage(destination_url, java_exception));
	}

	public final LogEvent noPermittedTypesEvent() {
		return getLogEvent("error");
	}

	/**
	 * Records the host and the exception under the same keys as hypervisorExceptionMessage.
	 */
	public final LogMessage noPermittedTypesMessage(String host, Throwable java_exception) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Failed to retrieve the permitted authentication types for \n" +
								LogPolicy.toString(host) + ".\n" +
								"Exception: " + LogPolicy.toString(java_exception),
						"The authentication types will not be honoured.",
						"If the problem persists, please report this issue to support. ")).
				setField("event", "noPermittedTypes").
				setField("host", host).
				setField("java-exception", java_exception);
	}

	/**
	 * Host first, then exception.
	 */
	public final void noPermittedTypes(String host, Throwable java_exception) {
		LogEvent event = noPermittedTypesEvent();
		if (event.test())
			event.log(noPermittedTypesMessage(host, java_exception));
	}

	public final LogEvent namingExceptionClientURLFailedEvent() {
		return getLogEvent("error");
	}

	/**
	 * Exception-only record; the action text tells the reader to look at the stack trace, which
	 * this method does not print itself.
	 */
	public final LogMessage namingExceptionClientURLFailedMessage(Throwable java_exception) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"Failed to retrieve the client access URL for the launch.\n" +
								LogPolicy.toString(java_exception),
						"The client access URL will not be used.",
						"Consult the stack trace for more details.")).
				setField("event", "namingExceptionClientURLFailed").
				setField("java-exception", java_exception);
	}

	/**
	 * Reporter for failing to read the client access URL.
	 */
	public final void namingExceptionClientURLFailed(Throwable java_exception) {
		LogEvent event = namingExceptionClientURLFailedEvent();
		if (event.test())
			event.log(namingExceptionClientURLFailedMessage(java_exception));
	}

	public final LogEvent hypervisorExceptionEvent() {
		return getLogEvent("error");
	}

	/**
	 * Same host-and-exception layout as noPermittedTypesMessage; only the wording and the event
	 * name differ.
	 */
	public final LogMessage hypervisorExceptionMessage(String host, Throwable java_exception) {
		return getErrorMessage().
				setExplanation(getErrorExplanation(
						"The hypervisor host, " + LogPolicy.toString(host) + ", " +
								"threw an exception.\n" +
								LogPolicy.toString(java_exception),
						"Launches using this hypervisor will fail.",
						"Consult the stack trace for more details.")).
				setField("event", "hypervisorException").
				setField("host", host).
				setField("java-exception", java_exception);
	}

	/**
	 * Last reporter in the class, built like all the others: fetch the event, test it, then build
	 * and log.
	 */
	public final void hypervisorException(String host, Throwable java_exception) {
		LogEvent event = hypervisorExceptionEvent();
		if (event.test())
			event.log(hypervisorExceptionMessage(host, java_exception));
	}
}

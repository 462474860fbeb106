/*
 * Builds and emits log records for directory discovery, connection, Kerberos and DNS lookup
 * failures, plus informational results and trace output, all under the category held in CATEGORY.
 * Each event is a trio of methods: an ...Event method asks the inherited getLogEvent for an event
 * at a fixed level, a ...Message method builds the LogMessage with its explanation text and named
 * fields, and a plain method ties the two together. The plain method gets the event, tests it, and
 * only then builds and logs the message. Callers share the single instance in POLICY because the
 * constructor is private. Failure events use the base class's error message and three-part error
 * explanation, while result and trace events use the plain message with an explanation object
 * whose text is assembled in its toString.
 */
package com.jalnotor.tta.common.jndi.provider.ldap;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * Adds no instance fields of its own, so all mutable state lives in LogPolicy; the subclass only
 * supplies event names, levels, explanation text and field keys.
 */
public class ActiveDirectoryLogPolicy extends LogPolicy {
    /**
     * Shared instance through which callers log these events; the private constructor means no
     * other code can create a second one.
     */
    public static final ActiveDirectoryLogPolicy POLICY = new ActiveDirectoryLogPolicy();
    /**
     * Category string handed to the LogPolicy constructor; it is public so other code can name the
     * same category without repeating the literal.
     */
    public static final String CATEGORY = "server/ad";

    /**
     * Private so that POLICY is the only instance; passing CATEGORY to super here fixes the
     * category before any getLogEvent call can run on this object.
     */
    private ActiveDirectoryLogPolicy() {
        super(CATEGORY);
    }

    /**
     * Level "error" is used only by this event and unableToFindADomainController; every other
     * failure event below asks for "warningerror" instead.
     */
    public final LogEvent unableToFindAGlobalCatalogEvent() {
        return this.getLogEvent("error");
    }

    /**
     * The three strings given to getErrorExplanation follow one order throughout this class: what
     * went wrong (here with the discovery results embedded), what stops working as a result, and
     * the troubleshooting steps. The state appears in the text through LogPolicy.toString and is
     * also attached unchanged as the "state" field, beside "event" set to this event's name. The
     * chain compiles because setExplanation and setField each return something assignable to
     * LogMessage.
     */
    public final LogMessage unableToFindAGlobalCatalogMessage(String state) {
        return this.getErrorMessage().setExplanation(this.getErrorExplanation(
                "SGD could not find an Active Directory global catalog to use.\n" + "\n" + "Discovery results: \n"
                        + LogPolicy.toString(state) + " ",
                "The Active Directory login authority and LDAP webtop generation will not \n"
                        + "work as SGD could not find a contactable global catalog.",
                "To troubleshoot this error:\n"
                        + "- Verify DNS entries for the forest.\n- Verify network connectivity with servers in the forest.\n"
                        + "- Check firewall restrictions between here and servers in the forest. SGD requires port 3268 to be available on a global catalog server. If you're using SSL, port 3269 will be required instead.")).setField(
                "event",
                "unableToFindAGlobalCatalog").setField("state", state);
    }

    /**
     * Gets the event first and builds the message only when test() returns true, so the
     * concatenation in the message method is skipped whenever the event would not be logged. Every
     * plain method below follows this same get, test, log order.
     */
    public final void unableToFindAGlobalCatalog(String state) {
        LogEvent l = this.unableToFindAGlobalCatalogEvent();
        if (l.test()) {
            l.log(this.unableToFindAGlobalCatalogMessage(state));
        }
    }

    /**
     * Same "error" level as the global catalog case; the two events share a level but keep
     * distinct event names in their "event" field.
     */
    public final LogEvent unableToFindADomainControllerEvent() {
        return this.getLogEvent("error");
    }

    /**
     * The host argument here names the domain rather than a server; it is rendered twice in the
     * text, in the problem and in the consequence, and stored once as the "host" field. The remedy
     * adds a krb5.conf check that the global catalog variant does not have.
     */
    public final LogMessage unableToFindADomainControllerMessage(String host, String state) {
        return this.getErrorMessage().setExplanation(this.getErrorExplanation(
                "SGD could not find an Active Directory domain controller to use for domain\n" + LogPolicy.toString(host)
                        + ".\n" + "\n" + "Discovery results:\n" + LogPolicy.toString(state),
                "The Active Directory login authority and LDAP webtop generation will not be \n"
                        + "able to retrieve information for users/groups in domain\n" + LogPolicy.toString(host) + ".",
                "To troubleshoot this error,\n" + "- Verify your krb5.conf file is configured correctly for this domain.\n- Verify DNS entries for this domain.\n"
                        + "- Verify network connectivity with servers in this domain.\n- Check firewall restrictions between here and the servers in this domain. SGD requires port 389 to be available on a domain controller. If you are using SSL, port 636 will be required instead.")).setField(
                "event", "unableToFindADomainController").setField("host", host).setField("state", state);
    }

    /**
     * Passes host and state through in the same order the message method expects; swapping them
     * would put the domain into the "state" field.
     */
    public final void unableToFindADomainController(String host, String state) {
        LogEvent l = this.unableToFindADomainControllerEvent();
        if (l.test()) {
            l.log(this.unableToFindADomainControllerMessage(host, state));
        }
    }

    /**
     * From here on, failure events use "warningerror", so whether a failed connection to a single
     * global catalog is recorded depends on how that level is enabled, not on the "error" setting.
     */
    public final LogEvent failedToConnectToGlobalCatalogEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * The host is the global catalog that could not be reached and state carries the reason text;
     * both appear in the explanation and as "host" and "state" fields.
     */
    public final LogMessage failedToConnectToGlobalCatalogMessage(String host, String state) {
        return this.getErrorMessage()
                .setExplanation(this.getErrorExplanation(
                        "Failed to connect to the global catalog\n" + LogPolicy.toString(host)
                                + ". \n\n" + "Reason\n" + LogPolicy.toString(state),
                        "Global catalog\n" + LogPolicy.toString(host) + " \n"
                                + "cannot be used to retrieve data from the forest.",
                        "To help troubleshoot this warning,\n"
                                + "- Verify that this global catalog is available on the network.\n- Verify that SGD can resolve the global catalog's hostname via DNS.\n"
                                + "- Verify that SGD can connect to port 3268 on the global catalog. \n- Verify that this server is a global catalog for the forest.")).setField(
                "event",
                "failedToConnectToGlobalCatalog").setField("host", host).setField("state", state);
    }

    public final void failedToConnectToGlobalCatalog(String host, String state) {
        LogEvent l = this.failedToConnectToGlobalCatalogEvent();
        if (l.test()) {
            l.log(this.failedToConnectToGlobalCatalogMessage(host, state));
        }
    }

    /**
     * Shares the "warningerror" level with the global catalog connection failure.
     */
    public final LogEvent failedToConnectToDomainControllerEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * Takes three strings: the controller's host, the domain in namespace, and the reason in
     * state. Each is rendered into the text and also stored under its own field key ("host",
     * "namespace", "state"), so the field set differs from the global catalog variant by the added
     * "namespace".
     */
    public final LogMessage failedToConnectToDomainControllerMessage(String host, String namespace, String state) {
        return this.getErrorMessage().setExplanation(this.getErrorExplanation(
                "SGD could not connect to the domain controller\n" + LogPolicy.toString(host) + " \nfor domain\n"
                        + LogPolicy.toString(namespace) + "\n\n" + "Reason: \n" + LogPolicy.toString(state) + " ",
                "Domain controller\n" + LogPolicy.toString(host) + " \n"
                        + "cannot be used to retrieve data for domain \n" + LogPolicy.toString(namespace),
                "To help troubleshoot this warning,\n"
                        + "- Verify that this domain controller is available on the network.\n- Verify that SGD can resolve the hostname via DNS.\n"
                        + "- Verify that SGD can connect to port 389 on on the domain controller.\n- Verify that this host is a domain controller for this domain")).setField(
                "event", "failedToConnectToDomainController").setField("host", host).setField("namespace", namespace)
                .setField("state", state);
    }

    /**
     * Argument order host, namespace, state must match the message method, since all three are
     * plain strings and a swap would not be caught at compile time.
     */
    public final void failedToConnectToDomainController(String host, String namespace, String state) {
        LogEvent l = this.failedToConnectToDomainControllerEvent();
        if (l.test()) {
            l.log(this.failedToConnectToDomainControllerMessage(host, namespace, state));
        }
    }

    public final LogEvent cannotUseKerberosTicketEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * Kerberos events take no state, so the explanation carries no failure detail beyond the host;
     * the fixed remedy text points at a [domain_realm] entry in krb5.conf.
     */
    public final LogMessage cannotUseKerberosTicketMessage(String host) {
        return this.getErrorMessage()
                .setExplanation(this.getErrorExplanation(
                        "Authentication to\n" + LogPolicy.toString(host)
                                + " \n" + "failed using Active Directory system login credentials.",
                        LogPolicy.toString(host) + "\n" + "cannot be used to retrieve data from the Active Directory.",
                        "This warning is normally associated with incorrect kerberos configuration.\n"
                                + "\n"
                                + "A known resolution to this warning is:\n" + "- Add a [domain_realm] entry to the krb5.conf file for this host.")).setField(
                "event", "cannotUseKerberosTicket").setField("host", host);
    }

    /**
     * Only the host is recorded, in the "host" field, alongside the event name.
     */
    public final void cannotUseKerberosTicket(String host) {
        LogEvent l = this.cannotUseKerberosTicketEvent();
        if (l.test()) {
            l.log(this.cannotUseKerberosTicketMessage(host));
        }
    }

    public final LogEvent serverNotFoundByKerberosEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * Like cannotUseKerberosTicket it stores only "event" and "host"; the difference lies in the
     * explanation, which blames DNS validation and suggests reverse lookup or hosts-file entries.
     */
    public final LogMessage serverNotFoundByKerberosMessage(String host) {
        return this.getErrorMessage()
                .setExplanation(this.getErrorExplanation(
                        "Kerberos failed to validate\n" + LogPolicy.toString(host) + " \n" + "with DNS.",
                        LogPolicy.toString(host) + "\n" + "cannot be used to retrieve data from the Active Directory.",
                        "Known resolutions to this warning are:\n"
                                + "- Add DNS reverse lookup information for this server to your DNS system.\n"
                                + "- Add this server into your local hosts file (not recommended).")).setField("event",
                "serverNotFoundByKerberos").setField("host", host);
    }

    public final void serverNotFoundByKerberos(String host) {
        LogEvent l = this.serverNotFoundByKerberosEvent();
        if (l.test()) {
            l.log(this.serverNotFoundByKerberosMessage(host));
        }
    }

    public final LogEvent cannotGetServiceCredsEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * Third Kerberos case keyed only by host; its remedy text concerns the pre-authentication
     * setting on the system account rather than krb5.conf.
     */
    public final LogMessage cannotGetServiceCredsMessage(String host) {
        return this.getErrorMessage()
                .setExplanation(this.getErrorExplanation(
                        "No service credentials for access to \n" + LogPolicy.toString(host),
                        LogPolicy.toString(host) + "\n" + "cannot be used to retrieve data from the Active Directory.",
                        "This warning is normally associated with incorrect kerberos configuration."
                                + "\n\nA know resolution to this warning is:\n"
                                + "- Make sure your SGD AD system account requires Kerberos pre-authentication. This can be done by de-selected the \"Do not require kerberos pre-authentication\" on the user object in the Active Directory.")).setField(
                "event", "cannotGetServiceCreds").setField("host", host);
    }

    public final void cannotGetServiceCreds(String host) {
        LogEvent l = this.cannotGetServiceCredsEvent();
        if (l.test()) {
            l.log(this.cannotGetServiceCredsMessage(host));
        }
    }

    public final LogEvent cannotGetKDCForRealmEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * Takes only the domain, so the record has a "namespace" field and no "host" field, unlike the
     * other Kerberos events.
     */
    public final LogMessage cannotGetKDCForRealmMessage(String namespace) {
        return this.getErrorMessage()
                .setExplanation(this.getErrorExplanation(
                        "Unable to get KDC for authentication of users in domain\n" + LogPolicy.toString(namespace),
                        "The Active Directory login authority will not be able to authenticate\n" + "users in this domain. ",
                        "This warning is normally associated with incorrect kerberos configuration."
                                + "\n\nA known resolution to this warning is:" + "\n- In your krb5.conf file, add a valid kdc entry into the [realms] section for this domain.")).setField(
                "event", "cannotGetKDCForRealm").setField("namespace", namespace);
    }

    public final void cannotGetKDCForRealm(String namespace) {
        LogEvent l = this.cannotGetKDCForRealmEvent();
        if (l.test()) {
            l.log(this.cannotGetKDCForRealmMessage(namespace));
        }
    }

    public final LogEvent noKerberosTGTEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * Records both the server in host and the domain or forest in namespace; the text lists two
     * likely causes, an unreachable KDC and bad credentials.
     */
    public final LogMessage noKerberosTGTMessage(String host, String namespace) {
        return this.getErrorMessage().setExplanation(this.getErrorExplanation(
                "Failed to find any kerberos TGT for access to domain/forest\n" + LogPolicy.toString(namespace)
                        + "\n" + "on server\n" + LogPolicy.toString(host),
                LogPolicy.toString(host) + "\n" + "cannot be used to retrieve data from the Active Directory.",
                "This warning is normally associated with,\n"
                        + "- Being unable to contact a KDC for this domain. \n- Invalid Active Directory credentials being provided to SGD.\n"
                        + "\nCheck your krb5.conf file for invalid kdc entries for this domain."
                        + "\n\nVerify that SGD's Active Directory credentials are correct.")).setField("event",
                "noKerberosTGT").setField("host", host).setField("namespace", namespace);
    }

    /**
     * Arguments are host then namespace, the reverse of the order in which they appear in the
     * explanation text.
     */
    public final void noKerberosTGT(String host, String namespace) {
        LogEvent l = this.noKerberosTGTEvent();
        if (l.test()) {
            l.log(this.noKerberosTGTMessage(host, namespace));
        }
    }

    public final LogEvent nslookupFailedEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * The host is the name that failed to resolve and state holds the reason; a successful
     * resolution is logged instead through nslookup at the "moreinfo" level.
     */
    public final LogMessage nslookupFailedMessage(String host, String state) {
        return this.getErrorMessage()
                .setExplanation(this.getErrorExplanation(
                        "DNS lookup failed to find " + LogPolicy.toString(host) + "\n" + "\n" + "Reason:"
                                + "\n" + LogPolicy.toString(state),
                        LogPolicy.toString(host) + " \n" + "cannot be used by SGD.",
                        "Make sure the DNS server contains a valid entry for this host.")).setField("event",
                "nslookupFailed").setField("host", host).setField("state", state);
    }

    /**
     * Failure counterpart of nslookup; both take host and state, so a caller picks one or the
     * other by outcome.
     */
    public final void nslookupFailed(String host, String state) {
        LogEvent l = this.nslookupFailedEvent();
        if (l.test()) {
            l.log(this.nslookupFailedMessage(host, state));
        }
    }

    public final LogEvent serviceLookupPartFailedEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * The commandLine argument is the returned entry that could not be parsed and is stored under
     * the hyphenated key "command-line", which differs from the Java parameter name. The host
     * names the service being looked up.
     */
    public final LogMessage serviceLookupPartFailedMessage(String host, String commandLine, String state) {
        return this.getErrorMessage()
                .setExplanation(this.getErrorExplanation(
                        "DNS lookup partially failed for service " + LogPolicy.toString(host) + "." + "\n" + "\n"
                                + "Reason:"
                                + "\n" + LogPolicy.toString(state),
                        "The entry\n" + LogPolicy.toString(commandLine) + "  \n"
                                + "could not be parsed by SGD so cannot be used for this service.",
                        "Make sure the DNS server contains a valid entry for this service.")).setField("event",
                "serviceLookupPartFailed").setField("host", host).setField("command-line", commandLine)
                .setField("state", state);
    }

    /**
     * Three string arguments in the order host, commandLine, state, matching the message method.
     */
    public final void serviceLookupPartFailed(String host, String commandLine, String state) {
        LogEvent l = this.serviceLookupPartFailedEvent();
        if (l.test()) {
            l.log(this.serviceLookupPartFailedMessage(host, commandLine, state));
        }
    }

    public final LogEvent serviceLookupFailedEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * Whole-lookup failure for a service, as opposed to serviceLookupPartFailed, which reports an
     * unparsable entry; this variant carries no "command-line" field.
     */
    public final LogMessage serviceLookupFailedMessage(String host, String state) {
        return this.getErrorMessage()
                .setExplanation(this.getErrorExplanation(
                        "DNS lookup failed for service " + LogPolicy.toString(host) + "." + "\n" + "\n" + "Reason:" + "\n"
                                + LogPolicy.toString(state),
                        "The service " + LogPolicy.toString(host) + "\n" + "cannot be used by SGD.",
                        "Make sure the DNS server contains a valid entry for this service.")).setField("event",
                "serviceLookupFailed").setField("host", host).setField("state", state);
    }

    public final void serviceLookupFailed(String host, String state) {
        LogEvent l = this.serviceLookupFailedEvent();
        if (l.test()) {
            l.log(this.serviceLookupFailedMessage(host, state));
        }
    }

    public final LogEvent siteLookupFailedEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * The single argument is stored under the key "url" and fills the site name in the text; the
     * consequence text says only that site preference is lost for servers in that site.
     */
    public final LogMessage siteLookupFailedMessage(String url) {
        return this.getErrorMessage()
                .setExplanation(this.getErrorExplanation("DNS Lookup failed for site " + LogPolicy.toString(url) + ".",
                        "Servers located in this site will not be given site preference.",
                        "Make sure the DNS server contains a valid entry for this site.")).setField("event",
                "siteLookupFailed").setField("url", url);
    }

    public final void siteLookupFailed(String url) {
        LogEvent l = this.siteLookupFailedEvent();
        if (l.test()) {
            l.log(this.siteLookupFailedMessage(url));
        }
    }

    public final LogEvent remoteBasicPartFailedEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * Differs from remoteBasicFailed only in wording ("partially", "some" data); both store
     * "command-line" and "state", so the "event" field is what tells the two apart in the log.
     */
    public final LogMessage remoteBasicPartFailedMessage(String commandLine, String state) {
        return this.getErrorMessage()
                .setExplanation(this.getErrorExplanation(
                        "Active Directory service discovery partially failed \n" + LogPolicy.toString(commandLine)
                                + "\n" + "\n" + "Current state:\n" + LogPolicy.toString(state),
                        "Failed to discover some Active Directory Site, Domain or server data.",
                        "Make sure the DNS server contains the Active Directory service\n"
                                + "records for the forest. Make sure a Global Catalog server is available.")).setField(
                "event",
                "remoteBasicPartFailed").setField("command-line", commandLine).setField("state", state);
    }

    /**
     * Partial-failure counterpart of remoteBasicFailed, taking the same commandLine and state
     * arguments.
     */
    public final void remoteBasicPartFailed(String commandLine, String state) {
        LogEvent l = this.remoteBasicPartFailedEvent();
        if (l.test()) {
            l.log(this.remoteBasicPartFailedMessage(commandLine, state));
        }
    }

    public final LogEvent remoteBasicFailedEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * Total discovery failure; the remedy text is identical to the partial case.
     */
    public final LogMessage remoteBasicFailedMessage(String commandLine, String state) {
        return this.getErrorMessage().setExplanation(this.getErrorExplanation(
                "Active Directory service discovery failed \n" + LogPolicy.toString(commandLine) + "\n" + "\n"
                        + "Current state:\n" + LogPolicy.toString(state),
                "Failed to discover Active Directory Site, Domain and server data.",
                "Make sure the DNS server contains the Active Directory service\n"
                        + "records for the forest. Make sure a Global Catalog server is available.")).setField("event",
                "remoteBasicFailed").setField("command-line", commandLine).setField("state", state);
    }

    /**
     * Same argument order as remoteBasicPartFailed.
     */
    public final void remoteBasicFailed(String commandLine, String state) {
        LogEvent l = this.remoteBasicFailedEvent();
        if (l.test()) {
            l.log(this.remoteBasicFailedMessage(commandLine, state));
        }
    }

    public final LogEvent remoteInvalidDomainEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * The host argument here holds the domain that was looked up outside the trusted set; no state
     * is recorded, only "event" and "host".
     */
    public final LogMessage remoteInvalidDomainMessage(String host) {
        return this.getErrorMessage().setExplanation(this.getErrorExplanation(
                "An attempt was made to look up an object in a domain that is not trusted as\n"
                        + "part of the current forest: \n" + LogPolicy.toString(host),
                "User's that are part of an untrusted domain should not be able to\n" + "authenticate.",
                "Make sure the trustedDomain objects are in the expected place in the\n"
                        + "Active Directory tree, CN=System,<forest_domain>. Make sure users are\n"
                        + "not trying to login to invalid domains.")).setField("event", "remoteInvalidDomain").setField(
                "host", host);
    }

    public final void remoteInvalidDomain(String host) {
        LogEvent l = this.remoteInvalidDomainEvent();
        if (l.test()) {
            l.log(this.remoteInvalidDomainMessage(host));
        }
    }

    public final LogEvent unknownErrorCauseEvent() {
        return this.getLogEvent("warningerror");
    }

    /**
     * Catch-all failure carrying the host and the message text in state; its consequence text
     * describes a retry followed by failover to the next directory server.
     */
    public final LogMessage unknownErrorCauseMessage(String host, String state) {
        return this.getErrorMessage()
                .setExplanation(this.getErrorExplanation(
                        "Active Directory Service Error from host \n" + LogPolicy.toString(host) + "\n" + "\n"
                                + "Message:\n" + LogPolicy.toString(state),
                        "SGD will retry the current directory server and if another failure is detected, SGD will failover to the next available directory server.",
                        "To troubleshoot this error:\n" + "- Verify that this host is contactable.")).setField("event",
                "unknownErrorCause").setField("host", host).setField("state", state);
    }

    /**
     * Same host and state arguments as the other two-string events, logged at "warningerror".
     */
    public final void unknownErrorCause(String host, String state) {
        LogEvent l = this.unknownErrorCauseEvent();
        if (l.test()) {
            l.log(this.unknownErrorCauseMessage(host, state));
        }
    }

    /**
     * First of the "info" level events, which report successful initialization rather than
     * failures.
     */
    public final LogEvent remoteBasicResultEvent() {
        return this.getLogEvent("info");
    }

    /**
     * Uses getMessage and getExplanation rather than the error variants. The explanation is an
     * anonymous object whose toString concatenates the text, so that text is assembled only when
     * something calls toString on it. Capturing state in the anonymous class is allowed because
     * the parameter is never reassigned, which Java requires of captured locals.
     */
    public final LogMessage remoteBasicResultMessage(String state) {
        return this.getMessage().setExplanation(this.getExplanation(new Object() {
            public String toString() {
                return "The Active Directory service has been initialized.\n" + "\n" + "State:\n"
                        + LogPolicy.toString(state);
            }
        })).setField("event", "remoteBasicResult").setField("state", state);
    }

    /**
     * Same get, test, log order; when the test fails, the anonymous explanation object is never
     * created.
     */
    public final void remoteBasicResult(String state) {
        LogEvent l = this.remoteBasicResultEvent();
        if (l.test()) {
            l.log(this.remoteBasicResultMessage(state));
        }
    }

    public final LogEvent remoteDomainResultEvent() {
        return this.getLogEvent("info");
    }

    /**
     * Domain-level counterpart of remoteBasicResult: the domain name is captured along with state
     * and also stored as "host".
     */
    public final LogMessage remoteDomainResultMessage(String host, String state) {
        return this.getMessage().setExplanation(this.getExplanation(new Object() {
            public String toString() {
                return "Active Directory domain " + LogPolicy.toString(host) + " has been initialized.\n" + "\n"
                        + "State:\n" + LogPolicy.toString(state);
            }
        })).setField("event", "remoteDomainResult").setField("host", host).setField("state", state);
    }

    public final void remoteDomainResult(String host, String state) {
        LogEvent l = this.remoteDomainResultEvent();
        if (l.test()) {
            l.log(this.remoteDomainResultMessage(host, state));
        }
    }

    /**
     * Same "info" level as the other two initialization results.
     */
    public final LogEvent remoteForestResultEvent() {
        return this.getLogEvent("info");
    }

    /**
     * Forest-level result carrying only state, built the same lazy way as remoteBasicResult.
     */
    public final LogMessage remoteForestResultMessage(String state) {
        return this.getMessage().setExplanation(this.getExplanation(new Object() {
            public String toString() {
                return "Active Directory forest has been initialized.\n" + "\n" + "State:\n"
                        + LogPolicy.toString(state);
            }
        })).setField("event", "remoteForestResult").setField("state", state);
    }

    public final void remoteForestResult(String state) {
        LogEvent l = this.remoteForestResultEvent();
        if (l.test()) {
            l.log(this.remoteForestResultMessage(state));
        }
    }

    /**
     * "moreinfo" is the level for this event and the four trace events after it: logVerboseError,
     * serviceLookup, nslookup and remoteBasicOp.
     */
    public final LogEvent generalMessageEvent() {
        return this.getLogEvent("moreinfo");
    }

    /**
     * Free-form trace line whose text is just a fixed prefix followed by the rendered state.
     */
    public final LogMessage generalMessageMessage(String state) {
        return this.getMessage().setExplanation(this.getExplanation(new Object() {
            public String toString() {
                return "Active Directory service: " + LogPolicy.toString(state);
            }
        })).setField("event", "generalMessage").setField("state", state);
    }

    public final void generalMessage(String state) {
        LogEvent l = this.generalMessageEvent();
        if (l.test()) {
            l.log(this.generalMessageMessage(state));
        }
    }

    public final LogEvent logVerboseErrorEvent() {
        return this.getLogEvent("moreinfo");
    }

    /**
     * The Throwable is rendered into the text under a "Stack Trace" heading through
     * LogPolicy.toString and is also attached as the "java-exception" field. setField therefore
     * accepts a Throwable here as well as the strings used elsewhere.
     */
    public final LogMessage logVerboseErrorMessage(String state, Throwable java_exception) {
        return this.getMessage().setExplanation(this.getExplanation(new Object() {
            public String toString() {
                return "Additional information is available for an Active Directory error/warning.\n" + "\n"
                        + "Message: \n" + LogPolicy.toString(state) + "\n" + "\n" + "Stack Trace: \n"
                        + LogPolicy.toString(java_exception);
            }
        })).setField("event", "logVerboseError").setField("state", state).setField("java-exception", java_exception);
    }

    /**
     * Takes the detail message and the exception together, so one record holds both.
     */
    public final void logVerboseError(String state, Throwable java_exception) {
        LogEvent l = this.logVerboseErrorEvent();
        if (l.test()) {
            l.log(this.logVerboseErrorMessage(state, java_exception));
        }
    }

    public final LogEvent serviceLookupEvent() {
        return this.getLogEvent("moreinfo");
    }

    /**
     * Success trace for a service lookup; state holds what the lookup returned, placed after "and
     * returned" in the text.
     */
    public final LogMessage serviceLookupMessage(String host, String state) {
        return this.getMessage().setExplanation(this.getExplanation(new Object() {
            public String toString() {
                return "DNS service lookup succeeded for " + LogPolicy.toString(host) + " \n" + "and returned "
                        + LogPolicy.toString(state);
            }
        })).setField("event", "serviceLookup").setField("host", host).setField("state", state);
    }

    public final void serviceLookup(String host, String state) {
        LogEvent l = this.serviceLookupEvent();
        if (l.test()) {
            l.log(this.serviceLookupMessage(host, state));
        }
    }

    /**
     * Level "moreinfo", whereas the matching failure, nslookupFailed, uses "warningerror".
     */
    public final LogEvent nslookupEvent() {
        return this.getLogEvent("moreinfo");
    }

    /**
     * Renders the result as "host = state" on one line, for example a host name followed by " = "
     * and its resolved address.
     */
    public final LogMessage nslookupMessage(String host, String state) {
        return this.getMessage().setExplanation(this.getExplanation(new Object() {
            public String toString() {
                return "DNS lookup succeeded: \n" + LogPolicy.toString(host) + " = " + LogPolicy.toString(state);
            }
        })).setField("event", "nslookup").setField("host", host).setField("state", state);
    }

    public final void nslookup(String host, String state) {
        LogEvent l = this.nslookupEvent();
        if (l.test()) {
            l.log(this.nslookupMessage(host, state));
        }
    }

    public final LogEvent remoteBasicOpEvent() {
        return this.getLogEvent("moreinfo");
    }

    /**
     * Plain dump of the current directory service state, stored both in the text and as the
     * "state" field.
     */
    public final LogMessage remoteBasicOpMessage(String state) {
        return this.getMessage().setExplanation(this.getExplanation(new Object() {
            public String toString() {
                return "Directory service state:\n" + LogPolicy.toString(state);
            }
        })).setField("event", "remoteBasicOp").setField("state", state);
    }

    /**
     * Last of the trace events; like every plain method here it builds the message only after
     * test() returns true.
     */
    public final void remoteBasicOp(String state) {
        LogEvent l = this.remoteBasicOpEvent();
        if (l.test()) {
            l.log(this.remoteBasicOpMessage(state));
        }
    }

}

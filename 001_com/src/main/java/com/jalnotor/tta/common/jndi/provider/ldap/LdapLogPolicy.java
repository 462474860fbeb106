package com.jalnotor.tta.common.jndi.provider.ldap;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * Log policy for the LDAP category. Each event has three methods: one returning the LogEvent at a
 * fixed level, one building the LogMessage with named fields, and one that builds and logs the
 * message only if the event passes test().
 */
public class LdapLogPolicy extends LogPolicy
{
    /**
     * The single shared instance; the constructor is private, so callers use this rather than
     * creating their own.
     */
    public static final LdapLogPolicy POLICY = new LdapLogPolicy();
    
    /**
     * The log category name for LDAP events.
     */
    public static final String CATEGORY = "server/ldap";

    private LdapLogPolicy()
    {
        // Registers this policy under the LDAP category.
        super(CATEGORY);
    }

    /**
     * Returns a log event for the startedUsingLdapService.
     *
     * @return A log event.
     */
    public final LogEvent startedUsingLdapServiceEvent()
    {
        // Started and stopped events are logged at the "info" level.
        return (getLogEvent("info"));
    }

    /**
     * Returns a log message for the startedUsingLdapService.
     *
     * @return A log message.
     */
    public final LogMessage startedUsingLdapServiceMessage(final String state,
                                                           final String host)
    {
        // The fields "event", "state" and "host" are set alongside the explanation, so the values
        // can be read without parsing the text.
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    return "Started using LDAP service " +
                           LogPolicy.toString(host) +
                           "\nfor scope " +
                           LogPolicy.toString(state) +
                           ".";
                }
            }
            )).setField("event", "startedUsingLdapService").
                setField("state", state).
                setField("host", host));
    }

    /**
     * Log that we started to use an LDAP service at some point.
     */
    public final void startedUsingLdapService(final String state,
                                              final String host)
    {
        LogEvent ev = startedUsingLdapServiceEvent();
        // Checking test() first means the message, with its fields and anonymous explanation
        // object, is only created when this event will actually be logged. Every public logging
        // method below follows the same test-then-log order.
        if (ev.test())
            ev.log(startedUsingLdapServiceMessage(state, host));
    }

    /**
     * Returns a log event for the stoppedUsingLdapService.
     *
     * @return A log event.
     */
    public final LogEvent stoppedUsingLdapServiceEvent()
    {
        return (getLogEvent("info"));
    }

    /**
     * Returns a log message for the stoppedUsingLdapService.
     *
     * @return A log message.
     */
    public final LogMessage stoppedUsingLdapServiceMessage(final String state,
                                                           final String host)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    return "Stopped using LDAP service " +
                           LogPolicy.toString(host) +
                           "\nfor scope " +
                           LogPolicy.toString(state) +
                           ".";
                }
            }
            )).setField("event", "stoppedUsingLdapService").
                setField("state", state).
                setField("host", host));
    }

    /**
     * Log or report that we stopped using an LDAP service at some point.
     */
    public final void stoppedUsingLdapService(final String state,
                                              final String host)
    {
        LogEvent ev = stoppedUsingLdapServiceEvent();
        if (ev.test())
            ev.log(stoppedUsingLdapServiceMessage(state, host));
    }

    /**
     * Returns a log event for the commsError.
     *
     * @return A log event.
     */
    public final LogEvent commsErrorEvent()
    {
        // Communication errors use "info" rather than an error level.
        return (getLogEvent("info"));
    }

    /**
     * Returns a log message for the commsError.
     *
     * @return A log message.
     */
    public final LogMessage commsErrorMessage(final String state,
                                              final String host,
                                              final String command_line)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    // The text is assembled only when this object's toString is called, not when
                    // the message is built, so an unrendered message never pays for the
                    // concatenation. The same deferral applies to every anonymous Object
                    // explanation in this class.
                    return "Caught communication exception for scope:\n" +
                           LogPolicy.toString(state) +
                           "\nfrom host: \n" +
                           LogPolicy.toString(host) +
                           ". \n\nReason:\n" +
                           LogPolicy.toString(command_line);
                }
            }
            )).setField("event", "commsError").
                setField("state", state).
                setField("host", host).
                setField("command-line", command_line));
    }

    /**
     * Called when a communications exception occurs.
     */
    public final void commsError(final String state,
                                 final String host,
                                 final String command_line)
    {
        LogEvent ev = commsErrorEvent();
        if (ev.test())
            ev.log(commsErrorMessage(state, host, command_line));
    }
    /**
     * Returns a log event for the listenerException.
     *
     * @return A log event.
     */
    public final LogEvent listenerExceptionEvent()
    {
        // Listener exceptions are logged at "info", whereas a failure to set up a listener uses
        // "error".
        return (getLogEvent("info"));
    }

    /**
     * Returns a log message for the listenerException.
     *
     * @return A log message.
     */
    public final LogMessage listenerExceptionMessage(final Throwable java_exception)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    return "LDAP config listener caught an exception: \n" +
                           LogPolicy.toString(java_exception);
                }
            }
            )).setField("event", "listenerException").
                setField("java-exception", java_exception));
    }

    /**
     * Called when the listener catches an exception.
     */
    public final void listenerException(final Throwable java_exception)
    {
        LogEvent ev = listenerExceptionEvent();
        if (ev.test())
            ev.log(listenerExceptionMessage(java_exception));
    }

    /**
     * Returns a log event for the passcacheListenerException.
     *
     * @return A log event.
     */
    public final LogEvent passcacheListenerExceptionEvent()
    {
        return (getLogEvent("info"));
    }

    /**
     * Returns a log message for the passcacheListenerException.
     *
     * @return A log message.
     */
    public final LogMessage passcacheListenerExceptionMessage(final Throwable java_exception)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    return "LDAP password cache listener caught an exception: \n" +
                           LogPolicy.toString(java_exception);
                }
            }
            )).setField("event", "passcacheListenerException").
                setField("java-exception", java_exception));
    }

    /**
     * Called when the password cache listener catches an exception.
     */
    public final void passcacheListenerException(final Throwable java_exception)
    {
        LogEvent ev = passcacheListenerExceptionEvent();
        if (ev.test())
            ev.log(passcacheListenerExceptionMessage(java_exception));
    }

    /**
     * Returns a log event for the initialConfig.
     *
     * @return A log event.
     */
    public final LogEvent initialConfigEvent()
    {
        // The initial configuration is logged at "info".
        return (getLogEvent("info"));
    }

    /**
     * Returns a log message for the initialConfig.
     *
     * @return A log message.
     */
    public final LogMessage initialConfigMessage(final String command_line)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    return "LDAP config is: \n" +
                           LogPolicy.toString(command_line) +
                           ".";
                }
            }
            )).setField("event", "initialConfig").
                setField("command-line", command_line));
    }

    /**
     * Log the initial configuration that we are about the start using.
     */
    public final void initialConfig(final String command_line)
    {
        LogEvent ev = initialConfigEvent();
        if (ev.test())
            ev.log(initialConfigMessage(command_line));
    }

    /**
     * Returns a log event for the configChanged.
     *
     * @return A log event.
     */
    public final LogEvent configChangedEvent()
    {
        return (getLogEvent("info"));
    }

    /**
     * Returns a log message for the configChanged.
     *
     * @return A log message.
     */
    public final LogMessage configChangedMessage(final String command_line,
                                                 final String url)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    // The url argument is printed as the old configuration and command_line as the
                    // new one, so callers must pass them in that order.
                    return "LDAP config was changed from\n" +
                           LogPolicy.toString(url) +
                           " \nto \n" +
                           LogPolicy.toString(command_line) +
                           ".";
                }
            }
            )).setField("event", "configChanged").
                setField("command-line", command_line).
                setField("url", url));
    }

    /**
     * Log the fact that the configuration changed.
     */
    public final void configChanged(final String command_line,
                                    final String url)
    {
        LogEvent ev = configChangedEvent();
        if (ev.test())
            ev.log(configChangedMessage(command_line, url));
    }

    /**
     * Returns a log event for the credChanged.
     *
     * @return A log event.
     */
    public final LogEvent credChangedEvent()
    {
        return (getLogEvent("info"));
    }

    /**
     * Returns a log message for the credChanged.
     *
     * @return A log message.
     */
    public final LogMessage credChangedMessage(final String command_line,
                                               final String state)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    // Here state is printed as the new server user and command_line as the scope,
                    // the reverse of how the other methods use these names.
                    return "LDAP server user was changed to \n" +
                           LogPolicy.toString(state) +
                           "\nfor scope:\n" +
                           LogPolicy.toString(command_line) +
                           ".";
                }
            }
            )).setField("event", "credChanged").
                setField("command-line", command_line).
                setField("state", state));
    }

    /**
     * Log the fact that the credentials changed.
     */
    public final void credChanged(final String command_line,
                                  final String state)
    {
        LogEvent ev = credChangedEvent();
        if (ev.test())
            ev.log(credChangedMessage(command_line, state));
    }

    /**
     * Returns a log event for the successfulLdapCall.
     *
     * @return A log event.
     */
    public final LogEvent successfulLdapCallEvent()
    {
        // Successful calls use "moreinfo", a different level from failed calls, which use
        // "warningerror".
        return (getLogEvent("moreinfo"));
    }

    /**
     * Returns a log message for the successfulLdapCall.
     *
     * @return A log message.
     */
    public final LogMessage successfulLdapCallMessage(final String command_line,
                                                      final Long time_period)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    // The time period is printed with an "ms" suffix, so callers pass it in
                    // milliseconds.
                    return "LDAP call succeeded: \n" +
                           LogPolicy.toString(command_line) +
                           "\nCall took " +
                           LogPolicy.toString(time_period) +
                           "ms.";
                }
            }
            )).setField("event", "successfulLdapCall").
                setField("command-line", command_line).
                setField("time-period", time_period));
    }

    /**
     * Report on which (LDAP) command was issued.
     */
    public final void successfulLdapCall(final String command_line,
                                         final Long time_period)
    {
        LogEvent ev = successfulLdapCallEvent();
        if (ev.test())
            ev.log(successfulLdapCallMessage(command_line, time_period));
    }

    /**
     * Returns a log message for the successfulLdapCall.
     *
     * @return A log message.
     */
    public final LogMessage successfulLdapCallMessage(final String command_line,
                                                      final long time_period)
    {
        // Boxes the primitive duration so both overloads share one message format and field value.
        return successfulLdapCallMessage(command_line, Long.valueOf(time_period));
    }

    /**
     * Report on which (LDAP) command was issued.
     */
    public final void successfulLdapCall(final String command_line,
                                         final long time_period)
    {
        // Boxes the primitive duration and delegates, so the test() check is done once in the Long
        // overload.
        successfulLdapCall(command_line, Long.valueOf(time_period));
    }

    /**
     * Returns a log event for the failedLdapCall.
     *
     * @return A log event.
     */
    public final LogEvent failedLdapCallEvent()
    {
        // Failed calls use "warningerror", the same level as the other directory server problems
        // below.
        return (getLogEvent("warningerror"));
    }

    /**
     * Returns a log message for the failedLdapCall.
     *
     * @return A log message.
     */
    public final LogMessage failedLdapCallMessage(final String command_line,
                                                  final Long time_period,
                                                  final String state)
    {
        // Error messages build their text eagerly, unlike the info messages, and carry three parts
        // in this order: the explanation, the Impact and the Resolution.
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "LDAP call failed: \n" +
                    toString(command_line) +
                    " \nCall took " +
                    toString(time_period) +
                    "ms. \n\nReason:\n" +
                    toString(state)
            ,
  "The call to the directory server failed.",/*Impact*/
  "Check the operation was correct, the LDAP configuration is valid, and the\n" +
                    "LDAP server is still running."/*Resolution*/
            )).setField("event", "failedLdapCall").
                setField("command-line", command_line).
                setField("time-period", time_period).
                setField("state", state));
    }

    /**
     * Called when a LDAP call fails.
     */
    public final void failedLdapCall(final String command_line,
                                     final Long time_period,
                                     final String state)
    {
        LogEvent ev = failedLdapCallEvent();
        if (ev.test())
            ev.log(failedLdapCallMessage(command_line, time_period, state));
    }

    /**
     * Returns a log message for the failedLdapCall.
     *
     * @return A log message.
     */
    public final LogMessage failedLdapCallMessage(final String command_line,
                                                  final long time_period,
                                                  final String state)
    {
        // Boxes the primitive duration so both overloads produce the same message.
        return failedLdapCallMessage(command_line, Long.valueOf(time_period), state);
    }

    /**
     * Called when a LDAP call fails.
     */
    public final void failedLdapCall(final String command_line,
                                     final long time_period,
                                     final String state)
    {
        // Boxes the primitive duration and delegates to the Long overload, which performs the
        // test() check.
        failedLdapCall(command_line, Long.valueOf(time_period), state);
    }

    /**
     * Returns a log event for the badLDAPConfig.
     *
     * @return A log event.
     */
    public final LogEvent badLDAPConfigEvent()
    {
        // A bad configuration URL is a "warningerror" event.
        return (getLogEvent("warningerror"));
    }

    /**
     * Returns a log message for the badLDAPConfig.
     *
     * @return A log message.
     */
    public final LogMessage badLDAPConfigMessage(final String command_line,
                                                 final String state)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "The LDAP configuration URL is invalid: \n" +
                    toString(command_line) +
                    "\n\nReason: \n" +
                    toString(state)
            ,
  "The LDAP/AD login authority and LDAP webtop generation will not work.",/*Impact*/
  "Enter a valid LDAP configuration URL.\n" +
                    "Either: ldap[s]://host[:port][/searchroot]\n" +
                    "Or: ad://[domain]"/*Resolution*/
            )).setField("event", "badLDAPConfig").
                setField("command-line", command_line).
                setField("state", state));
    }

    /**
     * Log that the LDAP configuration url was bad.
     */
    public final void badLDAPConfig(final String command_line,
                                    final String state)
    {
        LogEvent ev = badLDAPConfigEvent();
        if (ev.test())
            ev.log(badLDAPConfigMessage(command_line, state));
    }

    /**
     * Returns a log event for the listenerFailed.
     *
     * @return A log event.
     */
    public final LogEvent listenerFailedEvent()
    {
        // Listener set-up failures are logged at "error", since configuration changes go unnoticed
        // until restart.
        return (getLogEvent("error"));
    }

    /**
     * Returns a log message for the listenerFailed.
     *
     * @return A log message.
     */
    public final LogMessage listenerFailedMessage(final String state)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "The LDAP configuration listener could not be set up.\n\nReason: \n" +
                    toString(state)
            ,
  "The LDAP login authority and LDAP webtop generation will not recognize\n" +
                    "any changes made to the LDAP configuration until the server is restarted.",/*Impact*/
  "Restart the server if you need to change the LDAP configuration."/*Resolution*/
            )).setField("event", "listenerFailed").
                setField("state", state));
    }

    /**
     * Log that the configuration listener failed to be set up.
     */
    public final void listenerFailed(final String state)
    {
        LogEvent ev = listenerFailedEvent();
        if (ev.test())
            ev.log(listenerFailedMessage(state));
    }

    /**
     * Returns a log event for the passcacheListenerFailed.
     *
     * @return A log event.
     */
    public final LogEvent passcacheListenerFailedEvent()
    {
        // Password cache listener set-up failures are also logged at "error".
        return (getLogEvent("error"));
    }

    /**
     * Returns a log message for the passcacheListenerFailed.
     *
     * @return A log message.
     */
    public final LogMessage passcacheListenerFailedMessage(final String state)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "The LDAP password cache listener could not be set up.\n\nReason: \n" +
                    toString(state)
            ,
  "The LDAP login authority and LDAP webtop generation will not recognize\n" +
                    "any changes made to the LDAP server password until the server is restarted.",/*Impact*/
  "Restart the server if you need to change the LDAP server password."/*Resolution*/
            )).setField("event", "passcacheListenerFailed").
                setField("state", state));
    }

    /**
     * Log that the password cache listener failed to be set up.
     */
    public final void passcacheListenerFailed(final String state)
    {
        LogEvent ev = passcacheListenerFailedEvent();
        if (ev.test())
            ev.log(passcacheListenerFailedMessage(state));
    }

    /**
     * Returns a log event for the noValidServices.
     *
     * @return A log event.
     */
    public final LogEvent noValidServicesEvent()
    {
        // Finding no services in DNS is a "warningerror" event.
        return (getLogEvent("warningerror"));
    }

    /**
     * Returns a log message for the noValidServices.
     *
     * @return A log message.
     */
    public final LogMessage noValidServicesMessage(final String state)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "No LDAP services could be found in DNS for the configuration you specified.\n\nReason: \n" +
                    toString(state)
            ,
  "The LDAP login authority and LDAP webtop generation will not work.",/*Impact*/
  "Enter valid DNS names in the LDAP configuration, or add the current names\n" +
                    "to your DNS server."/*Resolution*/
            )).setField("event", "noValidServices").
                setField("state", state));
    }

    /**
     * Log that no valid LDAP services could be found in DNS.
     */
    public final void noValidServices(final String state)
    {
        LogEvent ev = noValidServicesEvent();
        if (ev.test())
            ev.log(noValidServicesMessage(state));
    }

    /**
     * Returns a log event for the serverNotFound.
     *
     * @return A log event.
     */
    public final LogEvent serverNotFoundEvent()
    {
        // A single host missing from DNS is a "warningerror" event.
        return (getLogEvent("warningerror"));
    }

    /**
     * Returns a log message for the serverNotFound.
     *
     * @return A log message.
     */
    public final LogMessage serverNotFoundMessage(final String host,
                                                  final String state)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "Host " +
                    toString(host) +
                    " could not be found in DNS.\n\nReason: \n" +
                    toString(state)
            ,
  "The host that could not be located in DNS cannot be used by SGD. ",/*Impact*/
  "Enter valid DNS names in the LDAP configuration, or add the current names\n" +
                    "to your DNS server."/*Resolution*/
            )).setField("event", "serverNotFound").
                setField("host", host).
                setField("state", state));
    }

    /**
     * Log that a server could not be found in DNS.
     */
    public final void serverNotFound(final String host,
                                     final String state)
    {
        LogEvent ev = serverNotFoundEvent();
        if (ev.test())
            ev.log(serverNotFoundMessage(host, state));
    }

    /**
     * Returns a log event for the anonymousBindFailed.
     *
     * @return A log event.
     */
    public final LogEvent anonymousBindFailedEvent()
    {
        // Failed anonymous binds are "warningerror" events.
        return (getLogEvent("warningerror"));
    }

    /**
     * Returns a log message for the anonymousBindFailed.
     *
     * @return A log message.
     */
    public final LogMessage anonymousBindFailedMessage(final String host)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "Attempt to connect to " +
                    toString(host) +
                    " without credentials failed."
            ,
  toString(host) /* Impact*/+ "\ncannot be used to retrieve data from the directory.",
  "Known resolutions to this warning are:\n" +
                    "- Add credentials for the directory server via the Admin Console.\n" +
                    "- If using Active Directory, make sure the \"Do not require Kerberos preauthentication\" setting is not selected for the SGD Active Directory proxy user on your Active Directory server."/*Resolution*/
            )).setField("event", "anonymousBindFailed").
                setField("host", host));
    }


    /**
     * Log that anonymous binds of directory server failed.
     */
    public final void anonymousBindFailed(final String host)
    {
        LogEvent ev = anonymousBindFailedEvent();
        if (ev.test())
            ev.log(anonymousBindFailedMessage(host));
    }

    /**
     * Returns a log event for the sslInitFailed.
     *
     * @return A log event.
     */
    public final LogEvent sslInitFailedEvent()
    {
        // SSL set-up failures are "warningerror" events.
        return (getLogEvent("warningerror"));
    }

    /**
     * Returns a log message for the sslInitFailed.
     *
     * @return A log message.
     */
    public final LogMessage sslInitFailedMessage(final String host)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "Unable to initialize an SSL connection to directory server\n" +
                    toString(host)
            ,
  toString(host) /* Impact*/+ "\ncannot be used to retrieve data from the directory.",
  "This warning is normally associated with,\n" +
                    "- Incorrect SSL configuration on this directory server."/*Resolution*/
            )).setField("event", "sslInitFailed").
                setField("host", host));
    }

    /**
     * Log that we could not initialize SSL for your directory server.
     */
    public final void sslInitFailed(final String host)
    {
        LogEvent ev = sslInitFailedEvent();
        if (ev.test())
            ev.log(sslInitFailedMessage(host));
    }

    /**
     * Returns a log event for the cannotTrustServerCert.
     *
     * @return A log event.
     */
    public final LogEvent cannotTrustServerCertEvent()
    {
        // An untrusted server certificate is a "warningerror" event.
        return (getLogEvent("warningerror"));
    }

    /**
     * Returns a log message for the cannotTrustServerCert.
     *
     * @return A log message.
     */
    public final LogMessage cannotTrustServerCertMessage(final String host,
                                                         final String namespace,
                                                         final String state)
    {
        // The namespace argument is printed as the reason the certificate is not trusted, and
        // state as the certificate details.
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "The certificate provided by directory server \n" +
                    toString(host) +
                    "\nis not trusted.\n\nReason:\n" +
                    toString(namespace) +
                    "\n\nCertificate Details: \n" +
                    toString(state)
            ,
  toString(host) /* Impact*/+ "\ncannot be used to retrieve data from the directory.",
  "A known resolution to this warning is:\n" +
                    "- Import the server's certificate into the SGD truststore.\n\n" +
                    "For more information on how to do this, consult the SGD Administration\n" +
                    "Guide."/*Resolution*/
            )).setField("event", "cannotTrustServerCert").
                setField("host", host).
                setField("namespace", namespace).
                setField("state", state));
    }

    /**
     * Log that the certificate provided by the directory server could not be
     * trusted.
     */
    public final void cannotTrustServerCert(final String host,
                                            final String namespace,
                                            final String state)
    {
        LogEvent ev = cannotTrustServerCertEvent();
        if (ev.test())
            ev.log(cannotTrustServerCertMessage(host, namespace, state));
    }

    /**
     * Returns a log event for the cannotFindClientCert.
     *
     * @return A log event.
     */
    public final LogEvent cannotFindClientCertEvent()
    {
        // A missing client certificate is a "warningerror" event.
        return (getLogEvent("warningerror"));
    }

    /**
     * Returns a log message for the cannotFindClientCert.
     *
     * @return A log message.
     */
    public final LogMessage cannotFindClientCertMessage(final String host)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "Could not find a client certificate to use to authenticate the\n" +
                    "connection to directory server\n" +
                    toString(host)
            ,
  toString(host) /* Impact*/+ "\ncannot be used to retrieve data from the directory.",
  "A known resolution to this warning is:\n" +
                    "- Generate a client certificate for this server in the SGD keystore.\n\n" +
                    "For more information on how to do this, consult the SGD Administration \n" +
                    "Guide."/*Resolution*/
            )).setField("event", "cannotFindClientCert").
                setField("host", host));
    }


    /**
     * Log that we could not find a client certificate to use to authenticate
     * with a directory server.
     */
    public final void cannotFindClientCert(final String host)
    {
        LogEvent ev = cannotFindClientCertEvent();
        if (ev.test())
            ev.log(cannotFindClientCertMessage(host));
    }

    /**
     * Returns a log event for the authNotSupported.
     *
     * @return A log event.
     */
    public final LogEvent authNotSupportedEvent()
    {
        // An unsupported authentication mode is a "warningerror" event.
        return (getLogEvent("warningerror"));
    }

    /**
     * Returns a log message for the authNotSupported.
     *
     * @return A log message.
     */
    public final LogMessage authNotSupportedMessage(final String host,
                                                    final String state)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "The currently configured authentication mode is not supported by host\n" +
                    toString(host) +
                    "\n\nYour current authentication mode is\n" +
                    toString(state)
            ,
  toString(host) /* Impact*/+ "\ncannot be used to retrieve data from the directory.",
  "To troubleshoot this error:\n" +
                    "- Verify the authentication modes supported by this host.\n" +
                    "- Verify that SGD is currently using the correct authentication mode."/*Resolution*/
            )).setField("event", "authNotSupported").
                setField("host", host).
                setField("state", state));
    }

    /**
     * Log that the current authentication mode is not supported by the
     * remote server.
     */
    public final void authNotSupported(final String host,
                                       final String state)
    {
        LogEvent ev = authNotSupportedEvent();
        if (ev.test())
            ev.log(authNotSupportedMessage(host, state));
    }

    /**
     * Returns a log event for the ldapAuthTimeFailure.
     *
     * @return A log event.
     */
    public final LogEvent ldapAuthTimeFailureEvent()
    {
        // Time-related authentication failures are "warningerror" events.
        return (getLogEvent("warningerror"));
    }

    /**
     * Returns a log message for the ldapAuthTimeFailure.
     *
     * @return A log message.
     */
    public final LogMessage ldapAuthTimeFailureMessage(final String host,
                                                       final String state)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "Authentication to server\n" +
                    toString(host) +
                    "\nfailed with error\n" +
                    toString(state)
            ,
  toString(host) /* Impact*/+ "\ncannot be used to retrieve data from the directory.",
  "A known resolution to this warning is:\n" +
                    "- Ensure all directory servers have correctly synchronized clocks. If using the Active Directory Login Authority this also includes KDC servers."/*Resolution*/
            )).setField("event", "ldapAuthTimeFailure").
                setField("host", host).
                setField("state", state));
    }

    /**
     * Log that authentication to a directory server failed with a time
     * related error.
     */
    public final void ldapAuthTimeFailure(final String host,
                                          final String state)
    {
        LogEvent ev = ldapAuthTimeFailureEvent();
        if (ev.test())
            ev.log(ldapAuthTimeFailureMessage(host, state));
    }

    /**
     * Returns a log event for the unknownErrorCause.
     *
     * @return A log event.
     */
    public final LogEvent unknownErrorCauseEvent()
    {
        // Errors with no recognised cause are "warningerror" events.
        return (getLogEvent("warningerror"));
    }

    /**
     * Returns a log message for the unknownErrorCause.
     *
     * @return A log message.
     */
    public final LogMessage unknownErrorCauseMessage(final String host,
                                                     final String state)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "Directory Service Error from host \n" +
                    toString(host) +
                    "\n\nMessage:\n" +
                    toString(state)
            ,
  "SGD will retry this directory server and if another failure is detected, SGD will failover to the next available directory server.",/*Impact*/
  "To troubleshoot this error:\n" +
                    "- Verify that this host is contactable.\n" +
                    "- Verify that the LDAP service is available."/*Resolution*/
            )).setField("event", "unknownErrorCause").
                setField("host", host).
                setField("state", state));
    }

    /**
     * Unknown error cause.
     */
    public final void unknownErrorCause(final String host,
                                        final String state)
    {
        LogEvent ev = unknownErrorCauseEvent();
        if (ev.test())
            ev.log(unknownErrorCauseMessage(host, state));
    }

    /**
     * Returns a log event for the badLdapCreds.
     *
     * @return A log event.
     */
    public final LogEvent badLdapCredsEvent()
    {
        // Unreadable server credentials are logged at "error".
        return (getLogEvent("error"));
    }

    /**
     * Returns a log message for the badLdapCreds.
     *
     * @return A log message.
     */
    public final LogMessage badLdapCredsMessage(final String command_line,
                                                final String state)
    {
        return (getErrorMessage().setExplanation(
            getErrorExplanation(
  "The username and password for the LDAP server user could not be read\n" +
                    "correctly using:\n" +
                    toString(command_line) +
                    ".\n\nReason: \n" +
                    toString(state)
            ,
  "The LDAP login authority and LDAP webtop generation may not work if\n" +
                    "the anonymous user does not have permission to access the user data on\n" +
                    "the LDAP server."/*Impact*/
            ,
  "Enter a valid LDAP username and password."/*Resolution*/
            )).setField("event", "badLdapCreds").
                setField("command-line", command_line).
                setField("state", state));
    }

    /**
     * Log that the LDAP server credentials could not be read.
     */
    public final void badLdapCreds(final String command_line,
                                   final String state)
    {
        LogEvent ev = badLdapCredsEvent();
        if (ev.test())
            ev.log(badLdapCredsMessage(command_line, state));
    }

    /**
     * Returns a log event for the logVerboseError.
     *
     * @return A log event.
     */
    public final LogEvent logVerboseErrorEvent()
    {
        // Verbose error details, including the stack trace, go out at "moreinfo".
        return (getLogEvent("moreinfo"));
    }

    /**
     * Returns a log message for the logVerboseError.
     *
     * @return A log message.
     */
    public final LogMessage logVerboseErrorMessage(final String state,
                                                   final Throwable java_exception)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    // The Throwable is printed as the stack trace section after the message text.
                    return "Additional information is available for an LDAP error/warning.\n\n" +
                           "Message: \n" +
                           LogPolicy.toString(state) +
                           "\n\nStack Trace: \n" +
                           LogPolicy.toString(java_exception);
                }
            }
            )).setField("event", "logVerboseError").
                setField("state", state).
                setField("java-exception", java_exception));
    }

    /**
     * Log additional information and the exception for an LDAP error or
     * warning.
     */
    public final void logVerboseError(final String state,
                                      final Throwable java_exception)
    {
        LogEvent ev = logVerboseErrorEvent();
        if (ev.test())
            ev.log(logVerboseErrorMessage(state, java_exception));
    }

    /**
     * Returns a log event for the generalMessage.
     *
     * @return A log event.
     */
    public final LogEvent generalMessageEvent()
    {
        // General messages are logged at "moreinfo".
        return (getLogEvent("moreinfo"));
    }

    /**
     * Returns a log message for the generalMessage.
     *
     * @return A log message.
     */
    public final LogMessage generalMessageMessage(final String state)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    // General messages are only prefixed with "LDAP: ", with no further wording.
                    return "LDAP: " +
                           LogPolicy.toString(state);
                }
            }
            )).setField("event", "generalMessage").
                setField("state", state));
    }

    /**
     * Fall-back logging function.
     */
    public final void generalMessage(final String state)
    {
        LogEvent ev = generalMessageEvent();
        if (ev.test())
            ev.log(generalMessageMessage(state));
    }

    /**
     * Returns a log event for the secondChance.
     *
     * @return A log event.
     */
    public final LogEvent secondChanceEvent()
    {
        // Second chance notices are logged at "moreinfo".
        return (getLogEvent("moreinfo"));
    }

    /**
     * Returns a log message for the secondChance.
     *
     * @return A log message.
     */
    public final LogMessage secondChanceMessage(final String state,
                                                final String host)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    return "Second chance for scope:\n" +
                           LogPolicy.toString(state) +
                           "\nto server:\n" +
                           LogPolicy.toString(host);
                }
            }
            )).setField("event", "secondChance").
                setField("state", state).
                setField("host", host));
    }

    /**
     * Log that a request for a scope gets a second chance at a server.
     */
    public final void secondChance(final String state,
                                   final String host)
    {
        LogEvent ev = secondChanceEvent();
        if (ev.test())
            ev.log(secondChanceMessage(state, host));
    }

    /**
     * Returns a log event for the cancelledRequest.
     *
     * @return A log event.
     */
    public final LogEvent cancelledRequestEvent()
    {
        // Cancelled requests are logged at "moreinfo".
        return (getLogEvent("moreinfo"));
    }

    /**
     * Returns a log message for the cancelledRequest.
     *
     * @return A log message.
     */
    public final LogMessage cancelledRequestMessage(final String state,
                                                    final String host)
    {
        return (getMessage().setExplanation(
            getExplanation(new Object()
            {
                public String toString()
                {
                    return "Request for scope " +
                           LogPolicy.toString(state) +
                           " to server \n" +
                           LogPolicy.toString(host) +
                           " is canceled. ";
                }
            }
            )).setField("event", "cancelledRequest").
                setField("state", state).
                setField("host", host));
    }

    /**
     * Log that a request for a scope to a server was cancelled.
     */
    public final void cancelledRequest(final String state,
                                       final String host)
    {
        LogEvent ev = cancelledRequestEvent();
        if (ev.test())
            ev.log(cancelledRequestMessage(state, host));
    }
}

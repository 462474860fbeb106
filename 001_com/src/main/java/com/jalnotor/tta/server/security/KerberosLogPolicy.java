package com.jalnotor.tta.server.security;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * <strong>com.jalnotor.tta.server.security.KerberosLogPolicy</strong><br>
 * 
 * <br>
 * Log policy for the Kerberos events of the server/kerberos category.
 */
public class KerberosLogPolicy extends LogPolicy {

     
    
    /**
    * Constant: POLICY<br>
    */
    public static final KerberosLogPolicy POLICY = new KerberosLogPolicy();

    
    
    /**
    * Constant: CATEGORY<br>
    */
    public static final String CATEGORY = "server/kerberos";

    
    
    /**
    * Creates a new instance of KerberosLogPolicy.<br>
    * <br>
    */    
    private KerberosLogPolicy() {
    
        //initialise the log policy
        super(CATEGORY);
        
    }

    
    
    
    /**
    * Returns a log event for the event attemptingToLogin
    * to the log policy.<br>
    * <br>
    * @return the log event attemptingToLogin
    */
    public final LogEvent attemptingToLoginEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("info");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event attemptingToLogin<br>
    * <br>
    * <em>Event Type</em>: Information<br>
    * <br>
    * @return the log message attemptingToLogin
    */
    public final LogMessage attemptingToLoginMessage(final String user,
                                                        final String realm) {
    
        //get the log message
        LogMessage logMessage = getMessage()
    
           //add the explanation
           .setExplanation(getExplanation(new Object() { public String toString() { return (
           "Attempting to authenticate:\n" + LogPolicy.toString(user) + " \nto realm:\n" + LogPolicy.toString(realm)); } }))
    
           //add the event type
           .setField("event", "attemptingToLogin")
    
           //add the user
           .setField("user", user)
    
           //add the realm
           .setField("realm", realm)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message attemptingToLogin if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Information<br>
    * <br>
    */
    public final void attemptingToLogin(final String user,
                                        final String realm) {
    
        //get the log event
        LogEvent logEvent = attemptingToLoginEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(attemptingToLoginMessage(user, realm));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event failedtoAuthenticate
    * to the log policy.<br>
    * <br>
    * @return the log event failedtoAuthenticate
    */
    public final LogEvent failedtoAuthenticateEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("info");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event failedtoAuthenticate<br>
    * <br>
    * <em>Event Type</em>: Information<br>
    * <br>
    * @return the log message failedtoAuthenticate
    */
    public final LogMessage failedtoAuthenticateMessage(final String user) {
    
        //get the log message
        LogMessage logMessage = getMessage()
    
           //add the explanation
           .setExplanation(getExplanation(new Object() { public String toString() { return (
           "Failed to authenticate:\n" + LogPolicy.toString(user) + " "); } }))
    
           //add the event type
           .setField("event", "failedtoAuthenticate")
    
           //add the user
           .setField("user", user)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message failedtoAuthenticate if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Information<br>
    * <br>
    */
    public final void failedtoAuthenticate(final String user) {
    
        //get the log event
        LogEvent logEvent = failedtoAuthenticateEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(failedtoAuthenticateMessage(user));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event authenticationSucceeded
    * to the log policy.<br>
    * <br>
    * @return the log event authenticationSucceeded
    */
    public final LogEvent authenticationSucceededEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("moreinfo");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event authenticationSucceeded<br>
    * <br>
    * <em>Event Type</em>: Debugging Information<br>
    * <br>
    * @return the log message authenticationSucceeded
    */
    public final LogMessage authenticationSucceededMessage(final String user,
                                                              final String realm) {
    
        //get the log message
        LogMessage logMessage = getMessage()
    
           //add the explanation
           .setExplanation(getExplanation(new Object() { public String toString() { return (
           "Successfully authenticated:\n" + LogPolicy.toString(user) + " \nto realm:\n" + LogPolicy.toString(realm) + "."); } }))
    
           //add the event type
           .setField("event", "authenticationSucceeded")
    
           //add the user
           .setField("user", user)
    
           //add the realm
           .setField("realm", realm)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message authenticationSucceeded if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Debugging Information<br>
    * <br>
    */
    public final void authenticationSucceeded(final String user,
                                              final String realm) {
    
        //get the log event
        LogEvent logEvent = authenticationSucceededEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(authenticationSucceededMessage(user, realm));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event ticketExpired
    * to the log policy.<br>
    * <br>
    * @return the log event ticketExpired
    */
    public final LogEvent ticketExpiredEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("moreinfo");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event ticketExpired<br>
    * <br>
    * <em>Event Type</em>: Debugging Information<br>
    * <br>
    * @return the log message ticketExpired
    */
    public final LogMessage ticketExpiredMessage() {
    
        //get the log message
        LogMessage logMessage = getMessage()
    
           //add the explanation
           .setExplanation(getExplanation(new Object() { public String toString() { return (
           "Kerberos ticket expired."); } }))
    
           //add the event type
           .setField("event", "ticketExpired")
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message ticketExpired if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Debugging Information<br>
    * <br>
    */
    public final void ticketExpired() {
    
        //get the log event
        LogEvent logEvent = ticketExpiredEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(ticketExpiredMessage());
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event failedtoLogout
    * to the log policy.<br>
    * <br>
    * @return the log event failedtoLogout
    */
    public final LogEvent failedtoLogoutEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("warningerror");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event failedtoLogout<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    * @return the log message failedtoLogout
    */
    public final LogMessage failedtoLogoutMessage(final String user) {
    
        //get the log message
        LogMessage logMessage = getErrorMessage()
    
           //add the explanation
           .setExplanation(getErrorExplanation(("Kerberos failed to logout user:\n" 
                                                + LogPolicy.toString(user) + " "), "", ""))
    
           //add the event type
           .setField("event", "failedtoLogout")
    
           //add the user
           .setField("user", user)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message failedtoLogout if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    */
    public final void failedtoLogout(final String user) {
    
        //get the log event
        LogEvent logEvent = failedtoLogoutEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(failedtoLogoutMessage(user));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event callbackError
    * to the log policy.<br>
    * <br>
    * @return the log event callbackError
    */
    public final LogEvent callbackErrorEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("error");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event callbackError<br>
    * <br>
    * <em>Event Type</em>: Errors<br>
    * <br>
    * @return the log message callbackError
    */
    public final LogMessage callbackErrorMessage(final String externalInfo) {
    
        //get the log message
        LogMessage logMessage = getErrorMessage()
    
           //add the explanation
           .setExplanation(getErrorExplanation(("Kerberos callback error:\n" 
                                                + LogPolicy.toString(externalInfo)), "", ""))
    
           //add the event type
           .setField("event", "callbackError")
    
           //add the external-info
           .setField("external-info", externalInfo)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message callbackError if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Errors<br>
    * <br>
    */
    public final void callbackError(final String externalInfo) {
    
        //get the log event
        LogEvent logEvent = callbackErrorEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(callbackErrorMessage(externalInfo));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event callbackWarning
    * to the log policy.<br>
    * <br>
    * @return the log event callbackWarning
    */
    public final LogEvent callbackWarningEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("warningerror");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event callbackWarning<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    * @return the log message callbackWarning
    */
    public final LogMessage callbackWarningMessage(final String externalInfo) {
    
        //get the log message
        LogMessage logMessage = getErrorMessage()
    
           //add the explanation
           .setExplanation(getErrorExplanation(("Kerberos callback warning:\n" 
                                                + LogPolicy.toString(externalInfo)), "", ""))
    
           //add the event type
           .setField("event", "callbackWarning")
    
           //add the external-info
           .setField("external-info", externalInfo)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message callbackWarning if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    */
    public final void callbackWarning(final String externalInfo) {
    
        //get the log event
        LogEvent logEvent = callbackWarningEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(callbackWarningMessage(externalInfo));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event callbackInformation
    * to the log policy.<br>
    * <br>
    * @return the log event callbackInformation
    */
    public final LogEvent callbackInformationEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("info");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event callbackInformation<br>
    * <br>
    * <em>Event Type</em>: Information<br>
    * <br>
    * @return the log message callbackInformation
    */
    public final LogMessage callbackInformationMessage(final String externalInfo) {
    
        //get the log message
        LogMessage logMessage = getMessage()
    
           //add the explanation
           .setExplanation(getExplanation(new Object() { public String toString() { return (
           "Kerberos callback information:\n" + LogPolicy.toString(externalInfo)); } }))
    
           //add the event type
           .setField("event", "callbackInformation")
    
           //add the external-info
           .setField("external-info", externalInfo)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message callbackInformation if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Information<br>
    * <br>
    */
    public final void callbackInformation(final String externalInfo) {
    
        //get the log event
        LogEvent logEvent = callbackInformationEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(callbackInformationMessage(externalInfo));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event callbackUnknown
    * to the log policy.<br>
    * <br>
    * @return the log event callbackUnknown
    */
    public final LogEvent callbackUnknownEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("error");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event callbackUnknown<br>
    * <br>
    * <em>Event Type</em>: Errors<br>
    * <br>
    * @return the log message callbackUnknown
    */
    public final LogMessage callbackUnknownMessage(final Throwable javaException) {
    
        //get the log message
        LogMessage logMessage = getErrorMessage()
    
           //add the explanation
           .setExplanation(getErrorExplanation(("Kerberos callback error:\n" 
                                                + LogPolicy.toString(javaException)), "", ""))
    
           //add the event type
           .setField("event", "callbackUnknown")
    
           //add the java-exception
           .setField("java-exception", javaException)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message callbackUnknown if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Errors<br>
    * <br>
    */
    public final void callbackUnknown(final Throwable javaException) {
    
        //get the log event
        LogEvent logEvent = callbackUnknownEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(callbackUnknownMessage(javaException));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event refreshedConfig
    * to the log policy.<br>
    * <br>
    * @return the log event refreshedConfig
    */
    public final LogEvent refreshedConfigEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("info");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event refreshedConfig<br>
    * <br>
    * <em>Event Type</em>: Information<br>
    * <br>
    * @return the log message refreshedConfig
    */
    public final LogMessage refreshedConfigMessage(final String realm) {
    
        //get the log message
        LogMessage logMessage = getMessage()
    
           //add the explanation
           .setExplanation(getExplanation(new Object() { public String toString() { return (
           "The SGD Kerberos configuration has been refreshed for realm:\n" +
           LogPolicy.toString(realm) + "."); } }))
    
           //add the event type
           .setField("event", "refreshedConfig")
    
           //add the realm
           .setField("realm", realm)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message refreshedConfig if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Information<br>
    * <br>
    */
    public final void refreshedConfig(final String realm) {
    
        //get the log event
        LogEvent logEvent = refreshedConfigEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(refreshedConfigMessage(realm));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event kerberosTimeout
    * to the log policy.<br>
    * <br>
    * @return the log event kerberosTimeout
    */
    public final LogEvent kerberosTimeoutEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("info");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event kerberosTimeout<br>
    * <br>
    * <em>Event Type</em>: Information<br>
    * <br>
    * @return the log message kerberosTimeout
    */
    public final LogMessage kerberosTimeoutMessage(final String user) {
    
        //get the log message
        LogMessage logMessage = getMessage()
    
           //add the explanation
           .setExplanation(getExplanation(new Object() { public String toString() { return (
           "Caught communication timeout exception for user:\n" + LogPolicy.toString(user) + "."); } }))
    
           //add the event type
           .setField("event", "kerberosTimeout")
    
           //add the user
           .setField("user", user)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message kerberosTimeout if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Information<br>
    * <br>
    */
    public final void kerberosTimeout(final String user) {
    
        //get the log event
        LogEvent logEvent = kerberosTimeoutEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(kerberosTimeoutMessage(user));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event refreshConfigFailed
    * to the log policy.<br>
    * <br>
    * @return the log event refreshConfigFailed
    */
    public final LogEvent refreshConfigFailedEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("warningerror");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event refreshConfigFailed<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    * @return the log message refreshConfigFailed
    */
    public final LogMessage refreshConfigFailedMessage(final String realm) {
    
        //get the log message
        LogMessage logMessage = getErrorMessage()
    
           //add the explanation
           .setExplanation(getErrorExplanation(("The SGD Kerberos configuration could not be refreshed for realm:\n" 
                                                + LogPolicy.toString(realm) + "."), "The Kerberos configuration has not been updated.", ("Check your krb5.conf file does not contain unavailable kdc servers.\n"
                                                                                                                                                + "To update the Kerberos configuration use the \"# lorranix cache --flush\n"
                                                                                                                                                + "krb5config\" command.")))
    
           //add the event type
           .setField("event", "refreshConfigFailed")
    
           //add the realm
           .setField("realm", realm)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message refreshConfigFailed if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    */
    public final void refreshConfigFailed(final String realm) {
    
        //get the log event
        LogEvent logEvent = refreshConfigFailedEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(refreshConfigFailedMessage(realm));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event proxyFailedtoAuthenticate
    * to the log policy.<br>
    * <br>
    * @return the log event proxyFailedtoAuthenticate
    */
    public final LogEvent proxyFailedtoAuthenticateEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("warningerror");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event proxyFailedtoAuthenticate<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    * @return the log message proxyFailedtoAuthenticate
    */
    public final LogMessage proxyFailedtoAuthenticateMessage(final String user) {
    
        //get the log message
        LogMessage logMessage = getErrorMessage()
    
           //add the explanation
           .setExplanation(getErrorExplanation(("Failed to authenticate: \n" 
                                                + LogPolicy.toString(user) + 
                                                " \nvia kerberos."), ("The Active Directory login authority and LDAP webtop generation may not \n"
                                                                      + "work if the anonymous user does not have permission to access the user \n"
                                                                      + "data on the LDAP server."), ("Enter a valid LDAP username and password into the SGD passcache. This can \n"
                                                                                                           + "be done from either the Administration Console or the command line using\n"
                                                                                                           + "the \"# lorranix passcache\" command.")))
    
           //add the event type
           .setField("event", "proxyFailedtoAuthenticate")
    
           //add the user
           .setField("user", user)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message proxyFailedtoAuthenticate if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    */
    public final void proxyFailedtoAuthenticate(final String user) {
    
        //get the log event
        LogEvent logEvent = proxyFailedtoAuthenticateEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(proxyFailedtoAuthenticateMessage(user));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event proxyAuthenticationNotSupportedException
    * to the log policy.<br>
    * <br>
    * @return the log event proxyAuthenticationNotSupportedException
    */
    public final LogEvent proxyAuthenticationNotSupportedExceptionEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("warningerror");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event proxyAuthenticationNotSupportedException<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    * @return the log message proxyAuthenticationNotSupportedException
    */
    public final LogMessage proxyAuthenticationNotSupportedExceptionMessage(final String host) {
    
        //get the log message
        LogMessage logMessage = getErrorMessage()
    
           //add the explanation
           .setExplanation(getErrorExplanation(("Failed to authenticate to:\n" 
                                                + LogPolicy.toString(host) + 
                                                ".\n\n"
                                                + "Kerberos authentication is not supported."), ("This host is unable to be used to lookup information from the\n"
                                                                                                + "forest/domain."), ("Configure SGD to use an authentication mechanism that is support by this\n"
                                                                                                                           + "server and all other servers in the forest. Supported authentication\n"
                                                                                                                           + "mechanisms are Kerberos and SSL w/ client certificate.")))
    
           //add the event type
           .setField("event", "proxyAuthenticationNotSupportedException")
    
           //add the host
           .setField("host", host)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message proxyAuthenticationNotSupportedException if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    */
    public final void proxyAuthenticationNotSupportedException(final String host) {
    
        //get the log event
        LogEvent logEvent = proxyAuthenticationNotSupportedExceptionEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(proxyAuthenticationNotSupportedExceptionMessage(host));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event logVerboseError
    * to the log policy.<br>
    * <br>
    * @return the log event logVerboseError
    */
    public final LogEvent logVerboseErrorEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("moreinfo");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event logVerboseError<br>
    * <br>
    * <em>Event Type</em>: Debugging Information<br>
    * <br>
    * @return the log message logVerboseError
    */
    public final LogMessage logVerboseErrorMessage(final String state,
                                                      final Throwable javaException) {
    
        //get the log message
        LogMessage logMessage = getMessage()
    
           //add the explanation
           .setExplanation(getExplanation(new Object() { public String toString() { return (
           "Additional information is available for a Kerberos error/warning.\n\nMessage:\n"
            + LogPolicy.toString(state) + "\n\nStack Trace:\n" + LogPolicy.toString(javaException)); } }))
    
           //add the event type
           .setField("event", "logVerboseError")
    
           //add the state
           .setField("state", state)
    
           //add the java-exception
           .setField("java-exception", javaException)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message logVerboseError if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Debugging Information<br>
    * <br>
    */
    public final void logVerboseError(final String state,
                                      final Throwable javaException) {
    
        //get the log event
        LogEvent logEvent = logVerboseErrorEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(logVerboseErrorMessage(state, javaException));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event renewingTGT
    * to the log policy.<br>
    * <br>
    * @return the log event renewingTGT
    */
    public final LogEvent renewingTGTEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("moreinfo");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event renewingTGT<br>
    * <br>
    * <em>Event Type</em>: Debugging Information<br>
    * <br>
    * @return the log message renewingTGT
    */
    public final LogMessage renewingTGTMessage(final String user,
                                                  final String host) {
    
        //get the log message
        LogMessage logMessage = getMessage()
    
           //add the explanation
           .setExplanation(getExplanation(new Object() { public String toString() { return (
           "Attempting to renew Kerberos TGT for user\n" +
          LogPolicy.toString(user) + "\nin domain/realm\n" + LogPolicy.toString(host)); } }))
    
           //add the event type
           .setField("event", "renewingTGT")
    
           //add the user
           .setField("user", user)
    
           //add the host
           .setField("host", host)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message renewingTGT if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Debugging Information<br>
    * <br>
    */
    public final void renewingTGT(final String user,
                                  final String host) {
    
        //get the log event
        LogEvent logEvent = renewingTGTEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(renewingTGTMessage(user, host));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event renewedTGT
    * to the log policy.<br>
    * <br>
    * @return the log event renewedTGT
    */
    public final LogEvent renewedTGTEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("moreinfo");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event renewedTGT<br>
    * <br>
    * <em>Event Type</em>: Debugging Information<br>
    * <br>
    * @return the log message renewedTGT
    */
    public final LogMessage renewedTGTMessage(final String user,
                                                 final String host) {
    
        //get the log message
        LogMessage logMessage = getMessage()
    
           //add the explanation
           .setExplanation(getExplanation(new Object() { public String toString() { return (
           "Successfully renewed Kerberos TGT for user\n" +
          LogPolicy.toString(user) + "\nin domain/realm\n" + LogPolicy.toString(host)); } }))
    
           //add the event type
           .setField("event", "renewedTGT")
    
           //add the user
           .setField("user", user)
    
           //add the host
           .setField("host", host)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message renewedTGT if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Debugging Information<br>
    * <br>
    */
    public final void renewedTGT(final String user,
                                 final String host) {
    
        //get the log event
        LogEvent logEvent = renewedTGTEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(renewedTGTMessage(user, host));
            
        }
    
    }
    
    

    /**
    * Returns a log event for the event renewingTGTFailed
    * to the log policy.<br>
    * <br>
    * @return the log event renewingTGTFailed
    */
    public final LogEvent renewingTGTFailedEvent() {
    
        //get the log event
        LogEvent logEvent = getLogEvent("warningerror");

        //return the log event
        return logEvent;
    
    }
    
    
    
    /**
    * Creates and returns a log message for<br>
    * <br> the event renewingTGTFailed<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    * @return the log message renewingTGTFailed
    */
    public final LogMessage renewingTGTFailedMessage(final String user,
                                                        final String host,
                                                        final String state) {
    
        //get the log message
        LogMessage logMessage = getErrorMessage()
    
           //add the explanation
           .setExplanation(getErrorExplanation(("Renewal of Kerberos TGT failed for user\n"
                                                + LogPolicy.toString(user) + "\nto domain/realm\n" + LogPolicy.toString(host) + "\n\nReason: " + LogPolicy.toString(state)), ("Active Directory servers in this domain/realm cannot be used to retrieve\n"
                                                                                                                                                                                  + "data from the directory."), "Check your krb5.conf file is valid for your current environment. "))
    
           //add the event type
           .setField("event", "renewingTGTFailed")
    
           //add the user
           .setField("user", user)
    
           //add the host
           .setField("host", host)
    
           //add the state
           .setField("state", state)
    
        ;
    
        //return the message
        return logMessage;
    
    }
    
    
    
    /**
    * Attemps to log the message renewingTGTFailed if the log event is enabled.<br>
    * <br>
    * <em>Event Type</em>: Warnings and Errors<br>
    * <br>
    */
    public final void renewingTGTFailed(final String user,
                                        final String host,
                                        final String state) {
    
        //get the log event
        LogEvent logEvent = renewingTGTFailedEvent();
        
        //if the message can be logged
        if (logEvent.test()) {
        
           //log the message
           logEvent.log(renewingTGTFailedMessage(user, host, state));
            
        }
    
    }
    
    

}

/*
 * Builds and emits the log entries for registering, loading, starting, controlling and shutting
 * down server services, all filed under the "server/services" category handed to the base class.
 * Each entry is a trio of methods. An ...Event method picks the level, "error" or "info". A
 * ...Message method builds the message, its explanation and its structured fields. A void method
 * asks the event through test() whether it is enabled, and only then builds and logs the message.
 * The class holds no instance fields, so every detail of an entry travels in the arguments, and
 * callers share the single instance in POLICY.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * The constructor is private, so POLICY is the only instance and all logging from this category
 * goes through it.
 */
public class ServicesLogPolicy  extends LogPolicy {
    // Singleton instance
    public static final ServicesLogPolicy POLICY = new ServicesLogPolicy();

    /**
     * This name is passed to the base class once, in the constructor, so every event from this
     * policy carries it.
     */
    public static final String CATEGORY = "server/services";

    /**
     * Being private means no outside code can make a second policy; POLICY is built during class
     * initialisation.
     */
    private ServicesLogPolicy() {
        super(CATEGORY);
    }

    // Message : External Launcher cannot be Created
    // Below is an explanation of why this could occur. The explanation is executed to create the message
    // and the message will be included in any logging event at this level
    public final LogEvent externalLauncherCreationFailureEvent() {
        // externalLauncherCreationFailure tests this event, so changing the level here decides
        // whether the message is built at all.
        return getLogEvent("error");
    }
    public final LogMessage externalLauncherCreationFailureMessage(final Throwable java_exception) {
        // Each error message has a three-part explanation: what happened, with the exception
        // rendered by the inherited static toString, then the consequence, then the suggested
        // action. The same Throwable is also attached under "java-exception", so structured
        // consumers need not parse the text.
        return getErrorMessage().setExplanation(
                getErrorExplanation("Failed to create a launcher for JServer external services." +
                            "\nException was: " + toString(java_exception) + ".",
                            "No external services will be launched.",
                            "Check previous error messages for the problem."))
                .setField("event", "externalLauncherCreationFailure")
                .setField("java-exception", java_exception);
    }
    /**
     * The message is built only after test() succeeds, which keeps the concatenation and field
     * setup off the path when error logging is off. Calling a Message method directly skips that
     * check.
     */
    public final void externalLauncherCreationFailure(final Throwable java_exception) {
        final LogEvent event = externalLauncherCreationFailureEvent();
        if(event.test()) {
            event.log(externalLauncherCreationFailureMessage(java_exception));
        }
    }

    // Message : Unable to Register a Service
    // Below is an explanation of why this could occur. The explanation is executed to create the message
    // and the message will be included in any logging event at this level
    public final LogEvent cannotRegisterServiceBeanEvent() {
        return getLogEvent("error");
    }
    /**
     * The bean is rendered into the text and also attached whole under "component"; the empty
     * string literal after it adds nothing to the text.
     */
    public final LogMessage cannotRegisterServiceBeanMessage(final Object bean, final Throwable java_exception) {
        return getErrorMessage().setExplanation(
                getErrorExplanation("Can't register service: " + toString(bean) + "" +
                            "\nException was: "  + toString(java_exception) + ".",
                            "The service will not be launched.",
                            "Check previous error messages for the problem."))
                .setField("event", "cannotRegisterServiceBean")
                .setField("component", bean)
                .setField("java-exception", java_exception);
    }
    public final void cannotRegisterServiceBean(final Object bean, final Throwable java_exception) {
        final LogEvent event = cannotRegisterServiceBeanEvent();
        if(event.test()) {
            event.log(cannotRegisterServiceBeanMessage(bean, java_exception));
        }
    }

    // Message : Cannot Load a Service
    public final LogEvent cannotLoadServiceBeanEvent() {
        return getLogEvent("error");
    }
    /**
     * Unlike the register message, the rendered bean is enclosed in square brackets, and the
     * exception follows on a new line.
     */
    public final LogMessage cannotLoadServiceBeanMessage(final Object bean, final Throwable java_exception) {
        return getErrorMessage().setExplanation(
                getErrorExplanation("Cannot load service: [" + toString(bean) + "]" +
                            "\nException was: " + toString(java_exception) + ".",
                            "The service will not be launched.",
                            "Check previous error messages for the problem."))
                .setField("event", "cannotLoadServiceBean")
                .setField("component", bean)
                .setField("java-exception", java_exception);
    }
    public final void cannotLoadServiceBean(final Object bean, final Throwable java_exception) {
        final LogEvent event = cannotLoadServiceBeanEvent();
        if(event.test()) {
            event.log(cannotLoadServiceBeanMessage(bean, java_exception));
        }
    }

    // Message : Service Failed to Shut Down Cleanly
    public final LogEvent cleanServiceShutdownFailureEvent() {
        return getLogEvent("error");
    }
    /**
     * The consequence text announces a forced shut down; forceServiceShutdownFailure holds the
     * matching message for when that second attempt fails too.
     */
    public final LogMessage cleanServiceShutdownFailureMessage(final Object bean, final Throwable java_exception) {
        return getErrorMessage().setExplanation(
                getErrorExplanation("Failed to shut down the service " + toString(bean) + " cleanly." +
                            "\nException was: " + toString(java_exception) + ".",
                            "Will try again to force shut down of the service.",
                            "Check previous error messages for the problem."))
                .setField("event", "cleanServiceShutdownFailure")
                .setField("component", bean)
                .setField("java-exception", java_exception);
    }
    public final void cleanServiceShutdownFailure(final Object bean, final Throwable java_exception) {
        final LogEvent event = cleanServiceShutdownFailureEvent();
        if(event.test()) {
            event.log(cleanServiceShutdownFailureMessage(bean, java_exception));
        }
    }

    // Message : Service Force Shut Down Failed
    public final LogEvent forceServiceShutdownFailureEvent() {
        return getLogEvent("error");
    }
    /**
     * Its advice differs from the other shut-down entries: the text reports the service in an
     * unknown state and says to restart the server.
     */
    public final LogMessage forceServiceShutdownFailureMessage(final Object bean, final Throwable java_exception) {
        return getErrorMessage().setExplanation(
                getErrorExplanation("Failed to force shut down of the service " + toString(bean) + "." +
                            "\nException was: " + toString(java_exception) + ".",
                            "The service is in an unknown state.",
                            "Check previous error messages and restart the server."))
                .setField("event", "forceServiceShutdownFailure")
                .setField("component", bean)
                .setField("java-exception", java_exception);
    }
    public final void forceServiceShutdownFailure(final Object bean, final Throwable java_exception){
        final LogEvent event = forceServiceShutdownFailureEvent();
        if(event.test()) {
            event.log(forceServiceShutdownFailureMessage(bean, java_exception));
        }
    }

    // Message : Cannot Start Service
    public final LogEvent cannotStartServiceEvent() {
        return getLogEvent("error");
    }
    /**
     * The text says the service will be shut down cleanly; if that then fails,
     * cleanServiceShutdownFailure is the matching entry.
     */
    public final LogMessage cannotStartServiceMessage(final Object bean, final Throwable java_exception) {
        return getErrorMessage().setExplanation(
                getErrorExplanation("Failed to start the service " + toString(bean) + "." +
                            "\nException was: " + toString(java_exception) + ".",
                            "The service could not start properly and will be shut down cleanly.",
                            "Check previous error messages for the problem."))
                .setField("event", "cannotStartService")
                .setField("component", bean)
                .setField("java-exception", java_exception);
    }
    public final void cannotStartService(final Object bean, final Throwable java_exception){
        final LogEvent event = cannotStartServiceEvent();
        if(event.test()) {
            event.log(cannotStartServiceMessage(bean, java_exception));
        }
    }

    // Message : External Helper Listener Exception
    public final LogEvent acceptExceptionEvent() {
        return getLogEvent("error");
    }
    /**
     * This is the error counterpart of repeatedAcceptException. Both render the same opening
     * lines, but this one adds consequence and action paragraphs, and its text tells the reader
     * that later occurrences appear at info level. Nothing in this class counts occurrences, so
     * the caller chooses which of the two methods to call.
     */
    public final LogMessage acceptExceptionMessage(final Throwable java_exception) {
        return getErrorMessage().setExplanation(
                getErrorExplanation("An exception was thrown in the ExternalHelperListener while waiting\n" +
                            "for a connection.\n" +
                            "The exception was: " + toString(java_exception) + ".",
                            "This may mean a service has not been started correctly or this error\n" +
                            "may be completely spurious and has no adverse effects. \n" +
                            "This error will not be logged again, if there are more similar errors\n" +
                            "then they will be logged as information messages not error messages.\n" +
                            "If you wish to log these further messages then you should turn on\n" +
                            "informational logging for this component in the array manager.",
                            "You need to take no action in response to this error unless you notice\n" +
                            "any incorrect behaviour in your Lorranix server. For example, if secure\n" +
                            "connections fail.\n" +
                            "If you do notice incorrect behaviour then contact customer support."))
                .setField("event", "acceptException")
                .setField("java-exception", java_exception);
    }
    public final void acceptException(final Throwable java_exception) {
        final LogEvent event = acceptExceptionEvent();
        if(event.test()) {
            event.log(acceptExceptionMessage(java_exception));
        }
    }

    public final LogEvent headerErrorEvent() {
        return getLogEvent("error");
    }
    /**
     * Unlike the other error messages, the exception is not rendered into the text; it reaches the
     * log only through the "java-exception" field.
     */
    public final LogMessage headerErrorMessage(final Throwable java_exception) {
        return getErrorMessage().setExplanation(
                getErrorExplanation("An exception was thrown in the ExternalHelperListener while reading\n" +
                            "the header from an external service.",
                            "This means that a service has probably not been started correctly.",
                            "A restart of the server may fix this.\n" +
                            "If this problem recurs then turn on information logging for this\n" +
                            "component using the array manager and contact customer support and \n" +
                            "give them the log files generated when this problem occurs."))
                .setField("event", "headerError")
                .setField("java-exception", java_exception);
    }
    public final void headerError(final Throwable java_exception) {
        final LogEvent event = headerErrorEvent();
        if(event.test()) {
            event.log(headerErrorMessage(java_exception));
        }
    }

    // Message : Repeated Exception Logging
    public final LogEvent repeatedAcceptExceptionEvent() {
        // Info level, so these repeats stay silent unless info logging is enabled for the
        // category, while acceptExceptionEvent uses error.
        return getLogEvent("info");
    }
    public final LogMessage repeatedAcceptExceptionMessage(final Throwable java_exception) {
        // Info messages wrap their text in an anonymous Object handed to getExplanation. The
        // concatenation runs only when that object's toString is called, not when the message is
        // built.
        return getMessage().setExplanation(getExplanation(new Object(){
                    // The static toString must be qualified with the class name. Inside the
                    // anonymous class the unqualified name resolves to Object.toString(), which
                    // takes no argument, so the call would not compile. The captured parameter
                    // must be final for the same inner class to read it.
                    public String toString() { return "An exception was thrown in the ExternalHelperListener while waiting\n" +
                            "for a connection.\n" +
                            "The exception was: " + ServicesLogPolicy.toString(java_exception) + "."; }}))
                .setField("event", "repeatedAcceptException")
                .setField("java-exception", java_exception);
    }
    public final void repeatedAcceptException(final Throwable java_exception) {
        final LogEvent event = repeatedAcceptExceptionEvent();
        if(event.test()) {
            event.log(repeatedAcceptExceptionMessage(java_exception));
        }
    }

    public final LogEvent serviceStartedEvent() {
        return getLogEvent("info");
    }
    public final LogMessage serviceStartedMessage(final Object bean) {
        // Same deferred-text pattern: the bean is rendered only when the text is read, and it is
        // attached whole under "component".
        return getMessage().setExplanation(getExplanation(new Object() {
                    public String toString() { return "Started service: " + ServicesLogPolicy.toString(bean) + ""; }}))
                .setField("event", "serviceStarted")
                .setField("component", bean);
    }
    public final void serviceStarted(final Object bean) {
        final LogEvent event = serviceStartedEvent();
        if(event.test()) {
            event.log(serviceStartedMessage(bean));
        }
    }

    public final LogEvent serviceShutdownSuccessEvent() {
        return getLogEvent("info");
    }
    public final LogMessage serviceShutdownSuccessMessage(final Object bean) {
        // This is the shut-down counterpart of serviceStartedMessage, with the same deferred text
        // and "component" field, logged at info level.
        return getMessage().setExplanation(getExplanation(new Object(){
                    public String toString() { return "Shut down service: " + ServicesLogPolicy.toString(bean) + ""; }}))
                .setField("event", "serviceShutdownSuccess")
                .setField("component",bean);
    }
    public final void serviceShutdownSuccess(final Object bean) {
        final LogEvent event = serviceShutdownSuccessEvent();
        if(event.test()) {
            event.log(serviceShutdownSuccessMessage(bean));
        }
    }

    public final LogEvent serviceControlCallAllEvent() {
        return getLogEvent("info");
    }
    /**
     * Logs a control call fanned out to every registered service; the method name is both rendered
     * in the text and stored under "service-method".
     */
    public final LogMessage serviceControlCallAllMessage(final String service_method) {
        return getMessage().setExplanation(getExplanation(new Object(){
                    public String toString() { return "Calling method " + ServicesLogPolicy.toString(service_method) + " on all registered services."; }}))
                .setField("event","serviceControlCallAll")
                .setField("service-method", service_method);
    }
    public final void serviceControlCallAll(final String service_method) {
        final LogEvent event = serviceControlCallAllEvent();
        if(event.test()) {
            event.log(serviceControlCallAllMessage(service_method));
        }
    }

    public final LogEvent serviceControlCallTypeEvent() {
        return getLogEvent("info");
    }
    /**
     * This is the narrower form: the text breaks the line before "of type", and the class name is
     * stored under "java-class" beside the method.
     */
    public final LogMessage serviceControlCallTypeMessage(final String service_method, final String java_class) {
        return getMessage().setExplanation(getExplanation(new Object(){
                    public String toString() { return "Calling method " + ServicesLogPolicy.toString(service_method) + " on all registered services\n" +
                            "of type " + ServicesLogPolicy.toString(java_class) + ".";}}))
                .setField("event", "serviceControlCallType")
                .setField("service-method", service_method)
                .setField("java-class", java_class);
    }
    public final void serviceControlCallType(final String service_method, final String java_class) {
        final LogEvent event = serviceControlCallTypeEvent();
        if(event.test()) {
            event.log(serviceControlCallTypeMessage(service_method, java_class));
        }
    }

    public final LogEvent serviceControlCallEvent() {
        return getLogEvent("info");
    }
    /**
     * This is the single-service form: the service name goes on its own line after the method. It
     * is stored under "service-name", the same key serviceControlCannotFindService uses.
     */
    public final LogMessage serviceControlCallMessage(final String service_method, final String service_name) {
        return getMessage().setExplanation(getExplanation(new Object(){
                    public String toString() { return "Calling method " + ServicesLogPolicy.toString(service_method) + " on registered service\n" + ServicesLogPolicy.toString(service_name) + ".";}}))
                .setField("event", "serviceControlCall")
                .setField("service-method", service_method)
                .setField("service-name",service_name);
    }
    public final void serviceControlCall(final String service_method, final String service_name) {
        final LogEvent event = serviceControlCallEvent();
        if(event.test()) {
            event.log(serviceControlCallMessage(service_method, service_name));
        }
    }

    public final LogEvent serviceControlCannotFindServiceEvent() {
        return getLogEvent("error");
    }
    /**
     * This is the error entry for the single-service control path when the named service is
     * absent; its action line is to restart the server.
     */
    public final LogMessage serviceControlCannotFindServiceMessage(final String service_name) {
        return getErrorMessage().setExplanation(
                getErrorExplanation("Unable to find service " + toString(service_name) + ".",
                            "Cannot perform operation on the service.",
                            "Restart the server."))
                .setField("event", "serviceControlCannotFindService")
                .setField("service-name", service_name);
    }
    public final void serviceControlCannotFindService(final String service_name) {
        final LogEvent event = serviceControlCannotFindServiceEvent();
        if(event.test()) {
            event.log(serviceControlCannotFindServiceMessage(service_name));
        }
    }

}

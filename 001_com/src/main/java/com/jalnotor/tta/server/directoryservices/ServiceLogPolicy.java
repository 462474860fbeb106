/*
 * Builds and emits structured log entries for directory-service work: connecting to the directory
 * server, loading service objects, reacting to configuration changes, and filling or refreshing
 * the groups cache. Each event comes as a trio of methods. One fetches the LogEvent for a fixed
 * level name, one builds the LogMessage, and a void method asks the event whether it is enabled
 * and only then builds and logs the message. Callers reach everything through the single shared
 * instance POLICY, which registers the category "server/directoryservices" with the LogPolicy
 * base. Informational events build their text inside an anonymous object's toString, while error
 * events pass ready-built strings together with an impact line and an action line.
 */
package com.jalnotor.tta.server.directoryservices;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.JServerLogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * The constructor is private, so the static POLICY field holds the only instance. Every method is
 * final, and the class keeps no instance fields of its own, so calls from any thread go through
 * the same policy object.
 */
public class ServiceLogPolicy extends LogPolicy
{
    /**
     * singleton
     */
    public final static ServiceLogPolicy POLICY = new ServiceLogPolicy();

    /**
     * category
     */
    public static final String CATEGORY = "server/directoryservices";

    /**
     * constructor
     */
    private ServiceLogPolicy()
    {
        // CATEGORY is a compile-time constant, so it already holds its value here even though
        // POLICY is declared, and therefore constructed, earlier in the class's static
        // initialisation. Passing it up ties every event fetched through getLogEvent to this
        // category.
        super(CATEGORY);
    }

    /**
     * Both utilLogging events use the "moreinfo" level. Enabling that level for this category
     * therefore also turns on the service added, removed, edited, adding-service and
     * adding-control entries, which use the same level name.
     */
    public final LogEvent utilLoggingEntryEvent()
    {
        // Each call asks the base class for the event by level name; no event object is cached in
        // this class.
        return(getLogEvent("moreinfo"));
    }

    /**
     * Builds the message for an entry that carries a namespace, a level string and free text. The
     * layout is namespace, " : ", level, a thread line, then the free text, so "ldap", "FINE",
     * "bind ok" renders as "ldap : FINE", then "Thread: " plus the thread field, then "bind ok",
     * each on its own line.
     */
    public final LogMessage utilLoggingEntryMessage(final String namespace
              ,final String level
              ,final String external_info) 
    {
        // msg is final so that the anonymous object below can capture it. The explanation reads
        // the "thread" field back from this same message rather than taking it as an argument.
        final JServerLogMessage msg = getMessage();
        // The text is assembled in the anonymous Object's toString, so nothing is concatenated
        // until the explanation is rendered. The thread line shows whatever the message's "thread"
        // field holds at that moment. The setField calls chained after setExplanation record the
        // event name and each argument under hyphenated keys, so entries can be filtered without
        // parsing the text.
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              // Every value goes through the static ServiceLogPolicy.toString helper rather than
              // straight concatenation, so one place decides how each value, including a null one,
              // is printed.
              return(ServiceLogPolicy.toString(namespace)
           + " : " + ServiceLogPolicy.toString(level)
           + "\nThread: " +ServiceLogPolicy.toString(msg.getField("thread"))
           + "\n" +ServiceLogPolicy.toString(external_info));}})
        ).setField("event","utilLoggingEntry")
      .setField("namespace",namespace)
      .setField("level",level)
      .setField("external-info",external_info));
    }

    /**
     * The public entry point. The three strings are turned into a message only when the "moreinfo"
     * event reports itself enabled, so a disabled level costs one test call and no message object.
     */
    public final void utilLoggingEntry(String namespace, String level, 
           String external_info) 
    {
        // The event is fetched fresh on each call through the matching Event method, so the level
        // used for the test is always the one that method names.
        final LogEvent event = utilLoggingEntryEvent();
        // Keeping construction inside this branch means getMessage, the anonymous explanation and
        // every setField are skipped whenever the level is off.
        if(event.test())
        {
            final LogMessage message
                 = utilLoggingEntryMessage(namespace, level, external_info);
            // The message is handed to the same event it was tested against, so its level and the
            // gate that admitted it always agree.
            event.log(message);
        }
    }

    /**
     * Gated the same way as utilLoggingEntry, but the third argument is a Throwable rather than
     * free text. It is rendered after "THROWN:" in the explanation and stored whole under
     * "java-exception".
     */
    public final void utilLoggingThrowing(String namespace, String level, 
            final Throwable java_exception) 
    {
        final LogEvent event = utilLoggingThrowingEvent();
        if(event.test())
        {
            final LogMessage message
                 = utilLoggingThrowingMessage(namespace, level, java_exception);
            event.log(message);
        }
    }

    /**
     * Shares the "moreinfo" level with utilLoggingEntryEvent, so the two cannot be switched on or
     * off separately.
     */
    public final LogEvent utilLoggingThrowingEvent()
    {
        return(getLogEvent("moreinfo"));
    }

    /**
     * Builds the same namespace, level and thread layout as utilLoggingEntryMessage, but the last
     * line is "THROWN: " followed by the exception's string form from the toString helper.
     */
    public final LogMessage utilLoggingThrowingMessage(final String namespace
              ,final String level
              ,final Throwable java_exception) 
    {
        final JServerLogMessage msg = getMessage();
        // As with the entry variant, the exception's string form is computed only when toString is
        // invoked, not when this method runs.
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return(ServiceLogPolicy.toString(namespace)
           + " : " + ServiceLogPolicy.toString(level)
           + "\nThread: " +ServiceLogPolicy.toString(msg.getField("thread"))
           + "\nTHROWN: "
           +ServiceLogPolicy.toString(java_exception));}})
        ).setField("event","utilLoggingThrowing")
      .setField("namespace",namespace)
      .setField("level",level)
      .setField("java-exception",java_exception));
    }

    /**
     * An "info" event with fixed text and no arguments; the message carries only the "event" field
     * set to "connectSucceeded".
     */
    public final void connectSucceeded() 
    {
        final LogEvent event = connectSucceededEvent();
        if(event.test())
        {
            final LogMessage message
                 = connectSucceededMessage();
            event.log(message);
        }
    }

    public final LogEvent connectSucceededEvent()
    {
        return(getLogEvent("info"));
    }

    /**
     * The explanation object ignores msg, so its text is the same constant sentence on every call.
     */
    public final LogMessage connectSucceededMessage() 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("Successfully connected to the directory service "
           + "provider.");}})
        ).setField("event","connectSucceeded"));
    }

    /**
     * Logs a configuration change for one named service at "info". The name appears both in the
     * sentence and under "tfn-name".
     */
    public final void eventProcessed(String tfn_name) 
    {
        final LogEvent event = eventProcessedEvent();
        if(event.test())
        {
            final LogMessage message
                 = eventProcessedMessage(tfn_name);
            event.log(message);
        }
    }

    public final LogEvent eventProcessedEvent()
    {
        return(getLogEvent("info"));
    }

    /**
     * For tfn_name "svc1" the text reads "Processing a configuration change to the service, svc1."
     * with a period right after the name.
     */
    public final LogMessage eventProcessedMessage(final String tfn_name) 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("Processing a configuration change to the service, "
           + ServiceLogPolicy.toString(tfn_name) + ".");}})
        ).setField("event","eventProcessed")
      .setField("tfn-name",tfn_name));
    }

    /**
     * Gated at "info" like eventProcessed; the text says the directory service is being refreshed
     * because of a change to the named service.
     */
    public final void directoryServiceRefresh(String tfn_name) 
    {
        final LogEvent event = directoryServiceRefreshEvent();
        if(event.test())
        {
            final LogMessage message
                 = directoryServiceRefreshMessage(tfn_name);
            event.log(message);
        }
    }

    public final LogEvent directoryServiceRefreshEvent()
    {
        return(getLogEvent("info"));
    }

    /**
     * The sentence breaks after "service," so the name starts a new line and ends with a period
     * and a trailing space.
     */
    public final LogMessage directoryServiceRefreshMessage(final String tfn_name) 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("Refreshing the directory service due to a change "
           + "to the service,\n" + ServiceLogPolicy.toString(tfn_name) + ". ");}})
        ).setField("event","directoryServiceRefresh")
      .setField("tfn-name",tfn_name));
    }

    /**
     * Named-service variant of inactiveEvent. The text names the service and states that its
     * change will not reach the directory service.
     */
    public final void inactiveServiceEvent(String tfn_name) 
    {
        final LogEvent event = inactiveServiceEventEvent();
        if(event.test())
        {
            final LogMessage message
                 = inactiveServiceEventMessage(tfn_name);
            event.log(message);
        }
    }

    public final LogEvent inactiveServiceEventEvent()
    {
        return(getLogEvent("info"));
    }

    /**
     * For "svc1" the text reads "The service, svc1, is inactive and the configuration change",
     * then the rest of the sentence on a second line.
     */
    public final LogMessage inactiveServiceEventMessage(final String tfn_name) 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("The service, " + ServiceLogPolicy.toString(tfn_name)
           + ", is inactive and the configuration change\nwill not trigger "
           + "a change in the directory service.");}})
        ).setField("event","inactiveServiceEvent")
      .setField("tfn-name",tfn_name));
    }

    /**
     * Unnamed counterpart of inactiveServiceEvent. It records only the event name, so the log does
     * not say which service changed.
     */
    public final void inactiveEvent() 
    {
        final LogEvent event = inactiveEventEvent();
        if(event.test())
        {
            final LogMessage message
                 = inactiveEventMessage();
            event.log(message);
        }
    }

    public final LogEvent inactiveEventEvent()
    {
        return(getLogEvent("info"));
    }

    public final LogMessage inactiveEventMessage() 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("The configuration change will not trigger a change "
           + "in the directory\nservice.");}})
        ).setField("event","inactiveEvent"));
    }

    /**
     * Marks the start of handling a password-cache change. No service is passed, so the message
     * records only its event name.
     */
    public final void passcacheChangeEvent() 
    {
        final LogEvent event = passcacheChangeEventEvent();
        if(event.test())
        {
            final LogMessage message
                 = passcacheChangeEventMessage();
            event.log(message);
        }
    }

    public final LogEvent passcacheChangeEventEvent()
    {
        return(getLogEvent("info"));
    }

    public final LogMessage passcacheChangeEventMessage() 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("Processing a password cache change event for a "
           + "service.");}})
        ).setField("event","passcacheChangeEvent"));
    }

    /**
     * The name is stored under "tfn-name", but the explanation text does not contain it. Readers
     * who need the service must read the field, not the sentence.
     */
    public final void serviceUnavailable(String tfn_name) 
    {
        final LogEvent event = serviceUnavailableEvent();
        if(event.test())
        {
            final LogMessage message
                 = serviceUnavailableMessage(tfn_name);
            event.log(message);
        }
    }

    public final LogEvent serviceUnavailableEvent()
    {
        return(getLogEvent("info"));
    }

    /**
     * The text is a fixed sentence split over two lines; tfn_name is used only in the setField
     * call.
     */
    public final LogMessage serviceUnavailableMessage(final String tfn_name) 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("The modified service is not correctly configured and "
           + "the modification\nwill not trigger a change in the directory "
           + "service. ");}})
        ).setField("event","serviceUnavailable")
      .setField("tfn-name",tfn_name));
    }

    /**
     * Fixed "info" entry stating that no directory services exist; it takes no arguments.
     */
    public final void noServiceAvailable() 
    {
        final LogEvent event = noServiceAvailableEvent();
        if(event.test())
        {
            final LogMessage message
                 = noServiceAvailableMessage();
            event.log(message);
        }
    }

    public final LogEvent noServiceAvailableEvent()
    {
        return(getLogEvent("info"));
    }

    public final LogMessage noServiceAvailableMessage() 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("There are no directory services available.");}})
        ).setField("event","noServiceAvailable"));
    }

    /**
     * Fixed "info" entry stating that no login authorities are available, so configured service
     * objects go unused.
     */
    public final void noActiveTypes() 
    {
        final LogEvent event = noActiveTypesEvent();
        if(event.test())
        {
            final LogMessage message
                 = noActiveTypesMessage();
            event.log(message);
        }
    }

    public final LogEvent noActiveTypesEvent()
    {
        return(getLogEvent("info"));
    }

    public final LogMessage noActiveTypesMessage() 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("No login authorities are available. \nThe configured "
           + "service objects will not be used.");}})
        ).setField("event","noActiveTypes"));
    }

    /**
     * Boxes the primitive with Integer.valueOf and delegates, so the int and Integer forms share
     * one gate and one builder.
     */
    public final void populateSucceeded(int number_of_entries) 
    {
        populateSucceeded(Integer.valueOf(number_of_entries));
    }

    /**
     * The Integer overload holds the actual gate. number_of_entries is passed through unchanged
     * into the message and its field.
     */
    public final void populateSucceeded(Integer number_of_entries) 
    {
        final LogEvent event = populateSucceededEvent();
        if(event.test())
        {
            final LogMessage message
                 = populateSucceededMessage(number_of_entries);
            event.log(message);
        }
    }

    public final LogEvent populateSucceededEvent()
    {
        return(getLogEvent("info"));
    }

    /**
     * For 42 the text reads "Successfully populated the groups cache with 42 groups.", and
     * "number-of-entries" holds the Integer object rather than a string.
     */
    public final LogMessage populateSucceededMessage(final Integer number_of_entries) 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("Successfully populated the groups cache with "
           + ServiceLogPolicy.toString(number_of_entries) + " groups.");}})
        ).setField("event","populateSucceeded")
      .setField("number-of-entries",number_of_entries));
    }

    /**
     * Builder-level int overload that boxes and delegates, mirroring the int overload of
     * populateSucceeded.
     */
    public final LogMessage populateSucceededMessage(int number_of_entries) 
    {
        return(populateSucceededMessage(Integer.valueOf(number_of_entries)));
    }

    /**
     * Success counterpart of refreshFailed, with fixed text and only the event name as a field.
     */
    public final void refreshSucceeded() 
    {
        final LogEvent event = refreshSucceededEvent();
        if(event.test())
        {
            final LogMessage message
                 = refreshSucceededMessage();
            event.log(message);
        }
    }

    public final LogEvent refreshSucceededEvent()
    {
        return(getLogEvent("info"));
    }

    public final LogMessage refreshSucceededMessage() 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("Successfully refreshed the groups cache.");}})
        ).setField("event","refreshSucceeded"));
    }

    /**
     * Logged at "info", not "error": the text itself says that missing credentials are acceptable
     * when the service needs no authentication.
     */
    public final void noCredentials(String tfn_name) 
    {
        final LogEvent event = noCredentialsEvent();
        if(event.test())
        {
            final LogMessage message
                 = noCredentialsMessage(tfn_name);
            event.log(message);
        }
    }

    public final LogEvent noCredentialsEvent()
    {
        return(getLogEvent("info"));
    }

    /**
     * For "svc1" the text is "No credentials for the service, svc1." followed on the next line by
     * the note that this is a valid state.
     */
    public final LogMessage noCredentialsMessage(final String tfn_name) 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("No credentials for the service, "
           + ServiceLogPolicy.toString(tfn_name) + ".\nThis is a valid state "
           + "if the service does not require authentication.");}})
        ).setField("event","noCredentials")
      .setField("tfn-name",tfn_name));
    }

    /**
     * Uses "moreinfo" rather than "info", so removals only appear when the more detailed level is
     * enabled for this category.
     */
    public final void serviceRemoved(String tfn_name) 
    {
        final LogEvent event = serviceRemovedEvent();
        if(event.test())
        {
            final LogMessage message
                 = serviceRemovedMessage(tfn_name);
            event.log(message);
        }
    }

    public final LogEvent serviceRemovedEvent()
    {
        return(getLogEvent("moreinfo"));
    }

    /**
     * Shares the "The service, <name>, has been ..." pattern with serviceAddedMessage and
     * serviceEditedMessage; only the final verb differs.
     */
    public final LogMessage serviceRemovedMessage(final String tfn_name) 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("The service, " + ServiceLogPolicy.toString(tfn_name)
           + ", has been removed.");}})
        ).setField("event","serviceRemoved")
      .setField("tfn-name",tfn_name));
    }

    /**
     * Same "moreinfo" gate and name field as serviceRemoved, with the text ending "has been
     * added."
     */
    public final void serviceAdded(String tfn_name) 
    {
        final LogEvent event = serviceAddedEvent();
        if(event.test())
        {
            final LogMessage message
                 = serviceAddedMessage(tfn_name);
            event.log(message);
        }
    }

    public final LogEvent serviceAddedEvent()
    {
        return(getLogEvent("moreinfo"));
    }

    public final LogMessage serviceAddedMessage(final String tfn_name) 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("The service, " + ServiceLogPolicy.toString(tfn_name)
           + ", has been added.");}})
        ).setField("event","serviceAdded")
      .setField("tfn-name",tfn_name));
    }

    /**
     * Same "moreinfo" gate and name field as serviceRemoved, with the text ending "has been
     * modified."
     */
    public final void serviceEdited(String tfn_name) 
    {
        final LogEvent event = serviceEditedEvent();
        if(event.test())
        {
            final LogMessage message
                 = serviceEditedMessage(tfn_name);
            event.log(message);
        }
    }

    public final LogEvent serviceEditedEvent()
    {
        return(getLogEvent("moreinfo"));
    }

    public final LogMessage serviceEditedMessage(final String tfn_name) 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("The service, " + ServiceLogPolicy.toString(tfn_name)
           + ", has been modified.");}})
        ).setField("event","serviceEdited")
      .setField("tfn-name",tfn_name));
    }

    /**
     * Marks the start of adding controls for a service; addingServiceControl then logs the
     * individual items with the same name.
     */
    public final void addingService(String tfn_name) 
    {
        final LogEvent event = addingServiceEvent();
        if(event.test())
        {
            final LogMessage message
                 = addingServiceMessage(tfn_name);
            event.log(message);
        }
    }

    public final LogEvent addingServiceEvent()
    {
        return(getLogEvent("moreinfo"));
    }

    /**
     * For "svc1" the text reads "Adding controls for the service, svc1. " with a trailing space.
     */
    public final LogMessage addingServiceMessage(final String tfn_name) 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("Adding controls for the service, "
           + ServiceLogPolicy.toString(tfn_name) + ". ");}})
        ).setField("event","addingService")
      .setField("tfn-name",tfn_name));
    }

    /**
     * Records one item added to a named service; both the name and the free text become fields as
     * well as part of the sentence.
     */
    public final void addingServiceControl(String tfn_name, String external_info) 
    {
        final LogEvent event = addingServiceControlEvent();
        if(event.test())
        {
            final LogMessage message
                 = addingServiceControlMessage(tfn_name, external_info);
            event.log(message);
        }
    }

    public final LogEvent addingServiceControlEvent()
    {
        return(getLogEvent("moreinfo"));
    }

    /**
     * For "svc1" and "uid" the text reads "Adding to svc1 : uid " with a trailing space. The text
     * is stored under "external-info", matching the key used by the other free-text events.
     */
    public final LogMessage addingServiceControlMessage(final String tfn_name
              ,final String external_info) 
    {
        final JServerLogMessage msg = getMessage();
        return(msg.setExplanation(getExplanation(new Object(){
           public String toString(){
              return("Adding to " + ServiceLogPolicy.toString(tfn_name)
           + " : " + ServiceLogPolicy.toString(external_info) + " ");}})
        ).setField("event","addingServiceControl")
      .setField("tfn-name",tfn_name)
      .setField("external-info",external_info));
    }

    /**
     * The first "error" event. Error events from here on use getErrorMessage and
     * getErrorExplanation instead of getMessage and getExplanation.
     */
    public final void initialiseError(final Throwable java_exception) 
    {
        final LogEvent event = initialiseErrorEvent();
        if(event.test())
        {
            final LogMessage message
                 = initialiseErrorMessage(java_exception);
            event.log(message);
        }
    }

    public final LogEvent initialiseErrorEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * getErrorExplanation takes three strings: what happened, its consequence, and the suggested
     * action. They are concatenated here, before the call, so the exception's string form is built
     * eagerly whenever this builder runs.
     */
    public final LogMessage initialiseErrorMessage(final Throwable java_exception) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Error initialising the directory "
           + "service provider.\n"
           + ServiceLogPolicy.toString(java_exception) + "  ",
            "LDAP and AD operations will fail.", 
            "Check for configuration details for LDAP and AD.")
        ).setField("event","initialiseError")
      .setField("java-exception",java_exception));
    }

    /**
     * Pairs the user whose credentials could not be created with the exception; both are recorded
     * as fields as well as in the text.
     */
    public final void credentialError(String user, final Throwable java_exception) 
    {
        final LogEvent event = credentialErrorEvent();
        if(event.test())
        {
            final LogMessage message
                 = credentialErrorMessage(user, java_exception);
            event.log(message);
        }
    }

    public final LogEvent credentialErrorEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * The user goes under "user" and the Throwable under "java-exception". The text places the
     * exception's string form on the line after the user.
     */
    public final LogMessage credentialErrorMessage(final String user
              ,final Throwable java_exception) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Unable to create credentials for "
           + ServiceLogPolicy.toString(user) 
           + ".\n" + ServiceLogPolicy.toString(java_exception),
            "The login attempt will fail.", 
            "Report the problem to Support.")
        ).setField("event","credentialError")
      .setField("user",user)
      .setField("java-exception",java_exception));
    }

    /**
     * "error" entry for an object that was expected to be unique. Its name is both embedded in the
     * text and kept under "tfn-name".
     */
    public final void objectNotUnique(String tfn_name) 
    {
        final LogEvent event = objectNotUniqueEvent();
        if(event.test())
        {
            final LogMessage message
                 = objectNotUniqueMessage(tfn_name);
            event.log(message);
        }
    }

    public final LogEvent objectNotUniqueEvent()
    {
        return(getLogEvent("error"));
    }

    public final LogMessage objectNotUniqueMessage(final String tfn_name) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("The given object, "
           + ServiceLogPolicy.toString(tfn_name) + ", is not unique, .",
            "The object attributes will not be returned.", 
            "Check the configuration of the LDAP/AD server. ")
        ).setField("event","objectNotUnique")
      .setField("tfn-name",tfn_name));
    }

    /**
     * "error" entry naming an attribute that an operation needed. The name is stored under
     * "attribute-name" rather than "tfn-name".
     */
    public final void missingAttribute(String attribute_name) 
    {
        final LogEvent event = missingAttributeEvent();
        if(event.test())
        {
            final LogMessage message
                 = missingAttributeMessage(attribute_name);
            event.log(message);
        }
    }

    public final LogEvent missingAttributeEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * For "mail" the text reads "The expected attribute, mail, is missing.", with the impact that
     * the requested operation will fail.
     */
    public final LogMessage missingAttributeMessage(final String attribute_name) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("The expected attribute, "
           + ServiceLogPolicy.toString(attribute_name)
           + ", is missing.",
            "The requested operation will fail.", 
            "Check the configuration of the LDAP/AD server.")
        ).setField("event","missingAttribute")
      .setField("attribute-name",attribute_name));
    }

    /**
     * Takes free text describing the connection attempt plus the exception; both land in the text
     * on separate lines and as separate fields.
     */
    public final void connectFailed(String external_info, 
            final Throwable java_exception) 
    {
        final LogEvent event = connectFailedEvent();
        if(event.test())
        {
            final LogMessage message
                 = connectFailedMessage(external_info, java_exception);
            event.log(message);
        }
    }

    public final LogEvent connectFailedEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * Text layout: a fixed first line, then external_info, then the exception's string form, each
     * after a line break.
     */
    public final LogMessage connectFailedMessage(final String external_info
              ,final Throwable java_exception) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Unable to connect to the directory "
           + "server.\n"
           + ServiceLogPolicy.toString(external_info)
           + "\n" + ServiceLogPolicy.toString(java_exception),
            "LDAP/AD operations will fail.", 
            "Check the configuration of the LDAP/AD server.")
        ).setField("event","connectFailed")
      .setField("external-info",external_info)
      .setField("java-exception",java_exception));
    }

    /**
     * Boxes the exit code with Integer.valueOf so the int and Integer calls share the Integer gate
     * below.
     */
    public final void connectFailedWithCode(int exit_code) 
    {
        connectFailedWithCode(Integer.valueOf(exit_code));
    }

    public final void connectFailedWithCode(Integer exit_code) 
    {
        final LogEvent event = connectFailedWithCodeEvent();
        if(event.test())
        {
            final LogMessage message
                 = connectFailedWithCodeMessage(exit_code);
            event.log(message);
        }
    }

    public final LogEvent connectFailedWithCodeEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * For 49 the text ends "Error code : 49 ". The value is stored under
     * "external-prog-exit-code", not "exit-code", so filters must use that key.
     */
    public final LogMessage connectFailedWithCodeMessage(final Integer exit_code) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Error reported on connection to "
           + "the directory server.\nError code : "
           + ServiceLogPolicy.toString(exit_code) + " ",
            "LDAP/AD operations will fail.", 
            "Check the configuration of the LDAP/AD server.")
        ).setField("event","connectFailedWithCode")
      .setField("external-prog-exit-code",exit_code));
    }

    /**
     * Builder-level int overload that boxes and delegates to the Integer builder.
     */
    public final LogMessage connectFailedWithCodeMessage(int exit_code) 
    {
        return(connectFailedWithCodeMessage(Integer.valueOf(exit_code)));
    }

    /**
     * "error" entry for a failure while authenticating a user. Only the exception is passed, so
     * the user is not recorded here, unlike in credentialError.
     */
    public final void authenticationError(final Throwable java_exception) 
    {
        final LogEvent event = authenticationErrorEvent();
        if(event.test())
        {
            final LogMessage message
                 = authenticationErrorMessage(java_exception);
            event.log(message);
        }
    }

    public final LogEvent authenticationErrorEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * The impact line states that the authentication will fail; the exception's string form
     * follows the first line of the text.
     */
    public final LogMessage authenticationErrorMessage(final Throwable java_exception) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Error whilst authenticating "
           + "a user.\n" + ServiceLogPolicy.toString(java_exception),
            "The authentication will fail.", 
            "Check the configuration of the LDAP/AD server.")
        ).setField("event","authenticationError")
      .setField("java-exception",java_exception));
    }

    /**
     * Despite its name, the text describes an error during reset of the directory services; only
     * free text is recorded, with no exception.
     */
    public final void disconnectFailed(String external_info) 
    {
        final LogEvent event = disconnectFailedEvent();
        if(event.test())
        {
            final LogMessage message
                 = disconnectFailedMessage(external_info);
            event.log(message);
        }
    }

    public final LogEvent disconnectFailedEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * The impact line says the directory service library may be misconfigured and the action
     * points to the error log.
     */
    public final LogMessage disconnectFailedMessage(final String external_info) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Error during reset of the directory "
           + "services.\n" + ServiceLogPolicy.toString(external_info),
            "The directory service library may not be correctly configured.", 
            "Check the error log for more details.")
        ).setField("event","disconnectFailed")
      .setField("external-info",external_info));
    }

    /**
     * Records which lookup failed under "tfn-name" together with the exception that caused it.
     */
    public final void lookupFailed(String tfn_name, final Throwable java_exception) 
    {
        final LogEvent event = lookupFailedEvent();
        if(event.test())
        {
            final LogMessage message
                 = lookupFailedMessage(tfn_name, java_exception);
            event.log(message);
        }
    }

    public final LogEvent lookupFailedEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * For "cn=admins" the text reads "The lookup of cn=admins failed.", then the exception on the
     * next line; the impact says the returned data is invalid.
     */
    public final LogMessage lookupFailedMessage(final String tfn_name
              ,final Throwable java_exception) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("The lookup of "
           + ServiceLogPolicy.toString(tfn_name) 
           + " failed.\n" + ServiceLogPolicy.toString(java_exception),
            "The data returned is invalid.", 
            "Check the configuration of the LDAP/AD server.")
        ).setField("event","lookupFailed")
      .setField("tfn-name",tfn_name)
      .setField("java-exception",java_exception));
    }

    /**
     * "error" entry with free text only; the impact warns that the cache may still hold entries.
     */
    public final void flushFailed(String external_info) 
    {
        final LogEvent event = flushFailedEvent();
        if(event.test())
        {
            final LogMessage message
                 = flushFailedMessage(external_info);
            event.log(message);
        }
    }

    public final LogEvent flushFailedEvent()
    {
        return(getLogEvent("error"));
    }

    public final LogMessage flushFailedMessage(final String external_info) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Failed to flush the requested "
           + "cache: \n" + ServiceLogPolicy.toString(external_info),
            "The cache may still contain entries.", 
            "Contact support.")
        ).setField("event","flushFailed")
      .setField("external-info",external_info));
    }

    /**
     * Failure counterpart of populateSucceeded. It carries a text detail rather than an entry
     * count.
     */
    public final void populateFailed(String external_info) 
    {
        final LogEvent event = populateFailedEvent();
        if(event.test())
        {
            final LogMessage message
                 = populateFailedMessage(external_info);
            event.log(message);
        }
    }

    public final LogEvent populateFailedEvent()
    {
        return(getLogEvent("error"));
    }

    public final LogMessage populateFailedMessage(final String external_info) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Failed to populate the groups "
           + "cache:\n" + ServiceLogPolicy.toString(external_info),
            "The groups cache may not be fully populated.", 
            "Check the error for more details.")
        ).setField("event","populateFailed")
      .setField("external-info",external_info));
    }

    /**
     * Failure counterpart of refreshSucceeded, with the same shape as populateFailed.
     */
    public final void refreshFailed(String external_info) 
    {
        final LogEvent event = refreshFailedEvent();
        if(event.test())
        {
            final LogMessage message
                 = refreshFailedMessage(external_info);
            event.log(message);
        }
    }

    public final LogEvent refreshFailedEvent()
    {
        return(getLogEvent("error"));
    }

    public final LogMessage refreshFailedMessage(final String external_info) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Failed to refresh the groups "
           + "cache:\n" + ServiceLogPolicy.toString(external_info),
            "The groups cache has not been fully refreshed.", 
            "Check the error for more details.")
        ).setField("event","refreshFailed")
      .setField("external-info",external_info));
    }

    /**
     * Gated at "error" like the others, but the builder keeps the exception out of the text.
     */
    public final void readServiceObjectsFailed(final Throwable java_exception) 
    {
        final LogEvent event = readServiceObjectsFailedEvent();
        if(event.test())
        {
            final LogMessage message
                 = readServiceObjectsFailedMessage(java_exception);
            event.log(message);
        }
    }

    public final LogEvent readServiceObjectsFailedEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * Unlike the other exception builders, the Throwable appears only under "java-exception"; the
     * explanation strings are all fixed, so the cause is visible only through the field.
     */
    public final LogMessage readServiceObjectsFailedMessage(final Throwable java_exception) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("There was a problem initialising "
           + "the service objects.",
            "Some services may not be available.", 
            "Check the error reported and the configuration "
           + "\nof the LDAP/AD server.")
        ).setField("event","readServiceObjectsFailed")
      .setField("java-exception",java_exception));
    }

    /**
     * Records both the service and the URL that could not be parsed, each under its own field.
     */
    public final void badUrl(String tfn_name, String url) 
    {
        final LogEvent event = badUrlEvent();
        if(event.test())
        {
            final LogMessage message
                 = badUrlMessage(tfn_name, url);
            event.log(message);
        }
    }

    public final LogEvent badUrlEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * The text lists the URL before the service. For "svc1" and "ldap:/x" it reads "Unable to
     * parse the url, ldap:/x, for the service svc1. ".
     */
    public final LogMessage badUrlMessage(final String tfn_name
              ,final String url) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Unable to parse the url, "
           + ServiceLogPolicy.toString(url) 
           + ", for the service "
           + ServiceLogPolicy.toString(tfn_name) + ". ",
            "The service will not be available.", 
            "Check the configuration of the service object.")
        ).setField("event","badUrl")
      .setField("tfn-name",tfn_name)
      .setField("url",url));
    }

    /**
     * The single argument is used as the resource file's name in the text, while it is stored
     * under the same "tfn-name" key used for service names.
     */
    public final void missingResource(String tfn_name) 
    {
        final LogEvent event = missingResourceEvent();
        if(event.test())
        {
            final LogMessage message
                 = missingResourceMessage(tfn_name);
            event.log(message);
        }
    }

    public final LogEvent missingResourceEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * The impact line says the service object attributes did not load correctly; the action line
     * points at the directory-services configuration.
     */
    public final LogMessage missingResourceMessage(final String tfn_name) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("The resource file, "
           + ServiceLogPolicy.toString(tfn_name) 
           + " is missing.",
            "The attributes for the service objects have not loaded "
           + "correctly. ", 
            "The configuration of directory services may be incorrect.")
        ).setField("event","missingResource")
      .setField("tfn-name",tfn_name));
    }

    /**
     * "error" entry for an exception raised while loading the service object mapping resources. It
     * is the exception-based companion to missingResource.
     */
    public final void errorLoadingResource(final Throwable java_exception) 
    {
        final LogEvent event = errorLoadingResourceEvent();
        if(event.test())
        {
            final LogMessage message
                 = errorLoadingResourceMessage(java_exception);
            event.log(message);
        }
    }

    public final LogEvent errorLoadingResourceEvent()
    {
        return(getLogEvent("error"));
    }

    public final LogMessage errorLoadingResourceMessage(final Throwable java_exception) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Error loading service object "
           + "mapping resources.\n" + ServiceLogPolicy.toString(java_exception),
            "The service object data may be incorrect.", 
            "Check the details of the exception for more "
           + "information.")
        ).setField("event","errorLoadingResource")
      .setField("java-exception",java_exception));
    }

    /**
     * "error" entry for an exception raised while releasing a read lock; the exception is both in
     * the text and under "java-exception".
     */
    public final void failedUnlock(final Throwable java_exception) 
    {
        final LogEvent event = failedUnlockEvent();
        if(event.test())
        {
            final LogMessage message
                 = failedUnlockMessage(java_exception);
            event.log(message);
        }
    }

    public final LogEvent failedUnlockEvent()
    {
        return(getLogEvent("error"));
    }

    /**
     * The impact line warns that the directory-services configuration may be wrong, and the action
     * line asks to contact support.
     */
    public final LogMessage failedUnlockMessage(final Throwable java_exception) 
    {
        return(getErrorMessage().setExplanation(
                    getErrorExplanation("Error unlocking a read lock.\n"
           + ServiceLogPolicy.toString(java_exception),
            "The configuration of directory services may be incorrect.", 
            "Contact support.")
        ).setField("event","failedUnlock")
      .setField("java-exception",java_exception));
    }
}

/*
 * Defines the log events for the server/config category and exposes them through one shared
 * instance, POLICY, since the constructor is private. Each event has three methods: a ...Event
 * method picks the LogEvent by level name, and a ...Message method builds the message with an
 * explanation and named fields. A method named after the event tests the LogEvent and logs the
 * message only when the test passes, so no message is built for an event that fails the test.
 * Informational events use getMessage with getExplanation, while failures use getErrorMessage with
 * getErrorExplanation, which takes a description, a consequence and a suggested action.
 */
package com.jalnotor.tta.common.config;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.JServerLogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.io.File;

import javax.naming.Binding;

/**
 * ConfigLogPolicy
 *  Policy class for the server/config log messages
 */

public class ConfigLogPolicy extends LogPolicy {
    /**
     * Created during static initialisation, before the line that declares CATEGORY. The
     * constructor still gets the right value because a final String initialised with a literal is
     * a compile-time constant and is inlined, not read at run time.
     */
    public static final ConfigLogPolicy POLICY = new ConfigLogPolicy();

    private ConfigLogPolicy() {
	super(CATEGORY);
    }

    public static final String CATEGORY = "server/config";
    /**
     * Used when the JNDI event source reports an exception rather than a change, so the message
     * carries only the event name field.
     */
    public final LogEvent namingExceptionEventEvent() {
	return getLogEvent("info");
    }
    public final LogMessage namingExceptionEventMessage() {
	// The explanation is passed as an object whose toString builds the text, so the text is
	// composed when toString is called, not when this method runs.
	return getMessage().setExplanation(getExplanation(new Object() {
		public String toString() {
		    return "A JNDI naming exception event has occurred.\nThe config will be reloaded.";
		}
	    })).setField("event","namingExceptionEvent");
    }
    public final void namingExceptionEvent() {
	LogEvent event = namingExceptionEventEvent();
	if (event.test()) {
	    event.log(namingExceptionEventMessage());
	}
    }
    public final LogEvent namingEventEvent() {
	return getLogEvent("info");
    }
    /**
     * The old and new bindings are stored together as one two-element array under jndi-binding,
     * old first. Either element may be null.
     */
    public final LogMessage namingEventMessage(final String jndi_event_type,final Binding jndi_binding__old,final Binding jndi_binding__new,final Object jndi_change_info) {
	return getMessage().setExplanation(getExplanation(new Object() {
		public String toString() {
		    return "A JNDI naming event of type "+LogPolicy.toString(jndi_event_type)+" has occurred.\nThe config will be reloaded.\nThe change info is "+LogPolicy.toString(jndi_change_info)+".\nOld binding: "+LogPolicy.toString(jndi_binding__old)+".\nNew binding: "+LogPolicy.toString(jndi_binding__new)+".";
		}
	    })).setField("event","namingEvent").setField("jndi-event-type",jndi_event_type).setField("jndi-binding",new Binding[] { jndi_binding__old, jndi_binding__new }).setField("jndi-change-info",jndi_change_info);
    }
    public final void namingEvent(String jndi_event_type,Binding jndi_binding__old,Binding jndi_binding__new,Object jndi_change_info) {
	LogEvent event = namingEventEvent();
	if (event.test()) {
	    event.log(namingEventMessage(jndi_event_type,jndi_binding__old,jndi_binding__new,jndi_change_info));
	}
    }
    public final LogEvent attributeNotInSchemaEvent() {
	// This is the only event in this policy at the warningerror level. The other failures use
	// error and the notices use info.
	return getLogEvent("warningerror");
    }
    /**
     * Unlike the informational messages, this explanation text is concatenated each time the
     * message is built.
     */
    public final LogMessage attributeNotInSchemaMessage(final String attributeName,final File file) {
	return getErrorMessage().setExplanation(getErrorExplanation("Attribute \""+toString(attributeName)+"\" in file \n"+toString(file)+"\nis not a valid attribute name.","The attribute and its value will be ignored.","Correct the error in the file and restart Secure Global Desktop.")).setField("event","attributeNotInSchema").setField("attribute-name",attributeName).setField("file",file);
    }
    public final void attributeNotInSchema(String attributeName,File file) {
	LogEvent event = attributeNotInSchemaEvent();
	if (event.test()) {
	    event.log(attributeNotInSchemaMessage(attributeName,file));
	}
    }
    public final LogMessage attributeNotInSchemaMessage(String attributeName,String file) {
	return attributeNotInSchemaMessage(attributeName,new File(file));
    }
    /**
     * Convenience overload for callers holding a path string. new File throws NullPointerException
     * for a null path, and this happens before the event is tested.
     */
    public final void attributeNotInSchema(String attributeName,String file) {
	attributeNotInSchema(attributeName,new File(file));
    }
    public final LogEvent configCorruptEvent() {
	return getLogEvent("error");
    }
    public final LogMessage configCorruptMessage() {
	return getErrorMessage().setExplanation(getErrorExplanation("The server configuration has been corrupted and can't be repaired.","The server can't start.","Reinstall Secure Global Desktop.")).setField("event","configCorrupt");
    }
    public final void configCorrupt() {
	LogEvent event = configCorruptEvent();
	if (event.test()) {
	    event.log(configCorruptMessage());
	}
    }
    public final LogEvent hostObjectMissingEvent() {
	return getLogEvent("error");
    }
    public final LogMessage hostObjectMissingMessage() {
	// The host named in the explanation comes from the localhost field of the message just
	// obtained, not from a parameter.
	JServerLogMessage jlogmessage = getErrorMessage();

	return jlogmessage
	    .setExplanation(getErrorExplanation("Couldn't find the host object for "+toString(jlogmessage.getField("localhost"))+".","The server configuration has been corrupted and the server\nmay not start.","Secure Global Desktop will attempt to recreate the missing information.\nIf this fails, you must reinstall Secure Global Desktop."))
	    .setField("event","hostObjectMissing");
    }
    public final void hostObjectMissing() {
	LogEvent event = hostObjectMissingEvent();
	if (event.test()) {
	    event.log(hostObjectMissingMessage());
	}
    }
    public final LogEvent networkServiceCreatedEvent() {
	return getLogEvent("info");
    }
    public final LogMessage networkServiceCreatedMessage(final String service_name) {
	return getMessage().setExplanation(getExplanation(new Object() {
		public String toString() {
		    // Only service_name is captured. It is also stored as the service-name field, so log
		    // readers can match created and added services by that field.
		    return "Creating the network service \\\""+LogPolicy.toString(service_name)+"\\\".";
		}
	    })).setField("event","networkServiceCreated").setField("service-name",service_name);
    }
    public final void networkServiceCreated(String service_name) {
	LogEvent event = networkServiceCreatedEvent();
	if (event.test()) {
	    event.log(networkServiceCreatedMessage(service_name));
	}
    }
    public final LogEvent networkServiceAddEvent() {
	return getLogEvent("info");
    }
    public final LogMessage networkServiceAddMessage(final String service_name) {
	return getMessage().setExplanation(getExplanation(new Object() {
		public String toString() {
		    return "Adding the network service \\\""+LogPolicy.toString(service_name)+"\\\" to the network service register.";
		}
	    })).setField("event","networkServiceAdd").setField("service-name",service_name);
    }
    public final void networkServiceAdd(String service_name) {
	LogEvent event = networkServiceAddEvent();
	if (event.test()) {
	    event.log(networkServiceAddMessage(service_name));
	}
    }
    public final LogEvent networkServiceInitFailedEvent() {
	return getLogEvent("error");
    }
    /**
     * The throwable is recorded twice: as its string form in the explanation and as the object
     * itself under java-exception.
     */
    public final LogMessage networkServiceInitFailedMessage(final String service_name,final Throwable exception) {
	return getErrorMessage().setExplanation(getErrorExplanation("Failed to initialise network service \\\""+toString(service_name)+"\\\". Exception caught: "+toString(exception)+".","This network service will not be available, this may seriously disrupt or completely stop connections to the server.","It's likely the network service has failed due to incorrect configuration. Review the network service configuration, paying particular attention to any recent changes.")).setField("event","networkServiceInitFailed").setField("service-name",service_name).setField("java-exception",exception);
    }
    public final void networkServiceInitFailed(String service_name,Throwable exception) {
	LogEvent event = networkServiceInitFailedEvent();
	if (event.test()) {
	    event.log(networkServiceInitFailedMessage(service_name,exception));
	}
    }
    public final LogEvent allowClientURLCheckFailedCheckingArrayEvent() {
	return getLogEvent("error");
    }
    /**
     * Logged when the array membership check itself throws. The explanation text tells readers
     * that client access URLs are refused in that case.
     */
    public final LogMessage allowClientURLCheckFailedCheckingArrayMessage(final Throwable exception) {
	return getErrorMessage().setExplanation(getErrorExplanation("Unable to determine whether the server is part of an array, while deciding if client access URLs should be allowed.\nException caught: "+toString(exception)+".","Client access URLs will not be allowed as a precautionary measure.","Consult the stack trace for more details.")).setField("event","allowClientURLCheckFailedCheckingArray").setField("java-exception",exception);
    }
    public final void allowClientURLCheckFailedCheckingArray(Throwable exception) {
	LogEvent event = allowClientURLCheckFailedCheckingArrayEvent();
	if (event.test()) {
	    event.log(allowClientURLCheckFailedCheckingArrayMessage(exception));
	}
    }
}

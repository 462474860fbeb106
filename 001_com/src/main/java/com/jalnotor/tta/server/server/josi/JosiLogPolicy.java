/*
 * Supplies the log events and messages for the JOSI server through one shared instance, POLICY,
 * under the server/server category. Each of the four events follows the same pattern: an Event
 * method returning the info-level LogEvent, a Message method building a LogMessage with an
 * explanation and named fields, and a method that logs only when the event's test passes. Callers
 * such as JosiCalcTask may instead call the Event and Message methods themselves, building the
 * message only after test succeeds. Overloads taking an int port box it and delegate to the
 * Integer form.
 */
package com.jalnotor.tta.server.server.josi;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.net.InetAddress;

public class JosiLogPolicy extends LogPolicy {

    public static final JosiLogPolicy POLICY = new JosiLogPolicy();
    public static final String CATEGORY = "server/server";

    /**
     * Private, so POLICY is the only instance.
     */
    private JosiLogPolicy() {
        super(CATEGORY);
    }

    public final LogEvent initialisedEvent() {
        return getLogEvent("info");
    }
    
    public final LogMessage initialisedMessage() {
        // The explanation is an anonymous Object whose toString holds the text, so the text is
        // built only when something calls toString.
        return getMessage()
            .setExplanation(
                getExplanation(new Object() {
                	@Override
					public String toString() { return "Initialized JOSI table for transporting Java objects."; }
                }))
            .setField("event", "initialised");
    }
    
    /**
     * Tests the event before building the message, so nothing is constructed when the info event's
     * test fails.
     */
    public final void initialised() {
        LogEvent event = initialisedEvent();
        if(event.test()) {
            event.log(initialisedMessage());
        }
    }
    

    public final LogEvent successEvent() {
        return getLogEvent("info");
    }
    
    /**
     * Each parameter both feeds the explanation text, through LogPolicy.toString, and is stored as
     * its own field, so the fields keep the unformatted values.
     */
    public final LogMessage successMessage(String josi_token, InetAddress ip_address, Integer ip_port, String josi_object) {
        return getMessage()
            .setExplanation(
                getExplanation(new Object() {
                	@Override
					public String toString() { return "The client at "
                		+ LogPolicy.toString(ip_address) + ":" + LogPolicy.toString(ip_port) + "\n"
                		+ "has been sent a JOSI object for " + LogPolicy.toString(josi_token) + ".\n"
                		+ "The object returned is " + LogPolicy.toString(josi_object) + "."; }
                }))
            .setField("event", "success")
            .setField("josi-token", josi_token)
            .setField("ip-address", ip_address)
            .setField("ip-port", ip_port)
            .setField("josi-object", josi_object);
    }
    
    public final void success(String josi_token, InetAddress ip_address, Integer ip_port, String josi_object) {
        LogEvent event = successEvent();
        if(event.test()) {
            event.log(successMessage(josi_token, ip_address, ip_port, josi_object));
        }
    }
    
    /**
     * Lets callers pass a primitive port; it is boxed with Integer.valueOf and the Integer form
     * builds the message, so both forms produce the same result.
     */
    public final LogMessage successMessage(String josi_token, InetAddress ip_address, int ip_port, String josi_object) {
        return successMessage(josi_token, ip_address, Integer.valueOf(ip_port), josi_object);
    }
    
    public final void success(String josi_token, InetAddress ip_address, int ip_port, String josi_object) {
        success(josi_token, ip_address, Integer.valueOf(ip_port), josi_object);
    }
    

    public final LogEvent noObjectEvent() {
        return getLogEvent("info");
    }
    
    /**
     * Same shape as successMessage but without the object field; the event field value noObject
     * tells the two apart.
     */
    public final LogMessage noObjectMessage(String josi_token, InetAddress ip_address, Integer ip_port) {
        return getMessage()
            .setExplanation(
                getExplanation(new Object() {
                	@Override
					public String toString() { return "The client at "
                		+ LogPolicy.toString(ip_address) + ":" + LogPolicy.toString(ip_port) + "\n"
                		+ "has requested a JOSI object for " + LogPolicy.toString(josi_token) + ", but no\n"
                		+ "such object was found."; }
                }))
            .setField("event", "noObject")
            .setField("josi-token", josi_token)
            .setField("ip-address", ip_address)
            .setField("ip-port", ip_port);
    }
    
    public final void noObject(String josi_token, InetAddress ip_address, Integer ip_port) {
        LogEvent event = noObjectEvent();
        if(event.test()) {
            event.log(noObjectMessage(josi_token, ip_address, ip_port));
        }
    }
    
    public final LogMessage noObjectMessage(String josi_token, InetAddress ip_address, int ip_port) {
        return noObjectMessage(josi_token, ip_address, Integer.valueOf(ip_port));
    }
    
    public final void noObject(String josi_token, InetAddress ip_address, int ip_port) {
        noObject(josi_token, ip_address, Integer.valueOf(ip_port));
    }
    

    public final LogEvent noPermissionEvent() {
        return getLogEvent("info");
    }
    
    /**
     * Differs from noObjectMessage only in the closing sentence of the explanation and the event
     * field value noPermission.
     */
    public final LogMessage noPermissionMessage(String josi_token, InetAddress ip_address, Integer ip_port) {
        return getMessage()
            .setExplanation(
                getExplanation(new Object() {
                	@Override
					public String toString() { return "The client at "
                		+ LogPolicy.toString(ip_address) + ":" + LogPolicy.toString(ip_port) + "\n"
                		+ "has requested a JOSI object for " + LogPolicy.toString(josi_token) + ", but\n"
                		+ "access was denied."; }
                }))
            .setField("event", "noPermission")
            .setField("josi-token", josi_token)
            .setField("ip-address", ip_address)
            .setField("ip-port", ip_port);
    }
    
    public final void noPermission(String josi_token, InetAddress ip_address, Integer ip_port) {
        LogEvent event = noPermissionEvent();
        if(event.test()) {
            event.log(noPermissionMessage(josi_token, ip_address, ip_port));
        }
    }
    
    public final LogMessage noPermissionMessage(String josi_token, InetAddress ip_address, int ip_port) {
        return noPermissionMessage(josi_token, ip_address, Integer.valueOf(ip_port));
    }
    
    public final void noPermission(String josi_token, InetAddress ip_address, int ip_port) {
        noPermission(josi_token, ip_address, Integer.valueOf(ip_port));
    }
    

}

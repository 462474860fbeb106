package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * CSHLogPolicy class.  The CSHLogPolicy class provides
 * logging functionality for classes in the com.jalnotor.tta.server.csh package.
 */
public class CSHLogPolicy extends LogPolicy {

    /**
     * The policy.
     */
    static public final CSHLogPolicy POLICY = new CSHLogPolicy();

    /**
     * The log category, csh.
     */
    static public final String CATEGORY = "server/csh";


    /**
     * Creates the instance of the logging object.
     */
    private CSHLogPolicy() {
        // CATEGORY is a compile-time constant, so it already holds "server/csh" here, even though
        // POLICY is declared and built first during static initialisation.
        super(CATEGORY);
    }


    /**
     * Returns a sessionGrabbed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent sessionGrabbedEvent() {
        // The level name passed to getLogEvent sets which switch turns this event on; "info"
        // events can be turned off separately from the "error" events further down.
        return getLogEvent("info");
    }


    /**
     * Gets a sessionGrabbed message object.
     * @param session_id Webtop session for which has been grabbed.
     * @return The message.
     */
    public final LogMessage sessionGrabbedMessage(
        final String session_id
    ) {
        // The explanation is wrapped in an object whose toString builds the text, so the
        // concatenation runs only when something asks for the string, not when the message is
        // built.
        return getMessage().setExplanation(
            getExplanation(new Object() {
                // Inside this anonymous class an unqualified toString(...) would resolve against
                // this class's own no-argument toString and not compile, so the policy's formatter
                // is reached through POLICY.
                public String toString() {
                    // Every argument goes through POLICY.toString rather than plain concatenation,
                    // so a null or odd value is formatted the same way in every message of this
                    // class.
                    return "Webtop session " + POLICY.toString(session_id) + " has been grabbed.";
                }
            })
        ).setField("event", "sessionGrabbed").setField("session-id", session_id);
    }


    /**
     * Calls the sessionGrabbed log policy.
     * @param session_id Webtop session for which has been grabbed.
     */
    public final void sessionGrabbed(
        final String session_id
    ) {
        // The event object is fetched on each call, so a change to the enabled levels applies to
        // the next call.
        LogEvent e = sessionGrabbedEvent();
        // The message and its fields are built only when the event is enabled; a disabled event
        // costs just the lookup and this test.
        if (e.test()) {
            // Calling sessionGrabbedMessage directly skips this test and builds the message
            // whether or not the event is enabled.
            e.log(sessionGrabbedMessage(session_id));
        }
    }



    /**
     * Returns a launchPPE event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent launchPPEEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a launchPPE message object.
     * @param session_id Webtop session for which will launch the PPE.
     * @param tfn_name__user User whose session will launch the PPE.
     * @return The message.
     */
    public final LogMessage launchPPEMessage(
        final String session_id,
        final String tfn_name__user
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Launching a PPE for " + POLICY.toString(session_id) + " for user " + POLICY.toString(tfn_name__user) + ".";
                }
            })
        ).setField("event", "launchPPE").setField("session-id", session_id).setField("tfn-name", new String[] { tfn_name__user });
    }


    /**
     * Calls the launchPPE log policy.
     * @param session_id Webtop session for which will launch the PPE.
     * @param tfn_name__user User whose session will launch the PPE.
     */
    public final void launchPPE(
        final String session_id,
        final String tfn_name__user
    ) {
        LogEvent e = launchPPEEvent();
        // As in every wrapper here, both arguments pass through unchanged to the message builder
        // only after the enabled test.
        if (e.test()) {
            e.log(launchPPEMessage(session_id, tfn_name__user));
        }
    }



    /**
     * Returns a startCDM event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent startCDMEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a startCDM message object.
     * @param session_id Webtop starting the CDM service.
     * @param tfn_name__user User whose service will be started
     * @return The message.
     */
    public final LogMessage startCDMMessage(
        final String session_id,
        final String tfn_name__user
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Starting CDM service for " + POLICY.toString(session_id) + " for user " + POLICY.toString(tfn_name__user) + ".";
                }
            })
        ).setField("event", "startCDM").setField("session-id", session_id).setField("tfn-name", new String[] { tfn_name__user });
    }


    /**
     * Calls the startCDM log policy.
     * @param session_id Webtop starting the CDM service.
     * @param tfn_name__user User whose service will be started
     */
    public final void startCDM(
        final String session_id,
        final String tfn_name__user
    ) {
        LogEvent e = startCDMEvent();
        if (e.test()) {
            e.log(startCDMMessage(session_id, tfn_name__user));
        }
    }



    /**
     * Returns a changeSecurity event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent changeSecurityEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a changeSecurity message object.
     * @param session_id Webtop changing security level.
     * @param level The security level
     * @return The message.
     */
    public final LogMessage changeSecurityMessage(
        final String session_id,
        final String level
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    // In this text the level is printed before the session id, the reverse of the
                    // argument order.
                    return "Changing the security level to " + POLICY.toString(level) + " for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "changeSecurity").setField("session-id", session_id).setField("level", level);
    }


    /**
     * Calls the changeSecurity log policy.
     * @param session_id Webtop changing security level.
     * @param level The security level
     */
    public final void changeSecurity(
        final String session_id,
        final String level
    ) {
        LogEvent e = changeSecurityEvent();
        if (e.test()) {
            e.log(changeSecurityMessage(session_id, level));
        }
    }



    /**
     * Returns a configureRdpPrinting event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent configureRdpPrintingEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a configureRdpPrinting message object.
     * @param session_id The webtop session for which to configure rdp printing
     * @return The message.
     */
    public final LogMessage configureRdpPrintingMessage(
        final String session_id
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Configuring RDP printing for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "configureRdpPrinting").setField("session-id", session_id);
    }


    /**
     * Calls the configureRdpPrinting log policy.
     * @param session_id The webtop session for which to configure rdp printing
     */
    public final void configureRdpPrinting(
        final String session_id
    ) {
        LogEvent e = configureRdpPrintingEvent();
        if (e.test()) {
            e.log(configureRdpPrintingMessage(session_id));
        }
    }



    /**
     * Returns a configureAudio event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent configureAudioEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a configureAudio message object.
     * @param session_id The webtop session for which to configure audio
     * @return The message.
     */
    public final LogMessage configureAudioMessage(
        final String session_id
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Configuring audio for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "configureAudio").setField("session-id", session_id);
    }


    /**
     * Calls the configureAudio log policy.
     * @param session_id The webtop session for which to configure audio
     */
    public final void configureAudio(
        final String session_id
    ) {
        LogEvent e = configureAudioEvent();
        if (e.test()) {
            e.log(configureAudioMessage(session_id));
        }
    }



    /**
     * Returns a configureAudioIn event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent configureAudioInEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a configureAudioIn message object.
     * @param session_id The webtop session for which to configure audioIn
     * @return The message.
     */
    public final LogMessage configureAudioInMessage(
        final String session_id
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Configuring audio input for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "configureAudioIn").setField("session-id", session_id);
    }


    /**
     * Calls the configureAudioIn log policy.
     * @param session_id The webtop session for which to configure audioIn
     */
    public final void configureAudioIn(
        final String session_id
    ) {
        LogEvent e = configureAudioInEvent();
        if (e.test()) {
            e.log(configureAudioInMessage(session_id));
        }
    }



    /**
     * Returns a configureSCard event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent configureSCardEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a configureSCard message object.
     * @param session_id The webtop session for which to configureSCard subsystems
     * @return The message.
     */
    public final LogMessage configureSCardMessage(
        final String session_id
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Configuring smart card subsystems for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "configureSCard").setField("session-id", session_id);
    }


    /**
     * Calls the configureSCard log policy.
     * @param session_id The webtop session for which to configureSCard subsystems
     */
    public final void configureSCard(
        final String session_id
    ) {
        LogEvent e = configureSCardEvent();
        if (e.test()) {
            e.log(configureSCardMessage(session_id));
        }
    }



    /**
     * Returns a configureIO event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent configureIOEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a configureIO message object.
     * @param session_id The webtop session for which to configure iO devices
     * @return The message.
     */
    public final LogMessage configureIOMessage(
        final String session_id
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Configuring IO devices for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "configureIO").setField("session-id", session_id);
    }


    /**
     * Calls the configureIO log policy.
     * @param session_id The webtop session for which to configure iO devices
     */
    public final void configureIO(
        final String session_id
    ) {
        LogEvent e = configureIOEvent();
        if (e.test()) {
            e.log(configureIOMessage(session_id));
        }
    }



    /**
     * Returns a configureCDM event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent configureCDMEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a configureCDM message object.
     * @param session_id The webtop session for which to configureCDM
     * @return The message.
     */
    public final LogMessage configureCDMMessage(
        final String session_id
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Configuring CDM for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "configureCDM").setField("session-id", session_id);
    }


    /**
     * Calls the configureCDM log policy.
     * @param session_id The webtop session for which to configureCDM
     */
    public final void configureCDM(
        final String session_id
    ) {
        LogEvent e = configureCDMEvent();
        if (e.test()) {
            e.log(configureCDMMessage(session_id));
        }
    }



    /**
     * Returns a agedPassword event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent agedPasswordEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a agedPassword message object.
     * @param session_id The session for which the app is being launched
     * @param host The third tier
     * @return The message.
     */
    public final LogMessage agedPasswordMessage(
        final String session_id,
        final String host
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    // The host is printed as the "third tier" in the text and stored under the
                    // "host" field.
                    return "Launching manual aged password application for " + POLICY.toString(session_id) + " on third tier " + POLICY.toString(host) + ".";
                }
            })
        ).setField("event", "agedPassword").setField("session-id", session_id).setField("host", host);
    }


    /**
     * Calls the agedPassword log policy.
     * @param session_id The session for which the app is being launched
     * @param host The third tier
     */
    public final void agedPassword(
        final String session_id,
        final String host
    ) {
        LogEvent e = agedPasswordEvent();
        if (e.test()) {
            e.log(agedPasswordMessage(session_id, host));
        }
    }



    /**
     * Returns a waitSOReconnect event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent waitSOReconnectEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a waitSOReconnect message object.
     * @param session_id The session for which the SO client is waiting for a reconnection
     * @return The message.
     */
    public final LogMessage waitSOReconnectMessage(
        final String session_id
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Waiting for the Secure Global Desktop Client to reconnect for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "waitSOReconnect").setField("session-id", session_id);
    }


    /**
     * Calls the waitSOReconnect log policy.
     * @param session_id The session for which the SO client is waiting for a reconnection
     */
    public final void waitSOReconnect(
        final String session_id
    ) {
        LogEvent e = waitSOReconnectEvent();
        if (e.test()) {
            e.log(waitSOReconnectMessage(session_id));
        }
    }



    /**
     * Returns a waitClientCapabilities event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent waitClientCapabilitiesEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a waitClientCapabilities message object.
     * @param session_id The session for which the client is sending new capabilities
     * @return The message.
     */
    public final LogMessage waitClientCapabilitiesMessage(
        final String session_id
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Waiting for new client capabilities for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "waitClientCapabilities").setField("session-id", session_id);
    }


    /**
     * Calls the waitClientCapabilities log policy.
     * @param session_id The session for which the client is sending new capabilities
     */
    public final void waitClientCapabilities(
        final String session_id
    ) {
        LogEvent e = waitClientCapabilitiesEvent();
        if (e.test()) {
            e.log(waitClientCapabilitiesMessage(session_id));
        }
    }



    /**
     * Returns a addNamingListener event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent addNamingListenerEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a addNamingListener message object.
     * @param session_id Webtop session for which a naming listener is being added.
     * @param eventname Event that will trigger the naming listener.
     * @return The message.
     */
    public final LogMessage addNamingListenerMessage(
        final String session_id,
        final String eventname
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Adding a naming listener of type " + POLICY.toString(eventname) + " for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "addNamingListener").setField("session-id", session_id).setField("eventname", eventname);
    }


    /**
     * Calls the addNamingListener log policy.
     * @param session_id Webtop session for which a naming listener is being added.
     * @param eventname Event that will trigger the naming listener.
     */
    public final void addNamingListener(
        final String session_id,
        final String eventname
    ) {
        LogEvent e = addNamingListenerEvent();
        if (e.test()) {
            e.log(addNamingListenerMessage(session_id, eventname));
        }
    }



    /**
     * Returns a removeNamingListener event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent removeNamingListenerEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a removeNamingListener message object.
     * @param session_id Webtop session for which the naming listener is being removed.
     * @param eventname Event type for which the naming listener was previously registered to listen for.
     * @return The message.
     */
    public final LogMessage removeNamingListenerMessage(
        final String session_id,
        final String eventname
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Removing a naming listener of type " + POLICY.toString(eventname) + " for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "removeNamingListener").setField("session-id", session_id).setField("eventname", eventname);
    }


    /**
     * Calls the removeNamingListener log policy.
     * @param session_id Webtop session for which the naming listener is being removed.
     * @param eventname Event type for which the naming listener was previously registered to listen for.
     */
    public final void removeNamingListener(
        final String session_id,
        final String eventname
    ) {
        LogEvent e = removeNamingListenerEvent();
        if (e.test()) {
            e.log(removeNamingListenerMessage(session_id, eventname));
        }
    }



    /**
     * Returns a fireEvent event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "moreinfo".
     *
     * @return The event object.
     */
    public final LogEvent fireEventEvent() {
        // This is the only event in the class looked up at the "moreinfo" level, so it stays
        // silent when only "info" is enabled for the category.
        return getLogEvent("moreinfo");
    }


    /**
     * Gets a fireEvent message object.
     * @param eventname Type of event that this listener has fired.
     * @return The message.
     */
    public final LogMessage fireEventMessage(
        final String eventname
    ) {
        // This message has no session-id field; only the event name is recorded.
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Firing event of type " + POLICY.toString(eventname) + ".";
                }
            })
        ).setField("event", "fireEvent").setField("eventname", eventname);
    }


    /**
     * Calls the fireEvent log policy.
     * @param eventname Type of event that this listener has fired.
     */
    public final void fireEvent(
        final String eventname
    ) {
        LogEvent e = fireEventEvent();
        if (e.test()) {
            e.log(fireEventMessage(eventname));
        }
    }



    /**
     * Returns a noEventAdaptor event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent noEventAdaptorEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a noEventAdaptor message object.
     * @param session_id CSH attempted to locate the EventList object associated to this webtop.
     * @return The message.
     */
    public final LogMessage noEventAdaptorMessage(
        final String session_id
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "No event list available for " + POLICY.toString(session_id) + ".";
                }
            })
        ).setField("event", "noEventAdaptor").setField("session-id", session_id);
    }


    /**
     * Calls the noEventAdaptor log policy.
     * @param session_id CSH attempted to locate the EventList object associated to this webtop.
     */
    public final void noEventAdaptor(
        final String session_id
    ) {
        LogEvent e = noEventAdaptorEvent();
        if (e.test()) {
            e.log(noEventAdaptorMessage(session_id));
        }
    }



    /**
     * Returns a eventLimitReached event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent eventLimitReachedEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a eventLimitReached message object.
     * @param session_id The session for which the registration is taking place.
     * @param eventname Type of event being registered.
     * @return The message.
     */
    public final LogMessage eventLimitReachedMessage(
        final String session_id,
        final String eventname
    ) {
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    // The explanation is several lines joined with "\n", and all of it is built
                    // inside toString, so none of it is formed unless the text is read.
                    return "Attempt to register " + POLICY.toString(eventname) + " for " + POLICY.toString(session_id) + " failed."
                +
                "\nThe maximum number of events for this session has been reached."
                +
                "\n\nThe registration has failed."
                +
                "\n\nEvents of this type will not be delivered.";
                }
            })
        ).setField("event", "eventLimitReached").setField("session-id", session_id).setField("eventname", eventname);
    }


    /**
     * Calls the eventLimitReached log policy.
     * @param session_id The session for which the registration is taking place.
     * @param eventname Type of event being registered.
     */
    public final void eventLimitReached(
        final String session_id,
        final String eventname
    ) {
        LogEvent e = eventLimitReachedEvent();
        if (e.test()) {
            e.log(eventLimitReachedMessage(session_id, eventname));
        }
    }



    /**
     * Returns a serverOutpostWrite event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent serverOutpostWriteEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a serverOutpostWrite message object.
     * @param eventname Type of event being sent over the ServerOutpost channel.
     * @return The message.
     */
    public final LogMessage serverOutpostWriteMessage(
        final String eventname
    ) {
        // This message has no session-id field; only the event name is recorded.
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "Sent a message of type " + POLICY.toString(eventname) + " to the Secure Global Desktop Client.";
                }
            })
        ).setField("event", "serverOutpostWrite").setField("eventname", eventname);
    }


    /**
     * Calls the serverOutpostWrite log policy.
     * @param eventname Type of event being sent over the ServerOutpost channel.
     */
    public final void serverOutpostWrite(
        final String eventname
    ) {
        LogEvent e = serverOutpostWriteEvent();
        if (e.test()) {
            e.log(serverOutpostWriteMessage(eventname));
        }
    }



    /**
     * Returns a malformedClientURL event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "info".
     *
     * @return The event object.
     */
    public final LogEvent malformedClientURLEvent() {
        return getLogEvent("info");
    }


    /**
     * Gets a malformedClientURL message object.
     * @param url URL provided by the client connection.
     * @return The message.
     */
    public final LogMessage malformedClientURLMessage(
        final String url
    ) {
        // The client's URL is stored as given in the "url" field, and through POLICY.toString in
        // the text.
        return getMessage().setExplanation(
            getExplanation(new Object() {
                public String toString() {
                    return "The URL provided by the client is malformed and can't be parsed: " + POLICY.toString(url) + ".";
                }
            })
        ).setField("event", "malformedClientURL").setField("url", url);
    }


    /**
     * Calls the malformedClientURL log policy.
     * @param url URL provided by the client connection.
     */
    public final void malformedClientURL(
        final String url
    ) {
        LogEvent e = malformedClientURLEvent();
        if (e.test()) {
            e.log(malformedClientURLMessage(url));
        }
    }



    /**
     * Returns a serverOutpostWriteFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent serverOutpostWriteFailedEvent() {
        // The events from here on are looked up at the "error" level and can be enabled apart from
        // the "info" events above.
        return getLogEvent("error");
    }


    /**
     * Gets a serverOutpostWriteFailed message object.
     * @param session_id Webtop session whose ServerOutpost write has failed.
     * @param eventname Type of event that has failed
     * @return The message.
     */
    public final LogMessage serverOutpostWriteFailedMessage(
        final String session_id,
        final String eventname
    ) {
        // Error messages start from getErrorMessage and take three strings: what happened, what
        // will fail as a result, and what to do.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Unable to write the message of type " + POLICY.toString(eventname) + "\nto the Secure Global Desktop Client for " + POLICY.toString(session_id) + ".",
                "All services will fail.",
                "The user should close the Secure Global Desktop Client process, end the session\nand start a new session."
            )
        ).setField("event", "serverOutpostWriteFailed").setField("session-id", session_id).setField("eventname", eventname);
    }


    /**
     * Calls the serverOutpostWriteFailed log policy.
     * @param session_id Webtop session whose ServerOutpost write has failed.
     * @param eventname Type of event that has failed
     */
    public final void serverOutpostWriteFailed(
        final String session_id,
        final String eventname
    ) {
        LogEvent e = serverOutpostWriteFailedEvent();
        if (e.test()) {
            e.log(serverOutpostWriteFailedMessage(session_id, eventname));
        }
    }



    /**
     * Returns a launchPPEFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent launchPPEFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a launchPPEFailed message object.
     * @param session_id Webtop session for which the PPE launch has failed.
     * @param exception The exception.
     * @return The message.
     */
    public final LogMessage launchPPEFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        // The Throwable is stored under "java-exception" as the object itself, apart from the text
        // form that POLICY.toString puts in the explanation.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Unable to launch PPE for " + POLICY.toString(session_id) + ".\nException was " + POLICY.toString(exception) + ".",
                "Printing will fail.",
                "Try restarting the server."
            )
        ).setField("event", "launchPPEFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the launchPPEFailed log policy.
     * @param session_id Webtop session for which the PPE launch has failed.
     * @param exception The exception.
     */
    public final void launchPPEFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = launchPPEFailedEvent();
        if (e.test()) {
            e.log(launchPPEFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a searchPrintJobsFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent searchPrintJobsFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a searchPrintJobsFailed message object.
     * @param tfn_name User whose print jobs query is being executed.
     * @param exception An exception occurred whilst querying for the print jobs.
     * @return The message.
     */
    public final LogMessage searchPrintJobsFailedMessage(
        final String tfn_name,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Unable to search for print jobs for " + POLICY.toString(tfn_name) + ".\nException was : " + POLICY.toString(exception) + ".",
                "Printing will fail.",
                "End the session and start a new session."
            )
        ).setField("event", "searchPrintJobsFailed").setField("tfn-name", new String[] { tfn_name }).setField("java-exception", exception);
    }


    /**
     * Calls the searchPrintJobsFailed log policy.
     * @param tfn_name User whose print jobs query is being executed.
     * @param exception An exception occurred whilst querying for the print jobs.
     */
    public final void searchPrintJobsFailed(
        final String tfn_name,
        final Throwable exception
    ) {
        LogEvent e = searchPrintJobsFailedEvent();
        if (e.test()) {
            e.log(searchPrintJobsFailedMessage(tfn_name, exception));
        }
    }



    /**
     * Returns a reconnectSOFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent reconnectSOFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a reconnectSOFailed message object.
     * @param session_id Webtop for which the SO client fails to reconnect.
     * @return The message.
     */
    public final LogMessage reconnectSOFailedMessage(
        final String session_id
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "The Secure Global Desktop Client failed to reconnect for " + POLICY.toString(session_id) + ".",
                "All services will fail.",
                "The user should close the Secure Global Desktop Client process, end the\nsession and start a new session.  "
            )
        ).setField("event", "reconnectSOFailed").setField("session-id", session_id);
    }


    /**
     * Calls the reconnectSOFailed log policy.
     * @param session_id Webtop for which the SO client fails to reconnect.
     */
    public final void reconnectSOFailed(
        final String session_id
    ) {
        LogEvent e = reconnectSOFailedEvent();
        if (e.test()) {
            e.log(reconnectSOFailedMessage(session_id));
        }
    }



    /**
     * Returns a clientCapabilitiesFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent clientCapabilitiesFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a clientCapabilitiesFailed message object.
     * @param session_id Session for which the client fails updating its capabilities.
     * @return The message.
     */
    public final LogMessage clientCapabilitiesFailedMessage(
        final String session_id
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "New client capabilities not received for " + POLICY.toString(session_id) + ".",
                "Update of client capabilities will fail.",
                "The user should close the Secure Global Desktop Client process, end the\nsession and start a new session.  "
            )
        ).setField("event", "clientCapabilitiesFailed").setField("session-id", session_id);
    }


    /**
     * Calls the clientCapabilitiesFailed log policy.
     * @param session_id Session for which the client fails updating its capabilities.
     */
    public final void clientCapabilitiesFailed(
        final String session_id
    ) {
        LogEvent e = clientCapabilitiesFailedEvent();
        if (e.test()) {
            e.log(clientCapabilitiesFailedMessage(session_id));
        }
    }



    /**
     * Returns a findClientSessionObjectFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent findClientSessionObjectFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a findClientSessionObjectFailed message object.
     * @param session_id Session for which the CSH failed to locate the Client Session object.
     * @param exception The exception thrown.
     * @return The message.
     */
    public final LogMessage findClientSessionObjectFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Unable to find webtop session for " + POLICY.toString(session_id) + ".\nException was : " + POLICY.toString(exception) + ".",
                "Event will not be dispatched.",
                "Update the webtop."
            )
        ).setField("event", "findClientSessionObjectFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the findClientSessionObjectFailed log policy.
     * @param session_id Session for which the CSH failed to locate the Client Session object.
     * @param exception The exception thrown.
     */
    public final void findClientSessionObjectFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = findClientSessionObjectFailedEvent();
        if (e.test()) {
            e.log(findClientSessionObjectFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a initCSHEventHandlersFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent initCSHEventHandlersFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a initCSHEventHandlersFailed message object.
     * @param session_id Session for which CSH attempted to initialise the event handlers.
     * @param exception The exception caused CSH to fail to initialise the event handlers.
     * @return The message.
     */
    public final LogMessage initCSHEventHandlersFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to initialise the CSH event handlers for " + POLICY.toString(session_id) + ".\nException was : " + POLICY.toString(exception) + ".",
                "Events will not be registered. \nClient state may not be correct.",
                "Restart the session."
            )
        ).setField("event", "initCSHEventHandlersFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the initCSHEventHandlersFailed log policy.
     * @param session_id Session for which CSH attempted to initialise the event handlers.
     * @param exception The exception caused CSH to fail to initialise the event handlers.
     */
    public final void initCSHEventHandlersFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = initCSHEventHandlersFailedEvent();
        if (e.test()) {
            e.log(initCSHEventHandlersFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a configureRdpPrintingFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent configureRdpPrintingFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a configureRdpPrintingFailed message object.
     * @param session_id Webtop for which rdp printing configuration failed
     * @param exception Exception caused by RDP Printing configuration failure
     * @return The message.
     */
    public final LogMessage configureRdpPrintingFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to configure Rdp Printing for " + POLICY.toString(session_id) + ".\nException was : " + POLICY.toString(exception) + ".",
                "Rdp printing will not function.",
                "Restart the Server."
            )
        ).setField("event", "configureRdpPrintingFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the configureRdpPrintingFailed log policy.
     * @param session_id Webtop for which rdp printing configuration failed
     * @param exception Exception caused by RDP Printing configuration failure
     */
    public final void configureRdpPrintingFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = configureRdpPrintingFailedEvent();
        if (e.test()) {
            e.log(configureRdpPrintingFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a configureAudioFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent configureAudioFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a configureAudioFailed message object.
     * @param session_id Webtop for which audio configuration failed
     * @param exception Exception caused by audio configuration
     * @return The message.
     */
    public final LogMessage configureAudioFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to configure audio for " + POLICY.toString(session_id) + ".\nException was : " + POLICY.toString(exception) + ".",
                "Audio will not function.",
                "Restart the Server."
            )
        ).setField("event", "configureAudioFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the configureAudioFailed log policy.
     * @param session_id Webtop for which audio configuration failed
     * @param exception Exception caused by audio configuration
     */
    public final void configureAudioFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = configureAudioFailedEvent();
        if (e.test()) {
            e.log(configureAudioFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a configureAudioInFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent configureAudioInFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a configureAudioInFailed message object.
     * @param session_id Webtop for which audioIn configuration failed
     * @param exception Failure caused by audioIn configuration
     * @return The message.
     */
    public final LogMessage configureAudioInFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to configure audio input for " + POLICY.toString(session_id) + ".\nException was : " + POLICY.toString(exception) + ".",
                "Audio input will not function.",
                "Restart the Server."
            )
        ).setField("event", "configureAudioInFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the configureAudioInFailed log policy.
     * @param session_id Webtop for which audioIn configuration failed
     * @param exception Failure caused by audioIn configuration
     */
    public final void configureAudioInFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = configureAudioInFailedEvent();
        if (e.test()) {
            e.log(configureAudioInFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a configureSCardFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent configureSCardFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a configureSCardFailed message object.
     * @param session_id Webtop for which smart card subsystem configuration failed
     * @param exception Exception caused by smart card subsystem configuration
     * @return The message.
     */
    public final LogMessage configureSCardFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to configure smart card subsystems for " + POLICY.toString(session_id) + ".\nException was : " + POLICY.toString(exception) + ".",
                "Smart cards will not function.",
                "Restart the Server."
            )
        ).setField("event", "configureSCardFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the configureSCardFailed log policy.
     * @param session_id Webtop for which smart card subsystem configuration failed
     * @param exception Exception caused by smart card subsystem configuration
     */
    public final void configureSCardFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = configureSCardFailedEvent();
        if (e.test()) {
            e.log(configureSCardFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a configureIOFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent configureIOFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a configureIOFailed message object.
     * @param session_id Webtop for which iO device configuration failed
     * @param exception Exception caused by IO device configuration
     * @return The message.
     */
    public final LogMessage configureIOFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to configure IO devices for " + POLICY.toString(session_id) + ".\nException was : " + POLICY.toString(exception) + ".",
                "IO devices will not function.",
                "Restart the Server."
            )
        ).setField("event", "configureIOFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the configureIOFailed log policy.
     * @param session_id Webtop for which iO device configuration failed
     * @param exception Exception caused by IO device configuration
     */
    public final void configureIOFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = configureIOFailedEvent();
        if (e.test()) {
            e.log(configureIOFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a configureCDMFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent configureCDMFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a configureCDMFailed message object.
     * @param session_id Webtop for which CDM configuration failed
     * @param exception Exception caused by CDM configuration
     * @return The message.
     */
    public final LogMessage configureCDMFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to configure CDM for " + POLICY.toString(session_id) + ".\nException was : " + POLICY.toString(exception) + ".",
                "CDM will not function.",
                "Restart the Server."
            )
        ).setField("event", "configureCDMFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the configureCDMFailed log policy.
     * @param session_id Webtop for which CDM configuration failed
     * @param exception Exception caused by CDM configuration
     */
    public final void configureCDMFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = configureCDMFailedEvent();
        if (e.test()) {
            e.log(configureCDMFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a addNamingListenerFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent addNamingListenerFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a addNamingListenerFailed message object.
     * @param session_id Webtop session for which a naming listener is being registered.
     * @param eventname Type of event for which a naming listener is being registered.
     * @param exception Exception occurred whilst adding the naming listener.
     * @return The message.
     */
    public final LogMessage addNamingListenerFailedMessage(
        final String session_id,
        final String eventname,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to add naming listener for event type " + POLICY.toString(eventname) + " for " + POLICY.toString(session_id) + ".\nException was : " + POLICY.toString(exception) + ".",
                "Events of this type will not be dispatched. \nClient state may not be correct.",
                "Restart the session."
            )
        ).setField("event", "addNamingListenerFailed").setField("session-id", session_id).setField("eventname", eventname).setField("java-exception", exception);
    }


    /**
     * Calls the addNamingListenerFailed log policy.
     * @param session_id Webtop session for which a naming listener is being registered.
     * @param eventname Type of event for which a naming listener is being registered.
     * @param exception Exception occurred whilst adding the naming listener.
     */
    public final void addNamingListenerFailed(
        final String session_id,
        final String eventname,
        final Throwable exception
    ) {
        LogEvent e = addNamingListenerFailedEvent();
        if (e.test()) {
            e.log(addNamingListenerFailedMessage(session_id, eventname, exception));
        }
    }



    /**
     * Returns a removeNamingListenerFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent removeNamingListenerFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a removeNamingListenerFailed message object.
     * @param session_id Webtop session for which a naming listener is being unregistered.
     * @param eventname Type of event for which a naming listener is being unregistered.
     * @param exception Exception occurred whilst removing the naming listener.
     * @return The message.
     */
    public final LogMessage removeNamingListenerFailedMessage(
        final String session_id,
        final String eventname,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to remove naming listener for event type " + POLICY.toString(eventname) + " for " + POLICY.toString(session_id) + ".\nException was : " + POLICY.toString(exception) + ".",
                "Events of this type will not be dispatched. \nClient state may not be correct.",
                "Restart the session."
            )
        ).setField("event", "removeNamingListenerFailed").setField("session-id", session_id).setField("eventname", eventname).setField("java-exception", exception);
    }


    /**
     * Calls the removeNamingListenerFailed log policy.
     * @param session_id Webtop session for which a naming listener is being unregistered.
     * @param eventname Type of event for which a naming listener is being unregistered.
     * @param exception Exception occurred whilst removing the naming listener.
     */
    public final void removeNamingListenerFailed(
        final String session_id,
        final String eventname,
        final Throwable exception
    ) {
        LogEvent e = removeNamingListenerFailedEvent();
        if (e.test()) {
            e.log(removeNamingListenerFailedMessage(session_id, eventname, exception));
        }
    }



    /**
     * Returns a removeAllNamingListenersFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent removeAllNamingListenersFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a removeAllNamingListenersFailed message object.
     * @param session_id Webtop for which all the naming listeners were being removed.
     * @param exception Exception occurred whilst removing all the naming listeners.
     * @return The message.
     */
    public final LogMessage removeAllNamingListenersFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to remove all the naming listeners for " + POLICY.toString(session_id) + ".\nException was : " + POLICY.toString(exception) + ".",
                "Events will not operate correctly.\nClient state may be incorrect.",
                "Restart the session."
            )
        ).setField("event", "removeAllNamingListenersFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the removeAllNamingListenersFailed log policy.
     * @param session_id Webtop for which all the naming listeners were being removed.
     * @param exception Exception occurred whilst removing all the naming listeners.
     */
    public final void removeAllNamingListenersFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = removeAllNamingListenersFailedEvent();
        if (e.test()) {
            e.log(removeAllNamingListenersFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a processEventFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent processEventFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a processEventFailed message object.
     * @param eventname Type of event being processed.
     * @param exception Exception occurred whilst processing the event.
     * @return The message.
     */
    public final LogMessage processEventFailedMessage(
        final String eventname,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to process an event of type " + POLICY.toString(eventname) + ".\nException was : " + POLICY.toString(exception) + ".",
                "Event will not be dispatched.\nClient state may not be correct.",
                "Other events should still work."
            )
        ).setField("event", "processEventFailed").setField("eventname", eventname).setField("java-exception", exception);
    }


    /**
     * Calls the processEventFailed log policy.
     * @param eventname Type of event being processed.
     * @param exception Exception occurred whilst processing the event.
     */
    public final void processEventFailed(
        final String eventname,
        final Throwable exception
    ) {
        LogEvent e = processEventFailedEvent();
        if (e.test()) {
            e.log(processEventFailedMessage(eventname, exception));
        }
    }



    /**
     * Returns a launchFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent launchFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a launchFailed message object.
     * @param session_id Webtop session for which the launch failed.
     * @param tfn_name Application whose launch failed.
     * @return The message.
     */
    public final LogMessage launchFailedMessage(
        final String session_id,
        final String tfn_name
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Launch of " + POLICY.toString(tfn_name) + " failed for " + POLICY.toString(session_id) + ".",
                "Launch will fail.",
                "Retry the launch."
            )
        ).setField("event", "launchFailed").setField("session-id", session_id).setField("tfn-name", new String[] { tfn_name });
    }


    /**
     * Calls the launchFailed log policy.
     * @param session_id Webtop session for which the launch failed.
     * @param tfn_name Application whose launch failed.
     */
    public final void launchFailed(
        final String session_id,
        final String tfn_name
    ) {
        LogEvent e = launchFailedEvent();
        if (e.test()) {
            e.log(launchFailedMessage(session_id, tfn_name));
        }
    }



    /**
     * Returns a launchResponseFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent launchResponseFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a launchResponseFailed message object.
     * @param tfn_name Application whose launch failed.
     * @param session_id Session for which the SO client failed to respond to the launch request.
     * @return The message.
     */
    public final LogMessage launchResponseFailedMessage(
        final String tfn_name,
        final String session_id
    ) {
        // The arguments come in the order tfn_name, session_id, the reverse of launchFailed;
        // callers must match this order because both are Strings and the compiler cannot catch a
        // swap.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "The Secure Global Desktop Client did not respond to launch request of " + POLICY.toString(tfn_name) + " for " + POLICY.toString(session_id) + ".",
                "Launch will fail.",
                "The user should close the Secure Global Desktop Client process, end the session\nand start a new session.  "
            )
        ).setField("event", "launchResponseFailed").setField("tfn-name", new String[] { tfn_name }).setField("session-id", session_id);
    }


    /**
     * Calls the launchResponseFailed log policy.
     * @param tfn_name Application whose launch failed.
     * @param session_id Session for which the SO client failed to respond to the launch request.
     */
    public final void launchResponseFailed(
        final String tfn_name,
        final String session_id
    ) {
        LogEvent e = launchResponseFailedEvent();
        if (e.test()) {
            // The arguments pass on in the same tfn_name, session_id order as the parameters.
            e.log(launchResponseFailedMessage(tfn_name, session_id));
        }
    }



    /**
     * Returns a serverOutpostFault event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent serverOutpostFaultEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a serverOutpostFault message object.
     * @param session_id Webtop session for which a Fault occurred on the Client.
     * @param fault_code Fault that occurred on the Client.
     * @param fault_string Fault that occurred on the Client.
     * @return The message.
     */
    public final LogMessage serverOutpostFaultMessage(
        final String session_id,
        final String fault_code,
        final String fault_string
    ) {
        // The session id goes only into the fields; the text names just the fault code and fault
        // string.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Received a SOAP fault from the Secure Global Desktop Client.\nFault code was " + POLICY.toString(fault_code) + ".\nFault string was " + POLICY.toString(fault_string) + ".",
                "The request has failed.",
                "Consult the details of the Fault for further information."
            )
        ).setField("event", "serverOutpostFault").setField("session-id", session_id).setField("fault-code", fault_code).setField("fault-string", fault_string);
    }


    /**
     * Calls the serverOutpostFault log policy.
     * @param session_id Webtop session for which a Fault occurred on the Client.
     * @param fault_code Fault that occurred on the Client.
     * @param fault_string Fault that occurred on the Client.
     */
    public final void serverOutpostFault(
        final String session_id,
        final String fault_code,
        final String fault_string
    ) {
        LogEvent e = serverOutpostFaultEvent();
        if (e.test()) {
            e.log(serverOutpostFaultMessage(session_id, fault_code, fault_string));
        }
    }



    /**
     * Returns a eventAlreadyRegistered event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent eventAlreadyRegisteredEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a eventAlreadyRegistered message object.
     * @param session_id Webtop for which the event is being registered.
     * @param eventname Type of event being registered.
     * @return The message.
     */
    public final LogMessage eventAlreadyRegisteredMessage(
        final String session_id,
        final String eventname
    ) {
        // Text, impact and action all say the registration failed, but the action line says the
        // server keeps working, so this stays a per-event error.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "The CSH event, " + POLICY.toString(eventname) + ", is already registered for " + POLICY.toString(session_id) + ". ",
                "The registration has failed.",
                "The server should continue to function normally."
            )
        ).setField("event", "eventAlreadyRegistered").setField("session-id", session_id).setField("eventname", eventname);
    }


    /**
     * Calls the eventAlreadyRegistered log policy.
     * @param session_id Webtop for which the event is being registered.
     * @param eventname Type of event being registered.
     */
    public final void eventAlreadyRegistered(
        final String session_id,
        final String eventname
    ) {
        LogEvent e = eventAlreadyRegisteredEvent();
        if (e.test()) {
            e.log(eventAlreadyRegisteredMessage(session_id, eventname));
        }
    }



    /**
     * Returns a invalidDestination event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent invalidDestinationEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a invalidDestination message object.
     * @param session_id Webtop for which the event is being sent.
     * @return The message.
     */
    public final LogMessage invalidDestinationMessage(
        final String session_id
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Invalid destination provided for the event for " + POLICY.toString(session_id) + ".",
                "The event will not be delivered.",
                "Other events should continue to function."
            )
        ).setField("event", "invalidDestination").setField("session-id", session_id);
    }


    /**
     * Calls the invalidDestination log policy.
     * @param session_id Webtop for which the event is being sent.
     */
    public final void invalidDestination(
        final String session_id
    ) {
        LogEvent e = invalidDestinationEvent();
        if (e.test()) {
            e.log(invalidDestinationMessage(session_id));
        }
    }



    /**
     * Returns a disconnectFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent disconnectFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a disconnectFailed message object.
     * @param session_id Session to disconnect.
     * @return The message.
     */
    public final LogMessage disconnectFailedMessage(
        final String session_id
    ) {
        // The impact and action lines give the cause and the outcome: the session was not
        // authenticated, so it is removed and no logout is done.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Implicit logout attempt failed for " + POLICY.toString(session_id) + ".",
                "The session was not authenticated.",
                "Cannot log out of unauthenticated session.\nThe session will be removed."
            )
        ).setField("event", "disconnectFailed").setField("session-id", session_id);
    }


    /**
     * Calls the disconnectFailed log policy.
     * @param session_id Session to disconnect.
     */
    public final void disconnectFailed(
        final String session_id
    ) {
        LogEvent e = disconnectFailedEvent();
        if (e.test()) {
            e.log(disconnectFailedMessage(session_id));
        }
    }



    /**
     * Returns a serverSideWriteFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent serverSideWriteFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a serverSideWriteFailed message object.
     * @param eventname Type of event that the server-side listener failed to receive.
     * @param url The URL of the server-side listener.
     * @return The message.
     */
    public final LogMessage serverSideWriteFailedMessage(
        final String eventname,
        final String url
    ) {
        // This message has no session-id field; the target is identified only by the event name
        // and the listener URL.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Unable to write event, " + POLICY.toString(eventname) + ", to " + POLICY.toString(url) + ".",
                "Server-side listener has not been notified of the event.",
                "Server-side listener should refresh its state."
            )
        ).setField("event", "serverSideWriteFailed").setField("eventname", eventname).setField("url", url);
    }


    /**
     * Calls the serverSideWriteFailed log policy.
     * @param eventname Type of event that the server-side listener failed to receive.
     * @param url The URL of the server-side listener.
     */
    public final void serverSideWriteFailed(
        final String eventname,
        final String url
    ) {
        LogEvent e = serverSideWriteFailedEvent();
        if (e.test()) {
            e.log(serverSideWriteFailedMessage(eventname, url));
        }
    }



    /**
     * Returns a noConnectionIdAvailable event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent noConnectionIdAvailableEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a noConnectionIdAvailable message object.
     * @param session_id Webtop for which the event is being sent.
     * @return The message.
     */
    public final LogMessage noConnectionIdAvailableMessage(
        final String session_id
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "No connectionId available for event issued for " + POLICY.toString(session_id) + ".",
                "The event will not be delivered.",
                "Other events should continue to function."
            )
        ).setField("event", "noConnectionIdAvailable").setField("session-id", session_id);
    }


    /**
     * Calls the noConnectionIdAvailable log policy.
     * @param session_id Webtop for which the event is being sent.
     */
    public final void noConnectionIdAvailable(
        final String session_id
    ) {
        LogEvent e = noConnectionIdAvailableEvent();
        if (e.test()) {
            e.log(noConnectionIdAvailableMessage(session_id));
        }
    }



    /**
     * Returns a noDefaultConnectionId event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent noDefaultConnectionIdEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a noDefaultConnectionId message object.
     * @param session_id Webtop for which the event is being sent.
     * @return The message.
     */
    public final LogMessage noDefaultConnectionIdMessage(
        final String session_id
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "No default connectionId avilable for " + POLICY.toString(session_id) + ".",
                "The event will not be delivered.",
                "Other events should continue to function."
            )
        ).setField("event", "noDefaultConnectionId").setField("session-id", session_id);
    }


    /**
     * Calls the noDefaultConnectionId log policy.
     * @param session_id Webtop for which the event is being sent.
     */
    public final void noDefaultConnectionId(
        final String session_id
    ) {
        LogEvent e = noDefaultConnectionIdEvent();
        if (e.test()) {
            e.log(noDefaultConnectionIdMessage(session_id));
        }
    }



    /**
     * Returns a unableToUpdatePrintState event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent unableToUpdatePrintStateEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a unableToUpdatePrintState message object.
     * @param session_id Webtop whose print state is being updated.
     * @param exception Exception whilst updating the print state.
     * @return The message.
     */
    public final LogMessage unableToUpdatePrintStateMessage(
        final String session_id,
        final Throwable exception
    ) {
        // The exception text follows the explanation on a new line, without the "Exception was"
        // prefix used by earlier messages.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Unable to update the session print state for " + POLICY.toString(session_id) + ".\n" + POLICY.toString(exception),
                "The webtop session print state was not updated.",
                "Consult the stack trace for more details."
            )
        ).setField("event", "unableToUpdatePrintState").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the unableToUpdatePrintState log policy.
     * @param session_id Webtop whose print state is being updated.
     * @param exception Exception whilst updating the print state.
     */
    public final void unableToUpdatePrintState(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = unableToUpdatePrintStateEvent();
        if (e.test()) {
            e.log(unableToUpdatePrintStateMessage(session_id, exception));
        }
    }



    /**
     * Returns a unableToUpdateClientIp event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent unableToUpdateClientIpEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a unableToUpdateClientIp message object.
     * @param session_id Webtop whose client ip address is being updated.
     * @param exception Exception whilst updating the client ip address.
     * @return The message.
     */
    public final LogMessage unableToUpdateClientIpMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Unable to update the session client IP address for " + POLICY.toString(session_id) + ".\n" + POLICY.toString(exception),
                "The webtop session clientIp has not been updated.",
                "Consult the stack trace for more details."
            )
        ).setField("event", "unableToUpdateClientIp").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the unableToUpdateClientIp log policy.
     * @param session_id Webtop whose client ip address is being updated.
     * @param exception Exception whilst updating the client ip address.
     */
    public final void unableToUpdateClientIp(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = unableToUpdateClientIpEvent();
        if (e.test()) {
            e.log(unableToUpdateClientIpMessage(session_id, exception));
        }
    }



    /**
     * Returns a noDrivesAvailable event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent noDrivesAvailableEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a noDrivesAvailable message object.
     * @param session_id Session for which no client drives are available for mapping.
     * @return The message.
     */
    public final LogMessage noDrivesAvailableMessage(
        final String session_id
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "No drives available for the session " + POLICY.toString(session_id) + ".",
                "No client drives will be mapped.",
                "Check the TCC logs for more information."
            )
        ).setField("event", "noDrivesAvailable").setField("session-id", session_id);
    }


    /**
     * Calls the noDrivesAvailable log policy.
     * @param session_id Session for which no client drives are available for mapping.
     */
    public final void noDrivesAvailable(
        final String session_id
    ) {
        LogEvent e = noDrivesAvailableEvent();
        if (e.test()) {
            e.log(noDrivesAvailableMessage(session_id));
        }
    }



    /**
     * Returns a printRequestNotSent event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent printRequestNotSentEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a printRequestNotSent message object.
     * @param tfn_name User whose print request has failed.
     * @return The message.
     */
    public final LogMessage printRequestNotSentMessage(
        final String tfn_name
    ) {
        // The tfn_name is printed as the print request name in the text, and the explanation has
        // no full stop at the end.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to send print request, " + POLICY.toString(tfn_name) + ", to the TCC",
                "Print services will fail. ",
                "The user should close the Secure Global Desktop Client process, end \nthe session and start a new session.  "
            )
        ).setField("event", "printRequestNotSent").setField("tfn-name", new String[] { tfn_name });
    }


    /**
     * Calls the printRequestNotSent log policy.
     * @param tfn_name User whose print request has failed.
     */
    public final void printRequestNotSent(
        final String tfn_name
    ) {
        LogEvent e = printRequestNotSentEvent();
        if (e.test()) {
            e.log(printRequestNotSentMessage(tfn_name));
        }
    }



    /**
     * Returns a emulatorSessionSearchFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent emulatorSessionSearchFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a emulatorSessionSearchFailed message object.
     * @param session_id Session for which listing of emulator sessions failed.
     * @param exception An exception occurred querying for the emulator sessions.
     * @return The message.
     */
    public final LogMessage emulatorSessionSearchFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Unable to list emulator sessions for " + POLICY.toString(session_id) + ".\n" + POLICY.toString(exception),
                "Automatic logout may fail.",
                "Consult the stack trace for more details."
            )
        ).setField("event", "emulatorSessionSearchFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the emulatorSessionSearchFailed log policy.
     * @param session_id Session for which listing of emulator sessions failed.
     * @param exception An exception occurred querying for the emulator sessions.
     */
    public final void emulatorSessionSearchFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = emulatorSessionSearchFailedEvent();
        if (e.test()) {
            e.log(emulatorSessionSearchFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a invalidGatewayFilter event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent invalidGatewayFilterEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a invalidGatewayFilter message object.
     * @param entryname The name of the gatewayFilterEntry object
     * @return The message.
     */
    public final LogMessage invalidGatewayFilterMessage(
        final String entryname
    ) {
        // Only the entry name is recorded, in the "entryname" field; no session is involved.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Invalid gateway filter, " + POLICY.toString(entryname) + " supplied.",
                "The gateway filters will not function as expected.",
                "Correct the invalid filter."
            )
        ).setField("event", "invalidGatewayFilter").setField("entryname", entryname);
    }


    /**
     * Calls the invalidGatewayFilter log policy.
     * @param entryname The name of the gatewayFilterEntry object
     */
    public final void invalidGatewayFilter(
        final String entryname
    ) {
        LogEvent e = invalidGatewayFilterEvent();
        if (e.test()) {
            e.log(invalidGatewayFilterMessage(entryname));
        }
    }



    /**
     * Returns a cdmServiceNotComplete event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent cdmServiceNotCompleteEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a cdmServiceNotComplete message object.
     * @param user The user for which the application launch is being attempted.
     * @param tfn_name The application whose launch is being attempted.
     * @return The message.
     */
    public final LogMessage cdmServiceNotCompleteMessage(
        final String user,
        final String tfn_name
    ) {
        // The user is stored as a plain String under "user", while the application name goes under
        // "tfn-name" as a one-element array.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "The client device service is not available for \n" + POLICY.toString(user) + " for the launch of " + POLICY.toString(tfn_name) + ". ",
                "Client device access is not available for this application.",
                "Re-try the launch."
            )
        ).setField("event", "cdmServiceNotComplete").setField("user", user).setField("tfn-name", new String[] { tfn_name });
    }


    /**
     * Calls the cdmServiceNotComplete log policy.
     * @param user The user for which the application launch is being attempted.
     * @param tfn_name The application whose launch is being attempted.
     */
    public final void cdmServiceNotComplete(
        final String user,
        final String tfn_name
    ) {
        LogEvent e = cdmServiceNotCompleteEvent();
        if (e.test()) {
            e.log(cdmServiceNotCompleteMessage(user, tfn_name));
        }
    }



    /**
     * Returns a clientIdRemovalFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent clientIdRemovalFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a clientIdRemovalFailed message object.
     * @param session_id The sessionId for which the mapping failed removal.
     * @param exception The exception for which the removal was unsuccessful
     * @return The message.
     */
    public final LogMessage clientIdRemovalFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Removal of the clientId-sessionId mapping failed for\n" + POLICY.toString(session_id) + ".\n" + POLICY.toString(exception),
                "The mappings for the clientId may be incorrect.  ",
                "Consult the stack trace for more details."
            )
        ).setField("event", "clientIdRemovalFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the clientIdRemovalFailed log policy.
     * @param session_id The sessionId for which the mapping failed removal.
     * @param exception The exception for which the removal was unsuccessful
     */
    public final void clientIdRemovalFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = clientIdRemovalFailedEvent();
        if (e.test()) {
            e.log(clientIdRemovalFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a addIdleTimeoutTccFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent addIdleTimeoutTccFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a addIdleTimeoutTccFailed message object.
     * @param session_id The sessionId for which the client idle timeout entry is being added.
     * @param exception The exception for which the addIdleTimeout was unsuccessful
     * @return The message.
     */
    public final LogMessage addIdleTimeoutTccFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Unable to add a client idle timeout entry for " + POLICY.toString(session_id) + ". \n" + POLICY.toString(exception),
                "The webtop session may not timeout as expected.",
                "Consult the stack trace for more details."
            )
        ).setField("event", "addIdleTimeoutTccFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the addIdleTimeoutTccFailed log policy.
     * @param session_id The sessionId for which the client idle timeout entry is being added.
     * @param exception The exception for which the addIdleTimeout was unsuccessful
     */
    public final void addIdleTimeoutTccFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = addIdleTimeoutTccFailedEvent();
        if (e.test()) {
            e.log(addIdleTimeoutTccFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a addIdleTimeoutFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent addIdleTimeoutFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a addIdleTimeoutFailed message object.
     * @param session_id The sessionId for which the idle timeout is being added.
     * @param exception The exception for which the addIdleTimeout was unsuccessful
     * @return The message.
     */
    public final LogMessage addIdleTimeoutFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Unable to add an idle timeout entry for " + POLICY.toString(session_id) + ". \n" + POLICY.toString(exception),
                "The webtop session may not timeout as expected.",
                "Consult the stack trace for more details."
            )
        ).setField("event", "addIdleTimeoutFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the addIdleTimeoutFailed log policy.
     * @param session_id The sessionId for which the idle timeout is being added.
     * @param exception The exception for which the addIdleTimeout was unsuccessful
     */
    public final void addIdleTimeoutFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = addIdleTimeoutFailedEvent();
        if (e.test()) {
            e.log(addIdleTimeoutFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a idleTimeoutError event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent idleTimeoutErrorEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a idleTimeoutError message object.
     * @param session_id The sessionId for which the idleTimeout error is being checked.
     * @param exception The exception thrown
     * @return The message.
     */
    public final LogMessage idleTimeoutErrorMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Error whilst checking for webtop session expiry\nfor " + POLICY.toString(session_id) + ".\n" + POLICY.toString(exception),
                "The webtop session may not timeout as expected. ",
                "Consult the stack trace for more details."
            )
        ).setField("event", "idleTimeoutError").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the idleTimeoutError log policy.
     * @param session_id The sessionId for which the idleTimeout error is being checked.
     * @param exception The exception thrown
     */
    public final void idleTimeoutError(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = idleTimeoutErrorEvent();
        if (e.test()) {
            e.log(idleTimeoutErrorMessage(session_id, exception));
        }
    }



    /**
     * Returns a sessionGrabRemoveDataFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent sessionGrabRemoveDataFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a sessionGrabRemoveDataFailed message object.
     * @param session_id The sessionId for which the session data is being removed.
     * @param exception The exception thrown
     * @return The message.
     */
    public final LogMessage sessionGrabRemoveDataFailedMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Error whilst removing data for grabbed session\n" + POLICY.toString(session_id) + ".\n" + POLICY.toString(exception),
                "The server may not release all memory for the grabbed session.",
                "Please report this to support."
            )
        ).setField("event", "sessionGrabRemoveDataFailed").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the sessionGrabRemoveDataFailed log policy.
     * @param session_id The sessionId for which the session data is being removed.
     * @param exception The exception thrown
     */
    public final void sessionGrabRemoveDataFailed(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = sessionGrabRemoveDataFailedEvent();
        if (e.test()) {
            e.log(sessionGrabRemoveDataFailedMessage(session_id, exception));
        }
    }



    /**
     * Returns a failedToRemoveAgent event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent failedToRemoveAgentEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a failedToRemoveAgent message object.
     * @param session_id The sessionId for which the authAgent is being removed.
     * @param exception The exception thrown
     * @return The message.
     */
    public final LogMessage failedToRemoveAgentMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Error whilst removing the auth agent for \n" + POLICY.toString(session_id) + ".\n" + POLICY.toString(exception),
                "The server may not release all memory for the session.",
                "Please report this to support."
            )
        ).setField("event", "failedToRemoveAgent").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the failedToRemoveAgent log policy.
     * @param session_id The sessionId for which the authAgent is being removed.
     * @param exception The exception thrown
     */
    public final void failedToRemoveAgent(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = failedToRemoveAgentEvent();
        if (e.test()) {
            e.log(failedToRemoveAgentMessage(session_id, exception));
        }
    }



    /**
     * Returns a failedPurgeSession event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent failedPurgeSessionEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a failedPurgeSession message object.
     * @param session_id The sessionId for which the session is being purged.
     * @param exception The exception thrown
     * @return The message.
     */
    public final LogMessage failedPurgeSessionMessage(
        final String session_id,
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to purge the requested session\n" + POLICY.toString(session_id) + ".\n" + POLICY.toString(exception),
                "The requested session has not been deleted. ",
                "Please report this to support."
            )
        ).setField("event", "failedPurgeSession").setField("session-id", session_id).setField("java-exception", exception);
    }


    /**
     * Calls the failedPurgeSession log policy.
     * @param session_id The sessionId for which the session is being purged.
     * @param exception The exception thrown
     */
    public final void failedPurgeSession(
        final String session_id,
        final Throwable exception
    ) {
        LogEvent e = failedPurgeSessionEvent();
        if (e.test()) {
            e.log(failedPurgeSessionMessage(session_id, exception));
        }
    }



    /**
     * Returns a forwardRequestTimeout event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent forwardRequestTimeoutEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a forwardRequestTimeout message object.
     * @param server_name The server that failed to respond to the forwarded request.
     * @param bean_name The SOAP bean of the forwarded request.
     * @param method_name The method name of the forwarded request.
     * @return The message.
     */
    public final LogMessage forwardRequestTimeoutMessage(
        final String server_name,
        final String bean_name,
        final String method_name
    ) {
        // Each of the three names gets its own field, so they can be searched separately from the
        // text.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "The server, " + POLICY.toString(server_name) + ", failed to respond to a forwarded request.\nSOAP bean : " + POLICY.toString(bean_name) + "\nMethod : " + POLICY.toString(method_name),
                "The request may not be processed by the remote server.",
                "Check the status of the unresponsive server."
            )
        ).setField("event", "forwardRequestTimeout").setField("server-name", server_name).setField("bean-name", bean_name).setField("method-name", method_name);
    }


    /**
     * Calls the forwardRequestTimeout log policy.
     * @param server_name The server that failed to respond to the forwarded request.
     * @param bean_name The SOAP bean of the forwarded request.
     * @param method_name The method name of the forwarded request.
     */
    public final void forwardRequestTimeout(
        final String server_name,
        final String bean_name,
        final String method_name
    ) {
        LogEvent e = forwardRequestTimeoutEvent();
        if (e.test()) {
            e.log(forwardRequestTimeoutMessage(server_name, bean_name, method_name));
        }
    }



    /**
     * Returns a failedAppserverCreation event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent failedAppserverCreationEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a failedAppserverCreation message object.
     * @param tfn_name The tfn name of the object which fails to be created.
     * @param exception The exception thrown.
     * @return The message.
     */
    public final LogMessage failedAppserverCreationMessage(
        final String tfn_name,
        final Throwable exception
    ) {
        // The explanation spans three lines before the exception text: what failed, that it came
        // from a dynamic launch, and the application server name.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Error attempting to create a permanent application server\nfrom a dynamic launch.\nApplication server : " + POLICY.toString(tfn_name) + "\n" + POLICY.toString(exception),
                "The application server object has not been created.",
                "Consult the stack trace for more details."
            )
        ).setField("event", "failedAppserverCreation").setField("tfn-name", new String[] { tfn_name }).setField("java-exception", exception);
    }


    /**
     * Calls the failedAppserverCreation log policy.
     * @param tfn_name The tfn name of the object which fails to be created.
     * @param exception The exception thrown.
     */
    public final void failedAppserverCreation(
        final String tfn_name,
        final Throwable exception
    ) {
        LogEvent e = failedAppserverCreationEvent();
        if (e.test()) {
            e.log(failedAppserverCreationMessage(tfn_name, exception));
        }
    }



    /**
     * Returns a purgeGatewayCacheFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent purgeGatewayCacheFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a purgeGatewayCacheFailed message object.
     * @param exception The exception thrown
     * @return The message.
     */
    public final LogMessage purgeGatewayCacheFailedMessage(
        final Throwable exception
    ) {
        // This message has only the event and exception fields, with no session or user.
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Error whilst purging the Gateway token digest cache.\n" + POLICY.toString(exception),
                "The cache may contain expired entries.",
                "Consult the stack trace for more details."
            )
        ).setField("event", "purgeGatewayCacheFailed").setField("java-exception", exception);
    }


    /**
     * Calls the purgeGatewayCacheFailed log policy.
     * @param exception The exception thrown
     */
    public final void purgeGatewayCacheFailed(
        final Throwable exception
    ) {
        LogEvent e = purgeGatewayCacheFailedEvent();
        if (e.test()) {
            e.log(purgeGatewayCacheFailedMessage(exception));
        }
    }



    /**
     * Returns a viewsListenerFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent viewsListenerFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a viewsListenerFailed message object.
     * @param exception The exception thrown
     * @return The message.
     */
    public final LogMessage viewsListenerFailedMessage(
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Failed to register the listener on the views namespace.\n" + POLICY.toString(exception),
                "The cache may contain expired entries.",
                "Consult the stack trace for more details."
            )
        ).setField("event", "viewsListenerFailed").setField("java-exception", exception);
    }


    /**
     * Calls the viewsListenerFailed log policy.
     * @param exception The exception thrown
     */
    public final void viewsListenerFailed(
        final Throwable exception
    ) {
        LogEvent e = viewsListenerFailedEvent();
        if (e.test()) {
            e.log(viewsListenerFailedMessage(exception));
        }
    }



    /**
     * Returns a gatewayCacheRemoveFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent gatewayCacheRemoveFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a gatewayCacheRemoveFailed message object.
     * @param exception The exception thrown
     * @return The message.
     */
    public final LogMessage gatewayCacheRemoveFailedMessage(
        final Throwable exception
    ) {
        return getErrorMessage().setExplanation(
            getErrorExplanation(
                "Error whilst removing a Gateway token digest cache entry.\n" + POLICY.toString(exception),
                "The cache may contain expired entries.",
                "Consult the stack trace for more details."
            )
        ).setField("event", "gatewayCacheRemoveFailed").setField("java-exception", exception);
    }


    /**
     * Calls the gatewayCacheRemoveFailed log policy.
     * @param exception The exception thrown
     */
    public final void gatewayCacheRemoveFailed(
        final Throwable exception
    ) {
        LogEvent e = gatewayCacheRemoveFailedEvent();
        if (e.test()) {
            e.log(gatewayCacheRemoveFailedMessage(exception));
        }
    }



    /**
     * Returns a suspendFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent suspendFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a suspendFailed message object.
     * @param user The user for which the suspend was failing.
     * @param exception The exception thrown
     * @return The message.
     */
    public final LogMessage suspendFailedMessage(
        final String user,
        final Throwable exception
    ) {
        // getErrorExplanation takes its argument list on the next line; this is only layout and
        // works the same as the other calls.
        return getErrorMessage().setExplanation(
            getErrorExplanation
(
                "Failed to suspend applications for " + POLICY.toString(user) + ".\n" + POLICY.toString(exception),
                "The applications have not been suspended.",
                "Consult the stack trace for more details."
            )
        ).setField("event", "suspendFailed").setField("user", user).setField("java-exception", exception);
    }


    /**
     * Calls the suspendFailed log policy.
     * @param user The user for which the suspend was failing.
     * @param exception The exception thrown
     */
    public final void suspendFailed(
        final String user,
        final Throwable exception
    ) {
        LogEvent e = suspendFailedEvent();
        if (e.test()) {
            e.log(suspendFailedMessage(user, exception));
        }
    }



    /**
     * Returns a closeClientConnectionFailed event object.
     * Performs these tests to see if the event object is enabled:<br>
     *   1. Is the category enabled, "server/csh".<br>
     *   2. If the category is enabled, is the event enabled, "error".
     *
     * @return The event object.
     */
    public final LogEvent closeClientConnectionFailedEvent() {
        return getLogEvent("error");
    }


    /**
     * Gets a closeClientConnectionFailed message object.
     * @param user The user for which the client connection was not able to be closed.
     * @param exception The exception thrown
     * @return The message.
     */
    public final LogMessage closeClientConnectionFailedMessage(
        final String user,
        final Throwable exception
    ) {
        // The impact line warns that later launches or resumptions may fail while the connection
        // stays open.
        return getErrorMessage().setExplanation(
            getErrorExplanation
(
                "Failed to close the client connection for " + POLICY.toString(user) + ".\n" + POLICY.toString(exception),
                "An unresponsive client connection could not be closed.\nLaunches/resumptions may fail.",
                "Consult the stack trace for more details."
            )
        ).setField("event", "closeClientConnectionFailed").setField("user", user).setField("java-exception", exception);
    }


    /**
     * Calls the closeClientConnectionFailed log policy.
     * @param user The user for which the client connection was not able to be closed.
     * @param exception The exception thrown
     */
    public final void closeClientConnectionFailed(
        final String user,
        final Throwable exception
    ) {
        LogEvent e = closeClientConnectionFailedEvent();
        if (e.test()) {
            e.log(closeClientConnectionFailedMessage(user, exception));
        }
    }



}

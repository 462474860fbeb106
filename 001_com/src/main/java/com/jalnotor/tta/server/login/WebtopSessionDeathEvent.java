package com.jalnotor.tta.server.login;

import java.util.EventObject;

/**
 * An event standing for the closure of a Webtop session.
 * This event carries the last state of the session.
 */

public class WebtopSessionDeathEvent extends EventObject {

    // The state of the session when it died.
    String state;

    /**
     * Constructs an event with the given source and the last known session state.
     */
    public WebtopSessionDeathEvent (Object source, String state) {
        // The state may be null. It is stored as given.
        super (source);
        this.state = state;
    }

    /**
     * Retrieves the last known Webtop session state.
     */
    public String getWebtopSessionState () {
        return (state);
    }

    /**
     * Sets the last known Webtop session state.
     */
    public void setWebtopSessionState (String newState) {
        state = newState;
    }
}

/*
 * Supplies the read-only details of one emulator session to a page. isSessionLoaded takes a
 * session id from the ContentBean held in session scope, clears it there, and loads an
 * EmulatorSession for it. Every getter reads from that loaded model, so a page should call them
 * only after isSessionLoaded returned true; getStatus and getResumability turn known raw values
 * into localized text.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.object.EmulatorSession;

import java.rmi.RemoteException;

public class EmulatorSessionDetailsBean {

    // model for this page
    private EmulatorSession session = null;

    public EmulatorSessionDetailsBean() {
    }

    /**
     * The id is cleared in ContentBean right after reading, so it is used once; a later call
     * without a new id keeps the session loaded earlier and still returns true.
     */
    public boolean isSessionLoaded() throws RemoteException {
        String session = ((ContentBean)Context.getSessionAttribute("ContentBean")).getSession();
        // And reinitialize the attribute
        ((ContentBean)Context.getSessionAttribute("ContentBean")).setSession("");

        // A null or empty id loads nothing and leaves the current model as it is.
        if ((session != null) && (session.length() > 0)) {
            this.session = new EmulatorSession(session);
            this.session.loadSession();
        }

        return (this.session != null);
    }

    public String getId() {
        return session.getId0();
    }

    public String getUserName() {
        return session.getUserName();
    }

    public String getAppName() {
        return session.getAppName();
    }

    public String getSgdServerName() {
        return session.getSgdServerName();
    }

    public String getAppServerName() throws RemoteException {
        return session.getAppServerName();
    }

    public String getAppServerUser() {
        return session.getAppServerUser();
    }

    public String getStartTime() {
        return session.getStartTime();
    }

    /**
     * A null status gives the "invalid" message; "running", "suspended" and "initialized" map to
     * localized text, and any other value is returned unchanged.
     */
    public String getStatus() {
        String s = session.getStatus();
        if (s == null) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "emulatorSessionDetails_status_invalid_value");
        }

        if (s.equals("running")) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "emulatorSessionDetails_status_run_value");
        }
        else if (s.equals("suspended")) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "emulatorSessionDetails_status_suspend_value");
        }
        else if (s.equals("initialized")) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "emulatorSessionDetails_status_init_value");
        }
        else {
            return s;
        }
    }

    public String getLastActivity() {
        return session.getLastActivity();
    }

    /**
     * "forever", "session" and "never" map to localized text; any other value is returned as the
     * model gives it.
     */
    public String getResumability() {
        String r = session.getResumability();
        if (r.equals("forever")) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "emulatorSessionDetails_resumability_forever_value");
        }
        else if (r.equals("session")) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "emulatorSessionDetails_resumability_session_value");
        }
        else if (r.equals("never")) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "emulatorSessionDetails_resumability_never_value");
        }
        else {
            return r;
        }
    }

    public String getClientIP() {
        return session.getClientIP();
    }

    public String getProtocolEngine() {
        return session.getProtocolEngine();
    }
}

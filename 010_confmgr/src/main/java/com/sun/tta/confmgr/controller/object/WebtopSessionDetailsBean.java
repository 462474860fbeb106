/*
 * Backs a page that shows one webtop session. isSessionLoaded takes the session id left in the
 * ContentBean session attribute, clears that attribute, and loads a WebtopSession for the id. The
 * other getters read from that loaded session, so the page must call isSessionLoaded first and use
 * them only when it returns true. Two getters turn raw status codes into localized labels and pass
 * other values through unchanged.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.object.WebtopSession;

import java.rmi.RemoteException;

public class WebtopSessionDetailsBean {

    private WebtopSession session = null;

    public boolean isSessionLoaded() throws  RemoteException {
        // The id is read once and then cleared, so each id is used a single time. On a later call
        // with an empty id, session is not reset, so a session loaded earlier is kept and true is
        // returned.
        String id = ((ContentBean) Context.getSessionAttribute("ContentBean")).getSession();
        ((ContentBean) Context.getSessionAttribute("ContentBean")).setSession("");
        if ((id != null) && (id.length() > 0)) {
            session = new WebtopSession(id);
            // If loading fails, session is dropped, so the method returns false for this id.
            if (!session.loadSession()) {
                session = null;
            }
        }
        return (session != null);
    }
    
    public String getId() {
        // This and the following getters use session directly, so they rely on isSessionLoaded
        // having returned true.
        return session.getId0();
    }

    public String getUser() {
        return session.getUser();
    }

    public String getUserName() {
        return session.getUserName();
    }

    public String getLoginTime() {
        return session.getLoginTime();
    }

    public String getConnectionType() {
        // "STD" and "SSL" map to localized labels, and any other value is returned raw.
        String connType = session.getSecurity();
        if (connType.equals("STD")) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                                          "webtopSessionDetails_connType_std_value");
        } else if (connType.equals("SSL")) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                                          "webtopSessionDetails_connType_ssl_value");
        }
        return connType;
    }

    public String getSgdServer() {
        return session.getSgdServerName();
    }

    public String getPort() {
        return session.getPort();
    }

    public String getConnectionBaseRoute() {
        return session.getConnectionBaseRoute();
    }

    public String getFirewallTraversal() {
        return session.getFirewallTraversal();
    }

    public String getClientIP() {
        return session.getClientIP();
    }

    public String getTccPort() {
        return session.getTCCPort();
    }

    public String getUserAgent() {
        return session.getUserAgent();
    }

    public boolean isClientSession() {
        return session.hasClientProperties();
    }
    
    public String getClientLocation() {
        return session.getClientLocation();
    }

    public String getClientLogFile() {
        return session.getClientLogFile();
    }

    public String getClientOS() {
        return session.getClientOS();
    }
    
    public String getClientPrinterName() {
        return session.getClientPrinterName();
    }

    public String getClientPrintStatus() {
        // "0" and "1" map to localized labels, any other code is returned as it is, and null gives
        // "".
        String printStatus = session.getClientPrintStatus();
        if (printStatus != null) {
            if (printStatus.equals("0")) {
                return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                                              "webtopSessionDetails_clientPrintStatus_0_value");
            } else if (printStatus.equals("1")) {
                return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                                              "webtopSessionDetails_clientPrintStatus_1_value");
            }
            return printStatus;
        }
        return "";
    }

    public String getClientDisplayWidth() {
        return session.getClientDisplayWidth(); 
    }

    public String getClientDisplayHeight() {
        return session.getClientDisplayHeight(); 
    }

    public String getClientColorDepth() {
        return session.getClientColorDepth();
    }

    public String getDefaultListenerId() {
        return session.getDefaultListenerId();
    }

    public String getLastCdmActivity() {
        return session.getLastCdmActivity();
    }

    public String getLastPrintActivity() {
        return session.getLastPrintActivity();
    }

    public String getLastEmulatorActivity() {
        return session.getLastEmulatorActivity();
    }

    public String getCurrentTime() {
        // Formats the current time through Context's localized date-time formatting.
        return Context.getL10nDateTime(System.currentTimeMillis());
    }
}

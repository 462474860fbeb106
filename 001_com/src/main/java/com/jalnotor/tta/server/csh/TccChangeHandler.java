/*
 * Publishes terminal client connection events ("added", "changed" or "removed") as CSH events of
 * type "Tcc", each with a query-style payload that starts with this server's id and, when a client
 * session object is given, its TCC and authentication status.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.server.server.soap.SessionIdentifier;

public class TccChangeHandler extends ChangeHandler {

    /**
     * Fixed once at class load, so every event from this process carries the same id value.
     */
    final static long serverId = System.currentTimeMillis();

    public static void connectionAdded(String sessionId,ClientSessionObject cso) { fireEvent ("added",sessionId,cso); }
    public static void connectionChanged(String sessionId,ClientSessionObject cso) { fireEvent ("changed",sessionId,cso); }
    public static void connectionRemoved(String sessionId) {fireEvent("removed", sessionId, null); }

    protected static void fireEvent(String action,String sessionModelId,ClientSessionObject cso) {
        SessionIdentifier si = new SessionIdentifier(sessionModelId,false);
        String sessionId = si.getSessionId();

        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append("=");
        sb.append(Long.toString(serverId));
        // connectionRemoved passes null, so its payload is only "id=<serverId>"; otherwise it
        // reads like "id=<serverId>&tccstatus=true&authstatus=false".
        if (cso != null) {
            sb.append("&");
            sb.append("tccstatus");
            sb.append("=");
            if (cso.doesGlobalSessionHaveTcc() == false) {
                sb.append(Boolean.FALSE.toString());
            }
            else {
                sb.append(Boolean.TRUE.toString());
            }
            sb.append("&");
            sb.append("authstatus");
            sb.append("=");
            if (cso.isGlobalSessionAuthenticated() == false) {
                sb.append(Boolean.FALSE.toString());
            }
            else {
                sb.append(Boolean.TRUE.toString());
            }
        }
        CSHEvent e = new CSHEvent(sessionId,"Tcc",generateData("Tcc",action,sb.toString()));
        CSHEventManager.getEventManager().fireEvent(e);
    }

}

package com.jalnotor.tta.server.common;

import com.jalnotor.cid.event.SimpleAdaptable;
import com.jalnotor.tta.server.csh.CSHEventListener;
import com.jalnotor.tta.server.csh.ClientSessionObject;

/**
 * This class encapsulates keeping track of a client session and the
 * identifiers of the dispatcher within it.
 */
public abstract class Dispatcher extends SimpleAdaptable implements CSHEventListener
{
    private String m_sessionId;
    private String m_connectionId;
    private String m_handler;
    private String m_target;
    private String m_name;
    private String m_key;
    private String m_destination;
    private String m_concatName;
    private ClientSessionObject m_cso;

    /**
     * Construct dispatcher
     * @param sessionId the session ID
     * @param connectionId the connection ID
     * @param handler the dispatcher handler
     * @param target the dispatcher target
     * @param name the dispatcher name
     * @param key the dispatcher key
     * @param destination the dispatcher destination
     * @param cso the client session object
     * @throws IllegalArgumentException if the client session object is null
     */
    protected Dispatcher(String sessionId,
        String connectionId, String handler, String target, 
        String name, String key, String destination, 
        ClientSessionObject cso) throws IllegalArgumentException {
        // A SimpleAdaptable built with 1; the cso check runs only after this call.
        super(1);

        if (cso == null)
            throw new IllegalArgumentException("ClientSessionObject cannot be null");

        m_sessionId = sessionId;
        m_connectionId = connectionId;
        m_handler = handler;
        m_target = target;
        m_name = name;
        m_key = key;
        m_destination = destination;
        m_cso = cso;

        // The concatenation leaves out sessionId and key, and null parts are skipped with no
        // separator, so different field splits can give the same string.
        StringBuilder concatNameBuilder = new StringBuilder();
        if (connectionId != null) concatNameBuilder.append(connectionId);
        if (handler != null)      concatNameBuilder.append(handler);
        if (target != null)       concatNameBuilder.append(target);
        if (name != null)         concatNameBuilder.append(name);
        if (destination != null)  concatNameBuilder.append(destination);

        // If every part is null, m_concatName stays null rather than becoming an empty string.
        if (concatNameBuilder.length() > 0) {
            m_concatName = concatNameBuilder.toString();
        }
    }

    /**
     * Return the client session id for this dispatcher
     * @return the session id
     */
    public String getSessionId() {
        return m_sessionId;
    }
    
    /**
     * Returns the connection ID for this dispatcher
     * @return the connection ID
     */
    public String getConnId() {
        return m_connectionId;
    }


    /**
     * Return the handler for this dispatcher
     * @return the handler
     */
    public String getHandler() {
        return m_handler;
    }

    /**
     * Return the target for this dispatcher
     * @return the target
     */
    public String getTarget() {
        return m_target;
    }

    /**
     * Return the name for this dispatcher
     * @return the name
     */
    public String getName() {
        return m_name;
    }

    /**
     * Return the key for this dispatcher
     * @return the key
     */
    public String getKey() {
        return m_key;
    }

    /**
     * Return the destination for this dispatcher
     * @return the destination
     */
    public String getDestination() {
        return m_destination;
    }

    /**
     * Return the concat name for this dispatcher
     * @return the concat name
     */
    public String getConcatName() {
        return m_concatName;
    }

    /**
     * Return the session view id for this dispatcher
     * @return the session view id
     */
    public String getSessionViewId() {
        // The value is looked up in the session object on every call; it is not cached.
        return m_cso.getSessionViewId(m_sessionId);
    }

    /**
     * Return the view id for this dispatcher
     * @return the view id
     */
    public String getViewId() {
        return m_cso.getViewId();
    }

    /**
     * Return the client session object for this dispatcher
     * @return the client session object
     */
    public ClientSessionObject getClientSessionObject() {
        return m_cso;
    }

    /**
     * Notify the automatic logout of a session.
     * @param connectionLost
     *            indicates whether all sessions have ended
     */
    public void notifyAutomaticLogout(boolean connectionLost) {
        // The notification goes only to connections whose "tccconnection" attribute parses as
        // true; a missing attribute parses as false, so nothing is sent.
        String tccStatus = m_cso.getConnectionAttribute("tccconnection");
        boolean isTCC = Boolean.valueOf(tccStatus);
        if (!isTCC) return;
        
        // Applications Ended notify is sent in either case
        if (connectionLost) {
            m_cso.sendApplicationsEndedNotify(m_sessionId, true);
        }
        else {
            m_cso.sendApplicationsEndedNotify(m_sessionId, false);                        
        }
    }
}

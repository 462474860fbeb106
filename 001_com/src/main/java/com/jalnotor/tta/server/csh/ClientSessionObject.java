package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.common.SlashCharacterEscaper;
import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.EnhancedConfigListener;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.IFilterValues;
import com.jalnotor.tta.common.connection.soap.SOAPPeerConnection;
import com.jalnotor.tta.common.jndi.provider.resources.ProfileModifier;
import com.jalnotor.tta.common.jndi.provider.tokencache.TokencacheAccessor;
import com.jalnotor.tta.common.jndi.util.ENSAttributeAggregation;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPConstants;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.endpoint.ClientInfo;
import com.jalnotor.tta.server.endpoint.ClientInfoFactory;
import com.jalnotor.tta.server.endpoint.EndPointInfo;
import com.jalnotor.tta.server.endpoint.EndPointInfoException;
import com.jalnotor.tta.server.endpoint.EndPointInfoProvider;
import com.jalnotor.tta.server.endpoint.ForwardedConnectionInfo;
import com.jalnotor.tta.server.glue.LoginCtx;
import com.jalnotor.tta.server.login.WebtopSessionDeathEvent;
import com.jalnotor.tta.server.login.WebtopSessionDeathListener;
import com.jalnotor.tta.server.login.authenticationtoken.Profile;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;
import com.jalnotor.tta.server.server.ISubmissionToClient;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SOAPConnectionInfo;
import com.jalnotor.tta.server.server.soap.SOAPMasterConnectionInfo;
import com.jalnotor.tta.server.server.soap.SOAPReader;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.soap.WebserviceRequest;
import com.jalnotor.tta.server.server.webservices.WebservicesInfo;
import com.jalnotor.tta.server.sessions.SessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;
import com.jalnotor.tta.server.soapcommands.SOAPCommandsLogPolicy;
import com.lorranix.tta.webservices.Item;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingEvent;

/**
 * ClientSessionObject contains state information about the client session,
 * i.e. views, tcp and connection data, associated with the WebserviceSession
 * and SOConnections.
 */

public class ClientSessionObject {

    private static final String RPC_PREFIX = "http://sgd.sun.com/webservices/rpc/";
    private static final String SO_NAMESPACE = RPC_PREFIX + "SO";

    private static final String ROOT_CERTS = "lorranix-config-host-rootcerts";

    /**
     * The prefix which identifies a gateway-specific feature
     */
    private static final String GW_FEATURE_PREFIX = "gateway-";

    /**
     * The prefix which identifies a server-specific feature
     */
    private static final String SERVER_FEATURE_PREFIX = "server-";

    /*
     * Client print states written to the webtop session object
     */
    private static final int WSO_PRI_STATE_NO_TCC = 0;
    private static final int WSO_PRI_STATE_RESUMED = 1;
    private static final int WSO_PRI_STATE_PAUSED = 3;
    private static final int WSO_PRI_STATE_NO_INFO = 4;

    /*
     * The GlobalSessionObject associated with this object.
     */
    private GlobalSessionObject m_gso;

    private String m_viewId;

    /**
     * The parent CSO of this view CSO.
     */
    private ClientSessionObject m_parent;

    /**
     * ServerOutpostMapping owner for transfer of editor window opened locally
     */
    private boolean m_ownServerOutpostMapping;

    /**
     * The ClientConnection with which this view CSO object is associated
     */
    private ClientConnection m_clientConnection;

    /**
     * Any launched application dependant on this view
     */
    private ArrayList m_dependantViews;

    /**
     * Table of pending launch messages
     */
    private Hashtable m_pendingLaunches;

    /**
     * Parameters with which the session has been loaded
     */
    private Hashtable m_loadPageAttributes;

    /**
     * Storage for attributes associated with the application.
     */
    private Hashtable m_applicationAttributes;

    private String m_preferredLanguage;

    private Hashtable<String, String> m_TCCAttributes;

    /**
     * Store of any print jobs to be shown on the TCC
     */
    private final ArrayList m_printJobs;

    private IServerPolicy m_serverPolicy;

    private IAuthAgent m_authAgent;

    private static volatile CertConfig sm_certConfig;

    /**
     * Capabilities Features
     */
    public static final String ARRAY_FEATURE = "array";

    /**
     * XML element names used for roaming attributes
     */
    protected static final String ROAMING_ROAMABLE = "roamable";
    protected static final String ROAMING_ATTRIBUTE = "attribute";

    /**
     * Create a view of the given global session.
     */
    public ClientSessionObject(GlobalSessionObject gso, int sessionId) {

        // make sure the Certs Config stuff is kicked off
        if (sm_certConfig == null) {
            // Double-checked locking: sm_certConfig is volatile, so a thread that sees it non-null
            // after the lock also sees it fully built. Only the first view pays for the lock, and
            // at most one CertConfig is ever built.
            synchronized (ClientSessionObject.class) {
                if (sm_certConfig == null) {
                    sm_certConfig = new CertConfig();
                }
            }
        }

        m_gso = gso;

        // The maps are created before the ClientConnection, because setApplicationAttribute below
        // writes into m_applicationAttributes.
        m_applicationAttributes = new Hashtable<String, Object>();
        m_TCCAttributes = new Hashtable<String, String>();
        m_pendingLaunches = new Hashtable<Long, SOAPSender>();
        m_printJobs = new ArrayList<String>(5);
        m_dependantViews = new ArrayList<ClientSessionObject>(5);

        m_viewId = Integer.toString(sessionId);
        m_preferredLanguage = "en-us"; // default locale

        /*
         * Newly allocated global session added to ClientConnection object
         */
        try {
            // Each new view starts with its own ClientConnection; associateClient can replace it
            // later when the view is linked to a parent's connection.
            m_clientConnection = new ClientConnection(m_gso);
            m_clientConnection.associateView(m_viewId, this);

            /* No TCC connection yet; set the client printer state to "noclientprinter" */
            this.setConnectionAttribute("tccconnection", Boolean.FALSE.toString());

            // The SOAPCallException from this call is swallowed, so a view can exist without these
            // initial attributes. setClientPrintState returns early for "noclientprinter", so only
            // the map entry is written.
            this.setApplicationAttribute("clientprintqueue", "noclientprinter", null);
        } catch (SOAPCallException se) {
        }

        // The policy is read after the connection setup, so m_serverPolicy is not yet set while
        // the constructor's attribute calls run.
        m_serverPolicy = ServerPolicy.getServerPolicy();
    }

    /**
     * Add an emulator session association with this view
     * 
     * @param sessionId
     */
    public void addEmulatorSession(String sessionId) {
        m_gso.addEmulatorSession(getViewId(), sessionId);
    }

    /**
     * De-associate an emulator session with this view
     * 
     * @param sessionId
     */
    public void removeEmulatorSession(String sessionId) {
        m_gso.removeEmulatorSession(sessionId);
    }

    /**
     * Retrieve a list of the emulator sessions associated with this view
     * 
     * @return an ArrayList containing the names of all associated emulator sessions
     */
    public ArrayList getEmulatorSessions() {
        return m_gso.getEmulatorSessions(getViewId());
    }

    /**
     * Tests if this object is the owner of the ServerOutpostMapping
     * 
     * @return true if if this object is the owner of the ServerOutpostMapping
     */
    public boolean isServerOutpostMappingOwner() {
        return m_ownServerOutpostMapping;
    }

    /**
     * Sets the ownership of the ServerOutpostMapping to this object
     */
    public void setAsServerOutpostMappingOwner() {
        m_ownServerOutpostMapping = true;
    }

    /**
     * Add the supplied Id as a key to store mapping values for the Scott session id and Web services ClientId against.
     * 
     * @param sessionId
     * @param webappId
     */
    public void storeWebappMappings(String sessionId, String webappId) {
        if (sessionId == null) {
            /*
             * No need to maintain mapping
             */
            return;
        }
        /*
         * Store mapping that maps non-session Id to the webapp client Id
         */
        GlobalSessionObject.addIdClientIdMapping(sessionId, getLoginCtx().getWebservicesClientId());
        /*
         * Store mapping of session Id to webapp Id
         */
        m_gso.addIdEmulatorSessionMapping(sessionId, webappId);
    }

    /**
     * Returns the parent client session object. This mapping determined using information in the id parameter.
     * If this is the first use of the id, map it against this ClientSessionObject
     * 
     * @param id
     *            WebApp Id string
     * @return the parent ClientSessionObject
     */
    public ClientSessionObject getParentView(String id) {

        ClientSessionObject parentView = null;

        // A mapping is present only on the first use of the id. It is consumed here, so any later
        // call with the same id returns null.
        String ownerId = m_gso.getIdEmulatorSessionMapping(id);
        if (ownerId != null) {
            /*
             * First association can be transferred and the mapping can be removed
             * Progress will now me in the understanding of the owner ID meaning a link is made and
             * all following launches with this owner ID are made with this ClientSessionObject
             * as the parent.
             */
            m_gso.removeIdEmulatorSessionMapping(id);
            // From here on, launches that carry ownerId resolve to this view through the
            // emulator-session view mapping.
            m_gso.addEmulatorSessionViewMapping(ownerId, this);
            parentView = m_gso.getOwner(ownerId);
        }
        return parentView;
    }

    public void assignParent(String webappId) {
        // The child is looked up through the mapping that getParentView recorded. A null result
        // means no child registered under webappId, and nothing changes.
        ClientSessionObject childView = m_gso.getEmulatorSessionViewMapping(webappId);
        if (childView != null) {
            childView.setParent(this);
            /*
             * Set the ClientConnection of this CSO to be view of the just-created webapp
             * view.
             */
            childView.associateClient(getClientConnection());
        }
    }

    public void setParent(ClientSessionObject parent) {
        m_parent = parent;
    }

    public ClientSessionObject getParent() {
        return m_parent;
    }

    /**
     * Generate a unique identifier for a WebappId.
     * 
     * This is based on the current time and the a SecureRandom value formated as a String
     * 
     * @return a unique identifier designed to be used as an WebappId
     */
    public static String getWebappId() {
        // The id is the timestamp digits followed directly by a signed random long with no
        // separator, so its length varies and it may contain a '-'.
        Long timestamp = SessionModel.getInstance().getUniqueTimeStamp();
        Long secureRandom = new SecureRandom().nextLong();
        StringBuilder webappId = new StringBuilder(timestamp.toString());
        webappId.append(secureRandom.toString());
        return webappId.toString();
    }

    /**
     * The client is informing us that it has detected the end of a view session so
     * we must delete the view.
     *
     * @return true if no views of the global session remain
     */
    public boolean endView(SessionIdentifier sessionIdentifier) {
        boolean exitCronSessionSO = false;
        boolean exitClientConnection = false;

        // The class lock serialises every endView across all views. This keeps a parent and its
        // children from tearing down the shared GSO and connection state at the same time. The
        // recursive calls below re-enter the same lock, which is allowed because Java monitors are
        // reentrant.
        synchronized (ClientSessionObject.class) {

            /*
             * Delete the view with no further action.
             */
            m_gso.deleteView(getViewId());

            /*
             * Remove ourselves from the dependant list of our parent.
             */
            if (getParent() != null) {
                getParent().removeDependantView(this);
            }

            // The list is read again after deleteView, so an empty map here means this was the
            // last view.
            Map gsoViews = m_gso.getViewList();
            if (gsoViews.isEmpty()) {
                exitCronSessionSO = true;
            } else {
                // Recursive endView calls remove entries from the same view list while this loop
                // walks it. Whether the iterator survives that depends on the map type returned by
                // getViewList.
                Iterator<ClientSessionObject> i = gsoViews.values().iterator();
                while (i.hasNext()) {
                    ClientSessionObject cso = i.next();
                    if (cso.getParent() != null) {
                        if (cso.getParent().equals(this)) {
                            /*
                             * We are the parent so handle the child..
                             */
                            if (isDependantView(cso)) {
                                /*
                                 * Recursively end this view...
                                 */
                                cso.endView(sessionIdentifier);
                            } else {
                                /*
                                 * Disassociate from our child view.
                                 */
                                cso.disassociateClient();
                            }
                        }
                    }
                }

                /*
                 * If no more views exist then kill the GlobalSessionObject
                 */
                if (m_gso.getViewList().isEmpty()) {
                    // The list is checked again because the recursive endView calls above may have
                    // removed the remaining views.
                    exitCronSessionSO = true;
                }
            }

            /*
             * Disassociate this ssession from the SOConnection we are associated with
             */

            if (getClientConnection().getSOConnection() != null) {
                // The view is detached from the connection only when an SOConnection exists. If
                // none exists, exitClientConnection stays false.
                getClientConnection().disassociateView(getViewId());
                if (!getClientConnection().hasAssociatedViews()) {
                    exitClientConnection = true;
                }
            }

            // If the connection is being dropped, there is no one left to take over the mapping.
            // The mapping is removed after the lock instead.
            if (!exitClientConnection && isServerOutpostMappingOwner()) {
                /*
                 * Transfer ownership of ServerOutpostMapping to another view on this connection
                 */
                Hashtable associatedViews = getClientConnection().getAssociatedViews();
                String key = null;
                ClientSessionObject cso = null;
                // The loop keeps only the last key and view it enumerates. That is an arbitrary
                // view still on the connection, since this view was removed above.
                for (Enumeration e = associatedViews.keys(); e.hasMoreElements();) {
                    key = (String) e.nextElement();
                    cso = (ClientSessionObject) associatedViews.get(key);
                }
                // The cookie is read before ownership moves; both views share the same
                // ClientConnection, so they see the same cookie.
                String connectionCookie = getConnectionCookie();
                /*
                 * Assume we can just grab any view off the connection.
                 */
                cso.setAsServerOutpostMappingOwner();
                cso.setConnectionCookie(connectionCookie);
                /*
                 * Change the record held in ServerOutpostMapping to keep it up to date
                 */
                StringBuilder appId = new StringBuilder(sessionIdentifier.getSessionId());
                appId.append(":");
                appId.append(key);
                String xSessionId = WebservicesInfo.transferServerOutpostMapping(connectionCookie, appId.toString());
                if (xSessionId != null) {
                    /*
                     * Drop the server outpost session entry of the transferred mapping
                     */
                    SOAPMasterConnectionInfo.getInstance().removeServerOutpostSessionEntry(xSessionId);
                }
            }

            try {
                // A logout failure in the auth agent is only logged, so view teardown always
                // finishes.
                IAuthAgent authAgent = getAuthAgent();
                if (authAgent != null) {
                    authAgent.logout();
                }
            } catch (Exception e) {
                /*
                 * Log and ignore
                 */
                CSHLogPolicy.POLICY.failedToRemoveAgent(sessionIdentifier.getSessionId(), e);
            }
        }

        // The code from here runs outside the class lock, so the event firing and logout below
        // never hold the global lock while they do network I/O.
        if (exitClientConnection) {
            /* Remove just the last Connection Id */
            String connectionCookie = getConnectionCookie();
            if (connectionCookie != null) {
                WebservicesInfo.removeServerOutpostMapping(connectionCookie);
            }

            // The cookie mapping is removed before the client is shut down, and shutdown happens
            // only when this was the last view on the connection. Other views get only a Logout
            // event.
            TccChangeHandler.connectionChanged(sessionIdentifier.getSessionId(), this);

            closedownClient(sessionIdentifier.getSessionId(), "Logout");

        } else {
            fireLogoutEvent(sessionIdentifier.getSessionId());
        }

        try {
            // exitClientConnection tells the event manager whether the connection-wide listeners
            // go too, or only this view's listeners.
            CSHEventManager.getEventManager()
                    .removeViewEventListeners(sessionIdentifier.getSessionId(), getViewId(), exitClientConnection);
        } catch (SOAPCallException soapException) {
            /*
             * If we get this exception it's because no EventManager exists yet so there's no point in continuing.
             */
            return exitCronSessionSO;
        }
        return exitCronSessionSO;
    }

    /**
     * Sets all the sessions with the suspended flag. This way resumable applications can seamlessly restart again
     * straight after login.
     * 
     * @param sessionId
     *            current session id
     * @param serverPolicy
     *            current instance of server policy
     * @throws NamingException
     *             thrown if we are unable to bind up the correct context.
     * @throws SOAPCallException
     *             thrown if we are unable to instantiate a user's context
     */
    public void suspendAllOwnedSessions(String sessionId, IServerPolicy serverPolicy) throws NamingException,
            SOAPCallException, InvalidNameException {
        // The returned Name is changed in place by add(), so it has to be a copy owned by this
        // call.
        Name viewsTFN = serverPolicy.getTFNGlobalServiceRoot("views");
        DirContext userContext = getValidUserContext(sessionId);
        String user = getValidUsername(sessionId);
        viewsTFN.add("_user");
        viewsTFN.add(user);
        DirContext ctx = (DirContext) userContext.lookup(viewsTFN);
        // This builds an LDAP OR filter such as (|(scottasessionid=a)(scottasessionid=b)). If
        // there are no sessions it yields "(|)".
        StringBuilder filter = new StringBuilder("(");
        filter.append("|");
        ArrayList sessions = getEmulatorSessions();
        for (Iterator it = sessions.iterator(); it.hasNext();) {
            String currentSessionId = (String) it.next();
            filter.append("(");
            filter.append("scottasessionid");
            filter.append("=");
            filter.append(currentSessionId);
            filter.append(")");
            // Each session is detached from this view while the filter is being built. The list
            // was taken before the loop, so the loop is not affected.
            removeEmulatorSession(currentSessionId);
        }
        filter.append(")");
        // Subtree search with no count or time limit, no returned-object flag and no link
        // dereferencing. All attributes are returned.
        SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
        Enumeration emulatorSessionPaths = ctx.search("", filter.toString(), controls);
        BasicAttributes attrs = new BasicAttributes("scottasessionstate", "suspended");
        while (emulatorSessionPaths.hasMoreElements()) {
            SearchResult result = (SearchResult) emulatorSessionPaths.nextElement();
            StringBuilder sessionPath = new StringBuilder(result.getName());
            // The trailing "/" makes the name refer to the entry as a context, which is the form
            // the modify call expects here.
            sessionPath.append("/");
            ctx.modifyAttributes(sessionPath.toString(), DirContext.REPLACE_ATTRIBUTE, attrs);
        }
    }

    public void associateClient(ClientConnection clientConnection) {
        /* Remove just the last Connection Id */
        WebservicesInfo.removeServerOutpostMapping(getConnectionCookie());

        /*
         * New ClientConnection object
         */
        m_clientConnection = clientConnection;
        m_clientConnection.associateView(getViewId(), this);
    }

    protected void disassociateClient() {
        getClientConnection().disassociateView(getViewId());
        setConnectionAttribute("tccconnection", Boolean.FALSE.toString());
    }

    public void transferTCCData(ClientSessionObject prevCSO) throws SOAPCallException {
        /*
         * Transfer connection data from old view object
         */
        String clientIpAddress = prevCSO.getConnectionAttribute("connectionclientip");
        if (clientIpAddress != null) {
            setConnectionAttribute("connectionclientip", clientIpAddress);
        }

        String headerSecurity = prevCSO.getConnectionAttribute("connheadersecurity");
        if (headerSecurity != null) {
            setConnectionAttribute("connheadersecurity", headerSecurity);
        }
        /*
         * Transfer the client printer queue state to the new view object
         */
        DirContext webSession = null;
        try {
            /*
             * Look up the webtop session context
             */
            webSession = (DirContext) (getLoginCtx().getUserContext()).lookup(m_gso.getWebtopSessionFeature());
            // A naming failure only skips refreshing the print queue state. The TCC attributes are
            // still copied.
            setUpClientPrintQueue(webSession);
        } catch (NamingException ne) {
        }

        /*
         * Propagate the TCC attributes
         */
        setTCCAttributes(prevCSO.getTCCAttributes());
    }

    public final void setApplicationAttribute(String propName, Object value, DirContext webSession)
            throws SOAPCallException {
        if (value instanceof String) {
            // String values are stored under a lower-cased key, but array values below keep
            // propName as given. Lookups must match whichever case was used to store.
            String name = propName.toLowerCase();
            if (name.equals("clientprintqueue")) {
                // The print state is applied before the new value is stored, because
                // setClientPrintState compares against the value still in the map.
                setClientPrintState(value.toString(), null);
            }

            if (name.equals("preferredlanguage")) {
                setPreferredLanguage(value.toString());
            }

            /*
             * All application identification information will be stored explicitly here only
             */
            m_applicationAttributes.put(name, value);
        } else if (value.getClass().isArray()) {
            Vector<Object> newVector = new Vector<Object>();
            // The cast needs an array of objects; a primitive array throws ClassCastException.
            Object[] arrayElements = (Object[]) value;

            for (int count = 0; count < arrayElements.length; count++) {
                newVector.addElement(arrayElements[count]);
            }

            m_applicationAttributes.put(propName, newVector);
        }
    }

    public void appendApplicationAttribute(String propName, Object param2) throws SOAPCallException {
        String key = propName.toLowerCase();
        Object value1 = m_applicationAttributes.get(key);
        if (value1 == null) {
            // This goes through setApplicationAttribute, so the special keys clientprintqueue and
            // preferredlanguage still take effect on the first value.
            setApplicationAttribute(key, param2, null);
        } else if ((value1 instanceof String) && (param2 instanceof String)) {
            // A second String value turns the entry into a Vector, first value first. For example,
            // "a" then "b" gives [a, b].
            Vector<Object> newVector = new Vector<Object>();
            newVector.addElement(value1);
            newVector.addElement(param2);
            m_applicationAttributes.put(key, newVector);
        } else if ((value1 instanceof String) && (param2 instanceof Vector)) {
            ((Vector) param2).addElement(value1);
            m_applicationAttributes.put(key, param2);
        } else if ((value1 instanceof Vector) && (param2 instanceof String)) {
            ((Vector) value1).addElement(param2);
            m_applicationAttributes.put(key, value1);
        } else if ((value1 instanceof Vector) && (param2 instanceof Vector)) {
            Vector<Object> currentVector = (Vector) value1;
            Enumeration<Object> values = ((Vector) param2).elements();

            while (values.hasMoreElements()) {
                // Merged elements are converted to Strings; the existing Vector is grown in place.
                currentVector.addElement(values.nextElement().toString());
            }

            m_applicationAttributes.put(key, value1);
        }
    }

    public void setApplicationAttributes(Item[] soWebtopJoinProperties) throws SOAPCallException {
        for (int count = 0; count < soWebtopJoinProperties.length; count++) {
            appendApplicationAttribute(soWebtopJoinProperties[count].getKey(), soWebtopJoinProperties[count].getValue());
        }
    }

    public void clearApplicationAttributes() {
        m_applicationAttributes.clear();
    }

    public void removeApplicationAttribute(String propName) {
        m_applicationAttributes.remove(propName);
    }

    public Hashtable getApplicationAttributes() {
        return m_applicationAttributes;
    }

    /**
     * Get the application attribute for the supplied key.
     * 
     * @param key
     *            a key representing the attribute to be returned
     * @return The values held for the supplied key in the session map as a String.<br>
     *         If no value is held return null If multiple values are held return the first one mapped
     */
    public String getApplicationAttribute(String key) {
        Object value = m_applicationAttributes.get(key);
        if ((value == null) || (value instanceof String)) {
            return (String) value;
        } else if (value instanceof Vector) {
            // Only the first element of a multi-valued attribute is returned. An empty Vector
            // makes firstElement throw NoSuchElementException.
            return (String) ((Vector) value).firstElement();
        }
        return value.toString();
    }

    public void setTCCAttribute(String name, String value) {
        m_TCCAttributes.put(name, value);
    }

    public void setTCCAttributes(Hashtable table) {
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            // Values are flattened with toString. Keys that exist only in this map survive, so
            // this merges rather than replaces.
            setTCCAttribute(key, table.get(key).toString());
        }
    }

    public String getTCCAttribute(String name) {
        return m_TCCAttributes.get(name);
    }

    public void clearTCCAttributes() {
        m_TCCAttributes.clear();
    }

    public Hashtable getTCCAttributes() {
        return m_TCCAttributes;
    }

    public void setTCCHelperPort(int helperPort) {
        /* Associate the port with this client */
        setConnectionAttribute("tccport", Integer.toString(helperPort));
        // The "tccconnection" flag read by sendUserInfo and serverOutpostAuditConnection is set to
        // true here.
        setConnectionAttribute("tccconnection", Boolean.TRUE.toString());
    }

    public String getTCCHelperPort() {
        return getConnectionAttribute("tccport");
    }

    /*
     * -------------------------------------------------- Pending Launch methods
     * --------------------------------------------------
     */

    /**
     * Whilst no Network Platform Connector has made contact, queue the launch.
     */

    public void addPendingLaunch(SOAPSender launchObject) {
        // The key is the queueing time in milliseconds. A launch queued in a millisecond that is
        // already taken moves to the next free millisecond.
        long key = System.currentTimeMillis();
        while (m_pendingLaunches.putIfAbsent(Long.valueOf(key), launchObject) != null) {
            key++;
        }
    }

    /**
     * Expire (remove) any launches that have timed out. N.B. This is not a precise timeout.
     *
     * @param timeOutPeriod
     *            in seconds before a launch has expired
     */
    private void expirePendingLaunch(int timeOutPeriod) {
        // Hashtable key enumerations do not fail fast, so removing entries while walking is
        // tolerated. Entries may still be skipped or seen in any order.
        for (Enumeration<Long> enumeration = m_pendingLaunches.keys(); enumeration.hasMoreElements();) {
            Long entry = enumeration.nextElement();
            // The timeout is in seconds and the keys in milliseconds. For example, 60 gives 60000
            // ms, so a launch queued 61 s ago is removed.
            if ((System.currentTimeMillis() - entry) > timeOutPeriod * 1000) {
                m_pendingLaunches.remove(entry);
            }
        }
    }

    /**
     * Resend the pending launch commands, stopping at the first one that cannot be sent
     */

    public void restartPendingLaunch() {
        // Hashtable gives no ordering, so launches are not resent oldest first. The break stops at
        // the first failed send, wherever it falls, and leaves the rest queued.
        for (Enumeration e = m_pendingLaunches.keys(); e.hasMoreElements();) {
            Long timeStamp = (Long) e.nextElement();
            SOAPSender soapCmd = (SOAPSender) m_pendingLaunches.get(timeStamp);

            if (!getClientConnection().sendSoapRequest(soapCmd)) {
                CSHLogPolicy.POLICY.serverOutpostWriteFailed(soapCmd.getSessionId(), soapCmd.getFunctionName());
                break;
            }
            /*
             * Remove the pending launch ...
             */
            m_pendingLaunches.remove(timeStamp);
        }
    }

    /**
     * Expire stale pending launches and refresh the connection cookie
     */
    public void serverOutpostAuditConnection(String connectionCookie) {

        /*
         * Remove any invalid pending launches only when no TCC is connected.
         */
        if (!Boolean.valueOf(getConnectionAttribute("tccconnection"))) {
            // Expiry is skipped while a TCC is connected, so queued launches never time out then.
            expirePendingLaunch(m_serverPolicy.getSOReconnectionTimer());
        }

        updateConnectionCookie(connectionCookie, true, m_serverPolicy);

    }

    /**
     * get the connection name
     */
    public String getConnectionName() {
        return "connectionName";
    }

    /**
     * get the preferred language (from crons browser, otherwise defaults to en-us)
     *
     * @return html lang string representation, ex: 'en-us'
     */
    public String getPreferredLanguage() {
        return m_preferredLanguage;
    }

    public void setPreferredLanguage(String language) {
        m_preferredLanguage = language;
    }

    /*
     * -------------------------------------------------- Load Page Attributes methods
     * --------------------------------------------------
     */

    public void setLoadPageAttributes(String url, String frame, String helperId) {

        m_loadPageAttributes = new Hashtable<String, String>(5);
        // Empty strings are treated like null and never stored. A missing key means "not given".
        if (url != null && url.length() > 0) {
            m_loadPageAttributes.put("url", url);
        }
        if (frame != null && frame.length() > 0) {
            m_loadPageAttributes.put("frame", frame);
        }
        if (helperId != null && helperId.length() > 0) {
            m_loadPageAttributes.put("helperid", helperId);
        }
    }

    public void removeLoadPageAttributes() {

        m_loadPageAttributes = null;
    }

    public Hashtable getLoadPageAttributes() {

        // Callers always get a non-null table. The empty one returned here is not stored, so
        // writes to it are lost.
        return m_loadPageAttributes != null ? m_loadPageAttributes : new Hashtable<String, String>(1);
    }

    /*
     * ------------ methods for managing client printer queue -----------------
     */

    public Enumeration findPrintJobs() {
        String userPath = getLoginCtx().getFQName();
        Enumeration e = null;

        try {
            DirContext userCtx = getLoginCtx().getUserContext();
            String newPath = userPath + "/_service/sco/tta/print";
            SearchControls ctls = new SearchControls();
            String filter = "(objectclass=scottaprintjob)";

            // A null result means the search failed, which is not the same as an empty
            // enumeration. Callers test for both.
            e = userCtx.search(newPath, filter, ctls);
        } catch (Exception ex) {
            CSHLogPolicy.POLICY.searchPrintJobsFailed(userPath, ex);
        }
        return e;
    }

    /*
     * ------------ end client printer queue methods -----------------
     */

    public void addPrintJobConditionally(String jobName) {
        boolean addJob = true;
        String clientPrintQueue = getApplicationAttribute("clientprintqueue");
        // A job is dropped only when a print state is known and is not "resumed". An unknown
        // (null) state still queues it.
        if (clientPrintQueue != null && !(clientPrintQueue.equalsIgnoreCase("resumed"))) {
            addJob = false;
        }
        if (addJob) {
            addPrintJob(jobName);
        }
    }

    public void addPrintJob(String jobName) {
        boolean addToSend = false;
        int printJobsSize = 0;
        /*
         * Check the list has not already got this job
         */
        synchronized (m_printJobs) {
            if (!m_printJobs.contains(jobName)) {
                printJobsSize = m_printJobs.size();
                m_printJobs.add(jobName);
                /*
                 * If we are not currently printing, set the flag for us to send the first job
                 */
                if (printJobsSize == 0) {
                    addToSend = true;
                }
            }
        }

        if (addToSend) {
            // The send happens outside the lock, so network I/O never holds m_printJobs.
            printNextJob();
        }
    }

    public void removePrintJob(String jobName) {
        // The next job is sent only if jobName was queued, so removing an unknown job never
        // triggers an extra send.
        boolean sendNext = m_printJobs.contains(jobName);

        cancelPrintJob(jobName);
        if (sendNext) {
            printNextJob();
        }
    }
    
    public void cancelPrintJob(String jobName) {
        synchronized (m_printJobs) {
            int jobNumber = m_printJobs.indexOf(jobName);
            if (jobNumber != -1) {
                m_printJobs.remove(jobNumber);
            }
        }        
    }
    
    public void cancelAllPrintJobs() {
        // This runs under the m_printJobs lock, like the other queue changes.
        synchronized (m_printJobs) {
            m_printJobs.clear();
        }
    }

    protected void printNextJob() {
        String nextJob = null;
        synchronized (m_printJobs) {
            if (m_printJobs.size() > 0) {
                // The head of the queue is the job now printing. It stays queued until
                // removePrintJob takes it out.
                nextJob = (String) m_printJobs.get(0);
            }
        }
        if (nextJob != null) {
            sendPrintJob(nextJob);
        }
    }

    protected void sendPrintJob(String jobName) {
        SOAPSender launchSender = new SOAPSender(false);
        launchSender.setProcessorNamespace(SO_NAMESPACE);
        launchSender.setProcessorName("SO");
        launchSender.setMessageId(getTransactionId());
        launchSender.setFunctionName("print");
        launchSender.addArgument("jobname", jobName.getClass(), jobName);

        if (!getClientConnection().sendSoapRequest(launchSender)) {
            CSHLogPolicy.POLICY.printRequestNotSent(jobName);
        }
    }

    public void launchPPE(String jobName, SessionIdentifier sessionIdentifier) {
        String sessionId = sessionIdentifier.getSessionId();
        try {
            String webtopUser = getLoginCtx().getFQName();
            Attributes pplAttrs = openPPEProcess(jobName, sessionIdentifier, webtopUser);
            SOAPSender doprintCmd = generateDoPrintRequest(pplAttrs, jobName, webtopUser);

            if (!getClientConnection().sendSoapRequest(doprintCmd)) {
                CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "doprint");
            }
        } catch (Exception e) {
            CSHLogPolicy.POLICY.launchPPEFailed(sessionId, e);
        }
    }

    public Attributes openPPEProcess(String jobName, SessionIdentifier sessionIdentifier, String webtopUser)
            throws InvalidNameException, NamingException {
        DirContext userContext = getLoginCtx().getUserContext();
        String peerName = m_serverPolicy.getPeerDNSName();

        /*
         * Specify access to launch service on the correct peer
         */
        StringBuilder tfnPrefix = new StringBuilder(".../_dns/");
        tfnPrefix.append(peerName);
        tfnPrefix.append("/_service/sco/tta/applaunch");
        boolean memberNotFound = true;
        String element = "printservice";
        CompositeName path = new CompositeName(tfnPrefix.toString());
        CSHLogPolicy.POLICY.launchPPE(sessionIdentifier.getSessionId(), webtopUser);
        path.add(element);

        BasicAttributes initialAttributes = new BasicAttributes(true);

        // add in the useful values for the print job
        BasicAttribute objClass = new BasicAttribute("objectClass");
        objClass.add("top");
        objClass.add("servicepolicy");
        initialAttributes.put(objClass);
        BasicAttribute redirect = new BasicAttribute("donotredirect");
        // memberNotFound is always true here, so "donotredirect" is always set.
        redirect.add(Boolean.valueOf(memberNotFound));
        initialAttributes.put(redirect);
        BasicAttribute name = new BasicAttribute("scottanextjobname");
        name.add(jobName);
        initialAttributes.put(name);
        try {
            // If the webtop session cannot be found, the security, IP and client-info attributes
            // are left out, and the print service is launched with the base attributes only.
            WebtopSessionObject wtso = SOAPComponentBean
                    .getWebtopSessionObject(WebtopSessionModel.getInstance(), sessionIdentifier);
            BasicAttribute wtoConnspc = new BasicAttribute("scottawebtopconnectiontype");
            wtoConnspc.add(wtso.getConnectionSecurity());
            initialAttributes.put(wtoConnspc);
            BasicAttribute wtoEmulSpc = new BasicAttribute("scottawebtopsessionemulatorsecurity");
            wtoEmulSpc.add(wtso.getEmulatorSecurity());
            initialAttributes.put(wtoEmulSpc);
            BasicAttribute origClientIP = new BasicAttribute("scottasessionclientip");
            origClientIP.add(wtso.getClientIP());
            initialAttributes.put(origClientIP);
            BasicAttribute xClientIP = new BasicAttribute("sgdsessionxforwardclientip");
            xClientIP.add(wtso.getXForwardClientIP());
            initialAttributes.put(xClientIP);
            BasicAttribute tccClientIP = new BasicAttribute("sgdsessiontccclientip");
            tccClientIP.add(wtso.getTCCClientIP());
            initialAttributes.put(tccClientIP);
            /*
             * Add the client info
             */
            initialAttributes.put("clientinfo", ClientInfo.toAttrString(getClientInfo()));
        } catch (SOAPCallException e) {
            /*
             * No WebtopSession object ...
             */
        }

        // Creating the subcontext is what starts the print process. Its attributes then carry the
        // session details that generateDoPrintRequest reads.
        DirContext launcher = userContext.createSubcontext(path.toString(), initialAttributes);
        return launcher.getAttributes("");

    }

    private SOAPSender generateDoPrintRequest(Attributes peerLaunchParams, String jobName, String doprintOwner)
            throws NamingException {
        SOAPSender doprintCmd = new SOAPSender(false);
        doprintCmd.setProcessorNamespace(SO_NAMESPACE);
        doprintCmd.setProcessorName("SO");
        doprintCmd.setMessageId(getTransactionId());
        doprintCmd.setFunctionName("doprint");

        /*
         * Process delivered parameters. Add them to the SOAPSender
         */
        String sessionId = peerLaunchParams.get("scottasessionid").get().toString();
        doprintCmd.addArgument("scottasessionid", sessionId.getClass(), sessionId);
        Integer iValue = Integer.valueOf(peerLaunchParams.get("scottasessionport").get().toString());
        doprintCmd.addArgument("scottasessionport", iValue.getClass(), iValue);
        String value = peerLaunchParams.get("scottasessionsecurity").get().toString();
        doprintCmd.addArgument("scottasessionsecurity", value.getClass(), value);
        value = peerLaunchParams.get("scottasessionexternaldnsname").get().toString();
        doprintCmd.addArgument("scottasessionexternaldnsname", value.getClass(), value);
        /*
         * Use the gateway token host if one is given, otherwise the external DNS name.
         */
        String dnsNamePortion = value;
        Attribute dnsName = peerLaunchParams.get("sgdgatewaytokenhost");
        if (dnsName != null) {
            /* Pickup the host name variant */
            dnsNamePortion = dnsName.get().toString();
        }
        value = peerLaunchParams.get("scottasessioncookie").get().toString();
        /*
         * Generate the token mapping and store it in the digest cache. Add the
         * token/join key to the cookie (tccclientstr)
         */
        String mapKey = GatewayTokenDigestCache.generateMapping(sessionId, "DEVC");
        String tccClientStr = addGatewayTokenToCookie(mapKey, value, dnsNamePortion);
        doprintCmd.addArgument("scottasessioncookie", tccClientStr.getClass(), tccClientStr);
        value = peerLaunchParams.get("scottasessionpeerdnsname").get().toString();
        doprintCmd.addArgument("scottasessionpeerdnsname", value.getClass(), value);
        /*
         * Name of job just sent by print service
         */
        doprintCmd.addArgument("jobname", jobName.getClass(), jobName);
        /*
         * Defines whose print job we are dealing with
         */
        doprintCmd.addArgument("scottasessionowner", doprintOwner.getClass(), doprintOwner);
        return doprintCmd;
    }

    public SOAPSender changeSecurity(String type, String sessionId, SOAPConnectionInfo connInfo, boolean useNewKey,
            IServerPolicy serverPolicy) throws SOAPCallException, NetworkServiceException {

        CSHLogPolicy.POLICY.changeSecurity(sessionId, type);

        SOAPSender securityCmd = new SOAPSender(false);
        securityCmd.setProcessorNamespace(SO_NAMESPACE);
        securityCmd.setProcessorName("SO");
        securityCmd.setFunctionName("security");

        EndPointInfo endPointInfo = getEndPointInfo();
        // There is no end point, which means no host to send. The caller gets Server.NoEndPoint
        // rather than a half-built command.
        if (endPointInfo == null) {
            throw new SOAPCallException("Server.NoEndPoint");
        }

        /*
         * Pick up server info
         */
        String serverName = endPointInfo.getConnectionPoint().getHost();
        securityCmd.addArgument("server", serverName.getClass(), serverName);
        /*
         * Specify the correct port number to match the required security level
         */
        Integer iPortNumber = 0;
        // Any type other than "ssl" selects the external (non-secure) port.
        if (type.equals("ssl")) {
            iPortNumber = serverPolicy.getSecurePort();
        } else {
            iPortNumber = serverPolicy.getExternalPort();
        }

        securityCmd.addArgument("port", iPortNumber.getClass(), iPortNumber);
        if (useNewKey) {
            // The old cookie must be read before generateConnectionCookie replaces it. It is
            // needed to remap the outpost entry.
            String oldConnectionCookie = this.getConnectionCookie();
            String oSoConnSession = generateConnectionCookie(serverPolicy);
            securityCmd.addArgument("connectioncookie", oSoConnSession.getClass(), oSoConnSession);
            /*
             * Remap the server outpost mapping to the new connection cookie
             */
            WebservicesInfo.updateServerOutpostMapping(oldConnectionCookie, oSoConnSession, true);
            /*
             * We are downgrading ... update the timestamp
             */
            getClientConnection().setDowngradeTime();
        }
        securityCmd.addArgument("securitylevel", type.getClass(), type);

        // The connection's security attribute is updated when the command is built, not after the
        // TCC acknowledges it.
        this.setConnectionAttribute("security", type);

        return securityCmd;

    }

    public void agedPassword(Integer transActionId, String reason, String sessionId, String username, String protocol,
            IServerPolicy serverPolicy) throws SOAPCallException, NamingException {
        /*
         * Extract launch information from the aged password handler and send it to the TCC:
         * 1. requestLaunch
         * 2. doLaunch
         */
        CSHLogPolicy.POLICY.agedPassword(sessionId, reason);

        final String appName = ".../_ens/o=lorranix system objects/cn=aged Password Handler";
        DirContext userContext = getValidUserContext(sessionId);
        // The width and height attributes of the handler object must exist; a missing one throws
        // NullPointerException before anything is sent.
        Attributes agedDNAttributes = ((DirContext) userContext.lookup(appName)).getAttributes("");

        // This new transaction id names the requestLaunch message. transActionId is the caller's
        // id and is passed as an argument.
        int requestLaunchTransactionId = getTransactionId();
        LaunchObject launchObject = new LaunchObject(this, sessionId, appName);
        /*
         * 1. Send requestLaunch
         */
        SOAPSender launcserCmd = new SOAPSender(false);
        launcserCmd.setProcessorNamespace(SO_NAMESPACE);
        launcserCmd.setProcessorName("SO");
        launcserCmd.setMessageId(requestLaunchTransactionId);
        launcserCmd.setFunctionName("requestLaunch");

        launcserCmd.addArgument("scottasessionappname", appName.getClass(), appName);
        Integer iWidth = Integer.valueOf(agedDNAttributes.get("scottaappletwidth").get().toString());
        launcserCmd.addArgument("scottasessionwidth", iWidth.getClass(), iWidth);
        launchObject.setWidth(iWidth);
        Integer iHeight = Integer.valueOf(agedDNAttributes.get("scottaappletheight").get().toString());
        launcserCmd.addArgument("scottasessionheight", iHeight.getClass(), iHeight);
        launchObject.setHeight(iHeight);
        String applicationplacement = "awtwindow";
        launcserCmd.addArgument("scottaapplicationplacement", applicationplacement.getClass(), applicationplacement);
        launchObject.setPlacement(applicationplacement);
        /*
         * Specify transaction id
         */
        launcserCmd.addArgument("transactionid", transActionId.getClass(), transActionId);
        /*
         * Add the connection protocol obtained from the password server
         */
        if (protocol != null) {
            launchObject.setTransport(protocol);
        }
        // If the first step fails, the method throws without sending any cancel. Only a doLaunch
        // failure triggers the cancels below.
        if (!getClientConnection().sendSoapRequest(launcserCmd)) {
            CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "requestLaunch");
            throw new SOAPCallException("Server.NoWrite");
        }

        launchObject.setUsername(username);
        WebtopSessionObject wtso = SOAPComponentBean.getWebtopSessionObject(WebtopSessionModel.getInstance(),
                new SessionIdentifier(sessionId, false));
        launchObject.setXForwardClientIP(wtso.getXForwardClientIP());
        launchObject.setTCCClientIP(wtso.getTCCClientIP());
        try {
            /*
             * 2. Build the doLaunch using the requestLaunch transaction id
             */
            SOAPSender doLaunchSOAPCmd = launchObject.doLaunch(userContext, Integer.toString(requestLaunchTransactionId),
                    reason, sessionId, serverPolicy);
            /*
             * Send the request straight to the TCC. The failure will result in a cancelLaunch.
             */
            String logString = "doLaunch";
            if (!getClientConnection().sendSoapRequest(doLaunchSOAPCmd)) {
                CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, logString);
                throw new SOAPCallException("Server.NoWrite");
            }
        } catch (SOAPCallException soapE) {
            /*
             * Cancel both the original transaction and the requestLaunch transaction
             */
            sendCancelLaunch(transActionId, sessionId, null);
            sendCancelLaunch(Integer.valueOf(requestLaunchTransactionId), sessionId, null);
        }
    }

    public void sendCancelLaunch(Integer transactionId, String sessionId, String origSessionId) {
        sendCancelLaunch(transactionId, sessionId, origSessionId, null);
    }

    public void sendCancelLaunch(Integer transactionId, String sessionId, String origSessionId, String newSessionId) {
        sendCancelLaunch(transactionId, sessionId, origSessionId, newSessionId, null);
    }

    public void sendCancelLaunch(Integer transactionId, String sessionId, String origSessionId, String newSessionId,
            String appName) {
        SOAPSender cancelCommand = new SOAPSender(false);
        cancelCommand.setProcessorNamespace(SO_NAMESPACE);
        cancelCommand.setProcessorName("SO");
        cancelCommand.setFunctionName("cancelLaunch");

        // Each cancel gets a fresh message id, separate from the transaction it cancels.
        int requestLaunchTransactionId = getTransactionId();
        cancelCommand.setMessageId(requestLaunchTransactionId);

        /*
         * For agedPassword there will be a transactionId else use old and new
         * sessionId
         */
        if (transactionId != null) {
            /*
             * Send transaction id as part of the cancel command call
             */
            String requestIdAsString = transactionId.toString();
            cancelCommand.addArgument("transactionid", requestIdAsString.getClass(), requestIdAsString);
        } else {
            /*
             * Send original and new session id.
             */
            cancelCommand.addArgument("sessionid", origSessionId.getClass(), origSessionId);
            if (newSessionId != null) {
                cancelCommand.addArgument("newsessionid", newSessionId.getClass(), newSessionId);
            }
        }

        /*
         * Name the session the launch failed for
         */

        String sessionName = appName;

        if (sessionName == null) {
            if (transactionId != null) {
                // This must match the appName used in agedPassword, since the log names the
                // session by it.
                sessionName = ".../_ens/o=lorranix system objects/cn=aged Password Handler";
            } else {
                sessionName = origSessionId;
            }
        }
        CSHLogPolicy.POLICY.launchFailed(sessionId, sessionName);

        if (!getClientConnection().sendSoapRequest(cancelCommand)) {
            CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "cancelLaunch");
        }
    }

    public String getClientIp() throws SOAPCallException {
        // An address supplied by the web application wins over the one seen on the TCC connection.
        String clientIp = getApplicationAttribute("webappclientip");

        if (clientIp != null) {
            return clientIp;
        }

        clientIp = getClientConnection().getConnectionAttribute("connectionclientip");

        if (clientIp == null) {
            throw new SOAPCallException("Client.MissingAttribute", "connectionclientip");
        }
        return clientIp;
    }

    public void loggedOut(String sessionId) {

        /*
         * Send the logout command to tcc
         */

        SOAPSender soCmd = buildCloseTccSoapSender();

        boolean successfulSend = false;

        // H5C clients have no TCC to receive the logout, so the send counts as done and only the
        // event is fired.
        if (getClientConnection().isH5C()) {
            successfulSend = true;
            /*
             * Inform CSH for any non-TCC connection
             */
            fireLogoutEvent(sessionId);
        } else {
            successfulSend = getClientConnection().sendSoapRequest(soCmd);
        }

        /*
         * Should be capable detecting implicit logout due to application close
         */
        if (!successfulSend && !implicitLogout()) {
            /*
             * We should only generate error when a server outpost is running i.e
             * tcc client connection
             */

            if (Boolean.valueOf(getConnectionAttribute("tccconnection")) || (getDisconnect() > 0)) {
                CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "logout");
            }
        }
    }

    public SOAPSender buildCloseTccSoapSender() {
        SOAPSender soCmd = new SOAPSender(false);
        soCmd.setProcessorNamespace(SO_NAMESPACE);
        soCmd.setProcessorName("SO");
        soCmd.setMessageId(getTransactionId());
        soCmd.setFunctionName("logout");
        return soCmd;
    }

    public void loadDocument(String docRef, String sessionId) {
        SOAPSender soapSender = new SOAPSender(false);
        soapSender.setProcessorNamespace(SO_NAMESPACE);
        soapSender.setProcessorName("SO");
        soapSender.setMessageId(getTransactionId());
        soapSender.setFunctionName("document");
        soapSender.addArgument("url", docRef.getClass(), docRef);

        if (!getClientConnection().sendSoapRequest(soapSender)) {
            CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "document");
        }
    }

    /*
     * append data to a url ensuring the "?" or "&" is inserted correctly
     */
    public static String appendData(String url, String data) {
        if (data == null) {
            return url;
        }

        StringBuilder sb = new StringBuilder(url);
        // For a javascript: URL the data is appended raw with double quotes escaped, and no "?" or
        // "&" is added.
        if (url.toLowerCase().startsWith("javascript:")) {
            sb.append(SlashCharacterEscaper.CHARACTER_ESCAPER.escape(data, "\""));
            return sb.toString();
        }

        // The check is > 0, not >= 0, so a "?" in the first position is ignored and another "?" is
        // added.
        if (url.indexOf("?") > 0) {
            sb.append("&");
            sb.append(data);
            return sb.toString();
        }

        sb.append("?");
        sb.append(data);
        return sb.toString();
    }

    public void tidyEventListeners(String sessionId) {
        /*
         * The events we listen for are cleared
         */
        try {
            CSHEventManager tccEventManager = CSHEventManager.getEventManager();
            tccEventManager.removeEventListeners(sessionId);
        } catch (SOAPCallException se) {
            /*
             * No CSHEventManager so no List ...
             */
            CSHLogPolicy.POLICY.noEventAdaptor(sessionId);
        }
    }

    public void setUpClientPrintQueue(DirContext userCtx) throws SOAPCallException {

        // This throws NullPointerException if clientprintqueue was never set. The constructor sets
        // it to "noclientprinter" to prevent that.
        if (!(getApplicationAttribute("clientprintqueue").equalsIgnoreCase("noclientprinter"))) {
            /*
             * Print state already known
             */
        } else {
            /*
             * Have we got a TCC attached ?
             */
            int cliprState = WSO_PRI_STATE_NO_TCC;
            if (!(getSOConnection() == null)) {
                /*
                 * Are we still waiting for multi-printer information ?
                 */
                String multi = getClientAttribute("tccmultipleprinters");
                if (multi == null) {
                    cliprState = WSO_PRI_STATE_NO_INFO;
                } else {
                    Enumeration printJobs = null;
                    // "to be discovered" leaves the state unknown and writes WSO_PRI_STATE_NO_TCC
                    // (0) below.
                    if (!(multi.equalsIgnoreCase("to be discovered"))) {
                        String clientPrint = "resumed";
                        cliprState = WSO_PRI_STATE_RESUMED;
                        /*
                         * Have we got any print jobs ?
                         */
                        printJobs = findPrintJobs();
                        if (printJobs != null) {
                            // Jobs already waiting on the server mean the queue starts paused
                            // rather than resumed.
                            if (printJobs.hasMoreElements()) {
                                clientPrint = "paused";
                                cliprState = WSO_PRI_STATE_PAUSED;
                            }
                        }

                        // The map is written before setClientPrintState. That call then finds the
                        // state unchanged and returns early, so here it does not requeue jobs or
                        // fire events.
                        m_applicationAttributes.put("clientprintqueue", clientPrint);
                        setClientPrintState(clientPrint, printJobs);
                    }
                }
            }
            /*
             * Up date the WebtopSessionObject with the state of the client print system
             */
            updateWSOPrintState(cliprState, userCtx);
        }
    }

    private void setClientPrintState(String clientPrint, Enumeration printJobs) throws SOAPCallException {

        String currentState = getApplicationAttribute("clientprintqueue");
        if (currentState != null) {
            // Setting the state it already has does nothing, so no duplicate Print events are
            // fired.
            if (currentState.equalsIgnoreCase(clientPrint)) {
                return;
            }
        }

        /*
         * Update the WebtopSessionObject with the most recent print state
         */
        int wsoPrintState = WSO_PRI_STATE_NO_TCC;
        String clientPrintQueue = clientPrint.toLowerCase();
        if (clientPrintQueue.equals("paused")) {
            wsoPrintState = WSO_PRI_STATE_PAUSED;
            // Pausing empties the local queue. Jobs are requeued from the directory on the next
            // resume.
            this.cancelAllPrintJobs();
        } else if (clientPrintQueue.equals("resumed")) {
            wsoPrintState = WSO_PRI_STATE_RESUMED;
            try {
                if (printJobs == null) {
                    printJobs = findPrintJobs();
                }
                if (printJobs != null) {
                    while (printJobs.hasMoreElements()) {
                        // Each job is queued by its scottaprinttfnname, and addPrintJob skips
                        // names already queued.
                        addPrintJob(((SearchResult) printJobs.nextElement()).getAttributes()
                                .get("scottaprinttfnname").get().toString());
                    }
                }
            } catch (NamingException e) {
                CSHLogPolicy.POLICY.searchPrintJobsFailed(getLoginCtx().getFQName(), e);
            }
        } else if (clientPrintQueue.equals("noclientprinter")) {
            /*
             * No action required
             */
            return;
        } else {
            // Any value other than paused, resumed or noclientprinter is rejected before the event
            // fires or the state is written.
            throw new SOAPCallException("Client.InvalidAttribute", new String[] {
                clientPrint
            });
        }
        if (getLoginCtx() != null) {
            String sessionId = getLoginCtx().getSessionId();
            CSHEvent cshEvent = new CSHEvent(sessionId, "Print", "");
            CSHEventManager cshEventManager = CSHEventManager.getEventManager();
            cshEventManager.fireEvent(cshEvent);
        }
        updateWSOPrintState(wsoPrintState, null);
    }

    private void updateWSOPrintState(int clientPrintState, DirContext printSession) {
        String session = m_gso.getWebtopSessionFeature();

        try {
            Attributes attrs = new BasicAttributes();
            Attribute tmpAttr = new BasicAttribute("scottaclientprintstate");
            tmpAttr.add(Integer.toString(clientPrintState));
            attrs.put(tmpAttr);

            DirContext userCtx;
            if (printSession != null) {
                // A context passed by the caller is used as the session object itself. Otherwise
                // the session is looked up from the user context.
                userCtx = printSession;
            } else {
                userCtx = getLoginCtx().getUserContext();
                userCtx = (DirContext) userCtx.lookup(session);
            }

            userCtx.modifyAttributes("", DirContext.REPLACE_ATTRIBUTE, attrs);
        } catch (Exception e) {
            CSHLogPolicy.POLICY.unableToUpdatePrintState(session, e);
        }
    }

    /*
     * Dispatch a keep alive when the policy enables one
     */

    public void sendKeepAlive(String sessionId, IServerPolicy aipPolicy) {

        if (aipPolicy == null) {
            aipPolicy = m_serverPolicy;
        }
        int keepAlivePeriod = aipPolicy.getSessionAIPKeepAlive();

        if (keepAlivePeriod != 0) {
            getClientConnection().dispatchKeepAlive(keepAlivePeriod, sessionId);
        }
    }

    /**
     * Update the client ip address in the WebSession object. This will happen
     * in the case of the client being connected via a gataway forcing the use
     * of http headers or the user's HTTP connection security being updated.
     *
     * @param ipAddress
     *            the client ipAddress
     * @param connHdSec
     *            the user's HTTP connection security option
     * @param sessionId
     */
    public void updateWSOClientData(String ipAddress, int connHdSec, String sessionId) {

        /*
         * Set up WSO session ClientIP attribute
         */
        Attributes attrs = new BasicAttributes();

        /*
         * Don't write out ipAddress or security to webtopsession during gateway
         * use, it will have been provided by the gateway and would be incorrect
         * otherwise.
         */
        if ((ipAddress != null) && !isGatewayInUse()) {
            Attribute clientIPAddress = new BasicAttribute("scottasessionclientip");
            clientIPAddress.add(ipAddress);
            attrs.put(clientIPAddress);
        }

        /*
         * Report a connHdSec that is not a valid index
         */
        if (connHdSec < 0 || connHdSec >= IFilterValues.CONNECTION_STRING.length) {
            // An out-of-range index is only reported. The guard below skips the security write
            // instead of indexing past the array.
            System.err.println("Caught exception using SSLFlag: " + connHdSec + " clientIp: " + ipAddress
                    + " sessionid: " + sessionId);
        }

        if ((connHdSec >= 0) && (connHdSec < IFilterValues.CONNECTION_STRING.length)) {
            /*
             * Don't write out security to webtopsession during gateway use, it
             * will have been provided by the gateway and would be incorrect
             * otherwise.
             */
            if (connHdSec != 3) {
                Attribute clientSecurity = new BasicAttribute("scottasessionsecurity");
                clientSecurity.add(IFilterValues.CONNECTION_STRING[connHdSec]);
                attrs.put(clientSecurity);
            }
        }

        // If neither attribute applies, the directory is not touched at all.
        if (attrs.size() == 0) {
            /*
             * Nothing to do!
             */
            return;
        }

        // update the WCSO data
        DirContext userCtx;
        DirContext wsoCtx;

        try {
            userCtx = getLoginCtx().getUserContext();
            wsoCtx = (DirContext) userCtx.lookup(m_gso.getWebtopSessionFeature());
            wsoCtx.modifyAttributes("", DirContext.REPLACE_ATTRIBUTE, attrs);
        } catch (NamingException ne) {
            /*
             * not the end of the world, log and carry on
             */
            CSHLogPolicy.POLICY.unableToUpdateClientIpMessage(sessionId, ne);
        }
    }

    /**
     * Is the peer up ???
     *
     * @param peerName
     *            Name of the peer to check
     * @param aipPolicy
     *            the server policy
     * @return boolean whether peer is up
     */
    public static boolean peerIsUp(String peerName, IServerPolicy aipPolicy) {

        try {

            IReplicationManager repMgr = ReplicationManager.getInstance();

            // If there is no shared instance yet, one is built from the policy's initial context.
            if (repMgr == null) {
                repMgr = ReplicationManager.getInstance(aipPolicy.getInitialTFNContext());
            }

            if (!repMgr.peerNotResponding(peerName)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            /*
             * If peer DN can not be obtained ...
             */
            return true;
        }
    }

    /**
     * Forward the request to the peer.
     *
     * @param peerName
     *            the peer to send to
     * @param port
     *            the port to use
     * @param pks
     *            the WebService to process the request
     * @param fn
     *            the function to run in the WebService
     * @param fArgs
     *            the function arguments
     * @param modalResponse
     *            should we wait for the response
     * @return the result an object depending on the request issued to the peer
     * @throws SOAPCallException
     * @throws CommunicationException
     *             thrown when peer can not be reached
     */
    public static Object forwardRequest(String peerName, int port, String pks, String fn, Object[] fArgs,
            boolean modalResponse, IServerPolicy aipPolicy) throws SOAPCallException, CommunicationException {
        /*
         * DefaultTimeout for blocking read from a Socket.
         */
        Integer aT = aipPolicy.getPeerSOAPTimeout();
        // A null policy timeout is passed on as -1.
        return forwardRequest(peerName, port, pks, fn, fArgs, modalResponse, aipPolicy, aT == null ? -1 : aT.intValue());
    }

    /**
     * Primitive function for forwarding the request to the peer.
     *
     * @param peerName
     *            the peer to send to
     * @param port
     *            the port to use
     * @param pks
     *            the WebService to process the request
     * @param fn
     *            the function to run in the WebService
     * @param fArgs
     *            the function arguments
     * @param modalResponse
     *            should we wait for the response
     * @param aipPolicy
     *            the server policy
     * @param defaultTimeout
     *            the peer connection timeout
     * @return the result an object depending on the request issued to the peer
     * @throws SOAPCallException
     * @throws CommunicationException
     *             thrown when peer can not be reached
     */

    public static Object forwardRequest(String peerName, int port, String pks, String fn, Object[] fArgs,
            boolean modalResponse, IServerPolicy aipPolicy, int defaultTimeout)
            throws SOAPCallException, CommunicationException {

        // Forwarding to ourselves would loop, so it is refused with Server.ForwardError.
        if (aipPolicy.getPeerDNSName().equals(peerName)) {
            throw new SOAPCallException("Server.ForwardError", new String[] {
                    pks, fn
            });
        }
        /*
         * Have we got a peer to forward the request to ??
         */

        if (peerIsUp(peerName, aipPolicy)) {

            /*
             * generate and send request
             */
            SOAPPeerConnection alternateServer = null;
            try {
                /*
                 * first generate the SOAPSender object
                 */
                SOAPSender soapCmd = new SOAPSender(false);
                soapCmd.setProcessorName(pks);
                soapCmd.setProcessorNamespace("http://sgd.sun.com/webservices/document/" + pks);
                soapCmd.setFunctionName(fn);
                // Peer requests use document style, so the namespace is document/<pks> rather than
                // the RPC namespace used for SO commands.
                soapCmd.isRPC(false);
                /*
                 * process arguments
                 */
                for (int i = 0; i < fArgs.length; i++) {
                    // Arguments are named positionally as arg0, arg1, and so on. A null element
                    // throws NullPointerException at getClass().
                    soapCmd.addArgument("arg" + Integer.toString(i), fArgs[i].getClass(), fArgs[i]);
                }

                soapCmd.isPeer(true);

                /*
                 * Send request over SOAPPeerConnection returning response considerations as to whether to wait for repsonse
                 */
                alternateServer = new SOAPPeerConnection(peerName, port, defaultTimeout);
                SOAPReader reader = alternateServer.submit(soapCmd);
                if (modalResponse == false) {
                    // In non-modal mode the reader is returned, but the finally block still closes
                    // the connection before the caller gets it.
                    return reader;
                }

                WebserviceRequest response = alternateServer.getForwardedResponse(reader);
                /*
                 * Test returned bean for the "response" property
                 */
                String result = (String) response.getParams().get("response");
                // A string "response" parameter is the success result. Otherwise a fault code is
                // turned into a SOAPCallException tagged with the peer name.
                if (result != null) {
                    return (Object) result;
                }
                String code = response.getFaultCode();
                if (code != null) {
                    /*
                     * An SOAP Exception was reported ..report that exception
                     */
                    SOAPCallException se = new SOAPCallException(code, response.getFaultString(), true);
                    StringBuilder details = new StringBuilder("Reported by: ");
                    details.append(peerName);
                    details.append("\n");
                    String reportedDetail = response.getFaultDetail();
                    if (reportedDetail != null) {
                        details.append(reportedDetail);
                    }
                    se.setDetails(details.toString());
                    throw se;
                }
            } catch (SocketTimeoutException ste) {
                /*
                 * The forwarding of the request timed out
                 */
                CSHLogPolicy.POLICY.forwardRequestTimeout(peerName, pks, fn);
                throw new SOAPCallException("Server.ForwardTimeout", new String[] {
                        peerName, pks, fn
                });
            } catch (Exception e) {
                if (e instanceof SOAPCallException) {
                    throw (SOAPCallException) e;
                }
                if (e instanceof AuthenticationException) {
                    throw new SOAPCallException("Server.NoSkid");
                }
            } finally {
                /*
                 * Removes port reference for cleaning up
                 */
                if (alternateServer != null) {
                    try {
                        alternateServer.close();
                    } catch (IOException ie) {
                    }
                }
            }
        }
        throw new CommunicationException(peerName);
    }

    /**
     * Attempt to register with CSH for TCC shutdown events
     */

    private void registerTCCShutdown(String sessionId) {

        try {
            /*
             * Add dispatcher to receive TCC shutdown event
             */

            CSHDispatcher cshDispatcher = new CSHDispatcher(sessionId, "", "", "", "tcclogout", null,
                    "externalhandler", this);
            CSHEventManager cshEventManager = CSHEventManager.getEventManager();
            cshEventManager.addEventListener(cshDispatcher);

            CSHEvent cshEvent = new CSHEvent(sessionId, "tcclogout", null);

            // Firing the event right after registering asks the TCC to shut down. With no event
            // manager, the catch logs out directly.
            cshEventManager.fireEvent(cshEvent);
        } catch (IllegalArgumentException iae) {
            /*
             * We are no talking to an Outpost
             */
        } catch (SOAPCallException soapE) {
            /*
             * No CSHEventManager has been bound to this context yet
             */
            loggedOut(sessionId);
        }
    }

    /**
     * Send all of the required information about the connecting user to the TCC.
     *
     * @param sessionId
     *            the session Id
     * @param serverPolicy
     *            the server policy
     * @param initialTFNContext
     *            the initial TFN context, or null to take it from the server policy
     */
    public void sendUserInfo(String sessionId, IServerPolicy serverPolicy, DirContext initialTFNContext) {

        /* Only send userinfo when a TCC connection is expected */
        if (!Boolean.valueOf(getConnectionAttribute("tccconnection"))) {
            return;
        }

        SOAPSender soCmd = new SOAPSender(false);

        soCmd.setProcessorNamespace(SO_NAMESPACE);
        soCmd.setProcessorName("SO");
        soCmd.setMessageId(getTransactionId());
        soCmd.setFunctionName("userinfo");

        String array = null;
        try {
            DirContext root = (null != initialTFNContext) ? initialTFNContext : serverPolicy.getInitialTFNContext();
            IReplicationManager repMgr = ReplicationManager.getInstance();
            if (repMgr == null) {
                repMgr = ReplicationManager.getInstance(root);
            }
            final String[] arrayMembers = repMgr.getArrayMembers();

            StringBuilder si = new StringBuilder("");
            si.append("<array>\n");

            Name gsr = serverPolicy.getTFNGlobalServiceRoot("config");
            // The array is changed on each loop pass (slot 1 is the peer name), so it is a local
            // variable and not a shared constant.
            final Object[] HOST_FILTER_ARGS = {
                    "lorranix-config-host-dns-peer", "", "lorranix-config-name", "host"
            };
            final String HOST_FILTER = "(&({0}={1})({2}={3}))";
            for (int i = 0; i < arrayMembers.length; i++) {
                si.append("<" + "server peername=\"" + arrayMembers[i] + "\">\n");
                // Certs cached for a peer are reused. CertConfig clears the whole cache whenever a
                // root-certs attribute changes.
                Iterator<String> iter = sm_certConfig.get(arrayMembers[i]);
                if (iter == null) {
                    NamingEnumeration e = null;
                    try {
                        // search for the peer's certs info
                        HOST_FILTER_ARGS[1] = arrayMembers[i];
                        SearchControls controls = new SearchControls();
                        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
                        e = root.search(gsr, HOST_FILTER, HOST_FILTER_ARGS, controls);
                        if (e.hasMoreElements()) {
                            SearchResult result = (SearchResult) e.nextElement();
                            Attributes attrs = result.getAttributes();
                            if (null != attrs) {
                                Attribute attrROOTCerts = attrs.get(ROOT_CERTS);
                                if (null != attrROOTCerts) {
                                    NamingEnumeration values = attrROOTCerts.getAll();
                                    List<String> certs = new ArrayList<String>();
                                    while (values.hasMore()) {
                                        certs.add((String) values.next());
                                    }
                                    // The same list is cached and iterated here. Callers must not
                                    // change a list after caching it.
                                    sm_certConfig.put(arrayMembers[i], certs);
                                    iter = certs.iterator();
                                    /*
                                     * fall through so that we update the si attribute below
                                     */
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // carry on without the certs of this peer
                    } finally {
                        if (e != null) {
                            try {
                                e.close();
                            } catch (NamingException ne) {
                            }
                        }
                    }
                }
                if (null != iter) {
                    while (iter.hasNext()) {
                        String rootCert = iter.next();
                        si.append("<rootcert>");
                        si.append(rootCert);
                        si.append("</rootcert>\n");
                    }
                }
                si.append("</server>\n");
            }
            // The XML has the form <array><server
            // peername="p"><rootcert>c</rootcert>...</server>...</array>; a peer with no certs
            // gets an empty server element.
            si.append("</array>\n");

            AsadBinary sVal = new AsadBinary(si.toString());

            array = sVal.toUTF8String();
        } catch (Exception e) {
            // send the user info without the array data
        }

        final String igrVersions = String.join(",", SOAPConstants.IGR_VERSION_STRINGS);
        soCmd.addArgument("igrversions", igrVersions.getClass(), igrVersions);

        final String shortName = m_gso.getDisplayNameFeature();
        // If anything above fails, the array argument is left out; the rest of userinfo is still
        // sent.
        if (array != null) {
            soCmd.addArgument(ARRAY_FEATURE, array.getClass(), array);
        }

        soCmd.addArgument("shortname", shortName.getClass(), shortName);
        /*
         * Add fully qualified name
         */
        String fullName = getLoginCtx().getFQName();
        soCmd.addArgument("fullname", fullName.getClass(), fullName);

        /*
         * Add the locale argument, if present
         */
        String locale = getUserLocale(sessionId, fullName);
        if (locale != null) {
            soCmd.addArgument("locale", locale.getClass(), locale);
        }

        String peerName = serverPolicy.getPeerDNSName();
        soCmd.addArgument("server", peerName.getClass(), peerName);

        if (!getClientConnection().sendSoapRequest(soCmd)) {
            SOAPCommandsLogPolicy.POLICY.noServerOutpostRunning(sessionId, "userinfo");
        }
    }

    /**
     * Notify the last registered listeners of the restart and connection lost events.
     *
     * @param sessionId
     *            the target global session
     */
    public void forwardEventData(String sessionId) {
        /*
         * Has the target specifed any listeners of interest ?
         */
        Map eventTable = CSHEventManager.getEventManager().listEvents(sessionId);
        if ((eventTable == null) || eventTable.isEmpty()) {
            /*
             * No events to report...just return
             */
            return;
        }
        try {
            /*
             * Notify the client
             */
            Vector eventVector = (Vector) eventTable.get("Restart");
            if ((eventVector != null) && eventVector.size() > 0) {
                ((CSHEventListener) eventVector.lastElement()).restart();
            }
        } catch (CSHException she) {
            CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "Restart");
        }
        try {
            /*
             * Report connection lost
             */
            Vector eventVector = (Vector) eventTable.get("ConnectionLost");

            if ((eventVector != null) && eventVector.size() > 0) {
                ((CSHEventListener) eventVector.lastElement()).connectionLost();
            }
        } catch (CSHException she) {
            CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "ConnectionLost");
        }
    }

    /**
     * Obtain the user's preferred locale setting from their directory entry
     * @param sessionId the session Id
     * @param userName the fully qualified name of the user whose locale
     *            setting is wanted
     * @return the user's preferred language; null if the locale could not be
     *             obtained for any reason
     */
    protected String getUserLocale(String sessionId, String userName) {
        String result = null;
        try {
            DirContext validatedCtx = getValidUserContext(sessionId);
            Attributes a = ((DirContext) validatedCtx.lookup(userName)).getAttributes("");
            if (a != null) {
                /*
                 * Only attempt to obtain the attribute if attributes are
                 * not null
                 */
                Attribute att = a.get("scottapreferredlocale");

                if (att != null && att.size() > 0) {
                    /*
                     * When the locale has a valid value we should send it to the TCC
                     */
                    result = att.get().toString();
                }
            }
        } catch (Exception e) {
            /*
             * ignore errors, and return null
             */
        }
        return result;
    }

    /**
     * Send the user's auth token, the TCC client Id and the profiles to the TCC.
     *
     * @param sessionId the session Id
     * @param serverPolicy the server's global policy instance
     * @param initialTFNContext the initial TFN context
     */
    public void sendAuthTokenAndProfiles(String sessionId, IServerPolicy serverPolicy, DirContext initialTFNContext) {
        ArrayList allProfiles = null;

        if (getLoginCtx() == null) {
            /* We have no information to send */
            return;
        }

        /*
         * Users who may not modify profiles keep no cached profiles
         */
        boolean mayModifyProfiles = new ProfileModifier().mayModifyProfiles(getLoginCtx().getFQName(), serverPolicy,
                initialTFNContext);
        if (!mayModifyProfiles) {
            // Users who may not change profiles have any cached profiles cleared. They always get
            // the directory copies below.
            clearProfiles();
        }

        if (!mayModifyProfiles || !(getProfileStore().haveProfiles())) {
            allProfiles = Profile.getAllProfiles(getLoginCtx().getFQName(), getLoginCtx().getEnsEquivName(),
                    serverPolicy, initialTFNContext);
        }
        String token = getLoginCtx().getAuthenticationToken();
        String clientId = getClientAttribute("tccclientid");

        // Nothing is sent when there is no token, no client id and no profiles.
        if ((token == null) && (clientId == null) && ((allProfiles == null) || (allProfiles.isEmpty()))) {
            return;
        }

        sendAutoLoginDataToTCC(sessionId, allProfiles, token, clientId);
    }

    /**
     * Send the auto login data to the TCC. The authentication
     * token obtained during the authentication process is sent to the
     * Outpost.
     *
     * @param token
     *            null or the user's token
     */
    protected void sendAuthToken(String sessionId, String token) {
        sendAutoLoginDataToTCC(sessionId, null, token, null);
    }

    protected void sendAutoLoginDataToTCC(String sessionId, ArrayList allProfiles, String token,
            String overridingClientId) {

        SOAPSender tokenCmd = new SOAPSender(false);

        tokenCmd.setProcessorNamespace(SO_NAMESPACE);
        tokenCmd.setProcessorName("SO");
        tokenCmd.setMessageId(getTransactionId());
        tokenCmd.setFunctionName("automaticLogin");

        if (token != null) {
            tokenCmd.addArgument("token", token.getClass(), token);
        }

        if (overridingClientId != null) {
            tokenCmd.addArgument("tccclientid", overridingClientId.getClass(), overridingClientId);
        }

        /*
         * Now send info about the server profiles
         */
        if (allProfiles != null) {

            String profileData = combineProfiles(allProfiles);

            tokenCmd.addArgument("profiles", profileData.getClass(), profileData);
        }

        if (!getClientConnection().sendSoapRequest(tokenCmd)) {
            CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "automaticLogin");
        }
    }

    /*
     * Concatenate the profile XML; a relative <url> gets the TCC base URL prepended
     */
    protected String combineProfiles(ArrayList profileArrayLines) {

        StringBuilder allProfiles = new StringBuilder();
        Iterator it = profileArrayLines.iterator();
        while (it.hasNext()) {
            allProfiles.append(it.next());
        }

        String baseUrl = null;
        String findUrl = "<url>";
        int urlIndex = allProfiles.indexOf(findUrl);
        if (urlIndex != -1) {
            // Only the first <url> element is examined, and only a value not starting with "http"
            // counts as relative.
            baseUrl = allProfiles.substring(urlIndex + findUrl.length());
            int httpIndex = baseUrl.indexOf("http");
            if ((httpIndex == -1) || (httpIndex != 0)) {
                /*
                 * get the TCC client Url
                 */
                String clientUrl = this.getTCCAttribute("baseurl");
                if (clientUrl != null) {
                    int slashIndex = clientUrl.lastIndexOf("/client/");
                    if (slashIndex != -1) {
                        // An empty <url></url> throws StringIndexOutOfBoundsException at
                        // charAt(0).
                        if (baseUrl.charAt(0) != '/') {
                            /*
                             * add the slash back in ...
                             */
                            allProfiles.insert(urlIndex + findUrl.length(),
                                    clientUrl.substring(0, slashIndex + 1));
                        } else {
                            allProfiles.insert(urlIndex + findUrl.length(), clientUrl.substring(0, slashIndex));
                        }
                    }
                }
            }
        }

        return allProfiles.toString();
    }

    /*
     * Send the named profile to the TCC as a profile update.
     */

    public void updateProfile(String sessionId, String profileName, boolean onHomeGround, IServerPolicy serverPolicy) {

        Attributes attrs = null;
        if (serverPolicy == null) {
            serverPolicy = m_serverPolicy;
        }

        attrs = getProfileStore().getProfile(profileName);
        if (attrs != null) {
            // A profile held in the store on home ground is not resent. The store keeps the TCC up
            // to date itself.
            if (onHomeGround) { // on home ground the profilestore takes care of itself so
                return; // we can have a quick exit
            }
            // don't mangle with the atts ...
        } else {
            attrs = Profile.getProfile(getLoginCtx().getEnsEquivName(), profileName, serverPolicy);
        }

        ArrayList profileXML = Profile.buildProfileXML(profileName, attrs);
        if (profileXML == null) {
            return;
        }

        SOAPSender profileCmd = new SOAPSender(false);

        profileCmd.setProcessorNamespace(SO_NAMESPACE);
        profileCmd.setProcessorName("SO");
        profileCmd.setMessageId(getTransactionId());
        profileCmd.setFunctionName("profileUpdate");
        /*
         * Now send info about the server profile
         */
        String profileData = combineProfiles(profileXML);

        profileCmd.addArgument("profiles", profileData.getClass(), profileData);
        /*
         * submit upstream to the TCC
         */
        if (!getClientConnection().sendSoapRequest(profileCmd)) {
            CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "profileUpdate");
        }
    }

    public SOAPSender sendRoamingAttributes(String sessionId, String attributes) {

        SOAPSender roamingCmd = new SOAPSender(false);

        roamingCmd.setProcessorNamespace(SO_NAMESPACE);
        roamingCmd.setProcessorName("SO");
        roamingCmd.setMessageId(getTransactionId());
        roamingCmd.setFunctionName("roamingAttributes");

        /*
         * The roamable is defined by <attribute> ... nothing else exists inside it.
         */
        StringBuilder roamable = new StringBuilder();
        roamable.append("<" + ROAMING_ROAMABLE + ">");
        // Commas separate names; empty tokens are skipped. For example, "a,,b" gives
        // <roamable><attribute>a</attribute><attribute>b</attribute></roamable>.
        StringTokenizer st = new StringTokenizer(attributes, ",");

        while (st.hasMoreTokens()) {
            String attr = st.nextToken();

            roamable.append("<" + ROAMING_ATTRIBUTE + ">");
            roamable.append(attr);
            roamable.append("</" + ROAMING_ATTRIBUTE + ">");
        }

        roamable.append("</" + ROAMING_ROAMABLE + ">");
        String roam = roamable.toString();
        roamingCmd.addArgument(ROAMING_ROAMABLE, roam.getClass(), roam);

        return roamingCmd;
    }

    /**
     * Set the ClientId held in the client attributes, generating one if none exists, and store it in the
     * login context.
     */
    public void setTccClientId() {

        String clientStr = getClientAttribute("tccclientid");
        // An empty id counts as missing, so a new one is generated and stored on the connection
        // before the login context is updated.
        if (clientStr == null || clientStr.length() == 0) {
            ClientId clientId = new ClientId();
            clientStr = clientId.toString();
            setClientAttribute("tccclientid", clientStr);
        }
        getLoginCtx().setTccClientId(clientStr);
    }

    /**
     * Send a notifyApplicationsEnded SOAP call to the Outpost.
     *
     * @param sessionId
     *            the session id, for logging
     */
    public void sendApplicationsEndedNotify(String sessionId, boolean notifyFlag) {
        SOAPSender notifyCmd = new SOAPSender(false);

        notifyCmd.setProcessorNamespace(SO_NAMESPACE);
        notifyCmd.setProcessorName("SO");
        notifyCmd.setMessageId(getTransactionId());
        notifyCmd.setFunctionName("notifyApplicationsEnded");

        Boolean notify = Boolean.valueOf(notifyFlag);
        notifyCmd.addArgument("notify", notify.getClass(), notify);

        if (!getClientConnection().sendSoapRequest(notifyCmd)) {
            CSHLogPolicy.POLICY.serverOutpostWriteFailed(sessionId, "notifyApplicationsEnded");
        }
    }

    /**
     * Get all the attributes for each profile existing for the current user.
     *
     * @return Requested profiles.
     * @param serverPolicy
     *            the default policy.
     */
    public Attributes[] getProfileAttributes(IServerPolicy serverPolicy) {

        Attributes[] allProfiles = null;
        int profileCount = 0;

        String[] profileNames = getProfileStore().getProfileNames();
        // With no stored profiles, a single "Default" entry is returned, so the array is never
        // empty.
        if (profileNames.length != 0) {
            allProfiles = new Attributes[profileNames.length];
            for (int i = 0; i < allProfiles.length; i++) {
                allProfiles[i] = getProfileStore().getProfile(profileNames[i], getLoginCtx().getEnsEquivName(),
                        serverPolicy);
                /*
                 * Add the name to the attributes
                 */
                allProfiles[i].put("name", profileNames[i]);
            }
        } else {
            allProfiles = new Attributes[1];
            allProfiles[profileCount] = getProfileStore().getProfile("Default", getLoginCtx().getEnsEquivName(),
                    serverPolicy);
            allProfiles[profileCount].put("name", "Default");
        }

        return allProfiles;
    }

    /**
     * Get the auto login value from the requested profile.
     *
     * @param profileName
     *            Profile under enquiry.
     *
     * @return The value of the auto login flag (true or false).
     */

    public boolean getAutologinValue(String profileName) {

        Attributes profile = getProfileStore().getProfile(profileName);
        return (profile != null) ? getProfileStore().getAutoLoginValue(profile) : false;
    }

    /**
     * Get the client mode from the default profile. An integrated mode is reported as browser mode when no
     * auth token was used.
     *
     * @param serverPolicy
     *            the current server policy
     * @return The value to be used with the clients browser.
     */
    public String getClientModeValue(IServerPolicy serverPolicy) {
        String modeValue = null;
        Attributes profile = getProfileStore().getProfile("Default", getLoginCtx().getEnsEquivName(), serverPolicy);
        modeValue = getProfileStore().getModeValue(profile);
        // The integrated mode is reported as browser mode unless the login used an auth token.
        if ((modeValue != null) && (modeValue.equalsIgnoreCase("integrated")) &&
                !(getLoginCtx().getUsedAuthToken())) {
            modeValue = "browser";
        }
        return modeValue;
    }

    public void addProfile(String profileName, Attributes profileAttrs) {
        getProfileStore().addProfile(profileName, profileAttrs);
    }

    public void deleteProfile(String profileName) {
        getProfileStore().deleteProfile(profileName);
    }

    public Attributes appendProfileData(String profileName, Attributes profileAttrs) throws NamingException {
        return getProfileStore().appendProfileAttributes(profileName, profileAttrs);
    }

    public Attributes replaceProfileData(String profileName, Attributes profileAttrs) throws NamingException {
        return getProfileStore().replaceProfileAttributes(profileName, profileAttrs);
    }

    public Attributes removeProfileData(String profileName, Attributes profileAttrs) throws NamingException {
        return getProfileStore().removeProfileAttributes(profileName, profileAttrs);
    }

    /**
     * Determine if a new token should be sent. If the auto login value of the profile differs from the
     * supplied flag, the token (or an empty token) is sent.
     *
     * @param sessionId
     *            the target global session
     * @param profileChanged
     *            the Attributes array of the profile under enquiry
     * @param newAutoLoginFlag
     *            the value of the auto login flag
     * @param serverPolicy
     *            the current server policy
     */
    public void issueNewToken(String sessionId, Attributes profileChanged, boolean newAutoLoginFlag,
            IServerPolicy serverPolicy) {
        boolean oldAutoLoginFlag = false;
        if (profileChanged != null) {
            /* Get the auto login value of the profile */
            oldAutoLoginFlag = getProfileStore().getAutoLoginValue(profileChanged);
        }
        if (newAutoLoginFlag != oldAutoLoginFlag) {

            // Turning auto login off sends the real token, and turning it on sends "". The old
            // flag decides which is sent.
            if (oldAutoLoginFlag) {
                String token = getToken(getLoginCtx().getFQName(), getLoginCtx().getEnsEquivName(), serverPolicy);
                sendAuthToken(sessionId, token);
            } else {
                sendAuthToken(sessionId, "");
            }
        }
    }

    public void sendConnected() {
        SOAPSender soCmd = new SOAPSender(false);

        soCmd.setProcessorNamespace(SO_NAMESPACE);
        soCmd.setProcessorName("SO");
        soCmd.setMessageId(getTransactionId());
        soCmd.setFunctionName("connected");

        if (!sendSoapRequest(soCmd)) {
            CSHLogPolicy.POLICY.serverOutpostWriteFailed(getConnectionCookie(), "connected");
        }
    }

    /**
     * Get the auto login token.
     *
     * @param fqName
     *            full qualified path to the user root directory.
     * @param userPath
     *            user's context to which the session object belongs.
     * @return Previously stored token, or auto-generated one.
     */

    protected String getToken(String fqName, String userPath, IServerPolicy serverPolicy) {

        /*
         * First try and just get the current token from the cache
         */
        String token = TokencacheAccessor.getToken(fqName);

        if (token != null) {
            return token;
        }

        /*
         * Second option is to generate and store a new token
         */
        if (serverPolicy.getAutoLoginTokenGenerationEnabled() == true) {
            token = TokencacheAccessor.createToken(fqName, userPath);
            return token;
        }

        /*
         * Cant create so send nothing
         */
        return "";
    }

    /**
     * Set the haveProfile flag.
     *
     * @param flag
     *            is a boolean to assign to the haveProfile flag.
     */

    public void setHaveProfile(boolean flag) {
        getProfileStore().setHaveProfile(flag);
    }

    protected void clearProfiles() {
        String[] profileNames = getProfileStore().getProfileNames();
        if ((profileNames == null) || (profileNames.length == 0)) {
            return;
        }

        /*
         * Delete every profile held.
         */
        for (int i = 0; i < profileNames.length; i++) {
            getProfileStore().deleteProfile(profileNames[i]);
        }
    }

    /**
     * Bind this object to the login context's WebtopSessionDeathListener if it is an
     * SgdWebtopSessionDeathListener.
     *
     * @param ctx
     *            the login context
     */
    public void setWebtopSessionDeathListener(LoginCtx ctx) {
        WebtopSessionDeathListener webtopSessionDeathListener = ctx.getWebtopSessionDeathListener();
        if (webtopSessionDeathListener instanceof SgdWebtopSessionDeathListener) {
            ((SgdWebtopSessionDeathListener) webtopSessionDeathListener).setClientSessionObject(this);
        }
    }

    /**
     * The client connection has been closed so set the current date as the
     * time of disconnect and then disconnect the client side connection.
     */
    public void clientConnectionClosed() {
        setDisconnect(System.currentTimeMillis());
        getClientConnection().connectionClosed();
    }

    /**
     * The client has closed down. Fire the event if a listener is
     * registered, otherwise log out.
     */

    protected void closedownClient(String sessionId, String eventName) {

        /*
         * The internal access to the Event Manager will not allow calls through if the meta data has not been defined.
         * i.e getEventCollection throws and SOAPCallException
         */
        boolean eventListenerExists = false;

        try {
            CSHEventManager eventManager = CSHEventManager.getEventManager();
            // findEvent throws when there is no event manager. That is treated as no listener,
            // which leads to a direct logout.
            eventListenerExists = eventManager.findEvent(sessionId, eventName);
        } catch (SOAPCallException soapE) {
            /*
             * No EventManager so no possibility of no EventListener
             */
        }
        if (eventListenerExists) {
            /*
             * Set the change handler address, then issue data wrapper
             */
            String data = ChangeHandler.generateData(eventName, "changed", sessionId);
            CSHEvent cshEvent = new CSHEvent(sessionId, eventName, data);
            cshEvent.setViewId(getViewId());
            CSHEventManager.getEventManager().fireEvent(cshEvent);
            // Only TCC clients wait for the tcclogout round trip. H5C clients just get the event.
            if (!getClientConnection().isH5C()) {
                /*
                 * Wait for TCC shutdown event
                 */
                registerTCCShutdown(sessionId);
            }
        } else {
            /*
             * No listener is registered, so log out directly
             */
            loggedOut(sessionId);
        }
    }

    public String getIOPermission(String sessionId) {
        StringBuffer sessionIO = new StringBuffer();

        // Bit 0x20 is always set. Bit 0x01 is added when serial ports are not disabled, so the
        // result is 0x20 or 0x21.
        int ioPermissionMask = 0x20;
        // The value 2 means "not yet found". The loop stops at the first aggregated value, and any
        // non-zero value, including 2, enables the port.
        int enableComPort = 2; // default until a serial port setting is found
        try {
            DirContext userCtx = getValidUserContext(sessionId);

            String user = getLoginCtx().getEnsEquivName();

            CompositeName attrObject = new CompositeName(user);
            CompositeName ensUrl = new CompositeName(".../_ens");
            // Only users named under .../_ens get a permission string. Others get an empty string.
            if (!attrObject.startsWith(ensUrl)) {
                return sessionIO.toString();
            }
            ENSAttributeAggregation results = new ENSAttributeAggregation(userCtx, "sunsgdserialportenabled",
                    attrObject, ensUrl);
            for (; results.hasMore() && enableComPort == 2;) {
                Object config = results.next();
                // A non-numeric value throws NumberFormatException, which the catch below handles by
                // keeping the default.
                enableComPort = Integer.parseInt(String.valueOf(config));
            }
        } catch (NamingException | SOAPCallException | NumberFormatException se) {
            /*
             * On any error drop to below and send the default.
             */
        }

        if (enableComPort != 0) {
            ioPermissionMask |= 0x01;
        }

        sessionIO.append("2:");
        sessionIO.append(0x800);
        sessionIO.append(":");
        sessionIO.append(ioPermissionMask);
        sessionIO.append(":*:0:%%SAME%%");

        return (sessionIO.toString());
    }

    /**
     * Tell the Outpost that the session has ended so that it can notify the user that they are being logged-out.
     *
     * @param sessionId the session Id to log-out
     */
    private void fireLogoutEvent(String sessionId) {
        /*
         * Read the event data and act upon it
         */
        String eventName = "Logout";
        String data = ChangeHandler.generateData(eventName, "changed", sessionId);
        CSHEvent cshEvent = new CSHEvent(sessionId, eventName, data);
        cshEvent.setViewId(getViewId());
        // This throws SOAPCallException-free but fails if no event manager exists; endView calls
        // it outside the class lock.
        CSHEventManager.getEventManager().fireEvent(cshEvent);
    }

    public void addDependantView(ClientSessionObject dependant) {

        m_dependantViews.add(dependant);
    }

    public void removeDependantView(ClientSessionObject dependant) {

        m_dependantViews.remove(dependant);
    }

    public boolean isDependantView(ClientSessionObject dependant) {

        return m_dependantViews.contains(dependant);
    }

    public String getViewId() {

        return m_viewId;
    }

    /**
     * Returns the ClientConnection with which this view CSO is associated
     *
     * @return the ClientConnection with which this view CSO is associated
     */
    public ClientConnection getClientConnection() {
        return m_clientConnection;
    }

    /**
     * Sets the ClientConnection with which this view object is to be associated
     *
     * @param clientConnection
     */
    public void setClientConnection(ClientConnection clientConnection) {
        m_clientConnection = clientConnection;
    }

    /**
     * Returns true if this session is currently associated with a ClientConnection (i.e.
     * an associated SOConnection).
     * 
     * @return <code>true</code> if this session is currently associated with a ClientConnection
     */
    public boolean haveClientConnection() {
        /*
         * H5C clients count as connected
         */
        if (getClientConnection().isH5C()) {
            // H5C views have no SOConnection but count as connected.
            return true;
        }

        if (getClientConnection().getSOConnection() == null) {
            return false;
        }
        return true;
    }

    /**
     * Build the ClientInfo for this view's connection and register its client end point.
     *
     * @param targetServerPolicy
     *            used to obtain the target host and ports
     * @param clientUrl
     *            the client URL
     */
    public void generateGatewayAttribute(IServerPolicy targetServerPolicy, URL clientUrl) {

        try {

            /*
             * The client IP is optional
             */
            String name = null;
            try {
                // With no client IP the info is built with a null name.
                name = getClientIp();
            } catch (SOAPCallException soape) {
                /**/
            }
            /*
             * Generate the ClientInfo from the client IP, client URL and forwarded connection point
             */

            ClientInfo info = ClientInfoFactory.newInstance(targetServerPolicy, name, clientUrl,
                    ForwardedConnectionInfo.getConnectionPoint(getConnectionAttributes()),
                    getConnectionAttribute("gateway-proto"));

            /*
             * Set the requested setting on the ClientConnection associated with this view
             */
            getClientConnection().setClientInfo(info);

            EndPointInfoProvider.getClientEndPoint(info);
        } catch (NetworkServiceException netEx) {
            /*
             * This is an unexpected if operating correctly
             */
        } catch (EndPointInfoException epie) {
            /*
             * This is an unexpected if operating correctly
             */
        }
    }

    /**
     * Edits the cookie string argument for the requirement of one containing a specific gateway token, also referenced
     * in
     * the supplied GTDCache map argument.
     *
     * @param mapToken
     * @param cookieStr
     *            the cookie string to be edited
     * @return an edited cookie string containing a pointer to a specific entry in the GTDCache as passed in by the
     *         mapToken argument.
     */
    public String addGatewayTokenToCookie(String mapToken, String cookieStr) {
        return addGatewayTokenToCookie(mapToken, cookieStr, null);
    }

    public String addGatewayTokenToCookie(String mapToken, String cookieStr, String tokenHost) {
        return getClientConnection().addGatewayTokenToCookie(mapToken, cookieStr, tokenHost, null);
    }

    public String generateGatewayToken(String cookieString, String host, IServerPolicy policy) {
        return getClientConnection().generateGatewayToken(cookieString, host, policy);
    }

    /**
     * Get the EndPointInfo held by the ClientConnection associated with this CSO
     *
     * @return the EndPointInfo held by the ClientConnection associated with this CSO
     */
    public EndPointInfo getEndPointInfo() {
        return getClientConnection().getEndPointInfo();
    }

    /**
     * Get the ClientInfo held by the ClientConnection associated with this CSO
     *
     * @return the ClientInfo held by the ClientConnection associated with this CSO
     */
    public ClientInfo getClientInfo() {
        return getClientConnection().getClientInfo();
    }

    /**
     * Test whether this session is currently connected to the TCC via a gateway.
     *
     * @return <code>true</code> if the session is currently connected via a gateway
     */
    public boolean isGatewayInUse() {
        return getClientConnection().isGatewayInUse();
    }

    public ISubmissionToClient getSOConnection() {
        return (getClientConnection().getSOConnection());
    }

    public void setSOConnection(ISubmissionToClient soConn) {
        getClientConnection().setSOConnection(soConn);
    }

    public void setClientAttribute(String name, String value) {
        getClientConnection().setClientAttribute(name, value);
    }

    public Hashtable getClientAttributes() {
        return getClientConnection().getClientAttributes();
    }

    public Hashtable getFilteredClientAttributes() {
        return getClientConnection().getFilteredClientAttributes();
    }

    public String getClientAttribute(String n) {
        return getClientConnection().getClientAttribute(n);
    }

    public Hashtable getClientEnvAttributes() {
        return getClientConnection().getClientEnvAttributes();
    }

    public void removeClientAttribute(String n) {
        getClientConnection().removeClientAttribute(n);
    }

    public void setClientAttributes(Hashtable t) {
        getClientConnection().setClientAttributes(t);
    }

    public void setClientAttributes(String[] attrs) {
        getClientConnection().setClientAttributes(attrs);
    }

    /**
     *
     * @param name
     * @param value
     */
    public final void setConnectionAttribute(String name, String value) {
        getClientConnection().setConnectionAttribute(name, value);
    }

    public String getConnectionAttribute(String name) {
        return getClientConnection().getConnectionAttribute(name);
    }

    public Hashtable getConnectionAttributes() {
        return getClientConnection().getConnectionAttributes();
    }

    public void setClientAttributesAvail(boolean clientAttributesAvail) {
        getClientConnection().setClientAttributesAvail(clientAttributesAvail);
    }

    public boolean getClientAttributesAvail() {
        return getClientConnection().getClientAttributesAvail();
    }

    /**
     * Store the list of devices
     *
     * @param deviceList
     */
    public void setDevices(String[] deviceList) {
        getClientConnection().setDevices(deviceList);
    }

    /**
     * Set when this object was put in disconnect mode.
     *
     * @param n
     */
    public void setDisconnect(long n) {
        getClientConnection().setDisconnect(n);
    }

    /**
     * Report when this object was put in disconnect mode.
     *
     * @return the time of disconnect held by the client connection.
     */

    public long getDisconnect() {
        return getClientConnection().getDisconnect();
    }

    public void setReconnectPending(boolean reconnectPending) {
        getClientConnection().setReconnectPending(reconnectPending);
    }

    /*
     * -------------------------------------------------- Client methods
     * --------------------------------------------------
     */

    /**
     * Generate a connection cookie.
     *
     * @param serverPolicy
     *            the current server policy
     * @return String representation of connection cookie
     */
    public String generateConnectionCookie(IBasicServerPolicy serverPolicy) {
        return getClientConnection().generateConnectionCookie(serverPolicy);
    }

    /**
     * Obtain the connection cookie held by the client connection.
     *
     * @return the connection cookie
     */
    public String getConnectionCookie() {
        return (getClientConnection().getConnectionCookie());
    }

    /**
     * Set the connection cookie held client connection.
     *
     * @param connectionCookie
     */
    public void setConnectionCookie(String connectionCookie) {
        getClientConnection().setConnectionCookie(connectionCookie);
    }

    /**
     * Set the PVC listener for connection related events.
     * 
     * @param pvcListener the PVC listener for connection related events
     */
    public static void setPVCListener(PVCListener pvcListener) {
        ClientConnection.setPVCListener(pvcListener);
    }

    /**
     * Sends a SOAP command to the Outpost over the associated SOConnection.
     *
     * @param sc
     *            the SOAP command to send
     * @return boolean
     *         <ul>
     *             <li>true - the SOAP command was successfully sent;
     *             <li>false - the SOAP command was not successfully sent.
     *         </ul>
     */
    public boolean sendSoapRequest(SOAPSender sc) {
        return getClientConnection().sendSoapRequest(sc);
    }

    /**
     * Send IO or smart card information to the TCC.
     *
     * @param sessionIdentifier
     *            the target global session
     * @param serverPolicy
     *            the server policy
     * @param sessionRootDirectoryContext
     *            sessionRootDirectoryContext pointing to the global session
     * @param userDirContext
     *            current user directory context.
     * @param legacyApplicationAccess
     *            the legacy application access flag
     */
    public void startIOorSCard(SessionIdentifier sessionIdentifier, IServerPolicy serverPolicy,
            DirContext sessionRootDirectoryContext, DirContext userDirContext, boolean legacyApplicationAccess) {
        getClientConnection().startIOorSCard(sessionIdentifier, serverPolicy, sessionRootDirectoryContext,
                userDirContext, legacyApplicationAccess);
    }

    /**
     * Send audio info to the TCC.
     *
     * @param sessionIdentifier
     *            the target global session
     * @param serverPolicy
     *            the server policy
     * @param sessionRootDirectoryContext
     *            sessionRootDirectoryContext pointing to the global session
     * @param userDirContext
     *            current user directory context.
     * @param legacyApplicationAccess
     *            the legacy application access flag
     */
    public void startAudio(SessionIdentifier sessionIdentifier, IServerPolicy serverPolicy,
            DirContext sessionRootDirectoryContext, DirContext userDirContext, boolean legacyApplicationAccess) {
        getClientConnection().startAudio(sessionIdentifier, serverPolicy, sessionRootDirectoryContext, userDirContext,
                legacyApplicationAccess);
    }

    /**
     * Send audio in related info to the TCC.
     *
     * @param sessionIdentifier
     *            the target global session
     * @param serverPolicy
     *            the server policy
     * @param sessionRootDirectoryContext
     *            sessionRootDirectoryContext pointing to the global session
     * @param userDirContext
     *            current user directory context.
     * @param legacyApplicationAccess
     *            the legacy application access flag
     *
     */
    public void startAudioIn(SessionIdentifier sessionIdentifier, IServerPolicy serverPolicy,
            DirContext sessionRootDirectoryContext, DirContext userDirContext, boolean legacyApplicationAccess) {
        getClientConnection().startAudioIn(sessionIdentifier, serverPolicy, sessionRootDirectoryContext, userDirContext,
                legacyApplicationAccess);
    }

    public void optimisedConfigureServices(SessionIdentifier sessionIdentifier, DirContext userDirContext) {
        getClientConnection().optimisedConfigureServices(sessionIdentifier, userDirContext);
    }

    /**
     * Start CDM and RDP Printing.
     *
     * @param sessionIdentifier
     *            the target global session
     * @param serverPolicy
     *            the server policy
     * @param webtopContext
     *            the webtop context
     * @param userDirContext
     *            current user directory context.
     * @param legacyApplicationAccess
     *            the legacy application access flag
     */
    public void startCdmAndRdpPrinting(SessionIdentifier sessionIdentifier, IServerPolicy serverPolicy,
            DirContext webtopContext, DirContext userDirContext, boolean legacyApplicationAccess) {
        getClientConnection().startCdmAndRdpPrinting(sessionIdentifier, serverPolicy, webtopContext, userDirContext,
                legacyApplicationAccess);
    }

    /**
     * Build a request for the given client attributes.
     *
     * @param attrs
     *            the names of the attributes requested
     * @return the request
     */

    public com.jalnotor.tta.common.soap.SOAPSender requestClientAttributes(String[] attrs) {
        return getClientConnection().requestClientAttributes(attrs);
    }

    public SOAPSender createTccEventResponse(int tccEvent, int tccState) {
        return getClientConnection().buildTccEventResponse(tccEvent, tccState);
    }

    /**
     * Wait for updated client attributes.
     */
    public void waitForUpdatedAttributes(String sessionId, long attrWait) throws SOAPCallException {
        getClientConnection().waitForUpdatedAttributes(sessionId, attrWait);
    }

    public void setReceivedClientAttributesFlag() {
        getClientConnection().setReceivedClientAttributesFlag();
    }

    public void setSOReconnection() {
        getClientConnection().setSOReconnection();
    }

    public void setMissingAttributes(boolean missingAttributes) {
        getClientConnection().setMissingAttributes(missingAttributes);
    }

    /**
     * Send a keep alive message to the Outpost and wait the
     * specified number of seconds for a response.
     *
     * @param sessionId
     *            the current session Id
     * @param timeout
     *            the number of seconds to wait for a response from the
     *            Outpost.
     */
    public void sendKeepAliveAndWait(String sessionId, int timeout) {
        getClientConnection().sendKeepAliveAndWait(sessionId, timeout);
    }

    /**
     * A keep alive has been received from the Outpost.
     * Notifiy any interested threads.
     */
    public void keepAliveReceived() {
        getClientConnection().keepAliveReceived();
    }

    /**
     * Send the requestLaunch command to the Outpost and wait for a reply.
     */
    public void sendRequestLaunchAndWait(SOAPSender soCmd, String sessionId, String appName, IServerPolicy serverPolicy)
            throws SOAPCallException {
        getClientConnection().sendRequestLaunchAndWait(soCmd, sessionId, appName, serverPolicy);
    }

    /**
     * The response from the Outpost for a previous requestLaunch has been
     * received.
     */
    public void gotTCCRequestLaunchResponse() {
        getClientConnection().gotTCCRequestLaunchResponse();
    }

    public void updateConnectionCookie(String connectionCookie, boolean fUpdateMapping, IBasicServerPolicy serverPolicy) {
        getClientConnection().updateConnectionCookie(connectionCookie, fUpdateMapping, serverPolicy);
    }

    public void sendConnectionCookie(String connectionCookie, String sessionId, IServerPolicy serverPolicy) {
        getClientConnection().sendConnectionCookie(connectionCookie, sessionId, serverPolicy);
    }

    public void setJoinSession(boolean join) {
        m_gso.setJoinSession(join);
    }

    public boolean getJoinSession() {
        return (m_gso.getJoinSession());
    }
    
    /**
     * This locks on this view, but the counter belongs to the shared GSO. Different views of one
     * session are not serialised against each other here.
     */
    public synchronized int getTransactionId() {
        return m_gso.getTransactionId();
    }

    public void setLoginCtx(LoginCtx ctx) {
        m_gso.setLoginCtx(ctx);
    }

    public LoginCtx getLoginCtx() {
        return m_gso.getLoginCtx();
    }

    public boolean getLoginCompleted() {
        return m_gso.getLoginCompleted();
    }

    public void setLoginCompleted(boolean b) {
        m_gso.setLoginCompleted(b);
    }

    public void webtopSessionDied(WebtopSessionDeathEvent e) {
        m_gso.getLoginCtx().getWebtopSessionDeathListener().webtopSessionDied(e);
    }

    public int disconnect(String connectionCookie, IServerPolicy serverPolicy) {
        return m_gso.disconnect(connectionCookie, serverPolicy);
    }

    public DirContext getValidUserContext(String sessionId) throws SOAPCallException {
        return m_gso.getValidUserContext(sessionId);
    }

    public String getValidUsername(String sessionId) throws SOAPCallException {
        return m_gso.getValidUsername(sessionId);
    }

    public String getLoginFeature(String featureName, LoginCtx ctxp) {
        return m_gso.getLoginFeature(featureName, ctxp);
    }

    public String getDisplayNameFeature() {
        return m_gso.getDisplayNameFeature();
    }

    public String getWebtopSessionFeature() {
        return m_gso.getWebtopSessionFeature();
    }

    public boolean implicitLogout() {
        return m_gso.implicitLogout();
    }

    public synchronized DirContext getWebtopContext(String sessionId) throws NamingException, SOAPCallException {
        return m_gso.getWebtopContext(sessionId, getViewId());
    }

    public void handleApplicationClosure(String sessionId, IServerPolicy serverPolicy) {
        m_gso.handleApplicationClosure(sessionId, serverPolicy);
    }
    
    public ProfileStore getProfileStore() {
        return m_gso.getProfileStore();
    }

    public boolean processWebtopSessionDeath() {
        return m_gso.processWebtopSessionDeath();
    }

	public Map<String,ClientSessionObject> getAllViews() {
		return m_gso.getViewList();
	}

	public ClientSessionObject getViewWithTcc() {
		return m_gso.getViewWithTcc();
	}
	/**
	 * Returns true if the WebtopSession is currently authenticated.
	 *
	 * @return true if the WebtopSession is currently authenticated; otherwise false
	 */
	public boolean isGlobalSessionAuthenticated() {
		return (m_gso.isAuthenticated());
	}
	/**
	 * Returns true if the WebtopSession has a TCC currently associated.
	 *
	 * @return true if the WebtopSession has a TCC currently associated; otherwise false
	 */
	public boolean doesGlobalSessionHaveTcc() {
		return (m_gso.haveTcc());
	}

    public Hashtable getSessionAttributes(DirContext root) {
        return m_gso.getSessionAttributes(root);
    }
    
    public static LoginCtx createLoginCtx(DirContext root, String user, String host, String password, IConnectionInformation conn, String[] authenticators, AsadFeatureList advertisedFeatureList, IEnvelopeConnectOwner connOwner, IServerPolicy serverPolicy) throws UnsupportedEncodingException {
    	return GlobalSessionObject.createLoginCtx(root, user, host, password, conn, authenticators, advertisedFeatureList, connOwner, serverPolicy);
    }

    /**
     * Construct a string in the form of sessionId:viewId.
     *
     * @param sessionId
     *            name of the current session.
     *
     * @return concatenated strings.
     */

    public String getSessionViewId(String sessionId) {
        StringBuilder m_sessionViewId = new StringBuilder(sessionId);
        m_sessionViewId.append(":");
        m_sessionViewId.append(getViewId());
        return m_sessionViewId.toString();
    }

    /**
     * Calculates if the time window allowing an application to start up has elapsed. The actual time is obtained from
     * the application attribute "applaunchdelay". If not present a default value is used.
     *
     * @param sessionId the session Id
     * @param appName the application name
     */
    public void checkServiceLaunch(String sessionId, String appName) {
        // The default is 5 when "applaunchdelay" is absent or not a number.
        int appLaunchDelay = 5;
        try {
            String delay = getApplicationAttribute("applaunchdelay");
            if (delay != null) {
                appLaunchDelay = Integer.parseInt(delay);
            }
        } catch (NumberFormatException nfe) {
            // default value will be used
        }
        m_gso.checkServiceLaunch(sessionId, appName, appLaunchDelay);
    }


    /**
     * Store the auth agent for the current CSO object
     */
    public void setAuthAgent(IAuthAgent agent) {
        m_authAgent = agent;
    }

    public IAuthAgent getAuthAgent() {
        return m_authAgent;
    }
    
    public String getValidBase64Username(String sessionId) throws SOAPCallException {
    	return m_gso.getValidBase64Username(sessionId);
    }

    /**
     * Get the comma separated list of features. Features will be filtered based on
     * whether we are using a gateway.
     *
     * @return the list of currently available features
     */
    public String getFeatureList() {
        StringJoiner featureStr = new StringJoiner(",");
        /* Gateway specific features */
        String features = getConnectionAttribute("gateway-features");

        List<String> gatewayFeatureList = null;

        if (features != null) {
            // Gateway features are split on commas with any whitespace around them. Only
            // "gateway-" entries are passed through directly.
            gatewayFeatureList = Arrays.asList(features.split("\\s*,\\s*"));
            for (String gatewayFeature : gatewayFeatureList) {
                if (gatewayFeature.startsWith(GW_FEATURE_PREFIX)) {
                    featureStr.add(gatewayFeature);
                }
            }
        }

        /* Features the server advertises */
        String[] serverFeatures = m_serverPolicy.getFeatureList();
        if ((serverFeatures != null) && (serverFeatures.length > 0)) {
            // Server features are kept if they start with "server-", or if the gateway also
            // reported them.
            for (String feature : serverFeatures) {
                if (feature.startsWith(SERVER_FEATURE_PREFIX)) {
                    featureStr.add(feature);
                } else if ((gatewayFeatureList != null) && (gatewayFeatureList.contains(feature))) {
                    /* The server supports the feature reported by the gateway */
                    featureStr.add(feature);
                }
            }
        }

        return featureStr.toString();
    }

    /**
     * Suspend all running applications that are marked as resumable.
     *
     * @param sessionId the session Id
     */
    public void suspendAllResumableApplications(String sessionId) {
        getClientConnection().suspendAllResumableApplications(sessionId, m_serverPolicy);
    }
    
    /**
     * Get the TCC's client's base URL.
     * 
     * @return the TCC client's base URL or <code>null</code> if the URL could not be determined or was <i>malformed</i>.
     */
    public URL getTCCClientURL() {
        String baseURL = getTCCAttribute("baseurl");

        try {
            // A null baseurl also throws MalformedURLException and is logged the same way.
            return new URL(baseURL);
        } catch (MalformedURLException e) {
            // shouldn't happen, but check anyway
            CSHLogPolicy.POLICY.malformedClientURL(baseURL);
        }

        return null;
    }

    /** 
     * A class which encapsulates the listening to, and access to a server by name 
     *  the set of relevant CA certs from a host's lorranix-config-host-rootcerts attribute
     */

    static final class CertConfig extends EnhancedConfigListener {
        private final Map<String,List<String>> m_Certs = new HashMap<String,List<String>>();
        /**
         * The fair lock makes cache clears on config change wait their turn behind readers rather
         * than starving.
         */
        private final ReentrantReadWriteLock m_Lock = new ReentrantReadWriteLock(true); // true -> fair
        private boolean m_IsGood;
        public CertConfig()  {
            try {
                initialise(ServerPolicy.getServerPolicy().getInitialTFNContext());
                // If initialisation fails, the cache stays disabled. get always returns null and
                // put does nothing, so every call searches the directory.
                m_IsGood = true;
            } catch (ConfigException ce) {
                // not a lot we can do here
            } catch (NamingException ne) {
                // not a lot we can do here
            }
        }


        /**
         * Get an iterator over the certs cached for the server name, or null if none are cached
         */
        public Iterator<String> get(String serverName) {
            if (!m_IsGood) return null;

            final ReentrantReadWriteLock.ReadLock l = m_Lock.readLock();
            l.lock();
            try {
                List<String> certs = m_Certs.get(serverName);
                if (null == certs) return null;
                // The iterator is used after the read lock is released. That is only safe because
                // cached lists are replaced as a whole or cleared, never changed.
                return certs.iterator();        // return the list's iterator
            } finally {
                l.unlock();
            }
        }


        /**
         * Add the certs for hte server  name
         */
        public void put(String serverName, List<String> certs) {
            if (!m_IsGood) return;

            final ReentrantReadWriteLock.WriteLock l = m_Lock.writeLock();
            l.lock();
            try {
                m_Certs.put(serverName, certs);
            } finally {
                l.unlock();
            }
        }


        /**
         * Called when the config changes.
         */
        public void objectChanged(NamingEvent evt) {
            // Only changes to the root-certs attribute invalidate the cache, and then all peers
            // are dropped, not just the changed one.
            if (!hasAttributeChanged(evt, ROOT_CERTS)) return;
            final ReentrantReadWriteLock.WriteLock l = m_Lock.writeLock();
            l.lock();
            try {
                m_Certs.clear();
            } finally {
                l.unlock();
            }
        }


        /**
         * Selects the object to listen to.
         */
        protected String getListenSpec() { return "(" + ROOT_CERTS + "=*)"; }

        /**
         * Set the search scope. One level.
         * @return javax.naming.directory.SearchControls.ONELEVEL_SCOPE
         */
        protected int getSearchScope() { return SearchControls.ONELEVEL_SCOPE; }
    }
}

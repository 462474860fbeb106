/*
 * Handles the SOAP commands for session event listeners: registering, deregistering, listing and
 * firing events, and sending client-side or server-side messages, plus administrative variants
 * that can act on other sessions and other servers. Most public commands first check the
 * connection, resolve the caller's ClientSessionObject through the session model, log the call,
 * and then hand off to a private do* helper. The helpers work against the CSHEventManager
 * singleton or ServerMessageManager and return a WebservicesReply XML string. Administrative
 * commands first try the work on this server. When that fails, they look up sessions in the
 * directory and forward the same method with the same parameters to the owning peers. beenLoaded
 * must run before any command, because it sets the session model and the directory context that
 * the commands read.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.CSHDispatcher;
import com.jalnotor.tta.server.csh.CSHEvent;
import com.jalnotor.tta.server.csh.CSHEventListener;
import com.jalnotor.tta.server.csh.CSHEventManager;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.GatewayTokenDigestCache;
import com.jalnotor.tta.server.csh.WebserverConnector;
import com.jalnotor.tta.server.endpoint.EndPointInfo;
import com.jalnotor.tta.server.endpoint.EndPointInfoException;
import com.jalnotor.tta.server.endpoint.EndPointInfoProvider;
import com.jalnotor.tta.server.messaging.ServerMessageManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SOAPConnectionInfo;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.SessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.websocket.InvalidTokenException;
import com.jalnotor.tta.server.websocket.WebsocketConnectionHandler;
import com.jalnotor.tta.server.websocket.WebsocketDispatcher;
import com.jalnotor.tta.server.wsv.WSVDispatcher;
import com.jalnotor.tta.server.wsv.WSVWebserverConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Both fields are transient, so they are not serialized; after deserialization they stay null
 * until beenLoaded sets them again.
 */
public class Event extends SOAPComponentBean implements ISOAPBean {
    private static final long serialVersionUID = -9191314598491432853L;
    /**
     * Session model that validateClientSessionObject and getClientSessionObject(s) use to resolve
     * session identifiers into ClientSessionObjects.
     */
    private transient IWebtopSessionModel model;
    /**
     * Directory context for peer requests, which carry no caller session from which a user context
     * could be taken.
     */
    private transient DirContext initialTFNContext;

    @Override
    public void beenLoaded(IServerPolicy policy, DirContext initialTFNContext) {
        // Only the model and the context are kept; the policy argument is not stored, so each
        // command gets its policy from checkSkidStatus, checkPermission or
        // ServerPolicy.getServerPolicy.
        model = WebtopSessionModel.getInstance();
        this.initialTFNContext = initialTFNContext;
    }

    // All non administrative commands follow
    public String deregisterAllEventListeners(
            WebservicesConnectionInfo connectionInfo,
            String additionalRoles) throws SOAPCallException {
        // No additional roles for these methods, but have to accept parameter
        checkSkidStatus(connectionInfo);
        SessionIdentifier sessId = connectionInfo.getSessionIdentifier();
        // The returned object is not needed here because doDeregisterAll works from the session id
        // alone; the call still makes an unknown caller session fail before anything is removed.
        validateClientSessionObject(model, sessId);
        String sessionId = sessId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.deregisterAllEvents(sessionId);
        // This removes every listener of the caller's session whatever its view, unlike
        // listEventListeners, which hides external-handler listeners that belong to other views.
        return doDeregisterAll(sessionId);
    }

    public String deregisterEventListeners(
            WebservicesConnectionInfo connectionInfo,
            String additionalRoles, String eventListenerIds[])
            throws SOAPCallException {
        checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
        // The session object is kept because doDeregister builds a matching CSHDispatcher from it
        // for each listener id.
        ClientSessionObject cso = validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.deregisterEvent(sessionId, eventListenerIds);
        // Ids that cannot be removed do not stop the others; they are collected and thrown
        // together as one Client.EventDeregistration exception.
        return doDeregister(cso, sessionId, eventListenerIds);
    }

    public String deregisterNamedEventListeners(
            WebservicesConnectionInfo connectionInfo,
            String additionalRoles, String eventNames[])
            throws SOAPCallException {
        checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.deregisterNamedEvent(sessionId, eventNames);
        // Same flow as deregisterEventListeners, but listeners are matched by event name, so every
        // listener of that name in the session is targeted.
        return doDeregisterNamed(cso, sessionId, eventNames);
    }

    public String fireEvent(WebservicesConnectionInfo connectionInfo,
            String additionalRoles, String eventName, String eventData)
            throws SOAPCallException {
        checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
        validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.fireEvent(sessionId, eventName);
        // The event is fired only at the caller's own session; if that session has no listener for
        // eventName, the failure from findEvent reaches the SOAP caller.
        return doFireEvent(sessionId, eventName, eventData);
    }

    public String listEventListeners(WebservicesConnectionInfo connectionInfo,
            String additionalRoles) throws SOAPCallException {
        // No additional roles for these methods, but have to accept parameter
        checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.listEvents(sessionId);
        // With generateException false, a session that has no listeners gets an empty reply rather
        // than an error. Passing the caller's view id hides external-handler listeners of other
        // views, and filterViews false keeps pretty printing.
        return doListEventListeners(sessionId, false, cso.getViewId(), false);
    }

    public String registerClientSideEventListener(
            WebservicesConnectionInfo connectionInfo,
            String additionalRoles, String destination, String target,
            String eventListenerId, String sessionLifeCycle) throws SOAPCallException {
        IServerPolicy policy = checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        // The log call comes before registration, so a registration that fails later is still
        // logged.
        SOAPCommandsLogPolicy.POLICY.registerEvent(sessionId, destination, "externalhandler");
        // Arguments shift position here: target fills doRegisterEvent's destination slot,
        // eventListenerId fills willBeIgnored, and the SOAP destination becomes the event name.
        return doRegisterEvent(cso, sessionId, sessionLifeCycle, target, eventListenerId, destination,
                "externalhandler", policy);
    }

    public String registerServerSideEventListener(
            WebservicesConnectionInfo connectionInfo,
            String additionalRoles, String destination, String target, String eventListenerId,
            String serverSessionLifeCycle) throws SOAPCallException {
        IServerPolicy policy = checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
    	
        ClientSessionObject cso = validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.registerEvent(sessionId, destination, "serversidehandler");
        // Only "permanent" or "transient" are accepted, ignoring case. Any other value, for
        // example "session", fails with Client.InvalidAttribute carrying that value. A null value
        // throws NullPointerException from equalsIgnoreCase.
        if ((serverSessionLifeCycle.equalsIgnoreCase("permanent") != true) &&
            (serverSessionLifeCycle.equalsIgnoreCase("transient") != true))
                throw new SOAPCallException(
            	        "Client.InvalidAttribute", new String[] {
                serverSessionLifeCycle});
        // The validated lifecycle goes into doRegisterEvent's sessionLifeCycle slot, and target
        // again fills the destination slot.
        return doRegisterEvent(cso, sessionId, serverSessionLifeCycle, target, eventListenerId, destination, 
                "serversidehandler", policy);
    }

    public String registerTCCEventListener(
            WebservicesConnectionInfo connectionInfo,
            String additionalRoles, String destination)
            throws SOAPCallException {
        IServerPolicy policy = checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.registerEvent(sessionId, destination, "internalhandler");
        // A TCC listener uses destination both as the dispatcher destination and as the event
        // name. The lifecycle and the ignored id are empty strings, and the handler type is
        // internalhandler, which the listing code reports without a handlerurl.
        return doRegisterEvent(cso, sessionId, "", destination, "", destination, 
                "internalhandler", policy);
    }

    public String registerWebserverConnection(SOAPConnectionInfo connectionInfo, 
            String webserverConnection) throws SOAPCallException {
        // No checkSkidStatus or session check runs here; the connector is stored together with the
        // submission taken from the connection info.
        WebserverConnector.setConnector(webserverConnection, connectionInfo.getSubmission());
        return new WebservicesReply().toString();
    }

    public String sendClientSideMessage(WebservicesConnectionInfo connectionInfo,
            String additionalRoles, String eventName, String eventData,
            String helperType, String pathOfJavascriptMessageFunction)
            throws SOAPCallException {
        checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.sendMessage(sessionId, "externalhandler");
        // helperType fills the eventTimeout slot of doSendMessage, so the helper type reaches
        // ServerMessageManager as that parameter.
        return doSendMessage(cso, sessionId, helperType, eventName, eventData, 
                "externalhandler", pathOfJavascriptMessageFunction);
    }

    public String sendServerSideMessage(
            WebservicesConnectionInfo connectionInfo,
            String additionalRoles, String eventName, String serverMessage, String serverLifeCycle,
            String pathOfServerSideMessageHandler) throws SOAPCallException {
        checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.sendMessage(sessionId, "serversidehandler");
        // The same permanent/transient rule as registerServerSideEventListener applies, and the
        // check runs after the log call.
        if ((serverLifeCycle.equalsIgnoreCase("permanent") != true) &&
            (serverLifeCycle.equalsIgnoreCase("transient") != true))
                throw new SOAPCallException(
            	        "Client.InvalidAttribute", new String[] {
                		serverLifeCycle});
        // For server-side messages, the lifecycle value fills the eventTimeout slot of
        // doSendMessage, and the handler path goes to the message handler slot.
        return doSendMessage(cso, sessionId, serverLifeCycle, eventName, serverMessage, 
                "serversidehandler", pathOfServerSideMessageHandler);
    }

    public String startClientSideListener(
            WebservicesConnectionInfo connectionInfo,
            String additionalRoles, String eventName) throws SOAPCallException {
        IServerPolicy policy = checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sesId);
        // The user agent comes from the session's TCC attributes, while the base URL and version
        // come from the connection, so the fragment matches the client that made the call.
        String useragent = cso.getTCCAttribute("useragent");
        String baseURL = connectionInfo.getTccBaseURL();
        String tccVersion = connectionInfo.getTccVersion();
        WebservicesReply wsreply = new WebservicesReply();
        wsreply.startResponse();
        // The generated code fragment is wrapped as a CDATA element named codefragment, so markup
        // inside it does not have to be escaped in the reply. This command registers nothing and
        // makes no log call.
        wsreply.cdataElement("codefragment", new TCC(cso, wsreply, false, policy).startClientSideListener(useragent, baseURL, tccVersion,
                eventName, null));
        wsreply.endResponse();
        return wsreply.toString();
    }

    // The following are all for adminstration
    public String adminDeregisterAllEventListeners(
            WebservicesConnectionInfo connectionInfo, String peerSessionId,
            String sessionIdFilter) throws SOAPCallException, NamingException {
        String sessionId = null;
        ClientSessionObject cso = null;
        IServerPolicy policy = null;
        String forwardFailure = null;

        // For a peer request, the session id comes from peerSessionId, and cso and policy stay
        // null. Only a direct call is checked against the caller's session and permissions.
        if (isPeerRequest(connectionInfo)) {
            // This is a peer request, ignore the lack of sessionIdentifier
            sessionId = peerSessionId;
        } else {
            SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
            cso = validateClientSessionObject(model, sesId);
            sessionId = sesId.getSessionId();
            // The empty string passed as the extra role means no role is needed beyond the base
            // administrative permission that checkPermission applies.
            policy = checkPermission(cso, sessionId, "");
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("event", "adminDeregisterAllEventListeners", sessionIdFilter, sessionId);
        try {
            // The filter is parsed as a session identifier, so only its session-id part selects
            // the listeners to remove. Success returns at once without forwarding.
            return doDeregisterAll((new SessionIdentifier(sessionIdFilter, false)).getSessionId());
        } catch (SOAPCallException soape) {
            // A local failure on a peer request is turned into Server.NoEventsFound so that it
            // does not forward again. A direct request falls through to forwarding instead.
            if (isPeerRequest(connectionInfo)) {
                // Revert back to "normal" exception
                throw new SOAPCallException("Server.NoEventsFound");
            }
        }
        // The session does not exist on this box, need to forward
        Object parms[] = new Object[] { sessionId, sessionIdFilter };
        // This is reached only for direct requests, because the peer branch above always throws,
        // so cso is not null when forwardEventRequest asks it for a user context.
        return forwardEventRequest(cso, sessionId, sessionIdFilter, parms,
                "adminDeregisterAllEventListeners", policy);
    }

    public String adminDeregisterEventListeners(
            WebservicesConnectionInfo connectionInfo, String peerSessionId,
            String sessionIdFilter, String[] eventListenerIds)
            throws SOAPCallException, NamingException {
        String sessionId = null;
        ClientSessionObject cso = null;
        IServerPolicy policy = null;
        String forwardFailure = null;

        if (isPeerRequest(connectionInfo)) {
            // This is a peer request, ignore the lack of sessionIdentifier
            sessionId = peerSessionId;
        } else {
            SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
            cso = validateClientSessionObject(model, sesId);
            sessionId = sesId.getSessionId();
            policy = checkPermission(cso, sessionId, "");
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("event", "adminDeregisterEventListeners", sessionIdFilter, sessionId);
        try {
            SessionIdentifier sesId = new SessionIdentifier(sessionIdFilter,
                    false);
            String filterSessionId = sesId.getSessionId();

            // This is only for a viewid
            if (sesId.getViewId() != null) {
                ClientSessionObject filterCso = validateClientSessionObject(model, sesId);
                return doDeregister(filterCso, filterSessionId, eventListenerIds);
            }
            return doAdminDeregister(sessionIdFilter, eventListenerIds);
        } catch (SOAPCallException soape) {
            // Errors that carry details, such as partial deregistration failures, go back to the
            // caller unchanged. Only errors without details, for example a session unknown here,
            // lead to forwarding.
            if (soape.getDetails() != null) {
                // We have a failure but with the events. Don't want to
                // forward in this case
                throw soape;
            }
            if (isPeerRequest(connectionInfo)) {
                // Revert back to "normal" exception
                throw new SOAPCallException("Server.NoEventsFound");
            }
        }
        // The session does not exist on this box, need to forward
        Object parms[] = new Object[] { sessionId, sessionIdFilter,
                eventListenerIds };
        // Forwarding sends the listener ids with the request, so the receiving peer repeats the
        // same deregistration as a peer request.
        return forwardEventRequest(cso, sessionId, sessionIdFilter, parms,
                "adminDeregisterEventListeners", policy);
    }

    public String adminDeregisterNamedEventListeners(
            WebservicesConnectionInfo connectionInfo, String peerSessionId,
            String sessionIdFilter, String[] eventNames)
            throws SOAPCallException, NamingException {
        String sessionId = null;
        ClientSessionObject cso = null;
        IServerPolicy policy = null;
        String forwardFailure = null;

        if (isPeerRequest(connectionInfo)) {
            // This is a peer request, ignore the lack of sessionIdentifier
            sessionId = peerSessionId;
        } else {
            SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
            cso = validateClientSessionObject(model, sesId);
            sessionId = sesId.getSessionId();
            policy = checkPermission(cso, sessionId, "");
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("event", "adminDeregisterNamedEventListeners", sessionIdFilter, sessionId);
        try {
            SessionIdentifier sesId = new SessionIdentifier(sessionIdFilter,
                    false);
            String filterSessionId = sesId.getSessionId();

            // This is only for a viewid
            if (sesId.getViewId() != null) {
                ClientSessionObject filterCso = validateClientSessionObject(model, sesId);
                // As in adminDeregisterEventListeners, a view-scoped filter goes through
                // dispatcher matching, while a whole-session filter scans the listener map by name
                // in doAdminNamedDeregister.
                return doDeregisterNamed(filterCso, filterSessionId, eventNames);
            }
            return doAdminNamedDeregister(sessionIdFilter, eventNames);
        } catch (SOAPCallException soape) {
            if (soape.getDetails() != null) {
                // We have a failure but with the events. Don't want to
                // forward in this case
                throw soape;
            }
            if (isPeerRequest(connectionInfo)) {
                // Revert back to "normal" exception
                throw new SOAPCallException("Server.NoEventsFound");
            }
        }
        // The session does not exist on this box, need to forward
        Object parms[] = new Object[] { sessionId, sessionIdFilter, eventNames };
        return forwardEventRequest(cso, sessionId, sessionIdFilter, parms,
                "adminDeregisterNamedEventListeners", policy);
    }

    public String adminFireEvent(WebservicesConnectionInfo connectionInfo,
            String peerSessionId, String eventName, String eventData,
            String sessionIdFilter) throws SOAPCallException, NamingException, ConfigException {
        String sessionId = null;
        ClientSessionObject cso = null;
        IServerPolicy policy = null;
        String forwardFailure = null;

        if (isPeerRequest(connectionInfo)) {
            // This is a peer request, ignore the lack of sessionIdentifier
            sessionId = peerSessionId;
        } else {
            SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
            cso = validateClientSessionObject(model, sesId);
            sessionId = sesId.getSessionId();
            policy = checkPermission(cso, sessionId, "");
        }
        // Peer requests skip checkPermission, so the server policy fills in; peerName and
        // findSessions below need a policy.
        if (policy == null) {
            policy = ServerPolicy.getServerPolicy();
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("event", "adminFireEvent", "", sessionId);

        String peerName = policy.getPeerDNSName();
        forwardFailure = null;
        DirContext context = null;
        // A peer request searches with the initial directory context; a direct request searches
        // with the caller's own user context.
        if (isPeerRequest(connectionInfo)) {
            context = initialTFNContext;
        } else {
            context = cso.getValidUserContext(sessionId);
        }
        // The caller's filter is used as given, with no filter arguments, and only fully
        // initialized sessions are returned.
        List<Attributes> results = findSessions(context, null, sessionIdFilter, policy);
        ArrayList<String> peerNames = new ArrayList<String>();
        for (Attributes attr : results) {
            String scottasessionid = attr.get("scottasessionid").get()
                    .toString();
            try {
                // Each matching session is first tried locally, and a failure means this server
                // does not hold a listener for it.
                doFireEvent(scottasessionid, eventName, eventData);
            } catch (SOAPCallException soape) {
                // A failed local fire on a peer request is dropped, so a forwarded request never
                // forwards again. On a direct request, the caller's own session is skipped because
                // it was already tried here.
                if (isPeerRequest(connectionInfo) == false) {
                    // Prevent sending the message to ourself
                    if (sessionId.equalsIgnoreCase(scottasessionid))
                        continue;
                } else {
                    continue;
                }
                // Revert to figuring out which remote peer
                String peer = attr.get("scottasessionpeerdnsname").get().toString();
                // The owning peer is recorded once and never for this server. For example,
                // failures on sessions held by peers A, A and B, with this server being C, give
                // peerNames [A, B].
                if (!peer.equalsIgnoreCase(peerName) && peerNames.contains(peer) == false) 
                    peerNames.add(peer);
            }
        }
        // When no remote peer owns a failed session, the reply is empty even if some local fires
        // failed.
        if (peerNames.size() == 0) 
            return generateReply();
        Object parms[] = new Object[] { sessionId, eventName, eventData, sessionIdFilter };
        // Peers receive the original filter and search for sessions again themselves; because they
        // see a peer request, they only fire locally.
        return forwardEventToPeers(policy, peerNames, "adminFireEvent", parms);
    }

    public String adminListEventListeners(
            WebservicesConnectionInfo connectionInfo, String peerSessionId,
            String sessionIdFilter) throws SOAPCallException, NamingException {
        String sessionId = null;
        ClientSessionObject cso = null;
        IServerPolicy policy = null;
        String forwardFailure = null;

        if (isPeerRequest(connectionInfo)) {
            // This is a peer request, ignore the lack of sessionIdentifier
            sessionId = peerSessionId;
        } else {
            SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
            cso = validateClientSessionObject(model, sesId);
            sessionId = sesId.getSessionId();
            // Unlike the other admin commands, listing asks for read access on "ens" in addition
            // to the base permission.
            policy = checkPermission(cso, sessionId, "",
                    "ens", "read");
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("event", "adminListEventListeners", sessionIdFilter, sessionId);
        try {
            SessionIdentifier sesId = new SessionIdentifier(sessionIdFilter,
                    false);
            // generateException true makes an unknown session throw, which triggers forwarding.
            // The view id restricts external-handler listeners, and the peer flag turns off pretty
            // printing for replies that another server will merge.
            return doListEventListeners(sesId.getSessionId(), true, sesId.getViewId(), isPeerRequest(connectionInfo));
        } catch (SOAPCallException soape) {
            // Not found locally, we need to forward on
            if (isPeerRequest(connectionInfo)) {
                // Peer request, just return "empty" response
                return generateReply();
            }
        }
        // If we get here, then the request has not been serviced, need to forward
        Object parms[] = new Object[] { sessionId, sessionIdFilter };
        // The replies from all peers holding the session are joined into one response by
        // forwardEventRequest.
        return forwardEventRequest(cso, sessionId, sessionIdFilter, parms,
                "adminListEventListeners", policy);
    }

    public String adminSendClientSideMessage(
            WebservicesConnectionInfo connectionInfo, String peerSessionId,
            String sessionIdFilter, String eventName, String eventData,
            String eventTimeout, String pathOfJavaScriptFunction)
            throws SOAPCallException, NamingException {
        String sessionId = null;
        ClientSessionObject cso = null;
        IServerPolicy policy = null;
        String forwardFailure = null;

        if (isPeerRequest(connectionInfo)) {
            // This is a peer request, ignore the lack of sessionIdentifier
            sessionId = peerSessionId;
        } else {
            SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
            cso = validateClientSessionObject(model, sesId);
            sessionId = sesId.getSessionId();
            policy = checkPermission(cso, sessionId, "");
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("event", "adminSendClientSideMessage", sessionIdFilter, sessionId);
        try {
            SessionIdentifier sesId = new SessionIdentifier(sessionIdFilter,
                    false);
            // A view-scoped filter sends to that one view; otherwise the message goes to every
            // ClientSessionObject the model holds for the session id in the filter.
            if (sesId.getViewId() != null) {
                ClientSessionObject filterCso = validateClientSessionObject(model, sesId);
                return doSendMessage(filterCso, sessionIdFilter, eventTimeout, eventName, 
                        eventData, "externalhandler", pathOfJavaScriptFunction);
            } 
            // This session may not exist on this host
            for (ClientSessionObject cso2 : getClientSessionObjects(model, sessionIdFilter).values()) {
                doSendMessage(cso2, sessionIdFilter, eventTimeout, eventName, eventData, "externalhandler", 
                        pathOfJavaScriptFunction);
            }
            // This reply does not depend on how many session objects were sent to; it is reached
            // when every send in the loop completed.
            return generateReply();
        } catch (SOAPCallException soape) {
            // Not found locally, we need to forward on
            if (isPeerRequest(connectionInfo)) {
                // Peer request, revert back to "normal" exception
                throw new SOAPCallException("Server.NoEventsFound");
            }
        }
        // If we get here, then the request has not been serviced, need to forward
        Object parms[] = new Object[] { sessionId, sessionIdFilter, eventName,
                eventData, eventTimeout, pathOfJavaScriptFunction };
        // This is reached only for direct requests, because the peer branch throws. All six values
        // are forwarded in the same order as the method's own parameters after the connection
        // info.
        return forwardEventRequest(cso, sessionId, sessionIdFilter, parms,
                "adminSendClientSideMessage", policy);
    }

    public String adminBroadcastClientSideMessage(
            WebservicesConnectionInfo connectionInfo, String peerSessionId,
            String eventName, String eventData,
            String pathOfJavaScriptFunction, String sessionIdFilter)
            throws SOAPCallException, NamingException, ConfigException {
        String sessionId = null;
        ClientSessionObject cso = null;
        IServerPolicy policy = null;
        String forwardFailure = null;

        if (isPeerRequest(connectionInfo)) {
            // This is a peer request, ignore the lack of sessionIdentifier
            sessionId = peerSessionId;
        } else {
            SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
            cso = validateClientSessionObject(model, sesId);
            sessionId = sesId.getSessionId();
            policy = checkPermission(cso, sessionId, "");
        }
        if (policy == null) {
            policy = ServerPolicy.getServerPolicy();
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("event", "adminSendClientSideMessage", sessionIdFilter, sessionId);
        forwardFailure = null;
        DirContext context = null;
        if (isPeerRequest(connectionInfo)) 
            context = initialTFNContext;
        else 
            context = cso.getValidUserContext(sessionId);
        List<Attributes> results = findSessions(context, null, sessionIdFilter, policy);
        
        String peerName = policy.getPeerDNSName();
        ArrayList<String> peerNames = new ArrayList<String>();
        for (Attributes attr : results) {
            String scottasessionid = attr.get("scottasessionid").get().toString();
            try {
                // Each directory result is resolved to a local session object; a session held by
                // another server makes this throw, and the catch then records its peer.
                ClientSessionObject cso2 = getClientSessionObject(model, scottasessionid);
                // The session's defaulthelperid application attribute fills the timeout slot. A
                // session without it is skipped silently and is not counted as a failure.
                String eventTimeout = cso2.getApplicationAttribute("defaulthelperid");
                if (eventTimeout != null)
                    doSendMessage(cso2, scottasessionid, eventTimeout, eventName, eventData,
                              "externalhandler", pathOfJavaScriptFunction);
            } catch (SOAPCallException soape) {
                // A peer request only sends locally; it never collects peers, so forwarding stops
                // after one hop.
                if (isPeerRequest(connectionInfo)) 
                    continue;
                // Revert to figuring out which remote peer
                String peer = attr.get("scottasessionpeerdnsname").get().toString();
                // Unlike adminFireEvent, there is no check here to skip the caller's own session,
                // so only the local peer name is excluded.
                if (!peer.equalsIgnoreCase(peerName) && peerNames.contains(peer) == false)
                    peerNames.add(peer);
            }
        }
        if (peerNames.size() == 0) 
            return generateReply();
        Object parms[] = new Object[] { sessionId, eventName, eventData, pathOfJavaScriptFunction, sessionIdFilter };
        return forwardEventToPeers(policy, peerNames, "adminBroadcastClientSideMessage", parms);
    }

    public String adminSendServerSideMessage(
            WebservicesConnectionInfo connectionInfo, String peerSessionId,
            String messageName, String messageParameters, String serverLifeCycle,
            String messagePath, String sessionIdFilter) throws SOAPCallException, NamingException, ConfigException {
        String sessionId = null;
        ClientSessionObject cso = null;
        IServerPolicy policy = null;
        String forwardFailure = null;

        if (isPeerRequest(connectionInfo)) {
            // This is a peer request, ignore the lack of sessionIdentifier
            sessionId = peerSessionId;
        } else {
            SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
            cso = validateClientSessionObject(model, sesId);
            sessionId = sesId.getSessionId();
            policy = checkPermission(cso, sessionId, "");
        }
        if (policy == null) {
            policy = ServerPolicy.getServerPolicy();
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("event", "adminSendServerSideMessage", sessionIdFilter, sessionId);
        forwardFailure = null;
        DirContext context = null;
        if (isPeerRequest(connectionInfo)) 
            context = initialTFNContext;
        else 
            context = cso.getValidUserContext(sessionId);

        // The literal "allsessions", ignoring case, is handed to the message manager once with no
        // session object, instead of through a directory search.
        if (sessionIdFilter.equalsIgnoreCase("allsessions") == true) {
            try {
                doSendMessage(null, sessionIdFilter, serverLifeCycle, messageName, 
                        messageParameters, "serversidehandler", messagePath);
            } catch (SOAPCallException soape) {
                // Ignore failed attempts, this will only include sessions on this box
                // Other servers will pick up the forwarded request and process that
                System.err.println("Failed to send message!!!!");
                soape.printStackTrace();
            }
        } else {
            // The caller's filter is wrapped in an AND with this server's peer name, so only local
            // sessions are found. For example, "(uid=x)" on host h becomes
            // "(&(uid=x)(scottasessionpeerdnsname=h))".
            List<Attributes> results = findSessions(context, null, "(&" + sessionIdFilter + "(scottasessionpeerdnsname=" + policy.getPeerDNSName() + "))", policy);
            for (Attributes attr : results) {
                String scottasessionid = attr.get("scottasessionid").get().toString();
                try {
                    // Each session is sent the message without a session object; a failure is
                    // printed and the loop continues, so one bad session does not block the rest.
                    doSendMessage(null, scottasessionid, serverLifeCycle, messageName, messageParameters,
                            "serversidehandler", messagePath);
                } catch (SOAPCallException soape) {
                    // Ignore failed attempts, this will only include sessions on this box
                    // Other servers will pick up the forwarded request and process that
                	System.err.println("Failed to send message!!!!");
                	soape.printStackTrace();                    
                }
            }
        }
        ArrayList<String> peerNames = new ArrayList<String>();
        // Forwarding here does not depend on local failures. A direct request goes to every
        // replication array member except this server, and a peer request goes nowhere.
        if (isPeerRequest(connectionInfo) == false) {
            // This is the first time, so need to send it onto our peers
        	for (String name: ReplicationManager.getInstance().getArrayMembers()) {
                if (!name.equalsIgnoreCase(policy.getPeerDNSName()))
                	peerNames.add(name);
        	}
        }
        if (peerNames.size() == 0) {
        	return generateReply();
        }
        Object parms[] = new Object[] { sessionId, messageName, messageParameters,
                serverLifeCycle, messagePath, sessionIdFilter };
        // The filter is forwarded as received, so each peer ANDs it with its own peer name and
        // handles only its own sessions.
        return forwardEventToPeers(policy, peerNames, "adminSendServerSideMessage", parms);
    }

    public String startManagedEventListener(
            SOAPConnectionInfo connectionInfo, String additionalRoles,
            String objectName, String minionURL) throws SOAPCallException {
        checkSkidStatus(connectionInfo);
        // The skid check comes first, and then addManagedEventConnection accepts the connection
        // only if webserver authentication was done.
        addManagedEventConnection(connectionInfo,minionURL);
        return new WebservicesReply().toString();
    }

    public String createManagedEventConnection(
            SOAPConnectionInfo connectionInfo, String minionURL)
            throws SOAPCallException {
        checkSkidStatus(connectionInfo);
        addManagedEventConnection(connectionInfo,minionURL);
        return new WebservicesReply().toString();
    }
    
    private void addManagedEventConnection(SOAPConnectionInfo connectionInfo,
            String minionURL) throws SOAPCallException {
        // A connection that has not passed webserver authentication is rejected with
        // Server.CannotDo before any connector is added.
        if (connectionInfo.getDoneWebserverAuth() == false) 
        	// Only allow this for the webserver, don't make this just for a
        	// client as well
        	throw new SOAPCallException("Server.CannotDo");
        // The connector is recorded under minionURL together with the whole connection info.
        WSVWebserverConnector.addConnector(minionURL, connectionInfo);
    }

    public String registerManagedEventListener(
            WebservicesConnectionInfo connectionInfo,
            String additionalRoles, String dataServiceAdaptorId,
            String[] viewIds, String eventAttribute, String uniqueFilterValue,
            String pathOfServerSideMessageHandler) throws SOAPCallException {
        IServerPolicy policy = checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
	    ClientSessionObject cso = validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.registerEvent(sessionId, dataServiceAdaptorId, "serversidehandler");
        // Arguments map as follows: uniqueFilterValue fills the lifecycle slot, "wsv" the module
        // name, eventAttribute the method, dataServiceAdaptorId the event name, and viewIds the
        // desired attributes of the WSV dispatcher.
        return doRegisterWSVEvent(cso, sessionId, uniqueFilterValue, "wsv", 
        		eventAttribute, dataServiceAdaptorId, "externalhandler", viewIds, 
        		policy, pathOfServerSideMessageHandler);
    }

    public String deregisterAllManagedEventListeners(
            WebservicesConnectionInfo connectionInfo,
            String additionalRoles, String objectName) throws SOAPCallException {
        checkSkidStatus(connectionInfo);
        SessionIdentifier sessId = connectionInfo.getSessionIdentifier();
        validateClientSessionObject(model, sessId);
        String sessionId = sessId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.deregisterAllEvents(sessionId);
        // Managed listeners are removed the same way as all other listeners: every listener of the
        // caller's session goes, whatever its type.
        return doDeregisterAll(sessionId);
    }

    public String getWebsocketEventConnectionData(
            WebservicesConnectionInfo connectionInfo, String additionalRoles,
            String eventName) throws SOAPCallException, NetworkServiceException, 
                                           InvalidTokenException, EndPointInfoException {
        IServerPolicy policy = checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.getWebsocketConnectionData(sessionId, eventName);
        WebsocketConnectionHandler handler = WebsocketConnectionHandler.getHandler();
        // The token is bound to this event name and session. The reply also carries the handler's
        // protocol so that the client can open the matching websocket.
        String token = handler.generateToken(eventName, sessionId);
        String protocol = handler.getProtocol();
        EndPointInfo epInfo = EndPointInfoProvider.getClientEndPoint(cso.getClientInfo());
        StringBuilder sb = new StringBuilder(epInfo.getWebsocketProtocol());
        String gatewayToken = null;
        String temp = epInfo.getClientConnectionHost();
        if (epInfo.isUsingGateway()) {
        	sb.append(temp.substring("sgdg://".length(), temp.length()));
        	// The routing token is built from a digest mapping of the session id with "WEBS" and
        	// the gateway token host; it appears in the reply only in the gateway case.
        	gatewayToken = cso.generateGatewayToken(
        			GatewayTokenDigestCache.generateMapping(sessionId, "WEBS"), 
        			epInfo.getGatewayTokenHost(), policy);
        } else {
        	// Without a gateway, the endpoint is the websocket protocol string, then the host, a
        	// colon and the connection point's port.
        	sb.append(temp);
        	sb.append(":");
        	sb.append(epInfo.getConnectionPoint().getPort());
        }
        WebservicesReply reply = new WebservicesReply();
        reply.startResponse();
        reply.element("endpoint", sb.toString());
        reply.element("token", token);
        reply.element("protocol", protocol);
        if (gatewayToken != null) {
        	reply.element("routingtoken", gatewayToken);
        }
        reply.endResponse();
        return reply.toString();
    }

    public String registerWebsocketEventListener(
            WebservicesConnectionInfo connectionInfo, String additionalRoles,
            String eventName, String serverMethod, String serverModule, String dataMap) throws SOAPCallException {
        IServerPolicy policy = checkSkidStatus(connectionInfo);
        SessionIdentifier sesId = connectionInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sesId);
        String sessionId = sesId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.registerEvent(sessionId, eventName, "websockethandler");
        // The key is created before the dispatcher, so the listener is registered under the same
        // id that the reply returns.
        String uniqueKey = createUniqueKey(eventName, policy);
        try {
            WebsocketDispatcher dispatcher = new WebsocketDispatcher(sessionId, 
            		dataMap, serverMethod, serverModule, eventName, uniqueKey, cso);
            CSHEventManager.getEventManager().addEventListener(dispatcher);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from building or adding the dispatcher becomes a
            // SOAPCallException that keeps its message.
            throw new SOAPCallException(e, e.getMessage());
        }
        return generateReply(uniqueKey);
    }

    
    private String generateReply() throws SOAPCallException {
        return generateReply(null);
    }
    
    /**
     * With a null key the reply is an empty response, which is the success reply used by most
     * helpers; with a key it holds one eventlistenerid element.
     */
    private String generateReply(String uniqueKey) throws SOAPCallException {
        WebservicesReply wsreply = new WebservicesReply();
        wsreply.startResponse();
        if (uniqueKey != null) 
            wsreply.element("eventlistenerid", uniqueKey);
        wsreply.endResponse();
        return wsreply.toString();
    }

    /**
     * Each key becomes its own eventlistenerid element, and an empty list gives an empty response.
     */
    private String generateReplyList(List<String> keys) throws SOAPCallException {
        WebservicesReply wsreply = new WebservicesReply();
        wsreply.startResponse();
        if (keys.isEmpty() == false) {
            for (String key : keys) 
                wsreply.element("eventlistenerid", key);
        }
        wsreply.endResponse();
        return wsreply.toString();
    }
    
    /**
     * The key has the form peer:eventName:timestamp; for example peer "hostA", event "ev" and
     * timestamp 1234 give "hostA:ev:1234". It stays unique only as long as the timestamps differ
     * for the same peer and event name.
     */
    private String createUniqueKey(String eventName, IServerPolicy policy) {
        Long timestamp = new Long(SessionModel.getInstance().getUniqueTimeStamp());
        String peerName = policy.getPeerDNSName();
        StringBuilder builder = new StringBuilder(peerName);
        builder.append(":");
        builder.append(eventName);
        builder.append(":");
        builder.append(timestamp.toString());
        return builder.toString();
    }

    private String doDeregisterAll(String sessionId) throws SOAPCallException {
        // Everything registered under the session id is removed in a single call; the reply
        // carries no count.
        CSHEventManager.getEventManager().removeEventListeners(sessionId);
        return generateReply();
    }

    private String doDeregister(ClientSessionObject cso, String sessionId,
            String[] uniqueKeys) throws SOAPCallException {
        CSHEventManager wem = CSHEventManager.getEventManager();
        List<String> errorList = new ArrayList<String>();
        CSHDispatcher bean = null;
        // Each key is turned into a CSHDispatcher that identifies the listener to remove. An
        // IllegalArgumentException from either step marks only that key as failed. For example,
        // with keys [k1, k2, k3] where k2 fails, k1 and k3 are still removed and k2 is reported.
        for (int index = 0; index < uniqueKeys.length; index++) {
            try {
                bean = new CSHDispatcher(sessionId, uniqueKeys[index], cso);
                wem.removeEventListener(bean);
            } catch (IllegalArgumentException e) {
                // Failed to remove this event
                errorList.add(uniqueKeys[index]);
            }
        }
        if (errorList.size() == 0)
            return generateReply();
        // reportFailedEvents returns the exception rather than throwing it, so the throw here ends
        // the method visibly to the compiler.
        throw reportFailedEvents(errorList, "eventlistenerid");
    }

    private String doAdminDeregister(String scottasessionid, String[] uniqueKeys)
            throws SOAPCallException {
        CSHEventManager wem = CSHEventManager.getEventManager();
        // Going to go through all listeners of the sessionId, and whittle
        // down the uniqueKeys, and then process the stuff that is left
        Map allListeners = wem.listEvents(scottasessionid);
        // A null map means the session has no listeners at all, so every requested key fails at
        // once with Server.NoEventAdaptor.
        if (allListeners == null) {
            // No events, so we just failed
            throw new SOAPCallException("Server.NoEventAdaptor");
        }
        List<String> uniqueKeysList = new ArrayList<String>();
        for (int index = 0; index < uniqueKeys.length; index++)
            uniqueKeysList.add(uniqueKeys[index]);
        // The map values are lists of listeners per event name; a key is looked for across all of
        // them because a listener id does not reveal its event name.
        Iterator<List<CSHEventListener>> i = allListeners.values().iterator();
        List<CSHEventListener> listeners = null;
        while (i.hasNext()) {
            listeners = i.next();
            for (CSHEventListener bean : listeners) {
                String key = bean.getKey();
                if (uniqueKeysList.contains(key)) {
                    // Now remove the event
                    wem.removeEventListener(bean);
                    // Now remove it from the list
                    uniqueKeysList.remove(key);
                    // This break leaves only the inner loop. The outer loop then moves to the next
                    // list, where the check below ends it at the first element.
                    if (uniqueKeysList.size() == 0) {
                        // All done, we can exit the loop
                        break;
                    }
                }
                if (uniqueKeysList.size() == 0) {
                    // All done, we can exit the loop
                    break;
                }
            }
        }
        // Did we process them all, if not, report back an exception
        if (uniqueKeysList.size() == 0) {
            return generateReply();
        }
        // Keys that matched no listener are left in the list and reported under eventlistenerid.
        // For example, a request for [a, b] when only a exists removes a and reports b.
        throw reportFailedEvents(uniqueKeysList, "eventlistenerid");
    }

    /**
     * This is used purely to do administrative deletions
     * 
     * @param scottasessionid
     *            String
     * @param eventNames
     *            String[]
     * @return String
     * @throws SOAPCallException
     */
    private String doAdminNamedDeregister(String scottasessionid,
            String[] eventNames) throws SOAPCallException {
        CSHEventManager wem = CSHEventManager.getEventManager();
        Map allListeners = wem.listEvents(scottasessionid);
        if (allListeners == null) {
            // No events, so we just failed
            throw new SOAPCallException("Server.NoEventAdaptor");
        }

        // Let's go through the eventNames, and gather together all the
        // events first (this has to be done slightly convoluated
        // because we have to manipulate the allListeners Map, plus we
        // have to go through
        // and gather up all the errors)
        List<String> errorList = new ArrayList<String>();
        for (int index = 0; index < eventNames.length; index++) {
            // The map is keyed by event name; a name with no entry is recorded as failed and the
            // next name is tried.
            List<CSHEventListener> list = (List) allListeners.get(eventNames[index]);
            if (list == null) {
                errorList.add(eventNames[index]);
                continue;
            }
            // The listeners are copied into an array first, so removals, which may change the list
            // held in the map, do not disturb the loop.
            CSHEventListener[] beans = new CSHEventListener[list.size()];
            for (int i = 0; i < list.size(); i++)
                beans[i] = list.get(i);
            for (int j = 0; j < beans.length; j++)
                wem.removeEventListener(beans[j]);
        }
        if (errorList.size() == 0)
            return generateReply();
        // The failure markup uses the tag eventname here, in place of eventlistenerid, because
        // failures are reported by name.
        throw reportFailedEvents(errorList, "eventname");
    }

    private String doDeregisterNamed(ClientSessionObject cso, String sessionId,
            String[] eventNames) throws SOAPCallException {
        CSHEventManager wem = CSHEventManager.getEventManager();
        CSHDispatcher bean = null;
        List<String> errorList = new ArrayList<String>();
        for (int index = 0; index < eventNames.length; index++) {
            try {
                // An empty key together with the event name builds a dispatcher that matches by
                // name rather than by listener id.
                bean = new CSHDispatcher(sessionId, "", eventNames[index], cso);
                wem.removeEventListener(bean);
            } catch (IllegalArgumentException e) {
                // Failed to remove this event
                errorList.add(eventNames[index]);
            }
        }
        if (errorList.size() == 0)
            return generateReply();
        throw reportFailedEvents(errorList, "eventname");
    }

    private String doFireEvent(String scottasessionid, String eventName,
            String eventData) throws SOAPCallException {
        CSHEventManager wem = CSHEventManager.getEventManager();
        // wem.findEvent will throw an exception if it fails
        wem.findEvent(scottasessionid, eventName);
        CSHEvent event = new CSHEvent(scottasessionid, eventName,
                eventData);
        wem.fireEvent(event);
        return generateReply();
    }

    private String doListEventListeners(String sessionId, boolean generateException, 
            String viewId, boolean filterViews) throws SOAPCallException {
        CSHEventManager wem = CSHEventManager.getEventManager();
        Map events = wem.listEvents(sessionId);
        // A null map means no listeners. The caller chooses whether that gives an empty reply or
        // Server.NoEventAdaptor, and the admin list relies on the exception to trigger forwarding.
        if (events == null) {
            if (generateException == false) {
                // Did not find the view, but not to generate an exception
                return generateReply();
            }
            throw new SOAPCallException("Server.NoEventAdaptor");
        }
        WebservicesReply reply = new WebservicesReply();
        reply.startResponse();
        Iterator<Map.Entry<String, List>> i = events.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, List> entry = i.next();
            Iterator<CSHEventListener> outterList = entry.getValue().iterator();
            while (outterList.hasNext()) {
                CSHEventListener bean = outterList.next();
                String dest = bean.getDestination();
                // Only external-handler listeners are filtered by view; listeners of other types
                // are always listed, even when a view id is given.
                if (dest.equalsIgnoreCase("externalhandler")) {
                    if ((viewId != null) && (viewId.equalsIgnoreCase(bean.getViewId()) == false)) // Only return the viewId this one is listening on
                        continue;
                }
                reply.startElement("eventregistered");
                reply.element("eventlistenerid", bean.getKey());
                reply.element("scottasessionid", bean.getSessionId());
                reply.element("eventname", entry.getKey());
                // Internal-handler listeners carry no handler URL, so the handlerurl element
                // appears only for the other handler types.
                if ("internalhandler".equalsIgnoreCase(dest) == false)
                    reply.element("handlerurl", bean.getHandler());
                // If it's empty, it's not going to be reported
                String method = bean.getTarget();
                // For server-side listeners the target is reported as "method", and for all others
                // as "target"; a null or empty value leaves the element out.
                if ((method != null) && (method.length() > 0)) {
                    if ("serversidehandler".equalsIgnoreCase(dest) == true) 
                        reply.element("method", method);
                    else 
                        reply.element("target", method);
                }
                String listenerId = bean.getConnId();
                // The connection id follows the same split, reported as connectiontype for
                // server-side listeners and as listenerid for all others.
                if ((listenerId != null) && (listenerId.length() > 0)) {
                    if ("serversidehandler".equalsIgnoreCase(dest) == true) 
                        reply.element("connectiontype", listenerId);
                    else
                        reply.element("listenerid", listenerId);
                }
                reply.endElement("eventregistered");
            }

        }
        reply.endResponse();
        if (filterViews == true) 
        	// This is for peer calls only, no point pretty printing that data
        	reply.setPrettyPrint(false);
        return reply.toString();
    }

    private String doRegisterEvent(ClientSessionObject cso, String scottasessionid, String sessionLifeCycle,
            String destination, String willBeIgnored, String eventName, 
            String handler, IServerPolicy policy) throws SOAPCallException {
        CSHDispatcher bean = null;
        String key = createUniqueKey(eventName,policy);
        try {
            // The dispatcher receives the generated key, so the reply id and the stored listener
            // always match; constructor or add failures surface as IllegalArgumentException.
            bean = new CSHDispatcher(scottasessionid, sessionLifeCycle, destination, willBeIgnored, eventName, key, handler, cso);
            CSHEventManager.getEventManager().addEventListener(bean);
        } catch (IllegalArgumentException soape) {
            throw new SOAPCallException(soape, soape.getMessage());
        }
        return generateReply(key);
    }

    private String doRegisterWSVEvent(ClientSessionObject cso, String scottasessionid, String sessionLifeCycle,
            String moduleName, String method, String eventName, String destination, String viewId[], 
            IServerPolicy policy, String pathOfServerSideMessageMethod) throws SOAPCallException {
        WSVDispatcher dispatcher = null;
        String key = createUniqueKey(eventName, policy);
        try {
            dispatcher = new WSVDispatcher(scottasessionid, sessionLifeCycle, 
            		moduleName, method, eventName, key, destination, cso, pathOfServerSideMessageMethod);
            // The desired attributes are set before the dispatcher is added, so it is never
            // registered without its view ids.
            dispatcher.setDesiredAttr(viewId);
            CSHEventManager.getEventManager().addEventListener(dispatcher);
        } catch (Exception soape) {
            throw new SOAPCallException(soape, soape.getMessage());
        }
        return generateReply(key);
    }

    private String doSendMessage(ClientSessionObject cso, String scottasessionid,
            String eventTimeout, String messageName, String eventData, 
            String handler, String pathOfMessageHandlerFunction) throws SOAPCallException {
        try {
            // The session object may be null, as in the server-side admin path, where only the
            // session id or "allsessions" identifies the target.
            ServerMessageManager.dispatchToSession(cso, scottasessionid, eventTimeout, 
                messageName, eventData, handler, pathOfMessageHandlerFunction);
        } catch (IllegalArgumentException soape) {
            throw new SOAPCallException(soape, soape.getMessage());
        }
        return generateReply();
    }

    private List<Attributes> findSessions(DirContext context, String scottasessionid,
            String filterString, IServerPolicy policy) throws NamingException {
        List<Attributes> returnList = new ArrayList<Attributes>();
        Object[] filterArgs = null;
        // Without a filter string, the filter becomes "(scottasessionid={0})" and the session id
        // is passed as a filter argument, so special characters in it are encoded rather than read
        // as filter syntax.
        if (filterString == null) {
            StringBuilder builder = new StringBuilder("(");
            builder.append("scottasessionid");
            builder.append("=");
            builder.append("{0}");
            builder.append(")");
            filterString = builder.toString();
            filterArgs = new Object[] { scottasessionid };
        }
        // The search starts at the global "views" service root and covers its whole subtree.
        DirContext viewContext = (DirContext) context.lookup(policy.getTFNGlobalServiceRoot("views"));
        // Count limit 0 and time limit 0 mean no limit, a null attribute list returns all
        // attributes, and objects are not returned.
        SearchControls constraints = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
        NamingEnumeration<SearchResult> results = (filterArgs != null)
                ? viewContext.search("", filterString, filterArgs, constraints)
                : viewContext.search("", filterString, constraints);
        while (results.hasMore()) {
            SearchResult result = results.next();
            Attributes attr = result.getAttributes();
            // Entries without a scottawebtopstate attribute are left out of the results.
            if (attr.get("scottawebtopstate") == null) 
                // Not fully initialized
                continue;
            returnList.add(attr);
        }
        return returnList;
    }

    private String forwardEventRequest(ClientSessionObject cso, String sessionId, 
            String filter, Object[] parms, String methodCall, IServerPolicy policy) 
                            throws SOAPCallException, NamingException {
        if (policy == null) 
            policy = ServerPolicy.getServerPolicy();
        // cso must not be null here; every caller reaches this method only on the direct-request
        // path, where cso was validated.
        DirContext context = cso.getValidUserContext(sessionId);
        int port = policy.getPeerPort();
        // The filter value is matched exactly against scottasessionid through a filter argument,
        // instead of being used as an LDAP filter.
        List<Attributes> results = findSessions(context, filter, null, policy);
        if (results.size() == 0) 
            return generateReply();
        WebservicesReply reply = new WebservicesReply();
        for (Attributes attr : results) {
            // Each matching entry causes its own forward, so two entries held by the same peer
            // mean two calls to that peer.
            String peerName = attr.get("scottasessionpeerdnsname").get().toString();
            try {
                String ret = (String) ClientSessionObject.forwardRequest(peerName, port, 
                                "event", methodCall, parms, true, policy);
                // Replies from peers are appended as markup, and a null reply adds nothing to the
                // merged response.
                if (ret != null) 
                    reply.markup(ret);
            } catch (CommunicationException ce) {
                // A communication failure with any peer stops the loop and fails the whole
                // request, even after earlier peers have answered.
                throw new SOAPCallException(ce, ce.getMessage());
            }
        }
        return reply.toString();
    }

    private SOAPCallException reportFailedEvents(List<String> keys, String tagName) 
                                throws SOAPCallException {
        WebservicesReply errReply = new WebservicesReply();
        // Failed keys are wrapped in a failedevents element, one element per key, named by
        // tagName.
        errReply.startElement("failedevents");
        for (String key : keys) 
            errReply.element(tagName, key);
        errReply.endElement("failedevents");
        return new SOAPCallException(errReply.toString(), "Client.EventDeregistration");
    }

    private String forwardEventToPeers(IServerPolicy policy, ArrayList<String> peerNames,
            String methodName, Object parms[]) throws SOAPCallException {
        int port = policy.getPeerPort();
        ArrayList<String> peerFailCommunication = new ArrayList<String>();
        for (String peer : peerNames) {
            try {
                // The results of the forwarded calls are not read; only their failures affect the
                // reply.
                ClientSessionObject.forwardRequest(peer, port, "event", methodName, parms, true, policy);
            } catch (CommunicationException ce) {
                peerFailCommunication.add(peer); 
            } catch (SOAPCallException soape) {
                // A forward timeout counts as a communication failure; any other SOAPCallException
                // from a peer is dropped and the loop goes on.
                String type = soape.getType();
                if ((type != null) && type.equals("Server.ForwardTimeout")) {
                	// A forward timeout is treated as a communication failure
                    peerFailCommunication.add(peer); 
                }
            }
        }
        if (peerFailCommunication.size() == 0) {
            // Nothing failed, we're golden
            return generateReply();
        }
        // All unreachable peers are reported together, joined with a comma and a space; for
        // example, failures on peers a and b give "a, b".
        throw new SOAPCallException("Server.ForwardFailed",
                new String[] { String.join(", ", peerFailCommunication) });
    }

}

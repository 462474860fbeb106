package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.tta.common.connection.IFilterValues;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.CSHEventManager;
import com.jalnotor.tta.server.csh.ClientConnection;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.ConnectionCookieCache;
import com.jalnotor.tta.server.csh.GlobalSessionObject;
import com.jalnotor.tta.server.csh.ServerOutpostConnection;
import com.jalnotor.tta.server.csh.TccChangeHandler;
import com.jalnotor.tta.server.devices.DeviceManager;
import com.jalnotor.tta.server.glue.ConnectionFilterBean;
import com.jalnotor.tta.server.server.ISubmissionToClient;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SOAPConnectionInfo;
import com.jalnotor.tta.server.server.soap.SOAPResponseMessage;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.server.webservices.WebservicesInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerOutpost extends SOAPComponentBean implements ISOAPBean {
    private static final long serialVersionUID = -7847494306323112623L;

    private static final int ATTEMPTS = 2;

    private transient IWebtopSessionModel model;
    private transient IServerPolicy serverPolicy;
    private transient DirContext initialTFNContext;

    private static final String CONNECTIONFILTER_BEANNAME =
            ".../_service/sco/tta/config/beans/com.jalnotor.tta.server.glue.ConnectionFilterBean.properties";
    private ConnectionFilterBean connectionFilter;

    final static Map<String, Integer> modOps = new HashMap<String, Integer>();

    static {
        modOps.put("add", 1);
        modOps.put("remove", 3);
        modOps.put("replaceall", 2);
    }

    private static PVCListener listener = null;

    /**
     * Sets the PVCListener which is used to help debug client/server
     * communication issues.
     *
     * @param pvcListener
     */
    public static void setPVCListener(final PVCListener pvcListener) {
        ServerOutpost.listener = pvcListener;
    }

    @Override
    public void beenLoaded(final IServerPolicy pPolicy, final DirContext pTfnLookupCtx) {
        serverPolicy = pPolicy;
        initialTFNContext = pTfnLookupCtx;
        model = WebtopSessionModel.getInstance();
        setupConnectionFilter(CONNECTIONFILTER_BEANNAME);
    }

    /**
     * Hands this ServerOutpost the values parsed from the call to /init. The
     * session id and the connection cookie are validated before the
     * connection is set up. Without a session id the connection is restarted.
     *
     * @param connectionInfo
     *            stores information such as Id, the call back command, etc.
     * @param cookie
     *            the value sent to the client when the SO launches
     * @param tccPort
     *            the TCC helper port
     * @param clAttrs
     *            attributes about the client's capabilities
     * @param devices
     *            a set of attributes for devices
     * @throws SOAPCallException
     *             when a specific problem is encountered
     */
    public void init(final SOAPConnectionInfo connectionInfo, final String cookie, final int tccPort,
            final String[] clAttrs, final String[] devices) throws SOAPCallException {
        LogEvent logEvent = SOAPCommandsLogPolicy.POLICY.initEvent();
        if (logEvent.test()) {
            logEvent.log(SOAPCommandsLogPolicy.POLICY.initMessage(cookie));
        }

        final String sessionId = connectionInfo.getSessionId();
        // A missing cookie is refused before anything else, since both the restart path and the
        // cookie comparison below depend on it.
        if ((cookie == null) || (cookie.length() == 0)) {
            throw new SOAPCallException("Client.ConnectionRejected");
        }

        if ((sessionId == null) || (sessionId.length() == 0)) {
            long startTime = ServerPolicy.getServerStartTime();
            // Without a session id, a cookie stamped after the server started cannot come from a
            // restart, so it is refused; older cookies go through the restart path.
            if (getTimeStamp(cookie) > startTime) {
                throw new SOAPCallException("Client.InvalidCookie");
            } else {
                restart(connectionInfo, cookie, tccPort, clAttrs, devices, serverPolicy);
                return;
            }
        }

        WebtopSessionObject websess = null;
        GlobalSessionObject globalsess = null;
        ClientSessionObject clientsess = null;
        String clientip;
        int actConType;

        final SessionIdentifier sessId = new SessionIdentifier(sessionId, false);

        /*
         * validate the cookie. Validation will not occur if the GSO was not
         * found
         */
        try {
            websess = getWebtopSessionObject(model, sessId);
            globalsess = websess.getGlobalSessionObject();
            clientsess = websess.getClientSessionObject(sessionId);
        } catch (final SOAPCallException e) {// definite failure; no need to
            // continue
            throw new SOAPCallException("Client.InvalidCookie");
        }

        final String usingcookie = clientsess.getConnectionCookie();
        // A cookie mismatch disconnects the client session before the failure is reported, so a
        // bad cookie also ends the existing connection.
        if ((usingcookie == null) || !usingcookie.equals(cookie)) {
            logEvent = SOAPCommandsLogPolicy.POLICY.cookieInvalidEvent();
            if (logEvent.test()) {
                logEvent.log(SOAPCommandsLogPolicy.POLICY.cookieInvalidMessage(sessionId));
            }
            clientsess.disconnect(sessionId, serverPolicy);
            throw new SOAPCallException("Client.InvalidCookie");// definite
            // failure
        }

        // When a client connection already exists, the new TCC connection is only registered if
        // acceptNewTccConnection lets it replace or join the old one; otherwise it is closed and
        // init stops here.
        if (globalsess.haveClientConnection()) {
            if (!acceptNewTccConnection(clientsess, sessId)) {
                closeNewTccConnection(clientsess, connectionInfo, sessionId);
                return;
            }
            connectionInfo.getMaster().createTccConnectionAndStore(sessionId, connectionInfo,
                    connectionInfo.getConnId());
        }

        clientsess.setSOConnection(connectionInfo.getSubmission());

        /*
         * Mark the client connection as not being an H5C
         */
        clientsess.getClientConnection().setH5C(false);

        // The connection cookie is renewed once the presented cookie has been matched, so the same
        // cookie cannot be used for a second init.
        clientsess.updateConnectionCookie(sessionId, false, serverPolicy);

        clientip = connectionInfo.getClientIp();
        if (clientip != null) {
            clientsess.setConnectionAttribute("connectionclientip", clientip);

            /*
             * Update the remote address of the webservices connection, if
             * there is one
             */
            final WebservicesConnectionInfo wsInfo = WebservicesInfo.findConnectionInfo(sessId);
            if (wsInfo != null) {
                wsInfo.setRemoteAddress(clientip);
            }
            connectionInfo.setRemoteAddress(clientip);
        }

        /*
         * determine if TCC is SSL. If so, set a flag in the clientsess info
         */
        actConType = connectionInfo.determineActualConnectionType();
        if (actConType >= 0) {
            final String value = Integer.toString(actConType);
            clientsess.setConnectionAttribute("connheadersecurity", value);
            if (actConType == 0) {
                websess.setConnectionSecurity(IFilterValues.CONNECTION_STRING[0]);
                websess.setEmulatorSecurity(IFilterValues.CONNECTION_STRING[0]);
            } else {
                websess.setConnectionSecurity(IFilterValues.CONNECTION_STRING[1]);
                websess.setEmulatorSecurity(IFilterValues.CONNECTION_STRING[1]);
            }
        }

        final SOAPConnectionInfo soapInfo = connectionInfo;
        final String template = websess.getTemplateOwner();
        final DirContext dc = clientsess.getValidUserContext(sessionId);
        String errorMessage = null;

        /*
         * apply the connection filter unless a gateway is in use
         */
        if (!clientsess.isGatewayInUse()) {
            errorMessage = connectionFilter.execute(soapInfo, template, dc);
            if ((errorMessage != null) && errorMessage.equals("Client.ReduceCpu")) {

                /*
                 * If the connection was ssl and we need a std connection to
                 * save cpu, downgrade the connection
                 */
                downgradeSecurity(clientsess, sessionId, connectionInfo, serverPolicy);
                return;
            } else if (errorMessage != null) {
                throw new SOAPCallException(errorMessage);
            }
        }

        /*
         * Reset the reconnect pending flag.
         */
        clientsess.setReconnectPending(false);
        clientsess.setTCCHelperPort(tccPort);
        clientsess.setSOReconnection();

        /*
         * Send a keepAlive as we are now established
         */
        clientsess.sendKeepAlive(sessionId, serverPolicy);

        /*
         * Report the new connection to the change handler
         */
        TccChangeHandler.connectionAdded(sessionId, clientsess);

        // Clears any pending disconnect value so the newly established connection is not treated
        // as disconnecting.
        if (clientsess.getDisconnect() != 0) {
            clientsess.setDisconnect(0);
        }

        /*
         * load the client's sent attributes
         */
        clientsess.setClientAttributes(clAttrs);
        clientsess.setDevices(devices);
        clientsess.setTccClientId();

        /*
         * check whether the client says it is reconnecting
         */
        boolean reconnect = false;
        // The attribute is read once and removed, so a later call does not see a stale reconnect
        // flag.
        final String reconnecting = clientsess.getClientAttribute("tccreconnecting");
        if (reconnecting != null) {
            reconnect = Boolean.parseBoolean(reconnecting);
            clientsess.removeClientAttribute("tccreconnecting");
        }

        /*
         * resume the client's sessions
         */
        if (reconnect) {
            final String activeIds = clientsess.getClientAttribute("tccactive");
            final String inactiveIds = clientsess.getClientAttribute("tccinactive");
            // if the session counts were sent resume those sessions,
            // otherwise suspend all resumable applications
            if ((activeIds != null) && (inactiveIds != null)) {
                // Both counts have to parse; a bad count is logged and no sessions are resumed,
                // but init goes on.
                try {
                    final int in = Integer.parseInt(inactiveIds);
                    final int ac = Integer.parseInt(activeIds);

                    // create lists of the active and inactive Id's contained
                    // in the page attributes
                    final ArrayList<String> aIds = getIds(ac, "tccactive", clientsess);
                    final ArrayList<String> iIds = getIds(in, "tccinactive", clientsess);

                    resumeSessions(aIds, iIds, sessId, clientsess);
                } catch (final NumberFormatException nfe) {
                    SOAPCommandsLogPolicy.POLICY.sessionCountInvalid();
                }
            } else {
                clientsess.suspendAllResumableApplications(websess.getLorranixUser());
            }
        }

        final String profile = clientsess.getClientAttribute("tcchaveprofile");
        if (profile != null) {
            clientsess.setHaveProfile(Boolean.parseBoolean(profile));
            clientsess.removeClientAttribute("tcchaveprofile");
        }

        // A reconnecting client already holds user info, tokens and profiles, so these are only
        // sent on a fresh connection.
        if (!reconnect) {
            /*
             * send the normal info to a newly connected client; a
             * reconnecting client already has it
             */
            clientsess.sendUserInfo(sessionId, serverPolicy, initialTFNContext);
            clientsess.sendAuthTokenAndProfiles(sessionId, serverPolicy, initialTFNContext);
            clientsess.updateWSOClientData(connectionInfo.getClientIp(), connectionInfo.determineActualConnectionType(),
                    sessionId);
            clientsess.forwardEventData(sessionId);
        }

        // The connected callback goes out before any pending page load, because loadNextPage
        // expects the client to have been told it is connected.
        clientsess.sendConnected();

        clientsess.restartPendingLaunch();

        /*
         * Now that the callback for connected is out, send any pending page
         * load to the client
         */
        loadNextPage(clientsess, sessionId);

        /*
         * For a new connection request the client capabilities and send the
         * roaming attributes
         */
        if (!reconnect) {
            // Client capabilities are only requested when none are available yet.
            // clientCapabilitiesResponse then sets the availability flag and sends the next page.
            if (!clientsess.getClientAttributesAvail()) {
                if (!clientsess.sendSoapRequest(clientsess.requestClientAttributes(getRequiredCapabilities(serverPolicy)))) {
                    SOAPCommandsLogPolicy.POLICY.writeToServerOutpostFailed(sessionId, "clientCapabilities");
                }
            }
            final String socialNetworkAttributes = serverPolicy.getRoamingAttributes();

            if (socialNetworkAttributes != null) {
                if (!clientsess
                        .sendSoapRequest(clientsess.sendRoamingAttributes(sessionId, socialNetworkAttributes))) {
                    SOAPCommandsLogPolicy.POLICY.writeToServerOutpostFailed(sessionId, "roamingAttributes");
                }
            }
        }
    }

    /**
     * Handles an event sent by TCC, such as device modifications, and
     * answers with a response code when a response is expected.
     */
    public void tccEvent(final SOAPConnectionInfo connectionInfo, final String eventData)
            throws SOAPCallException, SAXException, IOException {
        // The message id is kept so the response can be matched to this event.
        final int msgId = connectionInfo.getMessageId();
        final String sessionId = connectionInfo.getSessionId();
        final SessionIdentifier sessId;
        ClientSessionObject clientsess = null;
        EventErrors responseCode = EventErrors.SUCCESS;
        boolean responseExpected = true;
        Map<List<String>, Integer> devMap = null;

        SOAPCommandsLogPolicy.POLICY.tccEvent(sessionId, eventData);

        sessId = new SessionIdentifier(sessionId, false);

        // An unknown or invalid session gets no response at all.
        try {
            clientsess = validateClientSessionObject(model, sessId);
        } catch (final SOAPCallException e) {
            return;
        }

        // read the event data: a devices node holds device modifications, a
        // responseExpected node says whether a response is wanted. Any
        // other node or a parse failure sets the response code; device
        // modifications are only applied while no error has been found
        try {
            // retrieve a NodeList from the supplied XML string
            final NodeList rootNodeList = getNodeListFromXml(eventData);
            Node rootNode;
            for (int idx = 0; idx < rootNodeList.getLength(); idx++) {
                rootNode = rootNodeList.item(idx);
                String rootNodeName = rootNode.getNodeName();
                try {
                    if (rootNodeName.equals("devices")) {
                        // de-tag the node
                        devMap = parseDevicesNode(rootNode);
                    } else if (rootNodeName.equals("responseExpected")) {
                        // Any text other than "true" switches the response off.
                        responseExpected = rootNode.getTextContent().equals("true");
                    } else {
                        responseCode = EventErrors.UNRECOGNISED_EVENT;
                    }
                } catch (ParseException e) {
                    responseCode = EventErrors.PARSE_FAIL;
                } catch (Exception ex) {
                    responseCode = EventErrors.UNKNOWN;
                }

                // Device changes are applied as soon as a devices node parses. Once an error code
                // is set, a later devices node ends the loop without applying its changes, and the
                // error code is still sent.
                if (devMap != null) {
                    if (responseCode == EventErrors.SUCCESS) {
                        // apply the drive modifications
                        try {
                            // Modifications are applied with the local session id, not the raw id
                            // from the connection info.
                            DeviceManager.modifyWebtopDrives(sessId.getSessionId(), devMap, serverPolicy);
                        } catch (Exception ex) {
                            // if the device cannot be modified catch the
                            // error but continue
                        }
                        devMap = null;
                    } else {
                        break;
                    }
                }
            }
            // The response carries the last error code set by any node, or SUCCESS (42) if every
            // node was understood.
            if (responseExpected) {
                clientsess.sendSoapRequest(clientsess.createTccEventResponse(msgId, responseCode.getCode()));
            }

        } catch (Exception ex) {
            // the event data could not be handled; no response is sent
        }

    }

    /**
     * Examines the contents of the "devices" node to determine what
     * modifications have been requested. Currently this only handles drive
     * modifications and simply places the values within a map that it returns
     *
     * @param rootNode
     *            the root node of the subtree to look for device modifications
     * @return a map describing the desired modification
     * @throws ParseException
     */
    private Map<List<String>, Integer> parseDevicesNode(final Node rootNode) throws ParseException {
        // The keys are lists of attribute values. Two identical attribute lists collapse into one
        // entry, and the later operation replaces the earlier one.
        Map<List<String>, Integer> modifications = new HashMap<List<String>, Integer>();
        List<String> deviceModAttributes = new ArrayList<String>();
        int currentOperation;
        Node rootChild;
        Node devChild;
        Node attributeChild;
        NodeList deviceChildren = rootNode.getChildNodes();
        NodeList attrList;
        // iterate through all the device children nodes
        for (int deviceNodeIndex = 0; deviceNodeIndex < deviceChildren.getLength(); deviceNodeIndex++) {
            rootChild = deviceChildren.item(deviceNodeIndex);
            // only cdm devices can be modified, any other device type is
            // rejected
            if (rootChild.getNodeName().equals("cdm")) {
                //iterate through its attributes
                attrList = rootChild.getChildNodes();
                for (int attrIdx = 0; attrIdx < attrList.getLength(); attrIdx++) {
                    attributeChild = attrList.item(attrIdx);
                    // determine current operation
                    if (modOps.containsKey(attributeChild.getNodeName())) {
                        currentOperation = modOps.get(attributeChild.getNodeName());
                        modifications.put(parseNodeAsDeviceData(attributeChild), currentOperation);
                    } else {
                        // operation not supported, stop processing
                        throw new ParseException(attributeChild.getNodeName() + "is not a " + "supported modification type", deviceNodeIndex);
                    }
                }
            } else {
                // Only "cdm" children are allowed. Whitespace text nodes between elements are
                // named "#text" and also cause this exception.
                throw new ParseException(rootChild.getNodeName() + "is not a supported device type for modification", deviceNodeIndex);
            }
        }
        return modifications;
    }

    /**
     * the applications on the client side have ended this provides this
     * information to the server. The client session handles the closure and
     * is notified whether an automatic logout event is registered.
     *
     * @param connectionInfo
     * @throws SOAPCallException
     */
    public void applicationsEnded(final SOAPConnectionInfo connectionInfo) throws SOAPCallException {
        final String sessionId = connectionInfo.getSessionId();
        ClientSessionObject clientsess = null;
        // With no id there is no session to look up, so the call is quietly ignored.
        if (sessionId == null) {
            return; // can't do anything if we don't have id
        }
        try {
            final SessionIdentifier sessId = new SessionIdentifier(sessionId, false);
            clientsess = validateClientSessionObject(model, sessId);
            clientsess.handleApplicationClosure(sessionId, serverPolicy);
            boolean automaticLogout = false;
            // A failed event lookup counts as no automatic logout, so the client is still told the
            // applications ended.
            try {
                automaticLogout = CSHEventManager.getEventManager().findEvent(sessionId, "AutomaticLogout");
            } catch (SOAPCallException failure) {
                automaticLogout = false;
            }
            clientsess.sendApplicationsEndedNotify(sessionId, automaticLogout);
        } catch (SOAPCallException e) {
            // trying to handle apps ended when id or session object not
            // available
            return;
        }
    }

    /**
     * Called when the client connects without a session id. If the cookie is
     * still valid and cached, a new connection is registered and a
     * "restartEvent" carrying a new connection token is sent to the client.
     *
     * @param connectionInfo
     *            data from the HTTP object.
     * @param cookie
     *            the cookie that was sent.
     * @param tccPort
     *            the port that TCC uses for communications.
     * @param clAttrs
     *            Attributes from the client as told by TCC
     * @param devices
     *            a set of attributes for devices
     * @throws SOAPCallException
     *             when things go wrong.
     */
    private void restart(final SOAPConnectionInfo connectionInfo, final String cookie, final int tccPort,
            final String[] clAttrs, final String[] devices, final IServerPolicy policy) throws SOAPCallException {
        LogEvent logEvent;
        logEvent = SOAPCommandsLogPolicy.POLICY.restartEvent();
        if (logEvent.test()) {
            logEvent.log(SOAPCommandsLogPolicy.POLICY.restartMessage(cookie));
        }
        final ConnectionCookieCache cache = ConnectionCookieCache.getInstance();
        final long timer = policy.getSOReconnectionTimer();
        final long stamp = getTimeStamp(cookie);
        // A cookie is rejected once more than ATTEMPTS reconnection periods have passed since its
        // stamp; the timer is in seconds, so with a 60 second timer the limit is 2 * 60 * 1000 =
        // 120000 ms. An expired cookie is also dropped from the cache so it cannot be retried.
        if ((System.currentTimeMillis() - stamp) > (ATTEMPTS * timer * 1000)) {
            logEvent = SOAPCommandsLogPolicy.POLICY.cookieExpiredEvent();
            if (logEvent.test()) {
                logEvent.log(SOAPCommandsLogPolicy.POLICY.cookieExpiredMessage(cookie));
            }
            cache.removeCookie(cookie);
            throw new SOAPCallException("Client.CookieExpired");
        }

        /*
         * Then we check to see if this cookie is in the cache
         */
        if (!cache.isCached(cookie)) {
            throw new SOAPCallException("Client.ConnectionRejected");
        }
        // The cookie is removed as soon as it is accepted, so each cached cookie can restart at
        // most one connection.
        cache.removeCookie(cookie);

        final ISubmissionToClient submission = connectionInfo.getSubmission();

        /*
         * Register the new connection under a fresh connection token
         */
        final String newCookie = ClientConnection.getNewConnectionCookie(policy);
        final String username = ClientConnection.getUsernameFromCookie(cookie);
        // The token is the fresh cookie with the username from the old cookie appended; the same
        // string keys the unsolicited connection and is sent back to the client.
        final String connectionToken = newCookie + username;

        final ServerOutpostConnection servPortConn = new ServerOutpostConnection(submission,
                connectionInfo.getConnId(), tccPort, devices, clAttrs, username);
        connectionInfo.getMaster().addUnsolicitedConnection(connectionToken, connectionInfo, servPortConn);

        // create the callback
        final SOAPSender sender = new SOAPSender(false);
        // The client identifies the callback by this namespace and processor name. Message id 0
        // marks it as unsolicited, not an answer to a request.
        sender.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
        sender.setProcessorName("SO");
        sender.setMessageId(0);
        sender.setFunctionName("restartEvent");
        sender.addArgument("connectiontoken", connectionToken.getClass(),
                connectionToken);

        try {
            submission.submit(new SOAPResponseMessage(sender));
            // The packet is only built when a debug listener is set; the recipient is recorded as
            // ip:port.
            if (listener != null) {
                final TvPacket packet = new TvPacket(sender.toUncompressedByteArray());
                final StringBuilder recipBuild = new StringBuilder();
                recipBuild.append(connectionInfo.getClientIp());
                recipBuild.append(':');
                recipBuild.append(connectionInfo.getRemotePort());
                listener.receivedFromServer(packet, recipBuild.toString());
            }
        } catch (final IOException ioe) {
            logEvent = SOAPCommandsLogPolicy.POLICY.writeToServerOutpostFailedEvent();
            if (logEvent.test()) {
                logEvent.log(SOAPCommandsLogPolicy.POLICY.writeToServerOutpostFailedMessage(cookie, "restartEvent"));
            }
        }

    }

    /**
     * Stores the capabilities reported by the client and starts the services
     * that depend on them once login has completed.
     */
    public void clientCapabilitiesResponse(
            final SOAPConnectionInfo connectionInfo,
            final String clientCaps)
                    throws SOAPCallException, SAXException, IOException {
        final String sessionId = connectionInfo.getSessionId();
        SOAPCommandsLogPolicy.POLICY.clientCapabilitiesResponse(sessionId);
        WebtopSessionObject websess = null;
        ClientSessionObject clientsess = null;
        DirContext initialCtx;
        DirContext dc;
        final SessionIdentifier sessId = new SessionIdentifier(sessionId, false);

        try {
            clientsess = validateClientSessionObject(model, sessId);
        } catch (final SOAPCallException e) {
            return;
        }

        // clientCaps should contain an xml string describing the capabilities
        // of the client. If it cannot be parsed the remaining capabilities
        // are ignored
        try {
            final NodeList rootNodeList = getNodeListFromXml(clientCaps);
            Node rootNode;

            for (int idx = 0; idx < rootNodeList.getLength(); idx++) {
                rootNode = rootNodeList.item(idx);
                final String rootNodeName = rootNode.getNodeName();

                // determine if the node contains device, profile or attribute
                // data
                if (rootNodeName.equals("devices")) {
                    parseDeviceData(clientsess, rootNode.getChildNodes());
                } else if (rootNodeName.equals("profile")) {
                    parseProfileData(clientsess, rootNode);
                } else {
                    // any other node is a client attribute whose value is
                    // the text of its first child
                    clientsess.setClientAttribute(rootNodeName,
                            rootNode.getFirstChild().getTextContent());
                }
            }

        } catch (final Exception e) {
        }

        // The TCC client IP is copied onto the webtop session when the client reported it; a
        // missing webtop session is ignored.
        String clientIp = clientsess.getClientAttribute("tccclientip");
        if (clientIp != null) {
            try {
                websess = getWebtopSessionObject(model, sessId);
                websess.setTCCClientIP(clientIp);
            } catch (final SOAPCallException se) {
            }
        }

        // Services depending on client capabilities are only started once login has completed. A
        // naming failure skips the services that have not started yet.
        if (clientsess.getLoginCompleted()) {
            // login has completed, so the services that depend on the
            // client attributes can be started now
            try {
                initialCtx = clientsess.getLoginCtx().getUserContext();
                dc = (DirContext) initialCtx.lookup(clientsess.getWebtopSessionFeature());
                clientsess.optimisedConfigureServices(sessId, dc);
                clientsess.startCdmAndRdpPrinting(sessId, serverPolicy, dc, initialCtx, true);
                clientsess.setUpClientPrintQueue(dc);
                clientsess.startAudio(sessId, serverPolicy, dc, initialCtx, true);
                clientsess.startAudioIn(sessId, serverPolicy, dc, initialCtx, true);
                clientsess.startIOorSCard(sessId, serverPolicy, dc, initialCtx, true);
            } catch (final NamingException ne) {
            }

        }
        // Get the next chunk.
        if (clientsess.getClientAttributesAvail()) {
            clientsess.setReceivedClientAttributesFlag();
        } else {
            clientsess.setClientAttributesAvail(true);
            loadNextPage(clientsess, sessionId);
        }
    }

    /**
     * Launches the PPE for the job name sent by the client.
     */
    public void printResponse(
            final SOAPConnectionInfo connectionInfo,
            final String PPEjobname)
                    throws SOAPCallException, SAXException, IOException,
                    NamingException {
        final String sessionId = connectionInfo.getSessionId();
        SOAPCommandsLogPolicy.POLICY.printResponse(sessionId);
        ClientSessionObject clientsess = null;

        final SessionIdentifier sessId = new SessionIdentifier(sessionId, false);

        try {
            clientsess = validateClientSessionObject(model, sessId);
        } catch (final SOAPCallException e) {
            return;
        }
        Map<String, List<String>> responseMap;

        try {
            responseMap = getElementDataFromResponse(PPEjobname);
        } catch (final SAXException saxex) {
            SOAPCommandsLogPolicy.POLICY.parsingFailed(sessionId, PPEjobname);
            throw saxex;
        }

        // Only the first jobname element is used; the rest are ignored.
        final List<String> jobNameList = responseMap.get("jobname");
        String ppename;

        if (jobNameList == null) {
            SOAPCommandsLogPolicy.POLICY.noJobName(sessionId);
            throw new SOAPCallException("Client.NoJobName");
        } else {
            ppename = jobNameList.get(0);
        }

        clientsess.launchPPE(ppename, sessId);
    }

    public void requestLaunchResponse(
            final SOAPConnectionInfo connectionInfo,
            final String response)
                    throws SOAPCallException, IOException, SAXException {
        final String sessionId = connectionInfo.getSessionId();
        SOAPCommandsLogPolicy.POLICY.requestLaunchResponse(sessionId);
        ClientSessionObject clientsess = null;
        final SessionIdentifier sessId = new SessionIdentifier(sessionId, false);

        try {
            clientsess = validateClientSessionObject(model, sessId);
        } catch (final SOAPCallException e) {
            return;
        }

        clientsess.gotTCCRequestLaunchResponse();
    }

    /**
     * Passes the aged password data sent by the client to the client session.
     */
    public void doLaunchResponse(
            final SOAPConnectionInfo connectionInfo,
            final String doLaunchResponse)
                    throws SOAPCallException, SAXException, NamingException,
                    IOException {
        final String sessionId = connectionInfo.getSessionId();
        final IServerPolicy policy = ServerPolicy.getServerPolicy();
        SOAPCommandsLogPolicy.POLICY.doLaunchResponse(sessionId);
        SessionIdentifier sessId;
        ClientSessionObject clientsess = null;
        String localId;

        try {
            sessId = new SessionIdentifier(sessionId, false);
            clientsess = validateClientSessionObject(model, sessId);
            localId = sessId.getSessionId();
        } catch (final SOAPCallException se) {
            return;
        }

        Map<String, List<String>> responseMap;

        try {
            responseMap = getElementDataFromResponse(doLaunchResponse);
        } catch (final SAXException saxex) {
            SOAPCommandsLogPolicy.POLICY.parsingFailed(localId, doLaunchResponse);
            throw saxex;
        }

        final List<String> actionList = responseMap.get("transactionid");
        Integer messageId;

        if (actionList == null) {
            throw new SOAPCallException("Client.NoMessageId");
        } else {
            // A transaction id that is not a number throws NumberFormatException to the caller.
            messageId = Integer.valueOf(actionList.get(0));
        }

        List<String> pwdList = responseMap.get("agedpassword");
        String pwd;

        if (pwdList == null) {
            throw new SOAPCallException("Client.NoAgedPassword");
        } else {
            pwd = pwdList.get(0);
        }

        String newuser = null;
        final List<String> userList = responseMap.get("username");
        // Username and transport are optional and stay null when absent.
        if ((userList != null) && (userList.size() > 0)) {
            newuser = userList.get(0);
        }

        String newtransport = null;
        final List<String> trsprtList = responseMap.get("transport");
        if ((trsprtList != null) && (trsprtList.size() > 0)) {
            newtransport = trsprtList.get(0);
        }

        clientsess.agedPassword(messageId, pwd, localId, newuser, newtransport, policy);
    }

    public void restartDataResponse(
            final SOAPConnectionInfo connectionInfo,
            final String restartData) {

        final String sessionId = connectionInfo.getSessionId();
        LogEvent logEvent = null;

        logEvent = SOAPCommandsLogPolicy.POLICY.restartDataResponseEvent();
        if (logEvent.test()) {
            logEvent.log(SOAPCommandsLogPolicy.POLICY.restartDataResponseMessage(sessionId));
        }
    }

    public void reconnectDataResponse(
            final SOAPConnectionInfo connectionInfo,
            final String reconnectData) {}

    public void keepAliveResponse(
            final SOAPConnectionInfo connectionInfo,
            final String keepAliveResponse)
                    throws SOAPCallException {
        final String sessionId = connectionInfo.getSessionId();
        SessionIdentifier sessId;
        ClientSessionObject clientsess = null;
        try {
            sessId = new SessionIdentifier(sessionId, false);
            clientsess = validateClientSessionObject(model, sessId);
            clientsess.keepAliveReceived();
            // A null policy is passed when answering a keepalive.
            clientsess.sendKeepAlive(sessionId, null);
        } catch (final SOAPCallException se) {
            return;
        }
    }

    public void registerConnectionLostResponse(
            final SOAPConnectionInfo connectionInfo,
            final String registerConnectionLost)
                    throws SOAPCallException {}

    /**
     * Resumes every session whose id is listed in the client's response.
     */
    public void resumeApplication(
            final SOAPConnectionInfo connectionInfo,
            final String resumeAppResponse)
                    throws SOAPCallException {

        final String sessionId = connectionInfo.getSessionId();

        final SessionIdentifier sessId = new SessionIdentifier(sessionId, false);
        // Unlike the other handlers, an invalid session here is reported to the caller and not
        // ignored.
        final ClientSessionObject clientsess = validateClientSessionObject(model, sessId);
        final String localId = sessId.getSessionId();

        Map<String, List<String>> resumeMap;
        try {
            resumeMap = getElementDataFromResponse(resumeAppResponse);
        } catch (final SAXException saxex) {
            SOAPCommandsLogPolicy.POLICY.parsingFailed(localId, resumeAppResponse);
            throw new SOAPCallException(saxex, "Server.LaunchFailed");
        }

        final List<String> idList = resumeMap.get("scottasessionid");
        if ((idList == null) || idList.isEmpty()) {
            throw new SOAPCallException("Client.MissingAttribute",
                    new String[] {"scottasessionid"});
        }

        // Each id is resumed on its own, so one failure is logged and the remaining ids are still
        // tried.
        idList.stream().forEach(id -> {
            try {
                EmulatorSession.doResumeSessionWork(sessId, clientsess, id,
                        null, false, serverPolicy, null, model, false);

            } catch (NamingException | SOAPCallException e) {
                SOAPCommandsLogPolicy.POLICY.resumeFailed(id, e);
            }
        });
    }

    /**
     * The cookie is timestamped. The timestamp helps determine if the session
     * has expired. Extract it for use.
     *
     * @param cookie
     *            the cookie.
     * @return the timestamp in front of the first ':' of the cookie.
     */
    private long getTimeStamp(final String cookie) {
        // The cookie must start with a decimal timestamp followed by ':'. Without a ':' indexOf
        // gives -1 and substring throws, and a non-numeric prefix throws NumberFormatException;
        // neither is caught here.
        final int delimiter = cookie.indexOf(":");
        return Long.valueOf(cookie.substring(0, delimiter));
    }

    /**
     * Sends the page load that has been held back for the client, as a
     * "webserver" message, and removes it from the client session.
     *
     * @param clientsess
     *            a ClientSessionObject instance used to get page attributes
     * @throws SOAPCallException
     */
    private void loadNextPage(final ClientSessionObject clientsess, final String sessionId) throws SOAPCallException {
        final Map<String, String> pageAttributes = clientsess.getLoadPageAttributes();
        final String frame = pageAttributes.get("frame");
        final String url = pageAttributes.get("url");
        // A page is only sent when both frame and url are set; helperid is optional.
        if ((frame != null) && (url != null)) {
            final SOAPSender sender = new SOAPSender(false);
            sender.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
            sender.setProcessorName("SO");
            sender.setMessageId(clientsess.getTransactionId());
            sender.setFunctionName("webserver");
            sender.addArgument("frame", frame.getClass(), frame);
            sender.addArgument("url", url.getClass(), url);
            final String helperId = pageAttributes.get("helperid");
            if (helperId != null) {
                sender.addArgument("helperid", helperId.getClass(), helperId);
            }
            // The page attributes are cleared before sending, so a failed write is not retried on
            // a later call; it throws "Server.NoWrite" instead.
            clientsess.removeLoadPageAttributes();
            if (!clientsess.sendSoapRequest(sender)) {
                final LogEvent logEvent = SOAPCommandsLogPolicy.POLICY.writeToServerOutpostFailedEvent();
                if (logEvent.test()) {
                    logEvent.log(SOAPCommandsLogPolicy.POLICY.writeToServerOutpostFailedMessage(sessionId, "webserver"));
                }
                throw new SOAPCallException("Server.NoWrite");
            }
        }
    }

    /**
     * Determines the list of capabilities that are required to be obtained from
     * the client which are subsequently used to determine the services to be
     * enabled.
     *
     * @param serverPolicy
     *            server Policy is used determine what devices and services are
     *            enabled
     */
    public static String[] getRequiredCapabilities(final IServerPolicy serverPolicy) {
        final boolean cdmEnabled = serverPolicy.isDeviceMappingEnabled();
        final boolean audioOutEnabled = (serverPolicy.isAudioEnabled() || serverPolicy.isUnixAudioEnabled());
        final boolean audioInEnabled = (serverPolicy.isAudioInEnabled() || serverPolicy.isUnixAudioInEnabled());
        final boolean cardEnabled = serverPolicy.isSCardEnabled();
        int idx = 0;
        String[] orderedArgs;

        // When device mapping, audio out and smart cards are all enabled, the single value "all"
        // replaces the list. Audio in does not affect this choice.
        if (cdmEnabled && audioOutEnabled && cardEnabled) {
            orderedArgs = new String[] {"all"};
            return orderedArgs;
        } else {
            // print, launch, clientcaps and io are always requested
            int numItems = 4;

            if (cdmEnabled) {
                numItems++;
            }
            if (audioOutEnabled) {
                numItems++;
            }
            if (audioInEnabled) {
                numItems++;
            }
            if (cardEnabled) {
                numItems++;
            }

            orderedArgs = new String[numItems];

            orderedArgs[idx++] = "print";
            orderedArgs[idx++] = "launch";
            orderedArgs[idx++] = "clientcaps";
            orderedArgs[idx++] = "io";

            if (cdmEnabled) {
                orderedArgs[idx++] = "cdm";
            }

            if (audioOutEnabled) {
                orderedArgs[idx++] = "audio";
            }

            if (audioInEnabled) {
                orderedArgs[idx++] = "audioin";
            }

            if (cardEnabled) {
                // smartcard is always last, so the index is not advanced.
                orderedArgs[idx] = "smartcard";
            }

            return orderedArgs;
        }
    }

    /**
     * Looks up the connection filter bean.
     *
     * @param cfBeanName
     *            the bean name for the connection filter
     */
    public void setupConnectionFilter(final String cfBeanName) {
        // If the lookup fails, connectionFilter stays null and the failure is only logged.
        try {
            connectionFilter = (ConnectionFilterBean) initialTFNContext
                    .lookup(cfBeanName);
        } catch (final Exception e) {
            final LogEvent logEvent = SOAPCommandsLogPolicy.POLICY.loadConnectionFilterBeanFailedEvent();
            if (logEvent.test()) {
                logEvent.log(SOAPCommandsLogPolicy.POLICY.loadConnectionFilterBeanFailedMessage());
            }
        }
    }

    /**
     * Marks the connection as downgraded and asks the client to change to a
     * standard connection.
     *
     * @param clientsess
     *            the client session object
     * @param sessionId
     *            the session identifier
     * @param connectionInfo
     *            the information about the connection
     * @param policy
     *            the server policy
     * @throws SOAPCallException
     */
    private void downgradeSecurity(final ClientSessionObject clientsess, final String sessionId,
            final SOAPConnectionInfo connectionInfo, final IServerPolicy policy) throws SOAPCallException {
        LogEvent logEvent;

        // The connection is marked as downgraded before the request is sent, so the mark stays
        // even if sending fails.
        clientsess.getLoginCtx().getConnectionInformation().setDowngraded(true);
        boolean bRet = false;
        try {
            bRet = clientsess.sendSoapRequest(clientsess.changeSecurity("std", sessionId, connectionInfo, true, policy));
        } catch (final NetworkServiceException e) {
            bRet = false;

        }
        if (!bRet) {
            logEvent = SOAPCommandsLogPolicy.POLICY.writeToServerOutpostFailedEvent();
            if (logEvent.test()) {
                logEvent.log(SOAPCommandsLogPolicy.POLICY.writeToServerOutpostFailedMessage(
                        sessionId, "security"));
            }
            // A failed change request is reported with the same "Client.ReduceCpu" type as the
            // filter result.
            throw new SOAPCallException("Client.ReduceCpu");
        }
    }

    private boolean acceptNewTccConnection(final ClientSessionObject clientsess, final SessionIdentifier sessId)
            throws SOAPCallException {

        // if we already have a TCC registered
        final String sessionId = sessId.getSessionId();
        // An existing TCC that still answers keepalives makes the new connection an error; an
        // unresponsive one is replaced.
        if (Boolean.valueOf(clientsess.getConnectionAttribute("tccconnection"))) {
            if (!isResponsive(clientsess, sessionId)) {
                return true;
            } else {
                throw new SOAPCallException("Client.AlreadyConnected");
            }
        }

        // if we are not associated with a view then we are not a helper view
        // so we just want to accept the new connection
        final ClientSessionObject view = clientsess.getViewWithTcc();
        if (view == null) {
            return true;
        }

        // If we are the helper ssession to view but the helped session isn't
        // responding to TCC
        // keepalives then assume its gone and make this the new helper
        if (!isResponsive(view, sessionId)) {
            return true;
        }

        // We have a helper view responding to keepalives so orphan this new
        // view
        try {
            // Create a bi-directional link between us and the view that is
            // responsive.
            // The view is the helped session to this helper session
            clientsess.associateClient(view.getClientConnection());
            // now get the TCC data
            clientsess.transferTCCData(view);
        } catch (final SOAPCallException sce) {
            // Just continue as we will not have a tcc connection anyway
        }
        return false;
    }

    /**
     *
     * @param sessionId
     * @return true if the DO is responsive otherwise false
     */
    private boolean isResponsive(final ClientSessionObject clientsess, final String sessionId) {
        // Waits for up to ATTEMPTS keepalives; responsiveness is judged only by the tccconnection
        // attribute afterwards.
        clientsess.sendKeepAliveAndWait(sessionId, ATTEMPTS);
        // an H5C has replied so we are alive
        if (Boolean.valueOf(clientsess.getConnectionAttribute("tccconnection"))) {
            return true;
        }
        return false;
    }

    /**
     * Removes the new connection's entry and tells the client to close it. We
     * do this if we already have a connection but don't want to orphan any
     * existing view
     *
     * @param clientsess
     * @param connectionInfo
     * @param sessionId
     */
    private void closeNewTccConnection(final ClientSessionObject clientsess,
            final SOAPConnectionInfo connectionInfo, final String sessionId) {
        try {
            // The entry is removed before the close message is sent, so a failed send still leaves
            // no entry.
            connectionInfo.getMaster().removeServerOutpostEntry(
                    sessionId, connectionInfo.getConnId());
            final SOAPResponseMessage closeTccMessage = new SOAPResponseMessage(clientsess.buildCloseTccSoapSender());
            connectionInfo.getSubmission().submit(closeTccMessage);
        } catch (final IOException i) {
            // Note that this should never occur but if it does we shall
            // continue
            // execution but leave the listener alive.
        }
    }

    /**
     * retries the child elements of the XML document as a mapping between their
     * names and values. Note that makes the assumption that attributes are
     * imparted to an XML element as a child element and that a child element
     * does not itself have children.
     *
     * @param xmlData
     *            a String representation of the XML document containing the
     *            device data
     * @return a map of the child elements using their names as keys
     * @throws SAXException
     *             if there is a problem parsing the xml document
     */
    private Map<String, List<String>> getElementDataFromResponse(final String xmlData) throws SAXException {
        Map<String, List<String>> elementMap = new HashMap<String, List<String>>();

        try {
            final NodeList nodeList = getNodeListFromXml(xmlData);

            Node curNode;
            String nodeName;
            String nodeValue;

            for (int idx = 0; idx < nodeList.getLength(); idx++) {
                curNode = nodeList.item(idx);
                nodeName = curNode.getNodeName();
                nodeValue = curNode.getTextContent();

                // Repeated element names are kept in document order under one key, so callers
                // taking index 0 get the first occurrence.
                List<String> existingValues = elementMap.get(nodeName);
                if (existingValues == null) {
                    existingValues = new ArrayList<String>();
                }

                existingValues.add(nodeValue);
                elementMap.put(nodeName, existingValues);
            }
        } catch (Exception e) {
            // if we have an exception here we couldn't parse the document (bad
            // document)
            throw new SAXException(e);
        }

        return elementMap;
    }

    /**
     * retrieves the nodes from the document encapsulated in the xml string
     *
     * @param xml
     *            the xml document to retrieve the nodes from
     * @return a node list of the child elements within the document
     * @throws SAXException
     */
    private NodeList getNodeListFromXml(final String xml) throws SAXException {
        try {
            final DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            // Secure processing limits what the parser will expand or fetch while reading the
            // client's XML.
            domFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
            final DocumentBuilder builder = domFactory.newDocumentBuilder();
            final Document doc = builder.parse(new InputSource(new StringReader(xml)));
            // Returns all children of the root element, including whitespace text nodes, which
            // callers see as "#text".
            return doc.getDocumentElement().getChildNodes();
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }

    /**
     * sets the values from the device nodes within the list of nodes. Currently
     * this method sets the print settings and the devices using methods of the
     * supplied client session object
     *
     * @param clientSession
     *            the client session object to normalize
     * @param deviceNodeList
     *            the list of nodes contained within the devices element of the
     *            payload data
     */
    private void parseDeviceData(final ClientSessionObject clientSession, final NodeList deviceNodeList) {
        Node node;
        String nodeName;
        String value;

        for (int idx = 0; idx < deviceNodeList.getLength(); idx++) {
            node = deviceNodeList.item(idx);
            nodeName = node.getNodeName();

            if (nodeName.equals("print")) {
                //have print settings as children
                final NodeList printParamNodeList = node.getChildNodes();
                String pName;
                String pValue;

                Node printNode;
                for (int pIdx = 0; pIdx < printParamNodeList.getLength(); pIdx++) {
                    printNode = printParamNodeList.item(pIdx);
                    pName = printNode.getNodeName();
                    // Element nodes have a null node value, so the text content is used for them.
                    pValue = printNode.getNodeValue();
                    // fall back to the text content when the node has no
                    // value
                    if (pValue == null) {
                        pValue = printNode.getTextContent();
                    }
                    clientSession.setClientAttribute(pName, pValue);
                }
            } else if (nodeName.equals("audio") || nodeName.equals("audioin") || nodeName.equals("smartcard")
                    || nodeName.equals("cdm") || nodeName.equals("io")) {
                // The array is sized to the number of children, which matches the list length
                // because every child must be an "attribute" node.
                String[] devices = new String[node.getChildNodes()
                        .getLength()];

                try {
                    clientSession.setDevices(parseNodeAsDeviceData(node).toArray(devices));
                } catch (ParseException ex) {
                    //problem parsing the elements as devices so don't persist
                    //the values
                }
            }
        }
    }

    /**
     * collects the text of the node's "attribute" children
     *
     * @param node
     *            the node to parse into device data
     * @return a list of the attribute values within the node
     * @throws ParseException
     *             if a child is not an "attribute" node
     */
    private List<String> parseNodeAsDeviceData(final Node node) throws ParseException {
        final NodeList childNodes = node.getChildNodes();
        Node currentNode;
        String deviceAttrValue;
        List<String> devices = new ArrayList<String>();

        for (int nodeIndex = 0; nodeIndex < childNodes.getLength(); nodeIndex++) {
            currentNode = childNodes.item(nodeIndex);
            String curNodeName = currentNode.getNodeName();
            // Any other child, including whitespace text, rejects the whole node.
            if (!curNodeName.equals("attribute")) {
                throw new ParseException(curNodeName + "is not a "
                        + "supported modification type", nodeIndex);
            }
            deviceAttrValue = currentNode.getTextContent();
            devices.add(deviceAttrValue);
        }

        return devices;
    }

    /**
     * Sets the SO specific attributes that can be used with profiles
     *
     * @param clientSession
     *            the client session object to normalise
     * @param profileNode
     *            the profile node containing the data (information about device
     *            capabilities)
     */
    private void parseProfileData(final ClientSessionObject clientSession, final Node profileNode) {
        String profileName;
        final NamedNodeMap profileAttributes = profileNode.getAttributes();
        final Node profileNameNode = profileAttributes.getNamedItem("name");
        // The profile name comes from the name attribute, with "Default" when it is missing.
        profileName = (profileNameNode == null) ? null : ((Attr) profileNameNode).getValue();

        //if the name cannot be derived use default
        if (profileName == null) {
            profileName = "Default";
        }

        Attributes profileData = new BasicAttributes();

        // child nodes are actual values
        final NodeList profileChildNodes = profileNode.getChildNodes();
        Node curAttrNode;

        for (int idx = 0; idx < profileChildNodes.getLength(); idx++) {
            curAttrNode = profileChildNodes.item(idx);
            // Only nodes with no node value, such as elements, are stored; text nodes between
            // elements are skipped.
            if (curAttrNode.getNodeValue() == null) {
                profileData.put(curAttrNode.getNodeName(), curAttrNode.getTextContent());
            }
        }

        // store the profile with the client session
        clientSession.addProfile(profileName, profileData);
    }

    /**
     * collects the session ids provided by the client
     *
     * @param count
     *            specified number of ids to extract
     * @param baseName
     *            the base name of the ids - this will have '#' appended with #
     *            being the index of the id
     * @param clientsess
     *            the client session object to get the attributes from
     * @return an arraylist of the ids that were found
     */
    private ArrayList<String> getIds(final int count, final String baseName, final ClientSessionObject clientsess) {
        final ArrayList<String> ids = new ArrayList<String>();

        // Ids are numbered from 1, as in tccactive1 up to tccactiveN. Missing ids are left out, so
        // the list can be shorter than count.
        for (int cnt = 1; cnt <= count; cnt++) {
            final StringBuilder idname = new StringBuilder(baseName);
            idname.append(cnt);
            final String id = clientsess.getClientAttribute(idname.toString());
            if (id != null) {
                ids.add(id);
            }
        }

        if (ids.size() != count) {
            // some of the ids were missing
        }
        return ids;
    }

    /**
     * Resumes the inactive sessions known to the client session and any
     * active sessions that are not running.
     *
     * @param activeIds
     * @param inactiveIds
     * @param sessId
     * @param clientsess
     */
    private void resumeSessions(final ArrayList<String> activeIds, final ArrayList<String> inactiveIds,
            final SessionIdentifier sessId,
            final ClientSessionObject clientsess) {

        final ArrayList<String> saIds = clientsess.getEmulatorSessions();
        final Stream<String> inactives = inactiveIds.stream();
        // Only inactive ids the client session knows as emulator sessions are resumed, and each
        // only once.
        final Stream<String> resumableInactives = inactives.filter(
                id -> (saIds.contains(id))).distinct();
        // an app's session id may appear multiple times in the
        // scottasessionids list
        resumableInactives.forEach(id -> {
            try {
                EmulatorSession.doResumeSessionWork(sessId, clientsess, id,
                        null, false, serverPolicy, null, model, true);
            } catch (final NamingException ne) {
                SOAPCommandsLogPolicy.POLICY.autoResumeFailed(id, ne);
            } catch (final SOAPCallException se) {
                // sessions that no longer exist or cannot be written to are
                // not logged
                if (!("Client.SessionDoesNotExist".equals(se.getType()) || "Server.NoWrite".equals(se.getType()))) {
                    SOAPCommandsLogPolicy.POLICY.autoResumeFailed(id, se);
                }
            }
        });

        // Resume any missing active apps
        StringBuilder builder = new StringBuilder();
        // The filter is an OR of one scottasessionid term per active id, for example
        // "(|(scottasessionid=a)(scottasessionid=b))". With no active ids it becomes "(|)".
        builder.append("(|");
        activeIds.stream().forEach(id -> {
            builder.append("(");
            builder.append("scottasessionid");
            builder.append("=");
            // Ids come from the client, so filter metacharacters are escaped before they go into
            // the filter.
            builder.append(escapeFilterValue(id));
            builder.append(")");
        });

        builder.append(")");

        String id = null;

        try {
            final Name name = serverPolicy.getTFNGlobalServiceRoot("views");
            DirContext dirCtx = (DirContext) initialTFNContext.lookup(name);
            try {
            String[] attrNames = {"scottasessionid", "scottasessionstate",
                    "scottasessionappname"};
            SearchControls searchControls = new SearchControls(
                    SearchControls.SUBTREE_SCOPE,
                    0, 0, attrNames, false, true);

            // Search results whose references cannot be dereferenced are left out of the search.
            dirCtx.addToEnvironment(
                    "java.naming.views.provider.search.excludeFailedDeref",
                    "true");

            NamingEnumeration<SearchResult> enumResult = dirCtx.search("", builder.toString(), searchControls);

            SearchResult searchResult;

            try {
            while (enumResult.hasMore()) {
                searchResult = enumResult.next();
                final Attributes attrs = searchResult.getAttributes();
                // Active sessions that are not running are resumed. The first failure stops the
                // search and is logged with that id.
                if (!attrs.get("scottasessionstate").get().toString().equals("running")) {
                    id = attrs.get("scottasessionid").get().toString();
                    EmulatorSession.doResumeSessionWork(sessId, clientsess, id,
                            null, false, serverPolicy, null, model, true);
                }
            }
            } finally {
                enumResult.close();
            }
            } finally {
                dirCtx.close();
            }
        } catch (NamingException | SOAPCallException e) {
            SOAPCommandsLogPolicy.POLICY.autoResumeFailed(id, e);
        }
    }

    /**
     * Escapes the characters that have a special meaning in a search filter
     * value.
     */
    private static String escapeFilterValue(final String value) {
        final StringBuilder escaped = new StringBuilder();
        for (final char c : value.toCharArray()) {
            switch (c) {
                // Backslash is escaped together with the other characters so an id cannot change
                // the meaning of the filter; each becomes a backslash and two hex digits.
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    enum EventErrors {
        /**
         * return code describing the event received was parsed successfully
         * and acted upon
         */
        SUCCESS(42),
        /**
         * return code describing that an event was not parsed successfully and
         * resulted in a parsing exception
         */
        PARSE_FAIL(2),
        /**
         * return code describing that the event received was unrecognised and
         * could not be acted upon
         */
        UNRECOGNISED_EVENT(3),
        /**
         * return code describing that an error was encountered when trying to
         * process an event
         */
        UNKNOWN(51);

        private final static Map<Integer, EventErrors> lookup = new HashMap<Integer, EventErrors>();

        static {
            for (final EventErrors value : EnumSet.allOf(EventErrors.class)) {
                lookup.put(value.getCode(), value);
            }
        }

        private int code;

        private EventErrors(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static EventErrors get(int code) {
            return lookup.get(code);
        }

    }

}

package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.net.services.IRoute;
import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.jndi.auth.AnonymousAuthAgent;
import com.jalnotor.jndi.auth.DelegatingAuthAgent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IFilterValues;
import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchLogPolicy;
import com.jalnotor.tta.common.jndi.provider.resources.ProfileModifier;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.CSHException;
import com.jalnotor.tta.server.csh.CachedSearch;
import com.jalnotor.tta.server.csh.ClientConnection;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.GatewayTokenDigestCache;
import com.jalnotor.tta.server.csh.GlobalSessionObject;
import com.jalnotor.tta.server.csh.OneTimeTokenStore;
import com.jalnotor.tta.server.csh.SearchStore;
import com.jalnotor.tta.server.csh.ServerOutpostConnection;
import com.jalnotor.tta.server.csh.SoapWebtopSessionExpirer;
import com.jalnotor.tta.server.csh.TccChangeHandler;
import com.jalnotor.tta.server.glue.LoginAsadOp;
import com.jalnotor.tta.server.glue.LoginCtx;
import com.jalnotor.tta.server.glue.LogoutAsadOp;
import com.jalnotor.tta.server.glue.LogoutCtx;
import com.jalnotor.tta.server.login.WebtopSessionDeathEvent;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SOAPConnectionInfo;
import com.jalnotor.tta.server.server.soap.SOAPMasterConnectionInfo;
import com.jalnotor.tta.server.server.soap.SOAPResponseMessage;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.server.webservices.WebservicesInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;
import com.jalnotor.tta.server.signing.ChallengeManager;
import com.jalnotor.tta.server.signing.SignedDataException;
import com.jalnotor.tta.server.signing.SignedDataParser;
import com.jalnotor.tta.server.signing.SignedDataParsers;
import com.jalnotor.tta.server.signing.SignedDataVerifier;
import com.jalnotor.tta.server.signing.SignedDataVerifierFactory;
import com.jalnotor.tta.server.signing.SigningLogPolicy;
import com.lorranix.tta.webservices.Item;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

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
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Each instance holds the session model, directory context and login/logout beans it received in
 * beenLoaded. The token store, the PVC listener and the attribute filter tables are static and
 * shared by every instance.
 */
public class WebtopSession extends SOAPComponentBean
        implements ISOAPBean {

    private static final long serialVersionUID = 4558293014518833936L;

    /**
     * Directory name looked up through the initial context in beenLoaded. The bound object is cast
     * to LoginAsadOp, so a binding of another type leaves the bean unset and is only logged.
     */
    private static final String LOGIN_BEAN_NAME =
            ".../_service/sco/tta/config/beans/login.properties";
    /**
     * Looked up the same way for the logout bean, which doLogout uses only when a logout is
     * forced.
     */
    private static final String LOGOUT_BEAN_NAME =
            ".../_service/sco/tta/config/beans/com.jalnotor.tta.server.glue.LogoutAsadOp.properties";

    /**
     * Name of the network service that getRoutingData asks for the base routes matching a client
     * address.
     */
    private static final String PROXY = "proxy";

    // the list of TCC attributes that can be overridden by the application
    // server
    private static final String[] TCC_OVERRIDES = { "security".toLowerCase(),
            "server".toLowerCase(), "port".toLowerCase(),
            "baseroute".toLowerCase(), "tccport".toLowerCase(),
            "tccportfile".toLowerCase(),
            "firewalltraversal".toLowerCase(),
            "tccdir".toLowerCase(), "tccargs".toLowerCase(),
            "tcchelperproxy".toLowerCase(),
            "FailedConnectionURL".toLowerCase(),
            "tccroaming".toLowerCase(),
            "compatclientversions".toLowerCase(),
            "httpcookies".toLowerCase(),
            "gateway-forwarded".toLowerCase() };

    public static final int ATTEMPTS = 5;
    /**
     * Total time budget for gathering results from peer nodes in addResults. It is split evenly
     * across the nodes contacted, e.g. 300000 / 4 nodes = 75000 ms each, before the per-node cap
     * below applies.
     */
    public static final int ALL_NODES_LIMIT = 300000; // milliseconds
    /**
     * Upper bound on any one peer's share. With 3 nodes the even share of 100000 ms is cut to
     * 60000; with 10 nodes the share of 30000 ms stays as computed.
     */
    public static final int SINGLE_NODE_LIMIT = 60000; // milliseconds

    /**
     * Transient, so it is not serialized. beenLoaded fills it from
     * WebtopSessionModel.getInstance() only while it is null, and every session and view lookup in
     * this class goes through it.
     */
    private transient IWebtopSessionModel model;
    /**
     * Also transient and set only by the first beenLoaded call that finds it null. It serves bean
     * lookups, directory searches made without a user context, and the fresh context copy made in
     * authenticateExtWork.
     */
    private transient DirContext initialTFNContext;

    /**
     * Null until a lookup succeeds. authenticateExtWork calls login on it inside a try that
     * discards any exception, after which checkErrorCode judges the outcome from the login context
     * alone.
     */
    private LoginAsadOp loginBean;
    /**
     * Used by doLogout only on the forced path; a failed lookup leaves the earlier value in place.
     */
    private LogoutAsadOp logoutBean;

    /**
     * Static, so setPVCListener on any instance replaces it for all. When it is set,
     * tidyServerOutpostConnection hands it a copy of each logout packet it sends.
     */
    private static PVCListener listener = null;

    /**
     * Attribute names withheld from replies. addAttribute drops a key that appears here, and
     * addAllAttributes drops an attribute whose lowercased id appears here.
     */
    private static final String toBeFiltered[] = {
            "scottawebtopsessiongrabbingrun",
            "dataversion",
            "scottaaction", "scottaprintingconfig",
            "tccscottadevicerawdata", };
        
    /**
     * Server attribute names that need no dereferencing search. When every requested name is in
     * this list, buildServerAttrsXML leaves both its return-object and dereference flags off and
     * doSearch leaves dereferencing off. Any name outside the list turns them on. Matching is
     * exact and case-sensitive.
     */
    private static final List<String> NO_DEREFSEARCH_REQUIRED = Arrays.asList(
            new String[] {
                  "scottasessionid"
                  ,"scottasessionexternaldnsname"
                  ,"scottaauthoritativesource"
                  ,"scottasessionsecurity"
                  ,"scottaclientprintstate"
                  ,"scottawebtopsessionemulatorsecurity"
                  ,"scottasessiontemplateowner"
                  ,"scottasessionowner"
                  ,"scottasessionpeerdnsname"
            });

    /**
     * Number of filtered names, five. It bounds getAttributeToFilter and sizes the filter set.
     */
    public static final int FILTER_COUNT = toBeFiltered.length;

    /**
     * Initial capacity (4 * 5 / 3) + 1 = 7 keeps the five names under the default 0.75 load factor
     * (7 * 0.75 = 5.25), so filling the set never triggers a rehash.
     */
    private static final Collection<String> attributesToFilter = new HashSet<String>((4 * FILTER_COUNT / 3) + 1);

    static {
        // Names are lowercased on entry. addAllAttributes lowercases attribute ids before
        // checking, while addAttribute checks keys exactly as given.
        for (String filterName : toBeFiltered) {
            attributesToFilter.add(filterName.toLowerCase());
        }
    }

    // map of tokens and session cookies
    private static final OneTimeTokenStore m_tokenStore = new OneTimeTokenStore();

    /**
     * Base filter that mergeSearchSpecs ANDs with a caller's filter, so adminCount only sees
     * webtop session entries.
     */
    private static final String webtopSessionSearchSpec = "(objectClass=scottawebtopsession)";

    /**
     * Static setter: the listener is shared, so the last call wins for every instance.
     */
    public static void setPVCListener(PVCListener pvc) {
        listener = pvc;
    }

    /**
     * Returns the filtered name at index i, or an empty string outside 0 to FILTER_COUNT - 1; e.g.
     * i = 5 and i = -1 both give the empty string.
     */
    public static String getAttributeToFilter(int i) {
        String attributeToFilter = "";
        if (i >= 0 && i < WebtopSession.FILTER_COUNT) {
            attributeToFilter = toBeFiltered[i];
        }
        return (attributeToFilter);
    }

    /**
     * Sets the model and the initial context only on the first load, so later calls keep whatever
     * values were set first. The login and logout beans are looked up again on every call, and a
     * failed lookup keeps the previous bean.
     */
    @Override
    public void beenLoaded(IServerPolicy config,
            DirContext initialTFNContext) {
        if (model == null) {
            model = WebtopSessionModel.getInstance();
        }
        if (this.initialTFNContext == null) {
            this.initialTFNContext = initialTFNContext;
        }
        try {
            // No longer very interested in failure
            setLoginBean(LOGIN_BEAN_NAME, this.initialTFNContext);
            setLogoutBean(LOGOUT_BEAN_NAME, this.initialTFNContext);
        } catch (Exception e) {
        }

    }

    /**
     * Binds loginBean to the object under beanName. A null result keeps the current bean. Any
     * lookup or cast failure is logged, and only when the log event is enabled; it is never
     * rethrown.
     */
    private void setLoginBean(String beanName, DirContext tfnInitialCtx) {
        try {
            LoginAsadOp newLoginBean = (LoginAsadOp) tfnInitialCtx.lookup(beanName);
            if (newLoginBean != null) {
                loginBean = newLoginBean;
            }
        } catch (Exception e) {
            LogEvent evt = SOAPCommandsLogPolicy.POLICY.loadLoginBeanFailedEvent();
            if (evt.test()) {
                evt.log(SOAPCommandsLogPolicy.POLICY.loadLoginBeanFailedMessage());
            }
        }

    }

    /**
     * May return null when no lookup has succeeded. authenticateExtWork calls it inside a try that
     * discards every exception.
     */
    public LoginAsadOp getLoginBean() {
        return (loginBean);
    }

    /**
     * Same pattern as setLoginBean for the logout operation: a null result keeps the old bean, and
     * failures are only logged.
     */
    private void setLogoutBean(String beanName, DirContext tfnInitialCtx) {
        try {
            LogoutAsadOp newLogoutBean = (LogoutAsadOp) tfnInitialCtx.lookup(beanName);
            if (newLogoutBean != null) {
                logoutBean = newLogoutBean;
            }
        } catch (Exception e) {
            LogEvent evt = SOAPCommandsLogPolicy.POLICY.loadLogoutBeanFailedEvent();
            if (evt.test()) {
                evt.log(SOAPCommandsLogPolicy.POLICY.loadLogoutBeanFailedMessage());
            }
        }
    }

    /**
     * Read by doLogout only when a forced logout is requested.
     */
    public LogoutAsadOp getLogoutBean() {
        return (logoutBean);
    }

    // this action will be called by a WebService client to cause a Webtop
    // session
    // and launches (if any) to be terminated
    public String endSession(WebservicesConnectionInfo soapInfo,
            String messageId, boolean logoutAll) throws SOAPCallException,
            ConfigException, NamingException {
        // Serves a client-initiated logout of the caller's own view. logoutAll becomes doLogout's
        // force flag: true runs the logout bean, false lets the view disconnect itself.
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        WebtopSessionObject webtopSession = getWebtopSessionObject(model,
                sessionIdentifier);
        ClientSessionObject clientSessionObject = webtopSession
                .getClientSessionObject(sessionIdentifier.getViewId());
        String sessionId = sessionIdentifier.getSessionId();
        SOAPCommandsLogPolicy.POLICY.logout(sessionId);
        // The reply is whatever doLogout returns: an empty response on success, or a fault when
        // the logout fails.
        return doLogout(soapInfo, webtopSession, clientSessionObject, sessionIdentifier, logoutAll, config);
    }

    public String endMultiViewSession(
            WebservicesConnectionInfo soapInfo,
            String messageId) throws SOAPCallException, ConfigException,
            NamingException {
        // Ends every view of the caller's webtop session with force set. It returns the reply of
        // the last doLogout, or null when no view is found.
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        WebtopSessionObject webtopSession = getWebtopSessionObject(model,
                sessionIdentifier);
        String sessionId = sessionIdentifier.getSessionId();
        SOAPCommandsLogPolicy.POLICY.endViews(sessionId);
        String data = null;
        GlobalSessionObject gso = webtopSession.getGlobalSessionObject();
        Map viewList = gso.getViewList();
        // View ids are copied into a separate list first, so the loop does not walk the live view
        // map while doLogout ends views.
        ArrayList views = new ArrayList();
        Iterator it = viewList.keySet().iterator();
        while (it.hasNext()) {
            views.add((String) it.next());
        }
        it = views.iterator();
        while (it.hasNext()) {
            String currentView = (String) it.next();
            ClientSessionObject csoToClose = gso
                    .getClientSessionObject(currentView);
            // A view id that no longer resolves is skipped, and data keeps the reply from the
            // previous view, if any.
            if (csoToClose != null) {
                data = doLogout(soapInfo, webtopSession, csoToClose,
                        sessionIdentifier, true, config);
            }
        }
        return (data);

    }

    // this action will be called by a WebService client to reconnect the
    // client of an existing Webtop session
    public String restart(SOAPConnectionInfo soapInfo, String messageId,
            String loginResponse) throws SOAPCallException,
            NetworkServiceException {
        // Reconnects a client to an existing view. It refuses a view that is already connected,
        // fills in any missing connection data, then binds the server outpost connection
        // registered under loginResponse.
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        ClientSessionObject clientSession = validateClientSessionObject(model,
                sessionIdentifier);
        String sessionId = sessionIdentifier.getSessionId();
        SOAPCommandsLogPolicy.POLICY.restartSession(sessionId);
        // Boolean.valueOf gives false for null or any text other than true in any case. A view
        // without tccconnection therefore counts as disconnected and may be restarted.
        boolean connected = Boolean.valueOf(clientSession
                .getConnectionAttribute("tccconnection"));
        if (connected) {
            throw new SOAPCallException("Client.AlreadyConnected");
        }
        // Connection defaults are filled before the outpost is mapped. mapServerOutpostToSession
        // sends the view's connection cookie, which generateClientConnectionData creates when none
        // exists yet.
        generateClientConnectionData(soapInfo, sessionId, clientSession, config);
        mapServerOutpostToSession(loginResponse, clientSession, sessionId, soapInfo, config);
        // The reply carries no data; failures come back as SOAP faults instead.
        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        xml.endResponse();
        return (xml.toString());
    }

    // this action will be called by a WebService client to obtain information
    // about a Webtop session
    public String lookupSession(WebservicesConnectionInfo soapInfo,
            String messageId, String[] desiredAttributes)
            throws SOAPCallException, NamingException, ConfigException {
        // Looks up attributes of the caller's own view with application attributes included.
        // desiredAttributes uses the element names and prefixed names that sortDesiredAttributes
        // understands.
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model,
                sessionIdentifier);
        String sessionId = sessionIdentifier.getSessionId();
        SOAPCommandsLogPolicy.POLICY.lookupSession(sessionId);
        return (doLocalLookup(cso, desiredAttributes, sessionId, true, config));
    }

    /**
     * Called from the gateway to verify signed data and update session
     * attributes with data from the signed packet
     *
     * @param soapInfo connection information of the caller
     * @param messageId not used
     * @param signedData the signed data
     * @param items 'key' => signature attributes
     *      (eg, 'signed-data-encoding' => ENCODING)
     * @param clientAddress not used
     * @return xml-formatted message response
     * @throws SOAPCallException SOAP-related error
     */
    public String modifySessionWithSignedData(WebservicesConnectionInfo soapInfo, 
            String messageId, String signedData, Item[] items, String clientAddress) throws SOAPCallException {

        // Both the webtop session and the view are resolved up front. Client and forwarded
        // addresses are kept on the session, while gateway and forwarded-header values are kept on
        // the view.
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        WebtopSessionObject wtso = getWebtopSessionObject(model, sessionIdentifier);
        ClientSessionObject clientSession = validateClientSessionObject(model,
                sessionIdentifier);
        String sessionId = sessionIdentifier.getSessionId();

        SOAPCommandsLogPolicy.POLICY.modifySessionWithSignedData(sessionId);

        // Items become a key-to-text map, with null values turned into empty strings.
        // Collectors.toMap throws IllegalStateException if two items share a key.
        Map<String, String> itemMap = Arrays.asList(items).stream()
                .collect(Collectors.toMap(Item::getKey, 
                        item -> {
                            Object value = item.getValue();
                            return value == null ? "" : value.toString();
                        }));

        String signatureAlgorithm = itemMap.get("signature-algorithm");
        // The signature is checked before the payload is parsed, so nothing from the signed data
        // reaches the session unless verifySignature returns true. A false result becomes
        // Server.SignatureRejected.
        if(!verifySignature(config, itemMap.get("signature"), signatureAlgorithm, signedData)) {
            throw new SOAPCallException("Server.SignatureRejected");
        }

        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();

        //
        // parse the data and update the session object
        //
        try {

            // The configured time range is handed to the parser chosen by the signed-data-encoding
            // item.
            Integer timeRange = config.getSignedDataTimeRange();
            SignedDataParser signedDataParser = 
                    SignedDataParsers.getByEncoding(itemMap.get("signed-data-encoding"), signedData, timeRange);

            // Each recognised field is applied only when present and echoed under
            // sessionattributes, some under another name; e.g. xforwardhost is stored and echoed
            // as forwarded-host, and forwardedconninfo as forwarded.
            xml.startElement("sessionattributes");

            String clientip = signedDataParser.getString("clientip");
            if (null != clientip) {
                wtso.setClientIP(clientip);
                xml.element("clientip", clientip);
            }

            String xforwardclientip = signedDataParser.getString("xforwardclientip");
            if (null != xforwardclientip) {
                wtso.setXForwardClientIP(xforwardclientip);
                xml.element("xforwardclientip", xforwardclientip);
            }

            String gatewayFeatures = signedDataParser.getString("gateway-features");
            if(null != gatewayFeatures) {
                clientSession.setConnectionAttribute("gateway-features", gatewayFeatures);
                xml.element("gateway-features", gatewayFeatures);
            }

            String xforwardhost = signedDataParser.getString("xforwardhost");
            if(null != xforwardhost) {
                clientSession.setConnectionAttribute("forwarded-host", xforwardhost);
                xml.element("forwarded-host", xforwardhost);
            }

            String xforwardport = signedDataParser.getString("xforwardport");
            if(null != xforwardport) {
                clientSession.setConnectionAttribute("forwarded-port", xforwardport);
                xml.element("forwarded-port", xforwardport);
            }

            String xforwardproto = signedDataParser.getString("xforwardproto");
            if(null != xforwardproto) {
                clientSession.setConnectionAttribute("forwarded-proto", xforwardproto);
                xml.element("forwarded-proto", xforwardproto);
            }

            String forwardedconninfo= signedDataParser.getString("forwardedconninfo");
            if (forwardedconninfo != null) {
                clientSession.setConnectionAttribute("forwarded", forwardedconninfo);
                xml.element("forwarded", forwardedconninfo);
            }
            
            // gatewayproto is stored on the view but, unlike the other fields, it is not echoed in
            // the reply.
            String gatewayproto = signedDataParser.getString("gatewayproto");
            if(null != gatewayproto) {
                clientSession.setConnectionAttribute("gateway-proto", gatewayproto);
            }
            
            xml.endElement("sessionattributes");
        } catch (SignedDataException e) {
            throw new SOAPCallException(e.getMessage(), "Server.SignedDataInvalid");
        }

        xml.endResponse();
        return (xml.toString());
    }

    // this action will be called by a WebService client to change information
    // about a Webtop session
    // the webtop session is NOT forwarded to a peer as it must be local to
    // 'create' information
    // about a session
    public String modifySession(WebservicesConnectionInfo soapInfo,
            String messageId, Item[] items, String attributeType)
            throws SOAPCallException {
        // Applies key/value items to the caller's view. In application mode the reply echoes the
        // resulting application attributes; in profile mode the reply is empty.
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        ClientSessionObject clientSession = validateClientSessionObject(model,
                sessionIdentifier);
        String sessionId = sessionIdentifier.getSessionId();
        SOAPCommandsLogPolicy.POLICY.modifySession(sessionId);
        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        // attributeType is mode:action or just an action. E.g. profile:appendattributes gives
        // [profile, appendattributes] and replaceattributes gives [null, replaceattributes]; a
        // null mode means application.
        String[] modeArgs = parseMode(attributeType);
        if (modeArgs[0] == null || modeArgs[0].equals("application")) {
            modifyApplicationAttributes(clientSession, items, modeArgs[1]);
            // The reply lists every application attribute after the change, not only the items
            // just sent.
            xml.startElement("applicationattributes");
            Hashtable applicationAttributes = clientSession
                    .getApplicationAttributes();
            Iterator it = applicationAttributes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                xml.element(entry.getKey().toString(), entry.getValue()
                        .toString());
            }
            xml.endElement("applicationattributes");
        } else {
            // Profile changes go through modifyProfileAttributes, which first checks whether the
            // user may edit profiles.
            modifyProfileAttributes(clientSession, items, sessionId,
                    modeArgs[1], config);
        }
        xml.endResponse();
        return (xml.toString());

    }

    /**
     * Authenticates the user named in the signed data. If the signed data
     * carries no challenge, a challenge response is returned instead.
     *
     * @param soapInfo   connection information of the caller
     * @param signedData the signed data
     * @param compressedSignature 'key' => signature attributes
     * @param clientId client id for the new session
     * @param preferredLanguage preferred language of the client
     * @return xml-formatted authentication response
     * @throws SOAPCallException
     * @throws NamingException
     * @throws ConfigException
     * @throws NetworkServiceException
     * @throws UnsupportedEncodingException 
     */
    public String authenticateWithSignedData(WebservicesConnectionInfo soapInfo, 
            String signedData, Item[] compressedSignature, String clientId, String preferredLanguage)
            throws SOAPCallException, NamingException, ConfigException, 
            NetworkServiceException, UnsupportedEncodingException {

        // Logs a user in from signed data in two rounds. A request without a challenge gets a
        // fresh challenge back. A request carrying a verified challenge runs the normal login with
        // an empty password.
        IServerPolicy config = checkSkidStatus(soapInfo);

        // Same item map as in modifySessionWithSignedData: null values become empty strings and
        // duplicate keys throw.
        Map<String, String> itemMap = Arrays.asList(compressedSignature).stream()
                .collect(Collectors.toMap(Item::getKey, 
                        item -> {
                            Object value = item.getValue();
                            return value == null ? "" : value.toString();
                        }));

        String signatureAlgorithm = itemMap.get("signature-algorithm");
        if(!verifySignature(config, itemMap.get("signature"), signatureAlgorithm,
                signedData)) {
            throw new SOAPCallException("Server.SignatureRejected");
        }

        String challenge = null;
        String uid = null;
        String clientip = null;
        String xforwardclientip = null;
        String gatewayFeatures = null;

        try {
            Integer timeRange = config.getSignedDataTimeRange();
            SignedDataParser signedDataParser = 
                    SignedDataParsers.getByEncoding(itemMap.get("signed-data-encoding"),
                            signedData, timeRange);
            
            // uid is checked before the challenge, so both rounds need it; null or empty gives
            // Server.SignedDataMissing naming uid.
            uid = signedDataParser.getString("uid");
            if (null == uid || 0 == uid.length()) {
                throw new SOAPCallException("Server.SignedDataMissing", new String[]{"uid"});
            }

            challenge = signedDataParser.getString("challenge");
            if(null == challenge) {
                // First round: no login occurs, and the reply carries only the challenge made for
                // this uid and time range.
                return generateSignedDataChallengeResponse(uid, timeRange);
            }

            // Second round: the challenge must verify against the same uid, or the call fails with
            // Server.SignedDataChallengeRejected.
            if (!ChallengeManager.verifyChallengeResponse(challenge, uid)) {
                throw new SOAPCallException("Server.SignedDataChallengeRejected");
            }

            // This check comes after the challenge steps, so a first-round request still receives
            // a challenge when signed-data login is switched off.
            if (!config.isSignedDataAuthEnabled()) {
                throw new SOAPCallException("Server.SignedDataAuthDisabled");
            }

            try {
                clientip = signedDataParser.getString("clientip");
                xforwardclientip = signedDataParser.getString("xforwardclientip");
                gatewayFeatures = signedDataParser.getString("gateway-features");

                // When UID attributes are configured, uid is parsed as an LDAP name and replaced
                // by the value of an RDN whose type matches one of them, ignoring case. With none
                // configured, uid is used as sent.
                String[] signedDataUidAttributes = config.getSignedDataAuthUIDAttributes();

                if(null != signedDataUidAttributes && signedDataUidAttributes.length > 0) {
                    LdapName ldapName = new LdapName(uid);
                    // getRdns lists RDNs from right to left, and only the inner loop breaks, so
                    // the leftmost matching RDN wins. With attributes [uid, cn],
                    // uid=user1,cn=group1 first gives group1, then user1. If nothing matches, uid
                    // keeps the full name.
                    for(Rdn rdn : ldapName.getRdns()) {
                        for(String attribName : signedDataUidAttributes) {
                            if(rdn.getType().equalsIgnoreCase(attribName)) {
                                uid = rdn.getValue().toString();
                                break;
                            }
                        }
                    }
                }

            } catch (InvalidNameException e) {
                // Reached only when UID attributes are configured: a uid that is not a valid LDAP
                // name becomes Server.SignedDataInvalid.
                throw new SOAPCallException(e.getMessage(), "Server.SignedDataInvalid");
            }

        } catch (SignedDataException e) {
            throw new SOAPCallException(e.getMessage(), "Server.SignedDataInvalid");
        }

        // Both flags are set on soapInfo before the login, and authenticateExtWork passes soapInfo
        // into the login context.
        soapInfo.setAllowThirdPartyLogin(true);

        // flag that signed data has been received and verified
        soapInfo.setSignedDataVerified(true);

        // authenticateExtWork copies the reply's values into this map, so the new session cookie
        // can be read back without parsing the XML.
        Map<String, String> attribs = new HashMap<>();

        String authenticateExtResponse = authenticateExtWork(soapInfo,
                uid, "", clientId, preferredLanguage, new Item[0], new Item[0], attribs);

        // The cookie has the form session-cookie:view-id, as built in
        // generateAuthenticateResponse.
        String scottasessioncookie = attribs.get("scottasessioncookie");
        
        // parse out session and view ids
        SessionIdentifier sid = new SessionIdentifier(scottasessioncookie, true);
        // The signed-data addresses are applied only now, because the session they belong to
        // exists only once the login has finished.
        WebtopSessionObject wtso = getWebtopSessionObject(model, sid);

        // update the session to set attributes obtained from the signed data
        if(null != clientip) {
            wtso.setClientIP(clientip);
        }
        if(null != xforwardclientip) {
            wtso.setXForwardClientIP(xforwardclientip);
        }
        if(null != gatewayFeatures) {
            // Gateway features go on the new view; if that view cannot be found they are dropped.
            ClientSessionObject clientSession = wtso.getClientSessionObject(sid.getViewId());
            if(null != clientSession) {
                clientSession.setConnectionAttribute("gateway-features", gatewayFeatures);
            }
        }

        return(authenticateExtResponse);
    }

    /**
     * Authenticates the given user on behalf of a super user
     * 
     * @param hasSkid whether the caller presented a skid
     * @param soapInfo connection information of the caller
     * @param userName user to authenticate as
     * @param clientId client id for the new session
     * @param preferredLanguage preferred language of the client
     * @return xml-formatted authentication response
     * @throws SOAPCallException
     * @throws NamingException
     * @throws ConfigException
     * @throws NetworkServiceException
     * @throws UnsupportedEncodingException 
     */
    public String setSessionIdentity(boolean hasSkid,  
            WebservicesConnectionInfo soapInfo,
            String userName, String clientId, String preferredLanguage) throws SOAPCallException,
            NetworkServiceException, NamingException, ConfigException, UnsupportedEncodingException {

        // Logs in as userName on behalf of the caller. The call needs both a skid and a super user
        // on the connection. The login then runs with an empty password and third-party login
        // allowed.
        if(!hasSkid) {
            throw new SOAPCallException("Server.NoSkid");
        }

        if (null == soapInfo.getSuperUser()) {
            throw new SOAPCallException("Client.PermissionDenied");
        }

        soapInfo.setAllowThirdPartyLogin(true);

        return(
                authenticateExt(soapInfo, userName, 
                        "", clientId, preferredLanguage, new Item[0], new Item[0])
        );
    }

    // this action will be called by a WebService client to obtain information
    // about a Lorranix session
    public String refreshClientInfo(WebservicesConnectionInfo soapInfo,
            String messageId) throws SOAPCallException {
        // Asks the client for every capability by sending the single request all.
        return (refreshClientInfoEx(soapInfo, messageId, new String[] { "all" }));
    }

    // this action will be called by a WebService client to obtain information
    // about a Lorranix
    // session
    public String refreshClientInfoEx(WebservicesConnectionInfo soapInfo,
            String messageId, String[] capabilityRequests)
            throws SOAPCallException {
        checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        ClientSessionObject clientSession = validateClientSessionObject(model,
                sessionIdentifier);
        String sessionId = sessionIdentifier.getSessionId();
        SOAPCommandsLogPolicy.POLICY.refreshClientInfo(sessionId);
        // The time is taken before the request is sent and handed to waitForUpdatedAttributes as
        // the reference point for the wait.
        long now = System.currentTimeMillis();
        SOAPSender soapData = clientSession.requestClientAttributes(capabilityRequests);
        // A failed write to the client is logged against refreshClientInfo and reported as
        // Server.NoWrite, without waiting.
        if (clientSession.sendSoapRequest(soapData) == false) {
            SOAPCommandsLogPolicy.POLICY
                    .writeToServerOutpostFailed(sessionId, "refreshClientInfo");
            throw new SOAPCallException("Server.NoWrite");
        }
        clientSession.waitForUpdatedAttributes(sessionId, now);
        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        // firstEntry false means no webtopsession wrapper is opened, so the filtered client
        // attributes sit directly inside the response.
        addAttributes(xml, clientSession.getFilteredClientAttributes(), null,
                false);
        xml.endResponse();
        return (xml.toString());

    }

    /**
     * Same as setTCCConfigurationOverrides with no overrides.
     */
    public String setTCCConfiguration(WebservicesConnectionInfo soapInfo,
            String messageId, String userAgent, String tccBase,
            String tccVersion, String helperType) throws SOAPCallException {
        return setTCCConfigurationOverrides(soapInfo, messageId, userAgent, tccBase, tccVersion, helperType, new Item[0]);
    }

    // this action will be called by a WebService client in order to set TCC
    // configuration
    // information such as location, version and the helper type
    // the last parameter is a list of overrides of any TCC attributes that are
    // set for
    // the application server on which the client is logging into, the
    // TCC_OVERRIDES field
    // represents all the fields that can be overridden
    public String setTCCConfigurationOverrides(
            WebservicesConnectionInfo soapInfo, String messageId,
            String userAgent, String tccBase, String tccVersion,
            String helperType, Item[] tccAttribOverrides)
            throws SOAPCallException {
        // Records how the client's TCC is fetched and started. startTCC later reads the base URL
        // and version saved on soapInfo, so this call comes first on the same connection.
        checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        ClientSessionObject clientSession = validateClientSessionObject(model,
                sessionIdentifier);
        String sessionId = sessionIdentifier.getSessionId();
        SOAPCommandsLogPolicy.POLICY.setTCCConfig(sessionId);
        // Earlier TCC attributes are cleared so values from a previous call cannot mix with this
        // one.
        clientSession.clearTCCAttributes();
        clientSession.setTCCAttribute("useragent", userAgent);
        if (helperType != null) {
            clientSession.setTCCAttribute("tcchelpertype", helperType);
            // A standalone helper, matched ignoring case, turns off sending the launch request
            // over the client connection.
            if (helperType.equalsIgnoreCase("standalone")) {
                clientSession.getClientConnection().setSendRequestLaunch(false);
            }
        }
        clientSession.setTCCAttribute("baseurl", tccBase);

        // store URL and version
        soapInfo.setTccBaseURL(tccBase);
        soapInfo.setTccVersion(tccVersion);

        // retrieve the TCC overrides provided by the web application server
        if (tccAttribOverrides != null) {
            // An override is kept only if its lowercased key is in TCC_OVERRIDES and its value is
            // non-null. It is stored under the key as sent; e.g. Port matches port and is stored
            // as Port. Unknown keys are ignored without error.
            for (int i = 0; i < tccAttribOverrides.length; i++) {
                String key = tccAttribOverrides[i].getKey();
                String lowerKey = key.toLowerCase();

                for (int j = 0; j < TCC_OVERRIDES.length; j++) {
                    if (TCC_OVERRIDES[j].equals(lowerKey)) {
                        if (tccAttribOverrides[i].getValue() != null) {
                            clientSession.setTCCAttribute(key, tccAttribOverrides[i]
                                    .getValue().toString());
                        }
                        break;
                    }
                }
            }
        }
        // This reply uses the connection's response type, whereas most replies in this class use
        // the default.
        WebservicesReply xml = new WebservicesReply(soapInfo.getResponseType());
        xml.startResponse();
        xml.endResponse();
        return (xml.toString());
    }

    // this action will be called by a WebService client to start the TCC
    public String startTCC(WebservicesConnectionInfo soapInfo,
            String messageId, String className, String methodName,
            String methodParams) throws SOAPCallException,
            NetworkServiceException {
        // Builds the code fragment that starts the TCC, from the load-page method details and the
        // TCC settings saved by setTCCConfigurationOverrides.
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        ClientSessionObject clientSession = validateClientSessionObject(model,
                sessionIdentifier);
        String sessionId = sessionIdentifier.getSessionId();
        SOAPCommandsLogPolicy.POLICY.startTCC(sessionId);
        clientSession.setLoadPageAttributes(methodName, methodParams,
                className);
        String userAgent = clientSession
                .getTCCAttribute("useragent");
        // Both values were stored on soapInfo by setTCCConfigurationOverrides and are null if that
        // call never happened on this connection.
        String tccBase = soapInfo.getTccBaseURL();
        String tccVersion = soapInfo.getTccVersion();

        // generate connection data in the context of this session
        generateClientConnectionData(soapInfo, sessionId, clientSession, config);

        // When a gateway is in use and the view has no gateway features yet, the connection's
        // features fill the gap. Values already on the view are never replaced.
        if (clientSession.isGatewayInUse() && clientSession.getConnectionAttribute("gateway-features") == null &&
                soapInfo.getGatewayFeatures() != null) {
            clientSession.setConnectionAttribute("gateway-features", soapInfo.getGatewayFeatures());
        }

        // generate TCC invocation code and return it to the client
        WebservicesReply xml = new WebservicesReply(soapInfo.getResponseType());
        xml.startResponse();
        TCC tcc = new TCC(clientSession, xml, true, config);
        // A gateway token digest is registered for this session under the SOAP type and passed
        // into the start code.
        String digest = GatewayTokenDigestCache.generateMapping(sessionId, "SOAP");
        String startCode = tcc.startTCC(userAgent, tccBase, tccVersion, className, digest);
        // The fragment is written as a CDATA section, so its markup travels unchanged inside the
        // reply.
        xml.cdataElement("codefragment", startCode);
        xml.endResponse();
        return (xml.toString());

    }
    
    /**
     * Issues a one-time token mapped to sessionCookie. The caller must have a valid view. The
     * cookie stored is the one supplied, and getSessionCookie later returns it for the token.
     */
    public String getSessionToken(WebservicesConnectionInfo soapInfo, String sessionCookie)
            throws SOAPCallException {

        checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        validateClientSessionObject(model, sessionIdentifier);

        // Holds the caller's session id and is used only for the log entry.
        String messageId = sessionIdentifier.getSessionId();
        SOAPCommandsLogPolicy.POLICY.getSessionToken(messageId);

        String sessionToken = m_tokenStore.addMapping(sessionCookie);

        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        xml.element("sessiontoken", sessionToken);
        xml.endResponse();
        return (xml.toString());
    }

    /**
     * Returns the cookie mapped to token without resolving a view. The store is the static one
     * shared with getSessionToken and getSessionTokenForLaunch.
     */
    public String getSessionCookie(WebservicesConnectionInfo soapInfo, String token)
            throws SOAPCallException {
        checkSkidStatus(soapInfo);
        SOAPCommandsLogPolicy.POLICY.getSessionCookie(token);
        String sessionCookie = m_tokenStore.getMapping(token);
        WebservicesReply xml = new WebservicesReply(soapInfo.getResponseType());
        xml.startResponse();
        xml.element("scottasessioncookie", sessionCookie);
        xml.endResponse();
        return (xml.toString());
    }

    /**
     * Password login without extra authentication attributes or login features.
     */
    public String authenticate(WebservicesConnectionInfo soapInfo,
            String username, String password,
            String clientId, String preferredLanguage)
            throws SOAPCallException, NamingException, ConfigException,
            NetworkServiceException, UnsupportedEncodingException {
        return (authenticateExt(soapInfo, username, password,
                clientId, preferredLanguage, new Item[0], new Item[0]));
    }

    // this action will be called by a WebService client perform authentication
    // extended version, does not need to be forwarded because it is performed
    // on the incoming machine,
    // also this action is performed outside any web session
    public String authenticateExt(WebservicesConnectionInfo soapInfo,
            String username, String password,
            String clientId, String preferredLanguage, Item[] authAttrs,
            Item[] loginFeatures) throws SOAPCallException, NamingException,
            ConfigException, NetworkServiceException,
            UnsupportedEncodingException {
        // The attribute map passed here is discarded; only authenticateWithSignedData reads it
        // back.
        return (authenticateExtWork(soapInfo, username, password,
                clientId, preferredLanguage, authAttrs, loginFeatures,
                new HashMap<String, String>()));
    }

    /**
     * Runs a login and turns it into a webtop session view. It builds a login context on a copy of
     * the initial context, runs the login bean, and maps any error code to a fault. Then it
     * creates the view, registers it for expiry and builds the reply, copying the reply's values
     * into loginAttrs.
     */
    private String authenticateExtWork(WebservicesConnectionInfo soapInfo,
            String username, String password,
            String clientId, String preferredLanguage, Item[] authAttrs,
            Item[] loginFeatures, Map<String, String> loginAttrs) throws SOAPCallException, NamingException,
            ConfigException, NetworkServiceException,
            UnsupportedEncodingException {
        DirContext tadpoleDir = null;
        IServerPolicy config = checkSkidStatus(soapInfo);
        SOAPCommandsLogPolicy.POLICY.authenticate(username);
        // Refuses new logins with Server.ServerDisabled when the policy says new connections are
        // disabled.
        serverDisabled(config);
        // Looking up the empty name returns a new instance of the initial context, so the auth
        // agent added next does not change the environment of the shared initialTFNContext.
        tadpoleDir = (DirContext) initialTFNContext.lookup("");
        tadpoleDir.addToEnvironment("java.naming.auth.agent",
                new DelegatingAuthAgent(AnonymousAuthAgent.ANONYMOUS_AGENT));
        // Authentication items are flattened to alternating key/value strings, and login features
        // become an ASAD feature list.
        String[] authAttributes = convertToStringArray(authAttrs);
        AsadFeatureList features = convertToFeatureList(loginFeatures);
        // A client id with a recorded mapping is swapped for the mapped id, and the mapping is
        // used up.
        String idClientId = mapClientId(clientId);
        LoginCtx ctx = ClientSessionObject.createLoginCtx(tadpoleDir,
                username, password, idClientId, soapInfo, authAttributes,
                features, soapInfo.getEnvelopeConnectOwner(), config);
        ctx.setClientLocale(preferredLanguage);

        // Exceptions from the login bean are discarded; success or failure is read only from the
        // context's error code in checkErrorCode.
        try {
            getLoginBean().login(ctx, config);
        } catch (Exception e) {
        }

        // Faults from a failed login carry the client's preferred language.
        try {
            checkErrorCode(ctx);
        } catch (SOAPCallException e) {
            e.setLocale(preferredLanguage);
            throw e;
        }
        // The login context's session id is used both to find the new webtop session and as the id
        // of its first view.
        String viewId = ctx.getSessionId();
        SessionIdentifier parentId = new SessionIdentifier(null, viewId, null);
        WebtopSessionObject wtso = getWebtopSessionObject(model, parentId);
        GlobalSessionObject globalSession = wtso.getGlobalSessionObject();
        ClientSessionObject clientSession = globalSession
                .createView(viewId);
        // The view is marked logged in and linked to its login context, which also becomes its
        // death listener. The auth agent is then read from the user context's environment.
        clientSession.setLoginCompleted(true);
        ctx.setLoginCompleted();
        clientSession.setLoginCtx(ctx);
        clientSession.setWebtopSessionDeathListener(ctx);
        clientSession.setAuthAgent((IAuthAgent) ctx.getUserContext().getEnvironment()
                .get("java.naming.auth.agent"));
        // A user counts as administrator when getAdminRoles returns a non-empty string. The flag
        // goes to the expirer along with the session.
        boolean isAdmin = getAdminRoles(
                clientSession.getValidUserContext(viewId)).equals("") ? false
                : true;
        SoapWebtopSessionExpirer.getExpirer().addSession(viewId, wtso, soapInfo,
                config, isAdmin);
        clientSession.setApplicationAttribute("preferredlanguage",
                preferredLanguage, null);
        // The ids differ only when mapClientId found a mapping; in that case the new view is
        // attached to the view that the original client id names.
        if (!idClientId.equals(clientId)) {
            assignParentView(clientSession, clientId);
        }
        // Adds a service launch entry for the session's user, with the policy's device-mapping
        // setting.
        addServiceLaunchEntry(config, wtso.getLorranixUser(), globalSession);
        return (generateAuthenticateResponse(wtso, ctx.getLoginRespFeatureList(),
                clientSession.getViewId(), config, loginAttrs, soapInfo));
    }

    // this action will be called by a WebService client to create a new view
    // in an existing session, so this will operate outside a particular session
    public String createView(WebservicesConnectionInfo soapInfo,
            String messageId, boolean join) throws SOAPCallException,
            NamingException {
        // Adds a view to an existing session. messageId carries the parent's session cookie, which
        // is parsed to find the parent view. The new view shares the parent's login context and
        // preferred language.
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = new SessionIdentifier(messageId,
                true);
        WebtopSessionObject wtso = getWebtopSessionObject(model,
                sessionIdentifier);
        ClientSessionObject parentClientSession = wtso
                .getClientSessionObject(sessionIdentifier.getViewId());
        // The session-id part of the parsed cookie is the id given to the new view.
        String viewId = sessionIdentifier.getSessionId();
        GlobalSessionObject globalSessionObject = wtso
                .getGlobalSessionObject();
        ClientSessionObject clientSession = globalSessionObject
                .createView(viewId);
        LoginCtx loginCtx = parentClientSession.getLoginCtx();
        clientSession.setLoginCompleted(true);
        clientSession.setLoginCtx(loginCtx);
        clientSession.setWebtopSessionDeathListener(loginCtx);
        clientSession.setApplicationAttribute(
                "preferredlanguage",
                parentClientSession
                        .getApplicationAttribute("preferredlanguage"), null);
        // With join, the new view becomes a dependant of the parent view and records that view as
        // its parent.
        if (join) {
            parentClientSession.addDependantView(clientSession);
            clientSession.setParent(parentClientSession);
        }
        // The reply lists the session's other views with their connection state, using a throwaway
        // attribute map.
        return (generateAuthenticateResponse(wtso,
                loginCtx.getLoginRespFeatureList(), clientSession.getViewId(),
                config, new HashMap<String, String>(), soapInfo));
    }

    // this action will be called by the web application server to 
    // associate a TCC thread
    public String associateTCC(WebservicesConnectionInfo soapInfo,
            String messageId, String viewId) throws SOAPCallException {
        // Attaches the client connection and the TCC data of the view named viewId to the caller's
        // view.
        checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        WebtopSessionObject wtso = getWebtopSessionObject(model,
                sessionIdentifier);
        ClientSessionObject clientSession = wtso
                .getClientSessionObject(sessionIdentifier.getViewId());
        String sessionId = sessionIdentifier.getSessionId();
        SOAPCommandsLogPolicy.POLICY.associateTCC(sessionId);
        try {
            GlobalSessionObject globalSessionObject = wtso
                    .getGlobalSessionObject();
            ClientSessionObject thisView = globalSessionObject
                    .getClientSessionObject(viewId);
            // The connection moves first, then the TCC data. A SOAPCallException from either step
            // is discarded, and the call still returns an empty reply.
            clientSession.associateClient(thisView.getClientConnection());
            clientSession.transferTCCData(thisView);
        } catch (SOAPCallException e) {
        }
        WebservicesReply xml = new WebservicesReply(soapInfo.getResponseType());
        xml.startResponse();
        xml.endResponse();
        return (xml.toString());
    }

    // this action will be called by an Lorranix internal client operating at
    // the
    // administrator level to end multiple sessions
    public String adminEndSessions(WebservicesConnectionInfo soapInfo,
            String messageId, String[] sessions, boolean force)
            throws SOAPCallException, NamingException, ConfigException {
        // Ends each listed session in turn and collects those that failed; a failure does not stop
        // the remaining sessions.
        List failures = new ArrayList();
        for (int i = 0; i < sessions.length; i++) {
            try {
                adminEndSession(soapInfo, messageId, sessions[i], force);
            } catch (NamingException e) {
                failures.add(sessions[i]);
            } catch (SOAPCallException e) {
                // A NamingException always counts as a failure; a SOAPCallException is judged by
                // its fault code.
                if (!"Client.DoesNotExist".equals(e.getType())
                        && !"Server.ForwardFailed".equals(e.getType())) {
                    failures.add(sessions[i]);
                }
            }
        }
        // Every session ended, or failed only with Client.DoesNotExist or Server.ForwardFailed:
        // the reply is empty.
        if (failures.size() == 0) {
            WebservicesReply xml = new WebservicesReply();
            xml.startResponse();
            xml.endResponse();
            return (xml.toString());
        }
        // Failures travel in the fault detail. E.g. sessions [a, b, c], where b throws a
        // NamingException and c is not found, yield a Client.DoesNotExist fault listing only b.
        WebservicesReply xml = new WebservicesReply();
        xml.startElement("objectnames");
        for (int i = 0; i < failures.size(); i++) {
            xml.element("objectname", failures.get(i));
        }
        xml.endElement("objectnames");
        throw new SOAPCallException(xml.toString(), "Client.DoesNotExist");
    }

    // this action will be called by an Lorranix internal client operating at
    // the
    // administrator level
    public String adminEndSession(WebservicesConnectionInfo soapInfo,
            String messageId, String sessionId, boolean force)
            throws SOAPCallException, NamingException, ConfigException {
        // A forwarded call from a peer skips the caller checks and falls back to the default
        // server policy. A direct call needs read-write permission on the session.
        boolean peer = isPeerRequest(soapInfo);
        IServerPolicy config = null;
        DirContext context = null;
        ClientSessionObject clientSession = null;
        if (!peer) {
            SessionIdentifier senderSessionId = soapInfo.getSessionIdentifier();
            clientSession = validateClientSessionObject(model,
                    senderSessionId);
            // For a direct call, messageId is replaced by the caller's own session id, which the
            // permission check, the logging and any forward then use.
            messageId = senderSessionId.getSessionId();
            config = checkPermission(clientSession, messageId, sessionId,
                    "session", "read-write");
        }
        if (config == null) {
            config = ServerPolicy.getServerPolicy();
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("webtopsession",
                "adminEndSession", sessionId, messageId);
        // The target is parsed with the second argument false, giving a session id and an optional
        // view id.
        SessionIdentifier sessionIdentifier = new SessionIdentifier(sessionId,
                false);
        String sidsSessionId = sessionIdentifier.getSessionId();
        String viewId = sessionIdentifier.getViewId();
        // The session counts as local when the model still holds it on this node.
        boolean local = model.getSession(sidsSessionId) != null;
        // it is possible that the session in question is on this node
        if (local) {
            WebtopSessionObject wtso = getWebtopSessionObject(model,
                    sessionIdentifier);

            // we need to see if a soap connection structure exists
            // it's possible the soap logout has been called
            // first in which case we may not have one
            // if it doesn't - we need to wrap up the session via an legacy
            // logout

            try {
                // A missing connection record throws inside the try, so the catch below ends the
                // session through endClassicSession.
                WebservicesConnectionInfo wci = WebservicesInfo
                        .findConnectionInfo(sessionIdentifier);
                if (wci == null) {
                    throw new SOAPCallException(
                            "Server.ObjectDoesntExist", new String[] { sessionId });
                }

                // With a view id, only that view is logged out. Without one, every view of the
                // session is logged out and the reply of the last logout is returned.
                if (viewId != null) {
                    ClientSessionObject cso = wtso
                            .getClientSessionObject(viewId);
                    return doLogout(wci, wtso, cso, sessionIdentifier, force,
                            config);
                }
                String data = null;
                // The views are copied to a list before logging them out, so the loop does not
                // depend on the live map.
                Map viewList = getClientSessionObjects(model, sessionId);
                List views = new ArrayList();

                Iterator it = viewList.values().iterator();
                while (it.hasNext()) {
                    views.add(it.next());
                }

                it = views.iterator();
                while (it.hasNext()) {
                    ClientSessionObject csoToClose = (ClientSessionObject) it.next();
                    data = doLogout(wci, wtso, csoToClose, sessionIdentifier,
                            force, config);
                }

                return (data);
            } catch (SOAPCallException e) {
                // Any SOAPCallException from the block, including a failed doLogout, falls back to
                // removing the session's directory entry directly.
                return endClassicSession(wtso, sessionId, config);
            }
        }

        // if we have got this far then it's likely that the session either
        // exists on
        // another node or no longer exists, in either case we need to purge
        // any stray
        // session information away

        if (clientSession != null) {
            // The search context is the caller's user context for direct calls, or the server's
            // initial context for peer calls.
            context = clientSession.getValidUserContext(messageId);
        } else {
            context = config.getInitialTFNContext();
        }

        String peerName = findPeerServer(context, sessionId, config);
        // A directory entry that names this node while the model no longer has the session is
        // stale, so it is purged rather than forwarded.
        if (peerName != null) {
            // we've found an entry and we've located it, let's see if
            // it's here or not
            if (config.getPeerDNSName().equals(peerName)) {
                // it's here, so we've gotta nuke it manually
                return (purgeLocalSession(context, messageId, sessionId,
                        config));
            }

            // forward the request to the node on which the session exists
            int peerPort = config.getPeerPort();
            // Parameters follow this method's signature after soapInfo, so the peer runs
            // adminEndSession itself with the same force flag.
            Object[] parms = new Object[] { messageId, sessionId,
                    Boolean.valueOf(force) };
            try {
                return ((String) ClientSessionObject.forwardRequest(peerName,
                        peerPort, "webtopsession", "adminEndSession", parms,
                        true, config));
            } catch (CommunicationException e) {
                // An unreachable peer becomes Server.ForwardFailed, which adminEndSessions does
                // not count as a failure.
                throw new SOAPCallException("Server.ForwardFailed",
                        new String[] { peerName });
            }
        }

        // no session entry was found at all
        throw new SOAPCallException("Client.DoesNotExist");
    }

    // this action will be called by an Lorranix internal client operating at
    // the
    // administrator level
    public String adminLookupSession(WebservicesConnectionInfo soapInfo,
            String messageId, String sessionId, String[] desiredAttributes)
            throws SOAPCallException, NamingException, ConfigException {
        // Reports a session's attributes to an administrator. The session is read locally when the
        // model has it, answered from the directory when only server attributes are wanted, and
        // forwarded to its node otherwise. When no entry exists the reply is empty.
        boolean peer = isPeerRequest(soapInfo);
        IServerPolicy config = null;
        ClientSessionObject clientSession = null;
        if (!peer) {
            SessionIdentifier senderSessionId = soapInfo.getSessionIdentifier();
            clientSession = validateClientSessionObject(model,
                    senderSessionId);
            messageId = senderSessionId.getSessionId();
            // Lookups need only read permission.
            config = checkPermission(clientSession, messageId, sessionId,
                    "session", "read");
        }
        if (config == null) {
            config = ServerPolicy.getServerPolicy();
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("webtopsession",
                "adminLookupSession", sessionId, messageId);
        SessionIdentifier sessionIdentifier = new SessionIdentifier(sessionId,
                false);
        String sidsSessionId = sessionIdentifier.getSessionId();
        String viewId = sessionIdentifier.getViewId();
        boolean local = model.getSession(sidsSessionId) != null;

        // it is possible that the session in question is on this node

        if (local) {
            try {
                // A view id selects that view, with application attributes shown. Without one,
                // doAdminLookup reports the session found by id, with application attributes
                // hidden.
                if (viewId != null) {
                    sessionIdentifier = new SessionIdentifier(sessionId, false);
                    ClientSessionObject cso = validateClientSessionObject(
                            model, sessionIdentifier);
                    return (doLocalLookup(cso, desiredAttributes,
                            sidsSessionId, true, config));
                }
                return (doAdminLookup(desiredAttributes, sessionId, config));
            } catch (SOAPCallException e) {
                // If the session or view cannot be resolved, only directory attributes are
                // returned, since a null view skips the view-held parts.
                return (doLocalLookup(null, desiredAttributes, sessionId, true,
                        config));
            }
        }

        // if we have got this far then it's likely that the session either
        // exists on
        // another node or no longer exists

        if (infoAvailableLocally(desiredAttributes)) {
            return (doLocalLookup(null, desiredAttributes, sessionId, true,
                    config));
        }

        // clientSession is null for peer-originated calls, so those search with the server's
        // initial context.
        String peerName = findPeerServer(clientSession != null ? clientSession
                .getValidUserContext(messageId) : config.getInitialTFNContext(), sessionId, config);
        if (peerName != null) {
            // we've found an entry and we've located it, let's see if
            // it's here or not
            if (config.getPeerDNSName().equals(peerName)) {
                // The entry names this node although the model lacks the session, so only
                // directory attributes can be given.
                return (doLocalLookup(null, desiredAttributes, sessionId,
                        true, config));
            }

            // we've gotta download the session information from the node on
            // which it exists

            int peerPort = config.getPeerPort();
            // Forwarded parameters follow this method's signature after soapInfo.
            Object[] parms = new Object[] { messageId, sessionId,
                    desiredAttributes };
            try {
                return ((String) ClientSessionObject.forwardRequest(peerName,
                        peerPort, "webtopsession", "adminLookupSession", parms,
                        true, config));
            } catch (CommunicationException e) {
                // If the owning node cannot be reached, the reply names it under notresponding and
                // still gives the directory attributes.
                return (doLookupFailover(peerName, null, desiredAttributes,
                        sessionId, config));
            }
        }

        // it is possible that if we've found no session entry at all that
        // the
        // user simply supplied an invalid session cookie.
        WebservicesReply xml = new WebservicesReply();

        // An unknown session id gives an empty reply rather than a fault.
        xml.startResponse();

        xml.endResponse();

        return (xml.toString());

    }

    // this action will be called by an Lorranix internal client operating at
    // the
    // administrator level
    public String adminSearchSession(WebservicesConnectionInfo soapInfo,
            String messageId, String searchSpec, String[] desiredAttributes)
            throws SOAPCallException, NamingException, ConfigException {
        // Runs a directory search over all session entries and writes every match in one reply,
        // with no result cap and no saved state for paging.
        IServerPolicy config = null;
        boolean peer = isPeerRequest(soapInfo);
        ClientSessionObject clientSession = null;
        if (!peer) {
            SessionIdentifier senderSessionId = soapInfo.getSessionIdentifier();
            clientSession = validateClientSessionObject(model,
                    senderSessionId);
            messageId = senderSessionId.getSessionId();
            config = checkPermission(clientSession, messageId, "", "session",
                    "read");
        }
        if (config == null) {
            config = ServerPolicy.getServerPolicy();
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("webtopsession",
                "adminSearchSession", null, messageId);
        WebservicesReply xml = new WebservicesReply();
        // Peer-originated calls get no response envelope, only the result markup.
        if (!peer) {
            xml.startResponse();
        }
        NamingEnumeration searchResults = doSearch(clientSession, messageId,
                searchSpec, desiredAttributes, config);
        // Here the CachedSearch only carries the filter and requested names into addResults;
        // nothing is stored.
        CachedSearch search = new CachedSearch(searchSpec, desiredAttributes);
        try {
            // A limit of 0 means addResults keeps going until the search is exhausted. A
            // NullPointerException inside is reported as Server.ServerBusy.
            addResults(clientSession, messageId, searchResults, xml, search,
                    0, config);
        } catch (NullPointerException e) {
            throw new SOAPCallException("Server.ServerBusy");
        }
        if (!peer) {
            xml.endResponse();
        }
        return (xml.toString());
    }

    // this action will be called by an Lorranix internal client operating at
    // the
    // administrator level, just to get a count of the sessions
    public String adminCount(WebservicesConnectionInfo soapInfo,
            String messageId, String searchSpec) throws SOAPCallException,
            NamingException {
        // Counts the session entries that match searchSpec by walking the whole enumeration,
        // without building any session details.
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model,
                sessionIdentifier);
        String sessionId = sessionIdentifier.getSessionId();
        checkPermission(cso, sessionId, "", "session", "read");
        SOAPCommandsLogPolicy.POLICY.countWebtopSessions(sessionId);
        // E.g. (cn=x) becomes (&(objectClass=scottawebtopsession)(cn=x)), so only webtop session
        // entries are counted.
        String globalSearchSpec = mergeSearchSpecs(searchSpec);
        // Count and time limits of 0 mean no limit. The search starts at the global views root in
        // the caller's user context.
        SearchControls controls = new SearchControls(
                SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
        DirContext activeDir = (DirContext) cso.getValidUserContext(sessionId)
                .lookup(config.getTFNGlobalServiceRoot("views"));
        try {
            NamingEnumeration results = activeDir.search("", globalSearchSpec,
                    controls);
            int totalCount = 0;
            while (results.hasMore()) {
                SearchResult result = (SearchResult) results.next();
                totalCount++;
            }
            WebservicesReply xml = new WebservicesReply();
            xml.startResponse();
            xml.element("total", Integer.toString(totalCount));
            xml.endResponse();
            return (xml.toString());
        } catch (NamingException e) {
            // A malformed filter becomes Client.InvalidAttribute naming the filter as given; other
            // naming errors propagate unchanged.
            if (e instanceof InvalidSearchFilterException) {
                throw new SOAPCallException("Client.InvalidAttribute",
                        new String[] { searchSpec });
            }
            throw e;
        }
    }

    /**
     * Starts a paged search. Up to timeLimit sessions are written now; if more remain, the search
     * is stored and its id returned so adminSearchNext can continue. Peers also receive forwarded
     * calls to this method from forwardSearchRequest.
     */
    public String adminSearchStart(WebservicesConnectionInfo soapInfo,
            String messageId, String searchSpec, String[] desiredAttributes,
            int timeLimit, String searchId) throws NamingException,
            SOAPCallException, ConfigException {

        boolean remote = isPeerRequest(soapInfo);
        ClientSessionObject cso = null;
        IServerPolicy config = null;
        if (!remote) {
            SessionIdentifier sid = soapInfo.getSessionIdentifier();
            cso = validateClientSessionObject(model, sid);
            messageId = sid.getSessionId();
            config = checkPermission(cso, messageId, "", "session", "read");
        }
        if (config == null) {
            config = ServerPolicy.getServerPolicy();
        }

        NamingEnumeration results = null;
        try {
            WebservicesReply xml = new WebservicesReply();
            if (!remote) {
                xml.startResponse();
            }
            String currentId = null;
            results = doSearch(cso, messageId, searchSpec,
                    desiredAttributes, config);
            // The search object is created before any results are written, so it can be stored if
            // results remain.
            CachedSearch search = new CachedSearch(searchSpec, desiredAttributes);
            List viewsProcessed = null;
            try {
                // timeLimit caps the number of sessions added, not elapsed time; 0 or less means
                // no cap. closeTag false keeps the response open so the searchId element can
                // follow.
                viewsProcessed = addResults(cso, messageId, results, xml,
                        search, timeLimit, config, false);
            } catch (NullPointerException e) {
                throw new SOAPCallException("Server.ServerBusy");
            }
            // there were more results - but no more time
            // so we need to save the search for later
            if (results.hasMore()) {
                // Leftover results mean the cap was reached. The search and the keys already
                // written are saved under the WS type for later pages.
                currentId = SearchStore.getStore().addSearch(cso, search,
                        "WS", new HashMap(), viewsProcessed);
            }
            if (!remote) {
                // An empty searchId tells the caller the search is complete.
                xml.element("searchId", (currentId == null ? ""
                        : currentId));
            } else {
                // A peer-originated call gets compact output and no searchId element.
                xml.setPrettyPrint(false);
            }
            xml.endResponse();
            return (xml.toString());
        } catch (NamingException e) {
            if (e instanceof InvalidSearchFilterException) {
                throw new SOAPCallException("Client.InvalidAttribute",
                        new String[] { searchSpec });
            }
            throw e;
        } catch (CSHException e) {
            throw new SOAPCallException(e.getMessage());
        } finally {
            // The enumeration is closed on every path, and a close failure is ignored so it cannot
            // replace the real result or exception.
            if (results != null) {
                try {
                    results.close();
                } catch (NamingException e) {
                    // ignore close failure
                }
            }
        }
    }

    public String adminSearchNext(WebservicesConnectionInfo soapInfo,
            String messageId, String searchId, int timeLimit)
            throws NamingException, SOAPCallException, ConfigException {
        // Continues a stored search. The filter runs again from the start, and addResults skips
        // sessions whose keys were written in earlier pages.
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sid = soapInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sid);
        messageId = sid.getSessionId();
        checkPermission(cso, messageId, "", "session", "read");
        // Searches are kept under the WS type, the same type that adminSearchStart and
        // adminSearchEnd use.
        CachedSearch search = SearchStore.getStore().getSearch(searchId,
                "WS");
        // An unknown or already ended search id is reported as a NamingException, not as a SOAP
        // fault.
        if (search == null) {
            throw new NamingException("Search id '" + searchId + "' invalid");
        }
        NamingEnumeration results = null;
        try {
            WebservicesReply xml = new WebservicesReply();
            xml.startResponse();
            results = doSearch(cso, messageId, search
                    .getSearchSpec(), search.getDesiredAttributes(), config);
            List viewsProcessed = null;
            try {
                viewsProcessed = addResults(cso, messageId, results, xml,
                        search, timeLimit, config);
            } catch (NullPointerException e) {
                throw new SOAPCallException("Server.ServerBusy");
            }
            // With results still left, the keys of this page are added to the stored search.
            // Otherwise the search is ended and an empty searchId is returned.
            if (results.hasMore()) {
                search.addProcessedKeys(viewsProcessed);
            } else {
                SearchStore.getStore().endSearch(searchId, "WS");
                searchId = null;
            }
            xml.element("searchId", (searchId == null ? "" : searchId));
            xml.endResponse();
            return (xml.toString());
        } catch (NamingException e) {
            if (e instanceof InvalidSearchFilterException) {
                // The fault names the stored filter, since this call receives no filter of its
                // own.
                throw new SOAPCallException("Client.InvalidAttribute",
                        new String[] { search.getSearchSpec() });
            }
            throw e;
        } catch (CSHException e) {
            throw new SOAPCallException(e.getMessage());
        } finally {
            if (results != null) {
                try {
                    results.close();
                } catch (NamingException e) {
                    // ignore close failure
                }
            }
        }
    }

    public String adminSearchEnd(WebservicesConnectionInfo soapInfo,
            String messageId, String searchId) throws NamingException,
            SOAPCallException {
        // Discards a stored search. Like the other search calls, it needs read permission.
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sid = soapInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sid);
        String sessionId = sid.getSessionId();
        checkPermission(cso, sessionId, "", "session", "read");
        try {
            WebservicesReply xml = new WebservicesReply();
            xml.startResponse();
            // A CSHException from the store is reported as a SOAP fault carrying its message.
            SearchStore.getStore().endSearch(searchId, "WS");
            xml.endResponse();
            return (xml.toString());
        } catch (CSHException e) {
            throw new SOAPCallException(e.getMessage());
        }
    }

    // internal private methods
    private String doLogout(WebservicesConnectionInfo wci,
            WebtopSessionObject wtso, ClientSessionObject csoToClose,
            SessionIdentifier sessionIdentifier, boolean force,
            IServerPolicy config) throws SOAPCallException, ConfigException,
            NamingException {

        // Ends one view and, when that closes everything, logs the user out. Each path that
        // returns gives the same empty reply built here; the error code decides whether the call
        // fails instead. -1 is only the starting value.
        int ecode = -1;
        String name = null;
        WebservicesReply xml = new WebservicesReply(wci.getResponseType());
        xml.startResponse();
        xml.endResponse();

        // Waits up to 20 seconds for the session's grabbing run before closing anything.
        waitForGrabbingRun(wtso);
        // endView reports whether everything closed. When it did not, the sessions the view owns
        // are suspended, failures are ignored, and no logout happens.
        boolean allClosed = csoToClose.endView(sessionIdentifier);
        if (!allClosed) {
            // this means that the view has been closed
            // we need to write the die thing to the application server
            // just in case the image needs resuming or other things need
            // to be
            // calculated - i.e. the SOAP view was told to close once those
            // things were done
            try {
                csoToClose.suspendAllOwnedSessions(sessionIdentifier
                        .getSessionId(), config);
            } catch (Exception e) {
            }
            return (xml.toString());
        }
        // Force runs the logout bean with a logout context built from the view's user context;
        // otherwise the view disconnects itself.
        if (force) {
            name = csoToClose.getValidUsername(sessionIdentifier
                    .getSessionId());
            String sessionId = sessionIdentifier.getSessionId();
            LogoutCtx ctx = new LogoutCtx(csoToClose.getValidUserContext(sessionId), 
                    false /* no servers disconnecting */, name, wci);
            getLogoutBean().logout(ctx, config);
            ecode = ctx.getErrorcode();
        } else {
            ecode = csoToClose.disconnect(sessionIdentifier.getSessionId(),
                    config);
        }

        // Only an error code of 16 from either path counts as a failed logout. It is logged with
        // the user name, which is null on the disconnect path, and reported as
        // Server.LogoutFailed.
        if (ecode == 16) {
            LogEvent evt = SOAPCommandsLogPolicy.POLICY.logoutFailedEvent();
            if (evt.test()) {
                evt.log(SOAPCommandsLogPolicy.POLICY.logoutFailedMessage(sessionIdentifier
                        .getSessionId(), name));
            }
            throw new SOAPCallException("Server.LogoutFailed");
        }
        // After a successful logout, the master connection record for the session is removed.
        SOAPMasterConnectionInfo.getInstance().removeSessionEntry(
                sessionIdentifier.getSessionId());
        if (csoToClose.getLoginCompleted()) {
            // this can be used for the auditing.
            // we need to check the state here so we can stop zombie's
            // uncleaned up
            if (!csoToClose.getLoginCtx().getRegisteredDeathListener()) {
                // The death event is raised here only when the login context reports no registered
                // death listener.
                csoToClose
                        .webtopSessionDied(new WebtopSessionDeathEvent(
                                model, wtso.getWebtopState()));
            }
        }
        return (xml.toString());
    }

    private void waitForGrabbingRun(WebtopSessionObject wtso) {
        // Wait 20 seconds (5 times' 4 seconds) for grabbingrun
        // to be completed
        boolean grabbingRun = wtso.getGrabbingRun();
        // Counts sleeps. Starting at 5, each 4000 ms sleep that still finds the flag false takes
        // one off, so the method returns after at most five sleeps (20 s), or as soon as the flag
        // is true.
        int waitTime = 5;
        while (!grabbingRun) {
            if (waitTime > 0) {
                try {
                    // An interrupt or other exception from sleep is swallowed, and the loop goes
                    // on counting.
                    Thread.sleep(4000);
                } catch (Exception e) {
                }
                grabbingRun = wtso.getGrabbingRun();
                if (!grabbingRun) {
                    waitTime--;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Writes login response features under logincontext, one element per feature, with spaces in
     * the name turned to underscores; e.g. display name becomes display_name. A null list gives an
     * empty logincontext.
     */
    private void addFeatureList(WebservicesReply xml,
            AsadFeatureList loginFeatures) throws SOAPCallException {
        xml.startElement("logincontext");
        if (loginFeatures != null) {
            AsadList features = loginFeatures.items();
            Enumeration featureList = features.enumerator();
            while (featureList.hasMoreElements()) {
                AsadFeature currentFeature = (AsadFeature) featureList
                        .nextElement();
                xml.element(currentFeature.name().toString().replace(' ',
                        '_'), currentFeature.data().toUTF8String());
            }
        }
        xml.endElement("logincontext");
    }

    /**
     * Binds the server outpost connection that arrived unsolicited under loginResponse to this
     * view, provided the same user opened it. It then pushes session data over the connection and
     * asks for capabilities.
     */
    private void mapServerOutpostToSession(String loginResponse,
            ClientSessionObject clientSession, String sessionId,
            SOAPConnectionInfo wsci, IServerPolicy config)
            throws SOAPCallException {
        ServerOutpostConnection soConnect = null;
        SOAPMasterConnectionInfo master = wsci.getMaster();
        soConnect = master.getUnsolicitedConnection(loginResponse);
        // No pending connection under that response is not an error; the view is left unbound.
        if (soConnect == null) {
            return;
        }
        String username = soConnect.getUsername();
        String suppliedUsername = clientSession.getValidUsername(sessionId);
        // A connection opened under a different user name ends the view's connection, is kicked
        // off the outpost side, and the call fails with Server.IncorrectCredentials.
        if (!suppliedUsername.equals(username)) {
            clientSession.disconnect(sessionId, config);
            tidyServerOutpostConnection(loginResponse, clientSession,
                    sessionId, master, wsci);
            throw new SOAPCallException("Server.IncorrectCredentials");
        }
        // The view takes over the outpost's connection and helper port before anything is sent
        // over it.
        clientSession.setSOConnection(soConnect.getConnection());
        clientSession.setTCCHelperPort(soConnect.getPort());
        // Capabilities supplied with the connection become the client attributes at once.
        // tcchaveprofile is turned into the view's have-profile flag and removed from the
        // attributes.
        String[] capabilities = soConnect.getCapabilities();
        if (capabilities != null) {
            clientSession.setClientAttributes(capabilities);
            clientSession.setClientAttributesAvail(true);
            clientSession.setTccClientId();
            String tccHaveProfile = clientSession
                    .getClientAttribute("tcchaveprofile");
            if (tccHaveProfile != null) {
                clientSession.setHaveProfile(Boolean
                        .parseBoolean(tccHaveProfile));
                clientSession
                        .removeClientAttribute("tcchaveprofile");
            }
        }
        String[] devices = soConnect.getDevices();
        if (devices != null) {
            clientSession.setDevices(devices);
        }
        // Removing the pending entry returns the connection's local address, which becomes the
        // view's client ip when present.
        String localAddress = master.removeUnsolicitedConnection(loginResponse,
                sessionId);
        if (localAddress != null) {
            clientSession.setConnectionAttribute("connectionclientip",
                    localAddress);
            wsci.setRemoteAddress(localAddress);
        }
        // The connection cookie, user info, auth token and profiles, client data, event data and
        // keep-alive are then sent in this order over the newly bound connection.
        clientSession.sendConnectionCookie(
                clientSession.getConnectionCookie(), sessionId, config);
        clientSession.sendUserInfo(sessionId, config, initialTFNContext);
        clientSession.sendAuthTokenAndProfiles(sessionId, config, initialTFNContext);
        clientSession.updateWSOClientData(wsci.getClientIp(), wsci
                .determineActualConnectionType(), sessionId);
        clientSession.forwardEventData(sessionId);
        clientSession.sendKeepAlive(sessionId, config);
        clientSession.removeLoadPageAttributes();
        TccChangeHandler.connectionAdded(sessionId, clientSession);

        // now we need to perform a capability request
        SOAPSender request = clientSession
                .requestClientAttributes(ServerOutpost
                        .getRequiredCapabilities(config));
        // A failed capability request is only logged; the binding stays in place.
        if (!clientSession.sendSoapRequest(request)) {
            SOAPCommandsLogPolicy.POLICY.writeToServerOutpostFailed(sessionId,
                    "clientCapabilities");
        }
    }

    private void tidyServerOutpostConnection(String loginResponse,
            ClientSessionObject clientSession, String sessionId,
            SOAPMasterConnectionInfo master, WebservicesConnectionInfo wsci) {
        // we've got an entry - but we're gonna have to kick it off
        // the server outpost side.

        ServerOutpostConnection soConnect = null;
        // The pending connection is fetched again and, if it is still there, removed from the
        // master's pending list before the logout request is sent.
        soConnect = master.getUnsolicitedConnection(loginResponse);
        if (soConnect == null) {
            return;
        }
        master.removeUnsolicitedConnection(loginResponse, sessionId);

        // create SO request
        SOAPSender sender = new SOAPSender(false);
        // A logout request addressed to the outpost's SO processor, carrying the view's
        // transaction id.
        sender.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
        sender.setProcessorName("SO");
        sender.setMessageId(clientSession.getTransactionId());
        sender.setFunctionName("logout");
        try {
            SOAPResponseMessage logout = new SOAPResponseMessage(sender);
            // An IOException while submitting is ignored; the caller goes on to throw its own
            // fault.
            soConnect.getConnection().submit(logout);
            // When a PVC listener is set, it receives the uncompressed request bytes along with
            // the client address as ip:port.
            if (listener != null) {
                TvPacket packet = new TvPacket(sender.toUncompressedByteArray());
                String address = wsci.getClientIp() + ":"
                        + wsci.getRemotePort();
                listener.receivedFromServer(packet, address);
            }
        } catch (IOException e) {
        }

    }

    /**
     * Flattens items to alternating keys and values; e.g. [(a, 1), (b, 2)] gives [a, 1, b, 2]. A
     * non-String value fails with ClassCastException.
     */
    private String[] convertToStringArray(Item items[]) {
        String[] attribs = new String[items.length * 2];
        for (int i = 0; i < items.length; i++) {
            attribs[i * 2] = items[i].getKey();
            attribs[i * 2 + 1] = (String) items[i].getValue();
        }
        return (attribs);
    }

    /**
     * Turns each item into a feature named by its key, with binary data built from its String
     * value. An empty array gives an empty feature list.
     */
    private AsadFeatureList convertToFeatureList(Item items[]) {
        AsadFeatureList fl = new AsadFeatureList();
        AsadList aList = new AsadList(AsadFeature.class);
        for (int i = 0; i < items.length; i++) {
            AsadFeature af = new AsadFeature();
            af.name(new AsadString(items[i].getKey()));
            af.data(new AsadBinary((String) items[i].getValue()));
            aList.add(af);
        }
        fl.items(aList);
        return (fl);
    }

    // admin SOAP functions to investigate PE information
    public String adminGetSessionPEInfo(WebservicesConnectionInfo soapInfo,
            String messageId, String sessionId) throws SOAPCallException,
            NamingException, ConfigException {
        // Reports the last emulator, CDM and print activity of a session. The session is read
        // locally, or the call is forwarded to the owning node, or the reply is empty when no
        // entry exists.
        IServerPolicy config = null;
        boolean remote = isPeerRequest(soapInfo);
        ClientSessionObject cso = null;
        DirContext context = null;
        if (!remote) {
            SessionIdentifier sid = soapInfo.getSessionIdentifier();
            cso = validateClientSessionObject(model, sid);
            messageId = sid.getSessionId();
            config = checkPermission(cso, messageId, sessionId, "session",
                    "read");
            // Only direct calls have a user context; peer calls search with the server's initial
            // context.
            context = cso.getValidUserContext(messageId);
        }
        if (config == null) {
            config = ServerPolicy.getServerPolicy();
        }
        SOAPCommandsLogPolicy.POLICY.adminMethod("webtopsession",
                "adminGetSessionPEInfo", sessionId, messageId);
        // Unlike the other admin calls, the id is used as given here, without parsing it for a
        // view.
        boolean local = model.getSession(sessionId) != null;
        if (local) {
            // The first constructor argument is null, the same form authenticateExtWork uses to
            // find a session by id alone.
            SessionIdentifier sid = new SessionIdentifier(null, sessionId, null);
            WebtopSessionObject wtso = getWebtopSessionObject(model, sid);
            String lorranixUser = wtso.getLorranixUser();
            WebservicesReply xml = new WebservicesReply();
            xml.startResponse();
            getAttributesFromPEs(xml, sessionId, context, lorranixUser, wtso,
                    config);
            xml.endResponse();
            return (xml.toString());
        }

        // if we have got this far then it's likely that the session either
        // exists on
        // another node or no longer exists

        String peerName = findPeerServer(context != null ? context
                : config.getInitialTFNContext(), sessionId, config);
        if (peerName != null) {
            // we've found an entry, forward the request to its node
            int peerPort = config.getPeerPort();
            Object[] parms = new Object[] { messageId, sessionId };
            try {
                return ((String) ClientSessionObject.forwardRequest(peerName,
                        peerPort, "webtopsession", "adminGetSessionPEInfo",
                        parms, true, config));
            } catch (CommunicationException e) {
                throw new SOAPCallException("Server.ForwardFailed",
                        new String[] { peerName });
            }
        }

        // it is possible that if we've found no session entry at all that
        // the
        // user simply supplied an invalid session cookie.
        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        xml.endResponse();
        return (xml.toString());
    }

    /**
     * Opens a channel service session of the requested type for the caller's view by creating a
     * subcontext under this node's channelservice. It returns the session's connection details,
     * with a gateway token added to the cookie.
     */
    public String openCPE(WebservicesConnectionInfo soapInfo,
            String messageId, String channelType) throws SOAPCallException,
            InvalidNameException, NamingException {
        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model,
                sessionIdentifier);
        String sessionId = sessionIdentifier.getSessionId();

        //verify the channel type, if valid uppercase it.
        channelType = channelType.toUpperCase().trim();
        // Only the exact types AUDIO, CDM, SCARD, AUDIOIN and IO pass, after upper-casing and
        // trimming; e.g. " audio " becomes AUDIO. Anything else is Client.InvalidData.
        if (!channelType.matches("^AUDIO$|^CDM$|^SCARD$|^AUDIOIN$|^IO$")) {
            throw new SOAPCallException("Invalid channel type: "+channelType, 
                    "Client.InvalidData");
        }
        SOAPCommandsLogPolicy.POLICY.openCPE(sessionId);

        // The service name is .../_dns/ followed by this node's DNS name,
        // /_service/sco/tta/applaunch, and then the channelservice component.
        String configPeer = config.getPeerDNSName();
        StringBuilder tfnPath = new StringBuilder();
        tfnPath.append(".../_dns/");
        tfnPath.append(configPeer);
        tfnPath.append("/_service/sco/"
                + "tta/applaunch");
        String svcname = "channelservice";
        CompositeName svcroot = new CompositeName(tfnPath.toString());
        svcroot.add(svcname);

        //create attrs to pass in a variety of things to the channel service,
        //including the session type and the device type which make the context
        //valid or not.


        Attributes attrs = new BasicAttributes(true);
        // These attributes describe the requested channel to the service: its object classes, a
        // donotredirect flag set to false, and the session type.
        Attribute oc = new BasicAttribute("objectClass");
        oc.add("top");
        oc.add("servicepolicy");
        attrs.put(oc);
        Attribute donotredirect = 
                new BasicAttribute("donotredirect");
        donotredirect.add(false);
        attrs.put(donotredirect);
        Attribute sessionType = 
                new BasicAttribute("scottaservicesessiontype");
        sessionType.add(channelType);        
        attrs.put(sessionType);

        Attribute deviceIDs =  new BasicAttribute("scottadevicerawdata");
        //get the deviceIDS which need to be added as attribs for searchspec
        ArrayList devices = null;
        // Devices for the channel type come from the client connection; because the type already
        // matched the pattern, exactly one branch runs.
        if (channelType.equalsIgnoreCase("AUDIO")){
            devices = (ArrayList)cso.getClientConnection().getDevices(ClientConnection.CPE_AUDIO);
        }
        else if(channelType.equalsIgnoreCase("CDM")){
            devices = (ArrayList)cso.getClientConnection().getDevices(ClientConnection.CPE_CDM);
        }
        else if (channelType.equalsIgnoreCase("SCARD") ) {
            devices = (ArrayList)cso.getClientConnection().getDevices(ClientConnection.CPE_SCARD);            
        }
        else if(channelType.equalsIgnoreCase("AUDIOIN")){
            devices = (ArrayList)cso.getClientConnection().getDevices(ClientConnection.CPE_AUDIOIN);            
        }
        else if(channelType.equalsIgnoreCase("IO") ) {
            devices = (ArrayList)cso.getClientConnection().getDevices(ClientConnection.CPE_IO);            
        }
        //now add these devices
        if (devices != null && devices.size() != 0){
            // Every device id goes into one multi-valued scottadevicerawdata attribute. No devices
            // at all gives Server.CannotDo.
            Iterator it=devices.iterator();
            while(it.hasNext()){
                String name = (String) it.next();
                deviceIDs.add(name);
            }
            attrs.put(deviceIDs);            
        }
        else 
            throw new SOAPCallException("No devices initialised for channel type: "+channelType, 
                    "Server.CannotDo");
        
        // Connection security, emulator security and the three client addresses are added when the
        // webtop session can be found; if not, the channel is opened without them.
        try {
            WebtopSessionObject wtso = 
                    SOAPComponentBean.getWebtopSessionObject(model, sessionIdentifier);
            Attribute webtopconnectiontype = new BasicAttribute("scottawebtopconnectiontype");
            webtopconnectiontype.add(wtso.getConnectionSecurity());
            attrs.put(webtopconnectiontype);
            Attribute webtopsessionemulatortype = new BasicAttribute("scottawebtopsessionemulatorsecurity");
            webtopsessionemulatortype.add(wtso.getEmulatorSecurity());
            attrs.put(webtopsessionemulatortype);
            Attribute clientIP = 
                    new BasicAttribute("scottasessionclientip");
            clientIP.add(wtso.getClientIP());
            attrs.put(clientIP);
            Attribute xForwardIP = 
                    new BasicAttribute("sgdsessionxforwardclientip");
            xForwardIP.add(wtso.getXForwardClientIP());
            attrs.put(xForwardIP);
            Attribute tccIP = 
                    new BasicAttribute("sgdsessiontccclientip");
            tccIP.add(wtso.getTCCClientIP());
            attrs.put(tccIP);
        }
        catch(SOAPCallException sce) {
            // continue        
        }
        
        
        
        //everything is ready, now create the channel service session
        DirContext lctx = cso.getLoginCtx().getUserContext();
        // Creating the subcontext in the user's login context starts the service session, and the
        // new context's own attributes carry the result.
        lctx = lctx.createSubcontext(svcroot.toString(), attrs);
        Attributes resp = lctx.getAttributes("");
        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        xml.element("scottasessionid", 
                resp.get("scottasessionid").get().toString());
        xml.element("scottasessionsecurity", 
                resp.get("scottasessionsecurity").get().toString());
        // The port is parsed as an integer, so a non-numeric value fails with
        // NumberFormatException.
        xml.element("scottasessionport", 
                Integer.valueOf(resp.get("scottasessionport").get().toString()));
        xml.element("scottasessionpeerdnsname", 
                resp.get("scottasessionpeerdnsname").get().toString());
        xml.element("scottasessionowner", cso.getValidUsername(sessionId));
        String externalDns = resp.get("scottasessionexternaldnsname").get().toString();
        xml.element("scottasessionexternaldnsname", externalDns);
        Attribute gatewayTokenHostAttr = 
                resp.get("sgdgatewaytokenhost");
        // The gateway token host defaults to the external DNS name unless the service supplies
        // sgdgatewaytokenhost.
        String gatewayTokenHost = externalDns;
        if(gatewayTokenHostAttr != null) {
            gatewayTokenHost = gatewayTokenHostAttr.get().toString();
        }
        // A digest registered under the DEVC type is added to the returned cookie, together with
        // the token host.
        String digest = GatewayTokenDigestCache.generateMapping(sessionId, "DEVC");
        String sessionCookie = resp.get("scottasessioncookie").get().toString();
        sessionCookie = cso.addGatewayTokenToCookie(digest, sessionCookie, gatewayTokenHost);
        xml.element("scottasessioncookie", sessionCookie);
        xml.endResponse();
        return (xml.toString());

    }

    public String clientInit(SOAPConnectionInfo soapInfo, String messageID,
            Item[] clientAttributes, String[] devices, int port)
            throws SOAPCallException {

        //
        // clientinit() does a set of important setup operations for a client session
        // this includes generating a connection cookie and adding it to the session,
        // handling events, and updating connection data
        //

        IServerPolicy config = checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        ClientSessionObject clientSession = validateClientSessionObject(model,
                sessionIdentifier);
        String sessionId = sessionIdentifier.getSessionId();
        // Read before the cookie is regenerated below, so the log shows the cookie the view had on
        // entry.
        String connCookie = clientSession.getConnectionCookie();

        LogEvent evt = SOAPCommandsLogPolicy.POLICY.initEvent();
        if (evt.test()) {
            evt.log(SOAPCommandsLogPolicy.POLICY.initMessage(connCookie));
        }

        String capabilities[] = ServerOutpost.getRequiredCapabilities(config);
        WebtopSessionObject wtso = getWebtopSessionObject(model,
                sessionIdentifier);
        if (wtso.getGlobalSessionObject().haveClientConnection()) {

            //
            // this shouldn't normally happen since we shouldn't init() the 
            // client more than once
            //
            
        }
        //
        // we don't use a WSO connection so force that to be null to prevent
        // us using it
        //
        clientSession.setSOConnection(null);

        // this is an indication that we are an HTML5 client
        // it overrides any useragent information that we might find for this
        // client 
        clientSession.getClientConnection().setH5C(true);

        // generate new connection cookie associated with this session
        clientSession.updateConnectionCookie(sessionId, false, config);

        //
        // use the clientip if provided, else pick up the clientip of the caller
        // (imp: this assumes that the client is not going via a satellite)
        // if we have a clientip then init() everything that needs it
        //

        Hashtable hashAttributes = mapItems(clientAttributes);
        // A tccclientip sent by the client takes precedence over the caller's address.
        String clientip = (String) hashAttributes.get("tccclientip");
        if (clientip == null) {
            clientip = soapInfo.getClientIp();
        }
        if (clientip != null) {
            clientSession.setConnectionAttribute("connectionclientip", clientip);
            // The address is stored on soapInfo and also on this session's web-services connection
            // record, when one exists.
            WebservicesConnectionInfo webservicesConnectionInfo = WebservicesInfo.findConnectionInfo(sessionIdentifier);

            // save client IP to session
            if (webservicesConnectionInfo != null) {
                webservicesConnectionInfo.setRemoteAddress(clientip);
            }
            soapInfo.setRemoteAddress(clientip);
            clientSession.updateWSOClientData(clientip, soapInfo.determineActualConnectionType(), sessionId);
        }

        // A negative connection type leaves security untouched. 0 selects the first connection
        // string and any positive value selects the second (e.g. 2 gives CONNECTION_STRING[1]),
        // for both connection and emulator security.
        int actualConnection = soapInfo.determineActualConnectionType();
        if (actualConnection >= 0) {
            clientSession.setConnectionAttribute("connheadersecurity", Integer.toString(actualConnection));
            if (actualConnection == 0) {
                wtso.setConnectionSecurity(IFilterValues.CONNECTION_STRING[0]);
                wtso.setEmulatorSecurity(IFilterValues.CONNECTION_STRING[0]);
            } else {
                wtso.setConnectionSecurity(IFilterValues.CONNECTION_STRING[1]);
                wtso.setEmulatorSecurity(IFilterValues.CONNECTION_STRING[1]);
            }
        }
        // The port, attributes and devices replace whatever the view had before.
        clientSession.setTCCHelperPort(port);
        clientSession.setClientAttributes(hashAttributes);
        clientSession.setDevices(devices);

        // get rdp printer settings
        clientSession.getClientConnection();

        // RDP printing is configured from the context of the view's webtop-session feature. If
        // that lookup fails, the printing settings stay as they were.
        try {
            DirContext ctx = (DirContext) clientSession.getLoginCtx().getUserContext()
                    .lookup(clientSession.getWebtopSessionFeature());

            clientSession.getClientConnection().configureRdpPrinting(sessionIdentifier, ctx);
        } catch (NamingException e) {
            // don't change anything
        }

        // this cancels any pending disconnection requests (if reconnecting)
        if (clientSession.getDisconnect() != 0) {
            // A non-zero disconnect state is reset to 0, which cancels a pending disconnect.
            clientSession.setDisconnect(0);
        }

        //
        // tell clientsession that we have attributes
        //

        if (clientSession.getClientAttributesAvail()) {
            // If attributes were already marked available, the view is told fresh ones arrived;
            // otherwise they are marked available for the first time.
            clientSession.setReceivedClientAttributesFlag();
        } else {
            clientSession.setClientAttributesAvail(true);
        }
        WebservicesReply reply = new WebservicesReply();
        reply.startResponse();
        reply.endResponse();

        return reply.toString();
    }

    public String updateClientCapabilities(
            WebservicesConnectionInfo soapInfo, String messageId,
            Item[] clientCapabilities, String[] devices)
            throws SOAPCallException {
        // Replaces the view's client attributes and devices with whichever arrays are non-null,
        // then returns the filtered client attributes without a webtopsession wrapper.
        checkSkidStatus(soapInfo);
        SessionIdentifier sessionIdentifier = soapInfo.getSessionIdentifier();
        ClientSessionObject clientSession = validateClientSessionObject(model,
                sessionIdentifier);
        if (clientCapabilities != null) {
            clientSession.setClientAttributes(mapItems(clientCapabilities));
        }
        if (devices != null) {
            clientSession.setDevices(devices);
        }
        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        addAttributes(xml, clientSession.getFilteredClientAttributes(), null,
                false);
        xml.endResponse();
        return (xml.toString());
    }

    /**
     * Items with a null key or value are skipped, because Hashtable rejects null keys and values
     * with NullPointerException. A repeated key keeps the last value.
     */
    private Hashtable mapItems(Item[] items) {
        Hashtable attribs = new Hashtable();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getKey() == null || items[i].getValue() == null) {
                continue;
            }
            attribs.put(items[i].getKey(), items[i].getValue());
        }
        return (attribs);
    }

    private void getAttributesFromPEs(WebservicesReply xml, String sessionId,
            DirContext context, String lorranixUser,
            WebtopSessionObject wtso, IServerPolicy config)
            throws NamingException, ConfigException, SOAPCallException {
        GlobalSessionObject gso = wtso.getGlobalSessionObject();
        // The three activity values are each converted by the global session's relative-time
        // conversion and written directly into the reply, without a wrapper element.
        int lastSessionActivity = gso.getLastEmulatorSessionActivity(wtso,
                lorranixUser, config);
        int lastCdmActivity = gso.convertToRelativeTime(wtso.getCdmLastActivity());
        int lastPrintActivity = gso.convertToRelativeTime(wtso.getPrintLastActivity());
        xml.element("scottaemulatorsessionlastactivity",
                Integer.toString(lastSessionActivity));
        xml.element("scottacdmlastactivity", Integer
                .toString(lastCdmActivity));
        xml.element("scottaprintlastactivity", Integer
                .toString(lastPrintActivity));
    }

    /**
     * Writes every entry of desired, optionally inside container, opening the webtopsession
     * element first if it is not open yet. Returns the updated firstEntry: false means
     * webtopsession is open and the caller must close it. An empty table writes nothing.
     */
    private boolean addAttributes(WebservicesReply xml, Hashtable desired,
            String container, boolean firstEntry) throws SOAPCallException {
        if (desired.size() == 0) {
            return (firstEntry);
        }
        firstEntry = addWebtopSessionTag(xml, firstEntry);
        String key = null;
        if (container != null) {
            xml.startElement(container);
        }
        Iterator iterator = desired.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            key = entry.getKey().toString();
            addAttribute(xml, key, entry.getValue());
        }
        if (container != null) {
            xml.endElement(container);
        }
        return (firstEntry);
    }

    /**
     * Null values and filtered keys are dropped. A String gives one element, a Vector gives one
     * element per item under the same key, and values of any other type are dropped.
     */
    private void addAttribute(WebservicesReply xml, String key, Object value)
            throws SOAPCallException {
        if (value == null) {
            return;
        }
        if (attributesToFilter.contains(key)) {
            return;
        }
        if (value instanceof String) {
            xml.element(key, value.toString());
        } else if (value instanceof Vector) {
            Vector vector = (Vector) value;
            Enumeration ev = vector.elements();
            while (ev.hasMoreElements()) {
                xml.element(key, ev.nextElement().toString());
            }
        }
    }

    /**
     * Adds those attributes from the specified Hashtable that are named in
     * some way in the specified desiredAttributes collection
     */
    private boolean addListedAttributes(WebservicesReply xml,
            Collection desiredAttributes, Collection capabilitiesAttributes,
            Hashtable data, String container, boolean firstEntry)
            throws SOAPCallException {

        // Asking for the whole container returns all of data. Otherwise only the names in
        // capabilitiesAttributes that have a value are written; e.g. names [tccversion, foo] with
        // only tccversion set give a container holding one element.
        if (desiredAttributes.contains(container)) {
            return addAttributes(xml, data, container, firstEntry);
        }
        if (capabilitiesAttributes.size() == 0) {
            return firstEntry;
        }
        // The container opens at the first match, so no empty container is written when nothing
        // matches.
        boolean containerStarted = false;
        for (Iterator it = capabilitiesAttributes.iterator(); it.hasNext();) {
            String key = (String) it.next();
            Object value = data.get(key);
            if (value != null) {
                firstEntry = addWebtopSessionTag(xml, firstEntry);
                if (!containerStarted) {
                    xml.startElement(container);
                    containerStarted = true;
                }
                addAttribute(xml, key, value);
            }
        }
        if (containerStarted) {
            xml.endElement(container);
        }
        return firstEntry;
    }

    private boolean addListedProfileAttributes(WebservicesReply xml,
            Collection desiredAttributes, Collection profileAttributes,
            String container, boolean firstEntry, ClientSessionObject cso,
            IServerPolicy config) throws SOAPCallException, NamingException {
        // Writes the view's profiles under container, one element per profile named after it. Each
        // profile is written in full when the container is requested, or limited to the listed
        // names otherwise. An editable flag then says whether the user may modify profiles.
        boolean returnAll = desiredAttributes.contains(container);
        boolean containerStarted = false;
        boolean profileContainerStarted = false;
        // empty "profileattributes"
        if (!returnAll && profileAttributes.size() == 0) {
            return firstEntry;
        }
        // With no profiles, nothing is written at all, not even the container.
        Attributes[] profiles = cso.getProfileAttributes(config);
        if (profiles.length == 0) {
            return firstEntry;
        }
        for (int i = 0; i < profiles.length; i++) {
            // The name attribute is removed from each returned profile and used as the element
            // name, so it never appears among the profile's children.
            String profileName = profiles[i].remove("name").get().toString();
            NamingEnumeration eAttributes = profiles[i].getAll();
            while (eAttributes.hasMore()) {
                Attribute attribute = (Attribute) eAttributes.next();
                String key = attribute.getID();
                // A profile with no wanted attribute writes nothing; its element opens only at its
                // first wanted attribute.
                if (!returnAll && profileAttributes != null
                        && !profileAttributes.contains(attribute.getID())) {
                    continue;
                }
                firstEntry = addWebtopSessionTag(xml, firstEntry);
                if (!containerStarted) {
                    xml.startElement(container);
                    containerStarted = true;
                }

                if (!profileContainerStarted) {

                    xml.startElement(profileName);
                    profileContainerStarted = true;
                }

                // A single-valued attribute with a null value becomes an empty element; a
                // multi-valued attribute repeats the element once per value.
                if (attribute.size() == 1) {
                    if (attribute.get() != null) {
                        xml.element(attribute.getID(), attribute.get().toString());
                    } else {
                        xml.element(attribute.getID(), "");
                    }
                } else {
                    NamingEnumeration eValues = attribute.getAll();
                    while (eValues.hasMore()) {
                        xml.element(attribute.getID(), eValues.next().toString());
                    }
                }
            }
            if (profileContainerStarted) {
                xml.endElement(profileName);
                profileContainerStarted = false;
            }
        }
        if (containerStarted) {
            // send special tag saying whether the profile is editable (i.e. 
                 // if managing account)
            ProfileModifier mod = new ProfileModifier();
            // The editable flag is written once, inside the container, after all profiles.
            xml.element("editable", Boolean.toString(mod.mayModifyProfiles(cso.getLoginCtx().getFQName(), config, null)));
            xml.endElement(container);
        }
        return firstEntry;
    }

    private boolean addAllAttributes(WebservicesReply xml, SearchResult result,
            Collection desiredAttributes, String element, boolean firstEntry)
            throws NamingException, SOAPCallException {
        // Convenience form that takes the attributes of a search result.
        return (addAllAttributes(xml, result.getAttributes(),
                desiredAttributes, element, firstEntry));
    }

    private boolean addAllAttributes(WebservicesReply xml,
            Attributes attributes, Collection desiredAttributes,
            String element, boolean firstEntry) throws NamingException,
            SOAPCallException {
        // Writes directory attributes inside element, limited to desiredAttributes unless that is
        // null, and minus filtered names. The element and the webtopsession wrapper open at the
        // first written attribute, so null or fully filtered attributes write nothing and return
        // firstEntry unchanged.
        if (attributes == null) {
            return (firstEntry);
        }
        boolean startedElement = false;
        NamingEnumeration attrs = attributes.getAll();
        while (attrs.hasMore()) {
            Attribute attribute = (Attribute) attrs.next();
            // The desired-name check uses the attribute id as returned, while the filter check
            // lowercases it.
            if (desiredAttributes != null
                    && !desiredAttributes.contains(attribute.getID())) {
                continue;
            }
            String attName = attribute.getID().toLowerCase();
            if (attributesToFilter.contains(attName)) {
                continue;
            }
            firstEntry = addWebtopSessionTag(xml, firstEntry);
            if (!startedElement) {
                xml.startElement(element);
                startedElement = true;
            }
            if (attribute.size() == 1) {
                xml.element(attribute.getID(), attribute.get().toString());
            } else {
                NamingEnumeration values = attribute.getAll();
                while (values.hasMore()) {
                    xml.element(attribute.getID(), values.next().toString());
                }
            }
        }
        if (startedElement) {
            xml.endElement(element);
        }
        return (firstEntry);
    }

    private String findPeerServer(DirContext validUserContext,
            String sessionId, IServerPolicy config) throws NamingException,
            SOAPCallException {
        // Finds which node holds a session by searching the global views root for its id and
        // returning the first entry's peer DNS name. The id is escaped first; e.g. ab(c gives
        // (scottasessionid=ab\28c).
        StringBuilder searchSpec = new StringBuilder("(");
        searchSpec.append("scottasessionid");
        searchSpec.append("=");
        searchSpec.append(escapeFilterValue(sessionId));
        searchSpec.append(")");
        SearchControls controls = new SearchControls(
                SearchControls.SUBTREE_SCOPE, 0, 0, new String[] { "scottasessionpeerdnsname" },
                false, false);
        DirContext activeDir = (DirContext) validUserContext.lookup(config
                .getTFNGlobalServiceRoot("views"));
        // Only the peer name attribute is requested, with no count or time limit.
        NamingEnumeration searchResults = activeDir.search("", searchSpec
                .toString(), controls);

        try{
            SearchResult result = (SearchResult) searchResults.next();
            Attribute peer = result.getAttributes().get("scottasessionpeerdnsname");
            // An entry without a peer name is a fault rather than a null, so callers can tell it
            // apart from a missing entry.
            if (peer == null) {
                throw new SOAPCallException("Can't identify peer");
            }
            return (String) peer.get();
        } catch (NoSuchElementException e){
            // NamingEnumeration.next throws NoSuchElementException when there are no results, and
            // that is how a missing entry is detected.
            return(null);
        }
    }

    private String doLocalLookup(ClientSessionObject cso,
            String[] desiredAttributes, String sessionId, boolean showApplicationAttributes,
            IServerPolicy config) throws NamingException, SOAPCallException,
            ConfigException {
        // Answers a lookup for one view. Requested names are sorted into buckets, view-held
        // attributes come from cso when it is not null, and server attributes come from the
        // directory. With a null cso, only directory attributes can appear.
        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        List clientAttributes = new ArrayList();
        List connection = new ArrayList();
        Set serverAttributeStrings = new HashSet();
        List applicationAttributes = new ArrayList();
        Set profileAttributes = new HashSet();
        Set responseElements = new HashSet();
        Set sessionAttributes = new HashSet();
        sortDesiredAttributes(desiredAttributes, clientAttributes, connection,
                serverAttributeStrings, applicationAttributes,
                profileAttributes, responseElements, sessionAttributes);
        boolean firstEntry = true;
        if (cso != null) {
            firstEntry = buildLocalLookupXML(xml, cso, clientAttributes,
                    connection, applicationAttributes, profileAttributes,
                    responseElements, showApplicationAttributes, config, sessionAttributes);
        }
        // Directory attributes are written last, after the view's own attributes.
        firstEntry = buildServerAttrsXML(xml, cso, sessionId,
                serverAttributeStrings, responseElements, firstEntry, false,
                config);
        xml.endResponse();
        return (xml.toString());
    }

    private String doLookupFailover(String peerName,
            ClientSessionObject cso, String[] desiredAttributes,
            String sessionId, IServerPolicy config) throws NamingException,
            SOAPCallException, ConfigException {
        // Used when the owning node does not answer. It names that node under notresponding, then
        // gives whatever server attributes the local directory holds. Profile and session requests
        // are sorted into throwaway collections and ignored.
        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        List clientAttributes = new ArrayList();
        List connection = new ArrayList();
        Set serverAttributeStrings = new HashSet();
        List applicationAttributes = new ArrayList();
        Set responseElements = new HashSet();
        sortDesiredAttributes(desiredAttributes, clientAttributes, connection,
                serverAttributeStrings, applicationAttributes,
                new ArrayList(), responseElements, new HashSet());
        xml.element("notresponding", peerName);
        // cso is null, so the directory search runs in the initial context.
        buildServerAttrsXML(xml, cso, sessionId, serverAttributeStrings,
                responseElements, true, false, config);
        xml.endResponse();
        return (xml.toString());
    }

    private boolean buildLocalLookupXML(WebservicesReply xml,
            ClientSessionObject cso, Collection clientAttributeStrings,
            Collection connectionAttributeStrings,
            Collection applicationAttributeStrings,
            Collection profileAttributeStrings, Collection responseElements,
            boolean showApplicationAttributes, IServerPolicy config, Collection sessionAttributeStrings)
            throws NamingException, SOAPCallException, ConfigException {
        // Sections go out in a fixed order: client, connection, session, application (only when
        // they are to be shown) and profile (only after login completes). Each section is written
        // when its element is requested or when specific names fall in its bucket.
        boolean firstEntry = true;
        if (responseElements.contains("clientattributes")
                || !clientAttributeStrings.isEmpty()) {

            firstEntry = addListedAttributes(xml, responseElements,
                    clientAttributeStrings, cso
                            .getFilteredClientAttributes(),
                    "clientattributes", firstEntry);
        }

        if (responseElements.contains("connectionattributes")
                || !connectionAttributeStrings.isEmpty()) {
            // TCC attributes are merged over a copy of the connection attributes, so a key in both
            // reports the TCC value; e.g. port 443 on the connection and 8443 in the TCC gives
            // 8443. The view's own table is left unchanged.
            Hashtable tccAtts = cso.getTCCAttributes();
            if (tccAtts.isEmpty()) {
                firstEntry = addListedAttributes(xml, responseElements,
                    connectionAttributeStrings, cso.getConnectionAttributes(),
                    "connectionattributes", firstEntry);
            } else {
                Hashtable connAtts = (Hashtable)cso.getConnectionAttributes().clone();
                for (Iterator it = tccAtts.entrySet().iterator(); it.hasNext();){
                    Map.Entry entry = (Map.Entry)it.next();
                    if (entry.getValue() != null)
                        connAtts.put(entry.getKey(), entry.getValue());                    
                }
                firstEntry = addListedAttributes(xml, responseElements,
                    connectionAttributeStrings, connAtts, "connectionattributes", 
                    firstEntry);                
            }
        }
        if (responseElements.contains("sessionattributes")
                || !sessionAttributeStrings.isEmpty()) {
            // Session attributes are read using the initial context.
            firstEntry = addListedAttributes(xml, responseElements,
                    sessionAttributeStrings, cso.getSessionAttributes(initialTFNContext),
                    "sessionattributes", firstEntry);
        }
        if (showApplicationAttributes) {
            firstEntry = addListedAttributes(xml, responseElements,
                    applicationAttributeStrings,
                    cso.getApplicationAttributes(), "applicationattributes",
                    firstEntry);
        }
        if (cso.getLoginCompleted()) {
            firstEntry = addListedProfileAttributes(xml, responseElements,
                    profileAttributeStrings, "profileattributes", firstEntry,
                    cso, config);
        }
        return (firstEntry);
    }

    private boolean buildServerAttrsXML(WebservicesReply xml,
            ClientSessionObject cso, String sessionId,
            Collection serverAttributeStrings, Collection responseElements,
            boolean firstEntry, boolean fromSearch, IServerPolicy config)
            throws NamingException, SOAPCallException, ConfigException {
        // Reads the session's directory entry and writes it as serverattributes. Asking for the
        // whole element requests every attribute. Otherwise only the listed names are requested,
        // and with none listed the method returns at once.
        boolean returnAllAtts = false;
        String[] attributeNames = null;
        if (!responseElements.contains("serverattributes")) {
            if (serverAttributeStrings.size() == 0) {
                return (firstEntry);
            }
            // If every name is in NO_DEREFSEARCH_REQUIRED, both search flags stay off; e.g.
            // [scottasessionid] leaves them false, while adding scottawebtopstate turns both on.
            boolean optimizedSearch = false;
            for(String searchAtt : (Collection<String>)serverAttributeStrings){
                if(!NO_DEREFSEARCH_REQUIRED.contains(searchAtt)){
                    optimizedSearch=true;
                    break;
                }
            }

            attributeNames = new String[serverAttributeStrings.size()];

            serverAttributeStrings.toArray(attributeNames);

            returnAllAtts = optimizedSearch;
        }
        SearchControls searchControls = new SearchControls(
                SearchControls.SUBTREE_SCOPE, 0, 0, attributeNames,
                returnAllAtts, returnAllAtts);

        // create global session path
        Name activeContextName = config
                .getTFNGlobalServiceRoot("views");

        DirContext activeDir = null;

        // search for all sessions
        if (cso != null) {
            // With a view, the search is narrowed to the user's own branch, views/_user/<user
            // name>, in the user's context. Without one, the whole views root is searched in the
            // initial context.
            String userName = cso.getValidUsername(sessionId);
            activeContextName.add("_user");
            activeContextName.add(userName);
            activeDir = (DirContext) cso.getValidUserContext(sessionId)
                    .lookup(activeContextName);
        } else {
            activeDir = (DirContext) initialTFNContext
                    .lookup(activeContextName);
        }

        StringBuilder searchSpec = new StringBuilder("(");
        searchSpec.append("scottasessionid");
        searchSpec.append("=");
        searchSpec.append(escapeFilterValue(sessionId));
        searchSpec.append(")");

        NamingEnumeration searchResults = activeDir.search("", searchSpec
                .toString(), searchControls);
        Attributes serverAttrs = null;
        // Only the first matching entry is used. If none matches, serverAttrs stays null and
        // nothing is written.
        if (searchResults.hasMore()) {
            serverAttrs = ((SearchResult) searchResults.next())
                    .getAttributes();
        }
        // Device raw data is fetched separately from this node's session service and merged in
        // when it is listed.
        if (serverAttributeStrings
                .contains("scottadevicerawdata")) {
            addLocalRawData(serverAttrs, sessionId, config);

        }
        // addAllAttributes returns the firstEntry state. False means webtopsession is open, so it
        // is closed here and false is returned.
        boolean elementClosed = false;
        if (responseElements.contains("serverattributes")) {
            elementClosed = addAllAttributes(xml, serverAttrs, null,
                    "serverattributes", firstEntry);
        } else {
            elementClosed = addAllAttributes(xml, serverAttrs,
                serverAttributeStrings, "serverattributes", firstEntry);
        }

        if (!elementClosed)
            xml.endElement("webtopsession");
        return (elementClosed);
    }

    /**
     * Fetches scottadevicerawdata for the session from this node's session service. Each returned
     * attribute is copied into serverAttrs, replacing any with the same id; with serverAttrs null,
     * the result is discarded.
     */
    private void addLocalRawData(Attributes serverAttrs, String sessionId,
            IServerPolicy config) throws NamingException, ConfigException {
        String[] devices = { "scottadevicerawdata" };

        String leafName = ".../_dns/" + config.getPeerDNSName()
                + "/_service/sco/tta/session";

        DirContext ctx = ((DirContext) initialTFNContext.lookup(leafName));

        // The filter is (&(objectclass=scottawebtopsession)(scottasessionid=<escaped id>)),
        // restricted to the device attribute.
        StringBuilder searchSpec = new StringBuilder("(&");
        searchSpec.append("(objectclass=scottawebtopsession)");
        searchSpec.append("(");
        searchSpec.append("scottasessionid");
        searchSpec.append("=");
        searchSpec.append(escapeFilterValue(sessionId));
        searchSpec.append("))");

        SearchControls controls = new SearchControls(
                SearchControls.SUBTREE_SCOPE, 0, 0, devices, false, false);

        NamingEnumeration searchResults = ctx.search("", searchSpec.toString(),
                controls);
        if (searchResults.hasMore()) {
            SearchResult result = (SearchResult) searchResults.next();
            Attributes att = result.getAttributes();
            if (serverAttrs != null) {
                NamingEnumeration names = att.getAll();
                while (names.hasMore()) {
                    Attribute at = (Attribute) names.next();
                    serverAttrs.put(at);
                }
            }
        }
    }

    private String doAdminLookup(String[] desiredAttributes,
            String sessionId, IServerPolicy config) throws SOAPCallException,
            NamingException, ConfigException {
        // Administrator lookup of a whole session: it resolves the view object from the model by
        // session id and reports it with application attributes hidden.
        ClientSessionObject cso = getClientSessionObject(model,
                sessionId);
        return (doLocalLookup(cso, desiredAttributes, sessionId, false, config));

    }

    private NamingEnumeration doSearch(ClientSessionObject cso, String sessionId,
            String searchSpec, String[] desiredAttribs, IServerPolicy config)
            throws NamingException, SOAPCallException, ConfigException {
        // Runs searchSpec over the global views root, in the caller's context or, for a null view,
        // in the initial context. The peer timeout is applied to the context before searching.
        DirContext userContext = null;
        if (cso == null) {
            userContext = initialTFNContext;
        } else {
            userContext = cso.getValidUserContext(sessionId);
        }
        // Session id, state and peer name are always requested, because addResults reads all three
        // from each result.
        Set attributeList = new HashSet();
        attributeList.add("scottasessionid");
        attributeList.add("scottawebtopstate");
        attributeList.add("scottasessionpeerdnsname");
        String[] attribs = null;
        boolean returnAttribs = false;
        for (int i = 0; i < desiredAttribs.length; i++) {
            // Naming the whole serverattributes element switches to the caller's array as given,
            // drops the fixed names and stops the scan.
            if ("serverattributes".equalsIgnoreCase(desiredAttribs[i])) {
                attribs = desiredAttribs;
                attributeList.clear();
                break;
            }
            // Any requested name before that point that is outside NO_DEREFSEARCH_REQUIRED turns
            // on link dereferencing; return-object stays off.
            if(!NO_DEREFSEARCH_REQUIRED.contains(desiredAttribs[i])) {
                returnAttribs = true;
            }
            attributeList.add(desiredAttribs[i]);
        }
        if (!attributeList.isEmpty()) {
            attribs = new String[attributeList.size()];
            attributeList.toArray(attribs);
        }
        SearchControls searchControls = new SearchControls(
                SearchControls.SUBTREE_SCOPE, 0, 0, attribs, false, returnAttribs);
        DirContext sessionCtx = (DirContext) userContext
                .lookup(config.getTFNGlobalServiceRoot("views"));
        addPeerTimeout(sessionCtx);
        return (sessionCtx.search("", searchSpec, searchControls));
    }

    private List<String> addResults(ClientSessionObject cso, String sessionId,
            NamingEnumeration searchResults, WebservicesReply xml,
            CachedSearch search, int timeLimit, IServerPolicy config)
            throws NamingException, SOAPCallException {
        // Same as the full form with closeTag true.
        return (addResults(cso, sessionId, searchResults, xml, search,
                timeLimit, config, true));
    }

    private List<String> addResults(ClientSessionObject cso, String sessionId,
            NamingEnumeration searchResults, WebservicesReply xml,
            CachedSearch search, int timeLimit, IServerPolicy config,
            boolean closeTag) throws NamingException, SOAPCallException {
        // Writes search results as webtopsession elements and gathers the rest from their nodes. A
        // result is answered here when its session lives on this node or needs only directory
        // data. Otherwise it is queued per peer, and after the loop the peer's adminSearchStart is
        // asked for those sessions. Returns the keys handled, for paging.
        List keysInThisResults = new ArrayList();
        List clientAttributeStrings = new ArrayList();
        List connectionAttributeStrings = new ArrayList();
        Collection serverAttributeStrings = new HashSet();
        List applicationAttributeStrings = new ArrayList();
        Set profileAttributeStrings = new HashSet();
        Collection elementsFound = new HashSet();
        Set sessionAttributeStrings = new HashSet();
        sortDesiredAttributes(search.getDesiredAttributes(),
                clientAttributeStrings, connectionAttributeStrings,
                serverAttributeStrings, applicationAttributeStrings,
                profileAttributeStrings, elementsFound,
                sessionAttributeStrings);
        String[] serverAttributes = null;
        if (!elementsFound.contains("serverattributes")) {
            if (!serverAttributeStrings
                    .contains("scottasessionpeerdnsname")) {
                serverAttributes = new String[serverAttributeStrings.size() + 1];
                serverAttributes[serverAttributeStrings.size()] = "scottasessionpeerdnsname";
            } else {
                serverAttributes = new String[serverAttributeStrings.size()];
            }
            serverAttributeStrings.toArray(serverAttributes);
        }
        Map peerResultsSets = new HashMap();
        String local = config.getPeerDNSName();
        boolean opened = false;
        // timeLimit counts sessions: with 50, the loop stops once 50 keys are recorded; 0 or less
        // means no cap.
        while (searchResults.hasMore()
                && (timeLimit <= 0 || keysInThisResults.size() < timeLimit)) {
            SearchResult result = (SearchResult) searchResults.next();
            Attributes att = result.getAttributes();
            Attribute state = att.get("scottawebtopstate");
            // Entries without a state are skipped and not counted.
            if (state == null) {
                continue;
            }
            String key = att.get("scottasessionid").get().toString();
            // Keys already written in an earlier page are skipped.
            if (search.isProcessed(key)) {
                continue;
            }
            String peer = att.get("scottasessionpeerdnsname").get().toString();
            boolean thisNode = peer.equalsIgnoreCase(local);
            if (thisNode
                    || infoAvailableLocally(
                            clientAttributeStrings, connectionAttributeStrings,
                            applicationAttributeStrings,
                            profileAttributeStrings,
                            serverAttributeStrings, elementsFound)) {
                boolean firstEntry = true;
                // The local src element opens on the first session written here and stays open
                // across the following ones.
                if (opened == false) {
                    xml.startElement(local, "src");
                    opened = true;
                }
                // For this node, the view's client, connection and profile attributes are added.
                // An empty table stands in when the model has no view, and a SOAPCallException
                // keeps whatever was written so far.
                if (thisNode) {

                    try {
                        ClientSessionObject csoCheck = null;
                        Hashtable dummy = new Hashtable();
                        csoCheck = getClientSessionObject(model, key);
                        firstEntry = addListedAttributes(xml,
                                elementsFound,
                                clientAttributeStrings,
                                (csoCheck != null ? csoCheck
                                        .getFilteredClientAttributes()
                                        : dummy), "clientattributes", firstEntry);
                        Hashtable tccAtts;
                        if(csoCheck != null)
                            tccAtts = csoCheck.getTCCAttributes();
                        else 
                            tccAtts = dummy;
                        // Same merge as in buildLocalLookupXML: on a copy, TCC values override
                        // connection values with the same key.
                        if (tccAtts.isEmpty()) {
                            firstEntry = addListedAttributes(xml,
                                elementsFound,
                                connectionAttributeStrings,
                                (csoCheck != null ? csoCheck
                                        .getConnectionAttributes() : dummy),
                                "connectionattributes", firstEntry);
                        } else {
                            Hashtable connAtts = (Hashtable)(csoCheck != null ?
                                csoCheck.getConnectionAttributes() : dummy).clone();
                            for (Iterator it = tccAtts.entrySet().iterator(); it.hasNext();){
                                Map.Entry entry = (Map.Entry)it.next();
                                if (entry.getValue() != null)
                                    connAtts.put(entry.getKey(), entry.getValue());                    
                            }
                            firstEntry = addListedAttributes(xml,
                                elementsFound,
                                connectionAttributeStrings,
                                connAtts, "connectionattributes", firstEntry);                
                        }
                        if (csoCheck != null && csoCheck.getLoginCompleted()) {
                            firstEntry = addListedProfileAttributes(xml,
                                    elementsFound,
                                    profileAttributeStrings,
                                    "profileattributes", firstEntry, csoCheck,
                                    config);
                        }
                    } catch (SOAPCallException e) {
                        // send back what we can
                    }
                }
                // Listed server names restrict the directory attributes; asking for the whole
                // serverattributes element writes all of them.
                if (serverAttributeStrings.size() > 0) {
                    firstEntry = addAllAttributes(xml, result,
                            serverAttributeStrings, "serverattributes",
                            firstEntry);
                } else if (elementsFound.contains("serverattributes")) {
                    firstEntry = addAllAttributes(xml, result, null,
                            "serverattributes", firstEntry);
                }
                if (!firstEntry) {
                    xml.endElement("webtopsession");
                }
                keysInThisResults.add(key);
            } else {
                // Remote entries are queued only when there is a caller view. Peer-originated
                // searches have none, so they neither write nor count such entries.
                if (cso != null) {
                    Collection peerResultSet = (Collection) peerResultsSets
                            .get(peer);
                    if (peerResultSet == null) {
                        peerResultSet = new ArrayList();
                        peerResultsSets.put(peer, peerResultSet);
                    }
                    peerResultSet.add(att);
                    keysInThisResults.add(key);
                }
            }
        }
        List notResponding = new ArrayList();
        List timedout = new ArrayList();
        // Each node gets an even share of ALL_NODES_LIMIT, capped at SINGLE_NODE_LIMIT; e.g. 2
        // nodes give 150000 ms, cut to 60000, and 6 nodes give 50000 ms.
        if (peerResultsSets.size() != 0) {
            // now the GATHER operation
            int desiredTimeLimit = ALL_NODES_LIMIT / peerResultsSets.size();

            // snap down the value to our user limit
            if (desiredTimeLimit > SINGLE_NODE_LIMIT)
                desiredTimeLimit = SINGLE_NODE_LIMIT;

            Iterator nodes = peerResultsSets.entrySet().iterator();
            int port = config.getPeerPort();
            while (nodes.hasNext()) {
                Map.Entry entry = (Map.Entry) nodes.next();
                String node = (String) entry.getKey();
                Collection results = (Collection) entry.getValue();
                String returnString = null;
                try {
                    // The peer receives a filter narrowed to the queued ids. A
                    // Server.ForwardTimeout fault marks the node as timed out; other faults just
                    // leave returnString null.
                    returnString = forwardSearchRequest(node, port, xml,
                        results, cso, search, sessionId, config,
                        desiredTimeLimit);
                } catch (SOAPCallException e) {
                    String type = e.getType();
                    if (type != null && type.equals("Server.ForwardTimeout"))
                        timedout.add(node);
                }
                // A peer reply is spliced in as raw markup, after any open local src element is
                // closed.
                if (returnString != null) {
                    if (opened == true) {
                        xml.endElement("src");
                        opened = false;
                    }
                    xml.markup(returnString);
                } else {
                    // Without a peer reply, the stored directory attributes are written under the
                    // local src element, and the node is listed as notresponding unless it timed
                    // out.
                    if (opened == false) {
                        xml.startElement(local, "src");
                        opened = true;
                    }
                    if (!timedout.contains(node))
                        notResponding.add(node);
                    boolean firstEntry = true;
                    Iterator ePeer = results.iterator();
                    while (ePeer.hasNext()) {
                        Attributes attributes = (Attributes) ePeer.next();
                        firstEntry = addAllAttributes(xml, attributes,
                                serverAttributeStrings, "serverattributes", 
                                firstEntry);
                        if (!firstEntry) {
                            xml.endElement("webtopsession");
                        }
                    }
                }
            }
        }
        if (opened == true) {
            xml.endElement("src");
        }
        // The notresponding and timedout elements follow the results, one per node.
        Iterator it = notResponding.iterator();
        while (it.hasNext()) {
            xml.element("notresponding", it.next());
        }
        it = timedout.iterator();
        while (it.hasNext()) {
            xml.element("timedout", it.next());
        }
        // The response is closed here only when there is a caller view and closeTag is set.
        if (cso != null && closeTag) {
            xml.endResponse();
        }
        return (keysInThisResults);
    }

    private String buildPeerSearchSpec(String searchSpec,
            Collection searchResults) throws NamingException {
        // ANDs the original filter with an OR of the queued ids; e.g. (cn=x) with ids s1 and s2
        // gives (&(cn=x)(|(scottasessionid=s1)(scottasessionid=s2))).
        StringBuilder spec = new StringBuilder("(&");
        spec.append(searchSpec);
        spec.append("(|");
        Iterator iterator = searchResults.iterator();
        while (iterator.hasNext()) {
            spec.append("(");
            spec.append("scottasessionid");
            spec.append("=");
            spec.append(((Attributes) iterator.next()).get("scottasessionid").get()
                    .toString());
            spec.append(")");
        }
        spec.append(")");
        spec.append(")");
        return (spec.toString());
    }

    private void sortDesiredAttributes(String[] desiredAttributes,
            Collection clientAttributeStrings,
            Collection connectionAttributeStrings,
            Collection serverAttributeStrings,
            Collection applicationAttributeStrings,
            Collection profileAttributeStrings, Collection responseElements,
            Collection sessionAttributeStrings) {
        // Splits requested names, lowercased, into per-source buckets. A bare element name such as
        // clientattributes requests the whole element. A longer name loses the prefix plus one
        // separator character; e.g. clientattributes/tccversion adds tccversion to the client
        // bucket.
        for (int i = 0; i < desiredAttributes.length; i++) {
            String current = desiredAttributes[i].toLowerCase();
            if (current.startsWith("clientattributes")) {
                if (current.length() == "clientattributes".length()) {
                    responseElements.add("clientattributes");
                } else {
                    String attribute = current.substring((1 + "clientattributes"
                            .length()));
                    if (attribute != null) {
                        clientAttributeStrings.add(attribute);
                    }
                }
            } else if (current.startsWith("connectionattributes")) {
                if (current.length() == "connectionattributes".length()) {
                    responseElements.add("connectionattributes");
                } else {
                    String attribute = current
                            .substring((1 + "connectionattributes".length()));
                    if (attribute != null) {
                        connectionAttributeStrings.add(attribute);
                    }
                }
            } else if (current.startsWith("applicationattributes")) {
                if (current.length() == "applicationattributes".length()) {
                    responseElements.add("applicationattributes");
                } else {
                    String attribute = current
                            .substring((1 + "applicationattributes".length()));
                    if (attribute != null) {
                        applicationAttributeStrings.add(attribute);
                    }
                }
            } else if (current.startsWith("serverattributes")) {
                if (current.length() == "serverattributes".length()) {
                    responseElements.add("serverattributes");
                } else {
                    String attribute = current
                            .substring((1 + "serverattributes".length()));
                    if (attribute != null) {
                        serverAttributeStrings.add(attribute);
                    }
                }
            } else if (current.startsWith("profileattributes")) {
                if (current.length() == "profileattributes".length()) {
                    responseElements.add("profileattributes");
                } else {
                    String attribute = current
                            .substring((1 + "profileattributes".length()));
                    if (attribute != null) {
                        profileAttributeStrings.add(attribute);
                    }
                }
                // the whole "sessionattributes" element or one of its attributes
            } else if (current.startsWith("sessionattributes")) {
                if (current.length() == "sessionattributes".length()) {
                    responseElements.add("sessionattributes");
                } else {
                    String attribute = current
                            .substring((1 + "sessionattributes".length()));
                    if (attribute != null) {
                        sessionAttributeStrings.add(attribute);
                    }
                }
            } else {
                // Unprefixed names are placed by their start: tcc names go to the client bucket,
                // and scotta and sgd names to the server bucket. Every unprefixed name also goes
                // to the connection, application and profile buckets; e.g. scottasessionid lands
                // in server, connection, application and profile.
                if (current.startsWith("tcc")) {
                    clientAttributeStrings.add(current);
                }
                if (current.startsWith("scotta") || current.startsWith("sgd")) {
                    serverAttributeStrings.add(current);
                }
                connectionAttributeStrings.add(current);
                applicationAttributeStrings.add(current);
                profileAttributeStrings.add(current);
            }

        }
    }

    private boolean infoAvailableLocally(String[] desiredAttributes) {
        // True only when every name is serverattributes, ignoring case, or the array is empty;
        // e.g. [serverattributes] gives true and [serverattributes, scottasessionid] gives false.
        for (int i = 0; i < desiredAttributes.length; i++) {
            String current = desiredAttributes[i].toLowerCase();
            if (current.equals("scottadevicerawdata")) {
                return (false);
            }
            if (!current.equals("serverattributes")) {
                return (false);
            }
        }
        return (true);
    }

    private boolean infoAvailableLocally(Collection clientAttributeStrings,
            Collection connectionAttributeStrings,
            Collection applicationAttributeStrings,
            Collection profileAttributeStrings,
            Collection serverAttributeStrings,
            Collection responseElements) {

        // True when the directory entry alone can answer: no client, connection, application or
        // profile data is wanted and device raw data is not requested. Because
        // sortDesiredAttributes puts every unprefixed name in the connection bucket, any
        // unprefixed name makes this false.
        if (responseElements.contains("clientattributes")
                || responseElements.contains("connectionattributes")
                || responseElements.contains("applicationattributes")
                || responseElements.contains("profileattributes")
                || clientAttributeStrings.size() > 0
                || connectionAttributeStrings.size() > 0
                || applicationAttributeStrings.size() > 0
                || profileAttributeStrings.size() > 0
                || serverAttributeStrings
                        .contains("scottadevicerawdata")) {
            return (false);
        }
        return (true);
    }

    private boolean addWebtopSessionTag(WebservicesReply xml,
            boolean firstEntry) throws SOAPCallException {
        // Opens webtopsession once per session entry. True in means open it and return false;
        // false in means it is already open and nothing is written.
        if (firstEntry) {
            xml.startElement("webtopsession");
            firstEntry = false;
        }
        return (firstEntry);
    }

    private String endClassicSession(WebtopSessionObject wtso,
            String sessionId, IServerPolicy config) throws SOAPCallException {
        // Removes the session's entry straight from the directory. It searches the user's branch
        // views/_user/<user> for webtop session entries and unbinds the first one found.
        String name = wtso.getLorranixUser();
        String[] attrib = null;
        try {
            // attrib is null, so all attributes are returned, with no count or time limit.
            SearchControls controls = new SearchControls(
                    SearchControls.SUBTREE_SCOPE, 0, 0, attrib, false, false);
            StringBuilder buf = new StringBuilder("(");
            buf.append("objectClass");
            buf.append("=");
            buf.append("scottawebtopsession");
            buf.append(")");
            Name sessionName = config
                    .getTFNGlobalServiceRoot("views");
            sessionName.add("_user");
            sessionName.add(name);
            NamingEnumeration results = initialTFNContext.search(sessionName,
                    buf.toString(), controls);
            // The entry's relative name is appended to the search base to form the full name to
            // unbind.
            SearchResult firstObject = (SearchResult) results.next();
            Name foundObject = new CompositeName(firstObject.getName());
            sessionName.addAll(foundObject);
            // remove from LDAP server
            sessionName.add("");
            initialTFNContext.unbind(sessionName);
        } catch (Exception e) {
            // Any failure, including no entry found, is logged and reported as
            // Server.LogoutFailed.
            LogEvent evt = SOAPCommandsLogPolicy.POLICY.logoutFailedEvent();
            if (evt.test()) {
                evt.log(SOAPCommandsLogPolicy.POLICY.logoutFailedMessage(sessionId, name));
            }
            throw new SOAPCallException("Server.LogoutFailed");
        }
        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        xml.endResponse();
        return (xml.toString());
    }

    protected String[] parseMode(String mode) throws SOAPCallException {
        // Splits mode:action and lowercases the mode. A single token keeps the whole string as the
        // action. Zero tokens or more than two, e.g. an empty string or a:b:c, give
        // Client.InvalidAttribute.
        String[] response = new String[2];
        StringTokenizer tok = new StringTokenizer(mode, ":");
        int count = tok.countTokens();
        if (count == 1) {
            response[1] = mode;
        } else if (count == 2) {
            response[0] = tok.nextToken();
            response[1] = tok.nextToken();
        } else {
            throw new SOAPCallException("Client.InvalidAttribute",
                    new String[] { mode });
        }
        if (response[0] != null) {
            response[0] = response[0].toLowerCase();
            // The server, connection and client modes are refused, as is any mode other than
            // application or profile; both paths raise the same fault.
            if (response[0].equals("server") || response[0].equals("connection")
                    || response[0].equals("client")) {
                throw new SOAPCallException("Client.InvalidAttribute",
                        new String[] { mode });
            } else if (!(response[0].equals("application") || response[0]
                    .equals("profile"))) {
                throw new SOAPCallException("Client.InvalidAttribute",
                        new String[] { mode });
            }
        }
        return (response);
    }

    protected void modifyApplicationAttributes(
            ClientSessionObject clientSession, Item[] items, String action)
            throws SOAPCallException {
        // replaceallattributes clears and replaces all application attributes; the other actions
        // apply item by item. An unknown action fails on the first item, so nothing is applied,
        // and with no items it passes without error.
        String lcAction = action.toLowerCase();
        if (lcAction.equals("replaceallattributes")) {
            clientSession.clearApplicationAttributes();
            clientSession.setApplicationAttributes(items);
        } else {
            for (int i = 0; i < items.length; i++) {
                if (lcAction.equals("appendattributes")) {
                    clientSession.appendApplicationAttribute(items[i].getKey(),
                            items[i].getValue());
                } else if (lcAction.equals("replaceattributes")) {
                    clientSession.setApplicationAttribute(items[i].getKey(),
                            items[i].getValue(), null);
                } else if (lcAction.equals("removeattributes")) {
                    clientSession
                            .removeApplicationAttribute(items[i].getKey());
                } else {
                    throw new SOAPCallException("Client.InvalidAttribute",
                            new String[] { action });
                }
            }
        }
    }

    protected void modifyProfileAttributes(ClientSessionObject clientSession,
            Item[] items, String sessionId, String action,
            IServerPolicy config) throws SOAPCallException {
        
        // check if user is allowed to modify profile
        ProfileModifier mod = new ProfileModifier();
        // The user must be allowed to modify profiles, judged from the login context's fully
        // qualified name.
        if(!mod.mayModifyProfiles(clientSession.getLoginCtx().getFQName(), config, null)) {
            throw new SOAPCallException("Client.PermissionDenied");            
        }

        Attributes attributes = new BasicAttributes();
        // first divvy up the attributes
        String name = null;
        // An item keyed name, in any case, picks the profile; every other item becomes an
        // attribute. Without such an item, the Default profile is used.
        for (int i = 0; i < items.length; i++) {
            if (items[i].getKey().equalsIgnoreCase("name")) {
                name = items[i].getValue().toString();
            } else {
                attributes.put(new BasicAttribute(items[i].getKey(), items[i]
                        .getValue()));
            }
        }
        // default is default
        if (name == null) {
            name = "Default";
        }
        // we do need the keychain before we start playing with the profile, as
        // it is possible
        // that the autologin setting exists and we need to put it onto the new
        // profile as the users
        // might not have specified it
        boolean autoLogin = clientSession.getAutologinValue(name);
        try {
            // now merge the profile
            Attributes profile = null;
            String lcAction = action.toLowerCase();
            // replaceallattributes deletes the profile and recreates it from the items. The other
            // actions return the merged profile, which then drives the new token.
            if (lcAction.equals("replaceallattributes")) {
                clientSession.deleteProfile(name);
                clientSession.addProfile(name, attributes);
                profile = attributes;
            } else if (lcAction.equals("appendattributes")) {
                profile = clientSession.appendProfileData(name, attributes);
            } else if (lcAction.equals("replaceattributes")) {
                profile = clientSession.replaceProfileData(name, attributes);
            } else if (lcAction.equals("removeattributes")) {
                profile = clientSession.removeProfileData(name, attributes);
            } else {
                throw new SOAPCallException("Client.InvalidAttribute",
                        new String[] { action });
            }
            // now write the modify to the LDAP server
            clientSession.updateProfile(sessionId, name, false, config);
            // then generate a new token based on this profile if we can
            clientSession.issueNewToken(sessionId, profile, autoLogin, config);
        } catch (NamingException e) {
            // Directory failures while updating become a SOAP fault carrying the exception.
            throw new SOAPCallException(e, e.getMessage());
        }
    }

    protected String getRoutingData(String clientIp, IServerPolicy config) {
        // Returns the client-config form of the first proxy route matching clientIp. The result is
        // an empty string when there is no such route, when that route includes type 4, or when
        // the proxy service raises a NetworkServiceException.
        String routingData = "";

        // get the "proxy" network service

        try {
            // get the routing information for this client
            // since the network services register understands how to match
            // on IPs, we can do this directly from the register
            Enumeration proxyRoutes = config.getNetworkServicesRegister()
                    .getService(WebtopSession.PROXY).getBaseRoutes(clientIp);

            // if there is a proxy, use the address of the first proxy
            if (proxyRoutes.hasMoreElements()) {
                IRoute proxyRoute = (IRoute) proxyRoutes.nextElement();
                if (!proxyRoute.includesType(4)) {
                    routingData = proxyRoute.asClientConfig();
                }
            }
        } catch (NetworkServiceException e) {
            // don't change anything
        }
        return routingData;
    }

    protected String mergeSearchSpecs(String additionalSpec) {
        // E.g. (cn=x) gives (&(objectClass=scottawebtopsession)(cn=x)). The extra spec is appended
        // as is, so it must itself be a parenthesised filter.
        StringBuilder searchSpec = new StringBuilder("(&");
        searchSpec.append(webtopSessionSearchSpec);
        searchSpec.append(additionalSpec);
        searchSpec.append(")");
        return (searchSpec.toString());
    }

    protected void serverDisabled(IServerPolicy config)
            throws SOAPCallException {
        // Only the exact value disabled stops logins. The fault carries a redirectionurl element,
        // which is empty when none is configured.
        String acceptingNewConnections = config.getAcceptNewConnections();
        if (acceptingNewConnections != null
                && acceptingNewConnections
                .equals("disabled")) {
            String url = config.getRedirectionUrl();
            WebservicesReply xml = new WebservicesReply();
            xml.startResponse();
            if (url == null) {
                url = "";
            }
            xml.element("redirectionurl", url);
            xml.endResponse();
            throw new SOAPCallException(xml.toString(), "Server.ServerDisabled");
        }
    }

    protected void generateClientConnectionData(WebservicesConnectionInfo wci,
            String sessionId, ClientSessionObject clientSession, IServerPolicy config)
            throws NetworkServiceException {
        // Fills in the connection attributes the view does not have yet, so values already present
        // always win. startTCC and restart call it before the client connects.
        int security = 0;
        // what sort of connections do we use
        if (clientSession.getConnectionAttribute("security") == null) {
            // Security is index 1 when SSL connections are accepted and 0 otherwise, into
            // CONNECTION_STRING.
            security = config.acceptingSSLConnections() ? 1 : 0;
            clientSession.setConnectionAttribute("security",
                    IFilterValues.CONNECTION_STRING[security]);
        }
        if (clientSession.getConnectionAttribute("port") == null) {
            // The secure port is the default; the external port is used only without SSL and with
            // the H5C helper.
            int port = config.getSecurePort();
            String helperType = clientSession
                    .getTCCAttribute("tcchelpertype");
            if (!config.acceptingSSLConnections() && helperType != null
                    && helperType.equals("H5C")) {
                port = config.getExternalPort();
            }
            clientSession.setConnectionAttribute("port", String
                    .valueOf(port));
        }

        // The web application's client ip, or an empty string, picks both the proxy route and the
        // external DNS name.
        String clientIp = clientSession.getApplicationAttribute("webappclientip");

        if (clientIp == null)
            clientIp = "";

        if (clientSession.getConnectionAttribute("baseroute") == null) {
            clientSession.setConnectionAttribute("baseroute",
                    getRoutingData(clientIp, config));
        }
        if (clientSession.getConnectionAttribute("server") == null) {
            try {
                // If no external DNS name suits the client, the failure is logged and server stays
                // unset.
                String serverName = config.getExternalDNSName(clientIp);
                clientSession.setConnectionAttribute("server",
                        serverName);
            } catch (NetworkServiceException nse) {
                LaunchLogPolicy.POLICY.noSuitableExternalDNSName(clientIp);
            }
        }
        if (clientSession
                .getConnectionAttribute("firewalltraversal") == null) {
            // we need to decide if we do the firewall settings or not
            String path = config.getProxyUrl();
            // Firewall traversal is true exactly when a non-empty proxy URL is configured.
            String setting = Boolean.FALSE.toString();
            if (path != null && path.length() > 0) {
                setting = Boolean.TRUE.toString();
            }
            clientSession.setConnectionAttribute(
                    "firewalltraversal", setting);
        }
        // Without a helper port, tccportfile is set to the current time in milliseconds followed
        // by .port.
        if (clientSession.getTCCHelperPort() == null) {
            // we gotta generate an 'old-style' semaphore
            clientSession.setConnectionAttribute("tccportfile",
                    Long.toString(System.currentTimeMillis()) + ".port");
        }

        URL tccBaseURL = null;
        String tccbase;
        try {
            // A missing or malformed base URL leaves tccBaseURL null, since new URL throws
            // MalformedURLException in both cases.
            tccbase = wci.getTccBaseURL();
            tccBaseURL = new URL(tccbase);
        } catch (MalformedURLException e) {
            // don't change anything
        }

        clientSession.generateGatewayAttribute(config, tccBaseURL);

        // A connection cookie is made only once. It is stored against this session's session:view
        // id, and the view is marked as owner of that mapping.
        if (clientSession.getConnectionCookie() == null) {
            // generate a new temporary cookie for the server outpost mapping
            String cookie = clientSession.generateConnectionCookie(config);
            WebservicesInfo.storeServerOutpostMapping(cookie, clientSession.getSessionViewId(sessionId));
            clientSession.setAsServerOutpostMappingOwner();
        }
    }

    protected String generateAuthenticateResponse(WebtopSessionObject wtso,
            AsadFeatureList features, String viewId, IServerPolicy config,
            Map<String, String> loginAttrs, WebservicesConnectionInfo wsci) throws SOAPCallException,
            NamingException {
        // Builds the login reply and mirrors its values into loginAttrs: the session cookie,
        // administrator status, login features, the server attributes and, when the session has
        // other views, their ids and connection state.
        String globalSessionId = wtso.getSessionID();
        WebservicesReply xml = new WebservicesReply(wsci.getResponseType());
        xml.startResponse();
        // The cookie is the session cookie plus the view id; e.g. abc and v2 give abc:v2.
        StringBuilder sessionCookie = new StringBuilder(wtso.getSessionCookie());
        sessionCookie.append(":");
        sessionCookie.append(viewId);
        xml.element( "scottasessioncookie", sessionCookie.toString());
        loginAttrs.put("scottasessioncookie", sessionCookie.toString());

        // admin search goes at the top
        String admins = getAdminRoles(wtso.getGlobalSessionObject()
                .getValidUserContext(globalSessionId));
        // Administrator means getAdminRoles returned a non-empty string; the roles are then listed
        // as adminresources.
        boolean isAdmin = !admins.equals("");
        if (isAdmin) {
            xml.element( "isadministrator", Boolean.TRUE.toString());
            loginAttrs.put("isadministrator", Boolean.TRUE.toString());
            xml.element( "adminresources", admins);
            loginAttrs.put("adminresources", admins);
        } else {
            xml.element( "isadministrator", Boolean.FALSE.toString());
            loginAttrs.put("isadministrator", Boolean.FALSE.toString());
        }

        // Login features are written before serverattributes, and the template owner they yield
        // fills scottasessiontemplateowner.
        String templateOwner = addLoginFeatures(xml, features);

        xml.startElement("serverattributes");
        xml.element( "scottasessionid", globalSessionId);
        loginAttrs.put("scottasessionid", globalSessionId);
        xml.element( "scottasessiontemplateowner", templateOwner);
        loginAttrs.put("scottasessiontemplateowner", templateOwner);
        xml.element( "scottasessionowner", wtso.getLorranixUser());
        loginAttrs.put("scottasessionowner", wtso.getLorranixUser());
        xml.endElement("serverattributes");

        Map views = wtso.getGlobalSessionObject().getViewList();
        // The views element appears only when the session has more than one view, and it lists all
        // but the current one. In loginAttrs each view overwrites the previous one, so the map
        // keeps the last.
        if (views.size() > 1) {
            xml.startElement("views");
            Iterator itViews = views.values().iterator();
            while (itViews.hasNext()) {
                ClientSessionObject cso = (ClientSessionObject) itViews.next();
                if (cso.getViewId().equals(viewId)) {
                    continue;
                }
                xml.startElement("view");
                xml.element( "viewid", cso.getViewId());
                loginAttrs.put("viewid", cso.getViewId());
                xml.element( "tccconnection", cso
                        .getConnectionAttribute("tccconnection"));
                loginAttrs.put("tccconnection", cso
                        .getConnectionAttribute("tccconnection"));
                xml.endElement("view");
            }
            xml.endElement("views");
        }

        xml.endResponse();
        return (xml.toString());
    }

    private String addLoginFeatures(WebservicesReply xml,
            AsadFeatureList loginFeatures) throws SOAPCallException {
        // Writes each login feature as an element, skipping four printer and display features and
        // renaming display name to cn. The ensequivname value is returned instead of written; the
        // result is null when that feature is absent or the list is null.
        String templateOwner = null;
        if (loginFeatures != null) {
            AsadList features = loginFeatures.items();
            Enumeration featureList = features.enumerator();
            while (featureList.hasMoreElements()) {
                AsadFeature currentFeature = (AsadFeature) featureList
                        .nextElement();
                String elementName = currentFeature.name().toString();
                String lcName = elementName.toLowerCase();
                if (lcName.equals("defaultprinterinfo")
                        || lcName.equals("extendedprinterinfo")
                        || lcName.equals("webtopdisplayframeurl")
                        || lcName.equals("webtop session")) {
                    continue;
                }
                String elementValue = currentFeature.data().toUTF8String();
                if (lcName.equals("ensequivname")) {
                    templateOwner = elementValue;
                } else if (lcName.equals("display name")) {
                    xml.element( "cn", elementValue);
                } else {
                    xml.element( elementName, elementValue);
                }
            }
        }
        return (templateOwner);
    }

    protected void checkErrorCode(LoginCtx ctx) throws SOAPCallException {
        // Turns a non-zero login error code into a fault whose detail holds the login features,
        // the additional credential prompts and any error string. 12, 25, 27 and any unlisted code
        // give Client.LoginFailed; 13 takes its type from the prompts; the other listed codes each
        // have their own type.
        int code = ctx.getErrorcode();
        String errType = null;
        if (code == 0) {
            return;
        }
        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        addFeatureList(xml, ctx.getLoginRespFeatureList());
        errType = addDisambiguationDetails(xml, ctx);
        xml.endResponse();
        switch (code) {
        case 12:
        case 25:
        case 27:
            throw new SOAPCallException(xml.toString(), "Client.LoginFailed");
        case 13:
            throw new SOAPCallException(xml.toString(), errType);
        case 35:
            throw new SOAPCallException(xml.toString(), "Server.EvalExpired");
        case 34:
            throw new SOAPCallException(xml.toString(), "Server.NoLicense");
        case 33:
            throw new SOAPCallException(xml.toString(), "Server.ServerDisabled");
        case 26:
            throw new SOAPCallException(xml.toString(),
                    "Server.AnonDisabled");
        case 38:
            throw new SOAPCallException(xml.toString(),
                    "Client.LoginVetoed");
        default:
            throw new SOAPCallException(xml.toString(),
                    "Client.LoginFailed");
        }
    }

    protected String addDisambiguationDetails(WebservicesReply xml,
            LoginCtx ctx) throws SOAPCallException {
        // Writes additionalcreds with one logincred per clarification attribute, holding its name
        // and prompts. The type is Client.AmbiguousLogin unless an attribute named scottapassword
        // appears, which makes it Client.PasswordAged.
        String errType = "Client.AmbiguousLogin";
        AsadList clarification = ctx.getClarification();
        xml.startElement("additionalcreds");
        if (clarification != null) {
            Enumeration clarifiers = clarification.enumerator();
            while (clarifiers.hasMoreElements()) {
                xml.startElement("logincred");
                AsadAttribute attribute = (AsadAttribute) clarifiers
                        .nextElement();
                String attrName = attribute.name().toString();
                if (attrName.equals("scottapassword")) {
                    errType = "Client.PasswordAged";
                }
                xml.element( "attrname", attrName);
                Enumeration categories = attribute.values().enumerator();
                while (categories.hasMoreElements()) {
                    AsadValue value = (AsadValue) categories.nextElement();
                    xml.element( "prompt", value.value().toString());
                }
                xml.endElement("logincred");
            }
        }
        // additionalcreds is written even when there is no clarification list.
        xml.endElement("additionalcreds");
        if (ctx.getLoginErrorStr() != null) {
            xml.element( "errorstring", ctx.getLoginErrorStr());
        }
        return (errType);
    }

    private String mapClientId(String clientId) {
        // Null or empty ids are returned as given. A recorded mapping is used once and removed, so
        // a later call with the same id gets the id back unchanged.
        if (clientId == null || clientId.length() == 0) {
            return (clientId);
        }
        String transParent = GlobalSessionObject
                .getIdClientIdMapping(clientId);
        if (transParent != null) {
            GlobalSessionObject.removeIdClientIdMapping(clientId);
        } else {
            transParent = clientId;
        }
        return (transParent);
    }

    private void assignParentView(ClientSessionObject cso, String clientId) {
        // Makes the view named by clientId the parent of cso and shares that view's client
        // connection with it.
        ClientSessionObject transParent = cso.getParentView(clientId);
        cso.setParent(transParent);
        cso.associateClient(transParent.getClientConnection());
    }

    private String forwardSearchRequest(String node, int port,
            WebservicesReply xml, Collection attributes,
            ClientSessionObject cso, CachedSearch search, String sessionId,
            IServerPolicy config, int limit) throws SOAPCallException,
            NamingException {
        // Runs adminSearchStart on a peer with the search narrowed to the queued ids, no result
        // cap and an empty search id. limit, computed in addResults from the time budget, is
        // passed to forwardRequest. A communication failure gives null, which addResults treats as
        // no reply.
        String peerSearchSpec = buildPeerSearchSpec(search.getSearchSpec(),
                attributes);
        Object[] parms = new Object[] { sessionId, peerSearchSpec,
                search.getDesiredAttributes(), Integer.valueOf(0), "" };
        String returnString = null;
        try {
            returnString = (String)ClientSessionObject.forwardRequest(node, port, 
                    "webtopsession", "adminSearchStart", parms, true, config, limit);
        } catch (CommunicationException ce) {}
        return (returnString);
    }

    private void addServiceLaunchEntry(IServerPolicy config, 
            String lorranixUser, GlobalSessionObject gso) {
        // Records a service launch for the user, with the policy's device-mapping setting.
        gso.addServiceLaunch(lorranixUser, config.isDeviceMappingEnabled());
    }

    private String purgeLocalSession(DirContext validUserContext,
            String messageId, String sessionId, 
            IServerPolicy config) throws NamingException {
        // Clears a stale session on this node. The owner is read from the session's directory
        // entry, and the model purges the session for that owner. The reply is empty either way.
        StringBuilder searchSpec = new StringBuilder("(");
        searchSpec.append("scottasessionid");
        searchSpec.append("=");
        searchSpec.append(escapeFilterValue(sessionId));
        searchSpec.append(")");
        SearchControls controls = new SearchControls(
                SearchControls.SUBTREE_SCOPE, 0, 0, new String[] { "scottasessionowner" }, false,
                false);
        DirContext activeDir = (DirContext) validUserContext.lookup(config
                .getTFNGlobalServiceRoot("views"));
        NamingEnumeration searchResults = activeDir.search("", searchSpec
                .toString(), controls);
        // Only the first search result is used.
        SearchResult result = (SearchResult) searchResults.next();
        Attribute owner = result.getAttributes().get("scottasessionowner");
        if (owner != null) {
            model.purgeWebtopSession(config, sessionId,
                    owner.get().toString());
        }
        WebservicesReply xml = new WebservicesReply();
        xml.startResponse();
        xml.endResponse();
        return (xml.toString());
    }

    private static String escapeFilterValue(String value) {
        // Escapes the five characters with special meaning in directory filters as a backslash
        // plus two hex digits; e.g. a*b becomes a\2ab and (x) becomes \28x\29. null stays null.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    protected static String getSessionTokenForLaunch(String sessionCookie) {
        // Static counterpart of getSessionToken for launch code; it uses the same shared store and
        // performs no session check.
        String sessionToken = m_tokenStore.addMapping(sessionCookie);
        return sessionToken;
    }

    private SignedDataVerifier loadVerifier(String algorithm) {
        // Returns null when the factory cannot make a verifier for the algorithm; verifySignature
        // turns that into Server.NoSignatureVerifier.
        SignedDataVerifier verifier = null;
        try {
            verifier = SignedDataVerifierFactory.createSignedDataVerifier(algorithm);
        } catch (SignedDataException e) {
            // log the failure, the caller handles a missing verifier
            SigningLogPolicy.POLICY.createSignedDataVerifierFailed(e);
        }
        
        return verifier;
    }
    
    private void verifySignatureAlgorithm(IServerPolicy config, String signatureAlgorithm)
            throws SOAPCallException {
        
        // compare the algorithm with the whitlist that's in config
        String[] signatureWhitelist = config.getSignatureAlgorithmWhitelist();
        // An empty algorithm or a missing whitelist is rejected. A whitelist entry matches after
        // trimming and ignoring case, but the requested name is not trimmed; e.g. the entry "
        // SHA256withRSA " accepts sha256withrsa.
        if (signatureAlgorithm.length() <= 0 || null == signatureWhitelist) {
            throw new SOAPCallException("Server.SignatureRejected");
        } else {
            for (String sa : signatureWhitelist) {
                if (sa.trim().equalsIgnoreCase(signatureAlgorithm)) {
                    return;
                }
            }
        }

        // algorithm is not in the whitelist, reject the method call
        throw new SOAPCallException("Server.SignatureRejected");
    }
    
    private String generateSignedDataChallengeResponse(String uid, Integer timeRange) throws 
    SOAPCallException, SignedDataException {
        // Reply for the first signed-data round: only a challenge tied to the uid and time range.
        String challenge = ChallengeManager.generateChallenge(uid, timeRange);
        WebservicesReply xml = new WebservicesReply();

        xml.startResponse();
        xml.element("challenge", challenge);
        xml.endResponse();
        return (xml.toString());
    }
    
    private boolean verifySignature(IServerPolicy config, String signature, 
            String signatureAlgorithm, String signedData) throws SOAPCallException {
        
        //
        // verify the signature algorithm, load an appropriate verifier
        // for it
        //
        verifySignatureAlgorithm(config, signatureAlgorithm);
        SignedDataVerifier verifier = loadVerifier(signatureAlgorithm);
        if (null == verifier) {
            throw new SOAPCallException("Server.NoSignatureVerifier");
        }

        //
        // base64url decode the signature and run the verifier over the
        // UTF-8 bytes of the signed data
        //
        Base64.Decoder decoder = Base64.getUrlDecoder();
        byte[] sigBytes = null;
        try { 
            // The URL-safe alphabet uses - and _, so a signature in the standard alphabet
            // containing + or / fails here as Server.SignatureDecodeFailed. Padding is optional.
            sigBytes = decoder.decode(signature); 
        } catch(IllegalArgumentException ex) { 
            throw new SOAPCallException(ex.getMessage(), "Server.SignatureDecodeFailed");
        }
        // The signed data is verified as its UTF-8 bytes, so the signer must have signed that same
        // encoding.
        return verifier.verify(signedData.getBytes(StandardCharsets.UTF_8), sigBytes);
    }
}

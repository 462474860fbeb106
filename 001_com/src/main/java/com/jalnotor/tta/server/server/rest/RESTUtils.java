package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.endpoint.ConnectionPoint;
import com.jalnotor.tta.server.endpoint.ForwardedConnectionInfo;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;
import com.lorranix.tta.webservices.Item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * A collection of utility methods for REST web services.
 */
public class RESTUtils {
    /**
     * URI for REST String constants
     */
    public static final String REST_BASE = "/api/";

    /** String constant for use with automatic logout operation */
    public static final String SUSPENDED = "suspended";

    /* Private constants */
    private static final String SIGNED_DATA_ENCODING  = "OSGD-Signed-Data-Encoding";
    private static final String SIGNATURE_ALGORITHM   = "OSGD-Signature-Algorithm";
    private static final String DATA_SIGNATURE        = "OSGD-Data-Signature";
    private static final String SIGNED_DATA           = "OSGD-Signed-Data";
    private static final String HOST                  = "Host";
    private static final String FRONT_END_PORT        = "Front-End-Port";
    private static final String FRONT_END_PROTOCOL    = "Front-End-Protocol";
    private static final String ORIGIN                = "Origin";
    private static final String FORWARDED             = "Forwarded";
    private static final String X_FORWARDED_FOR       = "X-Forwarded-For";
    private static final String PROP_CONNECTIONPOINT  = "connectionpoint";
    private static final String CODE                  = "code";
    private static final String MESSAGE               = "message";
    private static final String CLIENT_ID             = "clientid";
    private static final String DELIMITER             = "&";
    private static final String EQUALS                = "=";

    private static final Logger LOG = Logger.getLogger(RESTUtils.class.getName());

    /**
     * true if client uses Installed Client
     * @param clientType string indicating client type
     * @return true if clientType = installed (case is ignored)
     */
    public static boolean isInstalledClient(String clientType) {
        return (clientType != null && clientType.equalsIgnoreCase("installed"));
    }

    /**
     * Build the full document-style service name for the given webservice.
     * @param webservice to convert
     * @return full service name
     */
    public static String getServiceName(String webservice) {
        StringBuilder buffer = new StringBuilder("http://sgd.sun.com/webservices/");
        buffer.append("document");
        buffer.append("/");
        buffer.append(webservice);
        return buffer.toString();
    }

    /**
     * Construct a SessionIdentifier for the provided cookie and check to see if connection is active
     * param cookie representing session
     * @return true if there is a connection to the active TCC; false otherwise
     */
    public static boolean hasInitializedTccConnection(String cookie) {
        try {
            SessionIdentifier id = new SessionIdentifier(cookie, true);
            WebtopSessionObject sessionObject =
                    SOAPComponentBean.getWebtopSessionObject(WebtopSessionModel.getInstance(), id);
            return (sessionObject.getGlobalSessionObject().haveClientConnection() &&
                    sessionObject.getClientSessionObject(id.getViewId()).getClientAttributesAvail())?true:false;
        } catch (SOAPCallException ex) {
            return false;
        }
    }

    /**
     * Get viewId of view with active client connection
     * @param cookie of current session
     * @return viewId or NULL if no view found with active client connection
     */
    public static String getViewWithTCC(String cookie) {
        String viewIdWithClient = null;
        try {
            SessionIdentifier id = new SessionIdentifier(cookie, true);
            Map<String, ClientSessionObject> clientSessions =
                    SOAPComponentBean.getClientSessionObjects(WebtopSessionModel.getInstance(),
                                                              id.getSessionId());
            for (Map.Entry<String, ClientSessionObject> entry: clientSessions.entrySet()) {
                // This loop does not stop at the first match, so when several views have a client
                // connection, the last one the map yields is returned.
                if (entry.getValue().haveClientConnection()) {
                    viewIdWithClient = entry.getKey();
                }
            }
        } catch (SOAPCallException ex) {
            // On a lookup failure, null is returned, the same value as when no view has a
            // connection.
            LOG.log(Level.WARNING, "Caught exception checking view status: {0}", ex);
        }
        return viewIdWithClient;
    }

    /**
     * Authenticate the user using the provided credentials. On success
     * return the session data.
     * @param requestContext
     * @param user
     * @param password
     * @param locale of user
     * @param clientId
     * @return
     * @throws RESTWebServiceException
     */
    public static JsonObject authenticate(ContainerRequestContext requestContext, String user, String password,
                                          String locale, String clientId) throws RESTWebServiceException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("username", user);
        arguments.put("password", password);
        arguments.put("clientid", clientId);
        arguments.put("locale", locale);

        String session = RESTWebserviceInvoker.invoke(null,
                getServiceName("webtopsession"), "authenticate", arguments, RESTUtils.getDataFromClientRequest(requestContext));

        return Json.createReader(new StringReader(session)).readObject();
    }

    /**
     * Set the cookie and url properties and start the client.
     * @param requestContext
     * @param sessionCookie
     * @param userAgent
     * @return ViewIdentifier of this view
     * @throws RESTWebServiceException
     */
    public static String startClient(ContainerRequestContext requestContext, String sessionCookie, String userAgent)
                                                        throws RESTWebServiceException {

        String baseUrl = "/client";

        ConnectionPoint entrypoint = (ConnectionPoint) requestContext.getProperty(PROP_CONNECTIONPOINT);
        if (entrypoint != null) {
            baseUrl = entrypoint.toString();
        }

        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("cookie", sessionCookie);
        arguments.put("userAgent", userAgent);
        arguments.put("baseUrl", baseUrl);
        arguments.put("version", "");
        arguments.put("type", "standalone");

        Map<String, String> data = getDataFromClientRequest(requestContext);
        RESTWebserviceInvoker.invoke(sessionCookie,
               RESTUtils.getServiceName("webtopsession"), "setTCCConfiguration", arguments, data);

        arguments = new LinkedHashMap<>();
        arguments.put("cookie", sessionCookie);
        arguments.put("id", "");
        arguments.put("handlerUrl", "");
        arguments.put("target", "");
        return RESTWebserviceInvoker.invoke(sessionCookie,
               RESTUtils.getServiceName("webtopsession"), "startTCC", arguments, data);
    }

    /**
     * Call modifySession Session Manager webservice
     * @param requestContext
     * @param sessionCookie
     * @param attributes for adding to session
     * @throws RESTWebServiceException
     */
    public static void modifySession(ContainerRequestContext requestContext, String sessionCookie,
            Item[] attributes) throws RESTWebServiceException {

        Map<String, Object> arguments = new LinkedHashMap<String, Object>() {
            {
                put("cookie", sessionCookie);
                put("data", attributes);
                put("mode", "replaceattributes");
            }};

        RESTWebserviceInvoker.invoke(sessionCookie, RESTUtils.getServiceName("webtopsession"),
                "modifySession", arguments, RESTUtils.getDataFromClientRequest(requestContext));
    }

    /**
     * Is this a new session?  Check views tag.  View tag will be missing for only 1 view; a
     * JsonArray for more than 1 view.
     * @param sessionData from session introspection
     * @return true if first view; false otherwise
     */
    public static boolean isNewSession(JsonObject sessionData) {
        JsonObject views = sessionData.getJsonObject("views");
        if (views != null) {
            try {
                // A single view is read as an object. When there are several views, getJsonObject
                // throws ClassCastException on the array, and the catch block checks the array
                // instead.
                return (views.getJsonObject("view") == null);
            } catch (ClassCastException ex) {
                JsonArray viewsArray = views.getJsonArray("view");
                return (viewsArray == null || viewsArray.isEmpty());
            }
        }
        // If there is no "views" member at all, the session is also treated as new.
        return true;
    }

    /**
     * Set the automatic logout attribute to suspended and register a TCC event
     * listener for AutomaticLogout.
     * @param requestContext
     * @param sessionCookie
     * @throws RESTWebServiceException
     */
    public static void enableAutomaticLogout(ContainerRequestContext requestContext,
            final String sessionCookie) throws RESTWebServiceException {

        Map<String, String> data = getDataFromClientRequest(requestContext);
        modifyAutomaticLogout(requestContext, sessionCookie, SUSPENDED);

        Map<String, Object> event = new LinkedHashMap<String, Object>() {
            {
                put("cookie", sessionCookie);
                put("name", "AutomaticLogout");
            }};

        RESTWebserviceInvoker.invoke(sessionCookie, RESTUtils.getServiceName("event"),
                "registerTCCEventListener", event, data);
    }

    /**
     * Set the automatic logout attribute of the session.
     * @param requestContext
     * @param sessionCookie
     * @param value
     * @throws RESTWebServiceException
     */
    public static void modifyAutomaticLogout(ContainerRequestContext requestContext,
            final String sessionCookie, String value)
            throws RESTWebServiceException {

        modifySession(requestContext, sessionCookie, new Item[]{new Item("automaticlogout", value)});
    }

    /**
     * Get the client entry point from the Front-End-Protocol, Front-End-Port and Host
     * headers, or otherwise from the request URI.
     * @param requestContext
     * @return ConnectionPoint
     * @throws MalformedURLException
     */
    public static ConnectionPoint getClientEntryPoint(ContainerRequestContext requestContext)
            throws MalformedURLException {

        String forward_protocol = requestContext.getHeaderString(FRONT_END_PROTOCOL);
        String forward_port = requestContext.getHeaderString(FRONT_END_PORT);
        String host = requestContext.getHeaderString(HOST);
        // All three front-end headers must be present, and the port must parse as an integer.
        // Otherwise the entry point comes from the request's absolute URI.
        if (forward_protocol != null && host != null && forward_port != null) {
            try {
                int forward_port_number = Integer.parseInt(forward_port);
                return new ConnectionPoint(host, forward_protocol, forward_port_number);
            } catch (NumberFormatException e) {
                LOG.log(Level.WARNING, "Front-end-port is not a number: {0}", forward_port);
            }
        }

        return convertToConnectionPoint(requestContext.getUriInfo().getAbsolutePath().toString());
    }

    /**
     * Determine the client entry point and call the setTCCConfiguration and startTCC
     * web services. If present also add signed data to session.
     * @param sessionCookie
     * @param requestContext
     * @throws RESTWebServiceException
     */
    public static void setClientEntryPoint(String sessionCookie, ContainerRequestContext requestContext)
            throws RESTWebServiceException {

        Map<String, String> data = getDataFromClientRequest(requestContext);

        try {
            final ConnectionPoint entrypoint = getClientEntryPoint(requestContext);
            // The entry point is saved on the request so that startClient later uses it as baseUrl
            // instead of "/client".
            requestContext.setProperty(PROP_CONNECTIONPOINT, entrypoint);

            Map<String, Object> arguments = new LinkedHashMap<String, Object>() {
                {
                    put("cookie", sessionCookie);
                    put("user-agent", "");
                    put("baseurl", entrypoint.toString());
                    put("version", "");
                    put("type", "");
                }};

            RESTWebserviceInvoker.invoke(sessionCookie,
                    RESTUtils.getServiceName("webtopsession"), "setTCCConfiguration", arguments, data);

           arguments = new LinkedHashMap<String, Object>() {
                {
                    put("cookie", sessionCookie);
                    put("helperid", "");
                    put("handlerurl", "");
                    put("target", "");
                }};

            RESTWebserviceInvoker.invoke(sessionCookie,
                    RESTUtils.getServiceName("webtopsession"), "startTCC", arguments, data);

        } catch (MalformedURLException e) {
            LOG.log(Level.WARNING, "Client entry point data is missing");
            // A malformed entry point skips both web service calls and the signed-data step, and
            // is only logged.
            return;
        }

        final String sd = requestContext.getHeaderString(SIGNED_DATA);
        final String ds = requestContext.getHeaderString(DATA_SIGNATURE);
        final String sa = requestContext.getHeaderString(SIGNATURE_ALGORITHM);
        final String se = requestContext.getHeaderString(SIGNED_DATA_ENCODING);
        // Signed data is added only when the data, signature and algorithm headers are all
        // present. The encoding header is optional.
        if (ds != null && sd != null && sa != null) {
            LOG.log(Level.FINEST, "Modifying session with signed data");
            final List<Item> list = new ArrayList<>();
            list.add(new Item("signature", ds));
            list.add(new Item("signature-algorithm", sa));
            if (se != null) {
                list.add(new Item("signed-data-encoding", se));
            }

            Map<String, Object> arguments = new LinkedHashMap<String, Object>() {
                {
                    put("cookie", sessionCookie);
                    put("data", sd);
                    put("signature", list);
                    put("mode", "add-signed");
                }};

            RESTWebserviceInvoker.invoke(sessionCookie,
                RESTUtils.getServiceName("webtopsession"), "modifySessionWithSignedData", arguments, data);

        }
    }

    /**
     * Breakup URL into host, port and protocol
     * @param url of REST web service
     * @return ConnectionPoint
     * @throws MalformedURLException
     */
    public static ConnectionPoint convertToConnectionPoint(String url)
            throws MalformedURLException {

        URL whole = new URL(url);

        int port = whole.getPort();

        if (port < 0) {
            port = whole.getDefaultPort();
        }

        return new ConnectionPoint(whole.getHost(), whole.getProtocol(), port);
    }

    /**
     * Get Base URI, which all REST URIs share.
     * @param policy
     * @param isSecure
     * @return Base URI, which all REST URIs share
     */
    public static String getBaseUri(IServerPolicy policy, boolean isSecure) {
        int port = policy.getRESTPort();
        String host = policy.getRESTAddress();

        StringBuilder sb = new StringBuilder();

        if (isSecure) {
            sb.append("https://");
        } else {
            sb.append("http://");
        }

        sb.append(host);
        sb.append(":");
        sb.append(port);

        sb.append(REST_BASE);
        return sb.toString();
    }

    /**
     * convert a json string into a json object
     * @param in to convert
     * @return json object
     */
    public static JsonObject convertStringToJsonObject(String in) {
        JsonReader reader = Json.createReader(new StringReader(in));
        return reader.readObject();
    }

    /**
     * This returns a JSON object with "code" and "message" members, for example
     * {"code":"Server.Exception","message":"..."}.
     */
    public static String buildErrorString(String code, String message) {

        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add(CODE, code);
        builder.add(MESSAGE, message);
        StringWriter stringer = new StringWriter();
        JsonWriter writer = Json.createWriter(stringer);
        writer.writeObject(builder.build());

        return stringer.toString();
    }

    /**
     * Get the client IP. Normally this is available in the Forwarded header, but if it is
     * not then check the X-Forwarded-For header.
     * @param requestContext for the request
     * @return IP of client or null if not available
     */
    public static String getClientIP(ContainerRequestContext requestContext) {
        String clientIP = getClientIPFromForwarded(requestContext.getHeaderString(FORWARDED));

        // X-Forwarded-For is used only when the Forwarded header gives no "for" value.
        if (clientIP == null) {
            clientIP = getClientIPFromXForwardedFor(requestContext.getHeaderString(X_FORWARDED_FOR));
        }
        return clientIP;
    }

    /**
     * Get the clientip from the X-Forwarded-For header (if it exists)
     * X-Forwarded-For: <client>, <proxy1>, <proxy2>
     * @param xForwardedFor (may be null or empty)
     * @return the client ip
     */
    public static String getClientIPFromXForwardedFor(String xForwardedFor) {
        String clientip = null;

        if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
            String[] temp = xForwardedFor.split(",");
            if (temp.length >= 1) {
                clientip = temp[0];
            }
        }
        return clientip;
    }

    /**
     * Get the clientip from the Forwarded header (if it exists)
     * Forwarded: for=192.0.2.60;proto=http;by=203.0.113.43
     * Note that the "for" value may be quoted.
     * @return the client ip or null
     */
    public static String getClientIPFromForwarded(String forwarded) {
        Map<String, String> map = ForwardedConnectionInfo.parse(forwarded);
        return map.get("for");
    }

    /**
     * Get needed data items from the request for lorranix
     * @param request
     * @return a map of needed items
     */
    public static IRestClientData getDataFromClientRequest(ContainerRequestContext request) {
        IRestClientData data = new IRestClientData.Data();
        // Both values may be null if the request properties were never set.
        data.put("clientip", (String)request.getProperty("scottasessionclientip"));
        data.put("locality", (String)request.getProperty("locality"));

        return data;
    }

    /**
     * Associate the view with a running Lorranix Client Component (TCC) if one can be
     * found associated with this session.
     * @param requestContext
     * @param sessionCookie
     * @return the TCC id
     * @throws RESTWebServiceException
     */
    public static String associateTCC(ContainerRequestContext requestContext, String sessionCookie)
            throws RESTWebServiceException {

        String viewForTcc = getViewWithTCC(sessionCookie );
        // Without a view that has a client connection, no association call is made and null is
        // returned.
        if (viewForTcc == null) {
            return null;
        }

        Map<String, Object> arguments = new LinkedHashMap<>();
            arguments.put("cookie", sessionCookie);
            arguments.put("id", viewForTcc);

            return RESTWebserviceInvoker.invoke(sessionCookie,
                    RESTUtils.getServiceName("webtopsession"), "associateTCC", arguments,
                    RESTUtils.getDataFromClientRequest(requestContext));
    }

    /**
     * Get the Locale of the user if it is available. If the Locale is not found, use the
     * default.
     * @param requestContext
     * @param defaultLocalle
     * @return the Locale of the user if it iss available, otherwise the defaultLocale
     */
    public static String getLanguage(ContainerRequestContext requestContext, String defaultLocalle) {

        String language = LanguageParser.getPreferredLanguage(requestContext);
        if (language == null) {
            language = defaultLocalle;
        }
        // The chosen language is stored as the "locality" property, which getDataFromClientRequest
        // later reads for every web service call.
        requestContext.setProperty("locality", language);
        return language;
    }

    /**
     * Get the name for the clientId
     * @param requestContext
     * @param defaultClientId
     * @return
     */
    public static String getClientId(ContainerRequestContext requestContext, String defaultClientId) {
        // Check query parameters.
        String clientId = requestContext.getUriInfo().getQueryParameters().getFirst(CLIENT_ID);

        // If this has an entity, check the contents.
        if (clientId == null && requestContext.hasEntity()) {
            // getBody puts back a replay stream, so the entity can still be read after the client
            // id is taken from it.
            String contents = getBody(requestContext);
            if (contents != null) {
                MediaType mediaType = requestContext.getMediaType();
                // Only JSON and form media types are checked. Parameters such as charset are
                // ignored by comparing type and subtype only.
                MediaType baseType = (mediaType == null) ? null
                        : new MediaType(mediaType.getType(), mediaType.getSubtype());
                if (MediaType.APPLICATION_JSON_TYPE.equals(baseType)) {
                    JsonObject json = RESTUtils.convertStringToJsonObject(contents);
                    if (json.containsKey(CLIENT_ID)) {
                        clientId = json.getString(CLIENT_ID);
                    }
                } else if (MediaType.APPLICATION_FORM_URLENCODED_TYPE.equals(baseType)) {
                    MultivaluedMap<String,String> rawFields = RESTUtils.parseFormBody(contents);
                    clientId = rawFields.getFirst(CLIENT_ID);
                }
            }
        }

        // If we still don't have one, use the default.
        if (clientId == null) {
            clientId = defaultClientId;
        }
        LOG.log(Level.FINEST, "ClientId is {0}", clientId);
        return clientId;
    }

    /**
     * Parse the String and return equivalent MultivaluedMap.
     * @param content
     * @return MultivaluedMap representing the contents
     */
    public static MultivaluedMap<String, String> parseFormBody(String content) {
        MultivaluedMap<String, String> result = new MultivaluedHashMap<>();
        // Pairs are split on "&" and then on the first "=" only. For example, "a=b=c&d" gives a ->
        // "b=c" and d -> null.
        String[] params = content.split(DELIMITER);
        for (String param : params) {
            String[] elems = param.split(EQUALS, 2);
            try {
                String key = URLDecoder.decode(elems[0], "UTF-8");
                if (elems.length == 1) {
                    result.add(key, null);
                } else {
                    result.add(key, URLDecoder.decode(elems[1], "UTF-8"));
                }
            } catch (UnsupportedEncodingException ex) {
                // A pair that fails to decode is logged and dropped, and the remaining pairs are
                // still parsed.
                LOG.log(Level.FINEST, "Unable to decode {0}: {1}", new Object[] {param, ex});
            }
        }
        return result;
    }

    /**
     * Get the body from the request context.
     * @param requestContext
     * @return the body as a String
     */
    public static String getBody(ContainerRequestContext requestContext) {
        String result = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream is = requestContext.getEntityStream()){
            // The body is copied one byte at a time until read() returns -1, so the whole entity
            // is held in memory before it is decoded.
            int next = is.read();
            while (next != -1) {
                bos.write(next);
                next = is.read();
            }
            byte[] bytes = bos.toByteArray();
            if (bytes.length > 0) {
                requestContext.setEntityStream(new ByteArrayInputStream(bytes));
                // Store a replay stream holding the same bytes, because reading the entity drains
                // the original stream and later filters and resource methods would otherwise see
                // an empty body. This only happens when the body is non-empty.
                result = new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            LOG.log(Level.FINE, "Failed to read body {0}", ex);
        }
        return result;
    }

}

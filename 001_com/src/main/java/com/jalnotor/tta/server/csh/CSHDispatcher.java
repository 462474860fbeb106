/*
 * Routes webtop client-side events for one client session to the place their destination names,
 * and sends SO restart and connection-lost requests. messageSent first filters by view id and
 * hands logout and profile events to the ClientSessionObject. It then builds a SOAP call for an
 * internal or external handler, passes the event to the server-side handler service, or posts it
 * as XML through the webserver connector. The destination, handler, target and connection id held
 * by the Dispatcher base class choose the route and fill the SOAP arguments. Each SOAP call goes
 * through the shared ClientSessionObject and carries its transaction id.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.common.Dispatcher;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.endpoint.ClientInfoFactory;
import com.jalnotor.tta.server.endpoint.EndPointInfo;
import com.jalnotor.tta.server.endpoint.EndPointInfoException;
import com.jalnotor.tta.server.endpoint.EndPointInfoProvider;
import com.jalnotor.tta.server.endpoint.ForwardedConnectionInfo;
import com.jalnotor.tta.server.soapcommands.SOAPCommandsLogPolicy;

import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CSHDispatcher
extends Dispatcher {


    public CSHDispatcher(String sessionid,
                         String webtopName,
                         String destination,
                         String handler,
                         String target,
                         String connectionId,
                         String data,
                         ClientSessionObject clientSessionObject)
    throws IllegalArgumentException {
        super(sessionid, webtopName, destination, handler, target,
              connectionId, data, clientSessionObject);
    }

    /**
     * Used when no target frame is given: the target becomes an empty string and the connection id
     * null.
     */
    public CSHDispatcher(String sessionid,
                         String webtopName,
                         String destination,
                         String handler,
                         String data,
                         ClientSessionObject clientSessionObject)
    throws IllegalArgumentException {
        super(sessionid, webtopName, destination, handler, "",
              null, data, clientSessionObject);
    }

    /**
     * Carries only a session id and a connection id; the name, destination, handler, target and
     * data are all null.
     */
    public CSHDispatcher(String sessionid,
                         String connectionId,
                         ClientSessionObject clientSessionObject)
    throws IllegalArgumentException {
        super(sessionid, null, null, null, null,
              connectionId, null, clientSessionObject);
    }

    /**
     * Carries the webtop name and target but no destination, handler, connection id or data.
     */
    public CSHDispatcher(String sessionid,
                          String webtopName,
                          String target,
                          ClientSessionObject clientSessionObject)
    throws IllegalArgumentException {
        super(sessionid, webtopName, null, null, target,
              null, null, clientSessionObject);
    }

    @Override
    public void messageSent(CSHEvent event) {
        String destination = null;
        // Get Session Object
        ClientSessionObject clientSessionObject = getClientSessionObject();
        // The name is lowercased with the root locale, so the exact match against "print" below
        // also catches an event named "Print".
        String webtopName = event.getName().toLowerCase(Locale.ROOT);

        // If the event was fired from a view (iframe or popup) compare the
        // viewId of the event with the viewId of the session. If they don't
        // match, ignore this event.
        String viewId = event.getViewId();
        // An event without a view id always passes. One with a view id passes only if it equals
        // the session's current view id.
        if (viewId != null && !viewId.equals(clientSessionObject.getViewId())) {
            return;
        }

        // If it's a webtop logout, handle it in the session object.
        if (webtopName.equalsIgnoreCase("tcclogout")) {
            clientSessionObject.loggedOut(getSessionId());
            return;
        }
        else
        if (webtopName.equalsIgnoreCase("Profile")) {
            clientSessionObject.updateProfile(getSessionId(), event.getData(), true, null);
            return;
        }

        SOAPSender soapSender = new SOAPSender(false);

        String data = event.getData();

        // The destination picks one of three routes, compared without case. Anything else is
        // logged as invalid and dropped. Only the internal and external routes fall through to the
        // shared SOAP send below.
        if (getDestination().equalsIgnoreCase("internalhandler")) {
            // print events are ignored for internal handlers
            if (webtopName.equals("print")) {
                return;
            }

            // For an internal handler the handler name becomes the SOAP function name. The data,
            // when present, is sent under an argument named after the target.
            destination = getHandler();

            // The "data" value is optional
            if (data != null) {
                soapSender.addArgument(getTarget(), data.getClass(), data);
            }
        }
        else
        if (getDestination().equalsIgnoreCase("externalhandler")) {
            // Every external handler goes to the SOAP function "webserver", with the frame, a URL
            // built from the handler and the data, and a helper id as arguments.
            destination = "webserver";

            String target = getTarget();
            soapSender.addArgument("frame", target.getClass(), target);

            String url = ClientSessionObject.appendData(getHandler(), data);
            soapSender.addArgument("url", url.getClass(), url);

            String helperId = getConnId();
            // Connection id mapping: "*" becomes an empty helper id and is still sent, because the
            // empty check below is reached only for other values. "default" is replaced by the
            // session's defaulthelperid attribute, and the event is dropped if that attribute is
            // absent. An empty id is logged and dropped, and any other id passes through
            // unchanged.
            if (helperId.equalsIgnoreCase("*")) {
                helperId = "";
            }
            else
            if (helperId.equalsIgnoreCase("default")) {
                helperId = clientSessionObject.getClientAttribute("defaulthelperid");
                if (helperId == null) {
                    LogEvent event1 = CSHLogPolicy.POLICY.noDefaultConnectionIdEvent();
                    if (event1.test()) {
                        event1.log(CSHLogPolicy.POLICY.noDefaultConnectionIdMessage(getSessionId()));
                    }
                    return;
                }
            }
            else
            if (helperId.length() == 0) {
                LogEvent event1 = CSHLogPolicy.POLICY.noConnectionIdAvailableEvent();
                if (event1.test()) {
                    event1.log(CSHLogPolicy.POLICY.noConnectionIdAvailableMessage(getSessionId()));
                }
                return;
            }

            soapSender.addArgument("helperid", helperId.getClass(), helperId);

            // The data was already passed to appendData for the URL. When it is not null it is
            // also sent as its own argument.
            if (data != null) {
                soapSender.addArgument("data", data.getClass(), data);
            }
        }
        else
        if (getDestination().equalsIgnoreCase("serversidehandler")) {
            sendMessageToServerSideHandler(event);
            return;
        }
        else {
            LogEvent logevent = CSHLogPolicy.POLICY.invalidDestinationEvent();
            if (logevent.test()) {
                logevent.log(CSHLogPolicy.POLICY.invalidDestinationMessage(getSessionId()));
            }
            return;
        }

        // Prepare sending SOAP Message
        soapSender.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
        // From here on, destination holds the function to invoke on the SO processor: the handler
        // name for internal routes and "webserver" for external ones.
        soapSender.setProcessorName("SO");
        soapSender.setFunctionName(destination);

        // set conversation id
        soapSender.setMessageId(clientSessionObject.getTransactionId());

        // SEND SOAP MESSAGE
        if (clientSessionObject.sendSoapRequest(soapSender) == false) {
            // A failed send is logged only when implicitLogout() returns false. Nothing is retried
            // and no exception reaches the caller.
            if (!clientSessionObject.implicitLogout()) {
                SOAPCommandsLogPolicy.POLICY.writeToServerOutpostFailed(
                    getSessionId(), destination);
            }
        }
    }

    /**
     * Runs the normal routing again for this dispatcher's own name with null data, so no data
     * argument is added on either SOAP route. The new event has no view id, so the view filter
     * never drops it.
     */
    @Override
    public void exceptionThrown() {
        // send event with null data
        messageSent(new CSHEvent(getSessionId(), getName(), null));
    }

    /**
     * Sends restartData with the client's connection endpoint, a connection cookie that carries a
     * gateway token, and the stored frame, handler URL and helper id. Unlike messageSent, the
     * helper id is sent exactly as stored, with no "*" or "default" mapping. A lookup failure or a
     * failed send is raised as a CSHException.
     */
    @Override
    public void restart()
    throws CSHException {
        ClientSessionObject clientSessionObject = getClientSessionObject();
        SOAPSender soapSender = new SOAPSender(false);
        soapSender.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
        soapSender.setProcessorName("SO");
        soapSender.setMessageId(clientSessionObject.getTransactionId());
        soapSender.setFunctionName("restartData");

        IServerPolicy policy = ServerPolicy.getServerPolicy();

        try {
            // insert server, port and gateway-security-level
            String sourceIp = clientSessionObject.getClientIp();
            URL tccClientURL = clientSessionObject.getTCCClientURL();
            String protocol = clientSessionObject.getConnectionAttribute("gateway-proto");
            // The client endpoint is resolved from the server policy, the client IP, the client
            // URL, any forwarded connection point in the connection attributes, and the gateway
            // protocol. Its host, port and security level become the server, port and security
            // arguments.
            EndPointInfo port = EndPointInfoProvider.getClientEndPoint(ClientInfoFactory.newInstance(policy,
                    sourceIp, tccClientURL,
                    ForwardedConnectionInfo.getConnectionPoint(clientSessionObject.getConnectionAttributes()),
                    protocol));
            String host = port.getClientConnectionHost();
            // The port is boxed, so the argument is typed as Integer rather than String.
            Integer value = port.getConnectionPoint().getPort();
            soapSender.addArgument("server", host.getClass(), host);
            soapSender.addArgument("port", value.getClass(), value);
            String gatewaySecurityLevel = port.getSecurityLevel();
            soapSender.addArgument("security", gatewaySecurityLevel.getClass(), gatewaySecurityLevel);

        }
        catch (SOAPCallException error) {
            // All three lookup failures map to the same code, and the original exception is kept
            // as the cause.
            throw new CSHException("CODE_ATTRIBUTE_MISSING", error);
        }
        catch (NetworkServiceException error) {
            throw new CSHException("CODE_ATTRIBUTE_MISSING", error);
        }
        catch (EndPointInfoException error) {
            throw new CSHException("CODE_ATTRIBUTE_MISSING", error);
        }

        String connectionCookie = clientSessionObject.getConnectionCookie();
        // The session id is mapped through the gateway token digest cache under "SOAP", and the
        // result is added to the connection cookie before it is sent.
        String sessionId = GatewayTokenDigestCache.generateMapping(getSessionId(), "SOAP");
        connectionCookie = clientSessionObject.addGatewayTokenToCookie(sessionId, connectionCookie);
        soapSender.addArgument("connectioncookie", connectionCookie.getClass(), connectionCookie);

        String frame = getTarget();
        soapSender.addArgument("frame", frame.getClass(), frame);

        String url = getHandler();
        soapSender.addArgument("url", url.getClass(), url);

        String helperid = getConnId();
        soapSender.addArgument("helperid", helperid.getClass(), helperid);

        boolean success = clientSessionObject.sendSoapRequest(soapSender);

        // On a failed write the failure is logged, if that log event is enabled, and CODE_NO_WRITE
        // is thrown so the caller sees it.
        if (!success) {
            LogEvent event = CSHLogPolicy.POLICY.serverOutpostWriteFailedEvent();
            if (event.test()) {
                event.log(CSHLogPolicy.POLICY.serverOutpostWriteFailedMessage(getSessionId(), "restartData"));
            }
            throw new CSHException("CODE_NO_WRITE");
        }
    }

    /**
     * Has the same shape as restart but registers a lost connection for the stored frame, handler
     * URL and helper id. It sends no endpoint or cookie arguments and throws CODE_NO_WRITE if the
     * send fails.
     */
    @Override
    public void connectionLost()
    throws CSHException {
        ClientSessionObject clientSessionObject = getClientSessionObject();
        SOAPSender soapSender = new SOAPSender(false);
        soapSender.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
        soapSender.setProcessorName("SO");
        soapSender.setMessageId(clientSessionObject.getTransactionId());
        soapSender.setFunctionName("registerConnectionLost");

        String frame = getTarget();
        soapSender.addArgument("frame", frame.getClass(), frame);

        String url = getHandler();
        soapSender.addArgument("url", url.getClass(), url);

        String helperid = getConnId();
        soapSender.addArgument("helperid", helperid.getClass(), helperid);

        boolean success = clientSessionObject.sendSoapRequest(soapSender);

        if (!success) {
            LogEvent event = CSHLogPolicy.POLICY.serverOutpostWriteFailedEvent();
            if (event.test()) {
                event.log(CSHLogPolicy.POLICY.serverOutpostWriteFailedMessage(getSessionId(), "registerConnectionLost"));
            }
            throw new CSHException("CODE_NO_WRITE");
        }
    }

    /**
     * With a non-empty handler name, the event is stamped with this dispatcher's target and
     * connection id and queued on the server-side handler service under that name. If the event
     * manager has no such service, the event is dropped silently. With a null or empty handler,
     * the event goes to the webserver as XML instead.
     */
    private void sendMessageToServerSideHandler(CSHEvent event) {
        if (getHandler() != null && getHandler().length() > 0) {
            event.setTarget(getTarget());
            event.setConnectionId(getConnId());
            ServerSideHandlerService handlerService =
                CSHEventManager.getEventManager().
                    getServerSideHandlerService();
            if (handlerService != null) {
                handlerService.addEvent(event, getHandler());
            }
        }
        else {
            dispatchToWebserver(getTarget(), event);
        }
    }

    /**
     * Builds a small XML document, wraps it in a minimal HTTP 200 response and hands it to
     * WebserverConnector for the target. Any failure while building or dispatching is swallowed,
     * so the event is simply not delivered.
     */
    private void dispatchToWebserver(String target, CSHEvent event) {
        try {
            // create xml document
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();

            Element rootElement = doc.createElement("event");

            Element e1 = doc.createElement("data");
            e1.appendChild(doc.createTextNode(event.getData()));

            Element eid = doc.createElement("id");
            eid.appendChild(doc.createTextNode(getSessionId()));

            // The id is appended before the data, so under the event root the id element comes
            // first and the data element second.
            rootElement.appendChild(eid);
            rootElement.appendChild(e1);
            doc.appendChild(rootElement);

            // write xml document to DOMSource and transform it to StringWriter
            StringWriter stringWriter = new StringWriter();
            DOMSource dom = new DOMSource(doc);
            StreamResult result = new StreamResult();
            result.setWriter(stringWriter);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The declared encoding matches the ISO-8859-1 byte conversion below, so the XML
            // declaration agrees with the bytes that are sent.
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            transformer.transform(dom, result);

            String xml = stringWriter.toString();

            // Header lines end in a single newline, and the empty line after Content-Length ends
            // the headers. Example: a body of 120 characters encodes to 120 bytes in ISO-8859-1,
            // giving Content-Length: 120.
            StringBuilder entity = new StringBuilder();
            entity.append("HTTP/1.1 ");
            entity.append("200 OK\n");
            entity.append("Content-Length: ");
            // The length counts the bytes of the body in ISO-8859-1, the encoding declared in the
            // XML and used to encode the message below.
            entity.append(Integer.toString(xml.getBytes(StandardCharsets.ISO_8859_1).length)+"\n");
            entity.append("\n"); // This is the header-termination sequence.
            entity.append(xml);

            // send the message
            XMLMessage message = new XMLMessage(entity.toString().getBytes(StandardCharsets.ISO_8859_1));
            WebserverConnector.dispatch(getTarget(), message);
        }
        catch (Exception error) {

        }
    }
}

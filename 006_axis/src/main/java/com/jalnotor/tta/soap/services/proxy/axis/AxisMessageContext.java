/*
 * Wraps one SOAP request as raw text (header lines plus body) for forwarding, and later holds the
 * parsed reply. It is built either from an incoming request envelope and its Axis MessageContext,
 * or from a namespace, method name and arguments that are serialized into an RPC body. Each
 * instance takes a sequence number from a class-wide counter, sent as the Message-Id header and
 * matched by AxisMessageMonitor when a reply arrives. The constructors settle the body text and
 * content length, then build the header lines, and getRawData joins them. setResponse parses the
 * reply text and copies Transaction-Id and content length onto the servlet response.
 */
package com.jalnotor.tta.soap.services.proxy.axis;

import com.jalnotor.tta.common.soap.SOAPArg;
import com.jalnotor.tta.soap.services.proxy.IMessageHeaders;
import com.lorranix.tta.webservices.Item;

import java.io.StringWriter;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.TypeMappingRegistryImpl;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.RPCParam;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.HTTPConstants;

public class AxisMessageContext implements IMessageHeaders {
    /**
     * Shared Axis engine; each context built from a namespace and method name gets a fresh
     * MessageContext on it.
     */
    static AxisServer sm_engine = new AxisServer();
    /**
     * Source of message IDs; only read and incremented under the class lock in the private
     * constructor.
     */
    static private int sm_BaseID = 0;
    /**
     * Stays -1 until a constructor computes it from the body text.
     */
    private int m_ContentLength=-1;
    private int m_MessageID;
    private String m_beanAction, m_fullAction, m_body;
    private SOAPEnvelope m_resEnv, m_reqEnv;
    private SOAPBody m_resBody;
    private MessageContext m_context;
    private StringBuilder m_headers;

    public AxisMessageContext(SOAPEnvelope reqEnv, SOAPEnvelope resEnv, MessageContext context) throws Exception {
        this();
        m_reqEnv = reqEnv;
        m_resEnv = resEnv;
        m_context = context;

        // Must run before the length is taken, because it decides whether m_body holds rewritten
        // text or stays null.
        fixRequestBody();
        if (m_body != null)
            m_ContentLength = m_body.getBytes().length;
        else
            m_ContentLength = reqEnv.toString().getBytes().length;
        // Runs last because the headers need m_context and m_reqEnv, and the SOAPAction fallback
        // reads the first body element.
        fixRequestHeaders();
    }

    public AxisMessageContext(String namespace, String methodName, ArrayList<SOAPArg> params)
            throws Exception {
        this(namespace, methodName, params, true);
    }

    public AxisMessageContext(String namespace, String methodName, ArrayList<SOAPArg> params,
            boolean addmappings) throws Exception {
        this();
        m_context = new MessageContext(sm_engine);
        // Must run before buildRequest, since serialization goes through m_context and uses its
        // type mapping registry.
        if (addmappings)
            addDeserializers();
        buildRequest(namespace, methodName, params);
        // buildRequest always sets m_body, so no null check is needed on this path.
        m_ContentLength = m_body.getBytes().length;
        fixRequestHeaders();
    }

    /**
     * Each SOAPArg becomes an RPCParam under the method element, with SOAP encoding style, and the
     * envelope is serialized through m_context so registered type mappings apply; for example
     * namespace "urn:x" and method "getItems" give the full action "urn:x/getItems".
     */
    private void buildRequest(String namespace, String methodName, ArrayList<SOAPArg> args)
            throws Exception {
        m_reqEnv = new SOAPEnvelope();
        RPCElement body = new RPCElement(methodName);
        for (SOAPArg arg : args)
            body.addParam(new RPCParam(arg.getName(), arg.getValue()));
        body.setNamespaceURI(namespace);
        body.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
        m_reqEnv.addBodyElement(body);

        StringBuilder sb = new StringBuilder(namespace);
        sb.append("/");
        sb.append(methodName);
        m_fullAction = sb.toString();

        StringWriter sw = new StringWriter();
        SerializationContext context = new SerializationContext(sw, m_context);
        m_reqEnv.outputImpl(context);
        m_body = sw.toString();
    }

    protected int getID() {
        return m_MessageID;
    }

    public String getFullAction() {
        return m_fullAction;
    }

    public String getBeanAction() {
        return m_beanAction;
    }

    public int getContentLength() {
        return m_ContentLength;
    }

    /**
     * Layout is a "POST" line, the stored header lines, Content-Length, a blank line, then the
     * body; the body is chosen the same way as for the content length, so the two agree.
     */
    public byte[] getRawData() {
        StringBuilder sb = new StringBuilder("POST\n");
        sb.append(m_headers.toString());
        sb.append(generateHeader("Content-Length", Integer.toString(getContentLength())));
        sb.append("\n");
        if (m_body != null)
            sb.append(m_body);
        else
            sb.append(m_reqEnv.toString());
        return sb.toString().getBytes();
    }

    /**
     * Every public constructor chains here, so IDs are handed out in sequence 0, 1, 2 across all
     * threads.
     */
    private AxisMessageContext() {
        synchronized (AxisMessageContext.class) {
            m_MessageID = sm_BaseID++;
        }
    }

    /**
     * Each row of replaces holds an old and a new namespace; only the first row whose old value
     * equals the first body element's namespace applies. All occurrences in the envelope text are
     * then replaced. On any exception, or when no row matches, m_body stays null and the
     * envelope's own text is sent.
     */
    private void fixRequestBody() throws Exception {
        String[][] replaces = { { "http://sgd.sun.com/webservices/document/externalauth",
                "http://sgd.sun.com/webservices/document/webtopsession" } };
        if (m_reqEnv == null)
            return;
        try {
            String namespace = m_reqEnv.getFirstBody().getNamespaceURI();
            for (int i = 0; i < replaces.length; i++) {
                if (replaces[i][0].equals(namespace)) {
                    // Scan trace: start begins at 0; each match appends the text before it plus
                    // the replacement, then start jumps past the old string's length; the tail
                    // after the last match is appended after the loop.
                    int offset, start = 0, len = replaces[i][0].length();
                    String str = m_reqEnv.toString();
                    StringBuilder sb = new StringBuilder();
                    while ((offset = str.indexOf(replaces[i][0], start)) != -1) {
                        sb.append(str.substring(start, offset));
                        sb.append(replaces[i][1]);
                        start = offset + len;
                    }
                    sb.append(str.substring(start));
                    m_body = sb.toString();
                    return;
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Header order is Message-Id, User-Id if the servlet request carries one, Accept-Encoding,
     * Auth-Id from the context property, SOAPAction, then Auth-Id again for an authenticated
     * remote user. The action comes from buildRequest, else the context's SOAPAction URI, else
     * namespace plus "/" plus the first body element's name.
     */
    private void fixRequestHeaders() throws Exception {
        m_headers = new StringBuilder();
        m_headers.append(generateHeader("Message-Id", Integer.toString(m_MessageID)));

        HttpServletRequest hsr = (HttpServletRequest) m_context.getProperty(
                HTTPConstants.MC_HTTP_SERVLETREQUEST);
        if (hsr != null) {
            String uid = hsr.getHeader("User-Id");
            if (uid != null)
                m_headers.append(generateHeader("User-Id", uid));
        }
        m_headers.append(generateHeader("Accept-Encoding", "deflate, *"));
        String authId = (String) m_context.getProperty("Auth-Id");
        if (authId != null) {
            m_headers.append(generateHeader("Auth-Id", authId));
        }

        SOAPBodyElement sbe = m_reqEnv.getFirstBody();
        // define action if absent
        if (m_fullAction == null)
            m_fullAction = m_context.getSOAPActionURI();

        // extract the beans and action
        m_beanAction = sbe.getNamespaceURI();

        if (m_fullAction == null) {
            StringBuilder sb = new StringBuilder(m_beanAction);
            sb.append("/");
            sb.append(sbe.getElementName());
            m_fullAction = sb.toString();
        }
        m_headers.append(generateHeader("SOAPAction", m_fullAction));

        // forward the authenticated remote user
        hsr = (HttpServletRequest) m_context.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        if (hsr == null)
            return;
        String user = hsr.getRemoteUser();
        if (user != null) {
            m_headers.append(generateHeader("Auth-Id", user));
        }
    }

    /**
     * Does nothing without a context or servlet request. A Transaction-Id header is echoed in
     * normalized form: "007" becomes "7", and non-numeric text becomes an empty value.
     */
    private void addResponseHeaders(int contentLength) {
        if (m_context == null)
            return;
        HttpServletRequest hsr = (HttpServletRequest) m_context.getProperty(
                HTTPConstants.MC_HTTP_SERVLETREQUEST);
        if (hsr == null)
            return;
        HttpServletResponse hsrp = (HttpServletResponse) m_context.getProperty(
                HTTPConstants.MC_HTTP_SERVLETRESPONSE);
        // Transaction Id support
        String transId = hsr.getHeader("Transaction-Id");
        if (transId != null) {
            try {
                transId = Long.toString(Long.parseLong(transId));
            }
            catch (NumberFormatException e) {
                transId = "";
            }
            hsrp.setHeader("Transaction-Id", transId);
        }
        hsrp.setContentLength(contentLength);
    }

    /**
     * Example: ("User-Id", "a\r\nb") gives "User-Id: ab\n"; stripping line breaks keeps a value
     * from starting another header line. A null value is appended as the text "null".
     */
    private String generateHeader(String headername, String headerValue) {
        StringBuilder sb = new StringBuilder(headername);
        sb.append(": ");
        sb.append(stripLineBreaks(headerValue));
        sb.append("\n");
        return sb.toString();
    }

    private static String stripLineBreaks(String value) {
        if (value == null)
            return null;
        return value.replace("\r", "").replace("\n", "");
    }

    /**
     * Caches the envelope and body that isFault, getBodyElement and getParameters read, so those
     * need this call first; streamContentLength only goes to the servlet response.
     */
    public void setResponse(String res, int streamContentLength) throws Exception {
        Message resp = new Message(res);
        m_context.setResponseMessage(resp);
        m_resEnv = resp.getSOAPEnvelope();
        m_resBody = (SOAPBody) m_resEnv.getBody();
        addResponseHeaders(streamContentLength);
    }

    public SOAPEnvelope getResponse() {
        return m_resEnv;
    }

    public boolean isFault() {
        return m_resBody.hasFault();
    }

    /**
     * Returns the first child of the response body.
     */
    public SOAPBodyElement getBodyElement() throws Exception {
        return (SOAPBodyElement) m_resBody.getChildElements().next();
    }

    /**
     * Casts the first body element to RPCElement and returns each parameter's object value in
     * order.
     */
    public AbstractCollection getParameters() throws Exception {
        SOAPBodyElement body = getBodyElement();
        RPCElement rpc = (RPCElement) body;
        List<RPCParam> params = rpc.getParams();
        ArrayList<Object> param = new ArrayList<Object>();
        for (RPCParam p : params)
            param.add(p.getObjectValue());
        return param;
    }

    /**
     * Builds a new registry that maps Item under the param namespace for SOAP encoding, then
     * replaces the context's registry with it.
     */
    private void addDeserializers() {
        TypeMappingRegistryImpl tmr = new TypeMappingRegistryImpl();
        TypeMapping map = tmr.createTypeMapping();
        QName q = new QName("http://sgd.sun.com/webservices/param", "Item");
        map.register(Item.class, q, new BeanSerializerFactory(Item.class, q),
                new BeanDeserializerFactory(Item.class, q));
        tmr.register("http://schemas.xmlsoap.org/soap/encoding/", map);
        m_context.setTypeMappingRegistry(tmr);
    }

    @Override
    public String toString() {
        // Reports only the ID and the two action strings, never the bodies or headers.
        StringBuilder msg = new StringBuilder();
        try {
            msg.append("\nMessage ID: ");
            msg.append(m_MessageID);
            msg.append("\nBean action: ");
            msg.append(m_beanAction);
            msg.append("\nFull action: ");
            msg.append(m_fullAction);
        }
        catch (Exception e) {
            msg.append("Exception in toString");
            msg.append(e.toString());
        }
        return msg.toString();
    }
}

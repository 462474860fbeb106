/*
 * Handles every call on a service proxy. The method name and arguments are written as a SOAP 1.1
 * envelope and posted to the port's single endpoint; the first element of the answer's body is
 * then either thrown as a fault or searched for its return element. String methods get that
 * element's text, and the ResponseObject[] method gets one object per nested return element.
 * Transport errors, HTTP errors with an empty body and unparsable answers all become TTAException
 * with a Client fault code, so callers handle one exception type.
 */
package com.lorranix.tta.webservices.client.apis.standard;

import com.lorranix.tta.webservices.Item;
import com.lorranix.tta.webservices.ResponseObject;
import com.lorranix.tta.webservices.TTAException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One client port: turns each call of a service interface into a document/literal SOAP request,
 * posts it to the port's endpoint and reads the "return" element of the answer, or throws the
 * fault as a TTAException. Arguments go in order as elements arg0, arg1, ...; an array is one
 * element per entry under the same name, an Item is a key and a value element.
 */
class SOAPPort implements InvocationHandler {
    static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final URL endpoint;
    private final String namespace;

    SOAPPort(URL endpoint, String namespace) {
        this.endpoint = endpoint;
        this.namespace = namespace;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Object methods that reach the proxy are answered here with no network call: equals is
        // identity, hashCode is the identity hash, and toString names the endpoint.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return "SOAP port " + endpoint;
            }
        }
        // args is null for a method without parameters, which then sends an operation element with
        // no children.
        byte[] request = buildRequest(method.getName(), args == null ? new Object[0] : args);
        Element answer = post(request, method.getName());
        if (answer == null) {
            return null;
        }
        // A fault is recognised only as the first element of the body, and only by its local name.
        if ("Fault".equals(answer.getLocalName())) {
            throw fault(answer);
        }
        Element ret = child(answer, "return");
        if (ret == null) {
            return null;
        }
        // For the batch method the return element holds nested return elements, each with XML and
        // isFault children; a missing isFault parses as false because Boolean.parseBoolean(null)
        // is false.
        if (method.getReturnType() == ResponseObject[].class) {
            List<ResponseObject> list = new ArrayList<ResponseObject>();
            for (Node n = ret.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "return".equals(n.getLocalName())) {
                    ResponseObject o = new ResponseObject();
                    o.setXML(text(child((Element) n, "XML")));
                    o.setIsFault(Boolean.parseBoolean(text(child((Element) n, "isFault"))));
                    list.add(o);
                }
            }
            return list.toArray(new ResponseObject[0]);
        }
        // getTextContent joins all descendant text, so a return element with child elements yields
        // their text run together, not markup.
        return ret.getTextContent();
    }

    private byte[] buildRequest(String function, Object[] args) throws XMLStreamException {
        StringWriter out = new StringWriter();
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        w.writeStartDocument("UTF-8", "1.0");
        w.writeStartElement("soapenv", "Envelope", SOAP_ENV_NS);
        w.writeNamespace("soapenv", SOAP_ENV_NS);
        w.writeStartElement("soapenv", "Body", SOAP_ENV_NS);
        w.writeStartElement(function);
        w.writeDefaultNamespace(namespace);
        for (int i = 0; i < args.length; i++) {
            String name = "arg" + i;
            Object arg = args[i];
            // A byte[] is not an Object[], so it takes its own branch and goes as one Base64
            // element.
            if (arg instanceof byte[]) {
                writeText(w, name, Base64.getEncoder().encodeToString((byte[]) arg));
            } else if (arg instanceof Object[]) {
                Object[] values = (Object[]) arg;
                // An empty array and an array holding one null or empty string both produce a
                // single empty element.
                if (values.length == 0) {
                    // An empty element stands for an empty array.
                    writeText(w, name, "");
                }
                // Every entry repeats the same argN name: new String[]{"a","b"} as the second
                // parameter gives two arg1 elements, and the next parameter is still arg2.
                for (Object value : values) {
                    writeValue(w, name, value);
                }
            } else {
                writeValue(w, name, arg);
            }
        }
        w.writeEndDocument();
        w.close();
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void writeValue(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
        // The key child is always written, empty when the key is null; a null value leaves out the
        // value child entirely.
        if (value instanceof Item) {
            Item item = (Item) value;
            w.writeStartElement(name);
            writeText(w, "key", item.getKey());
            if (item.getValue() != null) {
                writeText(w, "value", item.getValue().toString());
            }
            w.writeEndElement();
        } else {
            writeText(w, name, value == null ? "" : value.toString());
        }
    }

    private static void writeText(XMLStreamWriter w, String name, String text) throws XMLStreamException {
        w.writeStartElement(name);
        // A null text gives an empty element, and writeCharacters escapes characters such as < and
        // &, so argument text cannot add markup.
        w.writeCharacters(text == null ? "" : text);
        w.writeEndElement();
    }

    /**
     * Posts the request and returns the first element in the answer's SOAP body, or null for an
     * empty answer. A failure to reach the endpoint is thrown as a TTAException whose fault string
     * is the exception's own text.
     */
    private Element post(byte[] request, String function) throws TTAException {
        byte[] body;
        try {
            HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The quoted SOAPAction is the namespace, a slash and the method name, so fireEvent on
            // the event port ends in /event/fireEvent.
            conn.setRequestProperty("SOAPAction", "\"" + namespace + "/" + function + "\"");
            conn.setFixedLengthStreamingMode(request.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(request);
            }
            int status = conn.getResponseCode();
            // HttpURLConnection.getInputStream throws for status 400 and above, so the error
            // stream is read instead; that is where the body of an HTTP 500 fault arrives.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            body = in == null ? new byte[0] : readAll(in);
            // An error status with an empty body fails as Client.Transport, whereas a success
            // status with an empty body returns null below.
            if (body.length == 0 && status >= 400) {
                throw new IOException("HTTP " + status + " from " + endpoint);
            }
        } catch (IOException e) {
            Vector<String> details = new Vector<String>();
            details.add(e.toString());
            throw new TTAException("Client.Transport", e.toString(), details);
        }
        if (body.length == 0) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Any answer with a DOCTYPE is rejected, so no entity declarations are processed; such
            // an answer ends as Client.InvalidResponse.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            Element envelope = b.parse(new ByteArrayInputStream(body)).getDocumentElement();
            Element soapBody = child(envelope, "Body");
            return soapBody == null ? null : firstElement(soapBody);
        } catch (Exception e) {
            Vector<String> details = new Vector<String>();
            details.add(new String(body, StandardCharsets.UTF_8));
            throw new TTAException("Client.InvalidResponse", e.toString(), details);
        }
    }

    /**
     * faultcode and faultstring are null when missing; each element child of detail adds its text,
     * while text placed directly inside detail is ignored.
     */
    private static TTAException fault(Element fault) {
        Vector<String> details = new Vector<String>();
        Element detail = child(fault, "detail");
        if (detail != null) {
            for (Node n = detail.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    details.add(n.getTextContent());
                }
            }
        }
        return new TTAException(text(child(fault, "faultcode")), text(child(fault, "faultstring")), details);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Stops at end of stream; a read into a non-empty buffer blocks rather than returning
            // 0.
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(localOrNodeName(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String localOrNodeName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }
}

/*
 * Checks that calls made through the client interfaces arrive at a one-shot loopback server, where
 * the server's SOAPReader and SOAPParser read them, and that reply XML built with WebservicesReply
 * comes back through ResponseParser. Setup opens a server socket on a free loopback port and
 * points the shared locator at it. serveOne then starts a thread that accepts one connection,
 * stores the reader and the parsed request in AtomicReferences, and writes the answer. Teardown
 * closes the socket, waits for that thread and clears the locator. The last two tests use the
 * parser and the reply builder without any socket.
 */
package com.lorranix.tta.webservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnotor.tta.server.server.soap.Parameter;
import com.jalnotor.tta.server.server.soap.SOAPParser;
import com.jalnotor.tta.server.server.soap.SOAPReader;
import com.jalnotor.tta.server.server.soap.WebserviceRequest;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;
import com.lorranix.tta.webservices.client.apis.standard.ServiceLocator;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.XMLOutputFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls made through the client interfaces reach the server's SOAP reading (SOAPReader and
 * SOAPParser on a loopback socket) as the server's Convertor expects them, and the server's reply
 * XML comes back to the caller.
 */
public class SOAPCallTest {
    /**
     * Document namespace root: the expected SOAPAction is this plus "datastore/count" in quotes,
     * and the hand-made create body uses this plus "datastore".
     */
    private static final String NS = "http://sgd.sun.com/webservices/document/";

    private ServerSocket server;
    private Thread serving;
    /**
     * Written by the serving thread before it writes the answer, so they are set by the time the
     * client call has read its reply.
     */
    private final AtomicReference<WebserviceRequest> request = new AtomicReference<>();
    private final AtomicReference<SOAPReader> reader = new AtomicReference<>();

    @Before
    public void listen() throws Exception {
        // Port 0 picks a free port, and the backlog is 1.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Every client interface taken from the locator posts to this base URL.
        ServiceLocatorHolder.setLocator(new ServiceLocator("http://127.0.0.1:" + server.getLocalPort()));
    }

    @After
    public void close() throws Exception {
        // Closing also makes a pending accept throw, which ends a serving thread that never got a
        // connection; the join waits at most 5 s.
        server.close();
        if (serving != null) {
            serving.join(5000);
        }
        // Cleared so that a later test cannot reach this test's closed port.
        ServiceLocatorHolder.setLocator(null);
    }

    /** Answers one request: the server's reader and parser read it, answer gives status and body. */
    private void serveOne(int status, Function<WebserviceRequest, String> answer) {
        serving = new Thread(() -> {
            try (Socket s = server.accept()) {
                SOAPReader r = new SOAPReader(s.getInputStream());
                // The header is read first, then the body; the parser works on the reader after
                // both.
                r.readHeader();
                r.readBody();
                WebserviceRequest req = new SOAPParser(r).parse();
                reader.set(r);
                request.set(req);
                byte[] body = answer.apply(req).getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                // Content-Length is the UTF-8 byte count, not the character count, and the status
                // is the caller's (500 for a fault).
                out.write(("HTTP/1.1 " + status + " X\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serving.start();
    }

    /** The document/literal answer envelope, as the server's SOAPSender writes it for a String return. */
    private static String docLitAnswer(WebserviceRequest req, String value) {
        try {
            StringWriter out = new StringWriter();
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("soapenv", "Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
            w.writeNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
            w.writeStartElement("soapenv", "Body", "http://schemas.xmlsoap.org/soap/envelope/");
            // The element is named after the called function, for example "countResponse", in the
            // request's namespace.
            w.writeStartElement(req.getFunction() + "Response");
            w.writeDefaultNamespace(req.getNamespace());
            w.writeStartElement("return");
            // writeCharacters escapes the reply XML, so it travels as the text of return;
            // writeEndDocument closes every open element.
            w.writeCharacters(value);
            w.writeEndDocument();
            return out.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void datastoreCountReachesTheServerAndItsReplyIsRead() throws Exception {
        serveOne(200, req -> {
            try {
                WebservicesReply reply = new WebservicesReply();
                reply.startResponse();
                reply.element("total", "42");
                reply.endResponse();
                return docLitAnswer(req, reply.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The reply's text is returned as the unescaped XML, which is then parsed below.
        String xml = ServiceLocatorHolder.getLocator().getDatastore().count("sid", "o=org", "(cn=*)", "subtree");

        WebserviceRequest req = request.get();
        assertEquals("/soap/services/document/datastore", reader.get().getURL().trim());
        assertEquals("\"" + NS + "datastore/count\"", reader.get().getSoapAction());
        assertTrue(req.isDocLit());
        assertEquals("datastore", req.getShortNamespace());
        assertEquals("count", req.getFunction());
        // Relies on the parsed parameter map keeping the order of the elements as sent.
        assertEquals(Arrays.asList("sid", "o=org", "(cn=*)", "subtree"), new ArrayList<>(req.getParams().values()));
        // ResponseParser exposes the total element as the attribute "total" of the root.
        assertEquals("42", new ResponseParser().parse(xml).getAttribute("total")[0]);
    }

    @Test
    public void arraysNumbersEmptyStringsAndItemsKeepTheirPlaces() throws Exception {
        // The result is ignored; only what the server received is checked.
        serveOne(200, req -> docLitAnswer(req, ""));
        ServiceLocatorHolder.getLocator().getUtility()
                .adminSearchStart("sid", "o=root", new String[] {"cn", "mail"}, "(cn=*)", "subtree", "", 10, "");
        List<Object> params = new ArrayList<>(request.get().getParams().values());
        assertEquals("utility", request.get().getShortNamespace());
        assertEquals(8, params.size());
        // A String array arrives as a List of its strings.
        assertEquals(Arrays.asList("cn", "mail"), params.get(2));
        // An empty element: the Convertor makes an empty String of it
        assertEquals(0, ((Parameter) params.get(5)).getSize());
        // The int 10 arrives as the string "10".
        assertEquals("10", params.get(6));

        // A fresh serving thread for each call; the previous one has finished, since its reply was
        // read.
        serveOne(200, req -> docLitAnswer(req, ""));
        ServiceLocatorHolder.getLocator().getDatastore()
                .create("sid", "cn=x,o=org", new Item[] {new Item("cn", "x"), new Item("mail", "x@example")});
        // An Item array arrives as a list of Parameters, each holding key and value children.
        List<?> items = (List<?>) new ArrayList<>(request.get().getParams().values()).get(2);
        assertEquals(2, items.size());
        Parameter second = (Parameter) items.get(1);
        assertEquals("mail", second.getValue("key"));
        assertEquals("x@example", second.getValue("value"));

        serveOne(200, req -> docLitAnswer(req, ""));
        ServiceLocatorHolder.getLocator().getWebtopSession().adminEndSessions("sid", new String[0], true);
        params = new ArrayList<>(request.get().getParams().values());
        // An empty array arrives as a Parameter of size 0, and the boolean arrives as "true".
        assertEquals(0, ((Parameter) params.get(1)).getSize());
        assertEquals("true", params.get(2));
    }

    @Test
    public void aFaultComesBackAsTTAException() throws Exception {
        // Status 500 with a Fault body; the detail holds escaped XML.
        serveOne(500, req -> "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope "
                + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
                + "<faultcode>Client.InvalidSessionCookie</faultcode><faultstring>Bad cookie</faultstring>"
                + "<detail><string>&lt;obj name=\"objectnames\"/&gt;</string></detail>"
                + "</soapenv:Fault></soapenv:Body></soapenv:Envelope>");
        try {
            ServiceLocatorHolder.getLocator().getWebtopSession().lookupSession("sid", new String[] {"cn"});
            fail("no fault");
        } catch (TTAException e) {
            assertEquals("Client.InvalidSessionCookie", e.getFaultCode());
            assertEquals("Bad cookie", e.getFaultString());
            // The detail comes back unescaped, as the first fault detail.
            assertEquals("<obj name=\"objectnames\"/>", e.getFaultDetails().firstElement());
        }
    }

    @Test
    public void anUnreachableServerIsAFaultNamingTheException() throws Exception {
        // Closed before the call, so the connection is refused and the client reports it as a
        // fault whose string begins with the exception's class name.
        server.close();
        try {
            ServiceLocatorHolder.getLocator().getAdmin().runCommand("sid", "status", "", new String[0]);
            fail("no fault");
        } catch (TTAException e) {
            assertTrue(e.getFaultString(), e.getFaultString().startsWith("java.net.ConnectException"));
        }
    }

    @Test
    public void replyObjectsAttributesAndPreOrder() throws Exception {
        WebservicesReply reply = new WebservicesReply();
        reply.startResponse();
        reply.startElement("server");
        reply.element("name", "a.example");
        reply.element("type", "primary");
        reply.startElement("serverattributes");
        reply.element("role", "x");
        reply.element("role", "y");
        reply.endElement("serverattributes");
        reply.endElement("server");
        // A second, empty server element, so the root has two children.
        reply.startElement("server");
        reply.endElement("server");
        reply.endResponse();

        IResponse root = new ResponseParser().parse(reply.toString());
        // The root is the response element; name, type and role leaves become attributes, not
        // child nodes.
        assertEquals(2, root.getChildCount());
        IResponse first = root.getChildren().nextElement();
        assertEquals("server", first.getElementName());
        assertEquals("primary", first.getAttribute("type")[0]);
        // An absent attribute gives an array holding one null, not an empty array.
        assertArrayEquals(new String[] {null}, first.getAttribute("missing"));

        List<String> order = new ArrayList<>();
        IResponse attrs = null;
        for (PreOrderEnumeration e = new PreOrderEnumeration(root); e.hasMoreElements(); ) {
            IResponse node = (IResponse) e.nextElement();
            order.add(node.getElementName());
            if (node.getElementName().equals("serverattributes")) {
                attrs = node;
            }
        }
        // Pre-order visits each parent before its children, depth first, so the empty server comes
        // after the first server's subtree.
        assertEquals(Arrays.asList("response", "server", "serverattributes", "server"), order);
        // Repeated role elements are gathered, in order, into one array.
        assertArrayEquals(new String[] {"x", "y"}, attrs.getAttribute("role"));
        // Text that is not XML yields null rather than an exception.
        assertNull(new ResponseParser().parse("not xml"));
    }

    @Test
    public void indentedNestedParametersKeepTheirNestingAndBlankValues() throws Exception {
        // Newlines and indentation sit between the elements, and the value element holds a single
        // space.
        String body = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<create xmlns=\"" + NS + "datastore\">\n  <items>\n    <item>\n      <key>cn</key>\n"
                + "      <value> </value>\n    </item>\n  </items>\n</create></soapenv:Body></soapenv:Envelope>";
        // body.length() counts characters, which here equals the byte count because the body is
        // ASCII.
        SOAPReader r = new SOAPReader(new ByteArrayInputStream(
                ("Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII)));
        r.readHeader();
        r.readBody();
        Parameter items = (Parameter) new SOAPParser(r).parse().getParams().get("items");
        // A single item child is returned as one Parameter.
        Parameter item = (Parameter) items.getValue("item");
        assertEquals("cn", item.getValue("key"));
        // The blank value is kept as written, while the indentation between the elements yields no
        // values.
        assertEquals(" ", item.getValue("value"));
    }
}

/*
 * Tests the config manager's web service helpers against a fake SOAP endpoint. Each test calls
 * serve, which starts a thread that accepts one connection per canned answer on an ephemeral
 * loopback port. For each connection the thread parses the request with the server's SOAPReader
 * and SOAPParser, records it in requests, and replies with the answer wrapped in a SOAP envelope
 * under a fixed HTTP status. Tests then check both the helper's result and the recorded requests'
 * function names and parameters. listen points the global ServiceLocatorHolder at the port before
 * each test, and close resets it to null after each test.
 */
package com.sun.tta.confmgr;

import static org.junit.Assert.assertEquals;

import com.jalnotor.tta.server.server.soap.SOAPParser;
import com.jalnotor.tta.server.server.soap.SOAPReader;
import com.jalnotor.tta.server.server.soap.WebserviceRequest;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.client.apis.standard.ServiceLocator;
import com.lorranix.tta.webservices.parser.IResponse;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.LdapConfig;
import com.sun.tta.confmgr.model.object.ConnectionDataProvider;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The config manager's web service helpers over the client API, against the server's SOAP request
 * reading on a loopback socket: a limited search is ended with the id it returned, a partly
 * failed session end counts the sessions named in the fault, and a directory URL without a DN takes
 * the root entry's naming context as its base DN; an object's connection rules read from it are saved
 * with their DENY rules in place.
 */
public class TTAWebserviceTest {
    /**
     * The SOAP 1.1 envelope namespace, bound to the soapenv prefix in every reply.
     */
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private ServerSocket server;
    private Thread serving;
    /**
     * Filled by the serving thread in call order, so index 0 is the first call the helper made.
     */
    private final List<WebserviceRequest> requests = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // Port 0 picks a free port. The backlog is 1 and the socket is bound to loopback only.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ServiceLocatorHolder.setLocator(new ServiceLocator("http://127.0.0.1:" + server.getLocalPort()));
    }

    @After
    public void close() throws Exception {
        // Closing the socket makes a pending accept throw. The serving loop catches that and moves
        // on, so it finishes its answers quickly.
        server.close();
        // serving is set by serve, so every test must call serve before close runs.
        serving.join(5000);
        // Cleared so that later code does not reach this test's closed port.
        ServiceLocatorHolder.setLocator(null);
    }

    /** Answers the given calls in turn, each with an HTTP status and a SOAP body part. */
    private void serve(int status, List<Function<WebserviceRequest, String>> answers) {
        // Answers are used in order, one per connection, so the nth call gets the nth answer.
        serving = new Thread(() -> {
            for (Function<WebserviceRequest, String> answer : answers) {
                try (Socket s = server.accept()) {
                    SOAPReader r = new SOAPReader(s.getInputStream());
                    r.readHeader();
                    // Header and body must both be read before SOAPParser can parse the request.
                    r.readBody();
                    WebserviceRequest req = new SOAPParser(r).parse();
                    synchronized (requests) {
                        requests.add(req);
                    }
                    // The body is encoded first, so Content-Length is its UTF-8 byte count, not
                    // its character count.
                    byte[] body = ("<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\"><soapenv:Body>" + answer.apply(req)
                            + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
                    OutputStream out = s.getOutputStream();
                    // The reason phrase is always X, so for example status 500 gives "HTTP/1.1 500
                    // X".
                    out.write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        serving.start();
    }

    private static String answer(WebserviceRequest req, String xml) {
        // Escapes & before <, so the &lt; it inserts is not escaped again. For example, an empty
        // xml for searchEnd gives <searchEndResponse
        // xmlns="…"><return></return></searchEndResponse>.
        return "<" + req.getFunction() + "Response xmlns=\"" + req.getNamespace() + "\"><return>"
                + xml.replace("&", "&amp;").replace("<", "&lt;") + "</return></" + req.getFunction() + "Response>";
    }

    /**
     * Builds a reply with searchId s1 and two datastoreitem rows. Checked exceptions are wrapped
     * because the reply is built inside a Function lambda.
     */
    private static String searchReply() {
        try {
            WebservicesReply reply = new WebservicesReply();
            reply.startResponse();
            reply.element("searchId", "s1");
            for (String dn : new String[] {"cn=a", "cn=b"}) {
                reply.startElement("datastoreitem");
                reply.element("dn", dn);
                reply.endElement("datastoreitem");
            }
            reply.endResponse();
            return reply.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aLimitedSearchIsEndedWithItsId() throws Exception {
        // Two answers: the rows for searchStart, then an empty reply for searchEnd.
        serve(200, Arrays.asList(req -> answer(req, searchReply()), req -> answer(req, "")));
        Enumeration en = TTAWebservice.searchDatastore("o=org", "(cn=*)", new String[] {"dn"}, true, 50);
        List<String> dns = new ArrayList<>();
        while (en.hasMoreElements()) {
            IResponse r = (IResponse) en.nextElement();
            // The enumeration can also yield elements other than datastoreitem, and only those
            // rows are collected.
            if (r.getElementName().equals("datastoreitem")) {
                dns.add(r.getAttribute("dn")[0]);
            }
        }
        assertEquals(Arrays.asList("cn=a", "cn=b"), dns);
        assertEquals("searchStart", requests.get(0).getFunction());
        // The limit 50 must be the sixth parameter, which relies on getParams keeping its order.
        assertEquals("50", new ArrayList<>(requests.get(0).getParams().values()).get(5));
        assertEquals("searchEnd", requests.get(1).getFunction());
        // The id s1 from the first reply must come back as the second parameter of searchEnd.
        assertEquals("s1", new ArrayList<>(requests.get(1).getParams().values()).get(1));
    }

    @Test
    public void aPartlyFailedEndCountsTheNamedSessions() throws Exception {
        // Names sessions a and b, and only < is escaped, as the detail's string element requires.
        String detail = "<obj name=\"objectnames\"><attr name=\"objectname\">a</attr><attr name=\"objectname\">b</attr></obj>";
        serve(500, Arrays.asList(req -> "<soapenv:Fault><faultcode>Server.Failed</faultcode><faultstring>some failed"
                + "</faultstring><detail><string>" + detail.replace("<", "&lt;") + "</string></detail></soapenv:Fault>"));
        // Of the three sessions asked for, two are named in the fault's detail, so the result is
        // 2.
        assertEquals(2, TTAWebservice.endWebtopSessions(new String[] {"a", "b", "c"}));
        assertEquals("adminEndSessions", requests.get(0).getFunction());
        assertEquals("webtopsession", requests.get(0).getShortNamespace());
    }

    @Test(expected = TTAException.class)
    public void anEndFaultWithoutDetailIsThrownAsItCame() throws Exception {
        serve(500, Arrays.asList(req -> "<soapenv:Fault><faultcode>Server.Failed</faultcode><faultstring>failed"
                + "</faultstring></soapenv:Fault>"));
        // The fault has no detail element, so the TTAException must propagate.
        TTAWebservice.endEmulatorSessions(new String[] {"a"});
    }

    @Test
    public void aUrlWithoutADnTakesTheRootEntrysNamingContext() throws Exception {
        serve(200, Arrays.asList(req -> {
            try {
                WebservicesReply reply = new WebservicesReply();
                reply.startResponse();
                reply.startElement("container");
                reply.element("namingContexts", "dc=example,dc=com");
                // An empty dn marks this container as the root entry.
                reply.element("dn", "");
                reply.endElement("container");
                reply.endResponse();
                return answer(req, reply.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        // The URL has no DN path, so the base DN must come from the root entry's namingContexts,
        // which is fetched through the single served call.
        assertEquals("dc=example,dc=com", new LdapConfig("corp", new String[] {"ldap://localhost:20389"}).getLdapBaseDn());
    }

    @Test
    public void savedConnectionsKeepTheirDenyRulesInPlace() throws Exception {
        // Three rules separated by |, each with three colon-separated fields; the DENY rule comes
        // first.
        String rules = "*:10.0.0.5:DENY|*:10.0.0.*:SSL|*:*:STD";
        serve(200, Arrays.asList(req -> {
            try {
                WebservicesReply reply = new WebservicesReply();
                reply.startResponse();
                reply.element("scottasecureconnection", rules);
                reply.endResponse();
                return answer(req, reply.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        Map<String, String> saved = new HashMap<>();
        // Captures every setAttribute call into saved. save does nothing, so the result stays
        // inside the test.
        Entity entity = new Entity() {
            public void setAttribute(String key, String value) {
                saved.put(key, value);
            }

            public void save() {
            }
        };
        entity.loadConnectionAttributes(new InterId(".../_ens/o=Example/cn=Joe Bloggs", InterId.Type.ENTITY_USER, InterId.Backend.ENS));
        ConnectionDataProvider connections = new ConnectionDataProvider(entity);
        // Loading and then saving must reproduce the served string exactly, including where the
        // DENY rule sits.
        connections.loadConnections();
        connections.saveConnections();
        assertEquals(rules, saved.get("scottasecureconnection"));
    }
}

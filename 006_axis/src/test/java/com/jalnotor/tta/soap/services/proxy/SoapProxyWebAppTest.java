package com.jalnotor.tta.soap.services.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * Starts the server with its launcher on ports 21427 (peer), 21428, 21443, 21444, 21407, and the "soap" web
 * application of src/main/webapp in Jetty on 21480, then calls the server through the proxy's public URL: the
 * SOAP call goes over the SKID-authenticated peer connection, with the key the web application reads from
 * catalina.home/webapps/soap/WEB-INF/server.keys, a copy of the install's var/info/server.keys. It then restarts the
 * server under the running web application and calls again.
 */
public class SoapProxyWebAppTest {
    static final File MODULE = new File(System.getProperty("user.dir")).getAbsoluteFile();
    static final File INSTALL = new File(MODULE, "target/ttaserver-proxy");
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    /** An unknown user, with a non-ASCII name: the proxy's Content-Length must count the UTF-8 bytes it sends. */
    static final String ENVELOPE = "<?xml version=\"1.0\"?><soapenv:Envelope xmlns:soapenv="
            + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><authenticate"
            + " xmlns=\"http://sgd.sun.com/webservices/document/webtopsession\"><username>n\u00f6body</username>"
            + "<password>x</password><clientId></clientId><preferredLanguage>en</preferredLanguage>"
            + "</authenticate></soapenv:Body></soapenv:Envelope>";

    static int launcher(String command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "../001_com/src/main/scripts/ttaserver", command)
                .directory(MODULE).inheritIO();
        pb.environment().put("INSTALLDIR", INSTALL.getPath());
        pb.environment().put("TTASERVER_CP", CP);
        pb.environment().put("PEERPORT", "21427");
        pb.environment().put("AUXPORT", "21428");
        pb.environment().put("RESTPORT", "21443");
        pb.environment().put("EXTERNALPORT", "21444");
        pb.environment().put("SECUREPORT", "21407");
        return pb.start().waitFor();
    }

    static HttpURLConnection post(String action) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://127.0.0.1:21480/soap/services/document/webtopsession").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"http://sgd.sun.com/webservices/document/webtopsession/" + action + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(ENVELOPE.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    static void awaitStart(File log) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (!(log.exists() && Files.readString(log.toPath()).contains("The server has started."))) {
            assertTrue("no start in " + log, System.currentTimeMillis() < end);
            Thread.sleep(1000);
        }
    }

    @Test
    public void proxiesAllowedCallsToTheServerAndRefusesOthers() throws Exception {
        new ProcessBuilder("rm", "-rf", INSTALL.getPath()).start().waitFor();
        assertEquals(0, launcher("setup"));
        assertEquals(0, launcher("start"));
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 21480));
        try {
            File log = new File(INSTALL, "var/log/jserver.log");
            awaitStart(log);
            File home = new File(MODULE, "target/catalina");
            File keys = new File(home, "webapps/soap/WEB-INF/server.keys");
            keys.getParentFile().mkdirs();
            Files.copy(new File(INSTALL, "var/info/server.keys").toPath(), keys.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("catalina.home", home.getPath());

            WebAppContext soap = new WebAppContext(new File(MODULE, "src/main/webapp").getPath(), "/soap");
            jetty.setHandler(soap);
            jetty.start();
            // The servlet reads its settings at its first request: the server's peer port of this test.
            soap.setInitParameter("webservicesport", "21427");

            HttpURLConnection ok = post("authenticate");
            assertEquals(200, ok.getResponseCode());
            String answer = new String(ok.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The server's own answer for an unknown user (a call without the SKID handshake gets Server.NoSkid).
            assertTrue(answer, answer.contains("<faultcode>Client.LoginFailed</faultcode>"));

            assertEquals(403, post("adminEndSessionsNotListed").getResponseCode());

            // The server restarts under the running web application: while it is down the proxy answers 503, and
            // once it has started again the proxy reconnects and the call gets the server's answer.
            assertEquals(0, launcher("stop"));
            assertEquals(503, post("authenticate").getResponseCode());
            Files.delete(log.toPath());
            assertEquals(0, launcher("start"));
            awaitStart(log);
            ok = post("authenticate");
            answer = new String(ok.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.contains("<faultcode>Client.LoginFailed</faultcode>"));
        } finally {
            jetty.stop();
            launcher("stop");
        }
    }

    @Test
    public void methodListsWithSpacesAfterTheCommasAreRead() throws Exception {
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 21480));
        try {
            WebAppContext soap = new WebAppContext(new File(MODULE, "src/main/webapp").getPath(), "/soap");
            jetty.setHandler(soap);
            jetty.start();
            // No server listens on this port, so a permitted call is passed on and gets 503.
            soap.setInitParameter("webservicesport", "21429");
            soap.setInitParameter("webtopsession", "endSession, authenticate");
            assertEquals(503, post("authenticate").getResponseCode());
        } finally {
            jetty.stop();
        }
    }

    @Test
    public void anEmptySOAPActionIsRefused() throws Exception {
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 21480));
        try {
            WebAppContext soap = new WebAppContext(new File(MODULE, "src/main/webapp").getPath(), "/soap");
            jetty.setHandler(soap);
            jetty.start();
            HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://127.0.0.1:21480/soap/services/document/webtopsession").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = c.getOutputStream()) {
                out.write(ENVELOPE.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(403, c.getResponseCode());
        } finally {
            jetty.stop();
        }
    }
}

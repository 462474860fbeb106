package com.jalnotor.tta.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Sets the server up and starts it with its launcher, on the launcher's loopback ports, and checks
 * what it answers: an HTTP GET and a SOAP POST on the peer port, /api/versions on the REST port.
 * The launcher's stop must end it through the admin shell's stop command (StopServer).
 * It runs this build's classes (the test classpath); the AuxServer stand-in, whose module builds
 * after this one, is compiled from its source first.
 */
public class ServerStartTest {
    static final File MODULE = new File(System.getProperty("user.dir")).getAbsoluteFile();
    static final File INSTALL = new File(MODULE, "target/ttaserver-test");
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

    static int launcher(String command, String cp) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "src/main/scripts/ttaserver", command)
                .directory(MODULE).inheritIO();
        pb.environment().put("INSTALLDIR", INSTALL.getPath());
        pb.environment().put("TTASERVER_CP", cp);
        return pb.start().waitFor();
    }

    /** Sends request to the peer port; the answer up to the end of the stream or 10 quiet seconds. */
    static String exchange(String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 15427)) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = in.read(buf)) > 0;) {
                    answer.write(buf, 0, n);
                    if (answer.toString("UTF-8").endsWith("Envelope>")) break;
                }
            } catch (SocketTimeoutException quiet) {
            }
            return answer.toString("UTF-8");
        }
    }

    @Test
    public void startsAnswersAndStops() throws Exception {
        new ProcessBuilder("rm", "-rf", INSTALL.getPath()).start().waitFor();
        File aux = new File(MODULE, "target/ttaserver-test-aux");
        aux.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", aux.getPath(), "-cp", CP,
                new File(MODULE, "../stubs/auxserver/src/main/java/standin/auxserver/AuxServer.java").getPath()));
        String cp = aux.getPath() + File.pathSeparator + CP;
        assertEquals(0, launcher("setup", cp));
        assertEquals(0, launcher("start", cp));
        File log = new File(INSTALL, "var/log/jserver.log");
        int stop = -1;
        try {
            long end = System.currentTimeMillis() + 180000;
            while (!(log.exists() && Files.readString(log.toPath()).contains("The server has started."))) {
                assertTrue("no start in " + log, System.currentTimeMillis() < end);
                Thread.sleep(1000);
            }
            // The background services that need only the install's settings, directories and ENS entries start.
            String started = Files.readString(log.toPath());
            for (String service : new String[] {"server.ServerStatusService", "security.ssl.SSLService",
                    "security.SecurityService", "loadbalancing.service.LBS", "services.MasterWatcher",
                    "services.DirectoryWatchService", "services.DeviceService", "services.JammService"}) {
                assertTrue(service, started.contains("Started service: com.jalnotor.tta.server." + service + "@"));
            }
            assertEquals("localhost\n", Files.readString(new File(INSTALL, "var/info/master").toPath()));
            // The log records ConvertorTool and query audit read, and the SOAP session file CR16010332 reads.
            assertTrue(new File(INSTALL, "var/log/jserver.jsl").length() > 0);
            assertTrue(new File(INSTALL, "var/info/soapsession.sid").exists());

            String get = exchange("GET / HTTP/1.0\r\nHost: localhost\r\n\r\n");
            assertTrue(get, get.startsWith("HTTP/1.0 403") && get.contains("/5.60.514 Server</ADDRESS>"));

            String envelope = "<?xml version=\"1.0\"?><soapenv:Envelope xmlns:soapenv="
                    + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><authenticate"
                    + " xmlns=\"http://sgd.sun.com/webservices/document/webtopsession\"><username>nobody</username>"
                    + "<password>x</password><clientId></clientId><preferredLanguage>en</preferredLanguage>"
                    + "</authenticate></soapenv:Body></soapenv:Envelope>";
            String soap = exchange("POST /soap/services/document/webtopsession HTTP/1.0\r\nHost: localhost\r\n"
                    + "Content-Type: text/xml; charset=utf-8\r\n"
                    + "SOAPAction: \"http://sgd.sun.com/webservices/document/webtopsession/authenticate\"\r\n"
                    + "Content-Length: " + envelope.length() + "\r\n\r\n" + envelope);
            assertTrue(soap, soap.startsWith("HTTP/1.1 ") && soap.contains("<soapenv:Envelope"));

            HttpURLConnection rest = (HttpURLConnection) new URL("http://127.0.0.1:15443/api/versions").openConnection();
            assertEquals(200, rest.getResponseCode());
            assertEquals("[\"v1\"]", new String(rest.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            stop = launcher("stop", cp);
        }
        // The launcher exits 1 when the server refused the stop and had to be ended with a signal.
        assertEquals("the server did not end through the admin shell's stop", 0, stop);
        try (Socket s = new Socket("127.0.0.1", 15427)) {
            fail("the server still listens after stop");
        } catch (ConnectException stopped) {
        }
        // stop returns once the AuxServer stand-in has ended too, so a start right after it can bind AUXPORT.
        try (Socket s = new Socket("127.0.0.1", 15428)) {
            fail("the AuxServer stand-in still listens after stop");
        } catch (ConnectException stopped) {
        }
    }
}

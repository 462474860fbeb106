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
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Sets the server up and starts it with its launcher, on the launcher's loopback ports, and checks
 * what it answers: an HTTP GET and a SOAP POST on the peer port, /api/versions on the REST port.
 * The launcher's stop must end it through the admin shell's stop command (StopServer).
 * It runs this build's classes (the test classpath); the AuxServer stand-in, whose module builds
 * after this one, is compiled from its source first. The native helpers are the install's stand-ins
 * (bin/bin): with SSL and the CPU load policy switched on, the SSL daemon takes TLS on the secure port
 * and the load probe's data reaches LBS; a print job written into the print FIFO is listed and
 * cancelled through the SOAP print and admin services, and status reports SSL.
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

    /** Appends the lines the file does not hold yet. */
    static void ensure(String file, String... lines) throws Exception {
        File f = new File(INSTALL, file);
        String text = f.exists() ? Files.readString(f.toPath()) : "";
        StringBuilder add = new StringBuilder();
        for (String line : lines) {
            if (!text.contains(line)) {
                add.append(line).append('\n');
            }
        }
        Files.writeString(f.toPath(), add, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** SOAP on the peer port without the SKID handshake (array.useskidauth), SSL and the CPU load policy on. */
    static void switchOnHelpers() throws Exception {
        ensure("var/serverconfig/global/server.properties", "lorranix.config.array.useskidauth=0");
        // Switched on as the README tells: SSL among the security methods (installed in server.properties, wanted
        // on the host object), the CPU tier 2 policy.
        for (String name : new String[] {"server", "localhost"}) {
            File global = new File(INSTALL, "var/serverconfig/global/" + name + ".properties");
            Files.writeString(global.toPath(), Files.readString(global.toPath())
                    .replaceAll("security\\.(mechanism|installed)=std\n", "security.$1=std,ssl\n")
                    .replace("tier2.LocalLoadBalancingPolicy", "tier2.CpuLoadBalancingPolicy"));
        }
    }

    /** A SOAP call on the peer port; the text of its return element, unescaped. */
    static String soap(String service, String method, String body) throws Exception {
        String envelope = "<?xml version=\"1.0\"?><soapenv:Envelope xmlns:soapenv="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><" + method
                + " xmlns=\"http://sgd.sun.com/webservices/document/" + service + "\">" + body + "</" + method
                + "></soapenv:Body></soapenv:Envelope>";
        return exchange("POST /soap/services/document/" + service + " HTTP/1.0\r\nHost: localhost\r\n"
                + "Content-Type: text/xml; charset=utf-8\r\nSOAPAction: \"http://sgd.sun.com/webservices/document/"
                + service + "/" + method + "\"\r\nContent-Length: " + envelope.getBytes(StandardCharsets.UTF_8).length
                + "\r\n\r\n" + envelope).replace("&lt;", "<").replace("&gt;", ">");
    }

    /** An admin command (admin.runCommand) in the session; its answer. */
    static String admin(String cookie, String command, String sub, String arguments) throws Exception {
        return soap("admin", "runCommand", "<emuidentifier>" + cookie + "</emuidentifier><componentCommand>" + command
                + "</componentCommand><subCommand>" + sub + "</subCommand>" + arguments);
    }

    /** Writes a print job as the FIFO's writers do: its file (the 1024-byte header, then the data), then its reference. */
    static void print(String job, String user, String document) throws Exception {
        byte[] ps = "%!PS\nshowpage\n".getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[1024 + ps.length];
        System.arraycopy(user.getBytes(StandardCharsets.UTF_8), 0, data, 0, user.length());
        System.arraycopy("1".getBytes(StandardCharsets.UTF_8), 0, data, 354, 1);
        System.arraycopy(document.getBytes(StandardCharsets.UTF_8), 0, data, 359, document.length());
        System.arraycopy(ps, 0, data, 1024, ps.length);
        File file = new File(INSTALL, "var/tmp/" + job);
        Files.write(file.toPath(), data);
        Files.writeString(new File(INSTALL, "var/spool/print/,fifo").toPath(), job + "|" + file + "\n");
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
        switchOnHelpers();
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

            // The SSL daemon stand-in takes TLS on the secure port and passes the request to the peer port.
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            try (Socket s = tls.getSocketFactory().createSocket("127.0.0.1", 15307)) {
                s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.0 403"));
            }
            assertTrue(Files.readString(new File(INSTALL, "var/serverconfig/global/localhost.properties").toPath())
                    .contains("security.active=ssl,std"));

            // A print job of a user, written into the print FIFO, is listed and cancelled by the SOAP print service.
            Hashtable<String, Object> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.jalnotor.jndi.provider.asadpeer.AsadContextFactory");
            env.put(Context.PROVIDER_URL, "asad://localhost:15427");
            String password = Long.toHexString(new SecureRandom().nextLong());
            Attributes account = new BasicAttributes(true);
            account.put("objectclass", "posixAccount");
            account.put("uid", "root");
            account.put("userPassword", "{plain}" + password);
            InitialDirContext asad = new InitialDirContext(env);
            asad.bind(".../_user/root", null, account);
            asad.close();
            print("report", ".../_user/root", "report.ps");
            String signIn = soap("webtopsession", "authenticate", "<username>root</username><password>" + password
                    + "</password><clientId></clientId><preferredLanguage>en</preferredLanguage>");
            String cookie = signIn.replaceAll("(?s).*\"scottasessioncookie\">([^<]*)<.*", "$1");
            String lookup = "<soapSessionID>" + cookie + "</soapSessionID><printFileName>report</printFileName>"
                    + "<desiredAttributes>localattributes</desiredAttributes>";
            String found = "";
            for (int tries = 0; tries < 20 && !found.contains("<obj name=\"printjob\">"); tries++) {
                Thread.sleep(500);
                found = soap("print", "lookupJobs", lookup);
            }
            assertTrue(found, found.contains("<attr name=\"scottaprintname\">report.ps</attr>")
                    && found.contains("<attr name=\"scottaprintformat\">PostScript</attr>"));
            assertTrue(new File(INSTALL, "var/spool/print/queue/report").isFile());
            // The admin's print list (the views) lists it, and print cancel removes it; status reports SSL.
            String job = "<arguments>--jobid</arguments><arguments>report</arguments>";
            String listed = "";
            for (int tries = 0; tries < 20 && !listed.contains("report.ps"); tries++) {
                Thread.sleep(500);
                listed = admin(cookie, "print", "list", job);
            }
            assertTrue(listed, listed.contains("<attr name=\"scottaprintname\">report.ps</attr>"));
            assertTrue(admin(cookie, "print", "cancel", job).contains(".../_dns/localhost/_service/sco/tta/print/report<"));
            assertTrue(admin(cookie, "status", "", "<arguments>--server</arguments><arguments>localhost</arguments>")
                    .contains("<attr name=\"securitylevel\">STD_SSL</attr>"));
            // A setting changed while the server runs counts: the stop writes the redirection URL set now.
            admin(cookie, "config", "edit",
                    "<arguments>--server-redirectionurl</arguments><arguments>http://redirect.example/tta</arguments>");
            // A persisted message sent to this server and then to the array is kept by the array too.
            admin(cookie, "message", "send", "<arguments>--persist</arguments><arguments>1</arguments>"
                    + "<arguments>--to</arguments><arguments>localhost</arguments><arguments>--to</arguments>"
                    + "<arguments>array</arguments><arguments>--message</arguments><arguments>kept</arguments>");
            assertTrue(Files.readString(new File(INSTALL, "var/serverconfig/global/arraymessage.properties").toPath())
                    .contains("body=default\\=kept"));
            assertTrue(!soap("print", "lookupJobs", lookup).contains("printjob"));
            assertTrue(!new File(INSTALL, "var/spool/print/queue/report").exists());
            soap("webtopsession", "endSession", "<messageId>" + cookie + "</messageId><logoutAll>true</logoutAll>");

            // The CPU load probe stand-in's data reaches LBS.
            for (int tries = 0; tries < 30 && !Files.readString(log.toPath()).contains("received input [STAT cpu="); tries++) {
                Thread.sleep(500);
            }
            assertTrue(Files.readString(log.toPath()).contains("received input [STAT cpu="));
        } finally {
            stop = launcher("stop", cp);
        }
        // The launcher exits 1 when the server refused the stop and had to be ended with a signal.
        assertEquals("the server did not end through the admin shell's stop", 0, stop);
        assertEquals("http://redirect.example/tta",
                Files.readString(new File(INSTALL, "var/info/redirectionurl").toPath()).trim());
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

package com.jalnotor.tta.client.so.webstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnotor.tta.client.so.lwplugin.soap2.HttpMessageParser;
import com.jalnotor.tta.client.so.lwplugin.soap2.OutgoingPacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.RequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.soap2.SoapEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Web Start argument from the server's JNLP file builder to the helper. The server's builder
 * (001_com, com.oracle.sgd.server.webstart.JNLPFileBuilder) is not in the build yet, so
 * jnlpArgument makes the argument the way its generateJNLPArguments does.
 */
public class WebstartClientStarterTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final List<String> log = new ArrayList<String>();
    private final Handler handler = new Handler() {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            synchronized (log) {
                log.add(formatter.formatMessage(record));
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private final Logger logger = Logger.getLogger("com.oracle.sgd.client");
    private String savedTmpDir;

    @Before
    public void setUp() {
        logger.addHandler(handler);
        savedTmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", temp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        logger.removeHandler(handler);
        System.setProperty("java.io.tmpdir", savedTmpDir);
        System.clearProperty(WebstartClientStarter.JNLP_FILE_PROP);
    }

    /** As JNLPFileBuilder.generateJNLPArguments: "k=v" joined by ",", then Base64. */
    private static String jnlpArgument(Map<String, String> arguments) {
        StringBuilder builder = new StringBuilder();
        arguments.forEach((k, v) -> builder.append(k).append('=').append(v).append(','));
        builder.deleteCharAt(builder.length() - 1);
        return Base64.getEncoder().encodeToString(builder.toString().getBytes());
    }

    /** The keys as the server's TCC command writes them. */
    private static Map<String, String> serverArguments() {
        Map<String, String> arguments = new LinkedHashMap<String, String>();
        arguments.put("server", "localhost");
        arguments.put("port", "443");
        arguments.put("connectioncookie", "cookie-1");
        arguments.put("security", "ssl");
        arguments.put("version", "5.60.514");
        arguments.put("helperid", "helper-7");
        arguments.put("TCCArch", "i3li");
        arguments.put("tccroaming", "false");
        return arguments;
    }

    private boolean logged(String text) {
        synchronized (log) {
            for (String line : log) {
                if (line.contains(text))
                    return true;
            }
        }
        return false;
    }

    @Test
    public void argumentFromServerReachesTheSearchForTheNativeClient() throws Exception {
        Map<String, String> arguments = serverArguments();
        arguments.put("tccportfile", "tcc.port");
        arguments.put("StartTCC", "true");
        arguments.put("compatclientversions", "i3li-5.50.100");
        File jnlp = temp.newFile("launch.jnlp");
        System.setProperty(WebstartClientStarter.JNLP_FILE_PROP, jnlp.getPath());

        WebstartClientStarter.main(new String[] { jnlpArgument(arguments) });

        // Server, port and security were read under their canonical names.
        assertTrue(log.toString(), logged("https://localhost:443"));
        // The helper looked for the client of this architecture and version, found none, tried to
        // fetch it into its download directory and then looked for a compatible one.
        String user = System.getProperty("user.name");
        assertTrue(new File(temp.getRoot(), ".lorranix-" + user + "/clients/i3li/5.60.514").isDirectory());
        assertTrue(log.toString(), logged("Searching for compat client"));
        assertTrue(log.toString(), logged("Unable to find compatible clients"));
        assertFalse("the JNLP file is removed", jnlp.exists());
    }

    /** A client on disk whose checksum the helper does not list is never run. */
    @Test
    public void unverifiedClientIsNotStarted() throws Exception {
        String user = System.getProperty("user.name");
        File clientDir = new File(temp.getRoot(), ".lorranix-" + user + "/clients/i3li/5.60.514");
        assertTrue(clientDir.mkdirs());
        File marker = new File(temp.getRoot(), "client-ran");
        File client = new File(clientDir, "ttatcc");
        Files.write(client.toPath(), ("#!/bin/sh\ntouch '" + marker.getPath() + "'\n").getBytes());
        assertTrue(client.setExecutable(true));
        Map<String, String> arguments = serverArguments();
        arguments.put("tccportfile", "tcc.port");
        arguments.put("StartTCC", "true");

        new WebstartClientStarter().runServerOutpost(jnlpArgument(arguments));

        assertTrue(log.toString(), logged("Failed checksum verification of " + client.getPath()));
        assertFalse(marker.exists());
    }

    @Test
    public void malformedArgumentsAreRefused() {
        String[][] cases = { { "server=localhost,nonsense", "Unexpected Argument Format" },
                { "server=localhost,colour=red", "Invalid Arguments Supplied." } };
        for (String[] c : cases) {
            String argument = Base64.getEncoder().encodeToString(c[0].getBytes());
            try {
                new WebstartClientStarter().runServerOutpost(argument);
                fail(c[0]);
            } catch (WebstartClientStarterException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    /**
     * With a client already running, the helper reads its port file, connects, sends helperInit
     * and leaves when the client asks for something Web Start does not handle.
     */
    @Test
    public void connectsToARunningClient() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (ServerSocket tcc = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            File portFile = temp.newFile("tcc.port");
            Files.write(portFile.toPath(), (tcc.getLocalPort() + "\n").getBytes());
            Map<String, String> arguments = serverArguments();
            arguments.put("tccportfile", portFile.getPath());
            arguments.put("StartTCC", "false");
            arguments.put("tccargs", "-a=b");

            Future<RequestBuilder> init = executor.submit(new Callable<RequestBuilder>() {
                @Override
                public RequestBuilder call() throws Exception {
                    try (Socket socket = tcc.accept()) {
                        socket.setSoTimeout(20000);
                        RequestBuilder request = readRequest(socket.getInputStream());
                        RequestBuilder webserver = new RequestBuilder("ns1:webserver");
                        webserver.putStringParameter("url", "http://localhost/x");
                        webserver.putStringParameter("frame", "_blank");
                        OutgoingPacket packet = new OutgoingPacket(webserver.toEnvelope());
                        packet.getBody().setEncoding("UTF-8");
                        socket.getOutputStream().write(packet.toBytes());
                        socket.getOutputStream().flush();
                        // The helper closes the connection after the unhandled request.
                        assertEquals(-1, socket.getInputStream().read());
                        return request;
                    }
                }
            });

            new WebstartClientStarter().runServerOutpost(jnlpArgument(arguments));

            RequestBuilder request = init.get(20, TimeUnit.SECONDS);
            assertEquals("ns1:helperInit", request.getName());
            assertEquals("cookie-1", request.getStringParameter("connectioncookie"));
            assertEquals("helper-7", request.getStringParameter("helperid"));
            assertEquals("localhost", request.getStringParameter("server"));
            assertEquals(443, request.getIntParameter("port"));
            assertTrue(request.getBooleanParameter("secure"));
        } finally {
            executor.shutdownNow();
        }
    }

    /** Reads one HTTP-framed SOAP request as the helper's connection does. */
    private static RequestBuilder readRequest(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int contentLength = -1;
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1;) {
            bytes.write(c);
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            String header = line.toString().trim();
            line.setLength(0);
            if (header.isEmpty())
                break;
            if (header.startsWith("Content-Length"))
                contentLength = Integer.parseInt(header.substring(header.indexOf(':') + 1).trim());
        }
        for (int i = 0; i < contentLength; i++)
            bytes.write(in.read());
        Object packet = new HttpMessageParser(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).parse();
        return new RequestBuilder((SoapEnvelope) ((OutgoingPacket) packet).getBody());
    }
}

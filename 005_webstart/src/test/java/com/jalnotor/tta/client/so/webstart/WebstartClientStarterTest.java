/*
 * Tests the helper's Web Start entry point against the argument format the server produces:
 * comma-joined key=value pairs encoded in Base64. Each test collects the logger's formatted
 * messages in memory and points java.io.tmpdir at a temporary folder, so the helper's download
 * directory is created there and can be inspected. The cases cover the search for a missing
 * client, refusing a client that fails checksum verification, rejecting malformed arguments, and
 * the helperInit exchange with a local TccClient found through its port file.
 */
package com.jalnotor.tta.client.so.webstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.tcc.TccClient;

/**
 * The Web Start argument from the server's JNLP file builder to the helper. The server's builder
 * (001_com, com.oracle.sgd.server.webstart.JNLPFileBuilder) is not in the build yet, so
 * jnlpArgument makes the argument the way its generateJNLPArguments does.
 */
public class WebstartClientStarterTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Both publish and logged lock this list, so records published from another thread cannot
     * interleave with a check.
     */
    private final List<String> log = new ArrayList<String>();
    private final Handler handler = new Handler() {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            synchronized (log) {
                // formatMessage substitutes the record's parameters into its pattern, giving the
                // message text alone, without level or timestamp, for logged to search.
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
    /**
     * Log.info writes to a logger of this name, and getLogger returns the same instance for the
     * same name, so the handler attached in setUp sees those records.
     */
    private final Logger logger = Logger.getLogger("com.oracle.sgd.client");
    private String savedTmpDir;

    @Before
    public void setUp() {
        logger.addHandler(handler);
        savedTmpDir = System.getProperty("java.io.tmpdir");
        // The non-roaming download directory lies below java.io.tmpdir, so this keeps downloads
        // inside the temporary folder where the tests can look for them.
        System.setProperty("java.io.tmpdir", temp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        // The logger is global and outlives this test instance; without removing the handler,
        // later tests would keep appending to stale lists.
        logger.removeHandler(handler);
        System.setProperty("java.io.tmpdir", savedTmpDir);
        // The first test sets this property; clearing it keeps later tests from seeing a JNLP
        // file.
        System.clearProperty(WebstartClientStarter.JNLP_FILE_PROP);
    }

    /** As JNLPFileBuilder.generateJNLPArguments: "k=v" joined by ",", then Base64. */
    private static String jnlpArgument(Map<String, String> arguments) {
        StringBuilder builder = new StringBuilder();
        arguments.forEach((k, v) -> builder.append(k).append('=').append(v).append(','));
        // Every pair gets a trailing comma and the last one is deleted, so {server=localhost,
        // port=443} becomes "server=localhost,port=443". An empty map would make deleteCharAt(-1)
        // throw.
        builder.deleteCharAt(builder.length() - 1);
        return Base64.getEncoder().encodeToString(builder.toString().getBytes());
    }

    /** The keys as the server's TCC command writes them. */
    private static Map<String, String> serverArguments() {
        // LinkedHashMap keeps insertion order, so the encoded argument lists the keys in the order
        // written here, followed by any a test adds.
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
        // The property names an existing file so the test can check afterwards that main deleted
        // it.
        System.setProperty(WebstartClientStarter.JNLP_FILE_PROP, jnlp.getPath());

        WebstartClientStarter.main(new String[] { jnlpArgument(arguments) });

        // Server, port and security were read under their canonical names.
        assertTrue(log.toString(), logged("https://localhost:443"));
        // The helper looked for the client of this architecture and version, found none, tried to
        // fetch it into its download directory and then looked for a compatible one.
        String user = System.getProperty("user.name");
        // The directory path follows TCCArch and version from the arguments: clients/i3li/5.60.514
        // below the download directory.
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
        // If the helper ever ran this script, it would create the marker file, which the test
        // checks for at the end.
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
        // The first case has a pair without '=', the second an unrecognised key; each must fail
        // with its own message.
        String[][] cases = { { "server=localhost,nonsense", "Unexpected Argument Format" },
                { "server=localhost,colour=red", "Invalid Arguments Supplied." } };
        for (String[] c : cases) {
            String argument = Base64.getEncoder().encodeToString(c[0].getBytes());
            try {
                new WebstartClientStarter().runServerOutpost(argument);
                // Reached only if nothing was thrown; the AssertionError from fail is not a
                // WebstartClientStarterException, so the catch below lets it through.
                fail(c[0]);
            } catch (WebstartClientStarterException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    /**
     * With a client already running, the helper reads its port file, connects, sends helperInit
     * and leaves (run returns) when the client asks for something Web Start does not handle.
     */
    @Test(timeout = 30000)
    public void connectsToARunningClient() throws Exception {
        // A concurrent map because the request override fills it and may run on a different thread
        // than the test.
        Map<String, String> init = new ConcurrentHashMap<String, String>();
        TccClient tcc = new TccClient(new String[] { "-portfile", new File(temp.getRoot(), "tcc.port").getPath(),
                "-connectioncookie", "cookie-1", "-page", "http://localhost/x" }) {
            @Override
            protected boolean request(Helper helper, String method, Map<String, String> params) throws IOException {
                // Records helperInit's parameters, then defers to the normal handling so the
                // helper still gets its usual reply.
                if (method.equals("ns1:helperInit"))
                    init.putAll(params);
                return super.request(helper, method, params);
            }
        };
        tcc.start();
        try {
            Map<String, String> arguments = serverArguments();
            arguments.put("tccportfile", "tcc.port");
            arguments.put("tccdir", temp.getRoot().getPath());
            // The client wrote tcc.port into the temporary folder, which the test expects the
            // helper to find as tccdir plus tccportfile; StartTCC=false has it connect without
            // launching a client.
            arguments.put("StartTCC", "false");

            new WebstartClientStarter().runServerOutpost(jnlpArgument(arguments));

            assertEquals("cookie-1", init.get("connectioncookie"));
            assertEquals("helper-7", init.get("helperid"));
            assertEquals("localhost", init.get("server"));
            assertEquals("443", init.get("port"));
            // security=ssl in the argument reaches the client as secure=true.
            assertEquals("true", init.get("secure"));
        } finally {
            // Closes the client even when an assertion fails, so it does not stay open after the
            // test.
            tcc.close();
        }
    }
}

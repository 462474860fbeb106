/*
 * Drives Jammy.main with command-line arguments for each back end (--ovm, --docker, --vbox) and
 * checks what it prints. jammy captures standard output as a string, jammyFailure captures the one
 * exception logged by a command that prints nothing, and id pulls the machine id out of a printed
 * machine. The HTTP-backed tests start a server on a free port and keep it in the server field so
 * the @After method stops it. The VirtualBox tests pass a file URL of a copied machine list
 * instead. Each test walks a machine through create, find, start, stop and destroy in that order,
 * since every command depends on the state the previous one left.
 */
package com.oracle.jamm.jammy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.docker.DockerEngine;
import standin.ovm.OvmManager;

/**
 * The jammy CLI against the OVM Manager and Docker Engine stand-ins and the VirtualBox stand-in host.
 */
public class JammyTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set only by tests that start an HTTP server; it stays null in the VirtualBox tests, hence
     * the null check in stop.
     */
    private HttpServer server;

    @Before
    public void quietLogs() {
        // Silences every logger that inherits the root level, so failures Jammy logs stay out of
        // the test output; jammyFailure gives Jammy.LOG its own level and handler to see them
        // anyway.
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.OFF);
    }

    @After
    public void stop() {
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * The URL of a copy of the shipped machine list, which the VirtualBox stand-in host writes its changes to.
     */
    private String vboxUrl() throws IOException {
        File list = new File(temp.getRoot(), "machines.properties");
        try (InputStream in = getClass().getResourceAsStream("/org/virtualbox_6_1/machines.properties")) {
            // Files.copy from a stream throws FileAlreadyExistsException if the target exists, so
            // each test may call vboxUrl only once.
            Files.copy(in, list.toPath());
        }
        // This file: URI is the --url value; appending ".missing" to it gives a URL with no file
        // behind it.
        return list.toURI().toString();
    }

    private static String jammy(String... args) {
        // Kept so the finally block restores the real stream even when main throws, and later
        // output reaches the console again.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Jammy.main(args);
        } finally {
            System.setOut(out);
        }
        // Trimmed so the trailing line separator of println does not enter the comparisons.
        return printed.toString(StandardCharsets.UTF_8).trim();
    }

    /**
     * Runs jammy for a command that fails: it prints nothing and logs the failure, returned here.
     */
    private static Throwable jammyFailure(String... args) {
        List<Throwable> failures = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Records the exception of every record the handler receives; a record without one
                // adds null.
                failures.add(record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Jammy.LOG.addHandler(handler);
        // Jammy.LOG's own level overrides the OFF it would inherit from the root, and turning off
        // parent handlers keeps its records from reaching the root's handlers.
        Jammy.LOG.setLevel(Level.WARNING);
        Jammy.LOG.setUseParentHandlers(false);
        try {
            assertEquals("", jammy(args));
        } finally {
            Jammy.LOG.removeHandler(handler);
            // A null level makes the logger inherit its parent's level again.
            Jammy.LOG.setLevel(null);
            Jammy.LOG.setUseParentHandlers(true);
        }
        // Exactly one record at WARNING or above must have been logged during the command.
        assertEquals(1, failures.size());
        return failures.get(0);
    }

    private static String id(String printed) {
        // Takes the run of non-space characters after "[id=", so "OVM VM template-1 [id=abc
        // status=READY]" gives "abc".
        Matcher id = Pattern.compile("\\[id=(\\S+) ").matcher(printed);
        assertTrue(printed, id.find());
        return id.group(1);
    }

    @Test
    public void ovmClonesStartsStopsAndDestroysAVm() throws Exception {
        OvmManager ovm = new OvmManager();
        ovm.addVm("pool1/server1/template:Oracle_Linux_7:templates");
        // Port 0 lets the system pick a free port, read back through getAddress().getPort().
        server = OvmManager.start(0, ovm);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        String created = jammy("--ovm", "--url", url, "--create", "{\"jamm.machine.image\":\"template\"}");
        assertTrue(created, created.startsWith("OVM VM template-1 [id="));
        String id = id(created);
        // Search names are regular expressions, and a search prints the list of matches in
        // brackets.
        assertEquals("[" + created + "]", jammy("--ovm", "--url", url, "--search", "{\"jamm.search.names\":[\"template-.*\"]}"));
        // Lookup by name ignores case: TEMPLATE-1 finds template-1.
        assertEquals(created, jammy("--ovm", "--url", url, "--lookup", "TEMPLATE-1"));
        assertEquals("Complete: Success", jammy("--ovm", "--url", url, "--start", id));
        // Starting a VM that already runs reports Failed.
        assertEquals("Complete: Failed", jammy("--ovm", "--url", url, "--start", id));
        assertTrue(jammy("--ovm", "--url", url, "--lookup", id).endsWith("status=READY]"));
        assertEquals("Complete: Success", jammy("--ovm", "--url", url, "--stop", id));
        assertEquals("true", jammy("--ovm", "--url", url, "--destroy", id));
        // After destroy, a lookup by id prints null.
        assertEquals("null", jammy("--ovm", "--url", url, "--lookup", id));
    }

    @Test
    public void dockerCreatesStartsStopsAndDestroysAContainer() throws Exception {
        server = DockerEngine.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();

        String created = jammy("--docker", "--url", url, "--create",
                "{\"jamm.machine.image\":\"alpine\",\"jamm.machine.groups\":[\"role=web\"]}");
        String id = id(created);
        assertEquals("Docker container alpine-1 [id=" + id + " status=UNKNOWN]", created);
        assertEquals("[" + created + "]", jammy("--docker", "--url", url, "--search",
                "{\"jamm.search.groups\":[\"role=web\"],\"jamm.search.ostypes\":[\"alpine:latest\"]}"));
        assertEquals("[]", jammy("--docker", "--url", url, "--search", "{\"jamm.search.groups\":[\"role=db\"]}"));
        // start takes the container's name as well as its id.
        assertEquals("Complete: Success", jammy("--docker", "--url", url, "--start", "alpine-1"));
        assertEquals("Docker container alpine-1 [id=" + id + " status=READY]", jammy("--docker", "--url", url, "--lookup", id));
        // modify posts its parameters as a JSON body (update)
        assertEquals("true", jammy("--docker", "--url", url, "--modify", id, "--Memory", "1"));
        assertEquals("true", jammy("--docker", "--url", url, "--modify", id, "--newname", "web"));
        assertEquals("Docker container web [id=" + id + " status=READY]", jammy("--docker", "--url", url, "--lookup", "web"));
        // Destroying a running container prints false; it succeeds after the stop below.
        assertEquals("false", jammy("--docker", "--url", url, "--destroy", id));
        assertEquals("Complete: Success", jammy("--docker", "--url", url, "--stop", id));
        assertEquals("true", jammy("--docker", "--url", url, "--destroy", id));
        // A search without parameters lists every container, none after the destroy.
        assertEquals("[]", jammy("--docker", "--url", url, "--search"));
    }

    @Test
    public void dockerTakesAPasswordWithAComma() throws Exception {
        server = DockerEngine.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();

        // The comma must reach the service inside the password rather than split the argument.
        assertEquals("[]", jammy("--docker", "--url", url, "--username", "jammy", "--password", "pass,word", "--search"));
    }

    @Test
    public void vboxFindsMachinesByGroupOsTypeDescriptionAndName() throws IOException {
        String url = vboxUrl();

        String web1 = jammy("--vbox", "--url", url, "--lookup", "WEB1");
        assertTrue(web1, web1.matches("VBox VM web1 \\[id=\\S+ status=READY\\]"));
        assertEquals("[" + web1 + "]", jammy("--vbox", "--url", url, "--search", "{\"jamm.search.ostypes\":[\"Ubuntu .*\"]}"));
        String db1 = jammy("--vbox", "--url", url, "--search", "{\"jamm.search.groups\":[\"role-db-cluster\"]}");
        assertTrue(db1, db1.matches("\\[VBox VM db1 \\[id=\\S+ status=STOPPED\\]\\]"));
        // A plain group name matches with or without its leading '/', but a pattern matches only
        // when it includes the '/', as the next line shows.
        assertEquals(db1, jammy("--vbox", "--url", url, "--search", "{\"jamm.search.groups\":[\"/role-db.*\"]}"));
        assertEquals("[]", jammy("--vbox", "--url", url, "--search", "{\"jamm.search.groups\":[\"role-db.*\"]}"));
        assertEquals("web1 consoleurl=null ipaddrs=[10.0.2.15,]", jammy("--vbox", "--url", url, "--access-info", "web1"));
        // A URL with no machine list behind it prints nothing.
        assertEquals("", jammy("--vbox", "--url", url + ".missing", "--search"));
    }

    @Test
    public void vboxCreatesStartsStopsAndDestroysAMachine() throws IOException {
        String url = vboxUrl();

        String created = jammy("--vbox", "--url", url, "--create",
                "{\"jamm.machine.image\":\"Oracle_64\",\"jamm.machine.groups\":[\"jammy-test\"]}");
        // Without a name parameter the new machine takes the image name and the first free number,
        // here Oracle_64-1.
        assertTrue(created, created.matches("VBox VM Oracle_64-1 \\[id=\\S+ status=STOPPED\\]"));
        // Another URL of the same list connects to a second host, which reads the list afresh: the host kept it.
        assertEquals(created, jammy("--vbox", "--url", url.replace("/machines.", "/./machines."), "--lookup", "Oracle_64-1"));
        assertEquals("[" + created + "]", jammy("--vbox", "--url", url, "--search", "{\"jamm.search.groups\":[\"jammy-test\"]}"));
        assertEquals(created, jammy("--vbox", "--url", url, "--lookup", "oracle_64-1"));
        assertEquals("Complete: Success", jammy("--vbox", "--url", url, "--start", "Oracle_64-1"));
        assertEquals("Complete: Failed", jammy("--vbox", "--url", url, "--start", "Oracle_64-1"));
        // Only the status changes with start: STOPPED becomes READY.
        assertEquals(created.replace("STOPPED", "READY"), jammy("--vbox", "--url", url, "--lookup", "Oracle_64-1"));
        assertEquals("false", jammy("--vbox", "--url", url, "--destroy", "Oracle_64-1"));
        assertEquals("Complete: Success", jammy("--vbox", "--url", url, "--stop", "Oracle_64-1"));
        // The rename needs the machine stopped; the commands after it use the new name db2.
        assertEquals("true", jammy("--vbox", "--url", url, "--modify", "Oracle_64-1", "--newname", "db2"));
        assertEquals("true", jammy("--vbox", "--url", url, "--destroy", "db2"));
        Throwable lookup = jammyFailure("--vbox", "--url", url, "--lookup", "db2");
        // The logged failure wraps the cause whose message names the machine that was not found.
        assertEquals(String.valueOf(lookup), "No VirtualBox machine named db2", lookup.getCause().getMessage());
    }
}

package com.jalnotor.tta.server.csh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorranix.tta.webservices.Item;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.client.apis.standard.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.Test;

import standin.tcc.TccServerLink;

/**
 * Starts the server with its launcher on this test's own ports and signs a host account in over SOAP (its
 * resource login at the AuxServer stand-in); the client stand-in then connects to the session over a MUPP
 * channel of the peer port with the connection cookie of startTCC, and the server hands it the page startTCC
 * named (its URL and frame) and the user's authentication token, which the admin shell's tokencache lists and deletes; a launch of an application not on
 * the user's webtop is refused; one on an ENS person's webtop runs to the client stand-in's doLaunch, whose session
 * entry at the AuxServer stand-in the server then lists, suspends, resumes and ends; the admin shell ends the next one.
 * A document launched for the native viewer runs as a session of the install's document viewer with the document's
 * URL as its argument; a launch the client answers with an aged password gets the install's aged password handler.
 */
public class ClientConnectionServerTest {
    static final File MODULE = new File(System.getProperty("user.dir")).getAbsoluteFile();
    static final File INSTALL = new File(MODULE, "target/clientconnection-test");
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    static final String PEERPORT = "28627";

    static int launcher(String command, String cp) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "src/main/scripts/ttaserver", command).directory(MODULE).inheritIO();
        pb.environment().put("INSTALLDIR", INSTALL.getPath());
        pb.environment().put("TTASERVER_CP", cp);
        pb.environment().put("PEERPORT", PEERPORT);
        pb.environment().put("AUXPORT", "28628");
        pb.environment().put("RESTPORT", "28643");
        pb.environment().put("EXTERNALPORT", "28644");
        pb.environment().put("SECUREPORT", "28607");
        return pb.start().waitFor();
    }

    /** Runs the README's admin shell (as root: a privileged connection) with the lines as its input. */
    static String shell(String lines) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.naming/com.sun.jndi.toolkit.ctx=ALL-UNNAMED",
                "--add-exports", "java.naming/com.sun.jndi.toolkit.dir=ALL-UNNAMED",
                "-Djava.naming.factory.initial=com.jalnotor.tta.common.jndi.provider.tfn.TFNFederationFactory",
                "-Djava.naming.factory.url.pkgs=com.jalnotor.jndi.url",
                "-Dcom.jalnotor.tta.admin.auth.IS_PRIVILEGED=1", "-Djava.naming.tfn.flavour=autoAdmin",
                "-Djava.naming.properties.factory.initial=com.jalnotor.jndi.provider.properties.PropertyFileContextFactory",
                "-Djava.naming.properties.provider.url=file://" + INSTALL.getPath() + "/etc/namespaces",
                "-Djava.naming.asad.provider.url=asad://localhost:" + PEERPORT,
                "-Dcom.jalnotor.tta.admin.authentication.prompt=sometimes", "-cp", CP,
                "com.jalnotor.tta.admin.shell.AdminShellApplication", "SCRIPTDIR=src/main/scripts",
                "ttamsg=src/main/scripts/ttamsg", "PEERHOST=localhost", "PEERPORT=" + PEERPORT,
                "INSTALLDIR=" + INSTALL.getPath()).directory(MODULE).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(lines.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        assertTrue("the shell did not end", p.waitFor(120, TimeUnit.SECONDS));
        String text = out.toString(StandardCharsets.UTF_8);
        System.out.println(text);
        return text;
    }

    static String attr(String xml, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\">([^<]*)<").matcher(xml);
        assertTrue(xml, m.find());
        return m.group(1);
    }

    static String lookup(ServiceLocator soap, String cookie, String sid, String state) throws Exception {
        String found = "";
        for (int i = 0; i < 30 && !found.contains(state); i++, Thread.sleep(1000)) {
            found = soap.getEmulatorSession().lookupSessions(cookie, new String[] {sid},
                    new String[] {"scottasessionid", "scottasessionstate"});
        }
        assertTrue(found, found.contains(sid) && found.contains(state));
        return found;
    }

    /** The running session is suspended, resumed (running again) and ended; a second launch's session then reaches the server too. */
    static String suspendResumeEndAndLaunchAgain(ServiceLocator soap, String cookie, String sid) throws Exception {
        soap.getEmulatorSession().suspendSession(cookie, sid);
        lookup(soap, cookie, sid, "suspended");
        String resumed = soap.getEmulatorSession().resumeSession(cookie, sid);
        assertTrue(resumed, resumed.contains(sid));
        lookup(soap, cookie, sid, "running");
        soap.getEmulatorSession().endSession(cookie, sid);
        String next = attr(soap.getEmulatorSession().startSession(cookie, ".../_ens/o=applications/cn=xterm", null),
                "scottasessionid");
        lookup(soap, cookie, next, "running");
        return next;
    }

    /**
     * The admin shell's emulatorsession list shows the running application session, also by its owner and server;
     * webtopsession list by server shows the webtop sessions.
     */
    static void theShellListsTheApplicationSession() throws Exception {
        String text = shell("emulatorsession list\nemulatorsession list --person .../_ens/o=people/cn=Ann\n"
                + "emulatorsession list --server localhost\nwebtopsession list --server localhost\nexit\n");
        assertEquals(text, 4, text.split("scottaapplicationsession", -1).length);
        assertTrue(text, text.contains("scottawebtopsession\n"));
    }

    @Test
    public void theClientsConnectionGetsTheUsersTokenFromTheCache() throws Exception {
        new ProcessBuilder("rm", "-rf", INSTALL.getPath()).start().waitFor();
        File aux = new File(MODULE, "target/clientconnection-test-aux");
        aux.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", aux.getPath(), "-cp", CP,
                new File(MODULE, "../stubs/auxserver/src/main/java/standin/auxserver/AuxServer.java").getPath()));
        String cp = aux.getPath() + File.pathSeparator + CP;
        assertEquals(0, launcher("setup", cp));
        // SOAP calls without the web tier's SKID handshake, and the token login handler on.
        Files.writeString(new File(INSTALL, "var/serverconfig/global/server.properties").toPath(),
                "lorranix.config.array.useskidauth=0\nlorranix.config.components.authenticationtokenloginhandler=1\n",
                StandardOpenOption.APPEND);
        try {
            assertEquals(0, launcher("start", cp));
            File log = new File(INSTALL, "var/log/jserver.log");
            long end = System.currentTimeMillis() + 180000;
            while (!(log.exists() && Files.readString(log.toPath()).contains("The server has started."))) {
                assertTrue("no start in " + log, System.currentTimeMillis() < end);
                Thread.sleep(1000);
            }
            assertTrue(shell("object new_person --name .../_user/joe --surname Joe --user joe"
                    + " --userPassword {plain}joepw\nobject new_host --name .../_ens/o=appservers/cn=apphost --address localhost"
                    + "\nobject new_xapp --name .../_ens/o=applications/cn=xterm --app /usr/bin/xterm"
                    + " --host .../_ens/o=appservers/cn=apphost\nobject new_doc --name .../_ens/o=applications/cn=manual --url"
                    + " http://example.com/manual.html\nobject new_org --name .../_ens/o=people\nobject new_person"
                    + " --name .../_ens/o=people/cn=Ann --surname Ann --user ann\nobject add_link --name .../_ens/o=people/cn=Ann"
                    + " --link .../_ens/o=applications/cn=xterm .../_ens/o=applications/cn=manual"
                    + "\nobject new_person --name .../_user/ann --surname Ann --user ann"
                    + " --userPassword {plain}annpw\nexit\n").contains("The values were added."));

            ServiceLocator soap = new ServiceLocator("http://127.0.0.1:" + PEERPORT);
            String cookie = attr(soap.getWebtopSession().authenticate("joe", "joepw", null, "en-us"),
                    "scottasessioncookie");
            soap.getWebtopSession().setTCCConfiguration(cookie, "Mozilla/5.0 (X11; Linux x86_64)", "http://localhost/tcc", "5.60",
                    "webstart");
            String connection = attr(soap.getWebtopSession().startTCC(cookie, "h1", "m", "p"), "connectioncookie");

            CompletableFuture<Map<String, String>> login = new CompletableFuture<>();
            CompletableFuture<Map<String, String>> page = new CompletableFuture<>();
            TccServerLink client = new TccServerLink("localhost", Integer.parseInt(PEERPORT), connection);
            client.listener = (method, params) -> {
                if (method.equals("automaticLogin")) {
                    login.complete(params);
                } else if (method.equals("webserver")) {
                    page.complete(params);
                }
            };
            try {
                client.init(0);
                // startTCC's helper id, handler URL and target: the page the client loads, and its frame
                assertEquals(Map.of("helperid", "h1", "url", "m", "frame", "p"), page.get(60, TimeUnit.SECONDS));
                String token = login.get(60, TimeUnit.SECONDS).get("token");
                assertTrue(token, token.startsWith("AT:"));
                // joe's webtop (behind .../_user/joe) holds no xterm: the launch is refused
                try {
                    soap.getEmulatorSession().startSession(cookie, ".../_ens/o=applications/cn=xterm", null);
                    fail("a launch of an application not on the webtop was not refused");
                } catch (TTAException e) {
                    assertTrue(e.toString(), e.toString().contains("Client.PermissionDenied"));
                }
            } finally {
                client.close();
            }

            // Ann (an ENS person, signed in as her host account) has xterm on her webtop: the launch runs to the
            // client's doLaunch, whose protocol engine enters the session at the AuxServer; it is listed and ended.
            String annSignIn = soap.getWebtopSession().authenticate("ann", "annpw", null, "en-us");
            String annCookie = attr(annSignIn, "scottasessioncookie");
            soap.getWebtopSession().setTCCConfiguration(annCookie, "Mozilla/5.0 (X11; Linux x86_64)", "http://localhost/tcc",
                    "5.60", "webstart");
            TccServerLink annClient = new TccServerLink("localhost", Integer.parseInt(PEERPORT),
                    attr(soap.getWebtopSession().startTCC(annCookie, "h1", "m", "p"), "connectioncookie"));
            annClient.auxPort = 28628;
            CompletableFuture<Map<String, String>> connected = new CompletableFuture<>();
            CompletableFuture<Map<String, String>> handler = new CompletableFuture<>();
            annClient.listener = (method, params) -> {
                if (method.equals("connected")) {
                    connected.complete(params);
                } else if (method.equals("doLaunch") && params.get("scottasessionappname")
                        .equalsIgnoreCase(".../_ens/o=Lorranix System Objects/cn=Aged Password Handler")) {
                    handler.complete(params);
                }
            };
            try {
                annClient.init(0);
                connected.get(60, TimeUnit.SECONDS);
                String sid = attr(soap.getEmulatorSession().startSession(annCookie, ".../_ens/o=applications/cn=xterm", null),
                        "scottasessionid");
                String[] attrs = {"scottasessionid", "scottasessionstate"};
                String found = "";
                for (int i = 0; i < 30 && !found.contains("running"); i++, Thread.sleep(1000)) {
                    found = soap.getEmulatorSession().lookupSessions(annCookie, new String[] {sid}, attrs);
                }
                assertTrue(found, found.contains(sid) && found.contains("running"));
                theShellListsTheApplicationSession();
                // Resumed as a user would, once the replicators have copied her webtop session into the views (some
                // seconds after the sign-in), where the resume looks it up.
                String copied = "action \"create\"\nfor .../_dns/localhost/_service/sco/tta/session/"
                        + attr(annSignIn, "scottasessionid") + ".";
                for (int i = 0; i < 60 && !Files.readString(log.toPath()).contains(copied); i++) {
                    Thread.sleep(1000);
                }
                assertTrue(copied, Files.readString(log.toPath()).contains(copied));
                sid = suspendResumeEndAndLaunchAgain(soap, annCookie, sid);
                String ended = shell("emulatorsession end --sessid " + sid + "\nexit\n");
                assertTrue(ended, ended.contains(sid + ": success"));

                String doc = attr(soap.getEmulatorSession().startSession(annCookie, ".../_ens/o=applications/cn=manual",
                        new Item[] {new Item("browser", "nativeviewer"), new Item("baseurl", "http://localhost/sgd/")}),
                        "scottasessionid");
                lookup(soap, annCookie, doc, "running");
                String ran = Files.readString(new File(INSTALL, "var/log/auxserver.log").toPath());
                assertTrue(ran, ran.contains(doc + " runs .../_ens/o=Lorranix System Objects/cn=Native Client Doc Viewer on"
                        + " .../_dns/localhost with the arguments http://example.com/manual.html?ttaclientid="));
                // the client answers the next launch's doLaunch: the password on localhost has aged
                annClient.agedPassword = "localhost";
                soap.getEmulatorSession().startSession(annCookie, ".../_ens/o=applications/cn=xterm", null);
                lookup(soap, annCookie, handler.get(60, TimeUnit.SECONDS).get("scottasessionid"), "running");
            } finally {
                annClient.close();
            }

            String text = shell("tokencache list\ntokencache delete --username .../_user/joe\ntokencache list\nexit\n");
            // listed by the first list only: the delete removed it
            assertEquals(text, 2, text.split("\\.\\.\\./_user/joe", -1).length);
        } finally {
            launcher("stop", cp);
        }
    }
}

package com.jalnotor.tta.server.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.connection.asad.AsadAuthException;
import com.jalnotor.tta.common.connection.asad.AsadMessageConnect;
import com.jalnotor.tta.common.connection.asad.AsadNegotiateSetting;
import com.jalnotor.tta.common.connection.asad.SynchronousAsadMessageSubmit;
import com.jalnotor.tta.common.connection.raw.INegotiate;
import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.lorranix.tta.webservices.ILorranixUser;
import com.lorranix.tta.webservices.ILorranixWebtopContent;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.client.apis.standard.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

import standin.tcc.TccServerLink;

/**
 * Logins through a directory service and through SecurID, on a server set up and started by the
 * launcher on this test's own ports (23527, aux 23528, 23543, 23544, 23507): a directory-service
 * object, as `service new` writes it, for a slapd of the test's own (Debian's, .ci/setup-slapd)
 * with the LDAP login authority of its installer; then, after a restart with SecurID on, the
 * SecurID stand-in's users. The users' webtops hold their profiles' applications (an LDAP user's
 * also those the directory assigns her), made with the admin shell.
 */
public class DirectoryLoginTest {
    static final File MODULE = new File(System.getProperty("user.dir")).getAbsoluteFile();
    static final File INSTALL = new File(MODULE, "target/directory-login-test");
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    static final int PEERPORT = 23527;
    static final int SLAPDPORT = 23589;
    static final String[] BOOTSTRAP = { "PEERPORT=" + PEERPORT, "AUXPORT=23528", "RESTPORT=23543",
        "EXTERNALPORT=23544", "SECUREPORT=23507" };

    String cp;
    Process slapd;

    int launcher(String command, String... switches) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "src/main/scripts/ttaserver", command).directory(MODULE).inheritIO();
        pb.command().addAll(java.util.Arrays.asList(switches));
        pb.environment().put("INSTALLDIR", INSTALL.getPath());
        pb.environment().put("TTASERVER_CP", cp);
        for (String setting : BOOTSTRAP) {
            pb.environment().put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        return pb.start().waitFor();
    }

    void start(String... switches) throws Exception {
        // The launcher's stop does not wait for the AuxServer stand-in to end.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            try (java.net.ServerSocket free = new java.net.ServerSocket(23528, 1, InetAddress.getLoopbackAddress())) {
                break;
            } catch (java.io.IOException inUse) {
            }
        }
        Files.deleteIfExists(new File(INSTALL, "var/log/jserver.log").toPath());
        assertEquals(0, launcher("start", switches));
        File log = new File(INSTALL, "var/log/jserver.log");
        for (long end = System.currentTimeMillis() + 180000; !(log.exists()
                && Files.readString(log.toPath()).contains("The server has started."));) {
            assertTrue("no start in " + log, System.currentTimeMillis() < end);
            Thread.sleep(1000);
        }
    }

    @After
    public void stop() throws Exception {
        launcher("stop");
        if (slapd != null) {
            slapd.destroy();
            slapd.waitFor();
        }
    }

    void append(String file, String text) throws Exception {
        Files.writeString(new File(INSTALL, file).toPath(), text, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
    }

    /** Server settings (their attributes are in the install schema). */
    void settings(String... settings) throws Exception {
        for (String setting : settings) {
            append("var/serverconfig/global/server.properties", "lorranix.config."
                    + setting.substring(0, setting.indexOf('=')).replace('-', '.') + setting.substring(setting.indexOf('=')) + "\n");
        }
    }

    void slapd() throws Exception {
        Path dir = new File(INSTALL, "slapd").toPath();
        Files.createDirectories(dir.resolve("db"));
        Files.writeString(dir.resolve("slapd.conf"), String.join("\n", "include /etc/ldap/schema/core.schema",
                "include /etc/ldap/schema/cosine.schema", "include /etc/ldap/schema/inetorgperson.schema",
                "modulepath /usr/lib/ldap", "moduleload back_mdb", "database mdb", "suffix \"dc=example,dc=com\"",
                "directory " + dir.resolve("db"), ""));
        Files.writeString(dir.resolve("data.ldif"), String.join("\n", "dn: dc=example,dc=com", "objectClass: dcObject",
                "objectClass: organization", "dc: example", "o: Example", "", "dn: uid=alice,dc=example,dc=com",
                "objectClass: inetOrgPerson", "uid: alice", "cn: Alice Liddell", "sn: Liddell", "userPassword: wonderland", "",
                "dn: cn=staff,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
                "member: uid=alice,dc=example,dc=com", ""));
        assertEquals(0, new ProcessBuilder("/usr/sbin/slapadd", "-f", dir.resolve("slapd.conf").toString(), "-l",
                dir.resolve("data.ldif").toString()).inheritIO().start().waitFor());
        slapd = new ProcessBuilder("/usr/sbin/slapd", "-h", "ldap://127.0.0.1:" + SLAPDPORT + "/", "-f",
                dir.resolve("slapd.conf").toString(), "-d", "0").redirectErrorStream(true)
                .redirectOutput(dir.resolve("slapd.log").toFile()).start();
    }

    /** An installer in its own JVM, with the launcher's java settings and bootstrap values. */
    void install(String cls) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.naming/com.sun.jndi.toolkit.ctx=ALL-UNNAMED",
                "--add-exports", "java.naming/com.sun.jndi.toolkit.dir=ALL-UNNAMED",
                "-Djava.naming.factory.initial=com.jalnotor.tta.common.jndi.provider.tfn.TFNFederationFactory",
                "-Djava.naming.federation.factory.initial=com.jalnotor.tta.common.jndi.provider.tfn.TFNFederationFactory",
                "-Djava.naming.tfn.flavour=jserver-tta2",
                "-Djava.naming.properties.factory.initial=com.jalnotor.tta.common.jndi.provider.config.ConfigContextFactory",
                "-Djava.naming.properties.provider.url=file://" + INSTALL + "/etc/namespaces", "-cp", cp, cls,
                "EXTERNALHOST=localhost", "PEERHOST=localhost", "AUXHOST=localhost", "INSTALLDIR=" + INSTALL, "PID=1")
                .inheritIO();
        pb.command().addAll(java.util.Arrays.asList(BOOTSTRAP));
        assertEquals(cls, 0, pb.start().waitFor());
    }

    /** A login on an ordinary port: "0" and the user's name, or the error and the features asked for. */
    static String login(String user, String password) throws Exception {
        INegotiate negotiator = AsadMessageConnect.getNegociateIssuer(new AsadNegotiateSetting());
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), PEERPORT);
        socket.setSoTimeout(30000);
        negotiator.negotiate(socket.getInputStream(), socket.getOutputStream(), socket);
        socket.setSoTimeout(0);
        RawClientConnect raw = new RawClientConnect(socket);
        raw.setNegotiateContext(negotiator.getContext());
        SynchronousAsadMessageSubmit plain = new SynchronousAsadMessageSubmit(raw);
        try {
            plain.login(user, password);
            return "0 " + plain.getCurrentFQName();
        } catch (AsadAuthException refused) {
            StringBuilder result = new StringBuilder().append(refused.getAsadError());
            AsadList features = refused.getFeatureList();
            for (int i = 0; features != null && i < features.length(); i++) {
                result.append(' ').append(((AsadFeature) features.elementAt(i)).name());
            }
            return result.toString();
        } finally {
            plain.close();
        }
    }

    /** Runs the README's admin shell (as root: a privileged connection) with the lines as its input. */
    String shell(String lines) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.naming/com.sun.jndi.toolkit.ctx=ALL-UNNAMED",
                "--add-exports", "java.naming/com.sun.jndi.toolkit.dir=ALL-UNNAMED",
                "-Djava.naming.factory.initial=com.jalnotor.tta.common.jndi.provider.tfn.TFNFederationFactory",
                "-Djava.naming.factory.url.pkgs=com.jalnotor.jndi.url", "-Dcom.jalnotor.tta.admin.auth.IS_PRIVILEGED=1",
                "-Djava.naming.tfn.flavour=autoAdmin",
                "-Djava.naming.properties.factory.initial=com.jalnotor.jndi.provider.properties.PropertyFileContextFactory",
                "-Djava.naming.properties.provider.url=file://" + INSTALL + "/etc/namespaces",
                "-Djava.naming.asad.provider.url=asad://localhost:" + PEERPORT,
                "-Dcom.jalnotor.tta.admin.authentication.prompt=sometimes", "-cp", cp,
                "com.jalnotor.tta.admin.shell.AdminShellApplication", "SCRIPTDIR=src/main/scripts",
                "ttamsg=src/main/scripts/ttamsg", "PEERHOST=localhost", "PEERPORT=" + PEERPORT, "INSTALLDIR=" + INSTALL)
                .directory(MODULE).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(lines.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        assertTrue("the shell did not end", p.waitFor(120, TimeUnit.SECONDS));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The locator's port of a service it has no getter for. */
    static <T> T port(ServiceLocator soap, Class<T> service) throws Exception {
        java.lang.reflect.Method port = ServiceLocator.class.getDeclaredMethod("port", Class.class);
        port.setAccessible(true);
        return service.cast(port.invoke(soap, service));
    }

    /** The matches of the pattern's group, sorted and joined. */
    static String names(String text, String pattern) {
        TreeSet<String> names = new TreeSet<>();
        for (Matcher m = Pattern.compile(pattern).matcher(text); m.find();) {
            names.add(m.group(1));
        }
        return String.join(" ", names);
    }

    static String cookie(String signIn) {
        return names(signIn, "name=\"scottasessioncookie\">([^<]*)<");
    }

    /** The applications on a SOAP session's webtop (application.listAll). */
    static String applications(ServiceLocator soap, String cookie) throws Exception {
        return names(soap.getApplication().listAll(cookie), ">o=applications/cn=([^<]*)<");
    }

    /**
     * The slapd's user: the right password logs in over asad:// and SOAP, a wrong one is refused
     * with the directory's message (17; SOAP's LoginFailed). SecurID: a right passcode logs in, a
     * wrong one is refused, a tokencode without a PIN asks for the new PIN (13, the scottapassword
     * prompt).
     */
    @Test(timeout = 600000)
    public void directoryAndSecurIDLogins() throws Exception {
        new ProcessBuilder("rm", "-rf", INSTALL.getPath()).start().waitFor();
        File aux = new File(MODULE, "target/directory-login-test-aux");
        aux.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", aux.getPath(), "-cp", CP,
                new File(MODULE, "../stubs/auxserver/src/main/java/standin/auxserver/AuxServer.java").getPath()));
        cp = aux.getPath() + File.pathSeparator + CP;
        assertEquals(0, launcher("setup"));
        slapd();
        install("com.jalnotor.tta.server.login.ldap.Install");
        append("var/serverconfig/global/services/slapd.properties", "lorranix.config.name=directoryservice\n"
                + "lorranix.config.type=ldap\nlorranix.config.service.available=1\n"
                + "lorranix.config.service.url=ldap\\://127.0.0.1\\:" + SLAPDPORT + "/dc\\=example,dc\\=com\n");
        // The array's list of directory services.
        append("var/serverconfig/global/array.properties", "lorranix.config.service.objects=slapd\n");
        // SOAP calls without the web tier's peer handshake.
        settings("components-searchldaploginauthority=1", "array-useskidauth=0");
        // --trace-ldap: the server's own directory exchange goes to the file (BER dumps of its requests to the slapd).
        File trace = new File(INSTALL, "ldap.trace");
        start("--trace-ldap=" + trace);
        // Applications linked on the profiles of LDAP, anonymous and SecurID users; assigned to alice through the
        // directory by her DN, her group and a search she matches; one assigned to another DN.
        StringBuilder objects = new StringBuilder("object new_host --name .../_ens/o=appservers/cn=apphost --address localhost\n");
        for (String app : new String[] {"xterm", "anonapp", "securidapp", "byuser --scottamemberusers uid=alice,dc=example,dc=com",
                "bygroup --scottamembergroups cn=staff,dc=example,dc=com", "bysearch --scottamembersearch (sn=Liddell)",
                "other --scottamemberusers uid=bob,dc=example,dc=com"}) {
            objects.append("object new_xapp --host .../_ens/o=appservers/cn=apphost --app /usr/bin/xterm --name .../_ens/o=applications/cn="
                    + app + "\n");
        }
        String link = "object add_link --name \".../_ens/o=Lorranix System Objects/cn=";
        String made = shell(objects + link + "LDAP Profile\" --link .../_ens/o=applications/cn=xterm\n" + link
                + "Anonymous Profile\" --link .../_ens/o=applications/cn=anonapp\n" + link
                + "SecurID User Profile\" --link .../_ens/o=applications/cn=securidapp\nexit\n");
        assertTrue(made, made.contains("The values were added.") && !made.contains("Error"));
        // A service URL with an auth method prefix (bind@: a simple bind) verifies.
        String verified = shell("service verify --url bind@ldap://127.0.0.1:" + SLAPDPORT
                + "/dc=example,dc=com --user uid=alice,dc=example,dc=com --passwd wonderland\nexit\n");
        assertTrue(verified, verified.contains("The service answered."));
        assertEquals("0 .../_service/sco/tta/ldapcache/uid=alice,dc=example,dc=com", login("alice", "wonderland"));
        assertTrue(Files.readString(trace.toPath()).contains("-> 127.0.0.1:" + SLAPDPORT));
        assertEquals("17", login("alice", "looking-glass"));
        // Her webtop (REST, then SOAP): the LDAP Profile's application and those the directory assigns her.
        String mine = "bygroup bysearch byuser xterm";
        HttpURLConnection rest = (HttpURLConnection) new URL("http://127.0.0.1:23543/api/v1/applications").openConnection();
        rest.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:wonderland".getBytes()));
        assertEquals(mine, names(new String(rest.getInputStream().readAllBytes()), "\"short_name\":\"([^\"]*)\""));
        ServiceLocator soap = new ServiceLocator("http://127.0.0.1:" + PEERPORT);
        String cookie = cookie(soap.getWebtopSession().authenticate("alice", "wonderland", "abcdef", "en-us"));
        assertTrue(cookie.length() > 0);
        assertEquals(mine, applications(soap, cookie));
        assertEquals(mine, names(port(soap, ILorranixWebtopContent.class).searchWebtopContent(cookie, "(objectclass=*)",
                new String[] {"scottawebtopobjectname"}), ">o=applications/cn=([^<]*)<"));
        // Only a computed attribute asked for: each application's host type comes in its own webtopitem.
        String types = port(soap, ILorranixWebtopContent.class).searchWebtopContent(cookie, "(objectclass=*)",
                new String[] {"hosttype"}).replaceAll(">\\s+<", "><");
        String item = "<obj name=\"webtopitem\"><attr name=\"hosttype\">";
        assertTrue(types, types.contains(item + "standard</attr></obj>")
                && !types.replace(item, "").contains("<attr name=\"hosttype\">"));
        // One launches as an ENS person's does (to the client stand-in's doLaunch); the other DN's is refused.
        soap.getWebtopSession().setTCCConfiguration(cookie, "Mozilla/5.0 (X11; Linux x86_64)", "http://localhost/tcc", "5.60",
                "webstart");
        TccServerLink client = new TccServerLink("localhost", PEERPORT,
                names(soap.getWebtopSession().startTCC(cookie, "h1", "m", "p"), "name=\"connectioncookie\">([^<]*)<"));
        client.auxPort = 23528;
        CompletableFuture<Map<String, String>> connected = new CompletableFuture<>(), launched = new CompletableFuture<>();
        client.listener = (method, params) -> {
            if (method.equals("connected") || method.equals("doLaunch")) {
                (method.equals("connected") ? connected : launched).complete(params);
            }
        };
        try {
            client.init(0);
            connected.get(60, TimeUnit.SECONDS);
            soap.getEmulatorSession().startSession(cookie, ".../_ens/o=applications/cn=bygroup", null);
            assertEquals(".../_ens/o=applications/cn=bygroup", launched.get(60, TimeUnit.SECONDS).get("scottasessionappname"));
            try {
                soap.getEmulatorSession().startSession(cookie, ".../_ens/o=applications/cn=other", null);
                fail("a launch of an application not on the webtop was not refused");
            } catch (TTAException refused) {
                assertEquals("Client.PermissionDenied", refused.getFaultCode());
            }
        } finally {
            client.close();
        }
        // Her sign-in's password-cache entry.
        String entries = "";
        for (int i = 0; i < 30 && !entries.contains(">alice<"); i++, Thread.sleep(1000)) {
            entries = port(soap, ILorranixUser.class).getPasswordList(cookie);
        }
        assertTrue(entries, entries.contains("name=\"scottapasscacheuid\">alice<"));
        // An anonymous user (a blank sign-in) has the Anonymous Profile's application.
        assertEquals("anonapp", applications(soap, cookie(soap.getWebtopSession().authenticate("", "", null, "en-us"))));
        try {
            soap.getWebtopSession().authenticate("alice", "looking-glass", "abcdef", "en-us");
            fail("a wrong password logs in over SOAP");
        } catch (TTAException refused) {
            assertEquals("Client.LoginFailed", refused.getFaultCode());
        }
        // Alice's SOAP session is live, so the launcher ends the server with a signal (exit 1).
        launcher("stop");

        // The stand-in's users in the install's SecurID settings directory; SecurID on, its users given a profile.
        append("var/securid/securid-standin.properties", "pin.mode=2\nuser.carol.tokencode=123456\nuser.carol.pin=1234\n"
                + "user.dave.tokencode=654321\n");
        settings("components-securidloginauthority=1");
        Path host = new File(INSTALL, "var/serverconfig/global/localhost.properties").toPath();
        Files.writeString(host, Files.readString(host).replace("securid.allowprofile=false", "securid.allowprofile=true"));
        install("com.jalnotor.tta.server.login.securid.Install");
        start();
        assertEquals("0 .../_service/sco/tta/securid/carol", login("carol", "1234123456"));
        assertEquals("securidapp", applications(soap, cookie(soap.getWebtopSession().authenticate("carol", "1234123456",
                null, "en-us"))));
        assertEquals("12", login("carol", "1234000000"));
        String dave = login("dave", "654321");
        assertTrue(dave, dave.startsWith("13 ") && dave.contains(" scottapassword "));
    }
}

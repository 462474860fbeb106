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
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.client.apis.standard.ServiceLocator;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

/**
 * Logins through a directory service and through SecurID, on a server set up and started by the
 * launcher on this test's own ports (23527, aux 23528, 23543, 23544, 23507): a directory-service
 * object, as `service new` writes it, for a slapd of the test's own (Debian's, .ci/setup-slapd)
 * with the LDAP login authority of its installer; then, after a restart with SecurID on, the
 * SecurID stand-in's users.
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
                "objectClass: inetOrgPerson", "uid: alice", "cn: Alice Liddell", "sn: Liddell", "userPassword: wonderland", ""));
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
        assertEquals("0 .../_service/sco/tta/ldapcache/uid=alice,dc=example,dc=com", login("alice", "wonderland"));
        assertTrue(Files.readString(trace.toPath()).contains("-> 127.0.0.1:" + SLAPDPORT));
        assertEquals("17", login("alice", "looking-glass"));
        ServiceLocator soap = new ServiceLocator("http://127.0.0.1:" + PEERPORT);
        assertTrue(soap.getWebtopSession().authenticate("alice", "wonderland", "abcdef", "en-us")
                .contains("scottasessioncookie"));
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
        assertEquals("12", login("carol", "1234000000"));
        String dave = login("dave", "654321");
        assertTrue(dave, dave.startsWith("13 ") && dave.contains(" scottapassword "));
    }
}

/*
 * Starts one slapd process for the whole class on a free loopback port, with a configuration and
 * data written into a temporary directory and loaded by slapadd. The tests then drive a
 * DirectoryService against it: connecting, user search and password login, lookups, group
 * membership, joined search results, cache MBeans, and a Kerberos login against a KDC that one
 * test starts for itself. The directory, port and process are static state shared by all tests.
 * startSlapd runs before connect() is used, and stopSlapd ends the process and deletes the
 * directory. Helpers write files, run commands and assert a zero exit code, and poll a port until
 * it accepts connections.
 */
package com.sun.directoryservices.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.LoginHelper;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ReinitKerberosConfig;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.search.DirectorySearchResults;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The directory-service job against a real LDAP server: a slapd that the test starts on a loopback port with a
 * configuration and database in a temporary folder (Debian's slapd, installed by .ci/setup-slapd).  The service is
 * configured as the server's ServiceProvider configures it: a service URL from ServiceURLFactory, the directory's
 * credentials and the users' base.
 */
public class DirectoryServiceLdapTest {

    static final String BASE = "dc=example,dc=com";
    /**
     * This entry has two uid values, alice and liddell, and the password the login tests use.
     */
    static final String ALICE = "uid=alice,ou=people," + BASE;
    /**
     * A posixGroup whose memberUid holds the plain name alice, not a DN.
     */
    static final String READERS = "cn=readers," + BASE;

    static Path dir;
    static Process slapd;
    static int port;

    @BeforeClass
    public static void startSlapd() throws Exception {
        dir = Files.createTempDirectory("slapd");
        Files.createDirectory(dir.resolve("db"));
        // Binding port 0 yields a free port; the socket is closed again so slapd can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Only the mdb backend is loaded; the schema includes supply the object classes that
        // data.ldif uses.
        Path conf = write("slapd.conf",
                "include /etc/ldap/schema/core.schema",
                "include /etc/ldap/schema/cosine.schema",
                "include /etc/ldap/schema/inetorgperson.schema",
                "include /etc/ldap/schema/nis.schema",
                "pidfile " + dir.resolve("slapd.pid"),
                "modulepath /usr/lib/ldap",
                "moduleload back_mdb",
                "database mdb",
                "suffix \"" + BASE + "\"",
                "rootdn \"cn=admin," + BASE + "\"",
                "rootpw secret",
                "directory " + dir.resolve("db"));
        // Entries are separated by blank lines, and each parent is listed before its children.
        Path ldif = write("data.ldif",
                "dn: " + BASE, "objectClass: dcObject", "objectClass: organization", "dc: example", "o: Example", "",
                "dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people", "",
                "dn: " + ALICE, "objectClass: inetOrgPerson", "uid: alice", "uid: liddell", "cn: Alice Liddell",
                "sn: Liddell", "mail: alice@example.com", "userPassword: wonderland", "",
                "dn: uid=bob,ou=people," + BASE, "objectClass: inetOrgPerson", "uid: bob", "cn: Bob Builder",
                "sn: Builder", "userPassword: canwefixit", "",
                "dn: " + READERS, "objectClass: posixGroup", "cn: readers", "gidNumber: 100", "memberUid: alice");
        // slapadd fills the database before slapd starts, so the data is present on the first
        // connection.
        run("/usr/sbin/slapadd", "-f", conf.toString(), "-l", ldif.toString());
        // -d keeps slapd in the foreground, so that destroy() stops it.
        slapd = new ProcessBuilder("/usr/sbin/slapd", "-h", "ldap://127.0.0.1:" + port + "/", "-f", conf.toString(),
                "-d", "0").redirectErrorStream(true).redirectOutput(dir.resolve("slapd.log").toFile()).start();
        // Polls every 100 ms until a connection succeeds. It gives up after 100 failed tries,
        // about ten seconds, or as soon as slapd has exited, and fails with slapd's log.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i == 100 || !slapd.isAlive()) {
                    throw new IllegalStateException("slapd did not start: " + Files.readString(dir.resolve("slapd.log")));
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopSlapd() throws Exception {
        // slapd is null if startup failed before the process was created.
        if (slapd != null) {
            slapd.destroy();
            slapd.waitFor();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    static Path write(String name, String... lines) throws IOException {
        // Lines are joined with newlines and end with a final newline; the file goes into the
        // shared temp directory, and its path is returned.
        return Files.write(dir.resolve(name), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
    }

    static void run(String... command) throws Exception {
        // Runs with no extra environment.
        run(Map.of(), command);
    }

    static void run(Map<String, String> env, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        // The output is read fully before waitFor, so the process cannot stall on a full pipe; it
        // becomes the failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(command[0] + ": " + out, 0, p.waitFor());
    }

    /**
     * Used for the KDC, with the same bind-and-close approach as startSlapd.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Same polling as startSlapd: up to 100 failed attempts 100 ms apart, or until the process
     * dies, then fails with the named log from the temp directory.
     */
    static void waitFor(int port, Process process, String log) throws Exception {
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i == 100 || !process.isAlive()) {
                    throw new IllegalStateException(command(process) + " did not start: " + Files.readString(dir.resolve(log)));
                }
                Thread.sleep(100);
            }
        }
    }

    static String command(Process process) {
        // Falls back to "server" when the operating system reports no command for the process.
        return process.info().command().orElse("server");
    }

    static DirectoryService connect() throws Exception {
        DirectoryControls controls = new DirectoryControls();
        // The service URL points at the loopback slapd with BASE as its base, and the admin
        // credential matches rootdn and rootpw in slapd.conf.
        controls.add("service.SERVICE_URLS", ServiceURLFactory.createFactory(ServiceURLFactory.Protocol.LDAP)
                .generateURL("127.0.0.1", port, BASE));
        controls.add("service.AUTHENTICATION_CREDENTIALS", new Credential("cn=admin," + BASE, "secret".toCharArray(), true));
        controls.add("auth.USER_BASE_DOMAIN", BASE);
        DirectoryService service = new DirectoryService(controls);
        // Code 0 means success here and in every check below.
        assertEquals(0, service.connect().getCode());
        return service;
    }

    @Test
    public void connectSearchAndAuthenticateAUser() throws Exception {
        DirectoryService service = connect();
        try {
            LoginHelper login = service.getLoginHelper();

            // The short name alice must resolve to exactly one DN, her full entry under the user
            // base.
            DirectoryResponse found = login.searchForUser(new Credential("alice", null, false));
            assertEquals(0, found.getCode());
            assertArrayEquals(new String[] { ALICE }, (String[]) found.getResultData("result.USERSEARCH_DN"));

            DirectoryResponse ok = login.authenticate(new Credential("alice", "wonderland".toCharArray(), false));
            assertEquals(0, ok.getCode());

            try {
                login.authenticate(new Credential("alice", "looking-glass".toCharArray(), false));
                fail("a wrong password was accepted");
            } catch (AuthenticationException e) {
                // Only a non-zero code is required for an LDAP refusal; the Kerberos test pins an
                // exact one.
                assertTrue(e.getDirectoryResponse().getCode() != 0);
                // the text the user is shown, from the library's message catalogue
                assertEquals("Invalid user name or password.", e.getDirectoryResponse().getEndUserMessage());
            }
        } finally {
            service.disconnect();
        }
    }

    /** A lookup of all attributes after a lookup of one gives all of them, not only the one cached. */
    @Test
    public void lookupAllAfterLookupOfOne() throws Exception {
        DirectoryService service = connect();
        try {
            // The first lookup asks only for mail, and the second asks for everything.
            Attributes mail = (Attributes) service.lookup(ALICE, new String[] { "mail" }).getResultData("result.LOOKUP");
            assertEquals("alice@example.com", mail.get("mail").get());
            Attributes all = (Attributes) service.lookup(ALICE).getResultData("result.LOOKUP");
            assertEquals("Alice Liddell", all.get("cn").get());
        } finally {
            service.disconnect();
        }
    }

    /** A group that lists a user by one of her names (uids) has her as a member. */
    @Test
    public void memberByOneOfHerNames() throws Exception {
        DirectoryService service = connect();
        try {
            DirectoryControls byUid = new DirectoryControls();
            // memberUid holds plain names, so membership is tested against alice's uid values
            // rather than her DN.
            byUid.add(QueryHelper.GROUP_MEMBER_ATTRIBUTES, "memberUid");
            byUid.add(QueryHelper.OBJECT_SHORT_ATTRIBUTES, "uid");
            assertTrue(service.getQueryHelper().isMemberOf(ALICE, READERS, byUid));
        } finally {
            service.disconnect();
        }
    }

    /**
     * The results of a second search added to a search's results are read after the first
     * search's own.
     */
    @Test
    public void searchResultsTakeAddedResults() throws Exception {
        DirectoryService service = connect();
        try {
            DirectorySearchResults results = service.search(BASE, SearchControls.SUBTREE_SCOPE, "(uid=alice)", new String[] { "cn" });
            results.addResultEnumeration(service.search(BASE, SearchControls.SUBTREE_SCOPE, "(uid=bob)", new String[] { "cn" }));
            // Names are gathered in a set, so only the presence of both results is checked, not
            // their order.
            Set<Object> names = new HashSet<>();
            for (SearchResult result : results) {
                names.add(result.getAttributes().get("cn").get());
            }
            assertEquals(Set.of("Alice Liddell", "Bob Builder"), names);
        } finally {
            service.disconnect();
        }
    }

    /**
     * With management on, the caches of a connected service are MBeans (their names hold the
     * service's id, '=' and ',' included) whose operations answer; the Kerberos configuration is
     * marked for reloading (the server's flushKrbConfig).
     */
    @Test
    public void cacheMBeansAndKerberosReinit() throws Exception {
        // Set before the service is built and connected.
        System.setProperty("com.sun.directoryservices.management.isEnabled", "true");
        DirectoryService service = connect();
        try {
            // A user search runs first, so the service has used its caches before they are
            // inspected.
            assertEquals(0, service.getLoginHelper().searchForUser(new Credential("alice", null, false)).getCode());
            MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
            // The trailing * lets the pattern match caches that carry further key properties such
            // as Name.
            Set<ObjectName> caches = jmx.queryNames(new ObjectName("com.sun.directoryservices:Type=Cache,*"), null);
            // The base DN, with its '=' and ',', must appear in at least one cache's Name; the set
            // of names is the failure message.
            assertTrue(caches.toString(), caches.stream().anyMatch(c -> c.getKeyProperty("Name").contains(BASE)));
            for (ObjectName cache : caches) {
                jmx.invoke(cache, "flush", null, null);
                // After flush, each cache reports a Size of 0.
                assertEquals(0, jmx.getAttribute(cache, "Size"));
            }
            assertEquals(0, service.extendedOperation(new ReinitKerberosConfig()).getCode());
        } finally {
            service.disconnect();
            // Cleared so that later tests run without management.
            System.clearProperty("com.sun.directoryservices.management.isEnabled");
        }
    }

    /**
     * A user's Kerberos login (the authentication mode of Active Directory services), as the
     * Kerberos authentication agent makes it, against a realm and KDC of the test's own (Debian's
     * krb5-kdc, .ci/setup-krb5kdc) on a loopback port: the right password is accepted and the user
     * found in the directory, a wrong one refused.
     */
    @Test
    public void kerberosLogin() throws Exception {
        int kdcPort = freePort();
        // With DNS lookup of KDCs off, clients use only the loopback KDC listed for EXAMPLE.TEST.
        Path krb5 = write("krb5.conf", "[libdefaults]", "default_realm = EXAMPLE.TEST", "dns_lookup_kdc = false",
                "[realms]", "EXAMPLE.TEST = {", "kdc = 127.0.0.1:" + kdcPort, "}");
        // The KDC listens on one port for both UDP and TCP and logs to kdc.log, which is read
        // below to see the ticket issued.
        Path kdc = write("kdc.conf", "[realms]", "EXAMPLE.TEST = {", "database_name = " + dir.resolve("principal"),
                "key_stash_file = " + dir.resolve("stash"), "kdc_listen = 127.0.0.1:" + kdcPort,
                "kdc_tcp_listen = 127.0.0.1:" + kdcPort, "}", "[logging]", "kdc = FILE:" + dir.resolve("kdc.log"));
        // The admin tools and krb5kdc find these files through the environment instead of the
        // system defaults.
        Map<String, String> env = Map.of("KRB5_CONFIG", krb5.toString(), "KRB5_KDC_PROFILE", kdc.toString());
        // -s writes a stash file, so krb5kdc can open the database without asking for the master
        // password.
        run(env, "/usr/sbin/kdb5_util", "create", "-s", "-r", "EXAMPLE.TEST", "-P", "master-" + kdcPort);
        run(env, "/usr/sbin/kadmin.local", "-r", "EXAMPLE.TEST", "-q", "addprinc -pw wonderland alice");
        // -n keeps krb5kdc in the foreground, so destroy() stops it.
        ProcessBuilder pb = new ProcessBuilder("/usr/sbin/krb5kdc", "-n", "-r", "EXAMPLE.TEST").redirectErrorStream(true)
                .redirectOutput(dir.resolve("krb5kdc.out").toFile());
        pb.environment().putAll(env);
        Process krb5kdc = pb.start();
        // The JVM's own Kerberos client reads the same krb5.conf.
        System.setProperty("java.security.krb5.conf", krb5.toString());
        DirectoryService service = connect();
        try {
            // Waiting inside try means a KDC that fails to start is still destroyed and the
            // property cleared.
            waitFor(kdcPort, krb5kdc, "krb5kdc.out");
            DirectoryControls kerberos = new DirectoryControls();
            // These controls apply only to the calls they are passed to. The default domain is
            // given in lowercase, while the realm configured is EXAMPLE.TEST.
            kerberos.add("core.auth.MODE_OVERRIDE", "kerb");
            kerberos.add("auth.USER_DEFAULT_DOMAIN", "example.test");
            LoginHelper login = service.getLoginHelper();
            DirectoryResponse ok = login.authenticate(new Credential("alice", "wonderland".toCharArray(), false), kerberos);
            assertEquals(0, ok.getCode());
            // the KDC gave alice her ticket
            assertTrue(Files.readString(dir.resolve("kdc.log")).contains("ISSUE: authtime"));
            try {
                login.authenticate(new Credential("alice", "looking-glass".toCharArray(), false), kerberos);
                fail("a wrong Kerberos password was accepted");
            } catch (AuthenticationException e) {
                // A Kerberos refusal carries the exact code 117, yet the user sees the same
                // message as for an LDAP refusal.
                assertEquals(117, e.getDirectoryResponse().getCode());
                assertEquals("Invalid user name or password.", e.getDirectoryResponse().getEndUserMessage());
            }
        } finally {
            service.disconnect();
            // The KDC is stopped and waited for before the class cleanup deletes the directory
            // holding its files.
            krb5kdc.destroy();
            krb5kdc.waitFor();
            System.clearProperty("java.security.krb5.conf");
        }
    }
}

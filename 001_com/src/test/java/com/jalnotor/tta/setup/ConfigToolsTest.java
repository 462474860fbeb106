package com.jalnotor.tta.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BootstrapValues;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-alone configuration tools, each in its own JVM as the launcher starts java, against a
 * local configuration store made the way `ttaserver setup` makes it.
 */
public class ConfigToolsTest {

    static final String BEANS = ".../_service/sco/tta/config/beans/";
    static final String USER = ".../_ens/o=Example/cn=Joe";
    static final String WEBAPP = ".../_ens/o=applications/cn=Web App";
    static final String PROFILE = ".../_ens/o=Lorranix System Objects/cn=Default";

    static Path installDir;

    /** `ttaserver setup` into a new install directory, with this build's classpath. */
    @BeforeClass
    public static void setup() throws Exception {
        installDir = Files.createTempDirectory("ttaserver");
        ProcessBuilder setup = new ProcessBuilder("bash", "src/main/scripts/ttaserver", "setup")
            .redirectErrorStream(true).redirectOutput(installDir.resolve("setup.log").toFile());
        setup.environment().put("INSTALLDIR", installDir.toString());
        setup.environment().put("TTASERVER_CP", System.getProperty("java.class.path"));
        setup.environment().put("PATH", Paths.get(System.getProperty("java.home"), "bin") + File.pathSeparator
            + System.getenv("PATH"));
        Process p = setup.start();
        assertTrue("ttaserver setup did not end", p.waitFor(180, TimeUnit.SECONDS));
        assertEquals(new String(Files.readAllBytes(installDir.resolve("setup.log")), StandardCharsets.UTF_8),
            0, p.exitValue());
        // The stores of the ENS and of the users' preferences (the launcher does not make them yet).
        Files.createDirectories(installDir.resolve("var/diskens"));
        Files.createDirectories(installDir.resolve("var/prefs"));
        // The ENS containers and a user's printer data that the tools below work on.
        run(ConfigToolsTest.class.getName(), "seed");
    }

    static String run(String cls, String... args) throws Exception {
        return run(0, cls, args);
    }

    /** Runs a main class in its own JVM with the launcher's java settings and bootstrap values. */
    static String run(int status, String cls, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "--add-exports", "java.naming/com.sun.jndi.toolkit.ctx=ALL-UNNAMED",
            "--add-exports", "java.naming/com.sun.jndi.toolkit.dir=ALL-UNNAMED",
            "-Djava.naming.factory.initial=com.jalnotor.tta.common.jndi.provider.tfn.TFNFederationFactory",
            "-Djava.naming.federation.factory.initial=com.jalnotor.tta.common.jndi.provider.tfn.TFNFederationFactory",
            "-Djava.naming.tfn.flavour=jserver-tta2",
            "-Djava.naming.properties.factory.initial=com.jalnotor.tta.common.jndi.provider.config.ConfigContextFactory",
            "-Djava.naming.properties.provider.url=file://" + installDir + "/etc/namespaces"));
        // Not -Dlorranix.config.access=server: that says the server has set the policy up itself;
        // for a tool the admin context provider sets it up from the bootstrap values.
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), cls));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(Arrays.asList("EXTERNALPORT=15144", "SECUREPORT=15307", "PEERPORT=15427", "AUXPORT=15428",
            "EXTERNALHOST=localhost", "PEERHOST=localhost", "AUXHOST=localhost", "INSTALLDIR=" + installDir, "PID=1"));
        File log = Files.createTempFile(installDir.resolve("var/log"), cls, ".log").toFile();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(cls + " did not end", p.waitFor(180, TimeUnit.SECONDS));
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertEquals(cls + " exit status:\n" + out, status, p.exitValue());
        return out;
    }

    /** Tool-side helper, run in its own JVM: seeds the stores, or prints what a name holds. */
    public static void main(String[] args) throws Exception {
        System.getProperties().put("java.naming.config.substitutor", BootstrapValues.instance(args));
        DirContext ctx = CCContextProvider.resolveToContextInTFN("");
        if (args[0].equals("seed")) {
            BasicAttributes app = new BasicAttributes(true);
            BasicAttribute oc = new BasicAttribute("objectclass");
            oc.add("scottawebapplication");
            oc.add("scottaapplication");
            app.put(oc);
            app.put("scottaicon", "webapp.gif");
            // 3.3 data, under the name it had then
            ctx.createSubcontext(".../_diskens/o=applications/cn=Web App", app);
            Name n = new CompositeName(".../_service/sco/tta/prefs").add(USER);
            ctx.createSubcontext(n);
            for (String part : new String[] { "Devices", "16", "dev1", "drv1" }) ctx.createSubcontext(n.add(part));
            ctx.createSubcontext(n.getPrefix(n.size() - 2).add("dev2"));
        } else if (args[0].equals("noicon")) {
            BasicAttributes app = new BasicAttributes("objectclass", "scottawebapplication", true);
            app.get("objectclass").add("scottaapplication");
            ctx.createSubcontext(".../_diskens/o=applications/cn=Plain App 1", app);
            ctx.createSubcontext(".../_diskens/o=applications/cn=Plain App 2", app);
        } else if (args[0].equals("class")) {
            System.out.println("CLASS " + ctx.lookup(args[1]).getClass().getName());
        } else if (args[0].equals("attrs")) {
            for (NamingEnumeration<? extends Attribute> e = ctx.getAttributes(args[1]).getAll(); e.hasMore();) {
                Attribute a = e.next();
                System.out.println("ATTR " + a.getID() + ": " + Collections.list(a.getAll()).stream()
                    .map(String::valueOf).collect(Collectors.joining(",")));
            }
        } else if (args[0].equals("devices")) {
            Name n = new CompositeName(".../_service/sco/tta/prefs").add(USER).add("Devices").add("16");
            for (NamingEnumeration<?> e = ctx.list(n); e.hasMore();) {
                System.out.println("DEVICE " + ((javax.naming.NameClassPair) e.next()).getName());
            }
        }
        System.exit(0);
    }

    static List<String> lines(String out, String tag) {
        return Arrays.stream(out.split("\n")).filter(l -> l.startsWith(tag + " "))
            .map(l -> l.substring(tag.length() + 1)).collect(Collectors.toList());
    }

    /** The login authority list of LoginAsadOp, as stored: the leaf name of each entry in order. */
    static List<String> authorities() throws Exception {
        String bean = new String(Files.readAllBytes(installDir.resolve(
            "var/serverconfig/global/beans/com.jalnotor.tta.server.glue.LoginAsadOp.properties")), StandardCharsets.UTF_8);
        List<String> list = new ArrayList<>();
        for (String entry : bean.replace("\\", "").split("[,\n]")) {
            int at = entry.indexOf("#loginAuthorities#");
            if (at >= 0) list.add(entry.substring(entry.lastIndexOf('/') + 1).replace(".properties", "").trim());
        }
        return list;
    }

    // Each installer binds its authority and puts it after the one it names (webauth: first;
    // a named one that is absent: at the end; one already listed stays where it is).
    @Test
    public void loginAuthorityInstallers() throws Exception {
        String p = "com.jalnotor.tta.server.login.";
        for (String pkg : new String[] { "webauth", "thirdparty", "authenticationtoken", "ldap", "securid", "freeaccess" }) {
            run(p + pkg + ".Install");
        }
        List<String> list = authorities();
        assertEquals(Arrays.asList(p + "webauth.WebLoginAuthority", p + "thirdparty.ThirdPartyLoginAuthority",
            p + "authenticationtoken.AuthenticationTokenLoginAuthority", p + "AnonUserLoginAuthority"), list.subList(0, 4));
        assertEquals(p + "ldap.LdapLoginAuthority", list.get(list.size() - 1));
        assertEquals(1, list.stream().filter((p + "freeaccess.FreeAccessLoginAuthority")::equals).count());
        String out = run(ConfigToolsTest.class.getName(), "class", BEANS + "securidmodel.properties");
        assertEquals(Arrays.asList(p + "securid.SecurIDUserModel"), lines(out, "CLASS"));
        out = run(ConfigToolsTest.class.getName(), "class", BEANS + "thirdpartyldaploginauthority.properties");
        assertEquals(Arrays.asList(p + "ldap.LdapLoginAuthority"), lines(out, "CLASS"));
    }

    // An installer that fails (here its beans folder is a file) says why and exits 1.
    @Test
    public void aFailedInstallerExitsWithItsMessage() throws Exception {
        Path beans = installDir.resolve("var/serverconfig/global/beans");
        Path kept = installDir.resolve("beans.kept");
        Files.move(beans, kept);
        try {
            Files.write(beans, new byte[0]);
            String out = run(1, "com.jalnotor.tta.server.login.ldap.Install");
            assertTrue(out, out.contains("Server component installation/upgrade has failed."));
        } finally {
            Files.delete(beans);
            Files.move(kept, beans);
        }
    }

    // The LDAP-cache user model and the RDP-connections tier-3 policy under their names.
    @Test
    public void beanInstallers() throws Exception {
        Path beans = installDir.resolve("var/serverconfig/global/beans");
        Files.delete(beans.resolve("ldapcachemodel.properties"));
        Files.delete(beans.resolve("com.jalnotor.tta.server.ldapcache.LdapCacheUserModel.properties"));
        run("com.jalnotor.tta.server.ldapcache.LdapCacheInstaller");
        run("com.jalnotor.tta.server.loadbalancing.tier3.RDPConnectionsInstaller");
        String out = run(ConfigToolsTest.class.getName(), "class", BEANS + "ldapcachemodel.properties");
        assertEquals(Arrays.asList("com.jalnotor.tta.server.ldapcache.LdapCacheUserModel"), lines(out, "CLASS"));
        out = run(ConfigToolsTest.class.getName(), "class", BEANS + "RDPTier3loadbalancingpolicy.properties");
        assertEquals(Arrays.asList("com.jalnotor.tta.server.loadbalancing.tier3.RDPConnectionsPolicy"), lines(out, "CLASS"));
    }

    // One device's printer data goes, with its drivers; the other device stays.
    @Test
    public void pruneRDPData() throws Exception {
        run("com.jalnotor.tta.admin.tools.PruneRDPData", "--user", USER, "--device", "dev1");
        String out = run(ConfigToolsTest.class.getName(), "devices");
        assertEquals(Arrays.asList("dev2"), lines(out, "DEVICE"));
    }

    // A 3.3 web application loses its object class and gets the document icon.
    @Test
    public void upgrade3dot3ENS() throws Exception {
        run("com.jalnotor.tta.common.jndi.provider.diskens.Upgrade3dot3ENS");
        List<String> attrs = lines(run(ConfigToolsTest.class.getName(), "attrs", WEBAPP), "ATTR");
        assertTrue(attrs.toString(), attrs.contains("scottaicon: document.gif"));
        assertTrue(attrs.toString(), attrs.stream().anyMatch(a -> a.startsWith("objectclass: ")));
        assertFalse(attrs.toString(), attrs.stream().anyMatch(a -> a.contains("scottawebapplication")));
    }

    // 3.3 web applications without an icon lose their object class too, each of them.
    @Test
    public void upgrade3dot3ENSWithoutIcon() throws Exception {
        run(ConfigToolsTest.class.getName(), "noicon");
        run("com.jalnotor.tta.common.jndi.provider.diskens.Upgrade3dot3ENS");
        for (String app : new String[] { "Plain App 1", "Plain App 2" }) {
            List<String> attrs = lines(run(ConfigToolsTest.class.getName(), "attrs", ".../_ens/o=applications/cn=" + app), "ATTR");
            assertTrue(attrs.toString(), attrs.stream().anyMatch(a -> a.startsWith("objectclass: ")));
            assertFalse(attrs.toString(), attrs.stream().anyMatch(a -> a.contains("scottawebapplication")));
        }
    }

    // The default profile object with its settings.
    @Test
    public void createDefaultProfile() throws Exception {
        assertTrue(run("com.jalnotor.tta.setup.CreateDefaultProfile", PROFILE)
            .contains("Successfully added default profile preferences"));
        List<String> attrs = lines(run(ConfigToolsTest.class.getName(), "attrs", PROFILE), "ATTR");
        assertTrue(attrs.toString(), attrs.contains("objectclass: sunsgdprofile"));
        assertTrue(attrs.toString(), attrs.contains("url: /sgd/index.jsp"));
        assertTrue(attrs.toString(), attrs.contains("reconnect_attempts: 6"));
    }
}

package com.jalnotor.tta.admin.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Sets the server up and starts it with its launcher on this test's own ports, then drives the
 * admin shell against it as the README starts it: an object made, listed and deleted, the
 * version, the configuration (array-wide settings too, and a server by its name: getpeerdns and
 * config --server answer for localhost and refuse an unknown host), status, licence keys, the print
 * status and a detach of an unknown server, and logins with a wrong and a right
 * password by a user whose connection is not privileged; then a rename, group members, a role,
 * licence status and use, an invalid key, uptime and print jobs, and cache and stop as a shell's
 * first command.
 */
public class AdminShellServerTest {
    static final File MODULE = new File(System.getProperty("user.dir")).getAbsoluteFile();
    static final File INSTALL = new File(MODULE, "target/adminshell-test");
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    static final String PEERPORT = "18427";

    static int launcher(String command, String cp) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "src/main/scripts/ttaserver", command)
                .directory(MODULE).inheritIO();
        pb.environment().put("INSTALLDIR", INSTALL.getPath());
        pb.environment().put("TTASERVER_CP", cp);
        pb.environment().put("PEERPORT", PEERPORT);
        pb.environment().put("AUXPORT", "18428");
        pb.environment().put("RESTPORT", "18443");
        pb.environment().put("EXTERNALPORT", "18444");
        pb.environment().put("SECUREPORT", "18407");
        return pb.start().waitFor();
    }

    /** The README's admin shell command, after the given prefix (e.g. a change of user). */
    static ProcessBuilder shell(String... prefix) {
        List<String> cmd = new ArrayList<>(Arrays.asList(prefix));
        cmd.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.naming/com.sun.jndi.toolkit.ctx=ALL-UNNAMED",
                "--add-exports", "java.naming/com.sun.jndi.toolkit.dir=ALL-UNNAMED",
                "-Djava.naming.factory.initial=com.jalnotor.tta.common.jndi.provider.tfn.TFNFederationFactory",
                "-Djava.naming.factory.url.pkgs=com.jalnotor.jndi.url",
                "-Dcom.jalnotor.tta.admin.auth.IS_PRIVILEGED=1", "-Djava.naming.tfn.flavour=autoAdmin",
                "-Djava.naming.properties.factory.initial=com.jalnotor.jndi.provider.properties.PropertyFileContextFactory",
                "-Djava.naming.properties.provider.url=file://" + INSTALL.getPath() + "/etc/namespaces",
                "-Djava.naming.asad.provider.url=asad://localhost:" + PEERPORT,
                "-Dcom.jalnotor.tta.admin.authentication.prompt=sometimes",
                "-Dcom.jalnotor.tta.admin.authentication.AdminCommandLineAuthAgent.getpass=true",
                "-cp", CP, AdminShellApplication.class.getName(), "SCRIPTDIR=src/main/scripts",
                "ttamsg=src/main/scripts/ttamsg", "PEERHOST=localhost", "PEERPORT=" + PEERPORT,
                "INSTALLDIR=" + INSTALL.getPath()));
        return new ProcessBuilder(cmd).directory(MODULE).redirectErrorStream(true);
    }

    /** Types the lines into the shell at once and returns all it printed. */
    static String run(ProcessBuilder shell, String lines) throws Exception {
        Process p = shell.start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(lines.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        assertTrue("the shell did not end", p.waitFor(120, TimeUnit.SECONDS));
        String text = out.toString(StandardCharsets.UTF_8);
        System.out.println(text);
        assertEquals(text, 0, p.exitValue());
        return text;
    }

    /**
     * Runs the shell as the user nobody: it binds no system port, so its connection is not
     * privileged and the server asks it to log in (reading the build's classes and libraries under
     * /root needs dac_read_search, which grants no port). Types each line once the shell has
     * printed the text after it once more, then ends the input; returns all the shell printed.
     */
    static String asNobody(String... steps) throws Exception {
        Process p = shell("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups",
                "--inh-caps=+dac_read_search", "--ambient-caps=+dac_read_search").start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                p.getInputStream().transferTo(out);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        reader.start();
        for (int i = 0; i < steps.length; i += 2) {
            int seen = out.toString(StandardCharsets.UTF_8).split(steps[i + 1], -1).length;
            p.getOutputStream().write((steps[i] + "\n").getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().flush();
            long end = System.currentTimeMillis() + 120000;
            while (out.toString(StandardCharsets.UTF_8).split(steps[i + 1], -1).length <= seen) {
                assertTrue("no " + steps[i + 1] + " in " + out, System.currentTimeMillis() < end && p.isAlive());
                Thread.sleep(200);
            }
        }
        p.getOutputStream().close();
        assertTrue("the shell did not end: " + out, p.waitFor(120, TimeUnit.SECONDS));
        reader.join();
        String text = out.toString(StandardCharsets.UTF_8);
        System.out.println(text);
        assertEquals(text, 0, p.exitValue());
        return text;
    }

    /** GET /api/v1/client as root in basic mode; the status code. */
    static int restAsRoot() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18443/api/v1/client").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("root:right".getBytes()));
        return c.getResponseCode();
    }

    @Test
    public void commandsAgainstTheServer() throws Exception {
        new ProcessBuilder("rm", "-rf", INSTALL.getPath()).start().waitFor();
        File aux = new File(MODULE, "target/adminshell-test-aux");
        aux.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", aux.getPath(), "-cp", CP,
                new File(MODULE, "../stubs/auxserver/src/main/java/standin/auxserver/AuxServer.java").getPath()));
        String cp = aux.getPath() + File.pathSeparator + CP;
        assertEquals(0, launcher("setup", cp));
        try {
            assertEquals(0, launcher("start", cp));
            File log = new File(INSTALL, "var/log/jserver.log");
            long end = System.currentTimeMillis() + 180000;
            while (!(log.exists() && Files.readString(log.toPath()).contains("The server has started."))) {
                assertTrue("no start in " + log, System.currentTimeMillis() < end);
                Thread.sleep(1000);
            }

            String name = "\".../_ens/o=appservers/ou=Shell Try\"";
            String text = run(shell(), "object new_orgunit --name " + name + " --description tried\n"
                    + "object list_contents --name .../_ens/o=appservers\n"
                    + "object list_attributes --name " + name + "\n"
                    + "object delete --name " + name + "\n"
                    + "object list_attributes --name " + name + "\n"
                    + "version\nconfig list\nstatus\nstatus --verbose\nlicense list\n"
                    // array-wide settings through config, the print status, a detach of an unknown server
                    // (a switch of the Ap list that the host object holds stays the server's)
                    + "config edit --array-printjoblifetime 48 --array-editprofile 1 --array-nosuch 1"
                    + " --components-billingservice false\n"
                    + "array list array-printjoblifetime array-editprofile\nprint status\n"
                    + "array detach --secondary nosuchhost\n"
                    // a server is reached by the name given; an unknown one is refused
                    + "config list --server localhost server-security-mechanism\n"
                    + "config list --server nosuchhost server-security-mechanism\n"
                    + "config edit --server nosuchhost --server-security-mechanism none\n"
                    // the account of the logins below
                    + "object new_person --name .../_user/root --surname Admin --user root --userPassword {plain}right\n"
                    + "exit\n");
            assertEquals(text, 3, text.split("The object was created.").length);
            assertTrue(text, text.contains("ou=Shell Try\n"));
            assertTrue(text, text.contains("ou: Shell Try") && text.contains("description: tried"));
            assertTrue(text, text.contains("The object was deleted."));
            assertTrue(text, text.contains("Error: the attributes could not be listed."));
            assertTrue(text, text.contains("5.60.514\nArchitecture code: "));
            assertTrue(text, text.contains("lorranix-config-host-dns-peer: localhost"));
            assertTrue(text, text.contains("localhost (primary)"));
            assertTrue(text, text.contains("Role (primary):") && text.contains("Started: "));
            assertTrue(text, text.contains("Licence keys of "));
            assertTrue(text, text.contains(">localhost:lorranix-config-components-billingservice:edited\n"
                    + "lorranix-config-array-printjoblifetime:edited\nlorranix-config-array-editprofile:edited\n"
                    + "array-nosuch:not found\n"));
            assertTrue(text, text.contains(">lorranix-config-array-printjoblifetime: 48\nlorranix-config-array-editprofile: 1\n"));
            assertTrue(text, text.contains(">localhost: lorranix-config-host-localprinting-status: 0\n"));
            assertTrue(text, text.contains("Error: the server nosuchhost was not detached."));
            assertTrue(text, text.contains(">lorranix-config-server-security-mechanism: std\n"
                    + ">Error: there is no server of that name.\n>nosuchhost:notexist\n"));

            // getpeerdns, a Tcl command of the scripts, through a script of this test: localhost's
            // .../_dns context names itself by the host, a host that does not exist is refused.
            File scripts = new File(MODULE, "target/adminshell-test-scripts");
            scripts.mkdirs();
            for (String file : new String[] {"common.tcl", "common.msg"}) {
                Files.copy(new File(MODULE, "src/main/scripts/" + file).toPath(), new File(scripts, file).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            Files.writeString(new File(scripts, "script_peerdns.tsh").toPath(), "set msgfile peerdns\n"
                    + "source [file join [file dirname [info script]] common.tcl]\n"
                    + "foreach h $words { if {[catch {getpeerdns $h $setup} r]} { puts [msg $r] } else { puts \"$h: $r\" } }\n");
            ProcessBuilder peerdns = shell();
            peerdns.command().set(peerdns.command().indexOf("SCRIPTDIR=src/main/scripts"), "SCRIPTDIR=" + scripts);
            text = run(peerdns, "peerdns localhost nosuchhost\nexit\n");
            assertTrue(text, text.startsWith(">localhost: localhost\nError: the server could not be reached.\n"));

            // query errlog reads a log in 4 KB pieces: a character across two pieces stays whole.
            Files.writeString(new File(INSTALL, "var/log/shelltry_error.log").toPath(), "a".repeat(4095) + "\u00e9\n");
            text = run(shell(), "query errlog --start shelltry\nexit\n");
            assertTrue(text, text.contains("a\u00e9\n"));

            // A wrong password is asked for again; at the end of the input the command fails.
            text = asNobody("object list_contents --name .../_ens", "User name: ", "root", "Password: ",
                    "wrong", "User name: ");
            assertTrue(text, text.startsWith(">Log in to localhost\nUser name: Password: Log in to localhost\n"));
            assertTrue(text, text.contains("ApplicationError: Problem getting TFN environment"));
            // The right one is taken.
            text = asNobody("object list_contents --name .../_ens", "User name: ", "root", "Password: ",
                    "right", "o=appservers\n");
            assertTrue(text, text.startsWith(">Log in to localhost\nUser name: Password: o=")
                    && text.contains("o=Lorranix System Objects\n"));
            assertTrue(Files.readString(new File(INSTALL, "var/log/jserver.log").toPath())
                    .matches("(?s).*Login attempt for root.\nLogin failed.*Login attempt for root.\nLogin successful.*"));

            // REST in basic mode signs in on each request: the second is not vetoed as a duplicate
            // login, and the newer webtop session ends the older one.
            assertEquals(200, restAsRoot());
            assertEquals(200, restAsRoot());
            Thread.sleep(8000);
            text = run(shell(), "webtopsession list\nwebtopsession logout --person .../_user/root\nexit\n");
            assertEquals(text, 2, text.split("scottasessionowner \\(1\\): \n *\\.\\.\\./_user/root").length);
            assertTrue(text, text.contains(".../_user/root: success"));
            // The ended session leaves the views, and the user signs in again.
            assertTrue(run(shell(), "webtopsession list\nexit\n").matches("(?s)>\n *global\n>\n?"));
            assertEquals(200, restAsRoot());

            // Rename, members, roles, licences, uptime and print jobs; cache as a shell's first command.
            String g = ".../_ens/o=Try/cn=G";
            String admins = "\".../_ens/o=Lorranix System Objects/cn=Global Administrators\"";
            text = run(shell(), "cache flush all\nobject new_org --name .../_ens/o=Try\n"
                    + "object new_orgunit --name .../_ens/o=Try/ou=A\nobject new_group --name " + g + "\n"
                    + "object new_person --name .../_ens/o=Try/cn=P --surname P\n"
                    + "object new_person --name .../_ens/o=Try/cn=R --surname R\n"
                    + "object rename --name .../_ens/o=Try/ou=A --newname .../_ens/o=Try/ou=A2\n"
                    + "object rename --name .../_ens/o=Try/ou=Nope --newname .../_ens/o=Try/ou=N2\n"
                    + "object list_contents --name .../_ens/o=Try\n"
                    + "object add_member --name " + g + " --member .../_ens/o=Try/cn=P .../_ens/o=Try/cn=R\n"
                    + "object remove_member --name " + g + " --member .../_ens/o=Try/cn=P\n"
                    + "object list_attributes --name " + g + "\n"
                    + "role new --name " + admins + " --resource all:read-write\nrole list\n"
                    + "license status\nlicense query\nlicense add AAAA-BBBB-CCCC\nquery uptime\n"
                    + "query audit --filter \"(log-event=dnsLookupResult)\"\nprint list\n"
                    + "service new --name dir1 --type ldap --url ldap://127.0.0.1:18389/dc=example\n"
                    + "service edit --name dir1 --url ldap://127.0.0.1:18390/dc=example\n"
                    + "service new --name dir2 --type ldap --url ldap://127.0.0.1:18391/dc=example\nservice list\n"
                    + "service delete --name \"dir1  dir2\"\n"
                    + "webtopsession logout --person .../_user/root\nexit\n");
            assertTrue(text, text.startsWith(">Done.\n"));
            assertTrue(text, text.contains("ou=A2\n") && !text.contains("ou=A\n"));
            assertTrue(text, text.contains("Error: the object was not renamed."));
            assertTrue(text, text.contains("member: o=Try/cn=R") && !text.contains("o=Try/cn=P\n"));
            assertTrue(text, text.contains(">o=Lorranix System Objects/cn=Global Administrators\n"));
            assertTrue(text, text.contains("Product: ") && text.contains("License usage at: "));
            assertTrue(text, text.contains("Error: the licence key is not valid."));
            assertTrue(text, text.contains("localhost (primary): \n    0 days, "));
            assertTrue(text, text.contains("Successful DNS lookup (127.0.0.1)."));
            assertTrue(text, text.contains("There are no print jobs."));
            assertTrue(text, text.contains("The service was created.") && text.contains("services/dir1.properties:edited"));
            // A second service in the same shell keeps the first, and both are listed at once, in order.
            assertTrue(text, text.matches("(?s).*name: dir1\nposition: 1\n.*\nname: dir2\nposition: 2\n.*"));
            // Names apart by a run of spaces are each deleted.
            assertTrue(text, text.contains("The service was deleted."));
            // stop as the first command of the launcher's shell
            assertEquals(0, launcher("stop", cp));
        } finally {
            launcher("stop", cp);
        }
    }
}

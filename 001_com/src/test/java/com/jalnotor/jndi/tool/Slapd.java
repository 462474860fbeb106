/*
 * Runs a private slapd for one test: the constructor takes a free port, writes a config whose
 * database lives in a fresh temporary folder, starts the server and waits until it accepts
 * connections. props gives the JNDI settings that bind as its root DN, write puts files into the
 * same folder, and stop ends the process and deletes the folder. Callers must call stop, normally
 * from finally, or the process and folder are left behind.
 */
package com.jalnotor.jndi.tool;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test helper, after 008_sun's DirectoryServiceLdapTest: a slapd (Debian's, installed by .ci/setup-slapd) on a
 * loopback port with an empty database for BASE in a temporary folder, and JNDI properties that reach it as its
 * root DN.
 */
class Slapd {

    static final String BASE = "o=example";

    final Path dir;
    final Process process;
    final int port;

    Slapd() throws Exception {
        dir = Files.createTempDirectory("slapd");
        Files.createDirectory(dir.resolve("db"));
        // Port 0 lets the OS pick a free port; the socket is closed before slapd binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path conf = write("slapd.conf",
                "include /etc/ldap/schema/core.schema",
                "include /etc/ldap/schema/cosine.schema",
                "include /etc/ldap/schema/inetorgperson.schema",
                "pidfile " + dir.resolve("slapd.pid"),
                "modulepath /usr/lib/ldap",
                "moduleload back_mdb",
                "database mdb",
                "suffix \"" + BASE + "\"",
                "rootdn \"cn=admin," + BASE + "\"",
                "rootpw secret",
                "directory " + dir.resolve("db"));
        // -d keeps slapd in the foreground, so that destroy() stops it.
        process = new ProcessBuilder("/usr/sbin/slapd", "-h", "ldap://127.0.0.1:" + port + "/", "-f", conf.toString(),
                "-d", "0").redirectErrorStream(true).redirectOutput(dir.resolve("slapd.log").toFile()).start();
        // Up to 101 connection attempts, 100 ms apart; it fails early if slapd has exited, and
        // puts slapd's log in the message.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i == 100 || !process.isAlive()) {
                    throw new IllegalStateException("slapd did not start: " + Files.readString(dir.resolve("slapd.log")));
                }
                Thread.sleep(100);
            }
        }
    }

    /** A properties file for the tools' -ini option. */
    Path props() throws IOException {
        // Principal and password match rootdn and rootpw in slapd.conf.
        return write("ldap.props",
                "java.naming.factory.initial=com.sun.jndi.ldap.LdapCtxFactory",
                "java.naming.provider.url=ldap://127.0.0.1:" + port + "/",
                "java.naming.security.principal=cn=admin," + BASE,
                "java.naming.security.credentials=secret");
    }

    Path write(String name, String... lines) throws IOException {
        // Lines joined by "\n" with a final newline, in UTF-8; a file of the same name is
        // overwritten, so calling props twice is harmless.
        return Files.write(dir.resolve(name), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
    }

    void stop() throws Exception {
        process.destroy();
        // Waits for the process to end before the database files under dir are deleted.
        process.waitFor();
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts each directory's contents before the directory itself, so each
            // directory is empty by the time it is deleted.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}

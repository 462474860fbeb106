/*
 * Stand-in for the native SSL daemon that SSLService starts through ttahelper and ttamulti
 * (INSTALLDIR/bin/bin/ssldaemon, the setting ssldaemon.binarydir + ssldaemon.binary). It takes the
 * daemon's command line ("server --asad-port P --secure-port S --log-dir D ... --installdir I ...",
 * one "--interface ADDRESS:PORT" per secure socket ttamulti binds, "*" for every address), accepts TLS
 * on each interface with the install's key (INSTALLDIR/var/info/certs/sslkeystore, opened by
 * var/info/key) and relays each connection in plain text to the server's peer port on loopback.
 * On standard input it reads the server's commands (SSLConfigConnection): noop, reopenlogs,
 * reopencertfiles (the key is read again for new connections), drop_connections_on_change, ssl_off
 * and ssl_on; it ends at ssl_off or the end of its input (the server has gone). Its log is
 * LOGDIR/ssldaemon.log. Exit codes as the server reads them: 21 wrong arguments, 24 cannot bind.
 */
package standin.ssldaemon;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SslDaemon {
    private static volatile SSLContext tls;
    private static String installDir;
    private static PrintWriter log;

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        List<String> interfaces = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (!args[i].startsWith("--")) {
                continue;
            }
            String name = args[i];
            String value = i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "";
            if (name.equals("--interface")) {
                interfaces.add(value);
            } else {
                opts.put(name, value);
            }
        }
        installDir = opts.get("--installdir");
        if (args.length == 0 || !args[0].equals("server") || installDir == null || !opts.containsKey("--asad-port")
                || interfaces.isEmpty()) {
            System.exit(21);
        }
        log = new PrintWriter(new FileWriter(Paths.get(opts.getOrDefault("--log-dir", installDir + "/var/log"),
                "ssldaemon.log").toString(), true), true);
        tls = loadKey();
        int asadPort = Integer.parseInt(opts.get("--asad-port"));
        for (String iface : interfaces) {
            int colon = iface.lastIndexOf(':');
            String host = iface.substring(0, colon);
            ServerSocket listener = new ServerSocket();
            try {
                listener.bind(new InetSocketAddress(host.equals("*") ? null : InetAddress.getByName(host),
                        Integer.parseInt(iface.substring(colon + 1))), 50);
            } catch (IOException e) {
                log.println("cannot bind " + iface + ": " + e);
                System.exit(24);
            }
            log.println("TLS on " + iface + " to the peer port " + asadPort);
            Thread accept = new Thread(() -> accept(listener, asadPort), "accept " + iface);
            accept.setDaemon(true);
            accept.start();
        }
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String command; (command = commands.readLine()) != null && !command.equals("ssl_off");) {
            if (command.equals("reopencertfiles")) {
                tls = loadKey();
            }
            if (!command.equals("noop")) {
                log.println("command: " + command);
            }
        }
        log.println("stopping");
        System.exit(0);
    }

    private static SSLContext loadKey() throws Exception {
        char[] pass = Files.readString(Paths.get(installDir, "var/info/key")).trim().toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(Paths.get(installDir, "var/info/certs/sslkeystore").toFile())) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The key in force when a connection comes in is the one its handshake uses. */
    private static void accept(ServerSocket listener, int asadPort) {
        while (true) {
            try {
                Socket plain = listener.accept();
                SSLSocket client = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), true);
                client.setUseClientMode(false);
                Socket peer = new Socket(InetAddress.getLoopbackAddress(), asadPort);
                relay(client.getInputStream(), peer.getOutputStream(), client, peer);
                relay(peer.getInputStream(), client.getOutputStream(), client, peer);
            } catch (IOException e) {
                log.println("connection failed: " + e);
            }
        }
    }

    private static void relay(InputStream from, OutputStream to, Socket a, Socket b) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = from.read(buf)) > 0;) {
                    to.write(buf, 0, n);
                    to.flush();
                }
            } catch (IOException closed) {
            }
            try {
                a.close();
                b.close();
            } catch (IOException ignored) {
            }
        }, "relay");
        t.setDaemon(true);
        t.start();
    }
}

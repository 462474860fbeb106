package standin.tcc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the native client (ttatcc), a host program that is not in this tree. It does what the client
 * helper (002_com TccHelper, run by the TCCHelper applet or by Java Web Start) expects of it: it listens on a
 * loopback port, writes that port as the first line of its port file (removed when it exits), reads the
 * helpers' SOAP requests (HTTP framed, as the helper's VaipConnection writes them) and sends helpers the requests
 * a client makes of them. A helper's {@code ns1:helperInit} is accepted when it carries the connection cookie the
 * client was started with (else the connection is closed); the client then sends that helper an
 * {@code ns1:webserver} request for each page it was given. {@code ns1:helperAgedPassword} is answered with its
 * response; helperLaunchReady and helperLaunchTerminated need no answer. What the helpers and the client send is
 * printed.
 * <p>
 * Options as the helper writes them ({@code -server S -port P -portfile F -connectioncookie C -code DIR
 * -preferredlanguage L [-secure] [-baseroute R] [-firewalltraversal] -use-java -nostartimmediate}), and its own:
 * {@code -tccport N} (listening port, default any free one), {@code -page URL} (repeatable) with {@code -frame F}
 * (default {@code _blank}), {@code -peerport N}: connect to the server, whose peer port is N on {@code -server},
 * with the connection cookie ({@link TccServerLink}), {@code -auxport N}: the AuxServer's port on {@code -server},
 * where the protocol engine enters a launched session ({@link TccServerLink#auxPort}), {@code -agedpassword HOST}:
 * the first launch finds the password of application server HOST aged ({@link TccServerLink#agedPassword}). {@link #request} and
 * {@link Helper#send} are where one would hand on what the server asks of a helper.
 * <pre>java -cp stubs/target/classes standin.tcc.TccClient -portfile FILE [-connectioncookie C] [-page URL]</pre>
 */
public class TccClient {

    protected final Map<String, List<String>> options = new LinkedHashMap<>();
    protected final Map<String, Helper> helpers = new LinkedHashMap<>();
    private ServerSocket listener;
    /** The connection to the server (with -peerport), else null. */
    protected TccServerLink server;

    /** A connected helper, by the id it named in its init ("" for none). */
    public class Helper {
        public String id = "";
        private final Socket socket;

        Helper(Socket socket) {
            this.socket = socket;
        }

        /** Sends a request (ns1:name) or, for a name ending in "Response", a response. */
        public synchronized void send(String method, Map<String, String> params) throws IOException {
            StringBuilder body = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><SOAP-ENV:Envelope"
                    + " xmlns:xsi='http://www.w3.org/1999/XMLSchema-instance'"
                    + " xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'"
                    + " xmlns:xsd='http://www.w3.org/1999/XMLSchema'><SOAP-ENV:Body><" + method
                    + " xmlns:ns1='urn:lorranix-serveroutpost'"
                    + " SOAP-ENV:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>");
            params.forEach((k, v) -> body.append('<').append(k).append(" xsi:type='xsd:string'>").append(escape(v))
                    .append("</").append(k).append('>'));
            byte[] bytes = body.append("</").append(method).append("></SOAP-ENV:Body></SOAP-ENV:Envelope>")
                    .toString().getBytes(StandardCharsets.UTF_8);
            String start = method.endsWith("Response") ? "HTTP/1.1 200 OK" : "POST /lorranix/soap HTTP:/1.1";
            OutputStream out = socket.getOutputStream();
            out.write((start + "\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
            System.out.println("sent " + method + " to " + this + ": " + params);
        }

        @Override
        public String toString() {
            return id.isEmpty() ? "helper" : "helper " + id;
        }
    }

    public TccClient(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String name = args[i].replaceFirst("^-", "");
            String value = i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "";
            options.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    public String option(String name) {
        List<String> values = options.get(name);
        return values == null ? null : values.get(values.size() - 1);
    }

    /** Listens on loopback, writes the port file and accepts helpers until {@link #close}. */
    public int start() throws IOException {
        listener = new ServerSocket(option("tccport") == null ? 0 : Integer.parseInt(option("tccport")), 50,
                InetAddress.getLoopbackAddress());
        int port = listener.getLocalPort();
        if (option("portfile") != null) {
            File portFile = new File(option("portfile"));
            if (portFile.getParentFile() != null) {
                portFile.getParentFile().mkdirs();
            }
            Files.write(portFile.toPath(), (port + "\n").getBytes(StandardCharsets.US_ASCII));
            portFile.deleteOnExit();
        }
        System.out.println("TCC stand-in listening on 127.0.0.1:" + port + ", port file " + option("portfile"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    new Thread(() -> serve(new Helper(socket)), "helper " + socket.getPort()).start();
                }
            } catch (IOException closed) {
                // close() ends the loop
            }
        }, "TCC stand-in");
        accept.start();
        if (option("peerport") != null) {
            server = new TccServerLink(option("server") == null ? "localhost" : option("server"),
                    Integer.parseInt(option("peerport")), option("connectioncookie"));
            server.auxPort = option("auxport") == null ? 0 : Integer.parseInt(option("auxport"));
            server.agedPassword = option("agedpassword");
            server.init(port);
        }
        return port;
    }

    public void close() throws IOException {
        listener.close();
        if (server != null) {
            server.close();
        }
        synchronized (helpers) {
            for (Helper helper : helpers.values()) {
                helper.socket.close();
            }
        }
    }

    private void serve(Helper helper) {
        try (Socket socket = helper.socket) {
            InputStream in = socket.getInputStream();
            for (String start; (start = readLine(in)) != null;) {
                int length = 0;
                for (String header; (header = readLine(in)) != null && !header.isEmpty();) {
                    if (header.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                Element method = method(in.readNBytes(length));
                Map<String, String> params = new LinkedHashMap<>();
                for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        params.put(n.getNodeName(), n.getTextContent());
                    }
                }
                Map<String, String> shown = new LinkedHashMap<>(params);
                shown.replaceAll((k, v) -> k.endsWith("cookie") || k.endsWith("cookies") ? "********" : v);
                System.out.println(helper + " sent " + method.getTagName() + ": " + shown);
                if (start.startsWith("POST") && !request(helper, method.getTagName(), params)) {
                    break;
                }
            }
        } catch (Exception e) {
            System.out.println(helper + ": " + e);
        } finally {
            synchronized (helpers) {
                helpers.values().remove(helper);
            }
            System.out.println(helper + " closed");
        }
    }

    /** Handles a helper's request; false ends its connection. */
    protected boolean request(Helper helper, String method, Map<String, String> params) throws IOException {
        switch (method) {
            case "ns1:helperInit":
                if (option("connectioncookie") != null && !option("connectioncookie").equals(params.get("connectioncookie"))) {
                    System.out.println("refused helper: wrong connection cookie");
                    return false;
                }
                helper.id = params.getOrDefault("helperid", "");
                synchronized (helpers) {
                    helpers.put(helper.id, helper);
                }
                for (String page : options.getOrDefault("page", List.of())) {
                    Map<String, String> webserver = new LinkedHashMap<>();
                    webserver.put("url", page);
                    webserver.put("frame", option("frame") == null ? "_blank" : option("frame"));
                    webserver.put("helperid", helper.id);
                    helper.send("ns1:webserver", webserver);
                }
                return true;
            case "ns1:helperAgedPassword":
                helper.send("ns1:helperAgedPasswordResponse", new LinkedHashMap<>());
                return true;
            default:
                return true;
        }
    }

    private static Element method(byte[] envelope) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(envelope)).getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().endsWith("Body")) {
                for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling()) {
                    if (m instanceof Element) {
                        return (Element) m;
                    }
                }
            }
        }
        throw new IOException("no SOAP body");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                return null;
            }
            line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1).trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    public static void main(String[] args) throws IOException {
        new TccClient(args).start();
    }
}

package standin.tcc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the native client's connection to the server (part of the client stand-in, {@link TccClient}).
 * The native client reaches the server through the product's native front end, which carries each client
 * connection to the Java server's peer port as a channel of the multiplexed protocol (MUPP: "MUPP" once, then
 * frames of a big-endian length, a command (1 open, 2 data, 3 close, 0 response), a count of two-byte channel
 * ids, the ids and the command's payload). This link does both parts on one socket to the peer port: it opens
 * channel 1 for the "POST" protocol, calls the server outpost's {@code init} with the connection cookie, the
 * client's port and attributes, then answers the server's requests on that channel: each request
 * {@code X} that the server outpost takes a {@code XResponse} for (keepAlive, requestLaunch,
 * clientCapabilities, restartData, reconnectData, registerConnectionLost) is answered with that call (a
 * keep-alive once its interval is over). Every request of the server is handed to the listener (what a native
 * client would act on: a launch, the user's token, a page to load) and printed.
 */
public class TccServerLink {
    /** The protocol type of a channel, as the server reads it into the channel's first four bytes: "POST". */
    static final int POST = 'P' | 'O' << 8 | 'S' << 16 | 'T' << 24;
    static final String OUTPOST = "http://sgd.sun.com/webservices/rpc/serveroutpost";
    static final List<String> ANSWERED = List.of("keepAlive", "requestLaunch", "clientCapabilities", "restartData",
            "reconnectData", "registerConnectionLost");

    private final Socket socket;
    private final DataOutputStream out;
    private final String cookie;
    private final short channel = 1;
    private boolean first = true;
    /** Counted down by the server's response to the channel's open; data sent before it may be dropped. */
    private final java.util.concurrent.CountDownLatch opened = new java.util.concurrent.CountDownLatch(1);
    private int messageId;
    /** The AuxServer (stand-in) port at the link's host where a launch's protocol engine enters its session; 0: none. */
    public int auxPort;
    private final String host;
    /**
     * The application server (its host name, e.g. localhost, as the protocol engine reports it) whose password the next launch finds
     * aged, else null: the client answers that doLaunch with doLaunchResponse (the launch's transaction id and this
     * host as agedpassword), as the server outpost reads it, and its session is not entered.
     */
    public String agedPassword;
    /** Gets each request of the server: its method name and parameters. */
    public BiConsumer<String, Map<String, String>> listener = (m, p) -> { };

    public TccServerLink(String host, int peerPort, String cookie) throws IOException {
        this.cookie = cookie;
        this.host = host;
        socket = new Socket(host, peerPort);
        out = new DataOutputStream(socket.getOutputStream());
        out.write("MUPP".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer open = ByteBuffer.allocate(31);
        open.putInt(31).put((byte) 1).putShort((short) 1).putShort(channel).put(new byte[10]).putShort((short) -1)
                .putInt(0x7f000001).putShort((short) socket.getLocalPort()).putInt(POST);
        frame(open.array());
        Thread reader = new Thread(this::read, "TCC stand-in server link");
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects the client to its session: the server outpost's init with the cookie the client was started with. */
    public void init(int tccPort, String... attributes) throws IOException {
        StringBuilder attrs = new StringBuilder();
        for (String a : attributes) {
            attrs.append("<item>").append(escape(a)).append("</item>");
        }
        call("init", "<guid>" + escape(cookie) + "</guid><id>" + tccPort + "</id><pindexarray>" + attrs
                + "</pindexarray><pargs></pargs>");
    }

    /** Calls a server outpost method with the given parameter elements. */
    public synchronized void call(String method, String params) throws IOException {
        byte[] body = ("<?xml version='1.0' encoding='UTF-8'?><SOAP-ENV:Envelope"
                + " xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'><SOAP-ENV:Body><ns1:" + method
                + " xmlns:ns1='" + OUTPOST + "'>" + params + "</ns1:" + method + "></SOAP-ENV:Body></SOAP-ENV:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        try {
            opened.await(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        String head = "POST /soap HTTP/1.1\r\nContent-Type: text/xml\r\nMessage-Id: " + ++messageId + "\r\nSO-Id: "
                + cookie + "\r\nContent-Length: " + body.length + "\r\n\r\n";
        // The channel's first bytes are its protocol type, which the server puts in front of the data.
        byte[] start = head.substring(first ? 4 : 0).getBytes(StandardCharsets.ISO_8859_1);
        first = false;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(start);
        data.write(body);
        ByteBuffer frame = ByteBuffer.allocate(9 + data.size());
        frame.putInt(9 + data.size()).put((byte) 2).putShort((short) 1).putShort(channel).put(data.toByteArray());
        frame(frame.array());
        System.out.println("TCC stand-in called " + method);
    }

    private void frame(byte[] frame) throws IOException {
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    private void read() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int length = in.readInt();
                byte command = in.readByte();
                int ids = in.readShort();
                in.skipBytes(2 * ids);
                byte[] payload = new byte[length - 7 - 2 * ids];
                in.readFully(payload);
                if (command == 2) {
                    pending.write(payload);
                    byte[] rest = messages(pending.toByteArray());
                    pending.reset();
                    pending.write(rest);
                } else if (command == 0) {
                    opened.countDown();
                } else if (command == 3) {
                    System.out.println("TCC stand-in: the server closed the channel");
                }
            }
        } catch (IOException e) {
            System.out.println("TCC stand-in: server link closed");
        }
    }

    /** Handles each whole HTTP-framed message in the data; returns what is left of an incomplete one. */
    private byte[] messages(byte[] data) throws IOException {
        int at = 0;
        while (true) {
            String text = new String(data, at, data.length - at, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            if (end < 0) {
                break;
            }
            int length = 0;
            for (String header : text.substring(0, end).split("\r\n")) {
                if (header.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            if (data.length - at < end + 4 + length) {
                break;
            }
            byte[] body = new byte[length];
            System.arraycopy(data, at + end + 4, body, 0, length);
            message(text.substring(0, text.indexOf("\r\n")), body);
            at += end + 4 + length;
        }
        byte[] rest = new byte[data.length - at];
        System.arraycopy(data, at, rest, 0, rest.length);
        return rest;
    }

    private void message(String start, byte[] body) throws IOException {
        Element method;
        try {
            method = method(body);
        } catch (Exception e) {
            System.out.println("TCC stand-in: unreadable message from the server (" + start + ")");
            return;
        }
        String name = method.getLocalName() != null ? method.getLocalName() : method.getTagName().replaceFirst(".*:", "");
        Map<String, String> params = new LinkedHashMap<>();
        for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                params.put(((Element) n).getTagName(), n.getTextContent());
            }
        }
        if (!start.startsWith("POST")) {
            System.out.println("TCC stand-in got the server's answer " + name + " " + params);
            return;
        }
        System.out.println("TCC stand-in got the server's request " + name + " " + params);
        listener.accept(name, params);
        if (name.equals("doLaunch") && agedPassword != null) {
            String host = agedPassword;
            agedPassword = null;
            call("doLaunchResponse", "<pset>" + escape("<doLaunchResponse><transactionid>"
                    + params.get("requesttransactionid") + "</transactionid><agedpassword>" + escape(host)
                    + "</agedpassword></doLaunchResponse>") + "</pset>");
        } else if (name.equals("doLaunch") && auxPort > 0) {
            enterSession(params);
        }
        if (ANSWERED.contains(name)) {
            String answer = "<pset>" + escape("<" + name + "Response/>") + "</pset>";
            if (name.equals("keepAlive")) {
                // The client answers a keep-alive when its interval (seconds) is over; the server then sends the next.
                Thread later = new Thread(() -> {
                    try {
                        Thread.sleep(Long.parseLong(params.getOrDefault("timeout", "300")) * 1000);
                        call(name + "Response", answer);
                    } catch (Exception e) {
                        // the link is gone
                    }
                });
                later.setDaemon(true);
                later.start();
            } else {
                call(name + "Response", answer);
            }
        }
    }

    /**
     * What the native client and the protocol engine it starts do after doLaunch: the engine enters the running
     * application session at the AuxServer, .../_session/<pe id>/<session id>, with the launch's attributes.
     */
    private void enterSession(Map<String, String> launch) throws IOException {
        String peId = String.valueOf(socket.getLocalPort()); // a number, as the server reads it
        StringBuilder entry = new StringBuilder("SESSION .../_session/" + peId + "/" + launch.get("scottasessionid"));
        launch.forEach((k, v) -> {
            if (k.startsWith("scotta") && !v.isEmpty()) {
                entry.append('\n').append(k).append('=').append(v);
            }
        });
        entry.append("\nobjectclass=scottaapplicationsession\nscottasessionstate=running\nscottasessionpeid=").append(peId);
        try (Socket aux = new Socket(host, auxPort)) {
            aux.getOutputStream().write(entry.toString().getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("TCC stand-in entered the session " + launch.get("scottasessionid") + " at the AuxServer");
    }

    private static Element method(byte[] envelope) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(envelope)).getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName())) {
                for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling()) {
                    if (m instanceof Element) {
                        return (Element) m;
                    }
                }
            }
        }
        throw new IOException("no SOAP body");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

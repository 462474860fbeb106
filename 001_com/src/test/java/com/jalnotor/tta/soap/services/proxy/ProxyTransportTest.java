package com.jalnotor.tta.soap.services.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The transport against a stand-in peer port on loopback (NOAUTH): the stand-in answers each request of a
 * connection with the message id it was sent, its first connection with a body that is not XML (no init XML), the
 * others with init XML naming one worker pool.
 */
public class ProxyTransportTest {
    static final String INIT = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soapenv:Body><initResponse><return>&lt;obj name=\"workerpool\"&gt;&lt;attr name=\"connections\"&gt;1"
            + "&lt;/attr&gt;&lt;attr name=\"action\"&gt;webtopsession&lt;/attr&gt;&lt;/obj&gt;</return>"
            + "</initResponse></soapenv:Body></soapenv:Envelope>";

    /** Answers every request read from the connection with body; returns when the client closes it. */
    static void serve(Socket s, String body) {
        try (s) {
            readLine(s.getInputStream()); // the connection's opening "POST"
            while (true) {
                answer(s, readRequest(s.getInputStream()), body);
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    /** Reads one request; returns its message id. */
    static String readRequest(InputStream in) throws IOException {
        String id = null;
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.startsWith("Message-Id: ")) {
                id = line.substring(12);
            } else if (line.startsWith("Content-Length: ")) {
                length = Integer.parseInt(line.substring(16));
            }
        }
        in.readNBytes(length);
        return id;
    }

    static void answer(Socket s, String id, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nMessage-Id: " + id + "\r\nContent-Length: " + b.length + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(b);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("closed");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).trim();
    }

    static Thread start(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Hands each connection the server socket accepts to the given handler until the socket closes. */
    private static void acceptEach(ServerSocket ss, java.util.function.Consumer<Socket> each) {
        start(() -> {
            try {
                while (true) {
                    each.accept(ss.accept());
                }
            } catch (IOException e) {
                // the test ended
            }
        });
    }

    /** While the peer answers without init XML, each attempt (one a second) closes its connection. */
    @Test
    public void attemptsWithoutInitXMLCloseTheirConnections() throws Exception {
        AtomicInteger open = new AtomicInteger();
        try (ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            acceptEach(ss, s -> {
                open.incrementAndGet();
                start(() -> {
                    serve(s, "not xml");
                    open.decrementAndGet();
                });
            });
            ProxyTransport.getInstance(ss.getInetAddress().getHostAddress(), ss.getLocalPort(), "NOAUTH");
            Thread.sleep(3500);
            assertTrue(open + " connections open", open.get() <= 1);
        }
    }

    /** A transport shut down before any attempt got init XML makes no further attempts. */
    @Test
    public void noAttemptsAfterShutdown() throws Exception {
        AtomicInteger accepted = new AtomicInteger();
        try (ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            acceptEach(ss, s -> {
                accepted.incrementAndGet();
                start(() -> serve(s, "not xml"));
            });
            ProxyTransport.getInstance(ss.getInetAddress().getHostAddress(), ss.getLocalPort(), "NOAUTH").shutdown();
            Thread.sleep(500);
            int atShutdown = accepted.get();
            Thread.sleep(2500);
            assertEquals(atShutdown, accepted.get());
        }
    }

    /**
     * The first attempt gets no init XML, so the transport is returned without connections and the scheduler
     * thread fills them at its next attempt. While it is still connecting the catch-all connection (the stand-in's
     * accept queue is full, so that connect waits for a retransmitted SYN), a call finds the map half filled: it is
     * refused as "no connections" (503 in soap.war), and passes once the map is complete.
     */
    @Test
    public void aCallWhileTheConnectionsAreBeingMadeIsRefusedNotFailed() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        CountDownLatch answered = new CountDownLatch(1);
        CountDownLatch called = new CountDownLatch(1);
        try (ServerSocket ss = new ServerSocket(0, 1, lo)) {
            start(() -> {
                try {
                    Socket first = ss.accept();
                    start(() -> serve(first, "not xml"));
                    Socket second = ss.accept();
                    readLine(second.getInputStream());
                    String id = readRequest(second.getInputStream());
                    // two queued connections fill the accept queue of backlog 1
                    try (Socket q1 = new Socket(lo, ss.getLocalPort()); Socket q2 = new Socket(lo, ss.getLocalPort())) {
                        answer(second, id, INIT);
                        answered.countDown();
                        called.await();
                        ss.accept().close();
                        ss.accept().close();
                    }
                    while (true) {
                        Socket s = ss.accept();
                        start(() -> serve(s, INIT));
                    }
                } catch (Exception e) {
                    // the test ended
                }
            });
            ProxyTransport transport = ProxyTransport.getInstance(lo.getHostAddress(), ss.getLocalPort(), "NOAUTH");
            answered.await();
            Thread.sleep(300);
            try {
                transport.sendMessage(new SoapInitMessage(), 5000);
                fail("sent before the connections were made");
            } catch (IOException e) {
                assertEquals("No connections available", e.getMessage());
            } finally {
                called.countDown();
            }
            long end = System.currentTimeMillis() + 15000;
            while (true) {
                try {
                    SoapInitMessage msg = new SoapInitMessage();
                    transport.sendMessage(msg, 5000);
                    assertTrue(msg.getXml(), msg.getXml().contains("webtopsession"));
                    break;
                } catch (IOException e) {
                    assertTrue("no connections after 15 s", System.currentTimeMillis() < end);
                    Thread.sleep(200);
                }
            }
            transport.shutdown();
        }
    }
}

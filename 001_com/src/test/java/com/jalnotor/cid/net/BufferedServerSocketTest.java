package com.jalnotor.cid.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/**
 * The peer listener's socket, as ServerTask makes it: a MultiServerSocket with a
 * BufferedServerSocketFactory, read and written through buffered streams.
 */
public class BufferedServerSocketTest {

    @Test
    public void acceptedConnectionCarriesBufferedMessages() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        MultiServerSocket server = new MultiServerSocket(0, 50, new InetAddress[] { loopback },
                "test", new BufferedServerSocketFactory());
        int port = server.sockets[0].getLocalPort();
        try (Socket client = new Socket(loopback, port); Socket accepted = server.accept()) {
            assertTrue(accepted.getTcpNoDelay());

            OutputStream out = new BufferedOutputStream(accepted.getOutputStream());
            out.write(new byte[] { 1, 2, 3 });
            out.flush();
            InputStream in = new BufferedInputStream(client.getInputStream());
            assertEquals(1, in.read());
            assertEquals(2, in.read());
            assertEquals(3, in.read());
        } finally {
            server.close();
        }
    }
}

package com.sun.jndi.internal.onc.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * XDR over TCP record marking, against a peer on loopback that cuts its records into fragments
 * at places ypserv happens not to use.
 */
public class xdr_basicTest {

    @Test
    public void decodesRecordsSplitIntoFragments() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] request = new byte[in.readInt() & 0x7fffffff];
                    in.readFully(request);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // the request back as two records: cut inside its first int, then inside
                    // the opaque's padding
                    for (int cut : new int[] {2, 30}) {
                        out.writeInt(cut);
                        out.write(request, 0, cut);
                        out.writeInt(0x80000000 | (request.length - cut));
                        out.write(request, cut, request.length - cut);
                    }
                    out.flush();
                    in.read();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            peer.start();

            xdr_basic x = new xdr_basic(loopback, server.getLocalPort());
            x.xdr_encode_int(-2);
            x.xdr_encode_string("hosts.byname");
            x.xdr_encode_opaque(new byte[] {1, 2, 3, 4, 5});
            x.xdr_encode_bool(true);
            x.send_record();

            // only the start of the first record is read; recv skips the rest of it
            assertTrue(x.recv(5000));
            assertEquals(-2, x.xdr_decode_int());
            assertTrue(x.recv(5000));
            assertEquals(-2, x.xdr_decode_int());
            assertEquals("hosts.byname", x.xdr_decode_string());
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, x.xdr_decode_opaque());
            assertTrue(x.xdr_decode_bool());
            try {
                x.xdr_decode_int();
                fail("read past the end of the record");
            } catch (EOFException e) {
            }
            x.close();
            peer.join(5000);
        }
    }
}

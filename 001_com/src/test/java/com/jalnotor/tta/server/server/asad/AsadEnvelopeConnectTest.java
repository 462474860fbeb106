/*
 * Writes three ASAD requests onto a loopback socket, then reads them through the server-side
 * envelope connection with the load limits set to one processed and one pending request. The
 * client side is read afterwards to check that the third request gets an error answer. The
 * settings go through the static server policy before the connection is built.
 */
package com.jalnotor.tta.server.server.asad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalnotor.tta.common.config.BaseServerConfig;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.connection.asad.AsadMessageConnect;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;
import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.Test;

/** The server side of an ASAD connection, read over a loopback socket. */
public class AsadEnvelopeConnectTest {

    /**
     * At the load limit (one request processed, one waiting), a request that finds the waiting
     * queue full is answered with ErrServerFailure instead of being dropped unanswered.
     */
    @Test(timeout = 60000)
    public void aRequestOverTheLoadLimitIsAnswered() throws Exception {
        Hashtable<String, Object> settings = new Hashtable<>();
        settings.put("java.naming.asad.timeout", "10000");
        // With both limits at 1 there is no room left for the third request.
        settings.put("lorranix.config.server.maxprocessedrequests", "1");
        settings.put("lorranix.config.server.maxpendingrequests", "1");
        ServerPolicy.initialise(BootstrapValues.instance(new String[0]), new BaseServerConfig(settings) { }, "user", null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 takes a free port; the client connects before accept, and the accepted socket is
        // the server end the envelope connection reads.
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
                Socket client = new Socket(loopback, listener.getLocalPort());
                Socket server = listener.accept()) {
            // All three requests, with ids 1 to 3 and each expecting a response, are written
            // before anything is read.
            for (int id = 1; id <= 3; id++) {
                XAsadMessage request = new XAsadMessage();
                request.protocol_version(3);
                request.flag_response_expected((byte) 1);
                request.command().command(2);
                request.transactionid(id);
                client.getOutputStream().write(request.getBytes());
            }
            AsadEnvelopeConnect connect = new AsadEnvelopeConnect(new RawClientConnect(server));
            // The first read returns the request to process; the second is held waiting and
            // returns null, and the third, finding the queue full, also returns null.
            assertNotNull(connect.read());
            assertNull(connect.read());
            assertNull(connect.read());
            // A read timeout makes the test fail instead of hanging if no answer arrives.
            client.setSoTimeout(5000);
            XAsadMessage answer = (XAsadMessage) new AsadMessageConnect(new RawClientConnect(client)).read();
            // The first answer read belongs to the third request and carries error code 18.
            assertEquals(3, answer.transactionid());
            assertEquals(18, answer.errorcode());
        }
    }
}

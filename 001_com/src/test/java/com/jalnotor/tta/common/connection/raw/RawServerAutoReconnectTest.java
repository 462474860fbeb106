/*
 * Checks that RawServerAutoReconnect, given a local port, opens its socket from that port to a
 * server listening on the same host.
 */
package com.jalnotor.tta.common.connection.raw;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class RawServerAutoReconnectTest {

    /** A connection asked for with a free local port connects from that port. */
    @Test(timeout = 30000)
    public void connectsFromTheRequestedLocalPort() throws Exception {
        InetAddress local = InetAddress.getLocalHost();
        int port;
        // Binding port 0 picks a free port; closing the probe frees it again so the connection can
        // bind it as its local port.
        try (ServerSocket probe = new ServerSocket(0, 1, local)) {
            port = probe.getLocalPort();
        }
        try (ServerSocket server = new ServerSocket(0, 2, local)) {
            RawServerAutoReconnect connect = new RawServerAutoReconnect(server.getLocalPort(),
                    local.getHostAddress(), port, new ReconnectionPolicy());
            try {
                assertEquals(port, connect.getSocket().getLocalPort());
            } finally {
                connect.close();
            }
        }
    }
}

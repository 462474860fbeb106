/*
 * Connects to a helper process on the loopback interface and routes the SOAP traffic that the
 * inherited readLoop delivers to a TccSession. Incoming requests named ns1:webserver or
 * ns1:doLaunch, and responses named ns1:helperAgedPassword, go to the session; anything else is
 * only logged. Faults and failures are ignored. Reading starts only when run is called, and run
 * stays inside readLoop.
 */
package com.jalnotor.tta.client.so.lwplugin.helper;

import com.jalnotor.tta.client.so.lwplugin.common.PluginLog;
import com.jalnotor.tta.client.so.lwplugin.soap.VaipConnection;
import com.jalnotor.tta.client.so.lwplugin.soap2.OutgoingPacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.RequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.soap2.ResponsePacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.SoapFault;
import com.jalnotor.tta.client.so.lwplugin.soap2.SoapResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * TccChannel handles the local connection to the TCC helper process.
 * It opens a socket to the helper port on the loopback address and reads
 * SOAP messages from it.
 *
 */
public final class TccChannel extends VaipConnection implements Runnable {

    /**
     * Receives the dispatched requests and responses. It stays null if the loopback name lookup
     * fails, and the handlers then only log.
     */
    private TccSession session;

    public TccChannel(TccSession sess, int port) throws IOException {
        super();
        try {
            // getByName(null) returns the loopback address, so the socket never goes to another
            // host.
            InetAddress localhost = InetAddress.getByName(null);
            // Always connect on the loopback device.
            setSocket(new Socket(localhost, port));
            // The session is assigned only after the socket opens; an IOException from the Socket
            // constructor propagates out of this constructor.
            this.session = sess;
        } catch (UnknownHostException uh) {
            // Cannot happen.
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleResponse(ResponsePacket resp, SoapResponse soapResp) {
        // Pass up to the helper session.
        if (session == null) {
            PluginLog.debug("No handle for SOAP response " + soapResp.getName());
        } else if (soapResp.matchesName("ns1:helperAgedPassword")) {
            // Aged password response.
            PluginLog.debug("Received response for ns1:helperAgedPassword");
            session.handleSoapResponse(resp, soapResp);
        } else {
            PluginLog.warn("Unrecognised response " + soapResp.getName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleRequest(OutgoingPacket pkt, RequestBuilder reqBuilder) {
        String method = reqBuilder.getName();
        PluginLog.debug("Received SOAP RPC request " + method);
        // A missing name or session drops the request here without a reply.
        if (method == null || session == null) {
            return;
        } else if (method.equals("ns1:webserver")) {
            session.handleWebserverRequest(pkt, reqBuilder);
        } else if (method.equals("ns1:doLaunch")) {
            session.handleLaunchRequest(pkt, reqBuilder);
        } else {
            PluginLog.warn("Unrecognised response " + method);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFailure() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleFault(ResponsePacket resp, SoapFault fault) {
        // No-op.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "TCC Connection";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Blocks in the inherited read loop for as long as it keeps reading.
        this.readLoop();
    }
}

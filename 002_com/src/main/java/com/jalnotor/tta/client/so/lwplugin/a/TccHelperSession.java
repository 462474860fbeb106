package com.jalnotor.tta.client.so.lwplugin.a;

import com.jalnotor.tta.client.so.lwplugin.helper.TccHelper;
import com.jalnotor.tta.client.so.lwplugin.helper.TccSession;
import com.jalnotor.tta.client.so.lwplugin.soap2.OutgoingPacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.RequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.soap2.ResponsePacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.SoapResponse;

import java.util.Map;

/**
 * A helper started from a parameter map rather than from an applet: run() finds, starts and
 * connects to the client as TccHelper does, and passes the client's requests to a handler.
 */
public class TccHelperSession implements TccSession, Runnable {
    private final ITccConnectionHandler handler;
    private final TccHelper helper;

    public TccHelperSession(Map<String, String> parameters, ITccConnectionHandler handler) {
        this.handler = handler;
        this.helper = new TccHelper(parameters, this);
    }

    @Override
    public void run() {
        helper.run();
    }

    /**
     * Closes the connection to the client, which ends run().
     */
    public void disconnect() {
        helper.disconnect();
    }

    @Override
    public void handleWebserverRequest(OutgoingPacket packet, RequestBuilder request) {
        handler.handleWebserverRequest(packet, request);
    }

    @Override
    public void handleLaunchRequest(OutgoingPacket packet, RequestBuilder request) {
        handler.handleLaunchRequest(packet, request);
    }

    @Override
    public void handleSoapResponse(ResponsePacket response, SoapResponse soapResponse) {
        handler.handleSoapResponse(response, soapResponse);
    }
}

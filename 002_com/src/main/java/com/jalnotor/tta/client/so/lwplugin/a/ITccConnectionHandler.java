package com.jalnotor.tta.client.so.lwplugin.a;

import com.jalnotor.tta.client.so.lwplugin.c.IOutgoingPacket;
import com.jalnotor.tta.client.so.lwplugin.c.IRequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.c.IResponsePacket;
import com.jalnotor.tta.client.so.lwplugin.c.ISoapResponse;

/**
 * Receives what the client sends to a helper started outside a browser.
 */
public interface ITccConnectionHandler {
    /** A request to show a URL in a browser frame (ns1:webserver). */
    void handleWebserverRequest(IOutgoingPacket event, IRequestBuilder info);

    /** A request to launch an application (ns1:doLaunch). */
    void handleLaunchRequest(IOutgoingPacket event, IRequestBuilder info);

    /** The response to an aged-password notice (ns1:helperAgedPassword). */
    void handleSoapResponse(IResponsePacket event, ISoapResponse info);
}

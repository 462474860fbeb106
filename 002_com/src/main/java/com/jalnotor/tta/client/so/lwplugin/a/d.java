package com.jalnotor.tta.client.so.lwplugin.a;

import com.jalnotor.tta.client.so.lwplugin.c.IOutgoingPacket;
import com.jalnotor.tta.client.so.lwplugin.c.IRequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.c.IResponsePacket;
import com.jalnotor.tta.client.so.lwplugin.c.ISoapResponse;

/**
 * Receives what the client sends to a helper started outside a browser.
 */
public interface d {
    /** A request to show a URL in a browser frame (ns1:webserver). */
    void a(IOutgoingPacket event, IRequestBuilder info);

    /** A request to launch an application (ns1:doLaunch). */
    void b(IOutgoingPacket event, IRequestBuilder info);

    /** The response to an aged-password notice (ns1:helperAgedPassword). */
    void a(IResponsePacket event, ISoapResponse info);
}

package com.jalnotor.tta.client.so.lwplugin.a;

import com.jalnotor.tta.client.so.lwplugin.c.ai;
import com.jalnotor.tta.client.so.lwplugin.c.ak;
import com.jalnotor.tta.client.so.lwplugin.c.p;
import com.jalnotor.tta.client.so.lwplugin.c.q;

/**
 * Receives what the client sends to a helper started outside a browser.
 */
public interface d {
    /** A request to show a URL in a browser frame (ns1:webserver). */
    void a(p event, ai info);

    /** A request to launch an application (ns1:doLaunch). */
    void b(p event, ai info);

    /** The response to an aged-password notice (ns1:helperAgedPassword). */
    void a(q event, ak info);
}

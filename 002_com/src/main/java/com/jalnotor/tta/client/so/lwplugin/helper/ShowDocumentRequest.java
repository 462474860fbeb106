/*
 * Pairs an applet with the URL it should show; AppletLoader queues these per frame target and
 * reads both fields directly.
 */
package com.jalnotor.tta.client.so.lwplugin.helper;

import java.applet.Applet;
import java.net.URL;

class ShowDocumentRequest {
    public ShowDocumentRequest(Applet applet, URL documentUrl) {
        this.applet = applet;
        this.documentUrl = documentUrl;
    }
   public Applet applet;
   public URL documentUrl;
}

/*
 * Base event whose source is a WebtopContainer, which getWebtopSource casts back.
 */
package com.jalnotor.tta.server.webtop;

import java.util.EventObject;

public abstract class WebtopEvent extends EventObject {

    public WebtopEvent(WebtopContainer src) {
        super(src);
    }

    public WebtopContainer getWebtopSource() {
        return (WebtopContainer) super.getSource();
    }
}

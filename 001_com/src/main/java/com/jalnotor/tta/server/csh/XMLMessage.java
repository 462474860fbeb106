package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.common.connection.IMessage;

/**
 * An XML message, HTTP headers included, sent to a web server connection as it is.
 */
public class XMLMessage implements IMessage {

    private final byte[] bytes;

    public XMLMessage(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getId() {
        return 0;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getLength() {
        return bytes.length;
    }

    public boolean isResponseExpected() {
        return false;
    }
}

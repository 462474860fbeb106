package com.jalnotor.a.a;

import java.util.Base64;

/**
 * Decodes the Base64 text of a Web Start argument, as the server's JNLP file builder encodes it.
 * Line breaks in the text are ignored.
 */
public final class Base64Decoder {
    private Base64Decoder() {
    }

    /**
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}

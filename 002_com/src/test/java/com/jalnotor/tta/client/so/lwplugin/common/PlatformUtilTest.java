package com.jalnotor.tta.client.so.lwplugin.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlatformUtilTest {

    /** The server writes each non-ASCII character as one character per UTF-8 byte. */
    @Test
    public void decodesParametersAsTheServerEncodesThem() {
        assertEquals("Caf\u00E9 \u65E5", PlatformUtil.decodeParameter("Caf\u00C3\u00A9 \u00E6\u0097\u00A5"));
        assertEquals("plain text", PlatformUtil.decodeParameter("plain text"));
        // Not a UTF-8 sequence, or not encoded at all: the value stays as it is.
        assertEquals("\u00E9t\u00E9", PlatformUtil.decodeParameter("\u00E9t\u00E9"));
        assertEquals("\u65E5\u00C3\u00A9", PlatformUtil.decodeParameter("\u65E5\u00C3\u00A9"));
    }
}

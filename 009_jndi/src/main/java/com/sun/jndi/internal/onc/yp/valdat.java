package com.sun.jndi.internal.onc.yp;

import java.nio.charset.StandardCharsets;

/**
 * YP v2 valdat: the value of a map entry (opaque<YPMAXRECORD>).
 */
public class valdat {
    public byte[] data;

    // map data (a key or a value) as text
    public static String ypdata2string(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}

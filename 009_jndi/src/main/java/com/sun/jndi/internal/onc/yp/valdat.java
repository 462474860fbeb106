package com.sun.jndi.internal.onc.yp;

import java.nio.charset.StandardCharsets;

/**
 * YP v2 valdat: the value of a map entry (opaque<YPMAXRECORD>).
 */
public class valdat {
    public byte[] data;

    /**
     * Map data as text (UTF-8); a trailing NUL, which some makers of maps
     * store, is dropped.
     */
    public static String ypdata2string(byte[] data) {
        int n = data.length;
        if (n > 0 && data[n - 1] == 0) {
            n--;
        }
        return new String(data, 0, n, StandardCharsets.UTF_8);
    }
}

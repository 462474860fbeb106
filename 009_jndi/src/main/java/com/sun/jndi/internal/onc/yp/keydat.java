package com.sun.jndi.internal.onc.yp;

/**
 * YP v2 keydat: the key of a map entry (opaque<YPMAXRECORD>).
 */
public class keydat {
    public byte[] data;
}

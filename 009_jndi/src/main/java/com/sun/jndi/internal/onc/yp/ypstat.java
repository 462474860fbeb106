package com.sun.jndi.internal.onc.yp;

/**
 * YP v2 ypstat: the status of a reply.
 */
public class ypstat {
    public static final int YP_TRUE = 1;     // general purpose success code
    public static final int YP_NOMORE = 2;   // no more entries in map

    public int value;

    public ypstat(int value) {
        this.value = value;
    }
}

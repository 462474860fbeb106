package com.sun.jndi.internal.onc.yp;

/**
 * YP v2 mapname: the name of a map (string<YPMAXMAP>).
 */
public class mapname {
    public String data;
}

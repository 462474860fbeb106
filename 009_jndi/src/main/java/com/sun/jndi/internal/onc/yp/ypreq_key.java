package com.sun.jndi.internal.onc.yp;

/**
 * YP v2 ypreq_key: names a map of a domain and a key in it.
 */
public class ypreq_key {
    public domainname domain;
    public mapname map;
    public keydat key;
}

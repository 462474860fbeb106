package com.sun.jndi.internal.onc.yp;

/**
 * YP v2 ypreq_nokey: names a map of a domain.
 */
public class ypreq_nokey {
    public domainname domain;
    public mapname map;
}

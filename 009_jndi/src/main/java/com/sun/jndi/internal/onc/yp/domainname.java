package com.sun.jndi.internal.onc.yp;

/**
 * YP v2 domainname: a NIS domain name (string<YPMAXDOMAIN>).
 */
public class domainname {
    public String data;
}

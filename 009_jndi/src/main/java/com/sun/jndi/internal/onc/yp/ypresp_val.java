package com.sun.jndi.internal.onc.yp;

/**
 * YP v2 ypresp_val: the status and value of a MATCH.
 */
public class ypresp_val {
    public ypstat stat;
    public valdat val;
}

package com.sun.jndi.internal.onc.yp;

/**
 * YP v2 ypresp_key_val: the status, value and key of an entry (FIRST, NEXT, ALL).
 */
public class ypresp_key_val {
    public ypstat stat;
    public valdat real_val;
    public keydat real_key;
}

package com.sun.jndi.internal.onc.yp;

/**
 * YP v2 ypmaplist: a linked list of map names.
 */
public class ypmaplist {
    public mapname map;
    public ypmaplist next;
}

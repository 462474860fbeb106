package com.sun.jndi.internal.onc.yp;

/**
 * YP v2 ypresp_maplist: the status and the maps of a domain (MAPLIST).
 */
public class ypresp_maplist {
    public ypstat stat;
    public ypmaplist maps;
}

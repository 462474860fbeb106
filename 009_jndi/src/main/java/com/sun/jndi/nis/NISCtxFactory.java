package com.sun.jndi.nis;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Makes the context for a map: the maps that have a context of their own
 * (by short name or by the name they stand under on the server) get it, any
 * other map the generic NISCtx.
 */
class NISCtxFactory {

    static NISCtx getNISCtxInstance(String domain, String server, String mapname,
                                    Hashtable environment)
        throws NamingException {
        NISCtx ctx;
        if (mapname.equals("services") || mapname.equals("services.byname")) {
            ctx = new NISCtxServices();
        } else if (mapname.equals("rpc") || mapname.equals("rpc.bynumber")) {
            ctx = new NISCtxRpc();
        } else if (mapname.equals("protocols") || mapname.equals("protocols.byname")) {
            ctx = new NISCtxProtocols();
        } else if (mapname.equals("timezone") || mapname.equals("timezone.byname")) {
            ctx = new NISCtxTimezone();
        } else if (mapname.equals("bootparams")) {
            ctx = new NISCtxBootparams();
        } else {
            ctx = new NISCtx();
        }
        ctx.init(domain, server, mapname, environment);
        return ctx;
    }
}

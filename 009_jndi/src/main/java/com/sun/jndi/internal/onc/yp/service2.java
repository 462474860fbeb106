package com.sun.jndi.internal.onc.yp;

import com.sun.jndi.internal.onc.rpc.InetEndpoint;
import com.sun.jndi.internal.onc.rpc.TimeoutException;
import com.sun.jndi.internal.onc.rpc.xdr_basic;
import com.sun.jndi.internal.onc.rpc.xdr_dg;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Client of the YP (NIS) service, program 100004 version 2, over ONC RPC
 * (RFC 5531) on UDP or TCP. The server's port is asked of the portmapper
 * (program 100000 version 2) on its host.
 */
public class service2 {
    final static int PMAP_PROG = 100000;
    final static int PMAP_VERS = 2;
    final static int PMAP_PORT = 111;
    final static int PMAPPROC_GETPORT = 3;
    final static int IPPROTO_TCP = 6;
    final static int IPPROTO_UDP = 17;

    final static int YPPROG = 100004;
    final static int YPVERS = 2;
    final static int YPPROC_NULL = 0;
    final static int YPPROC_DOMAIN = 1;
    final static int YPPROC_MATCH = 3;
    final static int YPPROC_FIRST = 4;
    final static int YPPROC_ALL = 8;
    final static int YPPROC_MAPLIST = 11;

    final static int YPBINDPROG = 100007;
    final static int YPBINDVERS = 2;
    final static int YPBINDPROC_DOMAIN = 1;
    final static int YPBIND_SUCC_VAL = 1;

    // UDP: time to wait for a reply before the call is sent again, and how often it is sent
    final static int UDP_WAIT = 1000;
    final static int UDP_TRIES = 4;
    // TCP: time to wait for each part of a reply
    final static int TCP_WAIT = 15000;

    private static int next_xid = (int) System.currentTimeMillis();

    private xdr_basic xdr;
    private boolean tcp;

    // encodes the arguments of one call
    private interface Args {
        void encode(xdr_basic x) throws IOException;
    }

    /**
     * Opens a client handle to ypserv on host, over TCP if tcp is set, else
     * over UDP.
     */
    public service2(String host, boolean tcp) throws IOException {
        if (host == null || host.length() == 0) {
            throw new IOException("null/empty server name");
        }
        InetAddress ip = InetAddress.getByName(host);
        int port = getport(ip, YPPROG, YPVERS, tcp ? IPPROTO_TCP : IPPROTO_UDP);
        if (port == 0) {
            throw new IOException("ypserv is not registered on " + host);
        }
        this.tcp = tcp;
        xdr = tcp ? new xdr_basic(ip, port) : new xdr_dg(ip, port);
    }

    public void close() throws IOException {
        xdr.close();
    }

    public void YPPROC_NULL() throws IOException {
        call(YPPROC_NULL, null);
    }

    // true if the server serves the domain
    public boolean YPPROC_DOMAIN(domainname dom) throws IOException {
        call(YPPROC_DOMAIN, x -> x.xdr_encode_string(dom.data));
        return xdr.xdr_decode_bool();
    }

    public ypresp_val YPPROC_MATCH(ypreq_key req) throws IOException {
        call(YPPROC_MATCH, x -> {
            x.xdr_encode_string(req.domain.data);
            x.xdr_encode_string(req.map.data);
            x.xdr_encode_opaque(req.key.data);
        });
        ypresp_val resp = new ypresp_val();
        resp.stat = new ypstat(xdr.xdr_decode_int());
        resp.val = new valdat();
        resp.val.data = xdr.xdr_decode_opaque();
        return resp;
    }

    /**
     * The first entry of a map; the request's key is not sent (the
     * procedure takes a ypreq_nokey).
     */
    public ypresp_key_val YPPROC_FIRST(ypreq_key req) throws IOException {
        call(YPPROC_FIRST, x -> {
            x.xdr_encode_string(req.domain.data);
            x.xdr_encode_string(req.map.data);
        });
        return decode_key_val(xdr);
    }

    public ypresp_maplist YPPROC_MAPLIST(domainname dom) throws IOException {
        call(YPPROC_MAPLIST, x -> x.xdr_encode_string(dom.data));
        ypresp_maplist resp = new ypresp_maplist();
        resp.stat = new ypstat(xdr.xdr_decode_int());
        ypmaplist last = null;
        while (xdr.xdr_decode_bool()) {
            ypmaplist l = new ypmaplist();
            l.map = new mapname();
            l.map.data = xdr.xdr_decode_string();
            if (last == null) {
                resp.maps = l;
            } else {
                last.next = l;
            }
            last = l;
        }
        return resp;
    }

    /**
     * Streams every entry of a map to handler (TCP only): each is handed to
     * process_entry, and the status that ends the stream to handle_error.
     * A broken stream is reported to process_entry as a null entry.
     */
    public void YPPROC_ALL(ypreq_nokey req, ypresp_all handler) throws IOException {
        try {
            call(YPPROC_ALL, x -> {
                x.xdr_encode_string(req.domain.data);
                x.xdr_encode_string(req.map.data);
            });
            while (xdr.xdr_decode_bool()) {
                ypresp_key_val kv = decode_key_val(xdr);
                if (kv.stat.value != ypstat.YP_TRUE) {
                    handler.handle_error(kv.stat);
                    return;
                }
                if (!handler.process_entry(kv)) {
                    return;
                }
            }
            handler.handle_error(new ypstat(ypstat.YP_NOMORE));
        } catch (IOException e) {
            handler.process_entry(null);
            throw e;
        }
    }

    /**
     * Asks the binder (ypbind) of this host which server it uses for
     * domain: one endpoint, or none when the binder is not running or has
     * no server for the domain.
     */
    public static InetEndpoint[] ypbind_check(String domain) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        int port = getport(local, YPBINDPROG, YPBINDVERS, IPPROTO_UDP);
        if (port == 0) {
            return new InetEndpoint[0];
        }
        xdr_dg x = new xdr_dg(local, port);
        try {
            call(x, false, YPBINDPROG, YPBINDVERS, YPBINDPROC_DOMAIN,
                y -> y.xdr_encode_string(domain));
            if (x.xdr_decode_int() != YPBIND_SUCC_VAL) {
                return new InetEndpoint[0];
            }
            byte[] addr = x.xdr_decode_opaque_fixed(4);
            byte[] bport = x.xdr_decode_opaque_fixed(2);
            return new InetEndpoint[] {new InetEndpoint(InetAddress.getByAddress(addr),
                ((bport[0] & 0xff) << 8) | (bport[1] & 0xff))};
        } finally {
            x.close();
        }
    }

    // the port of a program on host from its portmapper; 0 if not registered
    static int getport(InetAddress host, int prog, int vers, int prot) throws IOException {
        xdr_dg x = new xdr_dg(host, PMAP_PORT);
        try {
            call(x, false, PMAP_PROG, PMAP_VERS, PMAPPROC_GETPORT, y -> {
                y.xdr_encode_int(prog);
                y.xdr_encode_int(vers);
                y.xdr_encode_int(prot);
                y.xdr_encode_int(0);
            });
            return x.xdr_decode_int();
        } finally {
            x.close();
        }
    }

    private static ypresp_key_val decode_key_val(xdr_basic x) throws IOException {
        ypresp_key_val kv = new ypresp_key_val();
        kv.stat = new ypstat(x.xdr_decode_int());
        kv.real_val = new valdat();
        kv.real_val.data = x.xdr_decode_opaque();
        kv.real_key = new keydat();
        kv.real_key.data = x.xdr_decode_opaque();
        return kv;
    }

    private void call(int proc, Args args) throws IOException {
        call(xdr, tcp, YPPROG, YPVERS, proc, args);
    }

    /**
     * Sends a call with AUTH_NONE credentials and waits for its reply,
     * sending it again over UDP when none comes in time; on return x is
     * positioned at the results of an accepted call.
     */
    private static void call(xdr_basic x, boolean tcp, int prog, int vers, int proc,
                             Args args) throws IOException {
        int xid;
        synchronized (service2.class) {
            xid = next_xid++;
        }
        int tries = tcp ? 1 : UDP_TRIES;
        long wait = tcp ? TCP_WAIT : UDP_WAIT;
        for (int t = 0; t < tries; t++) {
            x.reset_outrecord();
            x.xdr_encode_int(xid);
            x.xdr_encode_int(0);     // CALL
            x.xdr_encode_int(2);     // RPC version
            x.xdr_encode_int(prog);
            x.xdr_encode_int(vers);
            x.xdr_encode_int(proc);
            x.xdr_encode_int(0);     // credentials: AUTH_NONE
            x.xdr_encode_int(0);
            x.xdr_encode_int(0);     // verifier: AUTH_NONE
            x.xdr_encode_int(0);
            if (args != null) {
                args.encode(x);
            }
            x.send_record();

            long deadline = System.currentTimeMillis() + wait;
            long left;
            while ((left = deadline - System.currentTimeMillis()) > 0 && x.recv(left)) {
                if (x.xdr_decode_int() == xid && x.xdr_decode_int() == 1) {  // REPLY
                    check_reply(x);
                    return;
                }
                // a late reply to an earlier call
            }
        }
        throw new TimeoutException("no reply from RPC program " + prog + " version " + vers);
    }

    private static void check_reply(xdr_basic x) throws IOException {
        int reply_stat = x.xdr_decode_int();
        if (reply_stat == 0) {                        // MSG_ACCEPTED
            x.xdr_decode_int();                       // verifier
            x.xdr_decode_opaque();
            int accept_stat = x.xdr_decode_int();
            switch (accept_stat) {
            case 0:                                   // SUCCESS
                return;
            case 1:
                throw new IOException("RPC program unavailable");
            case 2:
                throw new IOException("RPC program version mismatch: supported " +
                    x.xdr_decode_int() + " to " + x.xdr_decode_int());
            case 3:
                throw new IOException("RPC procedure unavailable");
            case 4:
                throw new IOException("RPC server could not decode the arguments");
            default:
                throw new IOException("RPC server error " + accept_stat);
            }
        }
        if (x.xdr_decode_int() == 0) {                // MSG_DENIED: RPC_MISMATCH
            throw new IOException("RPC version mismatch");
        }
        throw new IOException("RPC authentication error " + x.xdr_decode_int());
    }
}

package com.sun.jndi.internal.onc.rpc;

import java.net.InetAddress;

/**
 * An IP address and port of an RPC peer, as a binder reports it.
 */
public class InetEndpoint {
    public InetAddress ip;
    public int port;

    public InetEndpoint(InetAddress ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String toString() {
        return ip.getHostAddress() + "." + port;
    }
}

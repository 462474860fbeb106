package com.sun.jndi.internal.onc.rpc;

import java.net.InetAddress;

/**
 * One datagram handed from the reader thread to its consumer: the data (null after a timeout) and
 * its source.
 */
class dgpkt {
    byte[] data;
    InetAddress src_ip;
    int src_port;
}

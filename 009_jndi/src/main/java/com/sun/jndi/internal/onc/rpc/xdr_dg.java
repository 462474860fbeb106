package com.sun.jndi.internal.onc.rpc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * This class implements SunRPC over UDP/IP.
 */

public class xdr_dg extends xdr_basic {
    /**
     * This is the whole output buffer. A record must fit in one datagram, so encoding more than
     * 1024 bytes fails in flushbuf.
     */
    final static int DG_BUFSIZ = 1024;

    //
    // UDP/IP additions
    //
    private boolean my_peer;

    private ReadThread reader;
    private Object reader_lock;

    private InetAddress peer_ip;
    private int peer_port;
    private DatagramSocket peer_so_dg;

    // Source of the last received datagram; datagrams that are not from
    // the peer are not filtered out.
    protected InetAddress rx_ip;
    protected int rx_port;

    //
    // managing a single peer
    //

    public xdr_dg(String hostname, int port) throws IOException {
        super();

        // An empty or null name is rejected here instead of being passed to the address lookup.
        if (hostname == null || hostname.length() == 0) {
            throw new IOException("null/empty server name");
        }

        // getByName throws UnknownHostException, an IOException, for a name that cannot be
        // resolved.
        init(InetAddress.getByName(hostname), port, true);
        if (trace) System.err.println(
            "inet addr " + peer_ip + " for host \"" + hostname + "\"");
    }

    public xdr_dg(InetAddress inetaddr, int port) throws IOException {
        super();

        init(inetaddr, port, true);
        if (trace) System.err.println(
            "inet addr " + peer_ip + " for host \"" +
            inetaddr.toString() + "\"");
    }

    //
    // service interface methods
    //

    /*
     * Assert full frame -- ensure that a frame has been fully parsed,
     * using hard parsing restrictions if so configured.
     */
    public void assert_full_frame() throws IOException {
        // A short parse is an error only when hard_assert_full_frame is set; otherwise trailing
        // bytes are ignored.
        if (inindex != inbuffer.length && hard_assert_full_frame) {
            throw new IOException("partial frame processed");
        }
    }

    // notifies background reader that peer disconnected (EOF)
    public void close() throws IOException {
        if (trace) System.err.println(getClass().getName() + ".close: call");

        close_called = true;

        // disconnect
        reader.closeit();
        // The socket is closed later by the reader thread, not by this method.
        reader = null;
    }

    //
    // UDP/IP differences
    //

    protected void fillbuf() throws IOException {
        // fillbuf will not work for datagram fragments, so do not try it
        throw new IOException(getClass().getName() + ".fillbuf: EOF");
    }

    /**
     * Output cannot spill into a second datagram, so a full buffer is an error.
     */
    protected void flushbuf(boolean last) throws IOException {
        throw new IOException(getClass().getName() + "output buffer overflow");
    }

    // Initializes the internal state.
    protected void init(InetAddress ip_addr, int port_number, boolean first_peer)
        throws IOException {
        // initialize fields
        outbuffer = new byte[DG_BUFSIZ];
        outindex = 0;
        peer_ip = ip_addr;
        peer_port = port_number;

        // create a socket to use for the life of this xdr object
        reader_lock = new Object();
        // An unbound socket takes an ephemeral local port. Replies from the peer return to that
        // port and are received only by the reader thread.
        peer_so_dg = new DatagramSocket();

        my_peer = first_peer;
        reader = new ReadThread(reader_lock, peer_so_dg);
        reader.start();
    }

    public boolean recv(long timeout) throws IOException {
        byte[] buf;
        // Blocks up to timeout milliseconds (0 means no limit) and rethrows any read error of the
        // reader thread.
        dgpkt pkt = reader.get_or_wait_pkt(timeout);

        // These are set before the timeout check, so after a timeout they still name the sender of
        // an earlier datagram.
        rx_ip = pkt.src_ip;
        rx_port = pkt.src_port;
        buf = pkt.data;

        if (trace) {
            if (buf == null) {
                System.err.println("recv: returning null data");
            } else {
                System.err.println("recv: returning " + buf.length + " bytes");
            }
        }

        if (buf == null) {
            if (trace) {
                System.err.println(getClass().getName() + ".recv: timed out ");
            }
            // On a timeout the previous inbuffer and inindex are left as they were.
            return false;
        }

        inbuffer = buf;
        // Decoding restarts at the first byte of the new datagram.
        inindex = 0;

        return true;
    }

    protected void reset_inrecord() throws IOException {
        inbuffer = null;
        inindex = 0;
    }

    // Resets the internal output buffer.
    public void reset_outrecord() {
        outindex = 0;
    }

    // Sends one UDP packet.
    public void send_record() throws IOException {
        // outindex is not reset here; the caller must call reset_outrecord before encoding the
        // next record.
        final int size = outindex;
        DatagramPacket pkt = new DatagramPacket(
                outbuffer, size, peer_ip, peer_port);
        peer_so_dg.send(pkt);

        if (trace) {
            System.err.print(getClass().getName() + ".flushbuf: wrote ");
            System.err.println(size + " bytes:");

            System.err.print("[ ");

            for (int i = 0; i < size; i++) {
                int val = outbuffer[i];

                if (val < 0) {
                    // Turns a signed byte into 0..255, so -1 prints as ff.
                    val += 0x100;
                }

                System.err.print(Integer.toString(val, 16) + " ");
            }

            System.err.println(" ]");
        }
    }
}

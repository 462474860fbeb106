package com.sun.jndi.internal.onc.rpc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * XDR encoding (RFC 4506) of the basic types, over a TCP/IP stream with
 * the record marking of RFC 5531: each record is sent as fragments, each
 * after a 4-byte header holding the last-fragment bit and the length.
 * Subclasses replace the transport (xdr_dg: UDP).
 */
public class xdr_basic {
    // size of an output fragment
    final static int BUFSIZ = 8192;
    // time allowed for a TCP connection to be set up
    final static int CONNECT_TIMEOUT = 5000;

    protected static boolean trace = false;

    // when set, a reply that is not consumed to its last byte is an error
    protected boolean hard_assert_full_frame = false;
    protected boolean close_called = false;

    protected byte[] outbuffer;
    protected int outindex;
    protected byte[] inbuffer;   // current input fragment (UDP: datagram)
    protected int inindex;

    // TCP stream
    private Socket so;
    private DataInputStream istream;
    private OutputStream ostream;
    private boolean last_fragment = true;

    protected xdr_basic() {
    }

    public xdr_basic(InetAddress inetaddr, int port) throws IOException {
        init(inetaddr, port, true);
    }

    protected void init(InetAddress ip_addr, int port_number, boolean first_peer)
        throws IOException {
        outbuffer = new byte[BUFSIZ];
        outindex = 0;
        so = new Socket();
        so.connect(new InetSocketAddress(ip_addr, port_number), CONNECT_TIMEOUT);
        istream = new DataInputStream(new BufferedInputStream(so.getInputStream()));
        ostream = so.getOutputStream();
    }

    //
    // transport: TCP record marking
    //

    public void assert_full_frame() throws IOException {
        if ((inindex != inbuffer.length || !last_fragment) && hard_assert_full_frame) {
            throw new IOException("partial frame processed");
        }
    }

    public void close() throws IOException {
        close_called = true;
        so.close();
    }

    // reads the next fragment of the current record
    protected void fillbuf() throws IOException {
        if (last_fragment) {
            throw new EOFException(getClass().getName() + ".fillbuf: end of record");
        }
        read_fragment();
    }

    private void read_fragment() throws IOException {
        int header = istream.readInt();
        last_fragment = (header & 0x80000000) != 0;
        inbuffer = new byte[header & 0x7fffffff];
        istream.readFully(inbuffer);
        inindex = 0;
        if (trace) System.err.println(getClass().getName() + ": fragment of " +
            inbuffer.length + " bytes" + (last_fragment ? " (last)" : ""));
    }

    // sends the buffered bytes as one fragment
    protected void flushbuf(boolean last) throws IOException {
        int header = outindex | (last ? 0x80000000 : 0);
        ostream.write(new byte[] {(byte) (header >>> 24), (byte) (header >>> 16),
            (byte) (header >>> 8), (byte) header});
        ostream.write(outbuffer, 0, outindex);
        ostream.flush();
        outindex = 0;
    }

    /**
     * Waits up to timeout milliseconds (0: no limit) for the first fragment
     * of the next record, after skipping what is left of the current one;
     * false if none came in time.
     */
    public boolean recv(long timeout) throws IOException {
        reset_inrecord();
        so.setSoTimeout((int) Math.min(timeout, Integer.MAX_VALUE));
        try {
            read_fragment();
        } catch (SocketTimeoutException e) {
            return false;
        }
        return true;
    }

    // skips what is left of the current record
    protected void reset_inrecord() throws IOException {
        while (!last_fragment) {
            read_fragment();
        }
        inbuffer = null;
        inindex = 0;
    }

    public void reset_outrecord() {
        outindex = 0;
    }

    public void send_record() throws IOException {
        flushbuf(true);
    }

    //
    // XDR basic types
    //

    private void put_byte(int b) throws IOException {
        if (outindex == outbuffer.length) {
            flushbuf(false);
        }
        outbuffer[outindex++] = (byte) b;
    }

    private int get_byte() throws IOException {
        while (inbuffer == null || inindex >= inbuffer.length) {
            fillbuf();
        }
        return inbuffer[inindex++] & 0xff;
    }

    public void xdr_encode_int(int value) throws IOException {
        put_byte(value >>> 24);
        put_byte(value >>> 16);
        put_byte(value >>> 8);
        put_byte(value);
    }

    public int xdr_decode_int() throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | get_byte();
        }
        return value;
    }

    public void xdr_encode_bool(boolean value) throws IOException {
        xdr_encode_int(value ? 1 : 0);
    }

    public boolean xdr_decode_bool() throws IOException {
        return xdr_decode_int() != 0;
    }

    // fixed-length opaque data, padded to a multiple of four bytes
    public void xdr_encode_opaque_fixed(byte[] data) throws IOException {
        for (int i = 0; i < data.length; i++) {
            put_byte(data[i]);
        }
        for (int i = data.length; (i & 3) != 0; i++) {
            put_byte(0);
        }
    }

    public byte[] xdr_decode_opaque_fixed(int length) throws IOException {
        byte[] data = new byte[length];
        int i = 0;
        while (i < length) {
            if (inbuffer == null || inindex >= inbuffer.length) {
                fillbuf();
                continue;
            }
            int n = Math.min(length - i, inbuffer.length - inindex);
            System.arraycopy(inbuffer, inindex, data, i, n);
            inindex += n;
            i += n;
        }
        for (int pad = length; (pad & 3) != 0; pad++) {
            get_byte();
        }
        return data;
    }

    // variable-length opaque data: a length, then the bytes
    public void xdr_encode_opaque(byte[] data) throws IOException {
        xdr_encode_int(data.length);
        xdr_encode_opaque_fixed(data);
    }

    public byte[] xdr_decode_opaque() throws IOException {
        int length = xdr_decode_int();
        if (length < 0) {
            throw new IOException("bad XDR opaque length " + length);
        }
        return xdr_decode_opaque_fixed(length);
    }

    public void xdr_encode_string(String s) throws IOException {
        xdr_encode_opaque(s.getBytes(StandardCharsets.UTF_8));
    }

    public String xdr_decode_string() throws IOException {
        return new String(xdr_decode_opaque(), StandardCharsets.UTF_8);
    }
}

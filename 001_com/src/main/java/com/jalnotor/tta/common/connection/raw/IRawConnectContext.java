package com.jalnotor.tta.common.connection.raw;

import java.net.InetAddress;

/**
 * Represents a sane exposure of the current <code>RawConnect</code> state.
 *
 */
public interface IRawConnectContext {

    /**
     * Returns the address of the machine the current connection is attached to.<br>
     *
     * @return the address of the machine the current connection is attached to.
     */
    public InetAddress getRemoteAddr();

    /**
     * Returns the address of the machine the current connection is created on.<br>
     *
     * @return the address of the machine the current connection is created on.
     */
    public InetAddress getLocalAddr();

    /**
     * Returns the port on the remote host which is the other end of this connection.<br>
     *
     * @return the port on the remote host which is the other end of this connection.
     */
    public int getRemotePort();

    /**
     * Returns the port number on the local host on which this connection is created.<br>
     *
     * @return the port number on the local host on which this connection is created.
     */
    public int getLocalPort();

    /**
     * Returns the time at which this connection was created, in milliseconds
     * since midnight Universal Time, January 1, 1970.<br>
     *
     * @return the time at which this connection was created, in milliseconds
     *         since midnight Universal Time, January 1, 1970.
     */
    public long getTimeCreated();

    /**
     * Returns the time at which the last write() was transmitted over this
     * connection, in milliseconds since midnight Universal Time, January 1, 1970.<br>
     *
     * @return the time at which the last write() was transmitted over this
     *         connection, in milliseconds since midnight Universal Time,
     *         January 1, 1970.
     */
    public long getTimeLastWrite();

    /**
     * Returns the time at which the last data was received for read() over this
     * connection, in milliseconds since midnight Universal Time, January 1, 1970.<br>
     *
     * @return the time at which the last data was received for read() over this
     *         connection, in milliseconds since midnight Universal Time,
     *         January 1, 1970.
     */
    public long getTimeLastRead();

    /**
     * Returns true if this connection is considered privileged.
     *
     * @return true if this connection is considered privileged, false otherwise.
     */
    public boolean isPrivileged();

    /**
     * Returns an exposure of the current <code>INegotiate</code> state.<br>
     *
     * @return an <code>INegotiateContext</code> exposure of the current <code>INegotiate</code> state,
     *         or null if no negotiation was performed.
     */
    public INegotiateContext getNegotiateContext();

}

package com.jalnotor.tta.common.connection.raw;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A RawConnect is a connection from the client to the server.<br>
 * It is close to Socket bahaviour.
 */
public class RawConnect
{
    /**
     * The maximun privilege port number
     */
    public static final int MAX_PRIVILEGE_PORT_NUMBER = 1023;


    //-----------------------------------------------------------------------
    // RawConnect implementation.
    //-----------------------------------------------------------------------
    /**
     * Socket of this connection.
     */
    protected Socket socket;

    /**
     * InputStream used to read data.
     */
    protected InputStream inputStream;

    /**
     * OutputStream used to write data.
     */
    protected OutputStream outputStream;

    /**
     * Created in every constructor except the no-arg one; subclasses using that one must assign it
     * before any read, write or getContext call.
     */
    protected ConnectContext connectContext;

    /**
     * Array of Bytes read from the connection at connect time.
     * These data have to be written on the InputStream used
     * to read data.
     */
    protected byte[] initBytes;



    //-----------------------------------------------------------------------
    /**
     *  Constructor without a socket; streams are not set up.
     */
    protected RawConnect() {}



    //-----------------------------------------------------------------------
    /**
     * Constructor for a RawConnect
     *
     * @param aSocket the <code>Socket</code> used by this connect to handles the connection.
     * @exception IOException If a networking error occured.
     */
    protected RawConnect( Socket aSocket )
        throws IOException {

        // A null initBytes selects a plain BufferedInputStream in setStreams.
        this( aSocket, null );
    }



    //-----------------------------------------------------------------------
    /**
     * Constructor for a RawConnect.
     *
     * @param aSocket the <code>Socket</code> used by this connect to handles the connection.
     * @param initBytes array of Bytes read from aSocket.
     * @exception IOException If a networking error occured.
     */
    protected RawConnect( Socket aSocket, byte[] initBytes )
        throws IOException {
        // The context is created before the streams so that creation time precedes any read or
        // write.
        connectContext = new ConnectContext();
        this.initBytes = initBytes;

        // If the socket's streams cannot be obtained the IOException propagates and no object is
        // built.
        setStreams( aSocket, initBytes );
    }



    //-----------------------------------------------------------------------
    /**
     * Constructor for a RawConnect.
     *
     * @param anInputStream <code>InputStream</code> used by this connect to read data.
     * @param anOutputStream <code>OutputStream</code> used by this connect to write data.
     * @param initBytes array of Bytes already read.
     * @exception IOException If a networking error occured.
     */
    private RawConnect( InputStream anInputStream, OutputStream anOutputStream, byte[] initBytes )
        throws IOException {
        connectContext = new ConnectContext();
        this.initBytes = initBytes;

        setStreams( anInputStream, anOutputStream, initBytes );
    }



    //-----------------------------------------------------------------------
    public byte[] getInitBytes() {
        return initBytes;
    }



    //-----------------------------------------------------------------------
    /**
     * Reads exactly <code>length</code> <em>bytes</em> of data
     * from this connection, and store it in <code>buffer[offset:offset+length]</code>.
     *
     * @see java.net.Socket
     * @param buffer - the buffer where read data are stored.
     * @param offset - the start offset of the data
     * @param length - the length of data to read
     * @exception IOException if a network error occured.
     */
    public void read( byte[] buffer, int offset, int length )
        throws IOException {

        // InputStream.read may return fewer bytes than asked, so loop until the full length
        // arrives; a length of zero reads nothing but still updates the read time.
        while ( length > 0 ) {
            int size = inputStream.read( buffer, offset, length );
            // A negative count means end of stream before the requested bytes arrived, which is
            // reported as EOFException rather than a short read.
            if ( size < 0 ) {
                throw new EOFException();
            }
            offset += size;
            length -= size;
        }
        connectContext.setTimeLastRead();
    }



    //-----------------------------------------------------------------------
    /**
     * Write <code>length</code> <em>bytes</em> of data
     * from <code>buffer[offset:offset+length]</code> to this connection.
     *
     * @see java.net.Socket
     * @param buffer - the buffer holding the data to write.
     * @param offset - the start offset of the data
     * @param length - the length of data to write
     * @exception IOException if a network error occured.
     */
     public void write( byte[] buffer, int offset, int length )
         throws IOException {

         // Output is buffered, so the bytes may not reach the socket until flush; the write time
         // records the call, not the transmission.
         outputStream.write( buffer, offset, length );
         connectContext.setTimeLastWrite();
     }



    //-----------------------------------------------------------------------
    /**
     * Write byte[] data into the connection.
     *
     * @param anAsadWriter - the class that will write bytes.
     * @exception IOException if a network error occured.
     */
     public void write( IRawMessageWriter anAsadWriter )
         throws IOException {

        anAsadWriter.write( outputStream );
        // Flushed at once so each message leaves as a unit instead of waiting in the buffer.
        outputStream.flush();
        connectContext.setTimeLastWrite();
     }



    //-----------------------------------------------------------------------
     /**
     * Forces any buffered output bytes to be written out.
     *
     * @see java.net.Socket
     * @exception IOException if a network error occured.
     */
    public void flush()
        throws IOException {

        outputStream.flush();
    }



    //-----------------------------------------------------------------------
    /**
     * Marks the current position in an input stream.
     *
     * @param aLimit to set.
     */
    public final void mark(int aLimit) {
        // Mark and reset work because the input stream is always a BufferedInputStream, which
        // supports them.
        inputStream.mark(aLimit);
    }



    //-----------------------------------------------------------------------
    /**
     * Repositions this stream to the postion at the time the mark method was last called on this input stream.
     * <i>inspired from InputStream</i>.
     *
     * @exception IOException if it was never called or if the buffered data has been exhausted.
     */
    public final void reset()
        throws IOException {
        inputStream.reset();
    }



    //-----------------------------------------------------------------------
    /**
     * Returns the InetAddress of the other side of this connection.
     *
     * @see java.net.Socket
     * @return the InetAddress of the other side of this connection.
     */
    public InetAddress getRemoteAddress() {
        return ( socket==null ) ? null : socket.getInetAddress();
    }



    //-----------------------------------------------------------------------
    /**
     * Returns the InetAddress of this connection.
     *
     * @return the InetAddress of this connection.
     */
    public InetAddress getLocalAddress() {
        return ( socket==null ) ? null : socket.getLocalAddress();
    }



    //-----------------------------------------------------------------------
    /**
     * Returns the Socket of this connection.
     *
     * @return the Socket of this connection.
     */
    public Socket getSocket() {
        return socket;
    }



    //-----------------------------------------------------------------------
    /**
     * Closes this RawConnect and releases any system resources associated with it.
     *
     * @see java.net.Socket
     * @exception IOException if a network error occured.
     */
     public void close()
         throws IOException {

         // Output is flushed first so buffered bytes are not lost, then input is closed; if the
         // flush throws, input is still closed and the output stream and socket are left open.
         try {
             if ( outputStream != null ){
                 outputStream.flush();
             }
         }
         finally {
             if ( inputStream != null) {
                 inputStream.close();
             }
         }
         if ( outputStream != null ){
             outputStream.close();
         }
         if ( socket != null) {
             socket.close();
         }
     }



    //-----------------------------------------------------------------------
    /**
     * Retrieves a sane exposure of the current connect state.
     * 
     * @return an <code>IRawConnectContext</code> object.
     */ 
    public final IRawConnectContext getContext() {
        return connectContext;
    }



    //-----------------------------------------------------------------------
    // Internal implementation support
    //-----------------------------------------------------------------------
    private void setStreams( InputStream anInputStream, OutputStream anOutputStream, byte[] initBytes ) 
        throws IOException {

        // Bytes already consumed from the socket before this object existed are pushed back into
        // the buffer so readers see them first.
        if ( initBytes == null ) {
            inputStream = new BufferedInputStream( anInputStream );
        }
        else {
            // initBytes must fit the default buffer size of BufferedInputStream, or the array copy
            // throws.
            inputStream = new InitalisedBufferedInputStream( anInputStream, initBytes );
        }

        // All writes go through this buffer; callers must flush or use write(IRawMessageWriter) to
        // send.
        outputStream = new BufferedOutputStream( anOutputStream );
    }
    

    /**
     * Sets the streams used to communicate over.
     *
     * @param aSocket - the used socket.
     * @param initBytes the array of Bytes read from aSocket.
     */
    protected void setStreams( Socket aSocket, byte[] initBytes ) throws IOException {

        // The socket is stored before the streams so the address and port getters reflect the new
        // connection even if wrapping fails.
        socket = aSocket;

        setStreams( aSocket.getInputStream(), aSocket.getOutputStream(), initBytes );
    }

    /**
     * InitalisedBufferedInputStream is a specialized BufferedInputStream
     * with buffer contents, just used to bypass <code>protected</code>
     * modifier in BufferedInputStream
     */
    protected static class InitalisedBufferedInputStream extends BufferedInputStream {

        InitalisedBufferedInputStream( InputStream anInputStream, byte[] initBufferBytes ) {
            super( anInputStream );

            // Setting count makes the copied bytes readable before anything is read from the
            // underlying stream; pos stays at 0.
            count = initBufferBytes.length;
            System.arraycopy( initBufferBytes, 0, buf, 0, count );
        }

    } // End of InitalisedBufferedInputStream



    /**
     * Accesses the input stream associated with this RawConnect.
     *
     * @return the input stream associated with this RawConnect.
     */
    public InputStream getInputStream(){
        return inputStream;
    }


    /**
     * Accesses the output stream associated with this RawConnect.
     *
     * @return the output stream associated with this RawConnect.
     */
    public OutputStream getOutputStream(){
        return outputStream;
    }


    /**
     * Inner class so that it always reads the enclosing connection's current socket, including one
     * replaced after a reconnection.
     */
    protected class ConnectContext
        implements IRawConnectContext {

        private long timeCreated;
        protected long timeLastWrite;
        protected long timeLastRead;

        protected INegotiateContext negotiateContext;


        //-------------------------------------------------------------------------
        protected ConnectContext() {

            timeCreated = System.currentTimeMillis();
            // Both last-activity times start at creation, so an idle connection reports its full
            // age rather than zero.
            timeLastRead = timeCreated;
            timeLastWrite = timeCreated;
        }



        //-------------------------------------------------------------------------
        public String toString() {

            StringBuilder sb=new StringBuilder();
            if ( socket == null ) {
                sb.append( "socket null, " );
            }
            sb.append( "remoteAddr=" );
            sb.append( getRemoteAddr() );
            sb.append( "remotePort=" );
            sb.append( getRemotePort() );
            sb.append( " | created=" );
            // Ages are printed in whole seconds, truncated; e.g. 2999 ms shows as 2s.
            sb.append( (System.currentTimeMillis() - timeCreated)/1000 );
            sb.append( "s ago | lastWrite=" );
            sb.append( (System.currentTimeMillis() - timeLastWrite)/1000 );
            sb.append( "s ago | lastRead=" );
            sb.append( (System.currentTimeMillis() - timeLastRead)/1000 );
            
            return sb.toString();
        }



        //-------------------------------------------------------------------------
        /**
         * Returns the address of the machine the current connection attaches to.<br>
         * 
         * @return the address of the machine the current connection attaches to.
         */
        public final InetAddress getRemoteAddr() {
            if ( socket == null ) {
                // Without a socket the connection is treated as local, and the local host is
                // reported.
                try {
                    return InetAddress.getLocalHost();
                }
                catch( UnknownHostException aUnknownHostException ) {
                    return null;
                }
            }

            return socket.getInetAddress();
        }



        //-------------------------------------------------------------------------
        /**
         * Returns the address of the machine the current connection is created on.<br>
         * 
         * @return the address of the machine the current connection is created on.
         */
        public final InetAddress getLocalAddr() {
            if ( socket == null ) {
                try {
                    return InetAddress.getLocalHost();
                }
                catch( UnknownHostException aUnknownHostException ) {
                    return null;
                }
            }

            return socket.getLocalAddress();
        }



        //-------------------------------------------------------------------------
        /**
         * Returns the port on the remote host which is the other end of this connection.<br>
         *
         * @return the port on the remote host which is the other end of this connection.
         */
        public final int getRemotePort() {
            if ( socket == null ) {
                // Zero stands for no socket; real connected ports are never zero.
                return 0;
            }

            return socket.getPort();
        }



        //-------------------------------------------------------------------------
        /**
         * Returns the port number on the local host on which this connection is created.<br>
         *
         * @return the port number on the local host on which this connection is created.
         */
        public final int getLocalPort() {
            if ( socket == null ) {
                return 0;
            }

            return socket.getLocalPort();
        }



        //-------------------------------------------------------------------------
        /**
         * Returns the time at which this connection was created, in milliseconds
         * since midnight Universal Time, January 1, 1970.<br>
         * 
         * @return the time at which this connection was created, in milliseconds
         *         since midnight Universal Time, January 1, 1970.
         */
        public final long getTimeCreated() {
            return timeCreated;
        }



        //-------------------------------------------------------------------------
        /**
         * Returns the time at which the last write() was transmitted over this 
         * connection, in milliseconds since midnight Universal Time, January 1, 1970.<br>
         * 
         * @return the time at which the last write() was transmitted over this 
         *         connection, in milliseconds since midnight Universal Time,
         *         January 1, 1970.
         */
        public final long getTimeLastWrite() {
            return timeLastWrite;
        }



        //-------------------------------------------------------------------------
        /**
         * Returns the time at which the last data was received for read() over this 
         * connection, in milliseconds since midnight Universal Time, January 1, 1970.<br>
         * 
         * @return the time at which the last data was received for read() over this 
         *         connection, in milliseconds since midnight Universal Time,
         *         January 1, 1970.
         */
        public final long getTimeLastRead() {
            return timeLastRead;
        }



        //-------------------------------------------------------------------------
        /**
         * Returns an exposure of the current <code>INegotiate</code> state.<br>
         *
         * @return an <code>INegotiateContext</code> exposure of the current <code>INegotiate</code> state.
         */
        public INegotiateContext getNegotiateContext() {
            return negotiateContext;
        }



        //-------------------------------------------------------------------------
        public boolean isPrivileged() {
            try{
                // Privileged here means the peer uses a port of 1023 or less and is this same
                // host.
                return ( getRemotePort() <= MAX_PRIVILEGE_PORT_NUMBER )
                        && InetAddress.getLocalHost().equals( getRemoteAddr() );
            }
            catch( UnknownHostException aUnknownHostException ) {
                return false;
            }
        }



        //-------------------------------------------------------------------------
        protected final void setTimeLastWrite() {
            timeLastWrite = System.currentTimeMillis();
        }



        //-------------------------------------------------------------------------
        protected final void setTimeLastRead() {
            timeLastRead = System.currentTimeMillis();
        }



        //-------------------------------------------------------------------------
        protected void setNegotiateContext( INegotiateContext aNegotiateContext ) {
            this.negotiateContext = aNegotiateContext;
        }

    }

}

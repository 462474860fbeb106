package com.jalnotor.tta.common.connection.raw;

import com.jalnotor.tta.common.config.BasicServerPolicy;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

/**
 * A RawServerSSLSocketConnect is a SSL connection from the client to
 * the server.<br>
 *
 * This class converts the traditional underlying socket to an SSL
 * socket, and then runs the negotiation over it.
 */
public class RawServerSSLSocketConnect
    extends RawServerConnect {

    /*
     * Default negotiation timeout; a non-positive value means no timeout.
     */
    private static int DEFAULT_TIMEOUT = -1;


    //-----------------------------------------------------------------------
    public RawServerSSLSocketConnect( Socket aSocket, INegotiate aNegotiate )
        throws IOException {

        this( aSocket, aNegotiate, DEFAULT_TIMEOUT );
    }

    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------
    public RawServerSSLSocketConnect( Socket aSocket, INegotiate aNegotiate, int aTimeout )
        throws IOException {

        super( aNegotiate, aTimeout );

        SSLSocket sslSocket = null;

        try {
            com.jalnotor.tta.common.config.IBasicServerPolicy basicServerPolicy = BasicServerPolicy.getBasicServerPolicy();
            // The peer's host name and port are passed to the SSL factory, which wraps the
            // existing socket.
            String hostname = aSocket.getInetAddress().getHostName();
            int port = aSocket.getPort();
            sslSocket = basicServerPolicy.getPeerSSLClientSocket( aSocket, hostname, port, true );

            if ( sslSocket == null ) {
                // Weren't able to get SSL Socket
                throw new IOException( "Failed to get Peer SSLSocket." );
            }

            // Do SSL Handshake here.
            sslSocket.startHandshake();
            // Instance will not be created if SSL handshake fails.

            // Socket is SSL socket at this point.
            super.setStreams( sslSocket, null );

            // now negotiate with client
            super.doNegotiate();

            // The constructor blocks until negotiation finishes, so a returned object is always
            // READY.
            waitForConnectionReady( state );
        }
        catch( GeneralSecurityException e ) {
            // SSL hand shake or SSL trust fails
            throw new IOException( e.toString() );
        }
    }



    //-----------------------------------------------------------------------
    // Internal implementation support
    //-----------------------------------------------------------------------
    @Override
    protected void waitForConnectionReady( final int requestedState )
        throws IOException {

        synchronized( readyLock ) {
            // Loops on wakeups until READY; PREINIT and CLOSED end the wait with an exception.
            while( state != READY ) {
                switch( state ) {
                    case PREINIT: {
                        // The connection was not completely
                        // established yet with this method
                        throw new IOException( "Connection not negotiated." );
                    }
                    case INIT: {
                        try {
                            readyLock.wait();
                        }
                        catch( InterruptedException e ) {
                            // ... except if the OS canceled the wait.
                            throw new InterruptedIOException();
                        }
                        break;
                    }
                    case CLOSED: {
                        throw new EOFException();
                    }
                    default: {
                        // keep looping until the state changes
                    }
                }
            }

            return;
        }
    }

}

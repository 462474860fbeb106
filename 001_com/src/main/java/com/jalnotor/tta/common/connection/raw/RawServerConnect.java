package com.jalnotor.tta.common.connection.raw;

import com.jalnotor.cid.common.Alarm;
import com.jalnotor.tta.common.GeneralLogPolicy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * A RawServerConnect is a connection from a client to the server.
 * The actual negotiate is delegated to another object.
 */
public abstract class RawServerConnect
    extends RawConnect {

    protected static final String CLOSE_STR = "Connection closed";
    protected static final String NEGOTIATE_ERROR_STR = "Negotiation failed";
    protected static final String STATE_ERROR_STR = "Unknown internal state. CAN'T APPEND :-)";

    /**
     * Lifecycle: PREINIT until streams exist, INIT while negotiating, READY for use, CLOSED for
     * good.
     */
    protected static final int PREINIT = 0;
    protected static final int  INIT = 1;
    protected static final int READY  = 2;
    protected static final int CLOSED = 3;

    protected int state;
    protected final Object readyLock;

    protected INegotiate negotiate;
    protected int negotiateTimeout;


    //-----------------------------------------------------------------------
    public RawServerConnect( INegotiate aNegotiate, int aNegotiateTimeout ) {

        // The no-socket superclass constructor builds no streams; subclasses must call setStreams
        // before use.
        super();

        state = PREINIT;
        readyLock = new Object();

        // Replaces the base context so negotiation results are awaited before they are returned.
        connectContext = new MyConnectContext();

        negotiate = aNegotiate;
        negotiateTimeout = aNegotiateTimeout;
    }



    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    @Override
    public void close()
        throws IOException {

        // State changes to CLOSED before the socket closes, so woken waiters see CLOSED rather
        // than a read error.
        notifyConnection( CLOSED );
        super.close();
    }



    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    protected abstract void waitForConnectionReady( int requestedState )
        throws IOException;



    //-----------------------------------------------------------------------
    /**
     * Start the negotiation thread.
     */
    protected void doNegotiate(){

        if ( negotiate == null ) {
            state = READY;
            return;
        }

        // INIT makes callers wait until the negotiation thread reports READY or closes the
        // connection.
        state = INIT;

        Thread t = new Thread ( 
                                new Runnable() {         
                                    //-----------------------
                                    public void run(){
                                        Alarm alarm = null;
                                        try {
                                            if ( negotiateTimeout > 0 ) {
                                                // The alarm bounds the whole negotiation, while the
                                                // socket timeout bounds each blocking read.
                                                alarm = Alarm.setAlarm( negotiateTimeout );
                                                socket.setSoTimeout( negotiateTimeout );
                                            }
                                            negotiateConnection();
                                            // Reads block without a timeout once negotiation
                                            // succeeds.
                                            socket.setSoTimeout( 0 );
                                            notifyConnection( READY );
                                        }
                                        catch( IOException e ){
                                            try{
                                                // connection is dead. drop it.
                                                // it will be likely to trigger an exception in
                                                // waitForConnectionReady().
                                                close();
                                            }
                                            catch( IOException ee ){}
                                        }
                                        catch( Exception e ) {
                                            GeneralLogPolicy.POLICY.negotiateException( e );
                                            try{
                                                // connection is dead. drop it.
                                                // it will be likely to trigger an exception in
                                                // waitForConnectionReady().
                                                close();
                                            }
                                            catch( IOException ee ){}
                                        }
                                        finally {
                                            if ( alarm != null ) {
                                                alarm.cancel();
                                            }
                                        }
                                    }
                                },
                                "Asad Negotiator to "+socket.getRemoteSocketAddress()
                                );

        int priority = Thread.currentThread().getPriority();
        // Negotiation runs two priority levels above the caller when possible, otherwise at the
        // caller's level.
        if ( priority + 2 <= Thread.MAX_PRIORITY ) {
            t.setPriority( priority + 2 );
        }
        else {
            t.setPriority( priority );
        }

        t.start();
    }



    //-----------------------------------------------------------------------
    /**
     * The actual negotiation call of the connection.<br>
     * @throws IOException 
     */
    protected void negotiateConnection() throws IOException{

        negotiate.negotiate( inputStream, outputStream, socket );
        try{
            // The context is taken only after negotiate returns, as INegotiate requires.
            connectContext.setNegotiateContext( negotiate.getContext() );
        }
        catch( IllegalAccessException e ){
            // AD Hoc way of reporting the exception
            throw new IOException( "Error with negotiateContext : " + e );
        }
    }



    //-----------------------------------------------------------------------
    protected void notifyConnection( int aState ){
        synchronized( readyLock ){
            // CLOSED is terminal; no later notification can revive the connection.
            if ( state != CLOSED ) {
                state = aState;
            }
            // All waiters wake on every change, since each rechecks the state itself.
            readyLock.notifyAll();
        }
    }

    //-----------------------------------------------------------------------
    /**
     * Create and connect to the server.
     * @param host <code>String</code> the server host to connect to
     * @param port <code>int</code> the port to connect to
     * @param localAddr <code>InetAddress</code>
     * @param localPort <code>int</code> the local port to bind to
     * @param connectionURL <code>URL</code>
     * @param conType <code>int</code>
     * @return a <code>Socket</code> object, or null if none was created for this connection type.
     */
    protected Socket socketFactory( String host, int port, InetAddress localAddr,
                                    int localPort, URL connectionURL, int conType ) throws IOException {
        Socket socket = null;
        InetAddress addrs[] = null;

	addrs = InetAddress.getAllByName( host );

        for ( int i = 0 ; socket == null && i < addrs.length ; i++ ){
            InetAddress peerAddr = addrs[ i ];
            try {
		// Only type 1 creates a socket; other types leave it null and return null.
		switch (conType) {
		case 1:
		    // only this connection type opens a plain socket
		    socket = new Socket( peerAddr, port, localAddr, localPort );
		    break;
		default:
		    break;
		}
            }
            catch( IOException channelException ){
                // An error on any address but the last is ignored and the next is tried; on the
                // last it is rethrown.
                if ( i == (addrs.length - 1) ){
                    // unable to create any connection to the server
                    throw channelException;
                }
                // Do nothing
            }
        }

        return socket;
    }



    //-----------------------------------------------------------------------
    protected class MyConnectContext
        extends ConnectContext {

        //-------------------------------------------------------------------
        MyConnectContext(){
            super();
        }



        //-------------------------------------------------------------------
        /**
         * Returns an exposure of the current <code>INegotiate</code> state.<br>
         *
         * @return an <code>INegotiateContext</code> exposure of the current iNegotiate state, or null if no negotation is performed.
         */
        @Override
        public INegotiateContext getNegotiateContext() {
            // Without negotiation there is no context to wait for.
            if ( negotiate == null ){
                return null;
            }
            
            try{
                if ( state != READY ) {
                    // Blocks until negotiation completes; any failure yields null rather than an
                    // exception.
                    waitForConnectionReady( state );
                }
            }
            catch( IOException e ){
                return null;
            }
            
            return negotiateContext;
        }



        //-------------------------------------------------------------------
        /**
         * Returns true if the local port is a privileged port and the
         * remote address is the local host.
         *
         * @return true if this connection is considered privileged, false otherwise.
         */
        @Override
        public boolean isPrivileged(){
            try{
                // Unlike the base class, this checks the local port, since this side opened the
                // connection.
                return ( getLocalPort() <= MAX_PRIVILEGE_PORT_NUMBER )
                        && InetAddress.getLocalHost().equals( getRemoteAddr() );
            }
            catch( UnknownHostException aUnknownHostException ) {
                return false;
            }
        }


    };

}

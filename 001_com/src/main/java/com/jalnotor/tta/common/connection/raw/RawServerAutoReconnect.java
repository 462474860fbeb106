package com.jalnotor.tta.common.connection.raw;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;

/**
 * A RawServerAutoReconnect is a connection to the server. It reconnects automatically
 * when the socket is closed.<br>
 * The actual communication is delegated to another object.
 */
public class RawServerAutoReconnect
    extends RawServerConnect {

    /**
     * Messages carried by the exceptions raised from waitForConnectionReady.
     */
    private static final String LOST_STR = "Connection lost";
    private static final String REESTABLISHED_STR = "Connection re-established";
    private static final String NULL_POLICY_STR = "Reconnection policy is null";
    private static final String BAD_PORT_NUMBER_STR = "Invalid port number";

    /**
     * Extra states beyond those of RawServerConnect; NOT_READY means a rebuild is in progress,
     * LOST means it is awaited on the next use.
     */
    protected static final int NOT_READY = 100;
    protected static final int LOST = 101;

    /**
     * Negotiation timeout passed to the superclass; a non-positive value means no timeout.
     */
    private static final int DEFAULT_TIMEOUT = -1;

    private int peerPort;
    private String peerHostName;
    private InetAddress peerAddrList[];
    private int serialId;
    private URL connectionURL;

    private final Object reconnectionLock;
    private IReconnectionPolicy policy;

    private int localPort;
    private int conType;


    //-----------------------------------------------------------------------
    /**
     * Constructor for a RawServerAutoReconnect with defaut negotiation timeout.
     * Creates a new RawServerAutoReconnect.
     *
     * @param aPeerPort the server port number.
     * @param aPeerHostName the server host name to connect to.
     * @param aPolicy reconnect policiy.
     * @exception IOException if an I/O error occur when creating the socket.
     * @exception java.lang.IllegalArgumentException if a port number is invalid
     */
    public RawServerAutoReconnect( int aPeerPort, String aPeerHostName, IReconnectionPolicy aPolicy )
        throws IOException {

        this( aPeerPort, aPeerHostName, aPolicy, (INegotiate)null );
    }



    //-----------------------------------------------------------------------
    /**
     * Constructor for a RawServerAutoReconnect with defaut negotiation timeout.
     * Creates a new RawServerAutoReconnect.
     * 
     * @param aPeerPort <code>int</code> the server port number. 
     * @param aPeerHostName <code>String</code> the server host name to connect to.
     * @param aPolicy an <code>IReconnectionPolicy</code>. 
     * @param aConType 
     * @param aConnectionURL 
     * @exception <code>IOException</code> an error occurs when creating the socket.
     * @exception <code>java.lang.IllegalArgumentException</code> if a port number is invalid
     */
    public RawServerAutoReconnect( int aPeerPort, String aPeerHostName, IReconnectionPolicy aPolicy, int aConType, URL aConnectionURL )
        throws IOException {

        this( aPeerPort, aPeerHostName, 0, aPolicy, null, aConType, aConnectionURL );
    }
  


    //-----------------------------------------------------------------------
    /**
     * Creates a new RawServerAutoReconnect with negotiation timeout.
     *
     * @param aPeerPort the server port number.
     * @param aPeerHostName the server host name to connect to.
     * @param aPolicy reconnect policiy.
     * @param aNegotiate the Negotiate call-back class.
     * @exception IOException if an I/O error occur when creating the socket.
     * @exception java.lang.IllegalArgumentException if a port number is invalid.
     */
    public RawServerAutoReconnect( int aPeerPort, String aPeerHostName, IReconnectionPolicy aPolicy, INegotiate aNegotiate ) 
        throws IOException {

        this( aPeerPort, aPeerHostName, 0, aPolicy, aNegotiate, 1, null );
    }



    //-----------------------------------------------------------------------
    /**
     * Creates a new RawServerAutoReconnect with negotiation timeout.
     *
     * @param aPeerPort the server port number.
     * @param aPeerHostName the server host name to connect to.
     * @param aPolicy reconnect policiy.
     * @param aNegotiate the Negotiate call-back class.
     * @param aConType 
     * @param aConnectionURL
     * @exception IOException if an I/O error occur when creating the socket.
     * @exception java.lang.IllegalArgumentException if a port number is invalid.
     */
    public RawServerAutoReconnect( int aPeerPort, String aPeerHostName, IReconnectionPolicy aPolicy,
                                   INegotiate aNegotiate, int aConType, URL aConnectionURL ) throws IOException {

        this( aPeerPort, aPeerHostName, 0, aPolicy, aNegotiate, aConType, aConnectionURL );
    }



    //-----------------------------------------------------------------------
    /**
     * Creates a new RawServerAutoReconnect with negotiation timeout.
     *
     * @param aPeerPort the server port number.
     * @param aPeerHostName the server host name to connect to.
     * @param aLocalPort local port.
     * @param aPolicy reconnect policiy.
     * @exception IOException if an I/O error occur when creating the socket.
     * @exception java.lang.IllegalArgumentException if a port number is invalid
     */
    public RawServerAutoReconnect( int aPeerPort, String aPeerHostName, int aLocalPort, IReconnectionPolicy aPolicy )
        throws IOException {

        this( aPeerPort, aPeerHostName, aLocalPort, aPolicy, null );
    }



    //-----------------------------------------------------------------------
    /**
     * Creates a new RawServerAutoReconnect with negotiation timeout.
     *
     * @param aPeerPort the server port number.
     * @param aPeerHostName the server host name to connect to.
     * @param aLocalPort local port.
     * @param aPolicy reconnect policy.
     * @param aConType 
     * @param aConnectionURL
     * @exception IOException if an I/O error occur when creating the socket.
     * @exception java.lang.IllegalArgumentException if a port number is invalid
     */
    public RawServerAutoReconnect( int aPeerPort, String aPeerHostName, int aLocalPort,
                                   IReconnectionPolicy aPolicy, int aConType, URL aConnectionURL )
        throws IOException {

        this( aPeerPort, aPeerHostName, aLocalPort, aPolicy, null, aConType, aConnectionURL );
    }



    //-----------------------------------------------------------------------
    /**
     * Creates a new RawServerAutoReconnect.
     *
     * @param aPeerPort the server port number.
     * @param aPeerHostName the server host name to connect to.
     * @param aLocalPort local port.
     * @param aPolicy reconnect policiy.
     * @param aNegotiate the Negotiate call-back class.
     * @exception IOException if an I/O error occur when creating the socket.
     * @exception java.lang.IllegalArgumentException if a port number is invalid.
     */
    public RawServerAutoReconnect( int aPeerPort, String aPeerHostName, int aLocalPort,
                                   IReconnectionPolicy aPolicy,
                                   INegotiate aNegotiate )
        throws IOException {

        this( aPeerPort, aPeerHostName, aLocalPort, aPolicy, aNegotiate, 1, null );
    }



    //-----------------------------------------------------------------------
    /**
     * Creates a new RawServerAutoReconnect.
     *
     * @param aPeerPort the server port number.
     * @param aPeerHostName the server host name to connect to.
     * @param aLocalPort local port.
     * @param aPolicy reconnect policiy. 
     * @param aNegotiate the Negotiate call-back class.
     * @param aConType 
     * @param aConnectionURL
     * @exception IOException if an I/O error occur when creating the socket.
     * @exception java.lang.IllegalArgumentException if a port number is invalid.
     */
    public RawServerAutoReconnect( int aPeerPort, String aPeerHostName, int aLocalPort,
                                   IReconnectionPolicy aPolicy,
                                   INegotiate aNegotiate, int aConType, URL aConnectionURL )
        throws IOException {

        // The superclass timeout is disabled; this class applies the policy's negotiate timeout in
        // negotiateConnection instead.
        super( aNegotiate, DEFAULT_TIMEOUT );

        peerPort = aPeerPort;
        // Zero and negative peer ports are rejected; a local port of zero is allowed and selects
        // the socket factory path.
        if ( peerPort <= 0 ) {
            throw new IllegalArgumentException( BAD_PORT_NUMBER_STR + " : peerPort=" + aPeerPort );
        }

        localPort = aLocalPort;
        if ( localPort < 0 ) {
            throw new IllegalArgumentException( BAD_PORT_NUMBER_STR + " : localPort=" + aLocalPort );
        }

        policy = aPolicy; 
        if ( policy == null ) {
            throw new NullPointerException( NULL_POLICY_STR );
        }

        // Initialize expressively
        serialId = 0;
        reconnectionLock = new Object();

        conType = aConType;
        if ( ( aConType < 0 ) || ( aConType > 3 ) ) {
            conType = 1;
        }
        
        // All addresses are resolved once here and reused by every reconnection, so later DNS
        // changes are not seen.
        peerAddrList = InetAddress.getAllByName( aPeerHostName );
        peerHostName = aPeerHostName;
        connectionURL = aConnectionURL;
        // Establish a connection
        try {
            // The original cause is folded into the message, since the wrapped IOException carries
            // no cause.
            buildConnection();
        }
        catch ( IOException e ) {
            throw new IOException( "Failed to connect to " + aPeerHostName + ":" + aPeerPort + " <" + e + ">");
        }

        // Without a negotiate object this sets READY at once; otherwise negotiation runs on
        // another thread and early callers wait.
        doNegotiate();      
    }



    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    // RawServerConnect abstract implementation
    public void read( byte[] buffer, int offset, int length )
        throws IOException {

        // A call made while not READY waits, or throws a lost or reestablished exception, instead
        // of using a stale stream.
        if ( state != RawServerConnect.READY ) {
            waitForConnectionReady( state );
        }

        try{
            super.read( buffer, offset, length );
        }
        catch( IOException e ){
            // A failed read never completes normally: waitForConnectionReady either rebuilds the
            // connection and throws a connection exception, or throws. The caller must retry the
            // read itself.
            waitForConnectionReady( state );
        }
    }



    //-----------------------------------------------------------------------
    public void write( byte[] buffer, int offset, int length )
        throws IOException {

        if ( state != RawServerConnect.READY ) {
            waitForConnectionReady( state );
        }
        try{
            super.write( buffer, offset, length );
        }
        catch( IOException e ){
            waitForConnectionReady( state );
        }
    }



    //-----------------------------------------------------------------------
    final public void flush()
        throws IOException {

        if ( state != RawServerConnect.READY ) {
            waitForConnectionReady( state );
        }
        try{
            super.flush();
        }
        catch( IOException e ){
            waitForConnectionReady( state );
        }
    }



    //-----------------------------------------------------------------------
    protected void negotiateConnection()
        throws IOException {

        int timeoutOrig;
        try{
            // The previous timeout is saved so negotiation can use the policy timeout and then
            // restore normal blocking behaviour.
            timeoutOrig = socket.getSoTimeout();
            socket.setSoTimeout( policy.getNegotiateTimeout() );
        }
        catch( SocketException e ){
            throw new IOException( NEGOTIATE_ERROR_STR + " : " + e );
        }

        // If negotiation throws, the policy timeout stays set on the socket.
        super.negotiateConnection();

        // restore original timeout setting
        try{
            socket.setSoTimeout( timeoutOrig );
        }
        catch( SocketException e ){
            throw new IOException( NEGOTIATE_ERROR_STR + " : " + e );
        }
    }



    //-----------------------------------------------------------------------
    // internal implementation
    //-----------------------------------------------------------------------
    protected void waitForConnectionReady( int requestedState )
        throws IOException {

        boolean zInitializing = false;
        boolean zConnectionIsBroken = false;

        // State is inspected and changed only under readyLock so that one thread decides to
        // rebuild and others wait.
        synchronized( readyLock ){
            switch( state ){
                // Falls through to NOT_READY on purpose: during initial negotiation the caller
                // waits just as during a rebuild.
                case INIT:
                {
                    zInitializing = true;
                    // no break needed
                }
                case NOT_READY:{
                    // It is normal to wait if the reconnection thread is working ...
                    try{
                        synchronized( reconnectionLock ){
                            // Wakes a reconnection thread sleeping in rebuildConnection so it
                            // retries at once instead of finishing its delay.
                            reconnectionLock.notify();
                        }
                    
                        readyLock.wait();
                    }
                    catch( InterruptedException e ){
                        // ... except if the OS canceled the wait.
                        throw new InterruptedIOException();
                    }
                    break;
                }
                case READY:{
                    // Only a caller that saw READY before failing reports a real fault; the policy
                    // then chooses to rebuild now or defer to the next call.
                    if ( requestedState == READY ){
                        // Connection was fine, so OS reported a real failure, 
                        // let's see what the recovery policy says ...
                        zConnectionIsBroken = policy.getImmediateAttempt();
                        if( zConnectionIsBroken ){
                            state = NOT_READY;
                        }
                        else{
                            state = LOST;
                        }
                    }
                    else{
                        if ( requestedState == INIT ){
                            // Connection ready. Good!
                            return;
                        }
                    }
                    break;
                }
                case CLOSED:{
                    // if asked to close the connection or 
                    // an error has occured attempting to reestablish
                    // the connection, all threads using this connection
                    // are notified.
                    throw new EOFException( CLOSE_STR );
                }
                case LOST:{
                    // Connection was broken, and policy wants to reestablish it.
                    zConnectionIsBroken = true;
                    // Moving to NOT_READY before the rebuild makes later callers wait instead of
                    // starting a second rebuild.
                    state = NOT_READY;
                    break;
                }
                default:{
                    break;
                }
            }
        } // end synchronized ( readyLock )

        // The rebuild runs outside readyLock so waiting threads are not blocked while connecting.
        if ( zConnectionIsBroken ){
            // we create new connection immediately instead of waiting
            rebuildConnection();
        }

        switch( state ){
            case READY:{
                if ( zInitializing ){
                    return;
                }
                else{
                    // A successful rebuild still throws, so callers know data in flight may be
                    // lost; the serial id tells which connection is now live.
                    ConnectionException e = new ConnectionReestablishedException( REESTABLISHED_STR );
                    e.setSerialId( serialId );
                    throw e;
                }
            }
            case LOST:
            case NOT_READY:{
                ConnectionException e = new ConnectionLostException( LOST_STR );
                e.setSerialId( serialId );
                throw e;
            }
            case CLOSED: {
                throw new EOFException( CLOSE_STR );
            }
            case INIT:
            default:{
                return;
            }
        }
    }



    //-----------------------------------------------------------------------
    private void rebuildConnection()
        throws InterruptedIOException {

        // The old socket is closed first; errors are ignored because it is already broken.
        try{ // Drop the old connection descriptor
            super.close();
        }
        catch( IOException e ){}

        // Wait the requested time
        int delay = policy.getNextDelay();
        // A negative delay from the policy means give up: the connection becomes CLOSED
        // permanently.
        if ( delay < 0 ){
            notifyConnection( CLOSED );
            return;
        }
            
        synchronized( reconnectionLock ){  // interruptible wait
        
            try{
                // Waits up to the delay, but waitForConnectionReady may notify to cut it short.
                reconnectionLock.wait( delay );
            }
            catch( InterruptedException e ){
                throw new InterruptedIOException();
            }
        }

        // close() may have run during the wait; CLOSED is never overwritten by notifyConnection.
        if ( state == CLOSED ){
            // The connection has been closed during the sleep => do nothing.
            notifyConnection( CLOSED );
            return;
        }

        // Try to rebuild the connection descriptor.
        try{
            buildConnection();
            if ( negotiate != null ) {
                negotiateConnection();
            }
            
            // The serial id counts successful reconnections, and the policy delay is reset only
            // after success.
            serialId++;
            policy.initializeDelay();

            // A close racing with the rebuild wins; the fresh socket is dropped instead of left
            // open.
            if ( state == CLOSED ){
                // The connection has been closed quickly after establishmment
                //  => do nothing
                try{
                    // Drop the connection once it is out of reach.
                    super.close(); 
                }
                catch( IOException e1 ){}
                notifyConnection( CLOSED );
            }
            else{
                notifyConnection( READY );
            }
        }
        catch( IOException e ){
            // Connection paused until next try
            notifyConnection( LOST ); 
        }
    }



    //-----------------------------------------------------------------------
    private void buildConnection()
        throws IOException {

    	Socket testSocket = null;

        int i;
        // Addresses are tried in order and the first that connects wins; if all fail i equals the
        // length.
        for ( i = 0 ; i < peerAddrList.length ; i++ ){
            try{
                // Tries each available address in turn.
                if ( localPort != 0 ) {
                	if ( conType != 1 ) {
                	}
                	// With a nonzero local port this socket takes any free port, leaving the
                	// requested one to the local-host bound socket below, which supersedes it.
                	testSocket = new Socket( peerAddrList[i], peerPort, null, 0 );
                } 
                else {
                		// With local port 0 the factory may return null for connection types other
                		// than 1, which fails at setTcpNoDelay below.
                		testSocket = socketFactory( peerHostName, peerPort, null, localPort , connectionURL, conType );
                }
                
                if ( localPort != 0 ) {
                	// Tries the requested local port and then each lower one down to 1; on success
                	// the first socket is closed and replaced.
                	Socket testSocket2= createSocketBoundOnLocalPort( peerAddrList[i],  peerPort, localPort );
                	if ( testSocket2 != null ) {
                		//if we have 2 sockets connected then close the first one and use the 2nd
                		testSocket.close();
                		testSocket = testSocket2;
                	}
                	
                }                    
                break;
            }
            catch( IOException channelException ){
                // Do nothing
            }
        }

        if ( i == peerAddrList.length ){
            // unable to create any connection to the server
            throw new IOException();
        }

        try{
            // Nagle's algorithm is disabled so small protocol messages go out at once; failure to
            // set it is not fatal.
            testSocket.setTcpNoDelay( true );
        }
        catch( SocketException se ){
            //If we are unable to set the tcp socket option just ignore.
        }
        // Streams are rebuilt on the new socket with no preloaded bytes.
        setStreams( testSocket, null );
    }

    /**
     * Try to build a socket from the local port we specify, if the local port is in use, we just go to lower one by one
     * until we get one that's available.
     * @param peerAddr
     * @param aPeerPort
     * @param aLocalPort
     * @return Socket
     * @throws IOException
     */
    private Socket createSocketBoundOnLocalPort( InetAddress peerAddr, int aPeerPort, int aLocalPort ) throws IOException {
    	int portAttempt = aLocalPort;
    	// Scans downward, e.g. from 1023 to 1022 to 1021, one connection attempt each, stopping at
    	// port 1.
    	while ( portAttempt > 0 ) {
    		try{
        		return new Socket( peerAddr, aPeerPort, InetAddress.getLocalHost(), portAttempt );   			
    		}
    		catch( IOException e ){
    			portAttempt--;
    		}    		
    	}
    	//If we failed to get a socket on any of the local ports then return null
    	return null;
    }
    
}

package com.jalnotor.tta.server.server;

import com.jalnotor.cid.common.IntHashtable;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.connection.mupp.MuppInputStream;
import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.server.asad.AsadCalcTask;
import com.jalnotor.tta.server.server.asad.AsadEnvelopeConnect;
import com.jalnotor.tta.server.server.http.HttpCalcTask;
import com.jalnotor.tta.server.server.http.HttpEnvelopeConnect;
import com.jalnotor.tta.server.server.josi.JosiCalcTask;
import com.jalnotor.tta.server.server.josi.JosiEnvelopeConnect;
import com.jalnotor.tta.server.server.mupp.MuppCalcTask;
import com.jalnotor.tta.server.server.mupp.MuppEnvelopeConnect;
import com.jalnotor.tta.server.server.soap.SOAPCalcTask;
import com.jalnotor.tta.server.server.soap.SOAPEnvelopeConnect;
import com.jalnotor.tta.server.server.xml.XMLCalcTask;
import com.jalnotor.tta.server.server.xml.XMLEnvelopeConnect;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

/**
 * Initialises a connection to the client and delivers a correct
 * <code>IEnvelopeConnect</code> according to the protocol used by the client
 * which is determined from the initial connection request message.
 */
public class ConnectFactory {
  private static final String ASAD_PROTOCOL = "ASAD";

  /**
   * Lifecycle of the factory: NEED_INITIALISATION until the first getter call, then DONE or
   * EXCEPTION, never reset.
   */
  private static final int NEED_INITIALISATION = 1;
  private static final int DONE = 2;
  private static final int EXCEPTION = 3;
  /**
   * These bytes match a TLS record header: content type handshake, then versions 3.1 to 3.3 (TLS
   * 1.0 to 1.2).
   */
  private static final byte TLS_CONTENT_TYPE_HANDSHAKE = 0x16;
  private static final byte TLS_VERSION_MAJOR = 0x03;
  private static final byte TLS_VERSION_MINOR_TLS1 = 0x01;
  private static final byte TLS_VERSION_MINOR_TLS1_1 = 0x02;
  private static final byte TLS_VERSION_MINOR_TLS1_2 = 0x03;
  private RawClientConnect raw;
  private Socket socket;
  private CalcTask calcTask;

  /** The instantiated connection that has been created for a client
   * connection.
   */
  private IEnvelopeConnect connect;

  /** Status of the creation process */
  private int status;

  /**
   * Replication manager that handles the replication of client request
   * and message repository to the replication nodes.
   */
  private IReplicationManager manager;

  /** Context store handed to MUPP calc tasks, created on the first MUPP
    * connection.
    */
  private IntHashtable muppContextTable;

    /**
     * Wraps the socket into a <code>RawClientConnect</code> that will be
     * used to create the <code>CalcTask</code> and
     * <code>IEnvelopeConnect</code>.
     *
     * @param socket socket.
     * @param rep IReplicationManager.
     * @exception IOException if cannot be created
     */
  public ConnectFactory( Socket socket, IReplicationManager rep)
    throws IOException {
      this( new RawClientConnect( socket ), rep );
  }

    /**
     * Peeks the first three bytes and resets, so the TLS handshake or protocol header is still
     * there for the next reader. MUPP streams are never treated as TLS.
     */
    private boolean isSSL( RawClientConnect raw ) throws IOException {
        if ( raw.getInputStream() instanceof MuppInputStream ) {
            return false;
        }
        InputStream is = raw.getSocket().getInputStream();
        is.mark( 4 );
        byte buff[]  = new byte[ 3 ];
        int read;
        // read may return fewer bytes than asked, so the loop keeps going until all three arrive.
        // End of stream before that means not TLS.
        for( int offset = 0; offset < 3; offset += read ) {
            read = is.read( buff, offset, 3 - offset );
            if ( read < 0 ) {
                return false;
            }
        }
        // Must come before any return that follows the peek, or the peeked bytes would be lost to
        // later readers.
        is.reset();
        if ( buff[ 0 ] != TLS_CONTENT_TYPE_HANDSHAKE ) {
            return false;
        }
        if ( buff[ 1 ] != TLS_VERSION_MAJOR ) {
            return false;
        }
        if ( buff[ 2 ] != TLS_VERSION_MINOR_TLS1 &&
             buff[ 2 ] != TLS_VERSION_MINOR_TLS1_1 &&
             buff[ 2 ] != TLS_VERSION_MINOR_TLS1_2 ) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing without a socket, or when peer SSL is off or the first bytes are not TLS.
     */
    void initSSL( RawClientConnect raw ) throws IOException, GeneralSecurityException {
        if( null == socket ) {
            return;
        }
        IServerPolicy sPolicy = ServerPolicy.getServerPolicy();
        if( sPolicy.isPeerSSLEnabled() && isSSL( raw ) ) {
            ServerLogPolicy.POLICY.sslPeerConnectionAccept(
                raw.getRemoteAddress() );
            SSLSocket sslSocket =
                BasicServerPolicy.
                    getBasicServerPolicy().
                        getPeerSSLServerSocket( socket,
                            sPolicy.getPeerDNSName(),
                                sPolicy.getPeerPort(),
                                    true );
            // A null SSL socket leaves the plain connection in use.
            if( sslSocket == null ) {
                return;
            }
            socket = sslSocket;
            // Later reads must go through the SSL socket, so raw is rebuilt on it. The handshake
            // is forced here so that a failure lands in workoutProtocol and sets EXCEPTION.
            this.raw = new RawClientConnect( sslSocket );
            sslSocket.startHandshake();
        }
    }

    /**
     * Created from the raw connection from the client. Initialise it with
     * empty <code>IEnvelopeConnect</code> and <code>CalcTask</code>
     * @param raw connected client
     * @param rep IReplicationManager.
     * @exception IOException if cannot be created
     */
    public ConnectFactory( RawClientConnect raw, IReplicationManager rep )
    throws IOException {
        this.raw = raw;
        this.socket = raw.getSocket();
        this.manager = rep;
        this.status = NEED_INITIALISATION;
        // TCP_NODELAY is best effort. If setting it fails, the connection is still used.
        try {
            if( null != socket ) {
                socket.setTcpNoDelay( true );
            }
        }
        catch ( SocketException se ) {
        }
        catch ( IllegalArgumentException ie ) {
            // just in case
        }
    }
  /**
   * Returns the instantiated <code>IEnvelopeConnect</code> according to
   *  the protocol that has been used to store the <code>Envelopes</code>
   * @param tc currently connected <code>ServerTask</code>
   * @param owner the owner of <code>tc</code>
   * @return the correct <code>IEnvelopeConnect</code> instance according to the protocol used
   * @exception IOException if the connection could not be initialised
   */
  public IEnvelopeConnect getConnection(ITaskCreator tc,
      IEnvelopeConnectOwner owner) throws IOException {
    // The first call to either getter works out the protocol, and later calls return the cached
    // result. After a failure, every call throws an IOException with no message.
    switch (status) {
    case NEED_INITIALISATION:
      workoutProtocol(tc, owner);
      break;
    case EXCEPTION:
      throw new IOException();
    default:
    }
    return connect;
  }

  /**
   * Returns the instantiated <code>CalcTask</code> according to
   *  the protocol that has been used to store the <code>Envelopes</code>
   * @param tc <code>ITaskCreator</code> instance
   * @param owner the owner of <code>tc</code>
   * @return the correct <code>CalcTask</code> instance according to the
   * protocol used to process the received <code>Envelopes</code>
   * @exception IOException if the connection could not be initialised
   */
  public CalcTask getCalcTask(ITaskCreator tc,
      IEnvelopeConnectOwner owner) throws IOException {
    switch (status) {
    case NEED_INITIALISATION:
      workoutProtocol(tc, owner);
      break;
    case EXCEPTION:
      throw new IOException();

    default:
    }
    return calcTask;
  }

  /**
   * Workout the protocol that is used between this <code>ConnectFactory</code>
   * and its client.
   * Start with reading the first message from the client which shows which
   * protocol is to use.
   * Then instantiate the correct <code>IEnvelopeConnect</code> according to
   * the protocol used
   * @param tc <code>ITaskCreator</code> instance
   * @param owner the owner of <code>tc</code>
   * @exception IOException if the protocol cannot be set up
   */
  private void workoutProtocol(ITaskCreator tc, IEnvelopeConnectOwner owner)
      throws IOException {
    try {
      initSSL( raw );
      // The first four bytes select the protocol. Mark and reset leave them in the stream so the
      // chosen handler reads the full message.
      final byte[] hdr = new byte[4];
      this.raw.mark( 5 );
      this.raw.read( hdr, 0, hdr.length );
      // Decoded with the platform default charset. The names compared below are ASCII.
      final String h = new String(hdr);
      try {
        this.raw.reset();
      }
      catch ( IOException ie ) {
        // make another raw to cope with no reset
        this.raw = new RawClientConnect( this.raw.getSocket(), hdr );
      }
      if( h.equals( "JOSI" ) ){
        // josi will extract info ...
        SimpleSkidConnectionInformation info =
              new SimpleSkidConnectionInformation(this.manager, this.raw.getContext());
        connect = new JosiEnvelopeConnect( raw, info );
        calcTask = new JosiCalcTask( tc, info );
      }
      else {
        if( h.equals( ASAD_PROTOCOL ) ){
            AsadEnvelopeConnect ac = new AsadEnvelopeConnect(raw);
          connect = ac;
          calcTask = new AsadCalcTask( tc, owner, ac.getAsadContext() );
        }
        else {
          // HTTP methods are matched as four bytes, so three-letter methods include their trailing
          // space.
          if( h.equals( "HEAD" ) || h.equals( "PUT " ) || h.equals( "GET " ) ){
            // perform HTTP way
            // set up the http object
            connect = new HttpEnvelopeConnect(raw);
            // provide the calc task with the folder of the connections
            calcTask = new HttpCalcTask( tc, owner,
              new SimpleConnectionInformation(this.manager, this.raw.getContext()) );
          }
          else {
            // MUPP protocol
            if( h.equals( "MUPP" )  ){
              // One table is created lazily per factory and shared by every MUPP task it creates.
              if ( this.muppContextTable == null ) {
                this.muppContextTable = new IntHashtable();
              }
              connect = new MuppEnvelopeConnect( raw );
              calcTask = new MuppCalcTask(
                  tc, owner, raw, this.manager, this.muppContextTable );
            }
            else {
              if( h.equals( "POST" )  ){
                // The SOAP task is created first because its connection needs the task.
                calcTask = new SOAPCalcTask(
                    tc, manager, owner, raw.getContext() );
                connect = new SOAPEnvelopeConnect( raw, calcTask );
              }
              else {
                if( h.equals( ASAD_PROTOCOL ) ){
                    AsadEnvelopeConnect ac = new AsadEnvelopeConnect(raw);
                  connect = ac;
                  calcTask = new AsadCalcTask( tc, owner, ac.getAsadContext() );
                }
                else {
                  if ( h.equals( "XML " ) ) {
                    connect = new XMLEnvelopeConnect( raw );
                    calcTask =
                      new XMLCalcTask( tc,
                          ( (XMLEnvelopeConnect )connect) );
                  }
                  else {
                    throw new IOException("Unrecognised protocol with header " + h );
                  }
                }
              }
            }
          }
        }
      }
      status = DONE;
    }
    catch( Exception ex ) {

      // Any failure, including an unrecognised header, closes the socket, is logged, and is
      // rethrown as an IOException carrying only the original's toString text.
      status = EXCEPTION;
      if( socket != null ) {
        ServerLogPolicy.POLICY.failedToInitialiseConnection(ex,
            socket.getInetAddress(), socket.getLocalAddress(),
            socket.getPort(), socket.getLocalPort());
        try {
          socket.close();
        }
        catch( IOException ioex2 ) {
          ServerLogPolicy.POLICY.failedToCloseConnection(ioex2,
              socket.getInetAddress(), socket.getLocalAddress(),
              socket.getPort(), socket.getLocalPort());
        }
      }
      else {
        ServerLogPolicy.POLICY.failedToInitialiseConnectionNoSocket(ex);
      }
      throw new IOException( ex.toString() );
    }
  }
}

package com.jalnotor.tta.soap.services.proxy.axis;

import com.jalnotor.tta.soap.services.proxy.IMessageHeaders;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * <CODE>AxisProxyConnection</CODE> maintains a connection to the remote TTA SOAP
 * server proxy and handles the passing of messages between client Java code, via the
 * <CODE>AxisProxyTransport</CODE> interface, and the remote TTA SOAP server proxy.
 * Responses are read on a separate thread.
 *
 */

public class AxisProxyConnection implements Runnable, IAxisProxyConnection, IMessageHeaders {

  /**
   * Initial local message buffer size.
   */

  private static final int INITIAL_BUFFERSIZE = 1024 * 16;

  /**
   * Client to proxy string to start the conversation.
   */

  private static final String INIT_STRING = "POST\r\n";

  /**
   * HTTP Header Delimiter
   */

  private static final String LINEBREAK = "\r\n\r\n";

  /**
   * Client to proxy string to start the conversation for supporting compression.
   */

  private static final String COMP_HEADER =
      "POST\r\n" +
      "Transfer-Encoding: deflate\r\n" +
      "Accept-Encoding: deflate, *\r\n";

  /**
   * Inflated Packet Length Header
   */

  private static final String INFLATED_STRING = "Inflated-Length: ";

  /**
   * Defines number of bytes packet must be longer than to attempt to compress
   * the packet.
   */

  private static final int COMPRESS_IF_BIGGER = 1024;

  /**
   * Length of the headers for compression, plus a small allowance for
   * variation in header size.
   */

  private static final int ADDITIONAL_HEADER = COMP_HEADER.length() + INFLATED_STRING.length() +
      "Content-Length".length() + 20;

  /**
   * UTF8 Encoding Constant
   */

  private static final String UTF8 = "UTF8";

  /**
   * Stores the current static connection id so that it is possible to track
   * connections for debugging purposes.
   */

  private static int sm_Id = 0;

  /**
   * The unique ID associated with this connection.
   */

  private int m_Id;

  /**
   * The socket connection handling conversations between the TTA server proxy and the client.
   */

  private Socket m_Socket;

  /**
   * The <CODE>BufferedOutputStream</CODE> through which bytes are sent to the connected
   * TTA SOAP server proxy.
   */

  private BufferedOutputStream m_Output;

  /**
   * The <CODE>BufferedInputStream</CODE> from which responses are read.
   */

  private BufferedInputStream m_Input;

  /**
   * The name of the host to which the connection is made.
   */

  private String m_Host;

  /**
   * The server port to which the connection is made.
   */

  private int m_Port = -1;

  /**
   * The characters which will be sent to server proxy during the authentication
   * handshake.
   */

  private String m_Authentication;

  /**
   * A <CODE>Object</CODE> on which the reading thread waits until a connection
   * attempt has been made.
   */

  private final Object m_ThreadMon = new Object();

  /**
   * Flag to control the run() method.  If set to <i>true</i> then the
   * run method should continue to read from the socket, otherwise, it
   * should terminate execution.
   */

  private boolean m_ShouldRun;

  /**
   * Flag to indicate whether the connection attempt has finished.
   */

  private boolean m_HaveConnected;

  /**
   * Contains a <CODE>List</CODE> of <CODE>AxisMessageMonitor</CODE>'s
   * which have been allocated to the connection but are free and ready to be used.
   */

  private List< AxisMessageMonitor > m_FreeMonitors;

  /**
   * Provides mutual exclusion to allow multiple process to retrieve and return monitors for
   * for message processing using different threads.
   */

  private final Object m_FreeMonitorsMon = new Object();

  /**
   * Contains a <CODE>Map</CODE> of <CODE>AxisMessageMonitor</CODE>'s
   * which are currently in use, keyed by message id.
   */

  private final Map< Integer, AxisMessageMonitor > m_UsedMonitors;

  /**
   * String Header buffer to store the received headers as parsed from the input stream.
   */

  private StringBuilder m_HeaderBuffer;

  /**
   * Content Buffer to store received response data.
   */

  private byte[] m_ContentBuffer;

  /**
   * Stores the Content Length of the message packet.
   */

  private int m_ContentLength;

  /**
   * Stores the UnCompressed Length of packed packets.
   */

  private int m_UnCompressedLength;

  /**
   * Constructs an instance of <CODE>AxisProxyConnection</CODE> which
   * connects to the given <code>host</code> at the given <code>portnumber</code>
   * and authenticates with the given <code>authentication</code>.  The socket
   * connection is attempted during construction.
   */

  public AxisProxyConnection( String host, int portNumber, String authentication, int msgQueueSize ) {

    synchronized( AxisProxyConnection.class ) {

      m_Id = sm_Id++;
    }

    m_Host = host;
    m_Port = portNumber;
    m_Authentication = authentication;
    m_UsedMonitors = new Hashtable<Integer, AxisMessageMonitor>();
    setMessageQueue( msgQueueSize );
    m_HeaderBuffer = new StringBuilder();
    m_ContentBuffer = new byte[ INITIAL_BUFFERSIZE ];

    try {

      initialise();

    } catch( Exception e ) {

      log( "Failed to create connection " + m_Id + ", " + e.getMessage() );
    }

  }   // AxisProxyConnection

  /**
   * Closes the connection.
   *
   * @exception IOException If an error occurs during close.
   */

  public void close() throws IOException {

    m_ShouldRun = false;

    if( m_Input != null ) {

      m_Input.close();
      m_Input = null;
    }

    if( m_Output != null ) {

      m_Output.close();
      m_Output = null;
    }

    if( m_Socket != null ) {

      m_Socket.close();
      m_Socket = null;
    }

  }   // close

  /**
   * Sends a message to the TTA Proxy Server and waits for the response.
   *
   * @param messageContext The message to be sent to the TTA Proxy Server.
   * @param timeout The timeout in milliseconds to wait for a response from the TTA Proxy Server.
   * @return <CODE>true</CODE> if a monitor was available and the message was sent,
   * or <CODE>false</CODE> if no monitor was available.
   * @throws IOException if an error occurs trying to send the message.
   * @see IAxisProxyConnection#send(AxisMessageContext,long)
   */

  public boolean send( AxisMessageContext messageContext, long timeout ) throws IOException {

    AxisMessageMonitor monitor = null;

    if( m_ShouldRun == false ) {

      log( "ID(" + m_Id + ") closed, but attempting to send message " + messageContext.getID() +
          ".  Will attempt to re-open." );

      try {

        log( "send: " + m_ShouldRun + ", for: " + m_Id );
        initialise();
        log( "ID(" + m_Id + ") re-opened for message " + messageContext.getID() );

      } catch( Exception e ) {

        log( "ID(" + m_Id + ") failed to re-open for message " + messageContext.getID() );
        throw new IOException( "Failed to reopen connection to " + m_Host + ":" + m_Port );
      }
    }

    try {

      monitor = getMonitor( messageContext.getID() );

      if( monitor != null ) {

        monitor.use( messageContext );
        byte[] data = null;

        if( messageContext.getContentLength() > COMPRESS_IF_BIGGER ) {

          data = deflatePacket( messageContext.getRawData() );

        } else {

          data = messageContext.getRawData();

        }

        m_Output.write( data, 0, data.length );
        m_Output.flush();
        monitor.waitForResponse( timeout );
        freeMonitor( monitor, messageContext.getID() );

      } else {

        log( "ID(" + m_Id + "), no monitor for " + messageContext.getID() );

      }

    } catch( Exception e ) {

      if( monitor != null ) {

        freeMonitor( monitor, messageContext.getID() );

      }

      if( e instanceof IOException ) {

        throw (IOException)e;

      } else {

        throw new IOException( e.getMessage() );

      }

    }

    return monitor != null;

  }   // send

  /**
   * Continuously reads from the TTA SOAP server proxy and returns
   * the response to a waiting client via the <CODE>AxisMessageContext</CODE>
   * instance previously passed to <CODE>send</CODE>.
   *
   * @see IAxisProxyConnection#send(AxisMessageContext,long)
   */

  public void run() {

    waitForConnection();

    while( m_ShouldRun ) {

      try {

        String content = null;
        int messageid = -1;

        messageid = readMessage();

        try {

          content = new String( m_ContentBuffer, 0, m_ContentLength, UTF8 );

        } catch( UnsupportedEncodingException e ) {

          log( "ID(" + m_Id + "), UTF8 encoding not supported." );

          // use the default encoding scheme

          content = new String( m_ContentBuffer, 0, m_ContentLength );

        }

        AxisMessageMonitor monitor = findMonitor( messageid );

        if( monitor != null ) {

          monitor.notifyOfResponse( messageid, m_ContentLength, content );

        } else {

          log( "Unable to find monitor for MID: " + messageid );
          log( "Response: " + content );

        }

      } catch( IOException e ) {

        // close the connection and exit the run method

        log( "ID(" + m_Id + "), IOException: " + e );

        try {

          log( "ID(" + m_Id + "), releasing monitors..." );

          synchronized( m_UsedMonitors ) {

            AxisMessageMonitor monitor = null;
            Integer midKey = null;
            List<Integer> midKeys = new ArrayList<Integer>();

            for( Map.Entry<Integer, AxisMessageMonitor> entry : m_UsedMonitors.entrySet() ) {

              midKey = entry.getKey();
              monitor = entry.getValue();

              log( "ID(" + m_Id + "), will release monitor " + monitor.getID() + " for message " + midKey );

              midKeys.add( midKey );
              monitor.release();

            }

            for( Integer key : midKeys ) {

              freeMonitor( m_UsedMonitors.get( key ), key, false );

            }

          }

          log( "ID(" + m_Id + "),...released monitors" );

          close();

        } catch( IOException e2 ) {

          log( "ID(" + m_Id + "), IOException on close: " + e2 );

        }

      }   // catch
    }   // while

  }   // run

  /**
   * Creates the requested number of <CODE>AxisMessageMonitor</CODE>'s for use in
   * message handling.
   *
   * @param numMessages The number of <CODE>AxisMessageMonitor</CODE>'s to be
   * created.
   */

  protected void setMessageQueue( int numMessages ) {

    AxisMessageMonitor monitor = null;

    m_FreeMonitors = new ArrayList< AxisMessageMonitor >( numMessages );

    for( int i = 0; i < numMessages; i++ ) {

      monitor = new AxisMessageMonitor();
      m_FreeMonitors.add( monitor );

    }

  }   // setMessageQueue

  /**
   * Sets up the connection to the TTA SOAP server proxy.
   *
   * @exception Exception A connection to the TTA SOAP server proxy cannot be established.
   */

  private synchronized void initialise() throws Exception {

    log( "initialise: " + m_ShouldRun + " for: " + m_Id );

    if( m_ShouldRun == false ) {

      m_HaveConnected = false;
      Thread thisThread = new Thread( this, "SGD Proxy Provider Thread " + m_Id );

      log( "Created new thread " + thisThread + " to handle reads for " + m_Id );

      thisThread.start();

      try {

        openConnection();
        authenticateSOAPTextStream();

      } catch( Exception e ) {

        m_ShouldRun = false;

        notifyOfConnection();

        close();

        throw e;

      }

    }

  }   // initialise

  /**
   * Opens a connection to the TTA SOAP server proxy.  Connection is made on a socket.  Streams are established.
   *
   * @exception Exception The socket connection cannot be created or streams cannot be established.
   */

  private void openConnection() throws Exception {

    m_Socket = new Socket( m_Host, m_Port );
    m_Input = new BufferedInputStream( m_Socket.getInputStream() );
    m_Output = new BufferedOutputStream( m_Socket.getOutputStream() );

    m_ShouldRun = true;

    notifyOfConnection();

  }   // openConnection

  /**
   * Sends the substance of an authentication handshake to the TTA SOAP server proxy.
   *
   * @exception Exception The handshake has not been successfully completed.
   */

  private void authenticateSOAPTextStream() throws Exception {

    m_Output.write( INIT_STRING.getBytes(), 0, INIT_STRING.length() );
    m_Output.flush();

    AxisConnectionAuthFactory connAuthFactory = new AxisConnectionAuthFactory( this );

    connAuthFactory.getConnectionAuthenticator( m_Authentication ).startAuthenticationHandShake();

  }   // authenticateSOAPTextStream

  /**
   * Reads characters from the socket input stream and stores them in a <CODE>StringBuilder</CODE>
   * until a line terminator character is recognised.  The characters in the <CODE>StringBuilder</CODE>
   * are returned as a <CODE>String</CODE>.
   *
   * @param builder <CODE>StringBuilder</CODE> to stores characters.
   * @return String of characters up to and including the terminator character.
   * @exception IOException If an I/O error occurs while reading data.
   */

  private String readLine( StringBuilder builder ) throws IOException {

    int c = -1;
    int cnt = 0;

    builder.setLength( 0 );

    do {

      if( (c = m_Input.read()) == -1 ) {

        throw new EOFException();

      }

      builder.append( (char)c );
      ++cnt;

    } while( c != '\n' && c != -1 );

    return builder.toString();

  }   // readLine

  /**
   * Ensures the local content buffer can hold <CODE>sizeToGive</CODE> bytes.  If it cannot,
   * the buffer is replaced by one of exactly <CODE>sizeToGive</CODE> bytes.
   *
   * @param sizeToGive  Size of read data contents.
   */

  private void sizeContentBuffer( int sizeToGive ) {

    if( m_ContentBuffer.length < sizeToGive ) {

      int newsize = sizeToGive;

      m_ContentBuffer = new byte[ newsize ];

    }

  }   // sizeContentBuffer

  /**
   * Reads bytes from socket input stream based on following message protocol:
   * <p/><CODE>
   * Message-ID<space">:<space><------Message ID length------><CR><LF>
   * Content-Length<space">:<space><------Total data length----><CR><LF>
   * <CR><LF>
   * <------------------------------Data------------------------>
   * </CODE><p/>
   *
   * @return  MID associated with received packet.
   * @exception IOException
   */

  private int readMessage() throws IOException {

    String in = null;
    int dataRead = 0;
    int cOffset = 0;
    int cDataSize = 0;
    boolean gotStuff = false;
    int messageid = -1;

    m_ContentLength = 0;
    m_UnCompressedLength = 0;

    while( m_ContentLength == 0 ) {

      in = readLine( m_HeaderBuffer );

      if( in == null ) {

        continue;

      }

      gotStuff = true;

      int tm = parseHeader( in );

      if( tm != -1 ) {

        messageid = tm;

      }

    }

    if( m_ContentLength == 0 ) {

      // Blow up

      if( gotStuff ) {

        throw new IOException( "No content in response" );

      } else {

        throw new EOFException( "EOF on connection" );

      }

    } else {

      // We got the header line, suck off the rest of the stuff

      in = readLine( m_HeaderBuffer );

    }

    sizeContentBuffer( m_ContentLength );

    cOffset = 0;
    cDataSize = m_ContentLength;

    do {

      dataRead = m_Input.read( m_ContentBuffer, cOffset, cDataSize );

      if( dataRead == -1 ) {

        log( "Connection gone" );

        throw new IOException( "Connection gone" );

      } else {

        cOffset += dataRead;
        cDataSize -= dataRead;

      }

    } while( cDataSize > 0 );

    if( m_UnCompressedLength > 0 ) {

      messageid = inflatePacket();

    }

    return messageid;

  }   // readMessage

  /**
   * Parses Inflated-Length, Message-Id and Content-Length from an incoming message header line.
   *
   * @param in <CODE>String</CODE> containing a header line.
   * @return MID, or <CODE>-1</CODE> if the line carries no message id.
   * @exception IOException If error detected attempting to obtain a token from the <CODE>in</CODE> parameter.
   */

  private int parseHeader( String in ) throws IOException {

    StringTokenizer st = new StringTokenizer( in );
    String token = null;
    int messageid = -1;

    if( st.countTokens() == 0 ) {

      return messageid;

    }

    token = st.nextToken();

    if( token != null && token.endsWith( ":" )) {

      token = token.substring( 0, token.length()-1 );

    }

    if( "Inflated-Length".equalsIgnoreCase( token )) {

      m_UnCompressedLength = Integer.parseInt( st.nextToken() );

      if( m_UnCompressedLength < 0 ) {

        throw new IOException( "Invalid Inflated-Length: " + m_UnCompressedLength );

      }

    } else if( "Message-Id".equalsIgnoreCase( token )) {

      messageid = Integer.parseInt( st.nextToken() );

    } else if( "Content-Length".equalsIgnoreCase( token )) {

      try {

        m_ContentLength = Integer.parseInt( st.nextToken() );

      } catch( NumberFormatException nfe ) {

        // ignore not a number string

      }

      if( m_ContentLength < 0 ) {

        throw new IOException( "Invalid Content-Length: " + m_ContentLength );

      }

    }

    return messageid;

  }   // parseHeader

  /**
   * When <CODE>m_HaveConnected</CODE> is <CODE>false</CODE> the current thread will wait on
   * the <CODE>m_ThreadMon</CODE> monitor until the <CODE>notifyOfConnection</CODE> is called
   * which sets <CODE>m_HaveConnected</CODE> to <CODE>true</CODE>.
   */

  private void waitForConnection() {

    synchronized( m_ThreadMon ) {

      try {

        if( !m_HaveConnected ) {

          m_ThreadMon.wait();

        }

      } catch( java.lang.InterruptedException e ) {

      }

    }

  }   // waitForConnection

  /**
   * Sets the m_HaveConnected flag to true and notifys all threads waiting on the
   * <CODE>m_ThreadMon</CODE> monitor.
   */

  private void notifyOfConnection() {

    synchronized( m_ThreadMon ) {

      m_HaveConnected = true;

      m_ThreadMon.notifyAll();

    }

  }   // notifyOfConnection

  /**
   * Takes an <CODE>AxisMessageMonitor</CODE> from the list of available message
   * monitors for use in coordinating the notification of a waiting client of the
   * receipt of a response.  The <CODE>monitor</CODE> handles the coordination of
   * the response from the TTA SOAP Server Proxy for a specific MID which represents
   * a method in a Web Service.  The remote server can handle more than one message
   * so this connection needs to marry up the message response to the calling method
   * by the message request id.
   *
   * @param messageID MID which is also used as the monitor key value
   * @return <CODE>AxisMessageMonitor</CODE>
   */

  private AxisMessageMonitor getMonitor( int messageID ) {

    AxisMessageMonitor monitor = null;

    try {

      synchronized( m_FreeMonitorsMon ) {

        int size = m_FreeMonitors.size();

        if( size > 0 ) {

          monitor = m_FreeMonitors.remove( --size );

        }

      }

      synchronized( m_UsedMonitors ) {

        m_UsedMonitors.put( messageID, monitor );

      }

    } catch( Exception e ) {

      // exception is ignored

    }

    return monitor;

  }   // getMonitor

  /**
   * Find the monitor for the given messageID.
   *
   * @param messageID MID which is also used as the monitor key value
   * @return AxisMessageMonitor
   */

  private AxisMessageMonitor findMonitor( int messageID ) {

    AxisMessageMonitor monitor = null;

    synchronized( m_UsedMonitors ) {

      monitor = m_UsedMonitors.get( messageID );

    }

    return monitor;

  }   // findMonitor

  /**
   * Releases a used monitor back to the pool of free monitors.
   *
   * @param monitor The monitor to released.
   * @param messageID MID which is also used as the monitor key value
   */

  private void freeMonitor( AxisMessageMonitor monitor, int messageID ) {

    freeMonitor( monitor, messageID, true );

  }   // freeMonitor

  /**
   * Returns a monitor back to the pool of free monitors.  If the
   * <CODE>release</CODE> flag is set to <CODE>true</CODE> then the monitor internals are
   * also reset, otherwise the monitor is returned to the pool with current data unchanged.
   *
   * @param monitor Axis Message Monitor
   * @param messageID MID which is also used as the monitor key value
   * @param release flag to control the release of the monitor internal data and resources.
   */

  private void freeMonitor( AxisMessageMonitor monitor, int messageID, boolean release ) {

    AxisMessageMonitor removed = null;

    synchronized( m_UsedMonitors ) {

      removed = m_UsedMonitors.remove( messageID );

    }

    if( removed != monitor ) {

      // already returned to the pool

      return;

    }

    if( release ) {

      monitor.free();

    }

    synchronized( m_FreeMonitorsMon ) {

      m_FreeMonitors.add( monitor );

    }

  }   // freeMonitor

  /**
   * Compresses <CODE>data</CODE> and prepends the compression headers.  If
   * compression does not save enough space to be worthwhile, the
   * uncompressed data is returned instead.
   *
   * @param data Data that may need compressing.
   * @return Compressed data with headers, the uncompressed data, or <CODE>null</CODE>
   * if <CODE>data</CODE> is <CODE>null</CODE>.
   */

  private byte[] deflatePacket( byte[] data ) {

    byte[] compressed = null;

    if( data != null ) {

      Deflater compresser = new Deflater( Deflater.BEST_COMPRESSION );
      int compressDataLength = 0;
      byte[] deflated = new byte[ data.length ];

      compresser.setInput( data );
      compresser.finish();

      compressDataLength = compresser.deflate( deflated );
      compresser.end();

      if( (compressDataLength + ADDITIONAL_HEADER) < data.length ) {

        StringBuilder headerSbuf = new StringBuilder();
        byte[] header = null;

        headerSbuf.append( COMP_HEADER );

        headerSbuf.append( INFLATED_STRING );
        headerSbuf.append( data.length );
        headerSbuf.append( "\r\n" );
        headerSbuf.append( "Content-Length" );
        headerSbuf.append( ": " );
        headerSbuf.append( compressDataLength );
        headerSbuf.append( LINEBREAK );

        // create a buffer equal to the size of the message

        header = headerSbuf.toString().getBytes();
        compressed = new byte[ compressDataLength + header.length ];

        // load the header and the message into the buffer

        System.arraycopy( header, 0, compressed, 0, header.length );
        System.arraycopy( deflated, 0, compressed, header.length, compressDataLength );

      } else {

        // just return the uncompressed data

        compressed = data;

      }

    }

    return compressed;

  }   // deflatePacket

  /**
   * Uncompresses data packet stored in module content buffer and loads results
   * into buffer <code>data</CODE>.  Content buffer cannot contain larger data
   * packets so create local buffer.  Strips headers from returned payload data:
   * only need message-id.
   *
   * @return  MID Message ID
   * @exception IOException
   */

  private int inflatePacket() throws IOException {

    byte[] uncompressed = new byte[ m_UnCompressedLength ];
    Inflater uncompresser = new Inflater();

    uncompresser.setInput( m_ContentBuffer );

    try {

      uncompresser.inflate( uncompressed, 0, m_UnCompressedLength );

    } catch( DataFormatException dfe ) {

      throw new IOException( "Failed attempting to uncompress packet");

    } finally {

      uncompresser.end();

    }

    String payload = new String( uncompressed );
    int end = payload.indexOf( LINEBREAK );

    if( end < 0 ) {

      throw new IOException( "No header delimiter in uncompressed packet" );

    }

    String headerStr = payload.substring(0, end);

    // Could be parsed out with `\r\n' but
    // we only use `\n' on unpack and
    // `\r\n\r\n' to find end of headers

    int mid = -1;
    StringTokenizer tok = new StringTokenizer( headerStr, "\n" );
    String line = null;
    int id = -1;

    while( tok.hasMoreTokens() ) {

      line = tok.nextToken();
      id = parseHeader( line );

      if( id != -1 ) {

        mid = id;

      }

    }

    if( m_ContentLength < 0 || m_ContentLength > uncompressed.length ) {

      throw new IOException( "Invalid Content-Length in uncompressed packet: " + m_ContentLength );

    }

    sizeContentBuffer( m_ContentLength );

    // Extract the data

    System.arraycopy( uncompressed, (uncompressed.length-m_ContentLength), m_ContentBuffer, 0, m_ContentLength );

    return mid;

  }   // inflatePacket

  /**
   * Returns an information string about this connection.  If an exception
   * occurs, its description is appended to the string.
   *
   * @return Information string.
   */

  public String toString() {

    StringBuilder info = new StringBuilder();

    try {

      info.append( "\nAxisProxyConnection, ID: " ).append( m_Id );
      info.append( "\nAxisProxyConnection, run Flag: " ).append( m_ShouldRun );
      info.append( "\nAxisProxyConnection, have Connected Flag: " ).append( m_HaveConnected );
      info.append( "\nAxisProxyConnection, authentication: " ).append( m_Authentication );

    } catch( Exception e ) {

      info.append( "Exception in toString" ).append( e.toString() );

    }

    return info.toString();

  }   // toString

  /**
   * Logs or prints the given <CODE>String</CODE> to a stream or "standard output".
   *
   * @param message The <CODE>String</CODE> to be logged or printed.
   */

  private void log( String message ) {

    System.out.println( (new Date()).toString() + " " + "AxisProxyConnection" );
    System.out.println( message );

  }   // log

}   // AxisProxyConnection

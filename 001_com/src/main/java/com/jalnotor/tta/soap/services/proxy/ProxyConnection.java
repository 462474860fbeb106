package com.jalnotor.tta.soap.services.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * ProxyConnection represents an actual socket connection used to send
 * SOAP requests and read their responses.
 */
public class ProxyConnection
    implements Runnable, IProxyConnection, IMessageHeaders {

    //Useful constants
    private static final int INITIAL_BUFFERSIZE = 16384;
    private static final String INIT_STRING = "POST\r\n";
    private static final String LINEBREAK = "\r\n\r\n";
    private static final String COMP_HEADER = "POST\r\n"
        + "Transfer-Encoding: deflate\r\n"
        + "Accept-Encoding: deflate, *\r\n";
    private static final String INFLATED_STRING = "Inflated-Length: ";
    private static final int COMPRESS_IF_BIGGER = 1024;
    private static final int ADDITIONAL_HEADER = COMP_HEADER.length()
        + INFLATED_STRING.length()
        + "Content-Length".length() + 20;
    private static final String UTF8 = "UTF8";

    private static final Logger LOG =
                Logger.getLogger(ProxyConnection.class.getName());


    //The connection id
    private static int sm_Id = 0;
    private int m_Id;

    //Actual networking stuff
    private Socket m_Socket;
    private BufferedOutputStream m_Output;
    private BufferedInputStream m_Input;

    //Connection parameters
    private String m_Host;
    private int m_Port = -1;
    private String m_Authentication;

    //Thread monitor objects
    private final Object m_ThreadMon = new Object();
    private boolean m_ShouldRun;
    private boolean m_HaveConnected;

    //MessageMonitors helper objects
    private List<MessageMonitor> m_FreeMonitors;
    private final Object m_FreeMonitorsMon = new Object();
    private final Map<Integer, MessageMonitor> m_UsedMonitors;

    //Reading
    private StringBuilder m_HeaderBuffer;
    private byte[] m_ContentBuffer;
    private int m_ContentLength;
    private int m_UnCompressedLength;


    /**
     * Full constructor
     *
     * @param host The server host's name
     * @param port The server host's port number
     * @param authentication Authentication scheme
     * @param queueLength The size of the message queue
     */
    public ProxyConnection(String host,
                                int port,
                                String authentication,
                                int queueLength) {

        synchronized (ProxyConnection.class) {
            m_Id = sm_Id++;
        }

        m_Host = host;
        m_Port = port;
        m_Authentication = authentication;

        m_UsedMonitors = new Hashtable<Integer, MessageMonitor>();

        setMessageQueue(queueLength);

        m_HeaderBuffer = new StringBuilder();
        m_ContentBuffer = new byte[INITIAL_BUFFERSIZE];

        try {
            initialise();
        }
        catch (Exception e) {
            log("Failed to create connection " + m_Id + ", " + e.getMessage());
        }
    }



    /**
      * Shutdown the connection
      *
      * @exception IOException Failed to close down the connection
      */
    public void close()
        throws IOException {

        m_ShouldRun = false;

        if (m_Input != null) {
            m_Input.close();
            m_Input = null;
        }

        if (m_Output != null) {
            m_Output.close();
            m_Output = null;
        }

        if (m_Socket != null) {
            m_Socket.close();
            m_Socket = null;
        }
    }



    /**
    * Send a message
    *
    * @param message The message
    * @param timeout The maximum time to block
    * @return Whether a monitor was available to handle the message
    * @exception IOException Failed to send the message
    */
    public boolean send(SoapMessage message, long timeout)
        throws IOException {
        MessageMonitor monitor = null;

        if (!m_ShouldRun) {
            log("ID(" + m_Id + ") closed, but attempting to send message "
                + message.getID() + ".  Will attempt to re-open.");

            try {
                log("send: " + m_ShouldRun + ", for: " + m_Id);
                initialise();
                log("ID(" + m_Id + ") re-opened for message "
                    + message.getID());
            }
            catch (Exception e2) {
                log("ID(" + m_Id + ") failed to re-open for message "
                    + message.getID());
                throw new IOException ("Failed to reopen connection to "
                                       + m_Host + ":" + m_Port);
            }
        }

        try {

            monitor = getMonitor(message.getID());

            if (monitor != null) {
                monitor.use(message);

                byte[] data = null;

                if (message.getContentLength() > COMPRESS_IF_BIGGER) {
                    data = deflatePacket(message.getData());
                }

                //Send uncompressed when compression did not pay off
                if (data == null) {
                    data = message.getData();
                }

                m_Output.write(data, 0, data.length);
                m_Output.flush();

                monitor.waitForResponse(timeout);

                freeMonitor(monitor, message.getID());
            }
            else {
                log("ID(" + m_Id + "), no monitor for " + message.getID());
            }
        }
        catch (Exception e) {
            log("ID(" + m_Id + ") send exception: " + e.toString());

            if (monitor != null) {
                freeMonitor(monitor, message.getID());
            }

            if (e instanceof IOException) {
                throw (IOException)e;
            }

            throw new IOException(e.getMessage());
        }

        return  (monitor != null);
    }


    /**
      * Implement run method
      */
    public void run() {

        waitForConnection();

        while (m_ShouldRun) {
            try {

                int id = readMessage();
                String message = null;
                MessageMonitor monitor = null;

                try {
                    message = new String(m_ContentBuffer,
                                            0,
                                            m_ContentLength,
                                            UTF8);
                }
                catch (UnsupportedEncodingException e) {
                    log("ID(" + m_Id + "), UTF8 encoding not supported.");
                    message = new String(m_ContentBuffer,
                                            0,
                                            m_ContentLength);
                }

                monitor = findMonitor(id);

                if (monitor != null) {
                    monitor.notifyOfResponse(id, m_ContentLength, message);
                }
                else {
                    log("Unable to find monitor for MID: " + id);
                    log("Response: " + message);
                }

            }
            catch (IOException e1) {
                log("ID(" + m_Id  + "), IOException: " + e1);

                try {
                    log("ID(" + m_Id + "), releasing monitors...");

                    //So the connection has unexpectedly closed.  No filtering
                    //by message id, just release all monitors.  Anyone
                    //waiting on a response will wake and think they timedout,
                    //and frees its monitor itself (send), so it is not put
                    //back here as well (twice in the free list, two messages
                    //would share it and one would never see its response).
                    synchronized (m_UsedMonitors) {

                        for (Map.Entry<Integer, MessageMonitor> entry
                            : m_UsedMonitors.entrySet()) {
                            Integer id = entry.getKey();
                            MessageMonitor monitor = entry.getValue();

                            log("ID(" + m_Id + "), will release monitor "
                                + monitor.getID() + " for message " + id);

                            monitor.release();
                        }
                    }

                    log("ID(" + m_Id + "),...released monitors");

                    close();
                }
                catch (IOException e2)  {
                    log("ID(" + m_Id + "), IOException on close: " + e2);
                }
                catch (Throwable e3) {
                    //Ignored, the reader thread ends anyway
                }

                break;
            }
        }
    }



    /**
      * Set the message queue size
      *
      * @param size The max number of concurrent messages
      */
    protected final void setMessageQueue(int size) {
        m_FreeMonitors = new ArrayList<MessageMonitor>(size);

        for (int i = 0; i < size; i++) {
            MessageMonitor mon = new MessageMonitor();
            m_FreeMonitors.add(mon);
        }
    }


    /**
     * Start the ball rolling
     *
     * @exception Exception A generic runtime exception
     */
    private synchronized void initialise()
        throws Exception {

        log("initialise: " + m_ShouldRun + " for: " + m_Id);

        if (!m_ShouldRun) {
            m_HaveConnected = false;

            try {
                openConnection();

                //The reader starts on an open connection only: the thread
                //of an attempt that could not connect (server down) would
                //otherwise run on for the next attempt's connection and
                //read its stream beside that attempt's own reader.
                Thread thread = new Thread(this,
                                            "SGD Proxy Provider Thread "
                                            + m_Id);

                log("Created new thread " + thread + " to handle reads for "
                    + m_Id);
                thread.start();

                authenticateSOAPTextStream();
            }
            catch (Exception e) {
                shutdown();
                m_ShouldRun = false;
                notifyOfConnection();
                throw e;
            }
        }
    }



    /**
      * Open connection to host/port
      *
      * @exception Exception A generic Runtime exception
      */
    private void openConnection()
        throws Exception {

        m_Socket = new Socket(m_Host, m_Port);

        m_Input = new BufferedInputStream(m_Socket.getInputStream());
        m_Output = new BufferedOutputStream(m_Socket.getOutputStream());

        m_ShouldRun = true;
        notifyOfConnection();
    }



    /**
     * Write the initial request line and start the authentication handshake
     *
     * @exception Exception A generic Runtime exception
     */
    private void authenticateSOAPTextStream()
        throws Exception {

            m_Output.write(INIT_STRING.getBytes(),
                            0,
                            INIT_STRING.length());
            m_Output.flush();

            ConnectionAuthFactory factory = new ConnectionAuthFactory(this);

            factory.getConnectionAuthenticator(m_Authentication)
                        .startAuthenticationHandShake();
    }



    /**
     * Read a line
     *
     * @param buffer Buffer for result string
     * @return The line
     * @exception IOException Failed to read
     */
    private String readLine(StringBuilder buffer)
        throws IOException {
        int i = 0;
        int b = -1;

        buffer.setLength(0);

        while ((b  = m_Input.read()) != -1) {
            buffer.append((char)b);
            i++;

            if (b == 10) {
                break;
            }
        }

        if (b == -1) {
            throw new EOFException();
        }

        return buffer.toString();
    }


    /**
     * Size the content buffer
     *
     * @param size The buffer's new size
     */
    private void sizeContentBuffer(int size) {
        if (m_ContentBuffer.length < size) {
            m_ContentBuffer = new byte[size];
        }
    }


    /**
     * Read the next response message
     *
     * @return The message id, or -1
     * @exception IOException Failed to read
     */
    private int readMessage()
        throws IOException {

        String headerStr = null;
        int off = 0;
        int bytesRead = -1;
        int messageId = -1;
        boolean ok = false;

        m_ContentLength = 0;
        m_UnCompressedLength = 0;

        while (m_ContentLength == 0) {

            headerStr = readLine(m_HeaderBuffer);

            if (headerStr == null) {
                continue;
            }

            ok = true;

            int id;

            id = parseHeader(headerStr);

            if (id != -1) {
                messageId = id;
            }
        }

        if (m_ContentLength == 0) {
            log("ID(" + m_Id + "), no content");

            if (ok) {
                throw new IOException("No content in response");
            }
            else {
                throw new EOFException("EOF on connection");
            }
        }

        readLine(m_HeaderBuffer);
        sizeContentBuffer(m_ContentLength);

        int bytesToRead = m_ContentLength;

        do
        {
            bytesRead = m_Input.read(m_ContentBuffer, off, bytesToRead);

            if (bytesRead == -1) {
                log("ID(" + m_Id + "), Connection gone");
                throw new IOException("Connection gone");
            }

            off += bytesRead;
            bytesToRead -= bytesRead;

        } while (bytesToRead > 0);

        if (m_UnCompressedLength > 0) {
            messageId = inflatePacket();
        }

        return messageId;
    }


    /**
     * Parse the next header
     *
     * @param headerStr The header as a String
     * @return the message id, or -1
     * @exception IOException Failed to read
     */
    private int parseHeader(String headerStr)
        throws IOException {

        StringTokenizer st = new StringTokenizer(headerStr);
        int id = -1;

        if (st.countTokens() == 0) {
            return id;
        }

        String token  = st.nextToken();

        if (token != null && token.endsWith(":")) {
            token = token.substring(0, token.length() - 1);
        }

        if ("Inflated-Length".equalsIgnoreCase(token)) {
            int length = Integer.parseInt(st.nextToken());

            if (length < 0) {
                throw new IOException("Invalid Inflated-Length: " + length);
            }

            m_UnCompressedLength = length;
        }
        else if ("Message-Id".equalsIgnoreCase(token)) {
            id = Integer.parseInt(st.nextToken());
        }
        else if ("Content-Length".equalsIgnoreCase(token)) {
            int length = 0;

            try {
                length = Integer.parseInt(st.nextToken());
            }
            catch (NumberFormatException e) {
                //Unparsable length is ignored
                return id;
            }

            if (length < 0) {
                throw new IOException("Invalid Content-Length: " + length);
            }

            m_ContentLength = length;
        }

        return id;
    }


    /**
     * Wait for connection to be looking for data on the socket
     */
    private void waitForConnection() {

        synchronized (m_ThreadMon) {
            try {
                if (!m_HaveConnected) {
                    m_ThreadMon.wait();
                }
            }
            catch (InterruptedException e) {
            }
        }
    }



    /**
     * Notify  reader thread that connection is ready
     */
    private void notifyOfConnection() {

        synchronized (m_ThreadMon) {
            m_HaveConnected = true;
            m_ThreadMon.notifyAll();
        }
    }



    /**
     * Get an idle MessageMonitor to process the response
     *
     * @param messageId The message id
     * @return A MessageMonitor, or null
     */
    private MessageMonitor getMonitor(int messageId) {
        MessageMonitor monitor = null;

        try {
            synchronized (m_FreeMonitorsMon) {
                int size = m_FreeMonitors.size();

                if (size > 0) {
                    monitor = m_FreeMonitors.remove(--size);
                }
            }

            synchronized (m_UsedMonitors) {
                if (monitor != null) {
                    m_UsedMonitors.put(messageId, monitor);
                }
            }
        }
        catch (Exception e) {
            //Ignored
        }

        return monitor;
    }



    /**
     * For the given message id, return the appropriate MessageMonitor to
     * process the response
     *
     * @param messageId The message id
     * @return A MessageMonitor, or null
     */
    private MessageMonitor findMonitor(int messageId) {
        MessageMonitor monitor = null;
        synchronized (m_UsedMonitors) {
            monitor = m_UsedMonitors.get(messageId);
        }

        return monitor;
    }



    /**
     * Free the MessageMonitor and return to available list
     *
     * @param monitor The MessageMonitor that has handled the message
     * @param messageId Unique per-connection message id
     */
    private void freeMonitor(MessageMonitor monitor, int messageId) {
        freeMonitor(monitor, messageId, true);
    }



    /**
     * Free the MessageMonitor and return to available list
     *
     * @param monitor The MessageMonitor that has handled the message
     * @param messageId Unique per-connection message id
     * @param doFree Flag to force a monitor 'free'
     */
    private void freeMonitor(MessageMonitor monitor,
                                int messageId,
                                boolean doFree) {

        synchronized (m_UsedMonitors) {
            m_UsedMonitors.remove(messageId);
        }

        if (doFree) {
            monitor.free();
        }

        synchronized (m_FreeMonitorsMon) {
            m_FreeMonitors.add(monitor);
        }
    }



    /**
     * Compress the packet to send.
     *
     * @param data The uncompressed packet data
     * @return  The compressed packet data, or null if compression does not
     *          make it smaller
     */
    private byte[] deflatePacket(byte[] data) {

        byte[] buffer = null;

        if (data != null) {
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(data);
            deflater.finish();

            byte[] compressedData = new byte[data.length];
            int len = deflater.deflate(compressedData);
            deflater.end();

            if ((len + ADDITIONAL_HEADER) < data.length) {
                StringBuilder buf = new StringBuilder();

                buf.append(COMP_HEADER);

                buf.append(INFLATED_STRING);
                buf.append(data.length);
                buf.append("\r\n");

                buf.append("Content-Length");
                buf.append(": ");
                buf.append(len);
                buf.append(LINEBREAK);

                byte[] hdr = buf.toString().getBytes();
                buffer = new byte[len + hdr.length];

                System.arraycopy(hdr, 0, buffer, 0, hdr.length);
                System.arraycopy(compressedData, 0, buffer, hdr.length, len);
            }
        }

        return buffer;
    }


    /**
     * Uncompress the packet data.
     *
     * @return The message id, or -1
     * @exception IOException IOException Failed to read
     */
    private int inflatePacket()
        throws IOException {
        byte[] uncompressedData = new byte[m_UnCompressedLength];
        Inflater inflater = new Inflater();
        int id = -1;

        inflater.setInput(m_ContentBuffer, 0, m_ContentLength);

        try {
            inflater.inflate(uncompressedData, 0, m_UnCompressedLength);
        }
        catch (DataFormatException e) {
            throw new IOException("Failed attempting to uncompress packet");
        }
        finally {
            inflater.end();
        }

        String headerAndMessage = new String(uncompressedData);
        int index = headerAndMessage.indexOf(LINEBREAK);

        if (index < 0) {
            throw new IOException("No header in uncompressed packet");
        }

        String headerStr = headerAndMessage.substring(0, index);

        StringTokenizer st = new StringTokenizer(headerStr, "\n");

        while (st.hasMoreTokens()) {

            int messId = parseHeader(st.nextToken());

            if (messId != -1) {
                id = messId;
            }
        }

        if (m_ContentLength < 0 || m_ContentLength > m_UnCompressedLength) {
            throw new IOException("Invalid Content-Length in uncompressed "
                                  + "packet: " + m_ContentLength);
        }

        sizeContentBuffer(m_ContentLength);
        System.arraycopy(uncompressedData,
                            (m_UnCompressedLength - m_ContentLength),
                            m_ContentBuffer,
                            0,
                            m_ContentLength);

        return id;
    }



    /**
     * Implements Object.toString()
     *
     * @return a String serialisation of this object
     */
    public String toString() {
        StringBuilder s = new StringBuilder();

        try {
            s.append("\nAxisProxyConnection, ID: ");
            s.append(m_Id);
            s.append("\nAxisProxyConnection, run Flag: ");
            s.append(m_ShouldRun);
            s.append("\nAxisProxyConnection, have Connected Flag: ");
            s.append(m_HaveConnected);
            s.append("\nAxisProxyConnection, authentication: ");
            s.append(m_Authentication);
        }
        catch (Exception e) {
            s.append("Exception in toString");
            s.append(e.toString());
        }

        return s.toString();
    }


    /**
     * Log a message at FINE level.
     * @param message The stuff to log
     */
    private void log(String message) {
        LOG.fine(message);
    }



    /**
     * Get the connection id.
     *
     * @return the connection id
     */
    public int getID() {
        return m_Id;
    }


    /**
     * Shut down the connection, ignoring errors.
     */
    public void shutdown() {
        try {
            close();
        }
        catch (IOException e) {
        }
    }
}

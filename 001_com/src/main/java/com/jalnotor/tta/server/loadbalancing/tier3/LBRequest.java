/*
 * Builds one XML load-balancing request (ADMIN, KILL, CREATE or GET) for a T3Host, sends it over a
 * plain TCP socket and keeps the parsed reply. doRequest drives the whole path. The nested
 * LBDataRequestor connects first. The switch then writes a ttalbreq element through the UTF-8 XML
 * writer into an in-memory buffer, and the buffer text is sent. The reply is read until end of
 * stream, timeout or a byte cap, and is wrapped in a ReplyPacket for getReply. Callers construct,
 * call doRequest, then read getReply; CREATE needs the four-argument constructor. Successes and
 * failures go to the tier-3 log policy.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.cid.xml.UTF8XMLStreamWriter;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.loadbalancing.log.Tier3LoadBalancingLogPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;

public class LBRequest implements LBProtocol {

    private static final Tier3LoadBalancingLogPolicy m_jserverLog = Tier3LoadBalancingLogPolicy.POLICY;

    //request types
    public final static int INVALID = -1;
    /**
     * The type codes double as indexes into STR_REQS, so ADMIN to GET must stay 0 to 3 in the same
     * order as that array.
     */
    public final static int ADMIN = 0;
    public final static int KILL = 1;
    public final static int CREATE = 2;
    public final static int GET = 3;

    private static String[] STR_REQS = { "ADMIN", "KILL", "CREATE", "GET" };
    /**
     * Indexed by the LBDataRequestor RESULT_ codes (ERROR 0, OK 1, TIMEDOUT 2, READ_MAX 3) to
     * label a successful request in the log.
     */
    private static String[] STR_RESULTS = { "ERROR", "OK", "TIMEDOUT", "READ MAX" };

    private int m_type = INVALID;

    private T3Host m_host;
    private ReplyPacket m_reply;

    /**
     * Both stay -1 unless the four-argument constructor sets them, and doRequest drops a CREATE
     * while either is negative.
     */
    private int m_createId = -1;
    private int m_iToPort = -1;


    // holds the request being built
    ByteArrayOutputStream m_streamOut = new ByteArrayOutputStream(100);

    // used for creation of requests.
    UTF8XMLStreamWriter m_xml = new UTF8XMLStreamWriter(m_streamOut);

    /**
     * Creates a request of type <i>reqType</i> for host <i>host</i>.
     * Does not create requests of type CREATE. Use an alternate constructor
     * for those.
     *
     * @param reqType
     * @param host
     */
    public LBRequest (int reqType, T3Host host) throws
                UnsupportedEncodingException,
                XMLStreamException {
        // Nothing is checked here; a null host or INVALID type only shows up when doRequest
        // returns false before connecting.
        m_host = host;
        m_type = reqType;
    }

    public LBRequest (int reqType, T3Host host, int id, int toPort) throws
                UnsupportedEncodingException,
                XMLStreamException {

        this (reqType, host);
        m_createId = id;
        m_iToPort = toPort;
    }

    /**
     * Writes <name>value</name> at the writer's current position, so it must be called while the
     * ttalbreq element is open; writer exceptions are dropped and building carries on.
     */
    public void element (String name, String value) {
        try {
            m_xml.writeStartElement (name);
            m_xml.writeCharacters (value);
            m_xml.writeEndElement();
        } catch (XMLStreamException e) {
            // do nothing
        }
    }

    /**
     * Same as the String form with the number in decimal, for example port 8080 becomes
     * <port>8080</port>.
     */
    public void element (String name, int value) {
        try {
            m_xml.writeStartElement (name);
            m_xml.writeCharacters (Integer.toString (value));
            m_xml.writeEndElement();
        } catch (XMLStreamException e) {
            // do nothing
        }
    }

    /**
     * Emits one <stat> element per entry of the host's interesting statistics, in enumeration
     * order; a non-String entry fails the cast, and doRequest's generic catch turns that into a
     * logged failure.
     */
    protected void addStats () {
        Enumeration stats = m_host.interestingStats().elements();
        while (stats != null && stats.hasMoreElements()) {
            element ("stat", (String) stats.nextElement());
        }
    }


    /**
     * builds a request packet if needed, connects to the remote
     * host, sends it and receives the reply packet
     *
     * @return  <code>true</code> if a valid reply was received
     */
    public boolean doRequest () {
        if (m_host == null || m_type == INVALID) {
            return false;
        }
        // retval starts true and is cleared on every path that ends without a valid reply packet.
        boolean retval = true;

        String strReply = null;
        String strRequest = null;
        // Receives the requestor's RESULT_ code, used only to pick the STR_RESULTS label for the
        // success log.
        int success = 0;
        LBDataRequestor lbdr = null;

        try {
            // The socket is opened before the type checks below. The finally block closes it on
            // every path, including an early return for KILL or CREATE.
            lbdr = new LBDataRequestor (m_host.getHostName(),
                        m_host.getPort());
            lbdr.connectToService();

            int iPort = 0;

            switch (m_type) {
               case ADMIN:
                   // ADMIN sends the host its own port, sample rate and window size.
                   iPort = m_host.getPort();
                   m_xml.writeStartElement ("ttalbreq");
                   m_xml.writeAttribute ("type", STR_REQS[ADMIN]);
                   element ("version", "1.0");
                   element ("port", iPort);
                   element ("samplerate", m_host.getSampleRateMillis());
                   element ("windowsize", m_host.getWindowSize());
                   m_xml.writeEndElement();
                   m_xml.flush();
                   break;

               case KILL:
                   int iID = m_host.getId();
                   // With a host id of 0, nothing is sent and the result is false.
                   if (iID == 0) {
                       return false;
                   }
                   m_xml.writeStartElement ("ttalbreq");
                   m_xml.writeAttribute ("type", STR_REQS[KILL]);
                   element ("version", "1.0");
                   element ("id", iID);
                   m_xml.writeEndElement();
                   m_xml.flush();
                   break;

               case CREATE:
                   // With the two-argument constructor both values are -1, so a CREATE built that
                   // way always stops here.
                   if (m_createId < 0) {
                       return false;
                   }
                   if (m_iToPort < 0) {
                       return false;
                   }

                   String strHost = null;

                   // Any failure reading the peer name from server policy, or an empty name, falls
                   // back to the local address this socket is bound to.
                   try {
                       strHost = ServerPolicy.getServerPolicy().getT3LBPeerName();
                   } catch (Exception e) {
                       strHost = null;
                   }
                   if (strHost == null || strHost.length() == 0) {
                       strHost = lbdr.localIP();
                   }

                   m_xml.writeStartElement ("ttalbreq");
                   m_xml.writeAttribute ("type", STR_REQS [CREATE]);
                   element ("version", "1.0");
                   element ("host", strHost);
                   element ("port", m_iToPort);
                   element ("windowsize", m_host.getWindowSize());
                   element ("samplerate", m_host.getSampleRateMillis());
                   element ("replyfreq", m_host.getReplyFreqMillis());
                   element ("percentchange", m_host.getPercentChange());
                   element ("id", m_createId);
                   // The stat elements land after id and inside ttalbreq because addStats writes
                   // at the writer's current position.
                   addStats();
                   m_xml.writeEndElement();
                   m_xml.flush();
                   break;

               case GET:
                   m_xml.writeStartElement ("ttalbreq");
                   m_xml.writeAttribute ("type", STR_REQS [GET]);
                   element ("version", "1.0");
                   m_xml.writeEndElement();
                   m_xml.flush();
                   break;
            }

            // ByteArrayOutputStream.toString decodes the UTF-8 bytes with the platform default
            // charset, and send re-encodes them with getBytes in the same charset.
            strRequest = m_streamOut.toString();

            // Writes the request and then blocks reading the reply until end of stream, the socket
            // timeout or the 8192-byte cap.
            success = lbdr.send (strRequest);

            strReply = lbdr.getReply();

            // A null reply, which happens when nothing arrived before end of stream or timeout,
            // gives false, and so does a packet that fails validation; in that second case m_reply
            // still holds the invalid packet.
            if (strReply != null) {
                m_reply = new ReplyPacket (strReply);
                if (m_reply.isValid()) {
                    m_jserverLog.requestSucceeded (m_host.getName(), STR_RESULTS[success], strRequest, strReply);
                }
                else {
                    retval = false;
                }
            }
            else {
                retval = false;
            }

        }
        catch (LBDataException e) {
            // LBDataException covers connect, write, read and empty-request failures; both catches
            // log the request type name and give false.
            m_jserverLog.requestFailed (m_host.getName(), STR_REQS[m_type], e);
            retval = false;
        }
        catch (Exception e) {
            m_jserverLog.requestFailed (m_host.getName(), STR_REQS[m_type], e);
            retval = false;
        }
        finally {
            // lbdr is null only if its constructor threw; closing a socket that readReply already
            // closed has no effect per Socket.close.
            if (lbdr != null) {
                lbdr.closeSocket();
            }
        }
        return retval;
    }

    public ReplyPacket getReply () {
        return m_reply;
    }

    /**
     * Class LBDataRequestor.
     * <p>
     * This class can connect to a Tier 3 LoadBalancing Service, send data, get a reply and disconnect.
     * A request consists of the remote hosts name, the remote port and the actual
     * request data.
     */
    private static class LBDataRequestor
    {
        /**
         * The reply is read in 256-byte chunks and capped at 8192 bytes unless a caller passes
         * another maximum.
         */
        private static final int BUF_SIZE = 256;
        private static final int DEFAULT_MAX_BYTES = 8192;

        // outcome of reading the reply
        static final int RESULT_ERROR = 0;
        static final int RESULT_OK = 1;
        static final int RESULT_TIMEDOUT = 2;
        static final int RESULT_READ_MAX = 3;

        protected String  m_host;
        protected int m_port;
        protected int m_timeout;
        protected String  m_request;
        protected int     m_result = RESULT_ERROR;

        protected InetAddress m_addrHost;
        protected InetAddress m_addrLocal;
        protected Socket        m_socket;
        protected OutputStream  m_streamOut;
        protected String        m_reply;
        protected int               m_maxBytes;

        /**
         * Fetched per instance; it supplies the default socket timeout in seconds.
         */
        private IServerPolicy sp = ServerPolicy.getServerPolicy();

        public LBDataRequestor (String host, int port)
        {
            this(host, port, -1, DEFAULT_MAX_BYTES);
        }

        public LBDataRequestor (String host, int port, int timeout)
        {
            this (host, port, timeout, DEFAULT_MAX_BYTES);
        }

        public LBDataRequestor (String host, int port, int timeout, int maxBytes)
        {
            this.m_host = host;
            this.m_port = port;
            this.m_timeout = timeout;
            // -1 selects the policy timeout converted to milliseconds for setSoTimeout, for
            // example a policy value of 30 gives 30000.
            if (m_timeout == -1)
                m_timeout = sp.getT3LBSocketTimeout()*1000;
            this.m_maxBytes = maxBytes;
        }

        /**
         * Rejects null or empty text before touching the socket, then writes and reads in the
         * caller's thread and returns the RESULT_ code; connectToService must have run first,
         * since both steps use the socket and stream it opens.
         */
        public int send (String request)
        throws LBDataException
        {
            m_request = request;

            if (m_request == null || m_request.equals(""))
                throw new LBDataException("Error - request is empty or null");

            sendRequestToService();
            readReply();

            return this.m_result;
        }
        public void connectToService()
        throws LBDataException
        {
            try
            {
                // Each resolution or connect failure is rewrapped as LBDataException carrying the
                // host or port.
                m_addrHost = InetAddress.getByName(m_host);
                m_socket = new Socket(m_addrHost, m_port);
                m_addrLocal = m_socket.getLocalAddress();
            } catch (UnknownHostException uhe) {
                throw new LBDataException("Bad Host "+m_host+" "+uhe);
            } catch (IOException ioe) {
                throw new LBDataException("Error creating socket to port "+m_port+" "+ioe);
            }

            try {
                // The timeout governs every read in readReply, where expiry becomes
                // RESULT_TIMEDOUT and keeps the bytes already read.
                m_socket.setSoTimeout(m_timeout);
                m_streamOut = m_socket.getOutputStream();
            } catch (SocketException se) {
                throw new LBDataException("Error setting socket timeout "+se);
            } catch (IOException ioe) {
                throw new LBDataException("Error getting output stream "+ioe);
            }
        }

        protected void sendRequestToService()
        throws LBDataException
        {
            try
            {
                // The flush pushes the whole request out before readReply starts blocking on the
                // reply.
                byte[] out = m_request.getBytes();
                m_streamOut.write(out);
                m_streamOut.flush();
            } catch (IOException ioe) {
                throw new LBDataException("Error writing data" + ioe);
            }
        }

        protected void readReply()
        throws LBDataException
        {
            try
            {
                InputStream istr = m_socket.getInputStream();

                m_reply = null;

                byte buf[] = null;
                int len = 0;
                int lastLen = -1;
                byte lastBuf[] = null;
                Vector<byte[]> vec = null;
                boolean readSome = true;
                int count = 0;

                while (readSome)
                {
                    // Each pass fills a fresh 256-byte chunk; the inner loop repeats reads because
                    // one read may return fewer bytes than asked for.
                    buf = new byte[BUF_SIZE];
                    int total = 0;
                    while (total < BUF_SIZE)
                    {
                        try
                        {
                            len = istr.read(buf, total, BUF_SIZE - total);
                        }
                        catch (InterruptedIOException iioe) {
                            len = -1;
                            m_result = RESULT_TIMEDOUT;
                            break;
                        }
                        // End of stream is the normal finish and gives RESULT_OK.
                        if (len < 0)
                        {
                            m_result = RESULT_OK;
                            break;
                        }
                        total += len;
                        lastLen = total;
                        // Counts stored full chunks plus this one; with 31 chunks stored the 8192
                        // cap is hit when this chunk reaches 256 bytes, and that chunk becomes the
                        // tail, giving 8192 bytes in all.
                        if ( ((count * BUF_SIZE) + total) >= m_maxBytes )
                        {
                            len = -1;
                            lastLen = total;
                            m_result = RESULT_READ_MAX;
                            break;
                        }
                    }
                    if (len == -1) // EOF or error
                    {
                        readSome = false;
                    }
                    else
                    {
                        // A chunk that filled without hitting end, timeout or cap is stored whole,
                        // and lastLen drops to 0 so an empty tail follows if the stream ends right
                        // after it.
                        if (vec == null)
                            vec = new Vector<>();
                        vec.addElement(buf);
                        count++;
                        lastLen = 0;
                    }

                    // The partial chunk is copied into lastBuf as the tail; lastLen is still -1
                    // only when the very first read hit end of stream or timed out.
                    if (lastLen != -1)
                    {
                        lastBuf = new byte[lastLen];
                        for (int i = 0; i < lastLen; i++)
                            lastBuf[i] = buf[i];
                    }
                }

                if (vec != null)
                {
                    byte[] bytes = null;
                    int pos = 0;
                    // The size is the full chunks plus the tail; for example a 300-byte reply is
                    // one 256-byte chunk plus a 44-byte tail.
                    bytes = new byte[(BUF_SIZE * vec.size()) + lastLen];

                    for (Enumeration enu = vec.elements(); enu.hasMoreElements(); )
                    {
                        buf = (byte[])enu.nextElement();
                        for (int i = 0; i < buf.length; i++)
                        {
                            bytes[pos++] = buf[i];
                        }
                    }
                    if (lastLen > 0)
                    {
                        for (int i = 0; i < lastLen; i++)
                        {
                            bytes[pos++] = lastBuf[i];
                        }
                    }
                    // Decoded with the platform default charset.
                    m_reply = new String(bytes);
                }
                else
                {
                    // A reply shorter than one chunk exists only as the tail; if nothing was read
                    // at all, m_reply stays null.
                    if (lastBuf != null)
                        m_reply = new String(lastBuf);
                }
            } catch (IOException ioe) {
               throw new LBDataException("Error reading reply " + ioe);
            }

            try {
               // Only reached when reading succeeded; after an IOException above, doRequest closes it.
               m_socket.close();
            } catch (IOException ioe) {
                log("Error closing socket "+ioe);
            }
        }

        public String getReply()
        {
            return m_reply;
        }

        /**
         * Only valid after connectToService, which stores the local address of the socket.
         */
        public String localIP()
        {
            return m_addrLocal.getHostAddress();
        }

        /**
         * Called from doRequest's finally block; it does nothing if the socket never opened.
         */
        private void closeSocket() {
            if (m_socket == null)
                return;
            try {
                m_socket.close();
            } catch (IOException ioe) {
                log("Error closing socket "+ioe);
            }
        }

        public void log(String entry) {
        }
    }
}

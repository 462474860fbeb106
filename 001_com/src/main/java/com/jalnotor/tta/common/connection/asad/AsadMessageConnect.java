package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.tta.common.asad.AsadActor;
import com.jalnotor.tta.common.asad.AsadCommand;
import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadNegotiateParamRequest;
import com.jalnotor.tta.common.asad.AsadNegotiateParamResponse;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.MessageConnect;
import com.jalnotor.tta.common.connection.raw.INegotiate;
import com.jalnotor.tta.common.connection.raw.INegotiateContext;
import com.jalnotor.tta.common.connection.raw.RawConnect;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.common.PartialPacketException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

/**
 * Defines the way that a raw connection communicates with the underlying TCP
 * layer using asad messages.
 * <p>
 * Messages read and written can optionally be passed to a PVCListener.
 * </p>
 */
public class AsadMessageConnect extends MessageConnect {

	/** message text indicating a "Bad Magic number" in an ASAD request. */
	private static final String BAD_MAGIC_NUMBER_EXCEPTION = "Bad Magic number";
	/** message text indicating a "Bad Length number" in an ASAD request. */
	private static final String BAD_LENGTH_EXCEPTION = "Bad ASAD length";
	/** message text indicating a failure to negotiate ASAD successfully */
	private static final String NEGOTIATE_NOT_SUCCESSFUL = "Negotiate response is not ErrSuccess";

	/** utility buffer to quickly read in messages magic numbers. */
	private byte[] magicBuf = new byte[4];

	/** utility buffer to quickly read in message length. */
	private byte[] lengthBuf = new byte[4];

	/** length of the message in process */
	private int len;

	/** true once the header has been read */
	private boolean readHeader;

	/** An optional listener which listens to messages. */
	private static PVCListener listener = null;

	/**
	 * Set an optional listener which will listen to messages.
	 *
	 * @param p An event listener which will receive messages.
	 */
	public static void setPVCListener(PVCListener p) {
		listener = p;
	}

	/**
	 * @return The Listener which listens for messages.
	 */
	public static PVCListener getPVCListener() {
		return listener;
	}

    /**
	 * Create a new AsadConnection and initialise the contained raw
	 * connection.
	 *
	 * @param r Raw connection to a remote socket.
	 */
	public AsadMessageConnect(RawConnect r) {
		super(r);
	}

	/**
	 * Reads the next ASAD message from the connection.
	 */
	public IMessage read() throws IOException {

        byte[] buf = null;

        // header has not been read so re-entering for second read
		try {
			if (!readHeader) {
                connect.read(magicBuf, 0, magicBuf.length);
                if (!checkMagic(magicBuf)) {
                    throw new IOException(BAD_MAGIC_NUMBER_EXCEPTION +": " + magicBuf[0] + magicBuf[1] + magicBuf[2] + magicBuf[3]);
                }
                readHeader = true;
            }

            if (len == 0) {
                connect.read(lengthBuf, 0, lengthBuf.length);
                len = getLength(lengthBuf);
                // invalid length
                if (len <= 8) {
                    throw new IOException(BAD_LENGTH_EXCEPTION);
                }
                if (len > (Runtime.getRuntime().totalMemory()/2)) {
                    throw new IOException(BAD_LENGTH_EXCEPTION);
                }
            }

            // buffer for the whole message
			buf = new byte[len];

			connect.read(buf, 8, len-8);
		} catch (PartialPacketException e) {
  		    throw e;
		}

		// reset values after read
		len = 0;
		readHeader = false;

		System.arraycopy(magicBuf, 0, buf, 0, magicBuf.length);
		System.arraycopy(lengthBuf, 0, buf, magicBuf.length, lengthBuf.length);
                
        // messages have been received!
        connectContext.notifyRead();

        /** Create the TVPacket for the listener. */
        TvPacket tvp = new TvPacket(buf);

        // Attempt to send the received packet to the listener
        if (listener != null){
            InetAddress addre;
            int port;
            
            try{
                IConnectionInformation connectionInfo =
                        this.getContext().getSubContext().
                        getNegotiateContext().getConnectionInfo();
                addre = getContext().getSubContext().getNegotiateContext().
                        getConnectionInfo().getRemoteAddress();
                port = connectionInfo.getRemotePort();
            } catch (Exception e){
                /** Exceptions are on receive paths... just assign basic info. */
                addre = getRemoteAddress();
                port = getSocket().getPort();
            }
            receivedFromClient(tvp, addre, port);
        }
		return new XAsadMessage(tvp);
	}

	public void write(IMessage m) throws IOException {
        if (listener != null){
            TvPacket tvp = new TvPacket(m.getBytes());
            InetAddress addre;
            int port;
            try{
                IConnectionInformation connectionInfo =
                        this.getContext().getSubContext().
                        getNegotiateContext().getConnectionInfo();
                addre = getContext().getSubContext().getNegotiateContext().
                        getConnectionInfo().getRemoteAddress();
                port = connectionInfo.getRemotePort();
            } catch (Exception e){
                /** Exceptions are on receive paths... just assign basic info. */
                addre = getRemoteAddress();
                port = getSocket().getPort();
            }
            receivedFromServer(tvp, addre, port);
        }
        super.write(m);
    }
    
    /** pass a packet received from the client to the listener. */
    private static void receivedFromClient(TvPacket tvp, InetAddress ia,
            int port){
        listener.receivedFromClient(tvp,
                (ia == null   ?   "Pipe" : ia.getHostName() + ":" + port));
    }
    
    /** pass a packet sent from the server to the listener. */
    private static void receivedFromServer(TvPacket tvp, InetAddress ia,
            int port){
        
        listener.receivedFromServer(tvp,
                (ia == null   ?   "Pipe" : ia.getHostName() + ":" + port));
    }

	/**
	 * Creates an INegotiate which issues a negotiate request built from the
	 * supplied setting.  The negotiation gives an exception if the negotiate
	 * fails.
	 *
	 * @param req the negotiate setting to build the request from.
	 * @return an INegotiate negotiating against the supplied request.
	 */
	public static final INegotiate getNegociateIssuer(AsadNegotiateSetting req) {
		return new AsadNegotiateIssuer (req);
	}

	/**
	 * Checks that the magic number matches an asad cookie.
	 *
	 * @param b the 4 byte array to compare.
	 *
	 * @return true if matchiong magic number.
	 */
	static final boolean checkMagic(byte[] b) {
		boolean res = true;

		res = res && b[0] == 'A';
		res = res && b[1] == 'S';
		res = res && b[2] == 'A';
		res = res && b[3] == 'D';

		return res;
	}

	/**
	 * returns the length from a 4 byte array.  This takes a 4 byte array and
	 * returns the little endian interpretation of the length.  This is an
	 * asad message convesion utitlity.
	 *
	 * @param buf the buffer to convert.
	 *
	 * @return the integer described by the buffer.
	 */
	static final int getLength(byte[] buf) {
		return
		    (buf[0]>=0 ? buf[0] : 256+buf[0])      |
			(buf[1]>=0 ? (buf[1]<<8)  : (256+buf[1])<<8 ) |
			(buf[2]>=0 ? (buf[2]<<16) :(256+buf[2]) << 16) |
			(buf[3]>=0 ? (buf[3]<<24) :(256+buf[3]) << 24);
	}

	/**
	 * Create a representation of the version strnig for sending on negotiate.
	 * ASAD requires the version number as an integer.  It is likely to be of
	 * the form:
	 *
	 *     5.60.513
	 * or
	 *     5.6.2, (5.62) etc
	 *
	 * this number is calculated as:
	 *     Major State * 100000 +
	 *     Minor State * 10000 +  (if exists)
	 *     Revision * 1000 +      (if exists)
	 *     Build                  (if exists)
	 *
	 * @param version the version string.
	 * @return the equivalent number, or 0 if it cannot be parsed.
	 */
	protected static final int versionStringToNumber(String version) {
		try {
			int loc = version.indexOf('.');
			if (loc < 1)
				return Integer.parseInt(version);

			int res = Integer.parseInt(version.substring(0, loc)) * 100000;

			// version of x.
			if (version.length() == loc + 1)
				return res;

			// version of x.y
			int pos = version.indexOf('.', loc + 1);
			if (pos == loc + 2) {
				// version of x.y.z[...]: treat as x.yz[...]
				version = version.substring(0, pos) + version.substring(pos + 1);
				pos = version.indexOf('.', loc + 1);
			}
			if (pos < 0)
				pos = version.length();
			if (pos < loc + 3) {
				if (pos == loc + 2)
					res += Integer.parseInt(version.substring(loc + 1, loc + 2)) * 10000;
				return res;
			}

			// version of x.y.zvvv[....] etc
			res += Integer.parseInt(version.substring(loc + 1, loc + 2)) * 10000;
			res += Integer.parseInt(version.substring(loc + 2, loc + 3)) * 1000;
			if (pos < version.length())
				res += Integer.parseInt(version.substring(pos+1, version.length()));

			return res;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
     * Simple static class which issues a negotiation request.  This simply
     * issues the supplied request and stores an AsadNegotiateContext
     * which can be retrieved.  This throws an exception for any failure and
     * a read error for a partial read of the negotiate packet.
     */
    private static class AsadNegotiateIssuer implements INegotiate {
    	/** used for throwing illegal access if negotiate has previously failed. */
    	private static final String NORESPONSE_EXCEPTION = "No negotiate response";

        private IAsadNegotiateContext asadNegotiateContext;

        private XAsadMessage request;
        
        /** stores the negotiate settings used when negotiating. */
        private AsadNegotiateSetting setting;
        
        /**
         * set up the request for the request setting.
         */
        public AsadNegotiateIssuer(AsadNegotiateSetting setting) { 
        	this.setting = setting;
            request = getNegotiateRequest(setting, 0);
        }

        /**
         * @see INegotiate#negotiate(InputStream, OutputStream, Socket)
         */
        public void negotiate(InputStream is, OutputStream os, Socket s)
        	throws IOException {

            if (listener != null){
                receivedFromServer(new TvPacket(request.getBytes(),
                        request.getLength()),
                        (s == null ?     null        :   s.getInetAddress()),
                        (s == null ?     0           :   s.getPort()    )    );
            }
            os.write(request.getBytes(), 0, request.getLength());
            os.flush();

            /** Get the init response from the server and pass it to the
             *  listener. */
            TvPacket tvpResponse = getResponse(is);
            if (listener != null){
                receivedFromClient(tvpResponse, s == null ? null :
                    s.getInetAddress(), s == null ? 0 : s.getPort());
            }
            XAsadMessage response = new XAsadMessage(tvpResponse);

            if (response.errorcode() != 0) {
             throw new IOException(NEGOTIATE_NOT_SUCCESSFUL);
            }

            asadNegotiateContext = new AsadNegotiateContext(
                    new AsadNegotiateParamRequest(request.param().copy()),
                    new AsadNegotiateParamResponse(response.param().copy()),
                    0 != response.flag_encrypted(), s);
            
            // now authenticate using SKID if we have one
            authenticateSkid(setting, is, os, s == null ? null : s.getInetAddress().getHostName());

        }

        /**
         * Authenticate using SKID
         */
        private void authenticateSkid(AsadNegotiateSetting setting, InputStream is, OutputStream os, String address) throws IOException {
        	
        	// work out the ID to use
        	String id = setting.getSkidId();
        	
        	if (id == null) {
        		id = ArrayAdminUtil.getSkidId(address);
        	}
        	
        	// first get the key   	
        	Key key = null;
        	
        	KeyStore keystore = setting.getSkidKeyStore();
        	
        	if (keystore == null)
        		return;
        	
        	try {
        		key = keystore.getKey(id, null);
        	} catch (Exception e) {
        		return;
        	}
        	
        	if (key == null) {
        		key = ArrayAdminUtil.getSkidKey(address);
        		if (key == null)
        			return;
        	}
        	
        	// create an autheniticatin object
        	AsadSKIDClientContext auth;
        	
        	try {
        		auth = new AsadSKIDClientContext(key, id);
        	} catch (InvalidKeyException e) {
        		throw new IOException("Invalid key when trying to authenticate using SKID");
        	} catch (NoSuchAlgorithmException e) {
        		throw new IOException("Invalid algorithm when trying to authenticate using SKID");
        	}
        	
        	// write the first request
        	XAsadMessage msg;
        	
        	msg = auth.getFirstRequest(setting, 1);
        	os.write(msg.getBytes(), 0, msg.getLength());
        	os.flush();
        	
        	// read the second request
        	TvPacket response;
        	
        	response = getResponse(is);
        	
        	msg = auth.getSecondRequest(setting, 2, new XAsadMessage(response));
        	os.write(msg.getBytes(), 0, msg.getLength());
        	os.flush();
        	
        	// read the final response
        	response = getResponse(is);
        	
        	if (auth.checkFinalResponse(setting, new XAsadMessage(response))) {
        		try {
        			((AsadConnectionInformation)this.getContext().getConnectionInfo()).setSKIDId(auth.getBobsID());
        		} catch (ClassCastException e) {
        			// we failed - should never happen
        		} catch (IllegalAccessException e) {
        			// this should not happen either
        		}
        	}
        }
        
        /**
         * Reads the next asad response from the input stream.
         * @param is the stream to read from
         * @return the asad response
         * @throws IOException 
         */
        private TvPacket getResponse(InputStream is) throws IOException {
        	int len;
        	
        	byte[] magic = new byte[4];
        	byte[] blen = new byte[4];
        	
    		for (int n = 0; n < 4;)	{
    			n += (len = is.read(magic, n, 4 - n));
    			
    			if (len < 0) {
    				throw new EOFException();
    			}
    		}
    		
    		//validate magic number
    		if (!AsadMessageConnect.checkMagic(magic))
    			throw new IOException(BAD_MAGIC_NUMBER_EXCEPTION);
    		
    		// read length of data 		
    		for (int n = 0; n < 4;)	{
    			n += (len = is.read(blen, n, 4 - n));

    			if (len < 0)
    				throw new EOFException();
    		}
    		
    		int length = AsadMessageConnect.getLength(blen);
    		if (length <= 8) {
    			throw new IOException(BAD_LENGTH_EXCEPTION);
    		}
    		    		
    		byte[] data = new byte[length];
    		
    		for (int n = 8; n < length; ) {
    			n += (len = is.read(data, n, length - n));
    			
    			if (len < 0)
    				throw new IOException();
    		}

    		// copy magic and length to data
    		System.arraycopy(magic, 0, data, 0, magic.length);
    		System.arraycopy(blen, 0, data, 4, blen.length);
    		
    		return new TvPacket(data);
        }

		public final INegotiateContext getContext() throws IllegalAccessException {
            if (asadNegotiateContext == null) {
                throw new IllegalAccessException(NORESPONSE_EXCEPTION);
            }

            return asadNegotiateContext;
        }
        
        private XAsadMessage getNegotiateRequest(AsadNegotiateSetting requestp,
                int tid) {
    		// now marshal to a Xasad Negotiate
    		XAsadMessage request = new XAsadMessage ();
    		request.protocol_version(requestp.getProtocolVersion());
    		     request.flag_encrypted(requestp.isEncrypted() ?(byte)1 : (byte)0);
    		     request.flag_compressed(requestp.isCompressed() ? (byte)1 : (byte)0);
    		     request.flag_response_expected((byte)1);
    		     request.flag_extended_error_info((byte)0);
    		     request.flag_reliable_delivery((byte)0);
    		     request.flag_prerequisite_must_succeed((byte)0);
    		     request.flag_operation_properties((byte)0);
    		request.transactionid(tid);
    		request.prerequisite_transaction_id(0);
    		request.errorcode(0);
    		request.locale(requestp.getLocaleOfRequest());
    		     AsadCommand asadCommand = new AsadCommand();
    		     asadCommand.command(0);
    		request.command(asadCommand);
    		     AsadList list = new AsadList(AsadActor.class);
    		request.actors_length(list.length());
    		request.actors(list);

    		AsadNegotiateParamRequest params = new AsadNegotiateParamRequest();
    		     AsadList lst = requestp.getFeatureList() != null ? requestp.getFeatureList() : new AsadList(AsadFeature.class);
    		     AsadFeatureList asadlist = new AsadFeatureList ();
    		                     asadlist.items(lst);
    		                     asadlist.items_length(lst.length());

    		params.features(asadlist);
    		    if (requestp.getNegotiateType() == 1) {
    		     params.type(1);
    		    } else {
    		     params.type(2);
    		    }
    		params.software(new AsadString (requestp.getSoftware()));
    		params.version(new AsadString (requestp.getVersion()));
    		params.versionnumber(requestp.getVersionNumber());
    		params.max_version_supported(requestp.getMaxVersionSupported());
    		params.max_transaction_history(requestp.getDesiredTransactionHistory());

    		request.param_length(params.howBig());
    		request.param(params);
    		
    		return request;
        }
    }
}

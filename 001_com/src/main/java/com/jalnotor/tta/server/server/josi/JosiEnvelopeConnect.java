package com.jalnotor.tta.server.server.josi;

import com.jalnotor.cid.security.skid.AuthenticationException;
import com.jalnotor.cid.security.skid.SKIDMark;
import com.jalnotor.cid.security.skid.SKIDServer;
import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.security.logging.PeerAuthLogPolicy;
import com.jalnotor.tta.server.server.EnvelopeConnect;
import com.jalnotor.tta.server.server.SimpleSkidConnectionInformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * Performs the SKID negotiation process for JOSI connections
 *
 */
public class JosiEnvelopeConnect extends EnvelopeConnect {

	private static final PeerAuthLogPolicy log = PeerAuthLogPolicy.POLICY;

	/*
	 * Instance Variables
	 */
	private RawClientConnect connect;
	private SimpleSkidConnectionInformation connectionInfo;

	/**
	 * @param connect the raw connection to negotiate over
	 * @param connectionInfo receives the SKID id once negotiated
	 */
	public JosiEnvelopeConnect(RawClientConnect connect,
			SimpleSkidConnectionInformation connectionInfo) {
		super(new JosiMessageConnect(connect));
		this.connect = connect;
		this.connectionInfo = connectionInfo;
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public void negotiate(boolean isOurMove) throws IOException {
		log.peerAuthJosiNegotiateStart();
		if (connect == null) {
			// Already negotiated
			return;
		}
		try {
			Key key = ServerPolicy.getServerPolicy().getKeyStore().getKey("tta.server.peer", null);
			if (key == null) {
				log.peerAuthJosiNegotiateNoKey("tta.server.peer");
				throw(new IOException("Failed to negotiate JOSI connection."));
			} else {
				log.peerAuthJosiNegotiateGotKey("tta.server.peer");
			}
			SKIDServer skidServer = new SKIDServer(key, "tta.server.peer");

			String skidId = authenticateSKID(connect.getInputStream(),
					connect.getOutputStream(), skidServer);
			connectionInfo.setSkidId(skidId);
			if (skidId != null) {
				log.peerAuthJosiNegotiateSuccess(skidId);
			} else {
				log.peerAuthJosiNegotiateFailure(null);
			}
		}
		catch(GeneralSecurityException e) {
			log.peerAuthJosiNegotiateException(e);
			throw new IOException("Caught: " + e);
		}
		catch(AuthenticationException e) {
			log.peerAuthJosiNegotiateException(e);
			throw new IOException("Caught: " + e);
		}
		catch(IOException e) {
			log.peerAuthJosiNegotiateException(e);
			throw e;
		}
		connect = null;
		connectionInfo = null;
	}

	/**
	 * Reads the raw data stream, ensures the skid library receives the data in
	 * the correct format, and outputs any data returned by skid
	 * 
	 * @param input the stream to read from
	 * @param output the stream to write to
	 * @param skidLibrary the SKID server performing the authentication
	 * @return the SkidId that was received from authentication, and null if
	 *         authentication failed
	 * @throws AuthenticationException
	 * @throws IOException
	 */
	String authenticateSKID(InputStream input,
		OutputStream output, SKIDServer skidLibrary)
			throws AuthenticationException, IOException {
		String skidId = null;
		byte[] buffer = { 0, 0, 0, 0, 0 };
		int bufferLength = 5;

		do {
			int length = input.read(buffer, 5 - bufferLength, bufferLength);
			if (length > 0) {
				bufferLength -= length;
			} else if (length == -1) {
				throw new IOException("Bad JOSI Header");
			}
		} while (bufferLength > 0);

		try {
			String magic = new String (buffer, "utf8");
			if (!magic.equals("JOSI2")) {
				throw new IOException("Bad magic \"" + magic + "\"");
			}
		} catch (UnsupportedEncodingException e2) {
			throw(new IOException("Unsupported encoding: " + e2));
		}

		bufferLength = 1;

		do {
			int length = input.read(buffer, 1 - bufferLength, bufferLength);
			if (length > 0) {
				bufferLength -= length;
			} else if (length == -1) {
				throw new IOException("Missing Data");
			}
		} while (bufferLength > 0);

		//step 1: get a randomn number
		int randomLength = skidLibrary.getRandLength();
		byte[] random = new byte[randomLength];

        bufferLength = randomLength;

		do {
			int length = input.read(random, randomLength - bufferLength, bufferLength);
			if (length > 0) {
				bufferLength -= length;
			} else if (length==-1) {
				throw new AuthenticationException("Protocol Error: Random number length wrong");
			}
		} while (bufferLength > 0);
        //step 2 get skid
		buffer = new byte[1];
		StringBuilder buf = new StringBuilder(); // to receive skid id
		int i = input.read(buffer, 0, 1);

		while ((i!=-1)&&(buffer[0]!='\n')) {

            if (i==1) {
                buf.append(new String(buffer, "ascii"));
            }
            i = input.read(buffer, 0, 1);
        }
        //step 3 send the skid-mark
		skidId = buf.toString();

		SKIDMark bobsSKIDMark = skidLibrary.getBobsSKIDMark(random, skidId);
		output.write(bobsSKIDMark.getR());
		output.write(bobsSKIDMark.getMAC());
		output.write(
			skidLibrary.getBobsId().getBytes("ascii"));
        output.write('\n');
        output.flush();

        //step 4 - receive Alice's skid-mark

        int macLength = skidLibrary.getMACLength();     // get credentials
        byte[] alicesSKIDMark = new byte[macLength];
        bufferLength = macLength;
        do {

            int length = input.read(alicesSKIDMark, macLength - bufferLength, bufferLength);
			if (length > 0) {
				bufferLength -= length;
			} else if (length == -1) {
				output.write('\0');
                output.flush();
				throw(new AuthenticationException("Protocol Error: MAC length wrong"));
			}
		} while (bufferLength > 0);

        output.write(skidLibrary.authenticateAlicesMAC(alicesSKIDMark)? 1:0);

        output.flush();

		return skidLibrary.authenticateAlicesMAC(alicesSKIDMark)? skidId : null;

	}
}

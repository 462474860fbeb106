/*
 * Opens a peer connection, authenticates it with SKID, then exchanges SOAP messages over it. The
 * constructor picks an SSL or plain raw connection from server policy, applies the read timeout
 * and authenticates. If any step fails, the raw connection is closed before the exception leaves.
 * After construction, submit sends a request and returns a reader for getResponse or
 * getForwardedResponse to parse, and close releases the connection.
 */
package com.jalnotor.tta.common.connection.soap;

import com.jalnotor.cid.common.TNS;
import com.jalnotor.cid.security.skid.AuthenticationException;
import com.jalnotor.cid.security.skid.SKIDClient;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.connection.raw.RawConnect;
import com.jalnotor.tta.common.connection.raw.RawServerSSLSocketConnect;
import com.jalnotor.tta.common.connection.raw.RawServerSecureSocketConnect;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.common.PartialPacketException;
import com.jalnotor.tta.server.server.soap.Convertor;
import com.jalnotor.tta.server.server.soap.SOAPLogPolicy;
import com.jalnotor.tta.server.server.soap.SOAPMessageConnect;
import com.jalnotor.tta.server.server.soap.SOAPParser;
import com.jalnotor.tta.server.server.soap.SOAPReader;
import com.jalnotor.tta.server.server.soap.SOAPRequestMessage;
import com.jalnotor.tta.server.server.soap.SOAPSkidServer;
import com.jalnotor.tta.server.server.soap.WebserviceRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.Key;
import java.security.KeyStore;

public class SOAPPeerConnection
{	
	/**
	 * Set by the constructor before authentication and shared by submit and close.
	 */
	RawConnect raw;

	public SOAPPeerConnection(String peer, int port, int timeout)
		throws IOException, AuthenticationException
	{
		TNS tns =null;
		boolean connected = false;
		
		try
		{
			tns = new TNS("SPC:" + peer, true);
			
			InetAddress localAddr = null;
			
			// The non-SSL branch passes local port 0, so RawServerSecureSocketConnect gets its
			// socket from socketFactory with connection type 1.
			if (BasicServerPolicy.getBasicServerPolicy().isPeerSSLEnabled()) {
				Socket s = new Socket();
				// A timeout of zero or less becomes 0, which Socket.connect treats as no connect
				// timeout.
				s.connect(new InetSocketAddress(peer, port), timeout <= 0 ? 0 : timeout);
				raw = new RawServerSSLSocketConnect(s, null, timeout);
				
			} else {
				//create raw server socket stream with raw connect overlaying it
				raw = new RawServerSecureSocketConnect(port, peer, 0, localAddr, null, timeout);
			}

			// -1 leaves the read timeout untouched, 0 sets an unlimited read timeout, and a
			// positive value makes blocking reads fail with SocketTimeoutException.
			if (timeout > -1)
			{
				if (raw.getSocket() != null)
					raw.getSocket().setSoTimeout(timeout);
			}
				
			// Runs only once raw is open; connected is set only after it succeeds, which keeps the
			// finally block from closing raw.
			authenticateSKID(peer);
			connected = true;
		}
		catch (SocketTimeoutException e)
		{
			SOAPLogPolicy.POLICY.requestError("timeout", "Connection to "+peer+":"+port+" timed out", e);
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			// Runs on success and failure alike: the TNS is reset and a half-built connection is
			// closed, with any close error swallowed so the original exception is the one thrown.
			if (tns != null)
				tns.reset();
			if (!connected && raw != null)
			{
				try
				{
					raw.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}
	
	//Send out the SOAP Message and get back a Reader that can be parsed by the SOAPParser class 
	public SOAPReader submit(SOAPSender sender)
	throws Exception
	{	
		// Flushes before reading so no part of the request stays buffered while this side blocks
		// on the reply.
		byte[] bytes = sender.toUncompressedByteArray();
		raw.write(bytes, 0, bytes.length);
		raw.flush();
		SOAPMessageConnect smCon = new SOAPMessageConnect(raw);
		SOAPRequestMessage srMsg = null;

		// Retries on partial packets. A read timeout, any other IOException or a
		// non-null message ends the loop.
		while (srMsg == null)
		{
			try
			{
				// A null from read also keeps the loop going.
				srMsg = (SOAPRequestMessage) smCon.read();
			}
			catch (SocketTimeoutException e)
			{
				SOAPLogPolicy.POLICY.requestError("timeout", "Reading peer SOAP response timed out. (peer="+((raw.getSocket() != null)?raw.getSocket():"unknown")+" request="+sender.getProcessorName()+"->"+sender.getFunctionName()+")", e);
				throw e;
			}
			catch (IOException iox)
			{//keep trying on partial packets, give up on any other error
				if (!(iox instanceof PartialPacketException))
					throw iox;
			}
		}

        return srMsg.getReader();
	}
	
	public Object getResponse(SOAPReader reader)
	throws SOAPCallException
	{
		WebserviceRequest wr = null;
		Object response = null;
		// A fault code, or any exception while parsing or converting, yields null, so the return
		// value does not tell a fault from a failure.
		try {
            SOAPParser parser = new SOAPParser(reader);
            wr = parser.parse();
			if (wr.getFaultCode() != null) {				
				return response;
			}

            Convertor convertor = new Convertor(wr.isDocLit());
			response = convertor.convertResponse(wr);
		} catch (Exception e) {
		}
		
		return response;
	}
	
	public WebserviceRequest getForwardedResponse(SOAPReader reader)
	{
		WebserviceRequest wr = null;
		// Any parse exception is swallowed and null is returned.
		try {
            SOAPParser parser = new SOAPParser(reader);
            wr = parser.parseForwardedResponse();
		} catch (Exception e) {			
		}
		return wr;
	}
	
	private void authenticateSKID(String peer)
	throws AuthenticationException
	{
		try
		{
			KeyStore ks =
				BasicServerPolicy.getBasicServerPolicy().
					getKeyStore();
			// The peer's SKID id is used as the key alias, and the key is read with a null
			// password.
			String skidId = ArrayAdminUtil.getSkidId(peer);
			Key key = ks.getKey(skidId, null);
			new SKIDClient(key).authenticate(new SOAPSkidServer(this), skidId);
		}
		catch (Exception e)
		{
			// Any other exception is rewrapped as AuthenticationException carrying only its
			// message, so callers handle a single type.
			if (e instanceof AuthenticationException)
			{
				throw (AuthenticationException) e;
			}
			else
			{
				throw new AuthenticationException(e.getMessage());
			}
		}
	}
	
	public void close() throws IOException
	{
		// raw is non-null once the constructor has returned normally.
		raw.close();
	}
}

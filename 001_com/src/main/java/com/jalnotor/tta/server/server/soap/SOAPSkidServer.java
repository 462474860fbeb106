/*
 * Implements the ISKIDServer calls by sending each as a SOAP RPC request over a
 * SOAPPeerConnection. buildSKIDRequest wraps the method name and arguments, submit sends it and
 * returns a SOAPReader, and getResponse turns the reply into a value that each method casts to its
 * expected type. Every failure on that path is reported as an AuthenticationException, and
 * initialise does nothing.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.security.skid.AuthenticationException;
import com.jalnotor.cid.security.skid.ISKIDServer;
import com.jalnotor.cid.security.skid.SKIDMark;
import com.jalnotor.tta.common.connection.soap.SOAPPeerConnection;
import com.jalnotor.tta.common.soap.SOAPSender;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * A skid server reached over a SOAP peer connection. Each SKID call is
 * sent as a SOAP RPC request to the peer's skid processor.
 *
 */
public class SOAPSkidServer implements ISKIDServer {
    private SOAPPeerConnection m_connection;
    
    public SOAPSkidServer(SOAPPeerConnection conn) {
    	this.m_connection = conn;
    }

    public SKIDMark getBobsSKIDMark(byte[] alicesMAC, String skIdentifier)
        throws AuthenticationException
    {
		try
		{
            // The MAC bytes go as arg0 and the identifier as arg1.
            SOAPSender sender = buildSKIDRequest("getBobsSKIDMark", new Object[] {alicesMAC, skIdentifier});
            SOAPReader reader = m_connection.submit(sender);
            // The reply must be a Vector of at least three elements with Base64 strings at
            // positions 0 and 2; a wrong type or short vector throws and is turned into the
            // exception below.
            Vector response = (Vector)m_connection.getResponse(reader);
            
            // The reply holds the key data, the identifier and the encrypted MAC
            return new SKIDMark( Base64.decode((String)response.elementAt(0)),
            					 (String)response.elementAt(1),
            					 Base64.decode((String)response.elementAt(2)));
        }
        catch (Exception e)
        {
        	throw new AuthenticationException("SKID authentication failed");
        }
        }    

    public boolean authenticateAlicesMAC(byte[] authenticationMark)
        throws AuthenticationException
        {
		try
		{
			
            Vector vector = new Vector();
            // The mark is sent wrapped in a one-element Vector as the single argument arg0.
            vector.addElement(authenticationMark);

			
            SOAPSender sender = buildSKIDRequest("authenticateAlicesMAC", new Object[] {vector});
            SOAPReader reader = m_connection.submit(sender);
            // The reply must decode to a Boolean; anything else throws a ClassCastException,
            // reported below.
            return ((Boolean)m_connection.getResponse(reader)).booleanValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new AuthenticationException("SKID authentication failed");
		}
        }

    public void initialise(Key privateKey, String skIdentifier)
        throws InvalidKeyException, NoSuchAlgorithmException
    {

    }
    
	private SOAPSender buildSKIDRequest(String method, Object[] args) {
        SOAPSender soapSender = new SOAPSender(false);
        
       	soapSender.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/skid");
		soapSender.setProcessorName("skid");
		soapSender.setFunctionName(method);
		
		// Arguments are named arg0, arg1, ...
		for(int i=0; i<args.length; i++) {
			// The declared type is each value's runtime class, so a null argument throws
			// NullPointerException, which the callers report as an AuthenticationException.
			soapSender.addArgument("arg"+Integer.toString(i), args[i].getClass(), args[i]);
		}
		
		return soapSender;
	}
}

/*
 * Acts as the server side of a SKID handshake by relaying each step as a message over one proxy
 * connection. getBobsSKIDMark sends bob's bytes and returns the mark read back from the reply.
 * authenticateAlicesMAC sends the MAC and returns whether it was accepted. getKey loads the key
 * from a key store found under the catalina.home system property. Every send uses the connection
 * given at construction, and initialise does nothing.
 */
package com.jalnotor.tta.soap.services.proxy;

import com.jalnotor.cid.security.skid.AuthenticationException;
import com.jalnotor.cid.security.skid.ISKIDServer;
import com.jalnotor.cid.security.skid.SKIDMark;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class SOAPSKIDServer implements ISKIDServer 
{
	public static final String JSERVER_ID      = "JServer";
    public static final String SOAP_PROXY_ID   = "tta.server.localpeer";
    
    private static final String TARGET_SKID            = "http://sgd.sun.com/webservices/rpc/skid";
    private static final String GET_BOBS_SKIDMARK      = "getBobsSKIDMark";
    private static final String AUTH_ALICES_MAC        = "authenticateAlicesMAC";
    private static final String catalinaHome           = "catalina.home";
    
    private IProxyConnection m_Connection ;
    
    /**
     * @param connection
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public SOAPSKIDServer(IProxyConnection connection) throws InvalidKeyException, NoSuchAlgorithmException
    {
    	m_Connection = connection ;
    }
    
    /* (non-Javadoc)
     * @see com.jalnotor.cid.security.skid.ISKIDServer#getBobsSKIDMark(byte[], java.lang.String)
     */
    @Override
    public SKIDMark getBobsSKIDMark(byte[] bob, String messageID)
    {
        SoapRpcSkidBobMessage msg = new SoapRpcSkidBobMessage(bob, messageID);
   	 	try
   	 	{
	   	 	// Every send in this class passes -1 as the timeout. An IOException is logged and
	   	 	// yields null instead of a mark, so callers must cope with null.
	   	 	m_Connection.send(msg, -1l);      // will request mac
	   	 }
	   	 catch (IOException e)
	 		{
	   	 	log("Error in send:" + e);
	   	 	return null ;
	 		}
	   	 	
   	 	// The mark is read from the message after send returns, so it depends on send having
   	 	// filled in the reply.
   	 	return msg.getSKIDMark();

    }

    /* (non-Javadoc)
     * @see com.jalnotor.cid.security.skid.ISKIDServer#authenticateAlicesMAC(byte[])
     */
    @Override
    public boolean authenticateAlicesMAC(byte[] alice) throws AuthenticationException
    {
        SoapRpcSkidAliceMessage msg = new SoapRpcSkidAliceMessage(alice);
   	 	try
   	 	{
   	 		// Any exception from the send, not only IOException, is logged and reported as a
   	 		// rejection (false) rather than thrown.
   	 		m_Connection.send(msg, -1l);
   	 	}
   	 	catch (Exception e)
   	 	{
   	 		log ("Send failed");
   	 		return false ;
   	 	}
   	 	
   	 	return msg.getAccepted();
    }

    /**
     * Takes the MAC out of a mark and delegates to the byte-array overload, so send failures here
     * also come back as false.
     */
    public boolean authenticateAlicesMAC(SKIDMark mark) throws AuthenticationException
    {
	    // O.K. we've got the MAC for Alice's challange, lets verify whether we think it is Alice or not!!
	    return this.authenticateAlicesMAC(mark.getMAC());
    }

    /* (non-Javadoc)
     * @see com.jalnotor.cid.security.skid.ISKIDServer#initialise(java.security.Key, java.lang.String)
     */
    @Override
    public void initialise(Key key, String peerID) throws InvalidKeyException, NoSuchAlgorithmException
    {
        // UNUSED
    }

    /**
     * Load the SOAP proxy key from the server key store under catalina.home
     */
    public Key getKey() throws AuthenticationException 
    {
        Key    key = null;
        String filename;
        FileInputStream fis = null ;
    
                        // The key store path is built from this system property; without it no
                        // file can be located, so authentication fails at once.
                        String catalinaHomePath = System.getProperties().getProperty(catalinaHome);

                        if (catalinaHomePath == null)
                        {
                                // Catalina not available;
                                throw new AuthenticationException ("Could not get catalina.home from environment.") ;
                        }
                    
                    // For example, with catalina.home set to /opt/tc and a slash separator, the
                    // file is /opt/tc/webapps/soap/WEB-INF/server.keys.
                    filename = catalinaHomePath + File.separator + "webapps" + File.separator + "soap" + 
                                    File.separator + "WEB-INF" + File.separator + "server.keys" ;

                        try
                        {
                        KeyStore ks = KeyStore.getInstance("fks", "Lorranix");
                        fis = new FileInputStream(filename);
                    ks.load(fis, null);

                    // Yields null if the store has no entry under the proxy ID, and that null is
                    // returned to the caller unchanged.
                    key = ks.getKey(SOAP_PROXY_ID, null);
                }
                catch (IOException e)
                {
                    log("Error getting skid key");
                    throw new AuthenticationException("Could not access the secret key file");
                }
                catch (GeneralSecurityException e)
                {
                    log("Error loading keystore " + e);
                    throw new AuthenticationException("Could not load the keystore " + e);
                }
                finally
                {
                    // The stream is closed whether loading succeeded or failed, and a failed close
                    // is ignored so it cannot hide the exception being thrown.
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException ioEx) { /* ignore */ }
                    }
                }
                
                return key;
    }
    
	private void log (String data)
    {
        System.out.println(new Date().toString() + " AxisSOAPSKIDServer");
		System.out.println(data)  ;
    }
}

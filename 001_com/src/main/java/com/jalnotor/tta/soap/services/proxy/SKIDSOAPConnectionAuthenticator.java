/*
 * Runs a SKID authentication handshake over one proxy connection. A SOAPSKIDServer built on that
 * connection supplies the key and relays the exchange, and a SKIDClient authenticates against it
 * under the proxy ID.
 */
package com.jalnotor.tta.soap.services.proxy;

import com.jalnotor.cid.security.skid.SKIDClient;

import java.security.Key;
import java.util.Date;

public class SKIDSOAPConnectionAuthenticator implements ISOAPConnectionAuthenticator 
{
	private IProxyConnection m_Connection ;
	
	public SKIDSOAPConnectionAuthenticator (IProxyConnection conn)
	{
		m_Connection = conn ;
	}
	
	@Override
	public void startAuthenticationHandShake() throws Exception 
	{
		try
		{
			SOAPSKIDServer server = new SOAPSKIDServer(m_Connection);
			Key key = server.getKey() ;
	        SKIDClient skidClient = new SKIDClient(key);
	
	        skidClient.authenticate(server, SOAPSKIDServer.SOAP_PROXY_ID);
		}
		catch (Exception e)
		{
			log("SKID authentication failed: " + e);
			e.printStackTrace(System.out);
			// Rethrown after logging, so the caller still sees the handshake fail.
			throw e ;
		}
	}
	
	private void log(String data)
    {
        System.out.println(new Date().toString() + " AxisSKIDSOAPConnectionAuthenticator");
        System.out.println(data)  ;
    }
}

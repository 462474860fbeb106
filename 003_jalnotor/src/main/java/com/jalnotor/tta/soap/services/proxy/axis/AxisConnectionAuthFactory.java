/*
 * Maps an authentication type name, compared without regard to case, to an authenticator bound to
 * the connection supplied at construction.
 */
package com.jalnotor.tta.soap.services.proxy.axis;

import com.jalnotor.tta.soap.services.proxy.ISOAPConnectionAuthenticator;

public class AxisConnectionAuthFactory {

	public final static String SKID = "SKID";
	public final static String NOAUTH = "NOAUTH";
	
	private IAxisProxyConnection m_Connection;
	
	public  AxisConnectionAuthFactory(IAxisProxyConnection s) {
		m_Connection = s;
	}
	
	/**
	 * A null or unrecognised type gets the same no-op authenticator as NOAUTH, because
	 * equalsIgnoreCase returns false for null.
	 */
	public ISOAPConnectionAuthenticator getConnectionAuthenticator(String type) {
		if (SKID.equalsIgnoreCase(type))
			return new AxisSKIDSOAPConnectionAuthenticator(m_Connection);
		if (NOAUTH.equalsIgnoreCase(type))
			return new AxisNULLSOAPConnectionAuthenticator(m_Connection);
		else
			return new AxisNULLSOAPConnectionAuthenticator(m_Connection);
	} 
	
}

package com.jalnotor.tta.soap.services.proxy.axis;

import com.jalnotor.tta.soap.services.proxy.ISOAPConnectionAuthenticator;

/** NULL said authenticator - do not do anything during the handshake period! */
public class AxisNULLSOAPConnectionAuthenticator implements ISOAPConnectionAuthenticator {
	
	/**
	 * The connection is ignored and the handshake sends nothing.
	 */
	public  AxisNULLSOAPConnectionAuthenticator(IAxisProxyConnection c) {
	}
	
	public void startAuthenticationHandShake() throws Exception {
		//do nothing
	}
}

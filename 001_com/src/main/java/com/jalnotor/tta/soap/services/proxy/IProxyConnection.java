/*
 * Sends SOAP messages with a timeout and can be closed.
 */
package com.jalnotor.tta.soap.services.proxy;

import java.io.IOException;

public interface IProxyConnection {

	boolean send(SoapMessage message, long timeOut) throws IOException ;
	
	public void close() throws IOException ;

}

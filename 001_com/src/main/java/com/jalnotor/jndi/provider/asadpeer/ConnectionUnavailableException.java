/*
 * A CommunicationException subtype signalling an unavailable connection, constructed with or
 * without a message.
 */
package com.jalnotor.jndi.provider.asadpeer;

import javax.naming.CommunicationException;

public class ConnectionUnavailableException extends CommunicationException {
	public ConnectionUnavailableException() {
		super();
	}
	
	public ConnectionUnavailableException(String msg) {
		super(msg);
	}
}

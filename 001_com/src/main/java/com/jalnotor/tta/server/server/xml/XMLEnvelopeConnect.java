/*
 * Wraps a raw client connection in the XML framing reader and tracks whether init has assigned a
 * connection id.
 */
package com.jalnotor.tta.server.server.xml;

import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.server.server.EnvelopeConnect;
import com.jalnotor.tta.server.websocket.WebsocketConnectionHandler;

public class XMLEnvelopeConnect extends EnvelopeConnect {
	private String connId;
	private boolean initialised;
	
	public XMLEnvelopeConnect(RawClientConnect connect) {
		super(new XMLMessageConnect(connect));
	}
	
	public void setConnId(String connId) {
		this.connId = connId;
		this.initialised = true;
	}
	
	public boolean isInitialised() {
		return initialised;
	}
	
	/**
	 * Delegates to the base-class close, skipping the override below.
	 */
	public void closeConnection() {
		super.close();
	}
	
	/**
	 * Only deregisters the id from the websocket handler and logs; it does not call the base
	 * close.
	 */
	public void close() {
		if (connId != null) {
			XMLLogPolicy.POLICY.closeConnection(connId);
			WebsocketConnectionHandler.getHandler().removeConnection(connId);
		}
		else {
			XMLLogPolicy.POLICY.closeUnInitConnection();
		}
	}
}

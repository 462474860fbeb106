/*
 * Holds one client's submission channel together with its connection id, port, device and
 * capability lists and user name. It also serves as a cache entry. Adding or removing it does
 * nothing, but when the cache expires it, a SOAP "logout" call is submitted over the held channel.
 * A failed write is logged, not rethrown.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.cache.Cache;
import com.jalnotor.cid.cache.CachedObject;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.server.ISubmissionToClient;
import com.jalnotor.tta.server.server.soap.SOAPResponseMessage;

import java.io.IOException;

public class ServerOutpostConnection implements CachedObject {
	private ISubmissionToClient m_submitter;
	private int m_port;
	private String m_connId;
	private String[] m_clientCapabilities;
	private String[] m_devices;
	/**
	 * Kept only for display; no logic in this class reads it.
	 */
	private String m_username = null; //just informational
	
	public ServerOutpostConnection(ISubmissionToClient conn, String connId, int port, String[] devices, String[] clientCapabilities, String userName) {
		m_submitter    = conn;
		m_connId       = connId;
		m_port         = port;
		m_devices      = devices;
		m_clientCapabilities = clientCapabilities;
		m_username     = userName;
	}
	
	public ISubmissionToClient getConnection() {
		return m_submitter;
	}
	
	public String getConnId() {
		return m_connId;
	}
	
	public int getPort() {
		return m_port;
	}
	
	public void setDevices(String[] devices) {
		m_devices = devices;
	}
	
	public String[] getDevices() {
		return m_devices;
	}
	

	public void setCapabilities(String[] caps) {
		m_clientCapabilities = caps;
	}
	
	public String[] getCapabilities() {
		return m_clientCapabilities;
	}
	
	public String getUsername() {
		return m_username;
	}
	
	public void objectAdded(Cache c, Object key) {
		
	}
	
	public void objectRemoved(Cache c, Object key) {
		
	}

	/**
	 * The key passed in by the cache names the connection in the log message if the logout cannot
	 * be written.
	 */
	public void objectExpired(Cache c, Object key) {
		SOAPSender sender = new SOAPSender(false);

		sender.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
		sender.setProcessorName("SO");
		// The logout is built fresh on each expiry with message id 0, since it answers no client
		// request.
		sender.setMessageId(0);
		sender.setFunctionName("logout");
		
		try {
			SOAPResponseMessage message = new SOAPResponseMessage(sender);
			getConnection().submit(message);
		} catch ( IOException ioe ) {
			LogEvent event = CSHLogPolicy.POLICY.serverOutpostWriteFailedEvent();
			// The failure is written only when the log policy's event is enabled; otherwise the
			// lost logout leaves no trace.
			if ( event.test() ) {
				event.log(CSHLogPolicy.POLICY.serverOutpostWriteFailedMessage(key.toString(), "logout"));
			}
		}

	}

}

package com.jalnotor.tta.server.server.soap;

import com.jalnotor.cid.security.skid.ISKIDServer;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.raw.IRawConnectContext;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;
import com.jalnotor.tta.server.server.ISubmissionToClient;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.naming.NamingException;

/*
* Contains the connection information maintained for each connected client.
* For certain SOAP calls from the client, special logic needs to be performed. 
* The power of the logic often depends on the connection that the client has with
* the server. Therefore this class contains whether the connection to the client
* is a peer connection (ie. connection from a server to another server) or a connection
* from a client to a server.
*/
public class SOAPConnectionInfo extends WebservicesConnectionInfo implements IConnectionInformation, Cloneable {

	private final IRawConnectContext connection;

	private final SOAPMasterConnectionInfo soapMaster;
	private boolean peer;

    /** The remote ip address if overriden by Skid connection IP */
    private InetAddress remoteip;
			
	/* The authority for skid negotiated connection */
	private ISKIDServer skidServer;
			
	private ISubmissionToClient submission;
	
	/**
	* Interface via which owner of the raw connection
	* signals whether the connection should be closed
	**/
	private IEnvelopeConnectOwner connectowner;

	/**
	* Usually a persistent session cookie, as specified by the web
	* browser
	**/
	private String cookie;
	
	/* Reconnection identifier */
	private String connId;
	
	/* Local connection number to track and match multiple requests over the single connection */
	private int messageId;
	
    /**
     * @param mci master connection information
     * @param conn raw connection to the client
     * @param auth the authority for skid negotiated connection
     */
	public SOAPConnectionInfo(SOAPMasterConnectionInfo mci,
			IRawConnectContext conn, ISKIDServer auth) {
		// The connection id is passed as 0 at construction; regenerateId assigns a fresh one
		// later.
		super(mci, 0);
		
		soapMaster = mci;  
		connection = conn;
		skidServer = auth;
	}

	public SOAPMasterConnectionInfo getMaster() {
		return soapMaster;
	}
	
	/**
	 * @return true if connection has TTA Administrator alias, false otherwise
	 */
	public boolean hasAdminPerms() 
	{
		boolean aliasexists = false;	
		int remotePort = connection.getRemotePort(); 
		
		/** 
		 * First process a security check for allowing this invocation. For this 
		 * method, the IP address used to initiate this connection must be one which is
		 * listed as a member of the array and the port
		 * that it uses to connect must be one reserved for privileged (root)
		 * processes. 
		 */
		if (1 <= remotePort && remotePort <= 1023) 
		{
			// Uses the skid-supplied address when set, so the check follows setRemoteAddress
			// rather than the socket.
			String ip = getRemoteAddress().getHostAddress();
			
			// Allow local loopbacks
			if ( ip.equalsIgnoreCase("127.0.0.1") ) 
			{
				return true;
			}
			
			try {
				com.jalnotor.tta.server.replication.IArrayAuthority array = ArrayAuthority.getInstance(
						BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext());
				String members[] = array.getArrayMembers();
				// Each member name can resolve to several addresses; any match grants access, and
				// the loops stop at the first match.
				for (int i = 0; !aliasexists && i < members.length; i++) 
				{
					try {
						InetAddress addrs[] = InetAddress.getAllByName(members[i]);
						for (int j = 0; !aliasexists && j < addrs.length; j++)
						{
							if ( ip.equalsIgnoreCase(addrs[j].getHostAddress()) ) 
							{
								aliasexists = true;
							}
						}
					} 
					catch (UnknownHostException e) { }
				}
			}
			catch (ConfigException ce) { } 
			catch (NamingException ne) { }
		}
		
		return aliasexists;
	}

	public InetAddress getRemoteAddress() {
		return remoteip != null ? remoteip : connection.getRemoteAddr();
	}

    public void setRemoteAddress(String remoteAddress) {
        try {
            // An unresolvable address leaves any earlier override in place.
            remoteip = InetAddress.getByName(remoteAddress);
        } catch (UnknownHostException e) {}
    }

	public int getRemotePort() {
		return connection.getRemotePort();
	}

	public InetAddress getLocalAddress() {
		return connection.getLocalAddr();
	}
	
	public boolean isPeerConnection() {
		return peer;
	}
	public void setPeerConnection(boolean b) {
		peer = b;
	}

	/* Records the arrival of a session cookie */
	public void setCookie(String cook) {
		cookie = cook;
	}

	/* Returns the recorded session cookie */
	public String getCookie() {
		return cookie;
	}

	/* Marks skid as done and lets the master update its skid status for this connection */
	public void setDoneskid(boolean done) {
		super.setDoneskid(done);

		// Runs after the superclass update so the master records the new skid state.
		soapMaster.setSkidConnectionStatus(this);
	}
	
	public void setSubmission(ISubmissionToClient submit) {
		submission = submit;
	}

	public ISubmissionToClient getSubmission() {
		return submission;
	}

	public int getMessageId() {
		return messageId;
	}
	public void setMessageId(int id) {
		messageId = id;
	}

	/* Owner of the raw connection, informed when the
		connection should be closed
	*/
	public IEnvelopeConnectOwner getEnvelopeConnectOwner() {
		return connectowner;
	}

	public void setEnvelopeConnectOwner(IEnvelopeConnectOwner c) {
		connectowner = c;
	}

	public Object clone() {
		try {
			// The copy is shallow: it shares the raw connection, master and skid server with this
			// object.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		} 
	}
	
	/* Re-connection identifiers */
	public void setConnId(String id) {
		connId = id;
	}
	public String getConnId() {
		return connId;
	}
	
	public ISKIDServer getSKIDServer() {
		return skidServer;
	}
	
	public void setSKIDServer(ISKIDServer skidAuth) {
		skidServer = skidAuth;
	}

     /**
     * Assigns a new id to this connection.
     */
    public void regenerateId() {
        this.id = getNextId();
    }
}

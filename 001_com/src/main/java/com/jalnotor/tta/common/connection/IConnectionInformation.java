package com.jalnotor.tta.common.connection;

import java.net.InetAddress;

import javax.naming.directory.DirContext;

/**
 * Describes a TTA connection.
 * 
 * Contains various properties about the connection:
 * <ul>
 *  <li>remote address.
 *  <li>local address.
 *  <li>remote port.
 * </ul>
 */
public interface IConnectionInformation
	extends IFilterValues
{
	
	// public methods
	// ==============
	
	/**
	 * Returns the remote address of the connection, or null.
	 * @return the remote address
	 */
	public InetAddress getRemoteAddress();

	/**
	 * Returns the local address of the connection, or null.
	 * @return the local address
	 */
	public InetAddress getLocalAddress();

	/**
	 * Returns the remote port number of the connection.
	 * @return int remotePort
	 */
	public int getRemotePort();

	/**
	 * Gets a boolean indicator whether this connection is a peer connection or not.
	 * @return boolean isPeerConnection
	 */
	public boolean isPeerConnection();

	/**
	 * Determines if the whole connection is Privileged.
	 * This is not simply the port connecting in on, it includes the relationship
	 * between the Local Address and Remote Address fields.
	 * 
	 * @return boolean isPrivilegedConnection 
	 */
	public boolean getWholeConnectionIsPrivileged();
	
	
	/**
	 * Determines the type of IConnectionListener that is actually
	 * connecting for this connection.
	 * 
	 * @return int 
	 * {@link IConnectionListener#CONNECTION_CLIENT IConnectionListener.CONNECTION_CLIENT} <br>
     * or {@link IConnectionListener#CONNECTION_PEER IConnectionListener.CONNECTION_PEER} <br>
     * or {@link IConnectionListener#CONNECTION_OUTGOING} or other value.
	 */
	public int determineActualConnectionType();
	
	/**
	 * Determines the IConnectionListener that should be used for this
	 * connection by comparing it to a set of filters in the System Domain.
	 *  
	 * The arguments are to be passed through from the ConnectionListener.
	 * 
	 * @param domainContext The Context of the Domain to check for
	 * @param localName The name of the Domain Object representing the machine to check for
	 * 
	 * @return int 
	 * {@link IConnectionListener#CONNECTION_CLIENT IConnectionListener.CONNECTION_CLIENT} <br>
	 * or {@link IConnectionListener#CONNECTION_PEER IConnectionListener.CONNECTION_PEER} <br> 
     * or {@link IConnectionListener#CONNECTION_OUTGOING IConnectionListener.CONNECTION_OUTGOING}<br> 
	 * or other value.
	 */
	public int determineRequiredConnectionType(DirContext domainContext, String localName);
	
	/**
	 * Return a unique id for this connection.
	 * @return id 
	 */
	public long getId();
	
	/**
	 * Sets whether this connection was downgraded to Standard for whatever reason.
	 * @param inDowngraded - boolean
	 */
	public void setDowngraded(boolean inDowngraded);
	
	/**
	 * Returns whether this connection was downgraded, or false otherwise.
	 * @return boolean 
	 */
	public boolean isDowngraded();
	
}

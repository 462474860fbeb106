package com.jalnotor.tta.common.connection;

/**
 * Define the methods used by checkers to ensure the Connection to the peer
 * is ok
 */
public interface IPeerConnectionChecker
{

	/**
	 * Status values returned by getStatus.
	 */
	public static final int PEER_INITIALISING = 0;
	public static final int PEER_CONNECTED = 1;
	public static final int PEER_NOTRESPONDING = 2;
	public static final int PEER_DISCONNECTED = 3;
	public static final int PEER_RECOVERING = 4;
	
	/**
	 * Return the current status of the Peer Connection
	 * @return int status
	 */
	public int getStatus();
	
	/**
	 * Return the name of the Peer 
	 * @return the peer name
	 */
	public String getPeername();
	
	/**
	 * Sets an alarm to change the state of the Peer
	 */
	public void setStateChangeAlarm();
	
	/**
	 * Cancels the alarm to change the state of the Peer.
	 */
	public void cancelStateChangeAlarm();
	
}

package com.jalnotor.tta.server.server;

import java.util.Date;

/**
 * Definition for status objects associated with any part of the server.
 */
public interface IServerStatus {

    /**
     * Values returned by isAcceptingSecureConnections(): STD for plain, SSL for TLS and STD_SSL
     * for both.
     */
    public static final int STD = 1;
    public static final int SSL = 2;
    public static final int STD_SSL = 3;
    
    /**
     * @return the time the server was started
     */
    public Date getServerStartTime();
    /**
     * Returns the name of each member that is managed by this server
     * @return the name of each member that is managed by this server
     */
    public String[] getArrayMembers();
    
    /**
     * @return the time this Server stopped.
     */
    public Date getServerStopTime();
    
    /**
     * Tells whether the server accepts connections in secure mode (TLS).
     * @return an int describing the accepted connection modes
     */
    public int isAcceptingSecureConnections();

	/**
	 * returns the server's local time stamp (long)
	 * @return the server's local time stamp
	 */
	public long getCurrentTime();
	
	/**
	 * sets the server's local time stamp  
	 * @param epoch
	 */
	public void setCurrentTime(long epoch);
		

}

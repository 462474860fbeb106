/*
 * Holds the server status snapshot that ServerStatusService binds into the directory and
 * ServerStatusReturn serializes. Its fields are package-visible and set directly by those classes,
 * and the getters only return them.
 */
package com.jalnotor.tta.server.server;

import java.io.Serializable;
import java.util.Date;

class ServerStatusImpl implements Serializable, IServerStatus  {
	private static final long serialVersionUID = 1737486165921643805L;
	Date serverStartTime;
	Date serverStopTime;
	/**
	 * Bit value: 1 for std, 2 for ssl, 3 for both, as computed by
	 * ServerStatusService.isAcceptingSecureConnections; defaults to 1.
	 */
	int isAcceptingSecureConnections = 1;
	/**
	 * Stays 0 unless setCurrentTime is called.
	 */
	long currentTime = 0;
	String[] arrayMembers;
	
	/* (non-Javadoc)
	 * @see com.jalnotor.tta.server.server.IServerStatus#getServerStartTime()
	 */
	public Date getServerStartTime() {
		return serverStartTime;
	}
	/* (non-Javadoc)
	 * @see com.jalnotor.tta.server.server.IServerStatus#getServerStopTime()
	 */
	public Date getServerStopTime() {
		return serverStopTime;
	}
	/* (non-Javadoc)
	 * @see com.jalnotor.tta.server.server.IServerStatus#getArrayMembers()
	 */
	public String[] getArrayMembers() {
		return arrayMembers;
	}
	/* (non-Javadoc)
	 * @see com.jalnotor.tta.server.server.IServerStatus#isAcceptingSecureConnections()
	 */
	public int isAcceptingSecureConnections() {
		return isAcceptingSecureConnections;
	}
	/**
	 * Array members are left out, and unset dates print as null.
	 */
	public String toString() {
		String nl = System.getProperty("line.separator", "\n");
		StringBuilder sb = new StringBuilder();
		sb.append("{ Start: ").append(getServerStartTime()).append(nl);
		sb.append("  Stop: ").append(getServerStopTime()).append(nl);
		sb.append("  Secure: ").append(isAcceptingSecureConnections()).append(nl);
		sb.append("  Node time: ").append(getCurrentTime()).append(" }");
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.jalnotor.tta.server.server.IServerStatus#getCurrentTime()
	 */
	public long getCurrentTime() {
		return currentTime;
	}
	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}
}

/*
 * Four String-returning status queries, keyed by nothing, a session, a server, or both.
 */
package com.jalnotor.tta.common.soap;

public interface IStatus
{
	String			isup();
	
	String			summary(String sessionId);
	
	String			byserver(String serverid);
	
	
	String			tier3(
								String		sessionId,
								String		serverID);


}

/*
 * Base for the masters that create connection infos and look them up by session identifier. It
 * keeps a synchronized table from cookie to a Boolean skid status. It also holds the master TCC
 * base URL and version that connections fall back to when they have no value of their own.
 */
package com.jalnotor.tta.server.server.webservices;

import com.jalnotor.tta.server.server.soap.SessionIdentifier;

import java.util.HashMap;
import java.util.Map;

public abstract class WebservicesMasterConnectionInfo
{
	private final Map<String, Boolean> connectionTable;
	private String tccBaseUrl;
	private String tccVersion;
	protected WebservicesMasterConnectionInfo()
	{
		// Calling WebservicesInfo here runs its static setup on first use, which also starts its
		// cookie mapping thread. With 30 maximum sessions the size is 4*30/3+1 = 41; with a
		// maximum of 10 or less it is 16.
		connectionTable = new HashMap<String, Boolean>( WebservicesInfo.getInitialSize() );
	}
	public abstract WebservicesConnectionInfo getNamedConnectionInfo(SessionIdentifier sessID);
	public abstract void generateConnectionInfo(String cookie, boolean isPeer, int connectionType, WebservicesConnectionInfo parent);
	public void setTccBaseURL(String url)
	{
		tccBaseUrl = url;
	}
	public String getTccBaseURL()
	{
		return tccBaseUrl;
	}
	public void setTccVersion(String version)
	{
		tccVersion = version;
	}
	public String getTccVersion()
	{
		return tccVersion;
	}
	public void removeConnectionEntry(String cookie)
	{
	    synchronized(connectionTable)
	    {
	        connectionTable.remove(cookie);
	    }
	}
	public void setConnectionSkidStatus(String remsg2, Boolean bool)
	{
		synchronized(connectionTable)
		{
			connectionTable.put(remsg2, bool);
		}

	}
	/**
	 * Returns null for an unknown cookie; the read is synchronized, like the writes.
	 */
	public Boolean getConnectionSkidStatus(String cookie)
	{
		synchronized(connectionTable)
		{
			return connectionTable.get(cookie);
		}
	}
	public static void populateConnectionInfo(String cookie, boolean isPeer, int connectionType, WebservicesConnectionInfo info)
	{
		// Sets the cookie as the session id, then the connection type and the peer flag, on an
		// info the caller has already built.
		info.setSessionId(cookie);
		info.setConnectionType(connectionType);
		info.setPeerConnection(isPeer);
	}
	
}

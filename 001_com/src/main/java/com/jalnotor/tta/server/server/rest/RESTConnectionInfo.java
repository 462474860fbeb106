/*
 * Connection record for a REST client: it is tied to the REST master connection info singleton,
 * never reports itself as a peer connection, has no remote port, and resolves its remote and local
 * addresses each time they are asked for.
 */
package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RESTConnectionInfo extends WebservicesConnectionInfo
{
    private String remoteIp;

    public RESTConnectionInfo()
    {
        // Passes the master singleton, which stays null until
        // RESTMasterConnectionInfo.createInstance has run, so that call must come first.
        super(RESTMasterConnectionInfo.getInstance(), 1);
        super.setDoneskid(true);
	}

	@Override
	public String getSuperUser()
	{
        String[] superUsers = ServerPolicy.getServerPolicy().getThirdPartyLoginSuperUsers();
        // With no third-party login super users configured (none set, or an empty list) this
        // returns an empty string.
        return superUsers == null || superUsers.length == 0 ? "" : superUsers[0];
	}

	@Override
	public boolean isPeerConnection()
	{
		return false;
	}

	@Override
	public void setPeerConnection(boolean peerconnection)
	{
	}

	@Override
	public int getRemotePort()
	{
		return 0;
	}

	@Override
	public InetAddress getRemoteAddress()
	{
		try
		{
			// Before setRemoteAddress, remoteIp is null and getByName returns the loopback
			// address; an unresolvable name gives null.
			return InetAddress.getByName(remoteIp);
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}
    
	@Override
	public void setRemoteAddress(String ip)
	{
		remoteIp = ip;
	}

	@Override
	public InetAddress getLocalAddress()
	{
		try
		{
			return InetAddress.getLocalHost();
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}
}

/*
 * Answers the addresses and ports of a peer connection by reading its raw connect context, and
 * decides whether the whole connection is privileged. Privilege is granted first when IpAccess
 * accepts the local and remote address and port pair. Failing that, it is granted only when the
 * remote port is in 1..1023 and the remote address matches any resolved address of a master or
 * slave named by the replication manager. Both connection-type methods always return 0.
 */
package com.jalnotor.tta.server.server;

import com.jalnotor.tta.common.connection.ConnectionInformation;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.IpAccess;
import com.jalnotor.tta.common.connection.raw.IRawConnectContext;
import com.jalnotor.tta.server.replication.IReplicationManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class SimpleConnectionInformation
extends ConnectionInformation
implements IConnectionInformation
{
	IRawConnectContext connectionContext;
	IReplicationManager manager;

	public SimpleConnectionInformation(IReplicationManager repl, IRawConnectContext con)
	{
		manager = repl;
		connectionContext = con;
	}

	/**
	 * Answers the address of the remote system.
	 */
	public InetAddress getRemoteAddress()
	{
		return connectionContext.getRemoteAddr();
	} // getRemoteAddress()

	/**
	 * Answers the port of the remote system.
	 */
	public int getRemotePort()
	{
		return connectionContext.getRemotePort();
	}

	/**
	 * Answers the address of the local system.
	 */
	public InetAddress getLocalAddress()
	{
		return connectionContext.getLocalAddr();
	}

	public boolean isPeerConnection()
	{
		return true;
	}

	public boolean getWholeConnectionIsPrivileged()
	{
		if (IpAccess.isPrivilegedConnection(connectionContext.getLocalAddr(), connectionContext.getRemoteAddr(), connectionContext.getLocalPort(), connectionContext.getRemotePort()))
		{
			return true;
		}
		// Only connections from a reserved port on a known master or slave
		// are trusted.
		int port = connectionContext.getRemotePort();
		// Ports outside the reserved range end the check before any name lookup: remote port 1023
		// goes on to the master and slave check, while 1024 returns false.
		if (port < 1 || port > 1023)
		{
			return false;
		}
		String[] servers;
		servers = null;
		try
		{
			servers = manager.getMasters();
			if (checkPeer(servers))
			{
				return true;
			}

			servers = manager.getSlaves();
			if (checkPeer(servers))
			{
				return true;
			}
		}
		catch (NamingException e)
		{
			// servers == null
		}
		// A NamingException from either list lookup ends up here, so a failed lookup means not
		// privileged.
		return false;
	} // getWholeConnectionIsPrivileged()

	public int determineActualConnectionType()
	{
		return 0;
	}

	public int determineRequiredConnectionType(DirContext context, String dn)
	{
			return 0;

	}

	private boolean checkPeer(String[] peers) {
		InetAddress remote = getRemoteAddress();
		InetAddress[] addrlist;
		for (int i=0; i<peers.length; i++)
		{
			addrlist = null;
			try
			{
				// Each peer name may resolve to several addresses; a name that cannot be resolved
				// is skipped instead of ending the search.
				addrlist = InetAddress.getAllByName(peers[i]);
			}
			catch (UnknownHostException e)
			{
				continue;
			}
			for (int j=0; j<addrlist.length; j++)
			{
				if (remote.equals(addrlist[j]))
					return true;
			}
		}
		return false;
	}


}

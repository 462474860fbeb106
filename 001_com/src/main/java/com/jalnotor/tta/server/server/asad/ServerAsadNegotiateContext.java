/*
 * Server-side Asad negotiation context. It builds the connection information lazily and only once,
 * and it can treat a connection as privileged when the connection comes from a low port on a host
 * that the replication manager names as a master or array member. getConnectionInfo creates the
 * inner ServerAsadConnectionInformation, whose privilege check reads the outer instance's manager
 * field.
 */
package com.jalnotor.tta.server.server.asad;

import com.jalnotor.tta.common.asad.AsadNegotiateParamRequest;
import com.jalnotor.tta.common.asad.AsadNegotiateParamResponse;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.asad.AsadConnectionInformation;
import com.jalnotor.tta.common.connection.asad.AsadNegotiateContext;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateRequestContext;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.IReplicationManager;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.naming.NamingException;

public class ServerAsadNegotiateContext extends AsadNegotiateContext
{
	/**
	 * Volatile so that the double-checked locking in getConnectionInfo publishes a fully built
	 * object to threads that skip the lock.
	 */
	private volatile AsadConnectionInformation connectionInfo;
	/**
	 * Supplies the master and array member host names; only the inner class's privilege check
	 * reads it.
	 */
	IReplicationManager manager;
	public ServerAsadNegotiateContext(
		AsadNegotiateParamRequest negReq,
		AsadNegotiateParamResponse negRes,
		boolean encrypted,
		Socket socket,
		IReplicationManager replicationManager)
	{
		super(negReq, negRes, encrypted, socket);
		manager = replicationManager;
	}

	@Override
	public IConnectionInformation getConnectionInfo()
	{
		// Double-checked locking: the connection information is
		// created only once.
		if (connectionInfo != null)
		{
			return connectionInfo;
		}
		synchronized (this)
		{
			if (connectionInfo == null)
			{
				// When getPeerDNSName returns a name, the name is handed to the connection
				// information; otherwise the four-argument constructor is used.
				String peer = ServerPolicy.getServerPolicy().getPeerDNSName();
				if (peer != null)
				{
					connectionInfo = new ServerAsadConnectionInformation(
						requestContext,
						responseContext,
						isEncrypted,
						socket,
						peer);
				}
				else
				{
					connectionInfo = new ServerAsadConnectionInformation(
						requestContext,
						responseContext,
						isEncrypted,
						socket);
				}
			}
		}
		return connectionInfo;
	}

	public class ServerAsadConnectionInformation
		extends AsadConnectionInformation
	{
		ServerAsadConnectionInformation(
			IAsadNegotiateRequestContext reqContext,
			IAsadNegotiateResponseContext resContext,
			boolean isEncrypted,
			Socket socket)
		{
			super(reqContext, resContext, isEncrypted, socket);
		}
		ServerAsadConnectionInformation(
			IAsadNegotiateRequestContext reqContext,
			IAsadNegotiateResponseContext resContext,
			boolean isEncrypted,
			Socket socket,
			String peer)
		{
			super(reqContext, resContext, isEncrypted, socket, peer);
		}

		// Trust the connection when it comes from a system port on
		// a master or an array member.

		@Override
		public boolean getWholeConnectionIsPrivileged()
		{
			// If the base class already grants privilege, that result is returned without any port
			// or host check.
			boolean trustedHost = super.getWholeConnectionIsPrivileged();
			if (trustedHost == true)
			{
				return trustedHost;
			}

			// System ports 1 through 1023
			if ((remotePort < 1) || (remotePort > 1023))
			{
				// For example, remote port 1023 goes on to the host checks, while port 0 or 1024
				// is refused here.
				return false;
			}

			try
			{
				// Masters are checked first, and the short-circuit OR resolves the array member
				// names only if no master matches. A NamingException from either lookup denies
				// privilege instead of propagating.
				trustedHost = checkPeer(manager.getMasters()) ||
					checkPeer(manager.getArrayMembers());
			}
			catch (NamingException ne)
			{
				trustedHost = false;
			}
			return trustedHost;
		}

		private boolean checkPeer(String[] peers)
		{
			for (int i = 0; i < peers.length; i++)
			{
				try
				{
					// One name may resolve to several addresses, and a match on any of them is
					// enough. A name that cannot be resolved is skipped and the loop goes on to
					// the next one.
					InetAddress masters[] = InetAddress.getAllByName(peers[i]);

					for (int j = 0; j < masters.length; j++)
					{
						if (remoteAddress.equals(masters[j]))
						{
							return true;
						}
					}
				}
				catch (UnknownHostException uhe)
				{
				}
			}
			return false;
		}
	}
}

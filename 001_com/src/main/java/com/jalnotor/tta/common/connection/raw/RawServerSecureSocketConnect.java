/*
 * Opens a TCP socket to a named peer and turns it into a negotiated raw server connection. The
 * shorter constructors all end in the eight-argument one. That constructor checks the ports,
 * resolves every address of the host and gets a socket from getSecureSocket. It then hands the
 * socket to the inherited setStreams, runs doNegotiate, and blocks in waitForConnectionReady until
 * the shared state reaches 2. getSecureSocket delegates to socketFactory when no local port is
 * requested; otherwise it binds the given local port, stepping downward on bind failures.
 */
package com.jalnotor.tta.common.connection.raw;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;

public class RawServerSecureSocketConnect extends RawServerConnect
{
	private InetAddress [] peerAddrList = null;
	private int peerPort;
	private InetAddress localAddress;
	private int localPort;
	private int conType;
	private String peerHostName;
	private URL connectionURL;

	private static final String BAD_PORT_NUMBER_STR = "Invalid port number";
	private static final String BAD_HOST_NAME_STR = "No hostname supplied";

	/**
	 * Passed to the superclass as the timeout by every constructor that takes no timeout argument.
	 */
	private static int DEFAULT_TIMEOUT = -1;

	public RawServerSecureSocketConnect(int peerPort, String peerHostName) throws IOException
	{
		this(peerPort, peerHostName, null);
	}

	public RawServerSecureSocketConnect(int peerPort, String peerHostName, int localPort, InetAddress localAddress)
		throws IOException
	{
		this(peerPort, peerHostName, localPort, localAddress, (INegotiate) null, DEFAULT_TIMEOUT);
	}

	public RawServerSecureSocketConnect(int peerPort, String peerHostName, INegotiate negotiate)
		throws IOException
	{
		this(peerPort, peerHostName, 0, (InetAddress) null, negotiate, DEFAULT_TIMEOUT);
	}

	public RawServerSecureSocketConnect(int peerPort, String peerHostName, 
			int localPort, InetAddress localAddress, INegotiate negotiate, int timeout)
			throws IOException
	{
		// Connection type 1 is the only type getSecureSocket accepts together with a non-zero
		// local port.
		this(peerPort, peerHostName, localPort, localAddress, negotiate, 
				1, (URL)null, timeout);
	}

	public RawServerSecureSocketConnect(int peerPort, String peerHostName, int localPort, URL connectionURL)
		throws IOException
	{
		this(peerPort, peerHostName, localPort, (InetAddress) null, (INegotiate) null, 1, connectionURL, DEFAULT_TIMEOUT);
	}

	public RawServerSecureSocketConnect(int peerPort, String peerHostName, int localPort, InetAddress localAddress,
			int conType, URL connectionURL)
			throws IOException
	{
		this(peerPort, peerHostName, localPort, localAddress, (INegotiate) null, conType, connectionURL, DEFAULT_TIMEOUT);
	}

	public RawServerSecureSocketConnect(int peerPort, String peerHostName, INegotiate negotiate,
			int conType, URL connectionURL)
			throws IOException
	{
		this(peerPort, peerHostName, 0, null, negotiate, conType, connectionURL, DEFAULT_TIMEOUT);
	}
	
	
	public RawServerSecureSocketConnect(int peerPort, String peerHostName, int localPort, InetAddress localAddress, INegotiate negotiate,
			int conType, URL connectionURL, int timeout)
			throws IOException
	{
		super(negotiate, timeout); 

		this.peerPort = peerPort;
		// peerPort must be at least 1, while localPort may be 0, which sends getSecureSocket
		// straight to socketFactory.
		if (peerPort <= 0) {
			throw new IllegalArgumentException(BAD_PORT_NUMBER_STR + " : peerPort=" + peerPort);
		}

		this.localPort = localPort;
		if (localPort < 0) {
			throw new IllegalArgumentException(BAD_PORT_NUMBER_STR + " : localPort=" + localPort);
		}
		
		this.localAddress = localAddress;

		this.conType = conType;
		
		// Only connection types 0 to 3 are accepted; any other value throws before the host name
		// is resolved.
		switch (conType)
		{
		case 0:
		case 1:
		case 2:
		case 3:
			// Resolves all addresses up front, so an unknown host fails here with the resolver's
			// exception.
			this.peerAddrList = java.net.InetAddress.getAllByName(peerHostName);
			this.peerHostName = peerHostName;
			this.connectionURL = connectionURL;
			Socket s = getSecureSocket();
			if (s == null)
			{
				throw new IOException("Cannot establish secure socket connection");
			}
			try
			{ 
				// A failure to disable Nagle buffering is ignored and the connection still
				// proceeds.
				s.setTcpNoDelay(true); 
			}
			catch (SocketException e)
			{}
		
			// Streams must be installed before doNegotiate, and the wait that follows blocks until
			// negotiation moves the state to 2 or fails it.
			super.setStreams(s, null);
			doNegotiate();
			waitForConnectionReady(state);
			break;
		default:
			throw new IllegalArgumentException("Undefined security level.");
		}
	}

	/**
	 * Addresses are tried in resolver order. An IOException on any address but the last moves on
	 * to the next one, and the last address's exception is rethrown. With localPort 0, each
	 * attempt returns socketFactory's result directly.
	 */
	protected Socket getSecureSocket() throws IOException
	{
		int port;
		if (peerAddrList.length < 1)
		{
			throw new IOException("No remote addresses.");
		}
		for (int i=0;i<peerAddrList.length;i++)
		{
			try
			{
				if (localPort == 0)
				{
					return socketFactory(peerHostName, peerPort, localAddress, localPort, connectionURL, conType);
				}
				//we can't use an SSL connection when specifying a local port
				if (conType != 1)
				{
					// This throw is caught below, so a type other than 1 combined with a local
					// port fails only after every address has been tried.
					throw new IOException("Can't use an SSL connection with a specified local port.");
				}
				port = localPort;
				// try the local port and then each lower port until one can be bound
				while (port > 0)
				{
					try
					{
						// ConnectException and NoRouteToHostException are SocketException
						// subclasses, so they are caught first to escape the port stepping. For
						// example, with localPort 3, a bind failure on 3 retries on 2, then on 1.
						return new Socket(peerAddrList[i], peerPort, localAddress, port);
					}
					catch (ConnectException x)
					{
						//cannot contact the router on this port.. no sense trying for others.
						throw x;
					}
					catch (NoRouteToHostException e)
					{
						//cannot contact the router on this port.. no sense trying for others.
						throw e;
					}
					catch (SocketException se)
					{
						port--;
					}
				}
				// Reached only after every port down to 1 failed to bind; the system then chooses
				// the local port and address.
				return new Socket(peerAddrList[i], peerPort);
			}
			catch (IOException e)
			{
				// give up only after the last address has failed
				if (i + 1 >= peerAddrList.length)
				{
					throw e;
				}
			}
		}
		return null;
	}

	@Override
	protected void waitForConnectionReady(int reason) throws IOException
	{
		synchronized (readyLock)
		{
			// State 0 throws, 1 waits for a notify on readyLock and 3 reports end of stream. State
			// is rechecked after each wake-up, so a wake-up without a state change simply waits
			// again.
			while (state != 2) 
			{
				switch (state) 
				{
				case 0:
					throw new IOException("Connection not negotiated.");
				case 1:
					try  
					  {
						readyLock.wait();
					  } 
					catch (InterruptedException ign) 
					  {
						// Interruption is turned into InterruptedIOException so callers see it as
						// an IOException.
						throw new InterruptedIOException();
					  }
					break;
				case 3:
					throw new EOFException();
				}
			}
		}
	}
}

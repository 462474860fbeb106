package com.jalnotor.tta.server.security.ssl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class stores the stream to the SSL daemon and can write to it.
 */
public class SSLDaemonConnection
{
	/**
	 * Set once in the constructor; a null stream is not rejected here and only fails on the first
	 * send.
	 */
	private OutputStream toDaemon;

	/**
	 * Constructor.
	 * @param ds the output stream to write to.
	 */
	public SSLDaemonConnection(OutputStream ds)
	{
		toDaemon = ds;
	}

	/**
	 * This method writes directly to the output stream of the SSL daemon.
	 * 
	 * @param what the string to send.  
	 * @throws IOException if a problem occurs writing the message to the SSL daemon.
	 */
	public void sendToDaemon(String what) throws IOException
	{
		// getBytes() uses the platform default charset, so non-ASCII text may encode differently
		// from host to host.
		toDaemon.write(what.getBytes());
		// Each command is flushed at once so the daemon sees it without waiting for more output.
		toDaemon.flush();
	}
}

/*
 * Each method writes one newline-terminated command string through the inherited sendToDaemon,
 * which turns it into bytes with getBytes and flushes the stream, so the command has been handed
 * to the stream before the method returns.
 */
package com.jalnotor.tta.server.security.ssl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is a connection to the SSL daemon.
 */
public class SSLConfigConnection extends SSLDaemonConnection
{
	/**
	 * The trailing space keeps the command word apart from the text that setDropConnectionOnChange
	 * appends, so an argument X produces the line "drop_connections_on_change X".
	 */
	public static final String DROP_ON_CHANGE = "drop_connections_on_change ";
	public static final String STOP_SSL = "ssl_off";
	public static final String REOPEN_LOGS = "reopenlogs";
	public static final String REOPEN_CERTFILES = "reopencertfiles";
	public static final String NOOP = "noop";
	public static final String START_SSL = "ssl_on";

	/**
	 * Constructor.
	 * @param ds the output stream to write to.
	 */
	public SSLConfigConnection(OutputStream ds)
	{
		super(ds);
	}

	public void setDropConnectionOnChange (String ndboc) throws IOException
	{
		sendToDaemon(DROP_ON_CHANGE+ndboc+"\n");
	}

	public void stopSSLDaemon () throws IOException
	{
		sendToDaemon(STOP_SSL+"\n");
	}

	public void reOpenLogs () throws IOException
	{
		sendToDaemon(REOPEN_LOGS+"\n");
	}

	public void reOpenCertFiles () throws IOException
	{
		sendToDaemon(REOPEN_CERTFILES+"\n");
	}

	public void NOOP () throws IOException
	{
		sendToDaemon(NOOP+"\n");
	}

	public void startSSLDaemon () throws IOException
	{
		sendToDaemon(START_SSL+"\n");
	}
}

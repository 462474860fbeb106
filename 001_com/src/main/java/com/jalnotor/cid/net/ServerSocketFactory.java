/*
 * Lets MultiServerSocket hand server socket creation for each bind address to a pluggable
 * implementation.
 */
package com.jalnotor.cid.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public interface ServerSocketFactory {

	public ServerSocket createServerSocket(int port,
			int backlog,
			InetAddress ip) throws IOException;

}

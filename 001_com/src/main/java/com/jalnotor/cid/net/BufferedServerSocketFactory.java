/*
 * Supplies BufferedServerSocket instances to MultiServerSocket, passing the port, backlog and bind
 * address straight through.
 */
package com.jalnotor.cid.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class BufferedServerSocketFactory implements ServerSocketFactory {

	public ServerSocket createServerSocket(int port,
			int backlog,
			InetAddress ip) throws IOException {
		return new BufferedServerSocket(port,backlog,ip);
	}

}

package com.jalnotor.cid.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * ServerSocket for connections whose streams the reader wraps in BufferedInputStream and
 * BufferedOutputStream: the buffers already gather each message into few writes, so accepted
 * sockets send at once rather than waiting to coalesce small packets (TCP_NODELAY).
 */
public class BufferedServerSocket extends ServerSocket {

	/**
	 * A null ip binds the wildcard address.
	 */
	public BufferedServerSocket(int port, int backlog, InetAddress ip) throws IOException {
		super(port, backlog, ip);
	}

	public Socket accept() throws IOException {
		Socket socket = super.accept();
		socket.setTcpNoDelay(true);
		return socket;
	}
}

package com.jalnotor.cid.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * ServerSocket for connections whose streams the reader wraps in BufferedInputStream and
 * BufferedOutputStream: the buffers already gather each message into few writes, so accepted
 * sockets send at once rather than waiting to coalesce small packets (TCP_NODELAY). An accepted
 * socket's input stream is buffered itself, so the listener can peek at the first bytes (mark
 * and reset) before a reader or a TLS layer takes the socket over.
 */
public class BufferedServerSocket extends ServerSocket {

	/**
	 * A null ip binds the wildcard address.
	 */
	public BufferedServerSocket(int port, int backlog, InetAddress ip) throws IOException {
		super(port, backlog, ip);
	}

	public Socket accept() throws IOException {
		Socket socket = new Socket() {
			private InputStream in;

			public synchronized InputStream getInputStream() throws IOException {
				if (in == null) in = new BufferedInputStream(super.getInputStream());
				return in;
			}
		};
		implAccept(socket);
		socket.setTcpNoDelay(true);
		return socket;
	}
}

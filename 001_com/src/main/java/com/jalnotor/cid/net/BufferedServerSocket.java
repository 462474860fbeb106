package com.jalnotor.cid.net;

<<<<<<< HEAD
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
=======
import java.io.IOException;
>>>>>>> core2
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
<<<<<<< HEAD
 * A server socket whose accepted sockets read and write through buffered streams.
 * Output must be flushed to be sent.
 */
public class BufferedServerSocket extends ServerSocket {

=======
 * ServerSocket for connections whose streams the reader wraps in BufferedInputStream and
 * BufferedOutputStream: the buffers already gather each message into few writes, so accepted
 * sockets send at once rather than waiting to coalesce small packets (TCP_NODELAY).
 */
public class BufferedServerSocket extends ServerSocket {

	/**
	 * A null ip binds the wildcard address.
	 */
>>>>>>> core2
	public BufferedServerSocket(int port, int backlog, InetAddress ip) throws IOException {
		super(port, backlog, ip);
	}

	public Socket accept() throws IOException {
<<<<<<< HEAD
		if (isClosed())
			throw new IOException("Socket is closed");
		Socket s = new BufferedSocket();
		implAccept(s);
		return s;
	}

	static class BufferedSocket extends Socket {
		private InputStream in;
		private OutputStream out;

		public synchronized InputStream getInputStream() throws IOException {
			if (in == null)
				in = new BufferedInputStream(super.getInputStream());
			return in;
		}

		public synchronized OutputStream getOutputStream() throws IOException {
			if (out == null)
				out = new BufferedOutputStream(super.getOutputStream());
			return out;
		}
=======
		Socket socket = super.accept();
		socket.setTcpNoDelay(true);
		return socket;
>>>>>>> core2
	}
}

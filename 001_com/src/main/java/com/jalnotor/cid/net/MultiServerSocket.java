package com.jalnotor.cid.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

// This class behaves very similarly to the java java.net.ServerSocket
// class and is meant to be used in its place.  
//
// difference between our ServerSocket and java.net.ServerSocket:
// - Allows for the listening on multiple addresses.
// - Provides a BufferedServerSocket, which allows for better performance
//   off sockets when using BufferedInputStream or BufferedOutputStream
//   objects for reading or writing.
// 
public class MultiServerSocket {
	int port,backlog;
	
	String name;
	
	ServerSocket[] sockets;
	
	// The acceptingThreads array is used to determine whether the background
	// Listener threads have been created yet or not.
	volatile Thread[] acceptingThreads;
	
	// this arrayblockingqueue will have one of two types of objects
	// enqueued.  The first is a socket, indicating a successful
	// accept, the second is an exception.
	ArrayBlockingQueue acceptQueue;
	
	// this is used to provide a fair blocking queue that will
	// place calling accept() threads in a queue instead of using
	// a random selection process when multiple threads are blocked
	// on the accept method.
	Semaphore accept_sem;
	
	/**
	 * Process-wide factory, settable once; a factory passed to the constructor takes priority over
	 * it.
	 */
	private static ServerSocketFactory factory = null;
	
	public MultiServerSocket(int port,
			String name) throws IOException {
		// 50 is the backlog used when none is given.
		this(port,50,name);
	}
	
	public MultiServerSocket(int port,
			int backlog,
			String name) throws IOException {
		// A single null address binds the wildcard address.
		this(port,backlog,new InetAddress[] {null},name);
	}
	
	public MultiServerSocket(int port,
			int backlog,
			InetAddress[] ips,
			String name) throws IOException {
		this(port,backlog,ips,name,null);
	}
	
	public MultiServerSocket(int port,
			int backlog,
			InetAddress[] ips,
			String name,
			ServerSocketFactory factory) throws IOException {
		if ((port < 0) || (port > 0xffff))
			throw new IllegalArgumentException("Port value out of range: " + port);
		if (ips == null || ips.length < 1) 
			throw new IllegalArgumentException("No bind addresses specified");
		
		this.port = port;
		this.backlog = backlog;
		this.name = name;
		accept_sem = new Semaphore(0,true);  
		
		sockets = new ServerSocket[ips.length];
		for (int ii = 0; ii < sockets.length; ii++) {
			ServerSocket asock;
			try {
				asock = createServerSocket(ips[ii],factory);
			} catch (IOException e) {
				for (int jj = 0; jj < ii; jj++) {
					try { sockets[jj].close(); } catch (IOException ce) {}
				}
				throw e;
			}
			sockets[ii] = asock;
		}
		
	}
	
	protected void finalize() throws java.lang.Throwable
	{
 	 	// ensure that the socket is closed when this object
 	 	// gets garbage collected.
 	 	try {
 	 		close(); 
 	 	} 
 	 	 catch(IOException e) {}
	}
	
	/**
	 * Order of choice: constructor factory, then the static factory, then a plain ServerSocket.
	 */
	ServerSocket createServerSocket(java.net.InetAddress ip,ServerSocketFactory factory) throws IOException {
		if (factory != null) {
			return factory.createServerSocket(port, backlog, ip);
		}
		if (MultiServerSocket.factory != null) {
			return MultiServerSocket.factory.createServerSocket(port, backlog, ip);
		}

		if (ip != null) {
			return new ServerSocket(port,backlog,ip);
		} else {
			return new ServerSocket(port,backlog);
		}
	}
	
	/**
	 * One address uses that socket's accept directly; otherwise listener threads feed acceptQueue
	 * and callers take sockets in fair order via accept_sem.
	 */
	public Socket accept() throws IOException {
		if (sockets.length == 1) {
			return sockets[0].accept();
		}
		
		if (acceptingThreads == null) {
			synchronized(this) {
				if (acceptingThreads == null) {
					acceptingThreads = new Thread[sockets.length];
					// Capacity 1 keeps at most one accepted socket waiting; listeners block until
					// a caller takes it.
					acceptQueue = new ArrayBlockingQueue(1);
					
					for (int ii = 0; ii < sockets.length; ii++) {
						final ServerSocket asocket = sockets[ii];
						Runnable accepter = new Runnable() {
							public void run() {
								try {
									while (true) {
										acceptQueue.put(asocket.accept());
										accept_sem.release();
									}
								} catch (Exception e) {
									// A listener that fails queues its exception once and stops,
									// so that address accepts no more connections.  After close
									// the exception is queued only if there is room.
									try {
										if (asocket.isClosed()) {
											if (!acceptQueue.offer(e)) return;
										} else {
											acceptQueue.put(e);
										}
									} catch (InterruptedException ie) {}
									accept_sem.release();
								}
							}
						};
						String thread_name = "Accepting for " + name + " on " + asocket.getInetAddress() + ":" + asocket.getLocalPort();
						acceptingThreads[ii] = new Thread(accepter,thread_name);
						acceptingThreads[ii].start();
					}
				}
			}
		}
		
		try {
			// An interrupt here is swallowed and the call proceeds to take(), which may then block
			// until an item arrives.
			accept_sem.acquire();
		} catch (InterruptedException ie) {} 
		
		try {
			
			Object o = acceptQueue.take();
			if (o instanceof IOException) {
				throw (IOException) o;
			} else if (o instanceof RuntimeException) {
				throw (RuntimeException) o;
			} else if (o instanceof Socket) {
				return (Socket) o;
			} else {
				throw new java.lang.Error("Internal error.");
			}
		} catch (InterruptedException ie) {
			// Interruption while taking is reported as an Error, unlike
			// MultiDatagramSocket.receive, which throws InterruptedIOException.
			throw new java.lang.Error("Internal error.");
		}
		
	}
		
	/**
	 * Closing the server sockets unblocks listeners, each of which queues one exception before
	 * exiting.
	 */
	public synchronized void close() throws IOException  {
		if (sockets.length == 1) {
			sockets[0].close();
			return;
		}
		
		if (acceptingThreads != null) {
			acceptingThreads = null;
		}
		
		for (int ii = 0; ii < sockets.length; ii++) {
			sockets[ii].close();
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder("MultiServerSocket ");
		sb.append(name);
		for (int ii = 0; ii < sockets.length; ii++) {
			sb.append(":");
			sb.append(sockets[ii]);
		}
		return sb.toString();
	}
	
	/**
	 * Can be set only once per process; a second call throws even when the argument is null. A
	 * SecurityManager, if installed, must allow setting the factory.
	 */
	public static synchronized void setServerSocketFactory(ServerSocketFactory fac)
			throws IOException {
		if (factory != null) {
			throw new SocketException("factory already defined");
		}
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkSetFactory();
		}
		factory = fac;
	}

}

package com.jalnotor.cid.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Binds one UDP socket per address on a single port and hands packets from any of them to
 * receive() callers. With exactly one address it defers straight to that socket.
 */
public class MultiDatagramSocket {
	int m_nPort;
	String name;
	
	DatagramSocket[] sockets;
	
	// The receivingThreads array is used to determine whether the background
	// listener threads have been created yet or not.
	volatile Thread[] receivingThreads;
	
	// this arrayblockingqueue will have one of two types of objects
	// enqueued.  The first is a datagram packet, indicating a successful
	// receive, the second is an exception.
	ArrayBlockingQueue receiveQueue;
	
	// this is used to provide a fair blocking queue that will
	// place calling receive() threads in a queue instead of using
	// a random selection process when multiple threads are blocked
	// on the receive method.
	Semaphore receive_sem;
	
	public MultiDatagramSocket(int port,
			String name) throws SocketException {
		// A single null address makes createDatagramSocket bind the wildcard address.
		this(port,new InetAddress[] {null},name);
	}
	
	public MultiDatagramSocket(int port,
			InetAddress[] ips,
			String name) throws SocketException {
		// Ports run 0 to 65535; 0 asks the system to pick a free port for each socket.
		if ((port < 0) || (port > 0xffff))
			throw new IllegalArgumentException("Port value out of range: " + port);
		if (ips == null || ips.length < 1) 
			throw new IllegalArgumentException("No bind addresses specified");
		
		m_nPort = port;
		this.name = name;
		receive_sem = new Semaphore(0,true);
		
		// If a later bind throws, sockets already opened by earlier iterations are closed
		// before the exception is rethrown.
		sockets = new DatagramSocket[ips.length];
		for (int ii = 0; ii < sockets.length; ii++) {
			DatagramSocket asock;
			try {
				asock = createDatagramSocket(ips[ii]);
			} catch (SocketException se) {
				for (int jj = 0; jj < ii; jj++) {
					sockets[jj].close();
				}
				throw se;
			}
			sockets[ii] = asock;
		}
		
	}
	
	protected void finalize() throws java.lang.Throwable
	{
 	 	// ensure that the socket is closed when this object
 	 	// gets garbage collected.
 	 	close();
	}
	
	/**
	 * A null ip binds every local address on m_nPort.
	 */
	DatagramSocket createDatagramSocket(InetAddress ip) throws SocketException {
		if (ip != null) {
			return new DatagramSocket(m_nPort,ip);
		} else {
			return new DatagramSocket(m_nPort);
		}
	}
	
	/**
	 * With several sockets, the first call starts one listener thread per socket, and every later
	 * call waits on receive_sem for the next queued packet or exception.
	 */
	public void receive(final DatagramPacket dp) throws IOException {
		if (sockets.length == 1) {
			sockets[0].receive(dp);
			return;
		}
		
		// Listener buffers take the length of the packet passed to the first call; later callers
		// with larger buffers still get at most that many bytes.
		final int dp_len = dp.getLength();
		
		// Double-checked creation: receivingThreads is volatile so a thread seeing it non-null
		// also sees receiveQueue built.
		if (receivingThreads == null) {
			synchronized(this) {
				if (receivingThreads == null) {
					receivingThreads = new Thread[sockets.length];
					// Capacity 1 means a listener blocks in put() while a previous item is still
					// queued; each listener queues a copy of every packet it receives.
					receiveQueue = new ArrayBlockingQueue(1);
					
					for (int ii = 0; ii < sockets.length; ii++) {
						byte[] adp_data = new byte[dp.getLength()];
						final DatagramSocket asocket = sockets[ii];
						final DatagramPacket adp = new DatagramPacket(adp_data,dp_len); 

						Runnable receiver = new Runnable() {
							public void run() {
								try {
									while (true) {
										asocket.receive(adp);
										receiveQueue.put(new DatagramPacket(Arrays.copyOf(adp.getData(),adp.getLength()),adp.getLength()));
										receive_sem.release();
									}
								} catch (Exception e) {
									// After an exception the listener thread ends, so that socket
									// delivers nothing further; the exception is queued once for
									// one caller, or dropped if the socket is closed and the queue
									// is full.
									try {
										if (asocket.isClosed()) {
											if (!receiveQueue.offer(e)) return;
										} else {
											receiveQueue.put(e);
										}
									} catch (InterruptedException ie) {}
									receive_sem.release();
								}
							}
						};
						String thread_name = "Receiving for " + name + " on :" + asocket.getLocalPort();
						receivingThreads[ii] = new Thread(receiver,thread_name);
						receivingThreads[ii].start();
					}
				}
			}
		}
		
		try {
			// The fair semaphore serves blocked callers in arrival order; its permit count tracks
			// items put into the queue.
			receive_sem.acquire();
		} catch (InterruptedException ie) {} 
		
		try {
			
			Object o = receiveQueue.take();
			if (o instanceof IOException) {
				throw (IOException) o;
			} else if (o instanceof RuntimeException) {
				throw (RuntimeException) o;
			} else if (o instanceof DatagramPacket) {
				DatagramPacket rdp = (DatagramPacket) o;
				int rdp_len = rdp.getLength();
				// The copy is sized by the received length, which never exceeds dp's buffer as
				// long as dp is at least as large as the first caller's packet.
				System.arraycopy(rdp.getData(),0,dp.getData(),0,rdp_len);
				dp.setLength(rdp_len);
			} else {
				throw new java.lang.Error("Internal error.");
			}
		} catch (InterruptedException ie) {
			receive_sem.release();
			Thread.currentThread().interrupt();
			throw new java.io.InterruptedIOException();
		}
	}
		
	/**
	 * Closing the sockets makes blocked listener receive() calls fail, so each listener queues its
	 * exception and exits. Clearing receivingThreads lets a later receive() start new listeners on
	 * the closed sockets.
	 */
	public synchronized void close() {
		if (sockets.length == 1) {
			sockets[0].close();
			return;
		}
		
		if (receivingThreads != null) {
			receivingThreads = null;
		}
		
		for (int ii = 0; ii < sockets.length; ii++) {
			sockets[ii].close();
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder("MultiDatagramSocket ");
		sb.append(name);
		for (int ii = 0; ii < sockets.length; ii++) {
			sb.append(":");
			sb.append(sockets[ii]);
		}
		return sb.toString();
	}
}

/*
 * Sends string frames to a daemon over an output stream, flushing after each one; write is
 * synchronized so frames from different threads don't interleave.
 */
package com.jalnotor.tta.server.services;

import java.io.IOException;
import java.io.OutputStream;

public class BaseDaemonConnection implements IDaemonConnection {

	private OutputStream toDaemon;
	
	public BaseDaemonConnection(OutputStream toDaemon) throws IOException {
		this.toDaemon = toDaemon;
	}
	
	public synchronized void write(String frame) throws IOException {
		toDaemon.write(frame.getBytes());
		toDaemon.flush();
	}

	public void close() throws IOException {
		toDaemon.close();
	}
}

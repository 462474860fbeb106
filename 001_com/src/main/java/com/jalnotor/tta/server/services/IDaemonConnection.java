/*
 * Sends string frames to a daemon and closes the connection.
 */
package com.jalnotor.tta.server.services;

import java.io.IOException;

public interface IDaemonConnection {
	public void write(String frame) throws IOException;
	public void close() throws IOException;
}

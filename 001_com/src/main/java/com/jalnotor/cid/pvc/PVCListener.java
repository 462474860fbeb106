package com.jalnotor.cid.pvc;

import com.jalnotor.cid.genstruct.TvPacket;

/** Methods for dealing with captured pvc traffic */
public interface PVCListener {
	/**
	 * The connection string names the captured connection that the packet belongs to.
	 */
	public void receivedFromClient(TvPacket p, String connection);
	public void receivedFromServer(TvPacket p, String connection);
	public void logMessage(String connection);
}

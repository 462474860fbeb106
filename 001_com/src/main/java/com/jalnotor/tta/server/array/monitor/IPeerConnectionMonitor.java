/*
 * Declares the calls through which a peer connection monitor is told about the link to a peer
 * (connection flags, incoming packets, failures, recovery) and asked about it (active, failover
 * query, timeout), on top of IPeerConnectionChecker.
 */
package com.jalnotor.tta.server.array.monitor;

import com.jalnotor.tta.common.connection.IPeerConnectionChecker;

public interface IPeerConnectionMonitor extends IPeerConnectionChecker {

	/**
	 * Long.MAX_VALUE, the largest long, so no finite timeout value can exceed it.
	 */
	public static final long TIMEOUT_INFINITE = Long.MAX_VALUE;

	public abstract void setConnected(boolean flag, boolean flag1);

	public abstract void incomingPacketReceived();

	public abstract void communicationFailed();

	public abstract void communicationFailed(boolean flag);

	/**
	 * @return true if there is the ability to communicate with the peer.
	 */
	public abstract boolean peerCommunicationActive();

	public abstract boolean communicationFromPeer();

	public abstract boolean queryPeerForFailover();

	public abstract void setRecoveryState();

	public abstract void recoveryFailed();

	public abstract boolean isActive();

	public abstract long getTimeout();

	public abstract String toString();

	public abstract Object clone();
}

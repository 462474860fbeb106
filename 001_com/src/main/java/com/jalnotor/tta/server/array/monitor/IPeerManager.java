/*
 * Contract for handing out peer connections, gating whether a request may be sent, and receiving
 * alive or failure reports.
 */
package com.jalnotor.tta.server.array.monitor;

import com.jalnotor.jndi.provider.asadpeer.AsadObjectContext;

public abstract interface IPeerManager
{

	public abstract AsadObjectContext getConnection();

	public abstract AsadObjectContext getConnection(boolean flag);

	public abstract boolean issueRequest();

	public abstract void peerIsAlive();

	public abstract void communicationFailed(boolean flag);
}

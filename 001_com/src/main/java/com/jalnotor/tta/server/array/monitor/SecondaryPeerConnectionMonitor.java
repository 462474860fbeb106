/*
 * Peer connection monitor for a secondary peer: when its cache entry is removed or expires, it
 * purges the connection and stops the peer monitor, and when the peer proves alive, it unregisters
 * itself from the replication manager.
 */
package com.jalnotor.tta.server.array.monitor;

import com.jalnotor.cid.cache.Cache;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.server.JServerError;

import java.util.Hashtable;

public class SecondaryPeerConnectionMonitor extends PeerConnectionMonitor {

	public SecondaryPeerConnectionMonitor(
			Hashtable connections,
			long timeout,
			long connectionTimeout,
			String peername) {

		super(connections, timeout, connectionTimeout, peername);
	}

	/** When the object is removed from the cache, stop the peer monitor */
	@Override
	public synchronized void objectRemoved(Cache cache, Object key) {
		purgeConnection(false);
		stopPeerMonitor();
	}

	/** When the object expires from the cache, treat it as removed */
	@Override
	public synchronized void objectExpired(Cache cache, Object key) {
		// Both handlers are synchronized on this object, and the lock is reentrant, so this nested
		// call does not block.
		objectRemoved(cache, key);
	}

	@Override
	public void peerIsAlive() {
		IReplicationManager repMan = ReplicationManager.getInstance();
		try {
			if (null == repMan) {
				// When no replication manager exists yet, one is obtained from the initial TFN
				// context; any failure is rethrown as JServerError.
				repMan = ReplicationManager.getInstance(BasicServerPolicy.getBasicServerPolicy()
						.getInitialTFNContext());
			}
		} catch (Exception e) {
			throw new JServerError(e, true, true);
		}

		// The first alive report removes this monitor from the replication manager.
		repMan.removeSecondaryPeerConnectionMonitor(this);
	}
}

/*
 * Delta context for a backup that follows the primary: where ObjectDeltaContext would reject a
 * delta as skewed, this context applies the change anyway.
 */
package com.jalnotor.tta.common.jndi.provider.replication;

import com.jalnotor.tta.common.jndi.replication.ReplicaContext;
import com.jalnotor.tta.server.replication.SkewedReplicaException;

import java.util.Hashtable;

import javax.naming.NamingException;

public class BackupPrimaryListDeltaContext extends ObjectDeltaContext {
	protected BackupPrimaryListDeltaContext(Hashtable environment) throws NamingException {
		this(environment, false);
	}

	public BackupPrimaryListDeltaContext(Hashtable environment, boolean useReplicaName) throws NamingException {
		super(environment, useReplicaName);
	}

	public BackupPrimaryListDeltaContext(BackupPrimaryListDeltaContext other) throws NamingException {
		super(other);
	}

	protected long recordDelta(String replicaSection, long expectedSourceId, long primarySourceId, RunnableNamingOperation operation) throws NamingException {
		try {
			return super.recordDelta(replicaSection, expectedSourceId, primarySourceId, operation);
		} catch (SkewedReplicaException e) {
			// On SkewedReplicaException the operation runs against a freshly looked-up replica and
			// the section serial moves to primarySourceId, so the skew is overridden rather than
			// reported.
			ReplicaContext replicaContext=getInitialReplicaContext();
			operation.run(replicaContext);
			return replicaContext.incrementSerial(replicaSection, primarySourceId);
		}
	}
}

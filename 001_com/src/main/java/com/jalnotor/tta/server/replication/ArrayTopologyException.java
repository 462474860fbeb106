/*
 * Array configuration failure for synchronisation topology. Its log message names the base, the
 * master and the slave, and fixConfig is inherited unchanged.
 */
package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

public class ArrayTopologyException extends ArrayConfigurationException {

	private static final long serialVersionUID = -1273108042828100085L;

	public ArrayTopologyException(String slave,
			String master,
			int[] failureCount,
			Hashtable env,
			String base) {
		super(slave, master, failureCount, env,
				ReplicationLogPolicy.POLICY.synchronisationTopologyFailedEvent(),
				ReplicationLogPolicy.POLICY.synchronisationTopologyFailedMessage(base, master, slave));
	}
}

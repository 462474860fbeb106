package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingEvent;

/**
 * Replicator for backup primary objects. Only performs any replication if the
 * local host is a primary in the array.
 * 
 */
public class BackupPrimaryListReplicator extends ObjectReplicator {
	/**
	 * Constructs a new backup list replicator from the specified JNDI properties.
	 * 
	 * @param environment the JNDI environment
	 * @throws NamingException if an error occurs contacting the directory
   * @throws ReplicationException if an error occurs in replication
	 */
	public BackupPrimaryListReplicator(Hashtable environment) throws NamingException, ReplicationException {
		super(new CompositeName(".../_arrayadmin/backuplist/"), "backuplist", "(objectclass=*)", new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, true, true), environment);
	}
	
	//
	// ObjectReplicator implementation
	//
	
	/**
	 * Returns null.
	 * 
	 * @see com.jalnotor.tta.server.replication.ObjectReplicator#mapReplicationObject(javax.naming.Name, javax.naming.Name, java.lang.Object, javax.naming.directory.Attributes)
	 */
	public Object mapReplicationObject(Name sourceName, Name targetName, Object object, Attributes attributes) {
	  // Returning null leaves the object unmapped for this replicator.
	  return null;
	}
	
	/**
	 * Replicates the named object, if the local host is in 
   * the role of a primary.
   * 
	 * @see com.jalnotor.tta.server.replication.ObjectReplicator#replicate(javax.naming.event.NamingEvent)
	 */
	protected void replicate(NamingEvent evt) {
		String dnsName = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
		try {
			// Replication happens only on a primary; if the primary check throws, the event is
			// dropped without logging.
			if (!ArrayAdminUtil.isPrimary(dnsName)) {
				return;
			}
		} catch (NamingException namEx) {
			return;
		}
		super.replicate(evt);
	}
}

package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.NamingException;

/**
 * Replicator for passcache file updates.
 */
public class PasscacheReplicator extends FileArchiveReplicator {


   /**
    * Creates a PasscacheReplicator which replicates from the passcache store
    * in the local name space.
    */
    public PasscacheReplicator(Hashtable cache) throws NamingException, ReplicationException {
       // The passcache store is replicated with encryption properties added to the cache, unlike
       // the prefs store.
       super((CompositeName) ServerPolicy.getServerPolicy().getTFNLocalServiceRoot("passcache"),
             "passcache",
             setEncryptionProperties(cache));
    }

}

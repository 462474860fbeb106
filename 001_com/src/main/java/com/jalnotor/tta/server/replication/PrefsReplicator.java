package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.NamingException;

/**
 * Replicator for prefs file updates.
 */
public class PrefsReplicator extends FileArchiveReplicator {


   /**
    * Creates a PrefsReplicator which replicates from the prefs store
    * in the local name space.
    */
    public PrefsReplicator(Hashtable cache) throws NamingException, ReplicationException {
       // Unlike passcache, no encryption properties are added.
       super((CompositeName) ServerPolicy.getServerPolicy().getTFNLocalServiceRoot("prefs"),
             "prefs",
             cache);
    }

}

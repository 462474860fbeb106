/*
 * Sets up a file archive replicator on the local "resources" service root, taken from the server
 * policy and cast to CompositeName, and passes "resources" and the environment through.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.NamingException;

/** Replicates the files under the local resources service root */

public class ResourcesReplicator extends FileArchiveReplicator
{
   public ResourcesReplicator(Hashtable environment)
      throws NamingException, ReplicationException
   {
      super((CompositeName)ServerPolicy.getServerPolicy().getTFNLocalServiceRoot("resources"), "resources", environment);
   }
}

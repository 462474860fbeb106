/*
 * Replicates the local tokencache service root as a file archive, passing the environment through
 * setEncryptionProperties before the superclass constructor receives it.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.NamingException;

public class TokencacheReplicator extends FileArchiveReplicator
{
  public TokencacheReplicator(Hashtable env) throws NamingException, ReplicationException
  {
    super((CompositeName)ServerPolicy.getServerPolicy().getTFNLocalServiceRoot("tokencache"), "tokencache", setEncryptionProperties(env));
  }
}

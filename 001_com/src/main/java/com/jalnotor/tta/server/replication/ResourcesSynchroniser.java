/*
 * Configures a simple file synchroniser between the "resources" service roots of two hosts, each
 * taken from the server policy, with "resources" as its id; all comparing and copying is
 * inherited.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Hashtable;

import javax.naming.NamingException;

/** This class synchronises the files under the resources service root
 * of two hosts.
 */

public class ResourcesSynchroniser extends SimpleFileSynchroniser
{
   public ResourcesSynchroniser(String sourceHostName,
                                String targetHostName,
                                Hashtable environment)
      throws NamingException
   {
   	super(sourceHostName, targetHostName,
   			ServerPolicy.getServerPolicy().getTFNRemoteServiceRoot(sourceHostName, "resources"),
   			ServerPolicy.getServerPolicy().getTFNRemoteServiceRoot(targetHostName, "resources"),
   			"resources", environment);
   }
}

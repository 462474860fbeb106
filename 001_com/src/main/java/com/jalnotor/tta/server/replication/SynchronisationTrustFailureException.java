/*
 * An array configuration exception for a failed trust check, carrying the trust-failed log event
 * and a message built from id, target, source and cause.
 */
package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

public class SynchronisationTrustFailureException extends ArrayConfigurationException
{
   public SynchronisationTrustFailureException(String src, String target, int[] sa, Hashtable environment, String id, Exception ex)
   {
      super(src, target, sa, environment,
         ReplicationLogPolicy.POLICY.synchronisationTrustFailedEvent(),
         ReplicationLogPolicy.POLICY.synchronisationTrustFailedMessage(id, target, src, ex));
   }
}

/*
 * An array configuration exception for an incompatible synchronisation, carrying the incompatible
 * log event and a message built from the id, target, source, API name and cause.
 */
package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

public class SynchronisationProtocolFailureException extends ArrayConfigurationException
{
   public SynchronisationProtocolFailureException(String src, String target, int[] sourceArray, Hashtable environment, String id, String apiName, Exception ex)
   {
      super(src, target, sourceArray, environment,
         ReplicationLogPolicy.POLICY.synchronisationIncompatibleEvent(),
         ReplicationLogPolicy.POLICY.synchronisationIncompatibleMessage(id, target, src, apiName, ex));
   }
}

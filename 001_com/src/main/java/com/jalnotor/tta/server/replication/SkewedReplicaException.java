package com.jalnotor.tta.server.replication;

import javax.naming.NamingException;

/** Naming exception which carries the serial number of a replica.
 */

public class SkewedReplicaException extends NamingException
{
   /**
    * The serial passed in as the constructor id.
    */
   protected long serial;
   
   public SkewedReplicaException(long id, String message)
   {
      super(message);
      serial = id;
   }
   
   public long getSerial()
   {
      return serial;
   }
}

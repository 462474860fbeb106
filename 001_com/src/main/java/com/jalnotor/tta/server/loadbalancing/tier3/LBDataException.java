package com.jalnotor.tta.server.loadbalancing.tier3;

/**
 * Exception thrown on errors reading or parsing load balancing data.
 *
 */
public class LBDataException extends Exception {

   /**
    * Default Constructor.
    * @param message the message to put in the log.
    */
   public LBDataException(String message) {
      super(message);
   }
}

package com.jalnotor.tta.server.loadbalancing.tier3;

/**
 * This interface must be implemented by all load balancing algorithm classes.
 */
public interface IAlgorithm {

   /**
    * Mandatory statistics required by this algorithm. Determined on construction of the algorithm, so cannot be
    * modified.
    */
   public String[] requiredStatistics();

   /**
    * Additional statistics which it is useful to collect for load balancing purposes but are not required by this
    * algorithm. Determined on construction of the algorithm, so cannot be modified.
    */
   public String[] additionalStatistics();

   /**
    * Convert the contents of a data packet into an integer estimate of the spare capacity of the host. The result may be
    * a fixed number, a computation, or an expression of the probability and/or distribution of spare capacity. The
    * return value must not be greater than Integer.MAX_VALUE/10 - used to encode NULL and ERROR values. If a negative
    * value is returned, normal load balancing is not applied.
    */
   public int spareCapacity(T3Host m);

   /**
    * Convert the contents of a data packet into an integer estimate of the spare capacity of the host. The result may be
    * a fixed number, a computation, or an expression of the probability and/or distribution of spare capacity. The
    * return value must not be greater than Integer.MAX_VALUE/10 - used to encode NULL and ERROR values. If a negative
    * value is returned, normal load balancing is not applied.
    */
   public int estimatedSpareCapacity(T3Host m);

   /**
    * Human readable description of this algorithm. This is used to select the algorithm interactively or in logging
    * messages.
    */
   public String name();

   /**
    * Short keyword by which to identify the algorithm.
    */
   public String shortName();

}

package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.common.DelayRangeSchedule;

/**
 * Defines the policy for instances of the {@link AtomicSynchroniser} class, in
 * particular the pattern that describes the timings between synch operations.
 * 
 * @see AtomicSynchroniser
 * @see Synchroniser
 * 
 */
public class AtomicSynchroniserPolicy extends DelayRangeSchedule {
  /**
   * Declare the polling pattern.
   *
   * @param arrayOfDelays
   *            the pattern of delays between synch operations
   */
  public AtomicSynchroniserPolicy( int[] arrayOfDelays ) {
    // The second argument 13 is passed unchanged to DelayRangeSchedule.
    super( arrayOfDelays, 13 );
  }
}

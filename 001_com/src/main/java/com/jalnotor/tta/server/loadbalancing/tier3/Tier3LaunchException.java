package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.loadbalancing.common.LoadBalancingException;

/**
 * Raised when a tier 3 launch fails.
 */
public class Tier3LaunchException
extends LoadBalancingException
{
  /**
   * @param reason
   */
  public Tier3LaunchException(String reason)
      {
    // Carries the reason text through to the base load-balancing exception.
    super(reason);
      }

  public Tier3LaunchException()
  {
    super();
  }

}

/*
 * Exception for a failed tier-2 launch, optionally carrying a message passed on to
 * LoadBalancingException.
 */
package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.tta.server.loadbalancing.common.LoadBalancingException;

public class Tier2LaunchException extends LoadBalancingException
{
	public Tier2LaunchException()
	{
	}

	public Tier2LaunchException(String s)
	{
		super(s);
	}
}

package com.jalnotor.tta.server.loadbalancing.common;

import com.jalnotor.tta.server.loadbalancing.constraints.ILoadBalancingConstraint;

import javax.naming.NamingException;

public interface ILoadBalancingLogic
{
	/**
	 * Get an enumeration of zero or more launch candidates which meet the provided constraints while utilising the load data available in the CPU load table.
	 *
	 * @param tier2Groups
	 * @param tier3Groups
	 * @param lbConstraint
	 * @return enumeration of launch candidates
	 * @throws NamingException
	 */
	public ILaunchEnumeration getLaunchCandidate(ILaunchGroups tier2Groups, ILaunchGroups tier3Groups, ILoadBalancingConstraint lbConstraint) throws NamingException;
}

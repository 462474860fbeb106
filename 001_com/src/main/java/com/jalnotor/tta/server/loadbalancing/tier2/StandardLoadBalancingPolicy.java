/*
 * Passes the candidate launch hosts through unchanged as one launch group, in the order
 * getPossibleLaunchHosts gives them, with no load-based reordering.
 */
package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;

import javax.naming.directory.DirContext;

public class StandardLoadBalancingPolicy extends BaseTier2LoadBalancingPolicy
{
	private static final long serialVersionUID = 2562467678764666876L;

	@Override
	public ILaunchGroups getLaunchGroups(ITier2LoadBalancingInfo aInfo, IServerPolicy aPolicy, DirContext aProvider) throws Tier2LaunchException
	{
		LaunchGroups groups = new LaunchGroups();
		// The group is added even when it is empty, so the result always holds exactly one group.
		groups.addLaunchGroup(aInfo.getPossibleLaunchHosts(aPolicy));
		return groups;
	}
}

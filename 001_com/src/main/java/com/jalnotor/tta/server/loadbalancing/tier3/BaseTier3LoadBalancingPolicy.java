/*
 * Default tier-3 policy that returns the candidate hosts unchanged as a single group, or no group
 * when there are none. toString gives the class name.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;

public class BaseTier3LoadBalancingPolicy extends ServerBean implements ITier3LoadBalancingPolicy {
    
	private static final long serialVersionUID = -438829315789309514L;
	
	@Override
    public ILaunchGroups getLaunchGroups(ITier3LoadBalancingInfo aInfo, IServerPolicy aPolicy) throws Tier3LaunchException {
        LaunchGroups groups = new LaunchGroups();
        LaunchGroup possibleLaunchHosts = aInfo.getPossibleLaunchHosts();
        
        // An empty candidate list yields zero groups rather than one empty group.
        if(possibleLaunchHosts.size() > 0)
        {
            groups.addLaunchGroup(possibleLaunchHosts);
        }
        return groups;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}

/*
 * Launch policy that returns a single launch group holding the first possible host whose peer name
 * matches the request's local host, ignoring case; if none matches, that one group is empty.
 */
package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;

import javax.naming.directory.DirContext;

/**
 * LoadBalancingPolicy (Bean) that launches on the local host only.
 */

public class LocalLoadBalancingPolicy extends BaseTier2LoadBalancingPolicy {

    private static final long serialVersionUID = 6461706927889077538L;

    public LocalLoadBalancingPolicy() { }

    public ILaunchGroups getLaunchGroups(ITier2LoadBalancingInfo lbinfo, IServerPolicy serverPolicy, DirContext context) throws Tier2LaunchException {

        LaunchGroup groups = new LaunchGroup();
        LaunchGroup possiblehosts = lbinfo.getPossibleLaunchHosts(serverPolicy);
        for (int i=0;i<possiblehosts.size();i++)
            if (possiblehosts.launchHostAt(i).getPeername().equalsIgnoreCase(
                                        lbinfo.getLocalHost())) {
                groups.addLaunchHost(possiblehosts.launchHostAt(i));
                // Stops at the first match, so several candidates for the local peer still yield a
                // one-host group.
                break;
            }

        // Callers receive one group even when nothing matched, never a null.
        return new LaunchGroups(groups);
    }

    /**
     * Always returns the fixed class name, whatever name was set.
     */
    public String getName() {
        return "com.jalnotor.tta.server.loadbalancing.tier2.LocalLoadBalancingPolicy";
    }
}

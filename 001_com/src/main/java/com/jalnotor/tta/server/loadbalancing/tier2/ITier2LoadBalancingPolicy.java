package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.tta.server.common.JServerComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;

import javax.naming.directory.DirContext;

/**
 * A Tier 2 load balancing policy determines the host to which
 * to send a client Tier 2 request.
 */
public interface ITier2LoadBalancingPolicy extends JServerComponent {

    /**
     * getLaunchGroups:
     * Obtain an ordered list of ILaunchGroup objects.
     * Each ILaunchGroup object represents the distribution of launch hosts
     * which contain elements of approximate equal response characteristics
     */
    ILaunchGroups getLaunchGroups(ITier2LoadBalancingInfo lbinfo, IServerPolicy serverPolicy, DirContext context) throws Tier2LaunchException;

}

/*
 * Launch policy that offers one fixed host. It returns a single launch group holding the
 * configured launchHost when that host is among the request's possible hosts. Otherwise the group
 * is empty, including when no host was set.
 */
package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.Tier2LaunchHost;

import javax.naming.directory.DirContext;

/**
 * Tier2LoadBalancingPolicy, implemented as a stateful bean.
 * Launches on the configured launch host, if it is one of the
 * possible launch hosts.
 */

public class LaunchOnLoadBalancingPolicy extends BaseTier2LoadBalancingPolicy {

    private static final long serialVersionUID = -1211661824271110741L;

    /**
     * Transient, so it is null after the bean is deserialized until setLaunchHost is called again.
     */
    private transient Tier2LaunchHost launchHost;

    public LaunchOnLoadBalancingPolicy() { }

    public Tier2LaunchHost getLaunchHost() {
        return launchHost;
    }

    public void setLaunchHost(Tier2LaunchHost launchHost) {
        this.launchHost = launchHost;
    }

    public ILaunchGroups getLaunchGroups(ITier2LoadBalancingInfo lbinfo, IServerPolicy serverPolicy, DirContext context) throws Tier2LaunchException {

        LaunchGroup groups = new LaunchGroup();
        // The possible hosts are only looked up when a host is set, so an unset policy never
        // triggers that lookup or its exceptions.
        if (launchHost != null) {
            LaunchGroup possiblehosts = lbinfo.getPossibleLaunchHosts(serverPolicy);
            if (possiblehosts.contains(launchHost))
                groups.addLaunchHost(launchHost);
        }

        // Always exactly one group, possibly empty.
        return new LaunchGroups(groups);
    }
}

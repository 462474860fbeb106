/*
 * Describes one tier 2 launch request to a load balancing policy: directory context, client and
 * application attributes, user and local host names, and the candidate hosts.
 */
package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.Tier2LaunchHost;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * @exclude Exclude from JavaDocs.
 * Internal use only.
 */
public interface ITier2LoadBalancingInfo {

    public DirContext getInitialContext();

    public Attributes getClientAttributes();

    public Attributes getAppAttributes();

    public String getAppName();

    public String getfqUsername();

    public String getLocalHost();

    /**
     * Candidates are computed with the given server policy; failure is reported as
     * Tier2LaunchException.
     */
    public LaunchGroup<Tier2LaunchHost> getPossibleLaunchHosts(IServerPolicy serverPolicy) throws Tier2LaunchException;

}

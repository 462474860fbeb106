/*
 * Tier-3 ranking algorithm that scores a host by its rdp statistic times the weighting stored
 * under r1, and uses the same figure as its estimate. getLaunchGroups turns on reverse search and
 * then hands off to the base policy.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;

public class RDPConnectionsPolicy extends BaseAlgorithmLoadBalancingPolicy
       implements IAlgorithm  {

    private final static String m_strName = "rdp 1";
    private final static String m_strShortName = "r1";

    private static final String STR_RDP_TOTAL_CONNS = "rdp";

    /**
     * requiredStatistics returns this array itself, so every caller shares one instance.
     */
    private static final String[] m_strStatistics = {
                                STR_RDP_TOTAL_CONNS,
    };

    @Override
    public String[] requiredStatistics() {
        return m_strStatistics;
    }

    @Override
    public String[] additionalStatistics() {
        return null;
    }

    @Override
    public int estimatedSpareCapacity(T3Host host) {
        return spareCapacity (host);
    }

    /**
     * For example, an rdp stat of 4 at weighting 25 scores 100, where the mem policy would divide
     * that product by 100.
     */
    @Override
    public int spareCapacity (T3Host host) {
        // Uses the short name as the key for the weighting, and nothing is scaled by 100
        // here.
        return host.stat(STR_RDP_TOTAL_CONNS) * host.weighting(m_strShortName);
    }

    @Override
    public String name () {
        return m_strName;
    }

    @Override
    public String shortName() {
        return m_strShortName;
    }

    @Override
    public ILaunchGroups getLaunchGroups (ITier3LoadBalancingInfo info,
                                          IServerPolicy sp) throws Tier3LaunchException {

        // Reverse search is set on every call, before the base class builds the launch groups.
        setReverseSearch (true);
        return super.getLaunchGroups (info, sp);
    }

}

package com.jalnotor.tta.server.loadbalancing.tier3;

/**
 * Ranking algorithm based on the host's vmem statistic scaled by its weighting divided by 100.
 */
public class MemLoadBalancingPolicy extends BaseAlgorithmLoadBalancingPolicy
                                                        implements IAlgorithm {
    private final static String m_strName = "mem 1";
    private final static String m_strShortName = "m1";

    private static final String STR_MEM = "vmem";

    private static final String[] m_strStatistics = {
                                STR_MEM,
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

    @Override
    public int spareCapacity (T3Host host) {
        // Looks up the weighting under this policy's short name. The multiply
        // comes before the divide, so for example vmem 500 at weighting 30 gives 150 rather than
        // 0.
        return host.stat(STR_MEM) * host.weighting(m_strShortName)/100;
    }

    @Override
    public String name () {
        return m_strName;
    }

    @Override
    public String shortName() {
        return m_strShortName;
    }
}

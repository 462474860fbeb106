/*
 * CPU policy whose spare capacity is the product of the bogo and cpu statistics and the host's
 * weighting for short name c1, divided by 100.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

public class CPULoadBalancingPolicy extends BaseAlgorithmLoadBalancingPolicy implements IAlgorithm
{
	private static final String m_strName = "cpu 1";
	private static final String m_strShortName = "c1";
	private static final String STR_BOGO = "bogo";
	private static final String STR_CPU = "cpu";
	private static final String m_strStatistics[] = { STR_BOGO, STR_CPU };

	public CPULoadBalancingPolicy()
	{
	}

	public String[] requiredStatistics()
	{
		return m_strStatistics;
	}

	public String[] additionalStatistics()
	{
		// No statistics are needed beyond the required pair.
		return null;
	}

	public int estimatedSpareCapacity(T3Host aT3Host)
	{
		return spareCapacity(aT3Host);
	}

	public int spareCapacity(T3Host aT3Host)
	{
		int stat1 = aT3Host.stat(STR_BOGO);
		int stat2 = aT3Host.stat(STR_CPU);
		// The weighting is looked up under this algorithm's short name.
		int weighting = aT3Host.weighting(m_strShortName);
		// For example, bogo 50, cpu 40 and weighting 100 give 50*40*100/100 = 2000; the integer
		// division truncates any remainder.
		return (stat1 * stat2 * weighting) / 100;
	}

	public String name()
	{
		return m_strName;
	}

	public String shortName()
	{
		return m_strShortName;
	}
}

/*
 * Pairs a tier-2 launch host with the tier-3 hosts chosen for it, and also acts as a comparator
 * that orders candidates by their tier-3 host count.
 */
package com.jalnotor.tta.server.loadbalancing.common;

import java.util.Comparator;
import java.util.Vector;

public class LaunchCandidate implements Comparator
{
	private LaunchHost tier2Host;
	private Vector tier3LaunchHosts;

	/**
	 * The given vector is stored as is, so changes made by the caller or by addTier3Host show on
	 * both sides.
	 */
	public LaunchCandidate(final LaunchHost tier2Host, final Vector tier3LaunchHosts)
	{
		this.tier2Host = tier2Host;
		this.tier3LaunchHosts = tier3LaunchHosts;
	}

	public LaunchCandidate(final LaunchHost tier2Host)
	{
		this.tier2Host = tier2Host;
		tier3LaunchHosts = new Vector();
	}

	public void addTier3Host(final LaunchHost host)
	{
		tier3LaunchHosts.addElement(host);
	}

	public LaunchHost getTier2Host()
	{
		return this.tier2Host;
	}

	public Vector getTier3Hosts()
	{
		return this.tier3LaunchHosts;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("(");
		sb.append("tier2=").append(tier2Host.toString()).append(",");
		sb.append("tier3=").append(tier3LaunchHosts.toString());
		sb.append(")");
		return sb.toString();
	}

	@Override
	public int compare(final Object obj1, final Object obj2)
	{
		LaunchCandidate l1 = (LaunchCandidate) obj1;
		LaunchCandidate l2 = (LaunchCandidate) obj2;
		// Fewer tier-3 hosts sort first; for example, sizes 1 and 3 give -2, so the one-host
		// candidate comes before.
		return l1.getTier3Hosts().size() - l2.getTier3Hosts().size();
	}
}

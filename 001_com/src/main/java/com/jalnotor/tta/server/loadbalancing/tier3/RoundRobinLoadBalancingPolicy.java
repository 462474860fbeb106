/*
 * Rotates the candidate host list for each application, so each launch of the same app name starts
 * one host further along than the last. A start index per app name is kept in a shared table, and
 * the result is a single launch group holding every candidate, beginning at that index and
 * wrapping round.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;

import java.util.Hashtable;

public class RoundRobinLoadBalancingPolicy extends BaseTier3LoadBalancingPolicy implements ITier3LoadBalancingPolicy {
	private static final long serialVersionUID=-6074506052356918327L;
	
	/**
	 * Maps app name to the next start index; it is only touched under its own lock because every
	 * launch through this policy shares it.
	 */
	private final Hashtable apps=new Hashtable();

	@Override
	public ILaunchGroups getLaunchGroups(final ITier3LoadBalancingInfo lbInfo, final IServerPolicy serverPolicy) throws Tier3LaunchException {
		if(lbInfo==null) {
			throw new Tier3LaunchException("No load balancing info");
		}

		final LaunchGroup lgOrig=lbInfo.getPossibleLaunchHosts();

		if(lgOrig==null) {
			throw new Tier3LaunchException("No launch candidates");
		}

		final LaunchGroups lst=new LaunchGroups();

		if(lgOrig.size()==0) {
			return lst; //empty list
		}

		final String appName=lbInfo.getAppName();
		synchronized(this.apps) {
			Integer lastApp=(Integer)this.apps.get(appName);
			final LaunchGroup lg=new LaunchGroup();
			lst.addLaunchGroup(lg);

			if(lastApp==null) {
				lastApp=new Integer(0);
			}
			// The modulo keeps the index in range when the host count changes: with 3 hosts and a
			// stored 4, idx is 1, the order is hosts 1, 2, 0, and 2 is stored.
			final int idx=lastApp.intValue() % lgOrig.size();

			this.apps.put(appName,new Integer(idx+1));
			for(int i=idx;i<lgOrig.size();i++) {
				lg.addLaunchHost(lgOrig.launchHostAt(i));
			}
			for(int i=0;i<idx;i++) {
				lg.addLaunchHost(lgOrig.launchHostAt(i));
			}
		}

		return lst;
	}

}

/*
 * Decides whether two launch hosts may be paired by comparing their locations without regard to
 * case, logging both peer names and both locations first. While switched off, every pair passes.
 */
package com.jalnotor.tta.server.loadbalancing.constraints;

import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.loadbalancing.log.LoadBalancingLogPolicy;

public class AIPRoutingConstraint extends JServerComponentBean 
							      implements ILoadBalancingConstraint {
	private static final long serialVersionUID = 8808461053577936810L;
	private static final LoadBalancingLogPolicy log = LoadBalancingLogPolicy.POLICY;
	/**
	 * Starts true, so the location check applies until setEnabled(false) is called.
	 */
	private boolean isEnabled = true; // top level choice

	@Override
	public boolean passesConstraint(LaunchHost host1, LaunchHost host2) {
		if (! isEnabled) {
			return true;
		}
		
		int result = 0;
		String peername1 = host1.getPeername();
		String peername2 = host2.getPeername();
		// Null locations become empty strings, so two hosts with no location count as the same
		// place and pass.
		String loc1 = getLocation(host1);
		String loc2 = getLocation(host2);

		log.aipLocationConstraint(peername1, peername2, loc1, loc2);
		result = loc1.equalsIgnoreCase(loc2) ? 1 : 0;
		return result == 1;
	}

	String getLocation(LaunchHost host) {
		String location = "";
		location = host.getLocation();
		return location == null? "" : location;
	}

	@Override
	public void setEnabled(boolean isEnabled)  {
		this.isEnabled= isEnabled;
	}
	
	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	public void setUnconstrainedAllowed(boolean unconstrainedAllowed) {
	}

}

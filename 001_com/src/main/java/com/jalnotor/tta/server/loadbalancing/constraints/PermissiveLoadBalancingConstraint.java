/*
 * Constraint that lets every pair of hosts through and always reports itself enabled; any attempt
 * to switch it throws CannotSwitchException, and its component name is its fully qualified class
 * name.
 */
package com.jalnotor.tta.server.loadbalancing.constraints;

import com.jalnotor.tta.server.common.CannotSwitchException;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;

public class PermissiveLoadBalancingConstraint implements ILoadBalancingConstraint {

	@Override
	public boolean passesConstraint(LaunchHost aHost1, LaunchHost aHost2) {
		return true;
	}

	@Override
	public void setEnabled(boolean isEnabled) throws CannotSwitchException {
		throw new CannotSwitchException("This is on because AIP routing is disabled through licensing.");
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public void initialiseJServerComponent() {
	}

}

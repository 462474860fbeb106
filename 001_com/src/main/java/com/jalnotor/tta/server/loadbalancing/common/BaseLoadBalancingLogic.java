/*
 * Picks the launch enumeration for a request: a non-empty tier3 group gets the standard
 * enumeration, a null or empty one the empty-tier3 enumeration.
 */
package com.jalnotor.tta.server.loadbalancing.common;

import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.loadbalancing.constraints.ILoadBalancingConstraint;

import javax.naming.NamingException;

public class BaseLoadBalancingLogic extends ServerBean implements ILoadBalancingLogic {

	private static final long serialVersionUID = 4671832569340634027L;
	
	/**
	 * Passed unchanged to either enumeration; defaults to true until the setter is called.
	 */
	private boolean doUnconstrained = true;

	public void setDoUnconstrained(boolean _doUnconstrained){
		doUnconstrained = _doUnconstrained;
	}
	
	public boolean getDoUnconstrained(){
		return doUnconstrained;
	}
	
	@Override
	public ILaunchEnumeration getLaunchCandidate(ILaunchGroups unlocked, ILaunchGroups tier3, ILoadBalancingConstraint constraint) throws NamingException {
		if(tier3 != null && tier3.size() > 0) {
			return new StandardLaunchEnumeration(unlocked, tier3, constraint, doUnconstrained);
		} else {
			return new EmptyTier3LaunchEnumeration(unlocked, tier3, constraint, doUnconstrained);
		}
	}
}

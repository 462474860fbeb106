/*
 * Picks launch groups for a tier-3 launch, trying the application-server policy first and falling
 * back to the session-load policy. The first is consulted only when client overrides are fully
 * allowed or include scottahosts, and its answer is used only if it holds at least one group.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.launch.ClientOverrides;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;

/**
 * The standard policy used by t3 launches.
 */
public class StandardTier3LoadBalancingPolicy extends BaseTier3LoadBalancingPolicy {

	private static final long serialVersionUID = -6605569463590643685L;
	
	ITier3LoadBalancingPolicy appServerPolicy = new ApplicationServerLoadBalancingPolicy();
	ITier3LoadBalancingPolicy sessionPolicy = new SessionLoadBalancingPolicy();

	@Override
	public ILaunchGroups getLaunchGroups(final ITier3LoadBalancingInfo lbInfo, final IServerPolicy serverPolicy) throws Tier3LaunchException {
		
		ClientOverrides co = ClientOverrides.getInstance();
		// When getInstance() returns null, an instance is requested using the server's
		// client-override setting.
		if (co == null)
			co = ClientOverrides.getInstance(serverPolicy.getLaunchAllowClientOverrides());

		if (co.getType() == ClientOverrides.ClientOverrideType.ID_FULLYALLOWED
				|| co.getAllowedValues().contains("scottahosts")) {
			final ILaunchGroups appG = this.appServerPolicy.getLaunchGroups(
					lbInfo, serverPolicy);
			if (appG.size() > 0) {
				return appG;
			}
		}

		return this.sessionPolicy.getLaunchGroups(lbInfo, serverPolicy);
		
	}
}

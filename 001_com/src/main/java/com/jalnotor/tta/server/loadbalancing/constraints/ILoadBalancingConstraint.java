/*
 * Contract for a switchable check that decides whether two given launch hosts may be paired.
 */
package com.jalnotor.tta.server.loadbalancing.constraints;

import com.jalnotor.tta.server.common.SwitchableComponent;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;

public interface ILoadBalancingConstraint extends SwitchableComponent {
	public boolean passesConstraint(LaunchHost h1, LaunchHost h2);
}

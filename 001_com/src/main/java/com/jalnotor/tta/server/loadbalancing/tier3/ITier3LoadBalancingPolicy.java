package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;

/**
 * Interface for a policy class that defines methods for taking high level information about a request and forming one
 * or more LaunchGroups that can be used to select and estimate the availability of launch hosts. The LaunchGroups can
 * be load balanced in a specific order. If no appropriate launch group can be defined, then an exception should be
 * thrown.
 *
 */
public interface ITier3LoadBalancingPolicy {

   public ILaunchGroups getLaunchGroups(ITier3LoadBalancingInfo info, IServerPolicy policy) throws Tier3LaunchException;
}

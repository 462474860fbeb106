package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.Tier2LaunchHost;

import java.util.Iterator;

import javax.naming.directory.DirContext;

/**
 *  @exclude Exclude from JavaDocs.
 * Internal use only.
 *
 * Load balancing policy for Tier 2 launches...
 */

public class BaseTier2LoadBalancingPolicy extends JServerComponentBean implements ITier2LoadBalancingPolicy {

    private static final long serialVersionUID = -935255769688024738L;

    /**
     * Defaults to the runtime class's toString, i.e. "class " followed by the class name, until
     * setName is called.
     */
    protected String beanName = this.getClass().toString();

	/**
	 * Notes on usage:
	 *	To write your own return a ILaunchGroup class...
	 * instances of Tier2LaunchHost should be created and single placed in 
	 * launchgroup. Do not place multiple Tier2LaunchHosts in a single launchgroup
	 * as this indicates to the launcher that these launched sessions are approximately
	 * equal and to pick at random.
	 */
    public ILaunchGroups getLaunchGroups(ITier2LoadBalancingInfo lbinfo, IServerPolicy serverPolicy, DirContext context) throws Tier2LaunchException {
        // Only the local host is offered, in its own single-host group; if it is not a possible
        // host the result is empty.
        LaunchGroups groups = new LaunchGroups();
        LaunchGroup possiblehosts = lbinfo.getPossibleLaunchHosts(serverPolicy);
        Iterator iterator = possiblehosts.iterator();

        while (iterator.hasNext()) {
            Tier2LaunchHost host = (Tier2LaunchHost)iterator.next();
            if (host.getPeername().equalsIgnoreCase(
                                        lbinfo.getLocalHost()))
                groups.addLaunchGroup(new LaunchGroup(host));
        }
        return groups;
    }

    public String getName() {
    	return beanName;
    }

    public void setName(String name) {
    	beanName = name;
    }
}

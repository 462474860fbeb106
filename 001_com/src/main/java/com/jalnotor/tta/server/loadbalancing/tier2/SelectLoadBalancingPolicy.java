/*
 * Launch policy that hands each request to another policy bean, chosen by the name in the server
 * policy's tier 2 algorithm setting. The name and bean are cached, and a new lookup in the given
 * context happens only when the configured name changes. A failed lookup keeps the previous name
 * and bean and returns empty groups for that call, so the next call tries again.
 */
package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;
import com.jalnotor.tta.server.loadbalancing.log.LoadBalancingLogPolicy;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * @exclude Exclude from JavaDocs.
 * Internal use only.
 */

public class SelectLoadBalancingPolicy extends JServerComponentBean implements ITier2LoadBalancingPolicy {

    private static final long serialVersionUID = 3942897889069491319L;

    private String lbPolicy = "";

    private final transient LoadBalancingLogPolicy log = LoadBalancingLogPolicy.POLICY;

    /**
     * Null until a lookup succeeds; because lbPolicy starts as an empty string, a configured empty
     * name never looks anything up and leaves this null.
     */
    ITier2LoadBalancingPolicy policyBean;


    public ILaunchGroups getLaunchGroups(ITier2LoadBalancingInfo lbinfo, IServerPolicy serverPolicy, DirContext context) throws Tier2LaunchException {

        // A failed lookup yields empty groups rather than falling back to the earlier bean.
        if (!cachePolicyName(serverPolicy, context)) 
            return new LaunchGroups();
        
        if (policyBean != null)
            return policyBean.getLaunchGroups(lbinfo, serverPolicy, context);
        
        log.selectLBPNull();
        return new LaunchGroups();
    }



    /** Returns the name of the selected policy */
    public String toString() {
        return lbPolicy;
    }

    
    private boolean cachePolicyName(IServerPolicy serverpolicy, DirContext context) {
        boolean result = true;
        String newbeanname = serverpolicy.getTier2LBAlgorithm();
        if (!newbeanname.equals(lbPolicy)) {
            try {
                ITier2LoadBalancingPolicy policybean = (ITier2LoadBalancingPolicy) 
                    ((DirContext)context.lookup("")).lookup(newbeanname);
                // Name and bean are only updated together after the lookup succeeds, so they stay
                // in step.
                lbPolicy = newbeanname;
                policyBean = policybean;
            } catch (NamingException e) {
                log.selectLBPFailed(e);
                result = false;
            }
        }
        return result;
        
    }
}

package com.jalnotor.tta.server.loadbalancing.common;

import com.jalnotor.tta.server.loadbalancing.constraints.ILoadBalancingConstraint;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.InsufficientResourcesException;
import javax.naming.NamingException;

/**
 * StandardLaunchEnumeration
 *
 * This class enumerates available launch hosts, pairing each t2 group in turn
 * with each t3 group.
 *
 */
public class StandardLaunchEnumeration
    extends BaseLaunchEnumeration {

    /**
     * Flattens all tier 3 groups into one group, so every t2 group is paired with the whole tier 3
     * pool.
     */
    public StandardLaunchEnumeration(ILaunchGroups t2List, ILaunchGroups t3List, ILoadBalancingConstraint lbConstraint, boolean doUnconstrained) {
        this.t2v = t2List;
        // Create a single launch group (to make it a t3 list which is what we need)
        LaunchGroup tempGroup = new LaunchGroup();
        int singleListSize = t3List.size();
        for (int h = 0; h < singleListSize; h++) {
            // For each group in turn
            ILaunchGroup addToTempGroup = t3List.launchGroupAt(h);
            int thisGroupSize = addToTempGroup.size();
            for (int i = 0; i < thisGroupSize; i++) {
                tempGroup.addLaunchHost(addToTempGroup.launchHostAt(i));
            }
        }

        t3v = new LaunchGroups(tempGroup);
        this.lbConstraint = lbConstraint;
        this.doUnconstrained = doUnconstrained;
        this.unconstrainedLaunchCandidates = new java.util.Vector();
    }

    /**
     * Builds the next set of candidates, one per t2 host, each holding the t3 hosts that pass the
     * constraint with it.
     */
    protected boolean nextElementSet() {
        this.currentLaunchSet = null;
        boolean hasMore = false;
        java.util.Vector candidates = new java.util.Vector();
        // Keeps advancing group combinations until some host pair passes the constraint or the
        // combinations run out.
        while (candidates.isEmpty() && getNextLaunchGroupCombination()) {
            // Cycle through all t2 hosts
            for (int count=0; count < t2Group.size(); count++) {
                Tier2LaunchHost t2Host = (Tier2LaunchHost)t2Group.launchHostAt(count);
                LaunchCandidate newCandidate = new LaunchCandidate(t2Host);
                LaunchCandidate unconstrainedCandidate = new LaunchCandidate(t2Host);
                // Add every t3 server in that t3 group to our launch candidate group
                for (int t3Count=0; t3Count < t3Group.size(); t3Count++) {
                    Tier3LaunchHost t3Host = (Tier3LaunchHost)t3Group.launchHostAt(t3Count);
                    // Before we add, check our constraints
                    if (lbConstraint.passesConstraint(t2Host, t3Host)) {
                        newCandidate.addTier3Host(t3Host);
                    } else {
                        // Constraint failed! Log...
                        log.launchConstraintFailed(t2Host.toString(), t3Host.toString());
                        unconstrainedCandidate.addTier3Host(t3Host);
                    }
                }
                if (!newCandidate.getTier3Hosts().isEmpty()) {
                    candidates.addElement(newCandidate);
                }
                if (!unconstrainedCandidate.getTier3Hosts().isEmpty()) {
                    // Failed pairs accumulate across every call until handed out, so the
                    // unconstrained set covers all combinations tried so far.
                    this.unconstrainedLaunchCandidates.addElement(unconstrainedCandidate);
                }
            }
        }
        log.launchConstraintPassed(candidates.toString());
        if (candidates.isEmpty()) {
            // Check doUnconstrained is set to true first
            if (doUnconstrained) {
                // Unconstrained launch required (none passed constraints)
                log.launchUnconstrained();
                log.launchCandidateOrdering(this.unconstrainedLaunchCandidates.toString());
                // The unconstrained set is returned once; after this the combinations stay
                // exhausted and the next call finds an empty Vector.
                this.currentLaunchSet = this.unconstrainedLaunchCandidates.elements();
                if (!this.unconstrainedLaunchCandidates.isEmpty()) {
                    hasMore = true;
                }
                this.unconstrainedLaunchCandidates = new java.util.Vector();
            }
        } else {
            this.currentLaunchSet = candidates.elements();
            hasMore = true;
        }
        return hasMore;
    }

    /**
     * Advances the pair indices, skipping pairs where either group is empty; returns false once
     * every t2 group is done.
     */
    private boolean getNextLaunchGroupCombination() {
        // Moves along to get the next possible t2,t3 group combination in
        // the following order t2(1),t3(1),t3(2),...,t3(n),t2(2), i.e. tier2
        // launch groups cycle through the tier3 groups, then cycles through
        // next tier2 group etc...
        do {
            if (t3index >= t3v.size()) {
                t2index = t2index + 1;
                t3index = 0;
            }
            if (t2index >= t2v.size()) {
                return false;
            }
            t2Group = t2v.launchGroupAt(t2index);
            // The index is incremented after use, so the next call moves to the following t3
            // group.
            t3Group = t3v.launchGroupAt(t3index++);
        } while (t2Group.size() <= 0 || t3Group.size() <= 0);
        return true;
    }

    /**
     * The argument is the previous launch failure; a severe one is rethrown instead of trying the
     * next candidate.
     */
    public LaunchCandidate nextElement(javax.naming.NamingException e) throws javax.naming.NamingException {
        if (launchFailureSevere(e)) {
            throw e;
        }

        // Throws when the current set is used up and no further set can be built.
        if ((this.currentLaunchSet == null || !this.currentLaunchSet.hasMoreElements()) && !this.nextElementSet()) {
            throw new javax.naming.InsufficientResourcesException("The load balancing policy did not "+
                "allocate a server for this launch");
        }
        return (LaunchCandidate)this.currentLaunchSet.nextElement();
    }

    /**
     * May advance to the next candidate set as a side effect.
     */
    public boolean hasMoreElements(javax.naming.NamingException e) throws javax.naming.NamingException {
        if (launchFailureSevere(e)) {
            throw e;
        }
        
        if (this.currentLaunchSet == null || !this.currentLaunchSet.hasMoreElements()) {
            return this.nextElementSet();
        }
        return true;
    }
    private ILaunchGroups t2v;
    private ILaunchGroups t3v;
    private int t2index;
    private int t3index;
    private ILaunchGroup t2Group;
    private ILaunchGroup t3Group;
    private ILoadBalancingConstraint lbConstraint;
    private boolean doUnconstrained;
    private java.util.Vector unconstrainedLaunchCandidates;
    private java.util.Enumeration currentLaunchSet;
}

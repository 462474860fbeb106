/*
 * Walks the tier-2 launch groups in order and turns each tier-2 host into a launch candidate whose
 * single tier-3 host is that same host, handing out those that pass the constraint. Failing hosts
 * are skipped or, when collection was asked for, kept and offered in the order they failed once
 * every group is used up. Both methods rethrow a cause that launchFailureSevere judges severe.
 */
package com.jalnotor.tta.server.loadbalancing.common;

import com.jalnotor.tta.server.loadbalancing.constraints.ILoadBalancingConstraint;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.InsufficientResourcesException;
import javax.naming.NamingException;

public class EmptyTier3LaunchEnumeration extends BaseLaunchEnumeration
{
	Enumeration<ILaunchGroup<? extends LaunchHost>> tier2GroupsEnum;
	Enumeration<? extends LaunchHost> tier2Enum;
	/**
	 * Candidates that failed the constraint; null unless collection was requested and at least one
	 * tier-2 group exists.
	 */
	Vector unConstrained;
	Enumeration unConstrainedEnum;

	/** The launch constraint to be satisfied. */
	ILoadBalancingConstraint lbConstraint;

	public EmptyTier3LaunchEnumeration(final ILaunchGroups tier2Groups, final ILaunchGroups tier3Groups,
			final ILoadBalancingConstraint constraint, final boolean collectUnconstrained)
	{
		tier2GroupsEnum = tier2Groups.getLaunchGroups();

		if (tier2GroupsEnum.hasMoreElements())
		{
			tier2Enum = tier2GroupsEnum.nextElement().enumeration();
			if (collectUnconstrained)
			{
				unConstrained = new Vector();
			}
		}
		lbConstraint = constraint;
	}

	@Override
	public boolean hasMoreElements(final NamingException cause) throws NamingException
	{
		if (launchFailureSevere(cause))
			throw cause;

		// Null only when there were no tier-2 groups at construction, so nothing can ever be
		// returned.
		if (tier2Enum == null)
		{
			return false;
		}

		if (tier2Enum.hasMoreElements())
		{
			return true;
		}

		// The current group is exhausted, so move to the next one and check again, which skips
		// empty groups.
		if (tier2GroupsEnum.hasMoreElements())
		{
			tier2Enum = tier2GroupsEnum.nextElement().enumeration();
			return hasMoreElements(cause);
		}

		if (unConstrained != null)
		{
			if (unConstrainedEnum == null)
			{
				unConstrainedEnum = unConstrained.elements();
			}
			return unConstrainedEnum.hasMoreElements();
		}

		return false;
	}

	@Override
	public LaunchCandidate nextElement(final NamingException cause) throws NamingException
	{
		if (launchFailureSevere(cause))
			throw cause;

		if (tier2Enum == null)
		{
			throw new InsufficientResourcesException("The load balancing policy did not allocate a server for this launch");
		}

		if (tier2Enum.hasMoreElements())
		{
			final LaunchHost tier2Host = tier2Enum.nextElement();
			LaunchCandidate launchCandidate = new LaunchCandidate(tier2Host);
			launchCandidate.addTier3Host(tier2Host);
			// The host is checked against itself because it plays both tiers.
			if (lbConstraint.passesConstraint(tier2Host, tier2Host))
			{
				log.launchConstraintPassed(launchCandidate.toString());
				return launchCandidate;
			}
			log.launchConstraintFailed(tier2Host.toString(), tier2Host.toString());
			if (unConstrained != null)
			{
				unConstrained.addElement(launchCandidate);
			}
			// Try the next host, or the next group, in place of the one that failed.
			return nextElement(cause);
		}

		if (tier2GroupsEnum.hasMoreElements())
		{
			tier2Enum = tier2GroupsEnum.nextElement().enumeration();
			return nextElement(cause);
		}

		if (unConstrained != null)
		{
			if (unConstrainedEnum == null)
			{
				unConstrainedEnum = unConstrained.elements();
			}
			log.launchUnconstrained();
			log.launchCandidateOrdering(unConstrained.toString());
			if (unConstrainedEnum.hasMoreElements())
			{
				return (LaunchCandidate) unConstrainedEnum.nextElement();
			}
		}

		// Reached when all groups are used up and no collected candidate remains.
		throw new InsufficientResourcesException("The load balancing policy did not allocate a server for this launch");
	}
}

/*
 * Picks a single tier-3 launch host named directly by the client's scottahosts attribute. A value
 * starting ".../_ens/" becomes a Tier3LaunchHost as it stands. Any other value is resolved by
 * Tier3LaunchHost.getLaunchHost, and only the first host found is kept. Either way the result
 * holds at most one group of one host. Naming, empty-attribute and configuration failures are
 * logged as warnings and give an empty result instead of an exception.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;

import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

public class ApplicationServerLoadBalancingPolicy extends BaseTier3LoadBalancingPolicy
{
	private static final long serialVersionUID = -4917967745329872911L;

	private static final Logger LOGGER = Logger.getLogger(ApplicationServerLoadBalancingPolicy.class.getName());

	@Override
	public ILaunchGroups getLaunchGroups(ITier3LoadBalancingInfo aInfo, IServerPolicy aPolicy) throws Tier3LaunchException
	{
		Attribute attribute = aInfo.getClientAttributes().get("scottahosts");
		LaunchGroups launchgroups = new LaunchGroups();
		// Clients without the attribute get no launch groups and no error.
		if(attribute == null)
		{
			return launchgroups;
		}
		try
		{
			// Attribute.get throws NoSuchElementException when the attribute has no values, which
			// the catch below turns into an empty result.
			String hosts = (String)attribute.get();
			DirContext initialcontext = aPolicy.getInitialTFNContext();
    		if (hosts.startsWith(".../_ens/"))
    		{
    			Tier3LaunchHost nextHost = new Tier3LaunchHost(hosts, aPolicy, initialcontext);
    			LaunchGroup launchgroup1 = new LaunchGroup();
    			launchgroup1.addLaunchHost(nextHost);
    			launchgroups.addLaunchGroup(launchgroup1);
    		}
    		else
    		{
	    		LaunchGroup launchgroup = new LaunchGroup();
				// A failed or empty resolution also returns an empty result.
				if(!Tier3LaunchHost.getLaunchHost(hosts, launchgroup, aPolicy, initialcontext) || launchgroup.size() <= 0)
				{
					return launchgroups;
				}
				LaunchGroup launchgroup2 = new LaunchGroup();
				// Only the host at index 0 is used; any further resolved hosts are dropped.
				launchgroup2.addLaunchHost(launchgroup.launchHostAt(0));
				launchgroups.addLaunchGroup(launchgroup2);
			}
		}
		catch(NamingException namingexception) { LOGGER.log(Level.WARNING, "Could not resolve scottahosts launch host", namingexception); }
		catch(NoSuchElementException nosuchelementexception) { LOGGER.log(Level.WARNING, "scottahosts attribute has no value", nosuchelementexception); }
		catch(ConfigException configexception) { LOGGER.log(Level.WARNING, "Could not obtain directory context for launch host", configexception); }
		return launchgroups;
	}
}

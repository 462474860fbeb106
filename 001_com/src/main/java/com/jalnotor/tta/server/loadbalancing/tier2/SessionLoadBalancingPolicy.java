/*
 * Orders tier-2 launch hosts by their adjusted session load, lowest first. getLaunchGroups fetches
 * the candidate hosts and returns early when there are zero or one. Otherwise, if sharing is on
 * and the application passes isXApp, it asks the inherited getXPEs for the matching peer names.
 * Each host's session count is then scaled by the sharing benefit and by its weighting, and the
 * host is keyed into a TreeMap. Iterating the map builds one launch group in ascending key order.
 */
package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.SessionLoadTable;
import com.jalnotor.tta.server.loadbalancing.common.Tier2LaunchHost;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class SessionLoadBalancingPolicy extends XPESharingTier2LBPolicy
{
	private static final long serialVersionUID = 7239034905836990258L;
	public static final String beanName = "com.jalnotor.tta.server.loadbalancing.tier2.SessionLoadBalancingPolicy";
	private static Random randomGen = new Random();
	
	public ILaunchGroups getLaunchGroups(ITier2LoadBalancingInfo aInfo, IServerPolicy aPolicy, DirContext aProvider) throws Tier2LaunchException
	{
		LaunchGroup possibleLaunchHosts = aInfo.getPossibleLaunchHosts(aPolicy);
		int count = possibleLaunchHosts.size();
		LaunchGroups groups = new LaunchGroups();
		if(count == 0)
		{
			return groups;
		}
		if(count == 1)
		{
			groups.addLaunchGroup(possibleLaunchHosts);
			return groups;
		}
		boolean isXPE = false;
		SessionLoadTable sessionLoadTable;
		Hashtable xpes = null;
		if(shareXPE && isXApp(aInfo))
		{
			isXPE = true;
			try
			{
				xpes = getXPEs(aInfo, null, aPolicy);
			}
			catch(NamingException e)
			{
				// A directory failure falls back to plain session counts rather than failing the
				// launch.
				isXPE = false;
				xpes = null;
			}
		}
		sessionLoadTable = aPolicy.getSessionLoadTable();
		TreeMap map = new TreeMap();
		for(Iterator iterator = possibleLaunchHosts.iterator(); iterator.hasNext();)
		{
			Tier2LaunchHost launchhost = (Tier2LaunchHost)iterator.next();
			int sessionCount = sessionLoadTable.getT2Count(launchhost.getPeername()).getCount();
			if(isXPE && shareXPEBenefit > 0)
			{
				// getApps stores names lowercased, hence toLowerCase; with benefit 200 a matching
				// host's count of 10 becomes 10*100/200 = 5, so it ranks as half as loaded.
				if(xpes.get(launchhost.getPeername().toLowerCase()) != null)
					sessionCount = (sessionCount * 100) / shareXPEBenefit;
			}
			int weighting = launchhost.getWeighting();
			// Weighting acts as a percentage: a count of 5 at weighting 50 becomes 5*100/50 = 10;
			// a weighting of zero or less leaves the count as it is.
			if(weighting > 0)
				sessionCount = (sessionCount * 100) / weighting;
			addSortedEntry(map, sessionCount, launchhost);
		}

		LaunchGroup launchgroup = new LaunchGroup();
		for(Iterator iterator1 = map.values().iterator(); iterator1.hasNext();)
		{
			Tier2LaunchHost host = (Tier2LaunchHost)iterator1.next();
			launchgroup.addLaunchHost(host);
		}

		groups.addLaunchGroup(launchgroup);
		return groups;
	}

	// Jitters the key until it is unique so hosts with equal load all stay in the map
	private void addSortedEntry(TreeMap aMap, int aEntry, Tier2LaunchHost aHost)
	{
		Float key;
		// On a collision the key becomes aEntry plus a random offset in [-0.49, 0.51), e.g. 3.51
		// to 4.51 for a load of 4, so tied hosts stay between neighbouring integer loads but in
		// random order.
		for(key = new Float(aEntry); aMap.containsKey(key); key = Float.valueOf((float)aEntry + randomGen.nextFloat() - 0.49F));
		aMap.put(key, aHost);
	}
}

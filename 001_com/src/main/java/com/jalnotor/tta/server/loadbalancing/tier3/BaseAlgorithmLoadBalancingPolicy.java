/*
 * Base for tier-3 policies that rank candidate hosts by spare capacity taken from shared load
 * data. The static map, handed to HostLoadListener by monitorLoadChanges, holds LaunchLoadData per
 * normalised host name. getLaunchGroups keeps candidates whose data is in state 0, not expired and
 * showing positive spare capacity under the subclass's shortName. It returns each of them as a
 * one-host group, sorted by capacity. If none qualify, all candidates are returned as one group
 * with expired hosts moved last. Hosts with no data are registered with the StatsCollectionService
 * for requiredStatistics.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;
import com.jalnotor.tta.server.loadbalancing.log.Tier3LoadBalancingLogPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.directory.DirContext;

public abstract class BaseAlgorithmLoadBalancingPolicy extends ServerBean implements ITier3LoadBalancingPolicy, IConfigNames
{
	/**
	 * A launch group of exactly one host plus its spare capacity; as an inner class it reads the
	 * enclosing policy's m_fReverseSearch when ordering.
	 */
	protected class LoadLaunchGroup<T extends LaunchHost>  implements
	ILaunchGroup<T>, Comparable<LoadLaunchGroup>
	{
		protected T m_host;
		protected int m_nSp;
		
		LoadLaunchGroup(T aHost, int aSc)
		{
			m_nSp = aSc;
			m_host = aHost;
		}
		
		public T launchHostAt(int aIndex)
		{
			return m_host;
		}
		
		public void addLaunchHost(T aHost)
		{
			// a single-host group ignores additions
		}
		
		public int size() 
		{
			return 1;
		}

		/**
		 * By default larger capacity sorts first: 80 against 30 gives diff 50 and returns -1; with
		 * reverse search set, smaller capacity sorts first.
		 */
		public int compareTo(LoadLaunchGroup aOther)
		{
			int diff;
			diff = m_nSp - aOther.m_nSp;
			
			if (false == m_fReverseSearch)
			{
				if (diff < 0)
				{
					return 1;
				}
				else if (diff > 0)
				{
					return -1;
				}
			}
			else
			{
				if (diff < 0)
				{
					return -1;
				}
				else if (diff > 0)
				{
					return 1;
				}
			}
			return 0;
		}

		/**
		 * Equality looks only at spare capacity, so groups for different hosts with equal capacity
		 * are equal, matching compareTo and hashCode.
		 */
		public boolean equals(Object aObj)
		{
			boolean fRes = false;
			if (null != aObj && aObj.getClass() == getClass())
			{
				if (aObj == this)
				{
					fRes = true;
				}
				else
				{
					if (((LoadLaunchGroup)aObj).m_nSp == m_nSp)
					{
						fRes = true;
					}
				}
			}
			return fRes;
		}

		public int hashCode()
		{
			int hash = 7;
			// Built from capacity alone so equal groups share a hash.
			hash  = 97 * hash + m_nSp;
			return hash;
		}

		public LaunchHost host()
		{
			return m_host;
		}
		
		public String toString()
		{
			return "[ " + m_host.toString() + " spare cap : " + m_nSp + " ]";
		}
		
		public Enumeration<T> enumeration()
		{
			List<T> l = new ArrayList<T>(1);
			l.add(m_host);
			return Collections.enumeration(l);
		}
	}
	
	/**
	 * Shared by every policy instance and keyed by normalised host name; getLaunchGroups reads it
	 * while holding the map's own lock.
	 */
	private static final Map<String, LaunchLoadData> sm_loadData = new Hashtable<String, LaunchLoadData>();
	private static HostLoadListener sm_hostLoadListener;
	private static final Tier3LoadBalancingLogPolicy m_jserverLog = Tier3LoadBalancingLogPolicy.POLICY;
	
	protected StatsCollectionService m_serviceLoadBalancing;
	protected boolean m_fReverseSearch;
	protected boolean m_licenseMessageLogged;

	public static void monitorLoadChanges(IServerPolicy aPolicy, DirContext aProvider)
	{
		sm_hostLoadListener = new HostLoadListener(sm_loadData, aPolicy, aProvider);
	}

	public ILaunchGroups getLaunchGroups(ITier3LoadBalancingInfo aInfo, IServerPolicy aPolicy) throws Tier3LaunchException
	{
		m_licenseMessageLogged = false;
		LaunchGroups groups = new LaunchGroups();
		
		LaunchGroup possibleLaunchHosts = aInfo.getPossibleLaunchHosts();
		if((possibleLaunchHosts == null) || (possibleLaunchHosts.size() <= 0))
		{
			return groups;
		}
			m_jserverLog.launchChoices(possibleLaunchHosts);
			// Sized for every candidate; cSorted counts the filled slots.
			LoadLaunchGroup[] sortedLaunchGroups = new LoadLaunchGroup[possibleLaunchHosts.size()];
			int cSorted = 0;
			long currentTime = System.currentTimeMillis();
			Vector expired = new Vector();
			synchronized(sm_loadData)
			{
				for(Iterator iterator = possibleLaunchHosts.iterator(); iterator.hasNext();)
				{
					LaunchHost launchhost = (LaunchHost)iterator.next();
					// A miss is retried after stripping the ENS prefix, so ".../_ens/hostA" is
					// looked up as the normalised form of "hostA".
					LaunchLoadData launchloaddata = sm_loadData.get(T3Host.normaliseName(launchhost.getTFNName()));
					if(launchloaddata == null)
					{
						String t_name = launchhost.getTFNName();
						String prefix = ".../_ens/";
						if (t_name.startsWith(prefix))
						{
							t_name = t_name.substring(prefix.length(), t_name.length());
							t_name = T3Host.normaliseName(t_name);
							launchloaddata = sm_loadData.get(t_name);
						}
					}
					if(launchloaddata != null)
					{
							// Expired launches are pruned before capacity and expiry are read.
							launchloaddata.removeExpiredLaunches(currentTime);
							long expiryTime = launchloaddata.getExpiryTime();
							if(launchloaddata.m_launchState == 0)
							{
								if(currentTime < expiryTime)
								{
									// Capacity is computed for this algorithm's short name, for
									// example "c1" for the CPU policy.
									int spareCapacity = launchloaddata.getSpareCapacity(shortName());
									if(spareCapacity > 0)
									{
										m_jserverLog.hostCandidate(launchloaddata.m_name, spareCapacity);
										LoadLaunchGroup launchgroup = new LoadLaunchGroup(launchhost, spareCapacity);
										sortedLaunchGroups[cSorted++] = launchgroup;
									}
									else
									{
										m_jserverLog.hostNoSpareCap(launchhost.getTFNName());
									}
								}
								else
								{
									// Hosts whose load data has passed its expiry are not ranked
									// but kept for the fallback ordering below.
									expired.addElement(launchhost);
								}
							}
							else
							{
								m_jserverLog.hostNotAvailable(launchhost.getTFNName());
							}
					}
					else
					{
						m_jserverLog.failedToFindLaunchHost(launchhost.getTFNName());
						// Hosts without load data are added to the stats service so that data for
						// them can be collected on later calls.
						getLoadBalancingService(aPolicy);
						if(m_serviceLoadBalancing != null)
						{
							m_serviceLoadBalancing.addToListIfNotPresent(launchhost, requiredStatistics());
						}
					}
				}
			}
			if(cSorted > 0)
			{
				// Only the filled prefix is sorted, using LoadLaunchGroup.compareTo.
				Arrays.sort(sortedLaunchGroups, 0, cSorted); // LoadLaunchGroup implements Comparable
				for(int i = 0; i < cSorted; i++)
				{
					LoadLaunchGroup launchgroup1 = sortedLaunchGroups[i];
					// Ranked hosts are removed from the candidate group, which is the object held
					// by the info, so what remains is exactly the unranked hosts.
					possibleLaunchHosts.removeLaunchHost(launchgroup1.host());
					groups.addLaunchGroup(launchgroup1);
				}

			}
			if(groups.size() > 0)
			{
				if(possibleLaunchHosts.size() > 0)
				{
					LaunchHost host;
					// The loop body takes the next host, and the update clause logs it as not
					// considered.
					for(Iterator iterator = possibleLaunchHosts.iterator(); iterator.hasNext(); m_jserverLog.hostNotConsidered(host.getTFNName()))
					{
						host = (LaunchHost)iterator.next();
					}
				}
			m_jserverLog.launchResults(groups);
		}
		else
		{
			// hosts with stale load data are moved to the end of the list
			for(Enumeration<LaunchHost> e = expired.elements();e.hasMoreElements();)
			{
				Tier3LaunchHost launchhost1 = (Tier3LaunchHost)e.nextElement();
				possibleLaunchHosts.removeLaunchHost(launchhost1);
				// Removing a host and inserting it at the current size moves it to the end.
				possibleLaunchHosts.insertLaunchHostAt(launchhost1, possibleLaunchHosts.size());
			}
			// The fallback keeps every candidate in one group, with the non-expired hosts in their
			// original order.
			groups.addLaunchGroup(possibleLaunchHosts);
		}
		return groups;
	}

	/**
	 * Returns the cached service if there is one, or else the first registered
	 * StatsCollectionService; any exception gives null, and null is not cached, so the next call
	 * looks again.
	 */
	protected StatsCollectionService getLoadBalancingService(IServerPolicy aPolicy)
	{
		if(m_serviceLoadBalancing != null)
		{
			return m_serviceLoadBalancing;
		}
		StatsCollectionService service = null;
		try
		{
			for(Enumeration enumeration = aPolicy.getServiceRegister().getServices(com.jalnotor.tta.server.loadbalancing.tier3.StatsCollectionService.class); enumeration.hasMoreElements();)
			{
				service = (StatsCollectionService)enumeration.nextElement();
				break;
			}

		}
		catch(Exception exception)
		{
			service = null;
		}
		m_serviceLoadBalancing = service;
		return m_serviceLoadBalancing;
	}

	void setReverseSearch(boolean aVal)
	{
		m_fReverseSearch = aVal;
	}

	/**
	 * Statistics that must be collected for a host before its spare capacity can be computed.
	 */
	protected abstract String[] requiredStatistics();
	protected abstract String shortName();

}

/*
 * Holds the settings for favouring hosts that already run matching sessions, and finds those hosts
 * in the directory. getXPEs and getUnknownPEs both delegate to getApps. getApps searches the
 * user's views subtree with a filter and collects lowercased peer DNS names as a set. Subclasses
 * read the benefit percentages to scale their load figures. The defaults are sharing on, an XPE
 * benefit of 200 and an unknown benefit of 150.
 */
package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public abstract class XPESharingTier2LBPolicy extends BaseTier2LoadBalancingPolicy
{
	protected boolean shareXPE;
	/**
	 * Used as a percentage divisor by SessionLoadBalancingPolicy; values of zero or below switch
	 * the adjustment off there.
	 */
	protected int shareXPEBenefit;
	protected int shareUnknownBenefit;

	public XPESharingTier2LBPolicy()
	{
		shareXPE = true;
		shareUnknownBenefit = 150;
		shareXPEBenefit = 200;
	}

	public boolean getShareXPE()
	{
		return shareXPE;
	}

	public void setShareXPE(boolean aVal)
	{
		shareXPE = aVal;
	}

	public int getShareXPEBenefit()
	{
		return shareXPEBenefit;
	}

	public void setShareXPEBenefit(int aVal)
	{
		shareXPEBenefit = aVal;
	}

	public int getShareUnknownBenefit()
	{
		return shareUnknownBenefit;
	}

	public void setShareUnknownBenefit(int aVal)
	{
		shareUnknownBenefit = aVal;
	}

	protected boolean isXApp(ITier2LoadBalancingInfo aInfo)
	{
		if(aInfo.getAppAttributes() == null)
			return false;
		Attribute attribute = aInfo.getAppAttributes().get(AttributeNames.LCOBJECTCLASS);
		// True only when the object-class attribute holds the value scottaxapplication.
		return attribute.contains("scottaxapplication");
	}

	private Hashtable getApps(ITier2LoadBalancingInfo aInfo, String aFilter, String aAttributeNames[], Hashtable aTargetNames, IServerPolicy aPolicy) throws NamingException
	{
		Hashtable table = new Hashtable();
		// The search base is the global views root, then _user, then the fully qualified user
		// name.
		Name name = aPolicy.getTFNGlobalServiceRoot("views");
		name.add("_user");
		name.add(aInfo.getfqUsername());
		// Subtree scope, no count or time limit, all attributes returned, objects returned and
		// links dereferenced.
		SearchControls searchcontrols = new SearchControls(2, 0L, 0, null, true, true);
		DirContext ctx = (DirContext)aInfo.getInitialContext().lookup("");
		try
		{
		ctx.addToEnvironment("java.naming.views.provider.search.excludeFailedDeref", "true");
		// The search is retried a few times if the view changes underneath it
		int i = 3;
		do
		{
			try
			{
				// aAttributeNames is used as the filter arguments, so getXPEs searches
				// (scottasessionappclass=scottaxapplication).
				NamingEnumeration e = ctx.search(name, aFilter, aAttributeNames, searchcontrols);
				try
				{
				for (; e.hasMoreElements();)
				{
					SearchResult searchresult = (SearchResult)e.nextElement();
					String s = (String)searchresult.getAttributes().get("scottasessionpeerdnsname").get();
					s = s.toLowerCase();
					// With a target table, only names present as its keys are kept; a null table
					// keeps every result.
					if(aTargetNames != null && !aTargetNames.containsKey(s))
						continue;
					// The name is stored as both key and value, so the table works as a set of
					// peer names.
					table.put(s, s);
				}
				}
				finally
				{
					e.close();
				}

				// A full enumeration ends the retry loop.
				break;
			}
			catch (ConcurrentModificationException concurrentmodificationexception)
			{
				try
				{
					// After a ConcurrentModificationException it waits 200 ms and tries again;
					// after three failures the loop ends and the table is returned as filled so
					// far, without an exception.
					Thread.sleep(200L);
				}
				catch (InterruptedException interruptedexception) {}
				i--;
			}
		}
		while (i > 0);
		}
		finally
		{
			ctx.close();
		}
		return table;
	}

	protected Hashtable getXPEs(ITier2LoadBalancingInfo aInfo, Hashtable aLaunchHosts, IServerPolicy aPolicy) throws NamingException
	{
		return getApps(aInfo, "({0}={1})", (new String[] {
					"scottasessionappclass", "scottaxapplication"
				}), aLaunchHosts, aPolicy);
	}

	/**
	 * Finds hosts whose sessions have the state initialized, through the same search and filtering
	 * as getXPEs.
	 */
	protected Hashtable getUnknownPEs(ITier2LoadBalancingInfo aInfo, Hashtable aLaunchHosts, IServerPolicy aPolicy) throws NamingException
	{
		return getApps(aInfo, "({0}={1})", (new String[] {
					"scottasessionstate", "initialized"
				}), aLaunchHosts, aPolicy);
	}
}

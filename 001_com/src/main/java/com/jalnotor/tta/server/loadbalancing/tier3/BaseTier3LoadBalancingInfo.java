/*
 * Holds, without setters, the inputs a tier-3 policy reads: directory context, client attributes,
 * launch object, fully qualified user name, local host and candidate hosts. The application
 * attributes and name are read from the launch object on each call.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.common.jndi.provider.applaunch.ILaunchObject;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class BaseTier3LoadBalancingInfo
	implements ITier3LoadBalancingInfo
{
	private DirContext initialcontext;
	private Attributes clientattribs;
	private ILaunchObject app;
	private String fqusername;
	private String localhost;
	private LaunchGroup possiblelhosts;

	public BaseTier3LoadBalancingInfo(DirContext aInitialContext, Attributes aClientAttributes, ILaunchObject aApp, String aFQUFull, String aLocalHost, LaunchGroup aPossibleLaunchHosts)
	{
		initialcontext = aInitialContext;
		clientattribs = aClientAttributes;
		app = aApp;
		fqusername = aFQUFull;
		localhost = aLocalHost;
		possiblelhosts = aPossibleLaunchHosts;
	}

	public DirContext getInitialContext()
	{
		return initialcontext;
	}

	public Attributes getClientAttributes()
	{
		return clientattribs;
	}

	public Attributes getAppAttributes()
	{
		return app.getAttributes();
	}

	public String getAppName()
	{
		return app.toString();
	}

	public String getfqUsername()
	{
		return fqusername;
	}

	public String getLocalHost()
	{
		return localhost;
	}

	/**
	 * Returns the stored group itself, so removals made by BaseAlgorithmLoadBalancingPolicy change
	 * what later callers see.
	 */
	public LaunchGroup getPossibleLaunchHosts()
	{
		return possiblelhosts;
	}
}

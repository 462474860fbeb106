package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.loadbalancing.common.SessionLoadTable;
import com.jalnotor.tta.server.loadbalancing.log.Tier3LoadBalancingLogPolicy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Session-load-only load balancing policy.
 */
public class SessionLoadBalancingPolicy extends BaseTier3LoadBalancingPolicy 
{
	private static final long serialVersionUID = 8643052084067725444L;
	private static final Tier3LoadBalancingLogPolicy m_jserverLog = Tier3LoadBalancingLogPolicy.POLICY;

	// ----------------------------------------------------------------------------------------------------------------------------

	@Override
	public ILaunchGroups getLaunchGroups(ITier3LoadBalancingInfo lbInfo, IServerPolicy serverPolicy) throws Tier3LaunchException 
	{
		// lbInfo must not be null here, unlike in the round-robin policy.
		LaunchGroup lgOrig = lbInfo.getPossibleLaunchHosts();	// These are the possible launch hosts.
		if(lgOrig == null)	
			throw new Tier3LaunchException("No launch candidates");


		// log the candidates
		m_jserverLog.launchChoices(lgOrig);

		// return value.
		LaunchGroups lst = new LaunchGroups();

		if(lgOrig.size() == 0) {
			return lst;
		}
		// If only one just launch to that..
		if(lgOrig.size() == 1)
		{
			// With a single candidate no session counts are needed, and the original group is
			// returned as-is.
			lst.addLaunchGroup(lgOrig);
			return lst;
		}

		SessionLoadTable sessionLoad = serverPolicy.getSessionLoadTable();
		int iTotalSessions = 0, iTotalHosts = 0;
		Enumeration e = sessionLoad.getT3SessionCounts(lgOrig);
		while(e.hasMoreElements()) {
			SessionLoadTable.SessionCount sc = (SessionLoadTable.SessionCount)e.nextElement();
			iTotalSessions += sc.getCount();
			iTotalHosts++;
		}

		// The average below divides by this count, so an empty enumeration must return first.
		if(iTotalHosts == 0) {
			return lst;	// empty list
		}
		
		// Integer division. For example, 7 sessions over 2 hosts gives an average of 3.
		int iAvSessions = (iTotalSessions/iTotalHosts);
		
		m_jserverLog.hostSessionSummary(iTotalSessions, iTotalHosts, iAvSessions);

		// Just load balance by number of sessions.

		// Initialize lists.
		LaunchGroup lst1 = new LaunchGroup();
		LaunchGroup lst2 = new LaunchGroup();
		
		// find the number of sessions per host. i.e. load
		// if load <= average then put in list1 else list2
		
		// account for configured weightings while we are at it.
		ArrayList failedLaunchHosts = HostConfig.getFailedLaunchHosts(serverPolicy);
		
		for(Iterator it = lgOrig.iterator(); it.hasNext();) {
			LaunchHost lh = (LaunchHost)it.next();
			HostConfig hc = HostConfig.getHostConfigData(lh.getTFNName());
			int iCount = sessionLoad.getT3Count(lh.getPeername()).getCount();
			int iRawCount = iCount;
			int iFailedPenalty = 0;	// 2ndary count

			// A host that recently failed to launch gets a penalty that pushes it above the
			// average.
			if(failedLaunchHosts.contains(lh.getTFNName()))
				iFailedPenalty = 100;

			if(hc != null)
			{	// check for weightings
				// The weighting is treated as a percentage. For example, 5 sessions at weighting
				// 50 count as 10, so m_weighting must be non-zero.
				if(iFailedPenalty == 0)
					iCount = (iCount * 100 / hc.m_weighting);
				else
				{	if(iCount == 0)
						iCount = iFailedPenalty;
					else
						iCount = ((iCount * 100 * iFailedPenalty) / hc.m_weighting);
				}
			}
			
			m_jserverLog.hostCandidateSessions(lh.toString(), iCount, iRawCount);
			// Adjusted counts are compared against the raw average, so weighting can move a host
			// between the two groups.
			if(iCount <= iAvSessions) 
			{
				lst1.randomlyInsertLaunchHost(lh);
			}
			else
			{
				lst2.randomlyInsertLaunchHost(lh);
			}	
		}

		m_jserverLog.launchResultsSessions(lst1, lst2);		
		
		// Tie is in first list.
		lst.addLaunchGroup(lst1);
		// Hosts at or below the average are tried first, and within each group the order is
		// random.
		lst.addLaunchGroup(lst2);
		return lst;
	}

}

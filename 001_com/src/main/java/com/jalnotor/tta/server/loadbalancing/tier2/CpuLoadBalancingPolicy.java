package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.CpuLoadTable;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.loadbalancing.log.LoadBalancingLogPolicy;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.DirContext;

/**
 * Selects a host for launch with single-session-per-peer monitoring of its
 * server-side CPU loading.  via information from the CpuLoadTable cache.
 * Contains tolerance for idle cycles proportional to arrayLeastLoadedTolerance
 * property in config/server policy
 */

public class CpuLoadBalancingPolicy extends XPESharingTier2LBPolicy {

	private static final long serialVersionUID = -6500049354571120083L;

	private transient CpuLoadTable cpuLoad;

	private final transient LoadBalancingLogPolicy log = LoadBalancingLogPolicy.POLICY;

	/**
	 * The maximum number of XPEs to use per user
	 */
	private int maxXPEsPerUser = 2;

	private String percentageShareXPE = "obsolete";

	public CpuLoadBalancingPolicy() {
		super();
		shareXPEBenefit = 400;
	}

	/**
	 * LoadBalancingPolicy (Bean) LaunchHost cache order in terms of if most idle first
	 * ideal for launching to currently idle servers...
	 */
	public ILaunchGroups getLaunchGroups(ITier2LoadBalancingInfo lbinfo, IServerPolicy serverPolicy, DirContext context) throws Tier2LaunchException {

		cpuLoad = CpuLoadTable.getInstance();
		if (cpuLoad == null)
			cpuLoad = CpuLoadTable.getInstance(serverPolicy, context);

		// getInstance() can return null before the table exists; the second overload builds it
		// from the policy and context.
		log.cpuLoadTable(cpuLoad.toString());

		LaunchGroup possiblehosts = lbinfo.getPossibleLaunchHosts(serverPolicy);
		log.validHosts(possiblehosts.toString());

		// Efficiency: no point wasting resources if only one host to launch to
		if (possiblehosts.size() == 1) {
			// returns a LaunchGroups with only the one host in it
			log.oneHostOptimisation(possiblehosts.launchHostAt(0).getPeername());
			// A single possible host skips tolerance, sharing and load calculations entirely.
			return new LaunchGroups(possiblehosts);
		}

		// construct fast lookup to resolve peername->launchHost
		Hashtable peername2host = new Hashtable(possiblehosts.size()*2);
		Iterator iterator = possiblehosts.iterator();
		while (iterator.hasNext()) {
			LaunchHost host = (LaunchHost)iterator.next();
			// Keys are lower-cased so later lookups match peer names regardless of case.
			peername2host.put(host.getPeername().toLowerCase(), host);
		}

		// bounds check for tolerance
		int arrayLeastLoadedTolerance = serverPolicy.getArrayLeastLoadedTolerance();
		// Tolerance is clamped to 0..100 because it is used as a percentage of the idle-time
		// range.
		if (arrayLeastLoadedTolerance < 0)
			arrayLeastLoadedTolerance = 0;
		else if (arrayLeastLoadedTolerance > 100)
			arrayLeastLoadedTolerance = 100;

		log.leastLoadedTolerance(arrayLeastLoadedTolerance);

		// Work out if sharing should be done, and if so, what peers.
		// Allow successfully attaching to XPE take preference over picking a preferred peer.
		// if returns >0, we are sharing XPEs
		final boolean sharingXPE;
		Hashtable attachable = null;
		Hashtable unknown = null;

		if (!shareXPE || !isXApp(lbinfo))
			sharingXPE = false;
		else {
			int result = 0;
			try {
				attachable = getXPEs(lbinfo, peername2host, serverPolicy);
				unknown = getUnknownPEs(lbinfo, peername2host, serverPolicy);

				// Sharing applies only if at least one peer has an attachable or unknown XPE; a
				// NamingException turns sharing off.
				if (attachable.size() > 0 || unknown.size() > 0)
					result = 1;
			} catch (NamingException e) {
				result = 0;
			}

			sharingXPE = (result > 0);
			if (!sharingXPE) {
				attachable = null;
				unknown = null;
			}
		}

		// take a copy of host->loadValue mappings
		// and load adjust based on xpe info and individual share adjustments!!
		Hashtable host2adjustedLoad = getAdjustedLoads(peername2host, attachable, unknown);

		// result list
		LaunchGroups groups = new LaunchGroups();

		if (sharingXPE) {
			// clone in its current state
			Hashtable basehost2adjustedLoad = (Hashtable)host2adjustedLoad.clone();

			// prepare our list of XPE hosts
			Vector prefXpeHosts = new Vector();
			String preferred = null;
			// Up to maxXPEsPerUser hosts are taken; a null result (nothing left) is skipped rather
			// than ending the loop.
			for (int i=0; i<maxXPEsPerUser; i++) {
				preferred = choosePreferredHostName(host2adjustedLoad, attachable, unknown);
				if (preferred != null)
					prefXpeHosts.addElement(preferred);
			}

			// populate results with most loaded to least loaded...
			while (prefXpeHosts.size() > 0) {
				// find most loaded host
				int mostLoaded = -1;
				int mli = 0;
				for (int i=0; i<prefXpeHosts.size(); i++) {
					int load = ((Integer)basehost2adjustedLoad.get((String)prefXpeHosts.elementAt(i))).intValue();
					if (mostLoaded < load) {
						mostLoaded = load;
						mli = i;
					}
				}
				// add to results and remove from tables
				LaunchHost host = (LaunchHost)peername2host.get((String)prefXpeHosts.elementAt(mli));
				prefXpeHosts.removeElementAt(mli);
				groups.addLaunchGroup(new LaunchGroup(host));
			}
		}

		// Efficiency: no point wasting resources if only one host to launch to
		if (host2adjustedLoad.size() <= 1) {
			Enumeration enumeration = host2adjustedLoad.keys();
			if (enumeration.hasMoreElements())
				groups.addLaunchGroup(new LaunchGroup((LaunchHost)peername2host.get((String) enumeration.nextElement())));
			return groups;
		}

		// catch idle hosts and split them from most loaded
		LaunchGroup leastloaded = new LaunchGroup();
		LaunchGroup mostloaded = new LaunchGroup();

		// Hosts with a value at or above knife go to the first bucket; within each bucket order is
		// random.
		int knife = findBoundaryCpuIdleTime(arrayLeastLoadedTolerance, host2adjustedLoad);
		log.boundaryIdleTime(knife);

		// Get each host and move into the correct LaunchGroups
		Enumeration enumeration = host2adjustedLoad.keys();
		while (enumeration.hasMoreElements()) {
			String peername = (String) enumeration.nextElement();
			int idleTime = ((Integer)host2adjustedLoad.get(peername)).intValue();
			if (idleTime >= knife)
				leastloaded.randomlyInsertLaunchHost((LaunchHost)peername2host.get(peername));
			else
				mostloaded.randomlyInsertLaunchHost((LaunchHost)peername2host.get(peername));
		}
		log.selectedHosts(leastloaded.toString());

		// Add Server Group "Buckets"
		groups.addLaunchGroup(leastloaded);
		groups.addLaunchGroup(mostloaded);

		return groups;
	}


	/**
	 * find CPU idle tolerance level to launch sessions to according to
	 * arrayLeastLoadedTolerance value in the server policy.
	 */
	private int findBoundaryCpuIdleTime(int arrayLeastLoadedTolerance, Hashtable cpuLoadTable) {
		int current;
		int maxCPUIdleTime = -1;
		int minCPUIdleTime = 0;

		Enumeration enumeration = cpuLoadTable.keys();
		while (enumeration.hasMoreElements()) {
			String peername = (String)enumeration.nextElement();
			current = ((Integer)cpuLoadTable.get(peername)).intValue();
			if ((maxCPUIdleTime == -1) || (current > maxCPUIdleTime))
				maxCPUIdleTime = current;
		}

		// Minimum is fixed at 0, so for a maximum of 80 and tolerance 25 the boundary is 80 -
		// 80*25/100 = 60. An empty table gives -1, so every host qualifies.
		return maxCPUIdleTime - ((maxCPUIdleTime-minCPUIdleTime)*arrayLeastLoadedTolerance/100);
	}

	/**
	 * sets maxXPEsPerUser
	 */
	public void setMaxXPEsPerUser(int maxXPEsPerUser) {
		this.maxXPEsPerUser = maxXPEsPerUser;
	}

	/**
	 * gets maxXPEsPerUser
	 */
	public int getMaxXPEsPerUser() {
		return maxXPEsPerUser;
	}

	public void initialiseBean(Reference reference, Name name, Context context) throws NamingException {
		// Numeric comparison of each dotted part of the version.
		if (compareVersions(getVersion(), "3.30.252") < 0) {

			// derive share from sharingAdjustment value
			String tmp = getSharingAdjustment();
			try {
				setShareXPEBenefit(Integer.parseInt(tmp));
			} catch (NumberFormatException ex) {
				// keep the current benefit
			}

			// The unknown benefit is always set to half the XPE benefit, e.g. 400 gives 200.
			setShareUnknownBenefit(getShareXPEBenefit()/2);

			// obsolete percentageShareXPE field
			setSharingAdjustment("obsolete");
		}
	}

	/**
   	 * sets the sharingAdjustment
   	 */
  	public void setSharingAdjustment(String sharing) {
  		this.percentageShareXPE = sharing;
   	}

	/**
	 * gets sharingAdjustment percentage.
	 */
	public String getSharingAdjustment() {
		return percentageShareXPE;
	}

	/**
	 * calculates individual adjusted loads
	 */
	protected int getSharingAdjustedWeightedLoad(String peer, Hashtable attachable, Hashtable unknown) {
		// Values are percentages of the weighted load: with a benefit of 400 a load of 30 becomes
		// 120; integer division truncates.
		int weightedLoad = cpuLoad.getWeightedLoad(peer);

		// share existing XPEs on that boundary...
		if ((attachable != null) && (attachable.containsKey(peer))) {
			// adjust by given attachment percentage
			weightedLoad = (weightedLoad*shareXPEBenefit) / 100;
		} else if ((unknown != null) && (unknown.containsKey(peer))) {
			// adjust by given attachment percentage
			weightedLoad = (weightedLoad*shareUnknownBenefit) / 100;
		}

		return weightedLoad;
	}

	/**
	 * all peers are adjusted...
	 */
	protected Hashtable getAdjustedLoads(Hashtable peers, Hashtable attachable, Hashtable unknown) {
		Enumeration enumeration = peers.keys();

		Hashtable adjustedWeightedLoads = new Hashtable(peers.size()*2);
		while (enumeration.hasMoreElements()) {
			String name = (String)enumeration.nextElement();
			adjustedWeightedLoads.put(name, getSharingAdjustedWeightedLoad(name, attachable, unknown));
		}
		return adjustedWeightedLoads;
	}

	/**
	 * find a preferred host from existing remaining hosts.
	 * NOTE: SIDE EFFECT = preferred hosts are removed from input datastructures.
	 */
	protected String choosePreferredHostName(Hashtable hosts, Hashtable prefixedHosts, Hashtable unknownHosts) {
		String preferredHostName = null;

		Hashtable localConsiderableHosts = null;

		// use prefered entries if possible
		if (prefixedHosts.size() > 0)
			localConsiderableHosts = prefixedHosts;
		else if (unknownHosts.size() > 0)
			localConsiderableHosts = unknownHosts;
		else
			localConsiderableHosts = hosts;

		// filter list for one with greatest amount of CPU idle time
		if (localConsiderableHosts.size() <= 1) {
			Enumeration enumeration = localConsiderableHosts.keys();

			if (enumeration.hasMoreElements())
				preferredHostName = (String)enumeration.nextElement();
		} else {
			int maxIdleTime = -1;

			// determine most idle host from list
			Enumeration enumeration = localConsiderableHosts.keys();
			while (enumeration.hasMoreElements()) {
				String h = (String)enumeration.nextElement();
				// Values are always read from hosts, so every key of the considered table must
				// also be in hosts, or this throws NullPointerException.
				int hostIdleTime = ((Integer)hosts.get(h)).intValue();
				if (maxIdleTime < hostIdleTime) {
					maxIdleTime = hostIdleTime;
					preferredHostName = h;
				}
			}
		}

		if (preferredHostName == null)
			return null;

		// remove from all supplied hosts data structures
		hosts.remove(preferredHostName);
		prefixedHosts.remove(preferredHostName);
		unknownHosts.remove(preferredHostName);

		return preferredHostName;
	}

}

package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Load balancing configuration for a single Tier 3 host.
 * 
 * @see T3Host
 */
public class HostConfig implements IConfigNames {

	/**
	 * {@link java.util.Hashtable Hashtable} used to hold cached HostConfig
	 * objects to reduce the LDAP traffic created for multiple launches against the same host.
	 */
	private static final Hashtable m_hostcache = new Hashtable();
	int m_hosttype;
	int m_winsize;
	int m_listeningport;
	int m_samplerate;
	int m_replyfrequency;
	int m_percentchange;
	int m_weighting;
	int m_winsessioncost;
	int m_winsessionlifetime;
	int m_xsessioncost;
	int m_xsessionlifetime;
	int m_charsessioncost;
	int m_charsessionlifetime;

	/**
	 * Expiry time for re-update of the load value for this host,
	 * calculated from the reply frequency and the maximum number of missed samples.
	 */
	long m_loadrefreshtimeout;

	/**
	 * Constructor used to create new HostConfig object representing configuration
	 * specific to a particular Tier 3 host.
	 *  
	 * @param hosttype  Host's OS type (see {@link T3Host T3Host}).
	 * @param winsize   Window size for calculating the user quotient. 
	 * @param listeningport  TCP port on which the probe listens.
	 * @param samplerate  The rate at which the probe is sampled (in milliseconds).
	 * @param replyfrequency  The probe reply frequency (in milliseconds).
	 * @param percentchange  The % difference between the current user quotient and new user quotient required for an evaluation of the host loadings to be triggered.
	 * @param weighting  Host weighting.
	 * @param winsessioncost  Session cost for a particular Windows host.
	 * @param winsessionlifetime  Session lifetime for a particular Windows host.
	 * @param xsessioncost  X session cost for a particular UNIX host.
	 * @param xsessionlifetime  X session lifetime for a particular UNIX host.
	 * @param charsessioncost  Session cost for a particular WinChar host.
	 * @param charsessionlifetime  Session lifetime for a particular WinChar host.
	 */
	public  HostConfig(int hosttype,
			int winsize,
			int listeningport,
			int samplerate,
			int replyfrequency,
			int percentchange,
			int weighting,
			int winsessioncost,
			int winsessionlifetime,
			int xsessioncost,
			int xsessionlifetime,
			int charsessioncost,
			int charsessionlifetime) {

		m_hosttype = hosttype;
		m_winsize = winsize;
		m_listeningport = listeningport;
		m_samplerate = samplerate;
		m_replyfrequency = replyfrequency;
		m_percentchange = percentchange;
		m_weighting = weighting;
		m_winsessioncost = winsessioncost;
		m_winsessionlifetime = winsessionlifetime;
		m_xsessioncost = xsessioncost;
		m_xsessionlifetime = xsessionlifetime;
		m_charsessioncost = charsessioncost;
		m_charsessionlifetime = charsessionlifetime;

		IServerPolicy cfg = ServerPolicy.getServerPolicy();
		// The policy's max missed samples times the reply frequency in milliseconds, e.g. 5000 ms
		// x 3 = 15000 ms. The cast to long comes before the multiply so the product cannot
		// overflow int.
		m_loadrefreshtimeout = (long) m_replyfrequency * cfg.getT3LBMaxMissedSamples();
	}

	/**
	 * Returns the session cost for this host, chosen by host type.
	 * @return int value indicating session cost
	 */
	public int getSessionCost() {
		// Host type codes as defined by T3Host
		switch (m_hosttype) {
		// The codes follow T3Host: 1 is X, 2 is Windows, 3 is character. Any other code, including
		// the 0 given by the one-argument overload, falls back to the Windows cost.
		case 1: return m_xsessioncost;
		case 2: return m_winsessioncost;
		case 3: return m_charsessioncost; 
		}
		return m_winsessioncost;
	}

	/**
	 * Returns the session lifetime for this host, chosen by host type.
	 * @return int value indicating session lifetime 
	 */
	public int getSessionLifetime() {
		switch (m_hosttype) {
		// Uses the same type mapping and Windows fallback as getSessionCost.
		case 1: return m_xsessionlifetime;
		case 2: return m_winsessionlifetime;
		case 3: return m_charsessionlifetime; 
		}
		return m_winsessionlifetime;
	}

	/**
	 * Used to retrieve load refresh timeout for this particular host
	 * @return (long) load refresh timeout
	 */
	protected long getLoadRefreshTimeout() {
		return m_loadrefreshtimeout;
	}

	/**
	 * Formats and stringifies this object
	 */
	@Override
	public String toString() {
		return " hosttype= " + T3Host.getTypeString(m_hosttype) +
		" winsize= " + m_winsize +  
		" listeningport= " + m_listeningport +
		" samplerate= " + m_samplerate +
		" replyfrequency= " + m_replyfrequency +
		" percentchange= " + m_percentchange +
		" weighting= " + m_weighting +  
		" winsessioncost= " + m_winsessioncost +
		" winsessionlifetime= " + m_winsessionlifetime +
		" xsessioncost= " + m_xsessioncost +
		" xsessionlifetime= " + m_xsessionlifetime +
		" charsessioncost= " + m_charsessioncost +
		" charsessionlifetime= " + m_charsessionlifetime +
		" loadrefreshtimeout= " + m_loadrefreshtimeout;
	}

	/**
	 * Retrieve HostConfig object for given hostname.
	 * Checks for existence of cached HostConfig object for given hostname and if not present, retrieves config
	 * values either from Tier 3 host config objects in the directory or defaults from the server policy.
	 * Used when the host type is unknown.
	 *  
	 * @param hostname  Hostname for host for which we are to retrieve a HostConfig object.
	 * @return HostConfig  HostConfig object for given hostname.
	 */
	static HostConfig getHostConfigData(String hostname) {
		// Type 0 matches no case in getSessionCost or getSessionLifetime, so those return the
		// Windows values.
		return getHostConfigData(hostname, 0);
	}

	/**
	 * Retrieve HostConfig object for given hostname.
	 * Checks for existence of cached HostConfig object for given hostname and if not present, retrieves config
	 * values either from Tier 3 host config objects in the directory or defaults from the server policy.
	 *  
	 * @param hostname  Hostname for host for which we are to retrieve a HostConfig object.
	 * @param hosttype  Host's OS type.
	 * @return HostConfig  HostConfig object for given hostname.
	 */
	static HostConfig getHostConfigData(String hostname, int hosttype) {
		HostConfig hostconfig = null;
		// The cache is keyed on the raw hostname together with hosttype, so each type gets its own
		// entry. It keys on the name as given, while the
		// directory is searched with T3Host.normaliseName(hostname).
		String cachekey = hostname + "/" + hosttype;
		if (m_hostcache.containsKey(cachekey))
			return (HostConfig) m_hostcache.get(cachekey);

		IServerPolicy cfg = ServerPolicy.getServerPolicy();

		// Load up defaults from the policy in case we don't find any settings in the directory for this host.
		int  winsize = cfg.getT3LBProbeWindowSize();
		int  listeningport = cfg.getT3LBProbeListeningPort();
		// Policy and directory values are in seconds and the stored fields are in milliseconds, so
		// each rate, frequency and lifetime is scaled by 1000 here and again where a directory
		// value replaces it.
		int  samplerate = cfg.getT3LBProbeSampleRate()*1000;
		int  replyfrequency = cfg.getT3LBProbeReplyFrequency()*1000;
		int  percentchange = cfg.getT3LBProbePercentChange();
		int  weighting = cfg.getT3LBWeighting();
		int  winsessioncost = cfg.getT3LBWinSessionCost();
		int  winsessionlifetime = cfg.getT3LBWinSessionLifeTime()*1000;
		int  xsessioncost = cfg.getT3LBXSessionCost();
		int  xsessionlifetime = cfg.getT3LBXSessionLifeTime()*1000;
		int  charsessioncost = cfg.getT3LBCharSessionCost();
		int  charsessionlifetime = cfg.getT3LBCharSessionLifeTime()*1000;

		String scottattier3hostdatanameattr = "lorranix-config-tier3hostdata-name";
		String scottattier3hostdatawinsizeattr = "lorranix-config-tier3hostdata-probe-windowsize";
		String scottattier3hostdatalisteningportattr = "lorranix-config-tier3hostdata-probe-listeningport";
		String scottattier3hostdatasamplerateattr = "lorranix-config-tier3hostdata-probe-samplerate";
		String scottattier3hostdatareplyfrequencyattr = "lorranix-config-tier3hostdata-probe-replyfrequency";
		String scottattier3hostdataweightingattr = "lorranix-config-tier3hostdata-weighting";
		String scottattier3hostdatawinsessioncostattr = "lorranix-config-tier3hostdata-winsessioncost";
		String scottattier3hostdatawinsessionlifetimeattr = "lorranix-config-tier3hostdata-winsessionlifetime";
		String scottattier3hostdataxsessioncostattr = "lorranix-config-tier3hostdata-xsessioncost";
		String scottattier3hostdataxsessionlifetimeattr = "lorranix-config-tier3hostdata-xsessionlifetime";
		String scottattier3hostdatacharsessioncostattr = "lorranix-config-tier3hostdata-charsessioncost";
		String scottattier3hostdatacharsessionlifetimeattr = "lorranix-config-tier3hostdata-charsessionlifetime";
		String scottattier3hostdatapercentchangeattr = "lorranix-config-tier3hostdata-probe-percentchange";

		String filter = "(&({0}={1})({2}={3}))";
		// The arguments fill the {0}..{3} slots of the filter. Passing them as filterArgs rather
		// than joining strings means the name is escaped as a filter value.
		String[] filterArgs = {	AttributeNames.LCOBJECTCLASS, 
				"scottaconfigtier3hostdata", scottattier3hostdatanameattr,
				T3Host.normaliseName(hostname)};
		String[] attrsToReturn = { 	scottattier3hostdatanameattr, scottattier3hostdatawinsizeattr,
				scottattier3hostdatalisteningportattr,
				scottattier3hostdatasamplerateattr, scottattier3hostdatareplyfrequencyattr,
				scottattier3hostdataweightingattr, scottattier3hostdatawinsessioncostattr,
				scottattier3hostdatawinsessionlifetimeattr,
				scottattier3hostdataxsessioncostattr,
				scottattier3hostdataxsessionlifetimeattr,
				scottattier3hostdatacharsessioncostattr,
				scottattier3hostdatacharsessionlifetimeattr,
				scottattier3hostdatapercentchangeattr};


		NamingEnumeration searchresults = null;
		DirContext ctx = null;
		boolean complete = false;
		try {
			// Any failure in lookup, search or value conversion is swallowed, and construction
			// goes on with whatever values were gathered so far.
			DirContext srv = cfg.getInitialTFNContext();
			Name configroot = cfg.getTFNGlobalServiceRoot("config");
			ctx = (DirContext) srv.lookup("");

			searchresults = ctx.search(configroot, filter, filterArgs,
					new SearchControls(SearchControls.SUBTREE_SCOPE, 0L, 0, attrsToReturn, true, true));

			// If several entries match, each one overwrites the values set by the one before, so
			// the last entry returned wins for any attribute it carries.
			while ((searchresults != null) && searchresults.hasMore()){ 
				Attributes attrs = null;

				SearchResult result = (SearchResult) searchresults.next();
				attrs = result.getAttributes();

				if (attrs != null) {
					String testname = null;
					Attribute testattr = attrs.get(scottattier3hostdatanameattr);
					if (testattr != null) {
						testname = (String) testattr.get();
					}

					// Entries without the name attribute are skipped as a whole, so none of their
					// other values replace the defaults.
					if (testname != null) {
						// Replace defaults with values from LDAP
						Attribute attr = attrs.get(scottattier3hostdatawinsizeattr);
						Attribute lattr = attrs.get(scottattier3hostdatalisteningportattr);
						Attribute sattr = attrs.get(scottattier3hostdatasamplerateattr);
						Attribute rattr = attrs.get(scottattier3hostdatareplyfrequencyattr);
						Attribute pattr = attrs.get(scottattier3hostdatapercentchangeattr);
						Attribute wattr = attrs.get(scottattier3hostdataweightingattr);
						Attribute scattr = attrs.get(scottattier3hostdatawinsessioncostattr);
						Attribute slattr = attrs.get(scottattier3hostdatawinsessionlifetimeattr);
						Attribute sxcattr = attrs.get(scottattier3hostdataxsessioncostattr);
						Attribute sxlattr = attrs.get(scottattier3hostdataxsessionlifetimeattr);
						Attribute sccattr = attrs.get(scottattier3hostdatacharsessioncostattr);
						Attribute sclattr = attrs.get(scottattier3hostdatacharsessionlifetimeattr);
						// Each attribute replaces only its own default; missing ones keep the
						// policy value. The value is cast to Long, so any other value type throws
						// ClassCastException, which the catch below absorbs and leaves the later
						// attributes at their defaults.
						if (attr != null) 
							winsize = ((Long)attr.get()).intValue();
						if (lattr != null) 
							listeningport = ((Long)lattr.get()).intValue();
						if (sattr != null) 
							samplerate = ((Long)sattr.get()).intValue()*1000;
						if (rattr != null) 
							replyfrequency = ((Long)rattr.get()).intValue()*1000;
						if (wattr != null) 
							weighting = ((Long)wattr.get()).intValue();
						if (pattr != null) 
							percentchange = ((Long)pattr.get()).intValue();
						if (scattr != null) 
							winsessioncost = ((Long)scattr.get()).intValue();
						if (slattr != null) 
							winsessionlifetime = ((Long)slattr.get()).intValue()*1000;
						if (sxcattr != null) 
							xsessioncost = ((Long)sxcattr.get()).intValue();
						if (sxlattr != null)
							xsessionlifetime = ((Long)sxlattr.get()).intValue()*1000;
						if (sccattr != null) 
							charsessioncost = ((Long)sccattr.get()).intValue(); 
						if (sclattr != null) 
							charsessionlifetime = ((Long)sclattr.get()).intValue()*1000;
					}
				}
			}
			complete = true;
		} catch (NamingException nex) {
		} catch (ConfigException cex) {
		} catch (Exception ex) {
		} finally {
			try { if (searchresults != null) searchresults.close(); } catch (NamingException e) {}
			try { if (ctx != null) ctx.close(); } catch (NamingException e) {}
		}

		// Built even when the search failed or matched nothing, so a host with no directory entry
		// gets the policy defaults; a result built after a failure is not cached.
		hostconfig = new HostConfig(hosttype, winsize, listeningport, samplerate, replyfrequency, percentchange,
				weighting, winsessioncost,
				winsessionlifetime,
				xsessioncost,
				xsessionlifetime,
				charsessioncost,
				charsessionlifetime);
		// Only the put is synchronized; the containsKey/get check above is not, so two threads
		// missing the cache together both query the directory and the later put wins. Hashtable
		// methods are each synchronized on the table, so this block adds no further ordering.
		synchronized(m_hostcache) {
			// Add this host to the cache before returning, so as to avoid the LDAP traffic for getting the same
			// data for this host again
			if (complete)
				m_hostcache.put(cachekey, hostconfig);
		}
		return hostconfig;
	}
	
	/**
	 * Retrieves a list of hosts that failed to launch.
	 * @param cfg The Server Policy for this server process
	 * @return ArrayList The set of "failed-to-launch" hosts (note that the list could be empty).
	 */
	public static ArrayList getFailedLaunchHosts(IServerPolicy cfg) {
		ArrayList hostList = new ArrayList();
		DirContext dataDir = null;
		NamingEnumeration ne = null;
		try {			
			DirContext srv = cfg.getInitialTFNContext();
			String dataPath = ".../_service/sco/tta/t3lbconfig";
			dataDir = (DirContext) srv.lookup(dataPath);		
			SearchControls controls = new SearchControls(
					SearchControls.ONELEVEL_SCOPE,
					0, 0, 
					new String[] {"scottat3lbvals"},
					false, false);
			ne = dataDir.search("", "(objectclass=scottat3lbdata)", controls);
			String dn;
			Attributes vals;
			while (ne.hasMore()) {
				SearchResult sr = (SearchResult) ne.next();
				vals = sr.getAttributes();
				// Only entries whose scottat3lbvals value contains "w=0" are listed. Entries
				// lacking that attribute are skipped.
				if (vals.get("scottat3lbvals") != null && vals.get("scottat3lbvals").contains("w=0")) {
					dn = sr.getName();
					// Strip surrounding quotes from the entry name
					if (dn.startsWith("\"") && dn.lastIndexOf("\"")==dn.length()-1)
						dn = dn.substring(1, dn.length()-1);
					hostList.add(dn);
				}
			}
		} catch (Exception e) {
			// If something goes wrong, we shouldn't throw an error.
		} finally {
			try { if (ne != null) ne.close(); } catch (NamingException e) {}
			try { if (dataDir != null) dataDir.close(); } catch (NamingException e) {}
		}
		return hostList;
	}
}

package com.jalnotor.tta.server.loadbalancing.common;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.loadbalancing.log.LoadBalancingLogPolicy;
import com.jalnotor.tta.server.loadbalancing.tier2.NoConnectionSupportException;
import com.jalnotor.tta.server.loadbalancing.tier2.NoHostSupportException;
import com.jalnotor.tta.server.loadbalancing.tier2.Tier2LaunchException;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

/**
 * This class is a cache of application host and host connection support by other hosts.
 * <br><br>
 * In addition to being a cache, this class provides methods
 * to determine a level of connection to appclass support.
 */
public class ConnectionAndAppSupportCache {

	/**
	 * Cache of app class plus host name to the hosts that support them.
	 * An empty group means there are no servers.
	 */
	private final Map<String, LaunchGroup> hostsForAppClasses;
		
	/**
	 * Cache of connection support, keyed by local plus remote host name
	 */
	private final Hashtable<String, Boolean> connForServers;
	
	private final LoadBalancingLogPolicy log = LoadBalancingLogPolicy.POLICY;
	
	// lorranix-config-host object attributes
	private static final String HOSTPEERDNSNAME = "lorranix-config-host-dns-peer";
	private static final String SECURITYACTIVE = "lorranix-config-host-security-active";
	private static final String SERVICEIDS = "lorranix-config-host-serviceids";
	
	/**
	 * Static fields are volatile so the double-checked lazy initialisation publishes fully built
	 * objects to other threads.
	 */
	private static volatile ConnectionAndAppSupportCache sm_instance;
	private static volatile Name sm_root; 
	private static volatile DirContext sm_initialTFNContext;

	/**
	 * Lazily looks up the config service root.
	 * @throws NamingException 
	 */
	private Name getRoot(IBasicServerPolicy serverPolicy) throws NamingException {
		if (sm_root != null) {
			return sm_root;
		}
		
		synchronized (ConnectionAndAppSupportCache.class) {
			if (sm_root == null) {
				sm_root = serverPolicy.getTFNGlobalServiceRoot("config");
			}
		}
		return sm_root;
	}
	
	/**
	 * Lazily gets the initial TFN context.
	 * @throws NamingException
	 * @throws ConfigException
	 */
	private DirContext getInitialTFNContext(IBasicServerPolicy serverPolicy) 
			throws NamingException, ConfigException {
		if (sm_initialTFNContext != null) {
			return sm_initialTFNContext;
		}
		
		synchronized (ConnectionAndAppSupportCache.class) {
			if (sm_initialTFNContext == null) {
				sm_initialTFNContext = serverPolicy.getInitialTFNContext();
			}
		}
		return sm_initialTFNContext;
	}
	
	/** 
	 * Thread-safe lazy initializer */
	public static ConnectionAndAppSupportCache getInstance() {
		
		if (sm_instance != null) {
			return sm_instance;
		}
		
		synchronized(ConnectionAndAppSupportCache.class) {
			if (sm_instance == null) {
				sm_instance = new ConnectionAndAppSupportCache();
			}
		}
		return sm_instance;
	}
	
	/**
	 * Private constructor to enforce singleton
	 */
	private ConnectionAndAppSupportCache() {
		hostsForAppClasses = new Hashtable<String, LaunchGroup>();
		connForServers = new Hashtable<String, Boolean>();
		
		// Runs during construction. If registration fails it is only logged and the caches are
		// never cleared by events.
		addListener();
	}

	/**
	 * This method finds the list of servers that can serve
	 * this application folder from a load balancing point of view.
	 * It will not include servers that are not accepting new connections.
	 *<p>
	 * If none are found then an exception is thrown.
	 */
	public LaunchGroup getServers(String appClass, String hostName) 
								throws Tier2LaunchException {
		
		// Key is the length of the lower-cased app class, then the lower-cased app class and host name
		String appClassLC = appClass.toLowerCase();
		String hostNameLC = hostName.toLowerCase();
		// The length prefix keeps keys of different pairs distinct, so "ab"+"c" and "a"+"bc"
		// have separate entries.
		String key = appClassLC.length() + ":" + appClassLC + hostNameLC;
		String obtainedPeer = null;
		boolean cacheable = true;
		LaunchGroup hostsForAppClass = hostsForAppClasses.get(key);
		// Double-checked lookup: the cache is read without the lock, then read again under it so
		// only one thread runs the directory search for a key.
		if (hostsForAppClass == null)
		{
			synchronized (hostsForAppClasses) {
				hostsForAppClass = hostsForAppClasses.get(key);
				if (hostsForAppClass == null) {
					IServerPolicy serverPolicy = ServerPolicy.getServerPolicy();
					hostsForAppClass = new LaunchGroup();

					NamingEnumeration peers = null;
					// One level down, no limits, all attributes, no objects, dereference links
					SearchControls ctrls = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, null, false, true);
					try {
						String searchFilter = "(&({0}={1})({2}={3})({4}=*{5}*))";
						String[] returning = { AttributeNames.LCOBJECTCLASS, "scottaconfighost", SERVICEIDS, appClassLC, SECURITYACTIVE, hostNameLC };
						Name root = getRoot(serverPolicy);
						DirContext initialContext = getInitialTFNContext(serverPolicy);
						peers = initialContext.search(root, searchFilter, returning, ctrls);
					}
					catch (NamingException e) {
							peers = null;
							cacheable = false;
							log.launchHostCacheFailure(e);
					}
					catch (ConfigException e) {
						peers = null;
						cacheable = false;
						log.launchHostCacheFailure(e);
					}

					if (peers != null) {
						while (peers.hasMoreElements()) {
							SearchResult found = (SearchResult)peers.nextElement();
							Attributes attribs = found.getAttributes();
							// Hosts without attributes or not accepting new connections are left
							// out of the group.
							if (attribs != null && this.acceptingNewConnections(attribs, serverPolicy)) {
								try {
										hostsForAppClass.addLaunchHost(new Tier2LaunchHost(attribs));
								} catch (NamingException e) {
										// Skip a host that cannot be added and go on with the rest
										continue; 
								}
							}
						}
					}
				} 
			}   		
			// Runs outside the lock and also on a cache hit inside it, so an existing entry is
			// written again with the same group.
			if (cacheable) {
				hostsForAppClasses.put(key, hostsForAppClass);
			}
		}
		// An empty group, including a cached one, always throws. The connection check picks which
		// reason is reported.
		if (hostsForAppClass.size() == 0) {
			if (connectionSupported(hostNameLC)) {
				throw new NoHostSupportException(appClassLC); 
			} else {
				throw new NoConnectionSupportException(hostNameLC);
			}
		}
		
		return hostsForAppClass;
	}    

	/**
	 * Checks whether a connection to the remote host is supported,
	 * optionally via the given local host, caching the result.
	 */
	public boolean connectionSupported(String localHostName, String remoteHostName) {
		// A null remote host is never looked up and never cached.
		if (remoteHostName == null) {
			return false;
		}
		
		String key;
		// With no local host the key is the remote host name behind a ":" prefix; otherwise it is
		// the local name length, ":", and the local plus remote names, so the two never share entries.
		if (localHostName == null) {
			key = ":" + remoteHostName;
		}
		else {
			key = localHostName.length() + ":" + localHostName + remoteHostName;
		}
		
		boolean cacheable = true;
		Boolean supported = connForServers.get(key);
		if (supported == null) {
			// Search the config host objects for the remote host
			synchronized (connForServers) {
				supported = connForServers.get(key);
				if (supported == null) {
					NamingEnumeration peers = null;
					// One level down, no limits, all attributes, no objects, dereference links
					SearchControls ctrls = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, null, false, true);
					try {
						String[] returning;
						String searchFilter;
						
						if (localHostName == null) {
							// Without a local host the filter matches any config host whose
							// security-active attribute contains the remote name.
							searchFilter = "(&({0}={1})({2}=*{3}*))";
							String[] bit = { AttributeNames.LCOBJECTCLASS, "scottaconfighost", SECURITYACTIVE, remoteHostName };
							returning = bit;
						}
						else { 
							searchFilter = "(&({0}={1})({2}={3})({4}=*{5}*))";
							String[] bit = { AttributeNames.LCOBJECTCLASS, "scottaconfighost", HOSTPEERDNSNAME, localHostName, SECURITYACTIVE, remoteHostName };
							returning = bit;
						}

						IServerPolicy serverPolicy = ServerPolicy.getServerPolicy();
						Name root = getRoot(serverPolicy);
						DirContext initialContext = getInitialTFNContext(serverPolicy);
						peers = initialContext.search(root, searchFilter, returning, ctrls);
					} catch (NamingException e) {
						peers =null;
						cacheable = false;
						log.launchHostCacheFailure(e);
					} catch (ConfigException e) {
						peers = null;
						cacheable = false;
						log.launchHostCacheFailure(e);
					}
					
					// Only whether at least one result exists matters; a search error counts as
					// not supported and is not cached.
					if (peers != null && peers.hasMoreElements()) {
						supported = true;
					} else {
						supported = false;
					}
					// The enumeration is closed here because only its first element was checked; a
					// close failure is ignored.
					try {
						if (peers != null) 
							peers.close();
					}
					catch (NamingException e) {}
				}
			}
			if (cacheable) {
				connForServers.put(key, supported);
			}
		}

		return supported;
	}

	/**
	 * Checks whether a connection to the remote host is supported,
	 * caching the result.
	 */
	public boolean connectionSupported(String remoteHostName) { 
		return connectionSupported(null, remoteHostName);
	}
	
	/**
	 * A missing peer attribute or a lookup failure counts as not accepting. Only a status equal to
	 * "enabled", in any case, counts as accepting.
	 */
	private boolean acceptingNewConnections(Attributes attribs, IServerPolicy serverPolicy) {
		boolean accepting = false;
		Attribute peerAttr = attribs.get(HOSTPEERDNSNAME);
		if (peerAttr == null) {
			return false;
		}

		String status;
		try {
			// The peer DNS attribute is present here.
			status = serverPolicy.getAcceptNewConnections((String)peerAttr.get());
		} catch (NamingException e) {
			status = null;
		}
		if (status == null) {
			accepting = false;
		} else {
			accepting = status.equalsIgnoreCase("enabled");
		}
		return accepting;
	}
	
	/**
	 * This class listens for changes in lorranix-config-host objects and clears
	 * the caches when they change
	 *
	 */
	private class HostObjectChangeListener implements ObjectChangeListener, NamespaceChangeListener {

		HostObjectChangeListener() {
			;
		}
		
		/**
		 * Every add, remove, rename or change drops all cached entries, not just the affected
		 * host.
		 */
		public synchronized void objectAdded(NamingEvent arg0) {
			clearCaches();
		}

		public synchronized void objectRemoved(NamingEvent arg0) {
			clearCaches();
		}
		
		public void objectRenamed(NamingEvent arg0) {
			clearCaches();
		}

		public void objectChanged(NamingEvent arg0) {
			clearCaches();
		}
		
		/**
		 * The listener is no longer valid, so the caches are suspect
		 * and need to start again.
		 */
		public void namingExceptionThrown(NamingExceptionEvent arg0) {
			clearCaches();
			//attempt to re-add our listener
			addListener();
		}	
		
	}

	/**
	 * Registers a listener on the config root that clears the caches
	 * when lorranix-config-host objects change
	 */
	private void addListener() {
		try {
			IServerPolicy serverPolicy = ServerPolicy.getServerPolicy();
			EventDirContext  edc = (EventDirContext)getInitialTFNContext(serverPolicy).lookup(getRoot(serverPolicy));
			// One level down, attributes only
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			sc.setReturningObjFlag(false);
			String filter = "(objectclass=" + "scottaconfighost" + ")";
			String[] attrs = { SECURITYACTIVE, SERVICEIDS };
			sc.setReturningAttributes(attrs);
			NamingListener namingListener = new HostObjectChangeListener();
			// Listen for changes to config host objects below the root
			edc.addNamingListener("", filter, sc, namingListener);
		}
		catch (NamingException e) {
			log.launchHostCacheFailure(e);
		} catch (ConfigException e) {
			log.launchHostCacheFailure(e);
		}
	}

	/**
	 * Clear all caches
	 */
	public void clearCaches() {
		hostsForAppClasses.clear();
		connForServers.clear();
	}	

}

package com.jalnotor.tta.server.loadbalancing.common;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.log.LoadBalancingLogPolicy;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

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
import javax.naming.event.ObjectChangeListener;

/**
 * Maps a {@link IServerPolicy peer domain} name to a {@link LoadTableEntry} of resource utilisation data for the applications' servers
 */
public class CpuLoadTable
{
	/**
	 * Table of CPU resource usage information for TFN peer domain.
	 *
	 * <ul>
	 * 	<li>Key is a peer domain name</li>
	 * 	<li>Values are {@link LoadTableEntry load table entries}</li>
	 * </ul>
	 */
	private Hashtable cpuLoads;

	/**
	 * Directory schema name of the attribute which holds the CPU load as an integer.
	 */
	private static final String cpuloadAttrib = "lorranix-config-host-load-cpuload";

	/**
	 * Directory schema name of the attribute which holds the cpu load reference counter.
	 *
	 * An update is ignored if its reference counter is non-zero and not higher than the one
	 * already held for the host.
	 */
	private static final String cpuloadrefAttrib = "lorranix-config-host-load-cpuloadref";

	/**
	 * Directory schema name of the peer domain name attribute for host objects in the tfn config tree
	 */
	private static final String HOSTPEERDNSNAME = "lorranix-config-host-dns-peer";

	/**
	 * The default weighting value for the host capacity to take more load.
	 */
	private static final int defaultWeighting = 100;

	/**
	 * Default CPU load, used for hosts whose CPU load is unknown.
	 */
	private static final int defaultCpuload = 10000;

	/**
	 * Default CPU load reference.
	 */
	private static final int defaultCpuref = 0;

	/** Load balancing remote service logging. */
	private final LoadBalancingLogPolicy log = LoadBalancingLogPolicy.POLICY;

	/** Name of the host for the current TFN peer domain. */
	private final String localhost;

	/**
	 * When set, CPU loads reported in launch responses are ignored.
	 */
	private boolean authoritativeOnly;

	/**
	 * Stays null until the two-argument getInstance has run; the no-argument getInstance returns
	 * null before then. Volatile so the double-checked creation publishes a fully built table.
	 */
	private static volatile CpuLoadTable sm_instance = null;

	private final transient IServerPolicy sp;

	private final transient DirContext initialTFNContext;

	public void setAuthoritativeOnly(final boolean authoritative)
	{
		authoritativeOnly = authoritative;
	}

	/**
	 * Singleton CPU load table instance
	 */
	public static CpuLoadTable getInstance()
	{
		return sm_instance;
	}

	/**
	 * returns a pre-existing or new instance of this Singleton object
	 *
	 * @param policyRef
	 * @param dc
	 * @return singleton CPU load table instance
	 */
	public static CpuLoadTable getInstance(final IServerPolicy policyRef, final DirContext dc)
	{
		// Fast path with no lock once the table exists; later policy and context arguments are
		// ignored.
		if (sm_instance != null)
		{
			return sm_instance;
		}
		synchronized (CpuLoadTable.class)
		{
			// Checked again under the lock so two racing first callers build only one table.
			if (sm_instance == null)
			{
				sm_instance = new CpuLoadTable(policyRef, dc);
			}
		}
		return sm_instance;
	}

	/**
	 * Create the underlying CPU load table.
	 *
	 * @param policyRef
	 * @param dc
	 */
	private CpuLoadTable(final IServerPolicy policyRef, final DirContext dc)
	{
		cpuLoads = new Hashtable();
		sp = policyRef;
		initialTFNContext = dc;
		localhost = sp.getPeerDNSName().toLowerCase();
		// The table is loaded before the listener is registered, so events arriving during the
		// initial search cannot be overwritten by it.
		initLoadTable(sp, initialTFNContext);
		addListener(sp, initialTFNContext);
	}

	/**
	 * Listens for host objects being added, changed or removed in the TFN config tree, keeping the CPU load table up to date so that
	 * launch decisions can be made without searching the directory.
	 *
	 *
	 * @param ssp
	 * @param dc
	 */
	private void addListener(final IServerPolicy ssp, final DirContext dc)
	{
		try
		{
			final NamespaceChangeListener nsListener = new HostObjectChangeListener();
			// Events are watched one level below the config root with the same host filter as the
			// initial search, so both see the same set of host objects.
			final EventDirContext edc = (EventDirContext) dc.lookup(ssp.getTFNGlobalServiceRoot("config"));
			final SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			sc.setReturningObjFlag(false);
			final String filter = "(lorranix-config-name=host)";
			final String[] attributesToReturn = new String[]
			{ HOSTPEERDNSNAME, cpuloadAttrib, cpuloadrefAttrib };
			sc.setReturningAttributes(attributesToReturn);
			// The cast works only because HostObjectChangeListener implements both listener
			// interfaces.
			edc.addNamingListener("", filter, sc, (ObjectChangeListener) nsListener);
		}
		catch (final NamingException e)
		{
			// Without the listener the table becomes outdated; log and carry on.
			log.lbTableListenerAddFailed(e);
		}
		return;
	}

	/**
	 * Set the reported cpu load of the host with the specified host name.
	 *
	 *
	 * @param hostname
	 * @param load
	 * @param cpuloadref
	 */
	public void setCpuLoadByLaunchResponse(final String hostname, final int load, final long cpuloadref)
	{
		// Launch response loads are ignored when only authoritative updates are accepted.
		if (authoritativeOnly)
			return;
		// Logged before the reference check, so every incoming report appears in the log even when
		// it is then ignored.
		log.lbTableSetCpuLoad("launch response", hostname, load, cpuloadref);
		if (setCpuLoad("launch response", hostname.toLowerCase(), load, cpuloadref))
		{
		}
	}

	/**
	 * Set the reported cpu load of the host with the specified host name.
	 *
	 *
	 * @param hostname
	 * @param load
	 * @param cpuloadref
	 */
	public void setCpuLoadByReplicationEvent(final String hostname, final int load, final long cpuloadref)
	{
		log.lbTableSetCpuLoad("replication", hostname, load, cpuloadref);
		if (setCpuLoad("replication", hostname, load, cpuloadref))
		{
		}
	}

	/**
	 * Set the reported cpu load of the host that this code instance is running on, as reported by the local LBS service.
	 * The cpuloadref is still checked against what is already known.
	 *
	 * @param load
	 * @param cpuloadref
	 */
	public void setCpuLoadByLocalService(final int load, final long cpuloadref)
	{
		log.lbTableSetCpuLoad("LBS", localhost, load, cpuloadref);
		if (setCpuLoad("LBS", localhost, load, cpuloadref))
		{
		}
	}

	/**
	 * Sets the CPU load of a host.
	 *
	 *
	 * @param source describes where the update originated from
	 * @param hostname
	 * @param load
	 * @param cpuloadref
	 * @return true if the table was updated
	 */
	private synchronized boolean setCpuLoad(final String source, final String hostname, final int load, final long cpuloadref)
	{
		boolean added = false;

		// The lookup and the replacement happen under this object's lock, so a concurrent update
		// cannot slip in between the reference check and the put.
		final LoadTableEntry lte = getLoadTableEntry(hostname);
		if (lte == null)
		{
			// An unknown host is added whatever its reference value.
			addHost(hostname, load, cpuloadref);
			added = true;
		}
		else
		{
			// Make sure older objects don't overwrite newer ones
			final long cpuloadrftest = lte.getCpuloadref();
			// If count is zero it's a reset
			if ((cpuloadref == 0) || (cpuloadref > cpuloadrftest))
			{
				final LoadTableEntry lte2 = new LoadTableEntry(load, cpuloadref);
				cpuLoads.put(hostname, lte2);
				log.lbTableSetCpuLoadSuccess(source, hostname, lte2.toString());
				added = true;
			}
			else
			{
				log.lbTableUpdateFailed(hostname, lte.toString(), load, cpuloadref);
				log.lbTableSetCpuLoadIgnored(source, hostname, load, cpuloadref);
			}
		}
		return added;
	}

	/**
	 * Add a host to the table, replacing any existing entry for it.
	 *
	 *
	 * @param hostname
	 * @param load
	 * @param cpuloadref
	 * @return the new entry
	 */
	public synchronized LoadTableEntry addHost(final String hostname, final int load, final long cpuloadref)
	{
		final LoadTableEntry lte = new LoadTableEntry(load, cpuloadref);
		final LoadTableEntry oldLte = (LoadTableEntry) cpuLoads.put(hostname, lte);
		if (oldLte != null)
		{
			log.lbTableUpdatedHost(hostname, oldLte.toString(), lte.toString());
		}
		else
		{
			log.lbTableAddedHost(hostname, lte.toString());
		}
		return lte;
	}

	/**
	 * Remove a host from the table. This method is called when the host with the specified name is
	 * deleted from the TFN config tree.
	 *
	 *
	 * @param hostname
	 */
	public synchronized void removeHost(final String hostname)
	{
		// Removing an absent host is only logged, not treated as an error.
		if (cpuLoads.remove(hostname) == null)
		{
			log.lbTableRemovedHostFailure(hostname);
		}
		else
		{
			log.lbTableRemovedHostSuccess(hostname);
		}
		return;
	}

	/**
	 * Get CPU load value for given host
	 *
	 * if we don't have an LTE for it: create one
	 *
	 * @param hostname
	 * @return cpu load of specified host
	 */
	public int getWeightedLoad(final String hostname)
	{
		LoadTableEntry lte = getLoadTableEntry(hostname);
		if (lte == null)
		{
			// An unknown host gets load 10000 and ref 0, so any later update for it is accepted.
			lte = addedDefaultEntry(hostname);
		}
		// The name suggests a weighting, but the raw CPU load is returned; defaultWeighting is not
		// applied here.
		return lte.getCpuload();
	}

	public synchronized LoadObject getLoad()
	{
		// The lookup and the default insertion are done under one lock, so a concurrent update
		// cannot be replaced by the default entry.
		LoadTableEntry lte = getLoadTableEntry(localhost);
		if (lte == null)
		{
			lte = addedDefaultEntry(localhost);
		}
		return lte.getLoadObject();
	}

	/**
	 * get the LoadTableEntry for a host
	 *
	 * @param hostname
	 * @return LTE associated with the host or null if no such LTE could be found
	 */
	private LoadTableEntry getLoadTableEntry(final String hostname)
	{
		return (LoadTableEntry) cpuLoads.get(hostname);
	}

	/**
	 * Adds the host into the load table with default data.
	 *
	 * @param hostname
	 */
	private LoadTableEntry addedDefaultEntry(final String hostname)
	{
		final LoadTableEntry lte = addHost(hostname, defaultCpuload, defaultCpuref);
		log.lbTableEntryNotFound(hostname, lte.toString());
		return lte;
	}

	/**
	 * provide printable view of CPU load table as string
	 */
	@Override
	public String toString()
	{
		final StringBuilder s = new StringBuilder("[");
		final Enumeration e = cpuLoads.keys();
		int count = 0;
		while (e.hasMoreElements())
		{
			final String key = (String) e.nextElement();
			final LoadTableEntry lte = (LoadTableEntry) cpuLoads.get(key);
			if (lte != null)
			{
				count++;
				final StringBuilder ename = new StringBuilder();
				ename.append("(");
				ename.append(count);
				ename.append(". ");
				ename.append(key);
				ename.append(" ");
				ename.append(lte.toString());
				ename.append(")");
				if (count > 1)
				{
					s.append(",");
				}
				s.append(ename.toString());
			}
		}
		s.append("]");
		return s.toString();
	}

	/**
	 * Returns the load table entries (not host names).
	 */
	public Enumeration elements()
	{
		return cpuLoads.elements();
	}

	/**
	 * Provide the host names held in the table.
	 *
	 * @return keys of the CPU load table.
	 */
	public Enumeration keys()
	{
		return cpuLoads.keys();
	}

	/**
	 * populate the CPU load table with all of the hosts currently found in the TFN Global Directory
	 * Service configuration tree associated with the current peer domain.
	 *
	 * @param policyRef
	 * @param dc
	 */
	private void initLoadTable(final IServerPolicy policyRef, final DirContext dc)
	{
		// handle directory problems
		NamingEnumeration nu = null;
		try
		{
			nu = getHostObjects(policyRef, dc);
		}
		catch (final NamingException e1)
		{
			// A failed directory search leaves the table empty and is logged; hosts then enter
			// the table through events or default entries.
			log.lbTableAddFailure(e1, "<unknown>");
			return;
		}

		// place intitial values into the table
		String hostname = "<unknown>";
		try
		{
			while (nu.hasMore())
			{
				try
				{
					// Reset for each result, so a failure log never names the previous host.
					hostname = "<unknown>";
					final SearchResult host = (SearchResult) nu.nextElement();
					final Attributes hostattrs = host.getAttributes();
					hostname = stringHostAttribValue(hostattrs, HOSTPEERDNSNAME);
					// Make sure case of hostname does not affect us
					hostname = hostname.toLowerCase();
					final int cpuload = intHostAttribValue(hostattrs, cpuloadAttrib);
					final long cpuloadref = longHostAttribValue(hostattrs, cpuloadrefAttrib);
					addHost(hostname, cpuload, cpuloadref);
				}
				catch (final HostAttributeException he)
				{
					// omit the host with the problem from the table
					log.lbTableAddFailure(he, hostname);
				}
				catch (final NamingException ne)
				{
					log.lbTableAddFailure(ne, hostname);
				}
			}
			// A bad host entry is skipped; only a failure of the enumeration itself ends the whole
			// load.
			return;
		}
		catch (final NamingException ne)
		{
			// handle directory problems
			log.lbTableAddFailure(ne, hostname);
			return;
		}
	}

	/**
	 * Queries the TFN Global Directory Service for all of the host objects in the current
	 * TFN peer domain configuration tree. Used by {@link #initLoadTable} to populate
	 * {@link #cpuLoads}.
	 *
	 * @param policyRef
	 * @param dc
	 * @return the NamingEnumeration of host objects from the TFN Global Directory Configuration tree
	 * @throws NamingException
	 */
	private NamingEnumeration getHostObjects(final IServerPolicy policyRef, final DirContext dc)
			throws NamingException
	{
		// constrain search to children of the parent config tree object
		final SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		sc.setReturningObjFlag(false);

		// define attribute query to filter search result == host objects
		final String filter = "(lorranix-config-name=host)";

		// perform the query
		return dc.search(policyRef.getTFNGlobalServiceRoot("config"), filter, sc);
	}

	/**
	 * Reads the named attribute as an integer.
	 *
	 * @param attrs
	 * @param attribName
	 * @return the integer value
	 * @throws NamingException
	 * @throws HostAttributeException if the attribute is missing or not an integer
	 */
	private int intHostAttribValue(final Attributes attrs, final String attribName) throws NamingException, HostAttributeException
	{
		Integer hostAttrVal = null;
		final Attribute attrib = attrs.get(attribName);
		if (attrib != null)
		{
			try
			{
				// A non-string attribute value throws ClassCastException, which is not caught
				// here.
				hostAttrVal = Integer.valueOf((String) attrib.get());
			}
			catch (final NumberFormatException e)
			{
				// reported as a HostAttributeException below
			}
		}
		if (hostAttrVal == null)
		{
			throw new HostAttributeException("Cannot derive integer value for host attribute [" + attribName + "]");
		}
		return hostAttrVal.intValue();
	}

	/**
	 * Reads the named attribute as a long.
	 *
	 * @param attrs
	 * @param attribName
	 * @return the long value
	 * @throws NamingException
	 * @throws HostAttributeException if the attribute is missing or not a long
	 */
	private long longHostAttribValue(final Attributes attrs, final String attribName) throws NamingException, HostAttributeException
	{
		Long hostAttrVal = null;
		final Attribute attrib = attrs.get(attribName);
		if (attrib != null)
		{
			try
			{
				hostAttrVal = Long.valueOf((String) attrib.get());
			}
			catch (final NumberFormatException e)
			{
				// reported as a HostAttributeException below
			}
		}
		if (hostAttrVal == null)
		{
			throw new HostAttributeException("Cannot derive long value for host attribute [" + attribName + "]");
		}
		return hostAttrVal.longValue();
	}

	/**
	 * Reads the named attribute as a string.
	 *
	 * @param attrs
	 * @param attribName
	 * @return string value
	 * @throws NamingException
	 * @throws HostAttributeException if the attribute is missing
	 */
	private String stringHostAttribValue(final Attributes attrs, final String attribName)
			throws NamingException, HostAttributeException
	{
		String hostAttr = null;
		final Attribute attrib = attrs.get(attribName);
		if (attrib != null)
		{
			hostAttr = (String) attrib.get();
		}
		if (hostAttr == null)
		{
			throw new HostAttributeException("Cannot derive string value for host attribute [" + attribName + "]");
		}
		return hostAttr;
	}

	/**
	 * Data returned when the cpu load for a given host is changed or examined.
	 *
	 */
	public static class LoadObject
	{
		private int load;

		private long reference;

		/**
		 * Create a load object to represent the cpu load for a given host at a moment in time.
		 *
		 *
		 * @param load cpu load for a given host
		 * @param reference counter associated with the cpu load at the moment it was obtained
		 */
		public LoadObject(final int load, final long reference)
		{
			this.load = load;
			this.reference = reference;
		}

		/**
		 * Return a human-readable identification of the load object for logging and debugging.
		 *
		 *
		 * @return string value describing this load object
		 */
		@Override
		public String toString()
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("(cpu=").append(load).append(",").append("ref=").append(reference).append(")");

			return sb.toString();
		}

		public int getCpuload()
		{
			return load;
		}

		public long getCpuloadref()
		{
			return reference;
		}
	}

	/**
	 * The type of object returned when the load table is queried.
	 *
	 */
	public static class LoadTableEntry
	{
		/**
		 * Each entry is created once and never changed; an update replaces the whole entry in the
		 * table.
		 */
		private LoadObject lo = null;

		private Timestamp tstamp = null;

		public LoadTableEntry(final int cpuload, final long cpuloadref)
		{
			lo = new LoadObject(cpuload, cpuloadref);
			tstamp = new Timestamp(System.currentTimeMillis());
		}

		@Override
		public String toString()
		{
			final StringBuilder lte = new StringBuilder();
			lte.append("(cpu=").append(lo.load).append(",").append("ref=").append(lo.reference).append(",")
					.append("written=").append(tstamp.toString()).append(")");
			return lte.toString();
		}

		public LoadObject getLoadObject()
		{
			return lo;
		}

		public int getCpuload()
		{
			return lo.getCpuload();
		}

		public long getCpuloadref()
		{
			return lo.getCpuloadref();
		}

		public Timestamp getTimestamp()
		{
			return tstamp;
		}
	}

	/** Holds the old and new attribute info from a naming event */
	private static class NamingEventAttributes
	{
		/** Host attributes before the change. */
		public Attributes oldA;

		/** Host attributes after the change. */
		public Attributes newA;

		public NamingEventAttributes(final NamingEvent event)
		{
			// Change events carry both bindings as SearchResult because the listener was
			// registered with a search filter.
			this.oldA = ((SearchResult) event.getOldBinding()).getAttributes();
			this.newA = ((SearchResult) event.getNewBinding()).getAttributes();
		}
	}

	/**
	 * A simple concrete exception subclass to notify code retrieving host attribute values that a problem was encountered.
	 *
	 */
	private static class HostAttributeException extends Exception
	{
		private static final long serialVersionUID = -1132200298550751488L;

		public HostAttributeException()
		{
			super();
		}

		public HostAttributeException(final String message)
		{
			super(message);
		}
	}

	/**
	 * ChangeListener for monitoring changes to the host objects in the TFN config tree.
	 *
	 *
	 */
	private class HostObjectChangeListener implements ObjectChangeListener, NamespaceChangeListener
	{
		public HostObjectChangeListener()
		{
			super();
		}

		@Override
		public synchronized void objectAdded(final NamingEvent evt)
		{
			final Attributes attrs = ((SearchResult) evt.getNewBinding()).getAttributes();

			String hostname = null;
			long cpuloadref = 0;
			int cpuload = 0;
			try
			{
				hostname = stringHostAttribValue(attrs, HOSTPEERDNSNAME);
				hostname = hostname.toLowerCase();
				cpuloadref = longHostAttribValue(attrs, cpuloadrefAttrib);
				cpuload = intHostAttribValue(attrs, cpuloadAttrib);
				// Now we know the name of the host, add a table entry
				addHost(hostname, cpuload, cpuloadref);

			}
			catch (final HostAttributeException e)
			{
				log.hostObjectChangeListenerFailure("add", e);
			}
			catch (final NamingException e)
			{
				log.hostObjectChangeListenerFailure("add", e);
			}
		}

		@Override
		public synchronized void objectChanged(final NamingEvent evt)
		{
			final NamingEventAttributes attrs = new NamingEventAttributes(evt);

			String hostname = null;

			int cpuload = 0;
			long cpuloadref = 0;
			long curcount = 0;

			try
			{
				// The host name is read from the new attributes, so a change of peer DNS name
				// updates the entry under its new name.
				hostname = stringHostAttribValue(attrs.newA, HOSTPEERDNSNAME);
				// Ensure hostnames are lowercase strings.
				hostname = hostname.toLowerCase();

				// Changes to this host's own object are skipped; its load comes only from
				// setCpuLoadByLocalService.
				if (!hostname.equalsIgnoreCase(localhost))
				{
					curcount = longHostAttribValue(attrs.oldA, cpuloadrefAttrib);
					cpuloadref = longHostAttribValue(attrs.newA, cpuloadrefAttrib);
					// Only newer values, or a reset to zero, are taken
					if ((cpuloadref == 0) || (cpuloadref > curcount))
					{
						cpuload = intHostAttribValue(attrs.newA, cpuloadAttrib);
						setCpuLoadByReplicationEvent(hostname, cpuload, cpuloadref);
					}
				}
				// if the reported hostname was me then do nothing...
			}
			catch (final HostAttributeException e)
			{
				log.hostObjectChangeListenerFailure("change", e);
			}
			catch (final NamingException e)
			{
				log.hostObjectChangeListenerFailure("change", e);
			}
		}

		@Override
		public synchronized void objectRemoved(final NamingEvent evt)
		{
			final Attributes attrs = ((SearchResult) evt.getOldBinding()).getAttributes();

			String hostname = null;
			try
			{
				hostname = stringHostAttribValue(attrs, HOSTPEERDNSNAME);
				hostname = hostname.toLowerCase();
				// Now we know the name of the host, remove the table entry.
				removeHost(hostname);
			}
			catch (final HostAttributeException e)
			{
				log.hostObjectChangeListenerFailure("remove", e);
			}
			catch (final NamingException e)
			{
				log.hostObjectChangeListenerFailure("remove", e);
			}
		}

		@Override
		public void objectRenamed(final NamingEvent evt)
		{
		}

		/**
		 * Recreate listener if there was a naming exception during object
		 * add/change/move/remove.
		 *
		 *
		 * @param evt
		 */
		@Override
		public void namingExceptionThrown(final NamingExceptionEvent evt)
		{
			log.hostObjectChangeListenerRestart();
			// Registers a fresh listener on the same context; the failed one is not removed first.
			addListener(sp, initialTFNContext);
		}
	}
}

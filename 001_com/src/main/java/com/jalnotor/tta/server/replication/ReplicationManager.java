package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.cid.common.ArrayUtils;
import com.jalnotor.cid.common.Persistence;
import com.jalnotor.cid.common.RunnableVector;
import com.jalnotor.cid.common.Schedule;
import com.jalnotor.cid.common.Scheduler;
import com.jalnotor.cid.event.PendingWork;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.auth.AnonymousAuthAgent;
import com.jalnotor.jndi.auth.DelegatingAuthAgent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.CopyAttribute;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.jndi.toolkit.utils.SchemaCache;
import com.jalnotor.jndi.util.event.SimpleNamespaceAndObjectChangeListener;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.jndi.provider.config.ConfigContext;
import com.jalnotor.tta.common.jndi.provider.tokencache.TokencacheAccessor;
import com.jalnotor.tta.common.jndi.provider.views.ViewBaseContext;
import com.jalnotor.tta.common.jndi.provider.views.ViewEventContext;
import com.jalnotor.tta.common.jndi.provider.views.ViewTable;
import com.jalnotor.tta.common.jndi.provider.views.ViewVector;
import com.jalnotor.tta.common.jndi.replication.ReplicaContext;
import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;
import com.jalnotor.tta.server.array.monitor.LocalArrayData;
import com.jalnotor.tta.server.array.monitor.OperatingMode;
import com.jalnotor.tta.server.array.monitor.PeerConnectionMonitor;
import com.jalnotor.tta.server.array.monitor.SecondaryPeerConnectionMonitor;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.server.JServerError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;

/**
 * Replication Manager implementation. Replication Manager is responsible
 * for ensuring that elements of the Lorranix Configuration Service data store
 * that take part in the replication schemes are synchronised between all member
 * of an array according to the array topology.
 */
public class ReplicationManager implements IReplicationManager {

	// Special DNS configuration parameter.
	public static final String DNSPEER_PROP = "lorranix.config.host.dns.peer";
	
	// namespaces that use synchronisers (as opposed to deltas)
	private static final String synchIds[] = {
		"views",
		"diskens",
		"global-config",
		"t3lbconfig",
		"backuplist"
	};
 	// namespaces that use deltas to sync prefs, etc; (resource are special)
	private static final String DELTA_RESOURCES[] = { "prefs", "passcache", "tokencache", "resources" };

	private int m_pendingUpdates = 0;
	private final Object m_pendingMon = new Object();
	private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock(true);
	private int m_refreshUpdates = 0;
	private final Object m_refreshMon = new Object();
	private final ReentrantReadWriteLock m_refreshLock = new ReentrantReadWriteLock(true);

	// Singleton instance.
	private static volatile ReplicationManager manager = null;

	// The array authority object.
	private IArrayAuthority authority;

	// The array replication controller for this host.
	private IReplicationController controller;

	// This is a full list of fixed namespace -> replicator mappings.
	private Dictionary replicators = new Hashtable();

	// This is a list of namespace -> hostname -> synchroniser mappings.
	private Map<String,Map<String,Synchroniser>> synchronisers = new Hashtable<String,Map<String,Synchroniser>>();

	// This is a list of namespace -> hostname -> delta queue mappings.
	private Map<String,Map<String,DeltaQueue>> deltaqueues = new Hashtable<String,Map<String,DeltaQueue>>();

	// Environment settings.
	private Hashtable env;

	private DirContext initial;
	private boolean firstTime = true;

	// Set isAcceptingUserConnections to true once all namespaces have
	// been synchronised at least once from the masters.
	private boolean isAcceptingUserConnections;

	// This {peername->PeerConnectionMonitor} cache is used for the
	// array members this server monitors.
	private final DictionaryCache peerConnectionMonitors;

	// This cache holds the SecondaryPeerConnectionMonitor objects. These are
	// created by peerCommunicationFailed() when no primary pcm exists for a peer.
	private final DictionaryCache secondaryPeerConnectionMonitors;

	// Listeners to array change events.
	private final Vector listeners = new Vector();

	// sessions replication.
	private AppSessionReplicator appSessionReplicator;
	private WebtopSessionReplicator webtopSessionReplicator;

	// Locks for the array synchronisers
	private final Object masterAtomLock = new Object();
	private final Object slaveAtomLock = new Object();
	private final Object ensMasterAtomLock = new Object();
	private final Object ensSlaveAtomLock = new Object();

	// thread group for all replicators and synchronisers
	ThreadGroup threadGroup = new ThreadGroup("Replication");

	/*--- Synchronisation 
	 *--- Atomic (op) schedulers, synchronisers 
	 *--- _service/sco/tta/synch/...
	 *--- (_ens)/_service/sco/tta/synch/ */

	// Vector of active schedulers for atomic synchronisation from the master.
	private final Vector masterAtomSchedulers = new Vector();
	
	// Vector of active synchronisers used for atomic synchronisation of each namespace from masters to this host
	private final Vector masterAtomSynchronisers = new Vector();
	
	// Vector of inactive schedulers for atomic synchronisation from the master:
	// see queueSchedulers
	private final Vector masterAtomSchedulersQueue = new Vector();
	
	// Vector of active schedulers for atomic synchronisation to the slaves.
	private final Vector slaveAtomSchedulers = new Vector();
	
	// Vector of active synchronisers used for atomic synchronisation of each namespace from this host to slaves
	private final Vector slaveAtomSynchronisers = new Vector();
	
	// Vector of inactive schedulers for atomic synchronisation to the slaves:
	// see queueSchedulers
	private final Vector slaveAtomSchedulersQueue = new Vector();

	// Use queueSchedulers to add schedulers to queues instead of adding them directly
	// to the active vectors, until startQueuedSchedulers() is called.
	private boolean queueSchedulers = true;
	
	/*--- Resources synch 
	 *--- _service/sco/tta/resources _service/sco/tta/bin */

	// Thread for doing resource synchronisation
	private Thread resourceThread;

	// Scheduler for doing resource synchronisations.
	private Scheduler resourceScheduler;

	// List of resource synchronisers for all masters
	private final RunnableVector resourceSynchronisers;

	/*--- Passcache, prefs, resources  ---*/
	
	// Thread for doing prefs,passcache and tokencache synch.
	private Thread prefsThread;

	// Scheduler for doing management synch.
	private Scheduler prefsScheduler;

	// List of prefs,passcache and tokencache synchronisers for all masters
	private final RunnableVector prefsSynchronisers;

	// Housekeeper
	private Scheduler housekeepingScheduler;

	// flag set to true if we've seen a launch session
	private boolean m_hasSeenLaunch;

	// The logging policy class
	private static final ReplicationLogPolicy LOG = ReplicationLogPolicy.POLICY;

	// Pending work used to retry refreshArray(); once it has failed more than
	// REFRESH_ARRAY_MAX_FAILS times an error is logged instead.
	private static final String REFRESH_ARRAY_WORK_ID = ReplicationManager.class.getName() + ".refreshArray() PENDING";
	private static final int REFRESH_ARRAY_WORK_TIME = 60000; // 60 secs
	private static final int REFRESH_ARRAY_MAX_FAILS = 3;
	private static int refreshArrayFailureCount = 0;

	// Section mapper for DeltaQueues.  Threaded DeltaQueues use this instance to decide
	// how to group same-shaped deltas into section when sending them to remote
	// servers.
	ThreadedDeltaQueue.SectionMapper sectionMapper = new ThreadedDeltaQueue.SectionMapper() {
		// For _service/sco/.../views replica context, names look like:
		// <dns-name>/...../_machine/<machine-name>/......
		// 
		// These names are grouped into sections by <machine-name>,
		// which is lowercased below.
		public String getKey (ThreadedDeltaQueue deltaQueue,
				   String resourceName) {
			try {
				if (deltaQueue.getNamespaceID().equals("views")) {
					// Names starting with _dns are kept whole as their own section key.
					if (resourceName.startsWith(".../_dns/")) {
						// name starts with _dns; won't parse as expected below
						return resourceName;
					}
					CompositeName cn = new CompositeName(resourceName);
					return getKey (deltaQueue, cn, null);
				}
				if (deltaQueue.getNamespaceID().equals("global-config")) {
					return resourceName;
				}
				// Don't batch anything else
				return "";
			}
			catch (NamingException e) {
				throw new JServerError (e, true, true);
			}
		}

		public String getKey (ThreadedDeltaQueue deltaQueue,
				   Name resourceName,
				   Attributes attrs) {
			try {
				if (deltaQueue.getNamespaceID().equals("views")) {
					// The names alternate type and value, so only even indexes are checked for
					// _machine, and the value after it becomes the key. A name with no _machine
					// falls through to "".
					for (int i = 0; i < resourceName.size(); i += 2) {
						if (resourceName.get(i).equals ("_machine")) {
							return resourceName.get(i+1).toLowerCase();
						}
					}
				}
				else if (deltaQueue.getNamespaceID().equals("global-config")) {
					// Group global config changes by their authoritative source.
					Attribute authSourceBinding =
						attrs.get ("scottaauthoritativesource");
					// Global-config changes without an authoritative source are not batched.
					if (authSourceBinding != null &&
					    authSourceBinding.size() > 0) {
						return String.valueOf (authSourceBinding.get()).toLowerCase();
					}
				}
				// Don't batch anything else or when authority not
				// available.
				return "";
			}
			catch (NamingException e) {
				throw new JServerError (e, true, true);
			}
		}
	};

	/* --------------------------------------------------------------------- */
	/*  REPLICATION LIBRARY METHODS                                          */
	/* --------------------------------------------------------------------- */

	public static IReplicationManager getInstance () {
		return manager;
	}

	/**
	* Return an instance of this class.
	* This has a 'side effect' of initialising the class.
	* @param env The environment settings for this instantiation
	*/
	public static IReplicationManager getInstance (Hashtable env)
	    throws NamingException {
		// Use local instance to avoid one extra sync() most of the times.
		if (manager != null) {
			return manager;
		}

		synchronized (ReplicationManager.class) {
			if (manager == null) {
				IArrayAuthority authority = ArrayAuthority.getInstance (env);
				manager = getInstance (
				    new InitialDirContext (env),
				    env,
				    authority);
			}
		}

		return manager;
	}

	public static IReplicationManager getInstance (DirContext dc)
	    throws NamingException {
		// Use local instance to avoid one extra sync() most of the times.
		if (manager != null) {
			return manager;
		}

		synchronized (ReplicationManager.class) {
			if (manager == null) {
				IArrayAuthority authority = ArrayAuthority.getInstance (dc);
				manager = getInstance (
				    dc, dc.getEnvironment(), authority);
			}
		}

		return manager;
	}

	/**
	* Return an instance of this class.
	* This has a 'side effect' of initialising the class.
	* @param env The environment settings for this instantiation
	*/
	private static synchronized ReplicationManager getInstance (
	    DirContext initial, Hashtable env, IArrayAuthority authority)
	    throws NamingException {

		try {
			if (manager != null) {
				return manager;
			}

			// A looked-up copy of the context is taken so that the auth agent added to its
			// environment does not change the caller's context.
			DirContext ctx = (DirContext) initial.lookup ("");
			ctx.addToEnvironment (
			    "java.naming.auth.agent",
			    BasicServerPolicy.getBasicServerPolicy().getServerAuthAgent());
			manager = new ReplicationManager (ctx, env, authority);
			manager.initialise();
			Persistence.add (manager);

		} catch (ConfigException ce) {
			ConfigurationException exc =
			    new ConfigurationException ("Config error.");
			exc.setRootCause (ce);
			throw exc;
		}
		return manager;
	}

	public String getPeerName() throws NamingException {
		return authority.getPeerName();
	}

	public String[] getArrayMembers() throws NamingException {
		return authority.getArrayMembers();
	}

	public String[] getSlaves() throws NamingException {
		return authority.getSlaves();
	}

	public String[] getMasters() throws NamingException {
		return authority.getMasters();
	}

	public int getServerRole (String hostname) throws NamingException {
		return authority.getServerRole (hostname);
	}

	/**
	 * Helper method to resolve a given hostName to a IPeerConnectionMonitor
	 * object. If hostName is ourself, will return null.
	 * 
	 * @param hostName is a remote host. Cannot be ourselves.
	 * @return IPeerConnectionMonitor to be used by synchronisers.
	 */
	public IPeerConnectionMonitor getPeerConnectionMonitor (String hostName) {
		
		String lcHostname = hostName.toLowerCase();
		
		// check not ourself!
		String myPeerName = null;
		String[] members = null;
		try {
			myPeerName = getPeerName();
			members = getArrayMembers();
		} catch (NamingException e) {}  // if this was to fail then we're not in an array
		
		boolean check = (lcHostname != null && 
				members != null &&
				myPeerName != null &&
				!myPeerName.equals(lcHostname));
		if (!check) {
			return null;
		}
		
		// check it's one in the array
		boolean isArrayMember = false;
		for (int i = 0; (!isArrayMember && i < members.length); i++) {
			if (lcHostname.equals(members[i])) {
				isArrayMember = true;
			}
		}
		
		return getHostPCM(lcHostname, isArrayMember);
	}

	/**
	 * @param hostName is a remote host. Cannot be ourselves.
	 * @return the existing PeerConnectionMonitor.
	 */
	public IPeerConnectionMonitor getExistingPeerConnectionMonitor (
	    String hostName) {

		String lcHostname = hostName.toLowerCase();

		String myPeerName = null;
		try {
			myPeerName = getPeerName();
		} catch (NamingException e) {}

		boolean check = (lcHostname != null
		&& myPeerName != null 
		&& !myPeerName.equals(lcHostname));

		if (!check) {
			return null;
		}

		IPeerConnectionMonitor pcm = null;
		synchronized (peerConnectionMonitors) {
		    pcm =
			(IPeerConnectionMonitor) peerConnectionMonitors.get (lcHostname);
		}
		if (pcm == null) {
			synchronized (secondaryPeerConnectionMonitors)  {
			    pcm = (IPeerConnectionMonitor) 
				       secondaryPeerConnectionMonitors.get (lcHostname);
			}
		}
		return pcm;
	}
	
	public Enumeration getExistingPeerConnectionMonitorNames () {
		return peerConnectionMonitors.keys();
	}

	private IPeerConnectionMonitor createPCM (
	    String hostName, boolean isArrayMember) {

		PeerConnectionMonitor peerConnectionMonitor = null;

		// Not a member? Log informational event and return null.
		if (!isArrayMember) {
			LOG.pcmNotInArrayYet (hostName);
			return peerConnectionMonitor;
		}

		// Otherwise, create a new PCM and return it.
		long timeoutCountdown = controller.getTimeoutCountdown();
		long peerMonitorAsadTimeout = controller.getPeerMonitorAsadTimeout();

		peerConnectionMonitor = new PeerConnectionMonitor (
		    env, peerMonitorAsadTimeout, timeoutCountdown, hostName);

		synchronized (peerConnectionMonitors) {
			peerConnectionMonitors.put (
			    hostName, peerConnectionMonitor);
		}
		return peerConnectionMonitor;
	}

	/**
	 * Returns an established PCM ready for use by synchronisers.
	 * Must only be called after checking self is not contained in
	 * hostName.
	 * @param hostName name of a remote host.
	 * @return IPeerConnectionMonitor, or null if none was created.
	 */
	private IPeerConnectionMonitor getHostPCM (
	    String hostName, boolean isArrayMember) {

		// 1. Ready PCM? Return it right away.
		IPeerConnectionMonitor peerConnectionMonitor = null;

		synchronized (peerConnectionMonitors) {
			peerConnectionMonitor = (IPeerConnectionMonitor)
			    peerConnectionMonitors.get (hostName);
			if (peerConnectionMonitor != null) {
				return peerConnectionMonitor;
			}
		}

		// 2. Only create a pcm if either the host or this server is a master
		// (role bit 1).
		try {
			int hostRole = getServerRole (hostName);
			int myRole = getServerRole (getPeerName());

			// Role bit 1 marks a master. When neither side has it, no monitor is created and null
			// is returned.
			if ((hostRole & 1) == 0 && 
					(myRole & 1) == 0) {
				// the host is neither a master nor we are
				return peerConnectionMonitor;
			}

			peerConnectionMonitor = createPCM (
			    hostName, isArrayMember);
		}
		catch (NamingException ne) {
			// No pcm created; null is returned.
		}

		return peerConnectionMonitor;
	}

	/**
    * Update the peer connection monitor for the specified peer.
    * If monitors are currently being started or stopped,
    * the change will be postponed until that has completed.
    */
	public void updatePeerConnectionMonitor (
	    IPeerConnectionMonitor pcm) {
		if (pcm == null || pcm.getPeername() == null) {
			// Something's wrong.
			return;
		}
		String[] arrayMembers = null;
		try {
			arrayMembers = getArrayMembers ();
		}
		catch (NamingException ne) {
			// OK. This host is not in an array yet.
			return;
		}
		// Check peername is in the array.
		boolean isMember = false;
		String peername = pcm.getPeername();
		for (int i = 0;
			    arrayMembers != null && !isMember && i < arrayMembers.length;
			    i++) {
			if (peername.equals (arrayMembers[i])) {
				isMember = true;
			}
		}
		if (!isMember) {
			// Peername is not in the array.
			return;
		}
		// Now add the pcm, unless there are
		// pending updates.
		if (pendingPeerConnectionMonitorUpdates != null) {
			pendingPeerConnectionMonitorUpdates.addElement(pcm);
		}
		else {
			synchronized (peerConnectionMonitors) {
				peerConnectionMonitors.put (
					pcm.getPeername(),
					pcm,
					pcm.getTimeout());
			}
		}
	}

	public void removePeerConnectionMonitor (IPeerConnectionMonitor pcm) {
		
		int timeoutSeconds = 60;
		removePeerConnectionMonitor (pcm, timeoutSeconds);
		
	}

	public void removePeerConnectionMonitor (IPeerConnectionMonitor pcm, int timeoutSeconds) {
		if (pcm == null || pcm.getPeername() == null) {
			// nothing to do here.
			return;
		}
		// Timeouts below 1 s are raised to 1 s. The cache is given milliseconds, so 60 becomes
		// 60000.
		if (timeoutSeconds < 1) {
			timeoutSeconds = 1;
		}
		// Re-add the pcm with the given timeout so that the cache
		// expires it after that time.
		synchronized (peerConnectionMonitors) {
			IPeerConnectionMonitor temp =
			    (IPeerConnectionMonitor) peerConnectionMonitors.put (
			        pcm.getPeername(),
			        pcm,
			        timeoutSeconds*1000);
		}
	}

	public void removeSecondaryPeerConnectionMonitor (IPeerConnectionMonitor pcm)  {
		synchronized (secondaryPeerConnectionMonitors) {
			secondaryPeerConnectionMonitors.remove (pcm.getPeername());
		}
	}

	/**
	* Not supported; does nothing.
	* @param hostname The hostname of the server to be made the master.
	*/
	public void makeSlaveMaster (String hostname) {
	}


	/* --------------------------------------------------------------------- */
	/*  ARRAY CHANGE LISTENER                                                */
	/* --------------------------------------------------------------------- */

	public void addArrayChangeListener (IArrayChangeListener listener) {
		synchronized(listeners) {
			if (!listeners.contains (listener)) {
				listeners.addElement (listener);
			}
		}
		return;
	}

	public void removeArrayChangeListener (IArrayChangeListener listener) {
		synchronized (listeners) {
			listeners.removeElement (listener);
		}
		return;
	}



	/* --------------------------------------------------------------------- */
	/*  SYNCHRONISERS AND DELTA QUEUES                                       */
	/* --------------------------------------------------------------------- */

	public Synchroniser getSynchroniser (String hostname, String namespace) {
		return (getA (synchronisers, hostname, namespace));
	}

	public Synchroniser getResourceSynchroniser (String machineName)  {
		for (int i = 0; i < resourceSynchronisers.size(); i++) {
			ResourceSynchroniser resourceSynch = 
			    (ResourceSynchroniser) resourceSynchronisers.get(i);
			if (resourceSynch.getId().equals (machineName)) {
				return resourceSynch;
			}
		}
		return null;
	}

	public DeltaQueue getDeltaQueue (String hostname, String namespace) {
		return getA (deltaqueues, hostname, namespace);
	}

	public Enumeration getSchedulers (Synchroniser synchroniser) {
		Enumeration en;
		// First get all atomic schedulers for the synchroniser.
		synchronized (masterAtomSchedulers) {
			synchronized (slaveAtomSchedulers) {
				Vector v = new Vector();
				getAtomicSchedulers (v, synchroniser, masterAtomSchedulers);
				getAtomicSchedulers (v, synchroniser, slaveAtomSchedulers);
				// Now the resource scheduler
				if (resourceScheduler != null &&
				    resourceSynchronisers.contains (synchroniser)) {
					v.addElement (resourceScheduler);
				}
				// Now the prefs scheduler
				if (prefsScheduler != null &&
				    prefsSynchronisers.contains (synchroniser)) {
					v.addElement (prefsScheduler);
				}
				en = v.elements();
			}
		}
		return en;
	}

	void getAtomicSchedulers (
	    Vector v, Synchroniser synchroniser, Vector schedulers) {
		for (int i = 0; i < schedulers.size(); i++) {
			Scheduler scheduler = (Scheduler) schedulers.elementAt (i);
			RunnableVector synchronisers =
			    (RunnableVector) scheduler.getRunnable();
			for (int j = 0; j < synchronisers.size(); j++) {
				ExclusiveRunnable x =
				    (ExclusiveRunnable) synchronisers.elementAt (j);
				if (x.getRunnable() == synchroniser) {
					v.addElement (scheduler);
				}
			}
		}
		return;
	}

	@Override
	public void addInitialisingSession (
	    Name appsessionname, 
	    Name userdn, 
	    String viewOwnerName, 
	    Attributes mapAttrs) throws NamingException {

		CompositeName viewsTags = appSessionReplicator.mapViewsTags (
		    null,			    // context not used
		    mapAttrs, 
		    userdn.toString());
		String key = new CompositeName().add(appsessionname.toString()).toString();	
		
		ViewTable table = ViewBaseContext.getTable (env);
		ViewVector tags = new ViewVector (table.getPool(), viewsTags.size(), viewsTags.getAll());

		Object replicationObject = appSessionReplicator.mapReplicationObject (
		    appsessionname, 
		    appsessionname, 
		    null,			 // context not used
		    mapAttrs);

		// Copy attributes
		Object viewsContext = (DirContext) initial.lookup (".../_service/sco/tta/views");

		// A reference used for making SchemaBasedAttributes
		Attributes reservationAttrs = new SchemaBasedAttributes (
		    ((DirContext)viewsContext).getSchema(""));

		// Must copy to our SchemaBasedAttributes set.
		NamingEnumeration ane = mapAttrs.getAll();
		while (ane.hasMore()) {
			reservationAttrs.put (new CopyAttribute ((Attribute) ane.next()));
		}
		
		reservationAttrs.put ("scottaauthoritativesource", viewOwnerName);
		// Time to live: 12 minutes.
		reservationAttrs.put ("scottattl", Long.valueOf (12 * 60 * 1000));

		AttributeBinding ab = 
		    new AttributeBinding (key, replicationObject, reservationAttrs, true);
		
		ReentrantReadWriteLock.WriteLock writeLock = table.getTableLock().writeLock();
		writeLock.lock();
		try {
			// If a binding was displaced, add it back.
			AttributeBinding removed = table.addBinding (tags, ab, -1);
			if (removed != null) {
				table.addBinding (tags, removed, -1);
			}
		} finally {
			// The binding put back after being displaced keeps the displaced entry. The launch
			// flag is set even if the add throws.
			writeLock.unlock();
			m_hasSeenLaunch = true;
		}
	}

	@Override
	public void addInitialisingWebtopSession (
	    Name webtopsessionname, 
	    Name userdn, 
	    String viewOwnerName,
		Attributes mapAttrs) throws NamingException {
		CompositeName viewsTags = webtopSessionReplicator.mapViewsTags (
		    null, // context not used
		    mapAttrs,
		    userdn.toString());
		String key = new CompositeName().add(webtopsessionname.toString()).toString();
		
		ViewTable table = ViewBaseContext.getTable (env);
		ViewVector tags = new ViewVector (table.getPool(), viewsTags.size(), viewsTags.getAll());

		Object replicationObject = webtopSessionReplicator.mapReplicationObject (
		    webtopsessionname, 
		    webtopsessionname,
		    null, // context not used
		    mapAttrs);

		// Copy attributes
		Object viewsContext = (DirContext) initial.lookup (".../_service/sco/tta/views");

		// A reference used for making SchemaBasedAttributes
		Attributes reservationAttrs = new SchemaBasedAttributes (
		    ((DirContext)viewsContext).getSchema(""));

		// Must copy to our SchemaBasedAttributes set.
		NamingEnumeration ane = mapAttrs.getAll();
		while (ane.hasMore()) {
			reservationAttrs.put (new CopyAttribute ((Attribute) ane.next()));
		}
		
		reservationAttrs.put ("scottaauthoritativesource", viewOwnerName);
		
		table.addBinding (tags, new AttributeBinding (key, replicationObject, reservationAttrs, true), -1);
	}
	
	// True if a pcm exists for the remote host and its status is not online (1).
	public boolean peerNotResponding (String remotehost) {

		IPeerConnectionMonitor pcm = getExistingPeerConnectionMonitor (remotehost);

		// A status of 1 means online. A missing monitor counts as responding.
		if (pcm == null || pcm.getStatus() == 1) {
			return false;
		}

		return true;
	}

	// Signals that some kind of communication problem was experienced with the specified
	// peer (sending it a delta or getting a replica). We don't have
	// a full PeerConnectionMonitor to monitor remote peer availability so
	// we build a less functional SecondaryPeerConnectionMonitor which is not
	// started up with an initialising connection test but which can detect if the
	// peer later comes online.
	public void peerCommunicationFailed (String hostname) {
		String[] arrayMembers = null;
		boolean validPeer = false;
		IPeerConnectionMonitor pcm = null;
		long timeoutCountdown = 0L;
		long peerMonitorAsadTimeout = 0L;
		SecondaryPeerConnectionMonitor spcm;

		try {
			arrayMembers = getArrayMembers ();
			// Check peername is in the array.
			for (int i = 0;
				    !validPeer && i < arrayMembers.length;
				    i++) {
				if (hostname.equalsIgnoreCase (arrayMembers[i])) {
					validPeer = true;
				}
			}
			if (!validPeer) {
				return;
			}

			// If we already have PCM for remote host, nothing else to do.
			pcm = getExistingPeerConnectionMonitor (hostname);
			if (pcm != null) {
				pcm.communicationFailed();
				return;
			}
		}
		catch (NamingException ne) {
			return;
		}

		// Otherwise (PCM does not exist), create a new
		// SecondaryPeerConnectionMonitor and add it to the
		// cache of secondaryPeerConnectionMonitors.
		timeoutCountdown = controller.getTimeoutCountdown();
		peerMonitorAsadTimeout = controller.getPeerMonitorAsadTimeout();

		spcm = new SecondaryPeerConnectionMonitor (
		    env, peerMonitorAsadTimeout, timeoutCountdown, hostname);

		synchronized (secondaryPeerConnectionMonitors) {
			secondaryPeerConnectionMonitors.put (
			    hostname,
			    spcm);
		}
	}

	public boolean isAcceptingUserConnections() {
		if (isAcceptingUserConnections) {
			return true;
		}
		try {
			// First check if there are any masters.
			String[] masters = getMasters();
			// With no masters the server accepts connections at once, and the flag stays set until
			// a refresh finds masters.
			if (masters.length == 0) {
				// No masters, then of course all the namespaces are
				// at least in their bare minimum state.
				isAcceptingUserConnections = true;
				return true;
			}
			// Now check that every namespace has been synchronised
			// at least once from one of the masters.
			lookup_on_all:
			for (int i = 0; i < synchIds.length; i++) {
				for (int j = 0; j < masters.length; j++) {
					Synchroniser synch = getA (
						synchronisers,
					    masters[j],
					    synchIds[i]);
					// Synchronised from this master: move onto the
					// next namespace.
					if (synch != null && synch.getLastRunTime() > 0) {
						// One master that has run each namespace at least once is enough.
						continue lookup_on_all;
					}
				}
				// No master has synchronised this namespace yet.
				return false;
			}
		} catch (NamingException ne) {
			return false;
		}
		isAcceptingUserConnections = true;
		return true;
	}
	
	// default (and recommended) getConnectionAgent
	public IAuthAgent getConnectionAgent (IConnectionInformation info) {
		return getConnectionAgent (info, null);
	}
	
	/**
	 * @param info the connection information, giving the remote address
	 * 		from where the connection was initiated.
	 * @param thostnames if not null and not empty, receives the remote
	 * 		host name in its first element.
	 * @return whichever auth agent is appropriate for the remote caller.
	 * A privileged connection from the loopback address gets a
	 * TrustedServerAuthAgent for this server.
	 */
	public IAuthAgent getConnectionAgent (
	    IConnectionInformation info, String[] thostnames) {

		if (!info.isPeerConnection()) {
			return AnonymousAuthAgent.ANONYMOUS_AGENT;
		}
		
		try {
			ServerAuthAgent aa;
			synchronized (ConfigContext.configNamespaceLock()) {
				InetAddress loopbackAddr = BasicServerPolicy.getCachedLoopbackAddress();
				// Only a privileged connection from the cached loopback address is treated as this
				// server itself. Every other peer connection gets a pooled ServerAuthAgent.
				if (!info.getWholeConnectionIsPrivileged() ||
					!info.getRemoteAddress().equals (loopbackAddr)) {
					aa = new ServerAuthAgent (info);
					if (thostnames != null && thostnames.length > 0) {
						thostnames[0] = aa.getHostname();
					}
					return aa;
				}

				// Must be a server connecting from a loopback address.
				// The caller is self
				String myPeerName = getPeerName();
				if (thostnames != null && thostnames.length > 0) {
					thostnames[0] = myPeerName;
				}
				return new TrustedServerAuthAgent (initial, myPeerName);
			}
		} catch (NamingException ne) {
			return AnonymousAuthAgent.ANONYMOUS_AGENT;
		}
	}
	
	/**
	 * Returns a trusted agent if the remote address belongs to an array
	 * member, this server, a master or a slave; otherwise the anonymous agent.
	 */
	IAuthAgent getConnectionAgent (InetAddress remoteAddress) {

		try {
			String[] thostnames = { getPeerName() };
			// agent is always null at this point, so the first lookup always runs.
			IAuthAgent agent = null;
			// The checks run in the order array members, self, masters, slaves. The first host
			// that resolves to the remote address wins.
			if (agent == null) {
				agent = getConnectionAgent (remoteAddress, getArrayMembers());
			}
			if (agent == null) {
				agent = getConnectionAgent (remoteAddress, thostnames);
			}
			if (agent == null) {
				agent = getConnectionAgent (remoteAddress, getMasters());
			}
			if (agent == null) {
				agent = getConnectionAgent (remoteAddress, getSlaves());
			}
			if (agent == null) {
				agent = AnonymousAuthAgent.ANONYMOUS_AGENT;
			}
			return agent;
		} catch (NamingException ne) {
			return AnonymousAuthAgent.ANONYMOUS_AGENT;
		}
	}
	
	IAuthAgent getConnectionAgent (
	    InetAddress remoteAddress, 
	    String[] hostnames) throws NamingException {
		for (int i = 0; i < hostnames.length; i++) {
			try {
				if ((hostnames[i]) == null) {
					continue;
				}
				InetAddress[] hostnameAddress =
				    InetAddress.getAllByName(hostnames[i].toLowerCase());
				for (int j = 0; j < hostnameAddress.length; j++) {
					if (remoteAddress.equals (hostnameAddress[j])) {
						return (new TrustedServerAuthAgent (
						    initial, hostnames[i]));
					}
				}
			}
			catch (UnknownHostException e) {}
		}
		return null;
	}




	/* --------------------------------------------------------------------- */
	/*  PRIVATE METHODS.                                                     */
	/* --------------------------------------------------------------------- */

	ReplicationManager (
	    DirContext initial,
	    Hashtable env,
	    IArrayAuthority authority) {
		this.initial = initial;
		// We're going to be modifying it.
		this.env = (Hashtable) env.clone();
		this.authority = authority;
		// Entries never expire by default. Shorter lifetimes are given per entry through put with
		// a timeout.
		peerConnectionMonitors = new DictionaryCache (Long.MAX_VALUE);
		secondaryPeerConnectionMonitors = new DictionaryCache (Long.MAX_VALUE);
		resourceSynchronisers = new RunnableVector();
		prefsSynchronisers = new RunnableVector();
	}

	/*
	 * Sets up the replicators, the schema and config listeners, refreshes
	 * the array for the first time and starts the housekeeper.
	 */
	private void initialise() 
	    throws NamingException, ConfigException {
		controller = (IReplicationController) 
		    initial.lookup(".../_service/sco/tta/config/beans/replication.properties");

		// Check global context is available.
		initial.lookup (".../_service/sco/tta/views");

		// REPLICATORS
		{
			appSessionReplicator = new AppSessionReplicator (env);
			replicators.put (
		    		"app-session",
		    		appSessionReplicator);

		    long webtopSessionReplicationWindow = controller.getWebtopSessionReplicationWindow();
		    webtopSessionReplicator = new WebtopSessionReplicator (env, threadGroup, webtopSessionReplicationWindow);
		    replicators.put (
		    		"webtop-session",
		    		webtopSessionReplicator);

		    replicators.put(
		        "diskens",
		        new DiskEnsReplicator(env));

		    replicators.put(
		        "global-config",
		        new ConfigReplicator(env, this));
	
		    replicators.put (
		        "prefs",
		        new PrefsReplicator(env));

		    replicators.put (
		        "passcache",
		        new PasscacheReplicator(env));

		    replicators.put (
		        "tokencache",
		        new TokencacheReplicator(env));
		
		    replicators.put (
		        "print",
		        new PrintNameReplicator (env));
		
		    replicators.put(
		        "t3lbconfig",
		        new Tier3LoadBalancingReplicator (env));
		
		    replicators.put(
		        "resources",
		        new ResourcesReplicator (env));
	
		    replicators.put(
				"backuplist",
				new BackupPrimaryListReplicator (env));
	
			// set up filter for dns peer config entries
			messagePruneFilter =
			  new EvalFilter ("(&(objectclass=scottaconfighost)(scottaaction=create))");
		}

		final IServerPolicy ssp = ServerPolicy.getServerPolicy();

		/* Start the peer connection monitor caches. */
		new Thread (
			threadGroup,
			peerConnectionMonitors, 
			"peer connection monitors").start();
		
		new Thread (
			threadGroup,
			secondaryPeerConnectionMonitors, 
			"secondary peer connection monitors").start();

		Name cName = ssp.getTFNLocalServiceRoot ("resource")
		    .add ("server").add ("schema");
		final SchemaCache schemaCache = (SchemaCache) initial.getSchema("");
		final EventDirContext schemaCtx = (EventDirContext) initial.lookup (cName);
		final Object[] schemaArgs = new Object[0];
		final SearchControls schemaControls = null;
		schemaCtx.addNamingListener (
			"", "(objectclass=file)", schemaArgs, schemaControls,
			new SimpleNamespaceAndObjectChangeListener() {
				public void namingExceptionThrown (NamingExceptionEvent evt) {
					try {
						// The listener is re-registered after an error, and the whole schema cache
						// is refreshed in case an event was missed.
						schemaCtx.addNamingListener 
						    ("", "(objectclass=file)", 
						     schemaArgs, schemaControls, this);
						// Consider all schema objects to have changed
						// if we missed an event
						schemaCache.refresh();
					} 
					catch (NamingException ne) {
						throw new JServerError (ne, true, true);
					}
				}

				public void unhandledNamingEvent (NamingEvent evt) {
					// Consider all schema objects to have changed
					try {
						schemaCache.refresh();
					} 
					catch (NamingException ne) {
						throw new JServerError (ne, true, true);
					}
				}
			});

		synchronized (ConfigContext.configNamespaceLock()) {
			// Refresh the array when host config entries change.
			final EventDirContext cfgCtx =
			    (EventDirContext) initial.lookup (".../_service/sco/tta/config");
			final Object[] cfgArgs = new Object[0];
			final SearchControls cfgControls = null;
			cfgCtx.addNamingListener(
			    "", "(objectclass=scottaconfighost)", cfgArgs, cfgControls,
			    new SimpleNamespaceAndObjectChangeListener() {
				String MASTER = 
					PropertyFile.keyToAttributeID ("lorranix.config.host.master");
				public void namingExceptionThrown (NamingExceptionEvent evt) {
					try {
						// After a listener error the array is refreshed in full, since a host
						// change may have been missed.
						cfgCtx.addNamingListener
						    ("", "(objectclass=scottaconfighost)", 
						     cfgArgs, cfgControls, this);
						// Consider all config to have changed
						// if we missed an event
						refreshArray();
					}
					catch (NamingException ne) {
						throw new JServerError (ne, true, true);
					}
				}

				public void unhandledNamingEvent (NamingEvent evt) {
					try {
						// only refresh if old binding is null,
						// or new binding is null,
						// or the master attribute values are different
						if (evt.getOldBinding() == null ||
						    evt.getNewBinding() == null) {
							refreshArray();
							return;
						}
						Attribute oldMaster = getMaster (evt.getOldBinding());
						Attribute newMaster = getMaster (evt.getNewBinding());
						// A binding without a master attribute, as on a standalone host, gives
						// null; two nulls count as equal.
						if (Objects.equals (oldMaster, newMaster)) {
							return;
						}
						// master names are different			    
						refreshArray();
					} 
					catch (NamingException ne) {
						ne.printStackTrace();
						throw new JServerError (ne, true, true);
					}
				}

				Attribute getMaster (Binding binding) {
					Attributes attrs = ((SearchResult) 
					    binding).getAttributes();
					return attrs.get (MASTER);
				}
			});

			// When the config changes, reschedule all schedulers.
			// Serialize config change events.
			ConfigChangeListener configListener = new ConfigChangeListener() {
				public void configChanged (ConfigChangeEvent ce) {
					boolean lockAcquired = false;
					synchronized (m_pendingMon) {
						try {
							// A zero-wait tryLock never blocks: if another thread is already
							// rescheduling, this event is only counted and that thread runs one
							// more pass for it. The count is bumped under m_pendingMon, the same
							// monitor the running thread checks before it exits, so an event
							// arriving just as the loop ends is still picked up.
							lockAcquired = m_lock.writeLock().tryLock (0, TimeUnit.SECONDS);
						} catch (InterruptedException ie) {
						}
						if (lockAcquired == false) {
							m_pendingUpdates++;
							return;
						}
					}

					try {
						// reschedule() is repeated until no events arrived during the last pass.
						// Several events that pile up during one pass collapse into a single extra
						// pass, because the counter is reset to zero rather than decremented.
						for (;;) {
							reschedule();
							synchronized (m_pendingMon) {
								if (m_pendingUpdates == 0) {
									break;
								}
								m_pendingUpdates = 0;
							}
						}
					} finally {
						m_lock.writeLock().unlock();
					}
				}
			};
			ssp.getServerConfig().addConfigChangeListener (configListener);
			
			//First time, we need to refresh the array.
			refreshArray();
			
			// Periodically flush the views replica context.
			Housekeeper housekeeperRunnable = new Housekeeper();
			housekeepingScheduler = new Scheduler(
			    "Replication Housekeeper", controller.getHousekeepingSchedule(),
			    housekeeperRunnable);

			Thread housekeeping = new Thread(
			    threadGroup, housekeepingScheduler, housekeepingScheduler.getName());
			housekeeping.start();
		
			// This is published only after initialisation, including the first refresh, has
			// finished.
			ArrayAuthority.authority = this;
		}
	}

	// Reschedule the master/slave atomic schedulers list
	void reschedule() {
		reschedule (masterAtomSchedulers);
		reschedule (slaveAtomSchedulers);
		if (housekeepingScheduler != null) {
			housekeepingScheduler.interrupt();
		}
		if (resourceScheduler != null) {
			resourceScheduler.interrupt();
		}
		if (prefsScheduler != null) {
			prefsScheduler.interrupt();
		}
		return;
	}

	void reschedule (Vector schedulers) { 
		try {
			// The loop ends only on the out-of-bounds exception, so every scheduler present is
			// interrupted even if the vector shrinks meanwhile.
			for (int i = 0; true; i++) {
				((Scheduler) schedulers.elementAt(i)).interrupt();
			}
		}
		catch (ArrayIndexOutOfBoundsException excp) {}
		return;
	}

	void checkSchemaVersion (String peerName) throws NamingException {
		IServerPolicy ssp = ServerPolicy.getServerPolicy();

		String local = peerName + "/5.60.514";
		String enc = "UTF8";
		CompositeName cn = new CompositeName ("server/schema/version");
		Name pfn = ssp.getTFNLocalServiceRoot ("resource").addAll (cn);
		boolean matchingVersion = false;
		String[] attrID = { "fileContent" };
		try {
			Attributes attrs = initial.getAttributes(pfn, attrID);
			Attribute attr = attrs.get(attrID[0]);
			byte[] bytes = (byte[]) attr.get();
			String machine = new String (bytes,enc).trim();
			matchingVersion = machine.equals (local);
			// If the version file has another peername in it, we match as
			// "good enough" as long as there is a master.
			matchingVersion |=
			    (getMasters().length > 0 && !machine.startsWith (peerName));
		} catch (UnsupportedEncodingException uee) {
		} catch (NamingException ne) {
		}
		// Version missing or different: write the current one.
		if (!matchingVersion) {
			try {
				// Assemble file attrs and write it.
				Attributes attrs = new BasicAttributes();
				attrs.put (AttributeNames.LCOBJECTCLASS, "file");
				attrs.put (attrID[0], local.getBytes (enc));
				initial.rebind (pfn, null, attrs);
				ReplicaContext rc = (ReplicaContext) initial.lookup(".../_service/sco/tta/views");
				String writerHost = ssp.getPeerDNSName();
				Name entryDN = ssp.getTFNHostRoot (writerHost);
				rc.incrementSerial (entryDN.toString(), System.currentTimeMillis());
				rc.flush();
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	/**
	 * Schedules a retry of refreshArray() as pending work, unless one is
	 * already pending or it has failed too many times.
	 */
	public void rescheduleRefreshArray() {
		IServerPolicy ssp = ServerPolicy.getServerPolicy();
		PendingWork pw = ssp.getPendingWork();
		// Only one retry is queued at a time, because the work id is fixed.
		if (pw.containsWork (REFRESH_ARRAY_WORK_ID)) {
			// work is already scheduled; return immediately.
			return;
		}
		// The test is strictly greater than, so with a maximum of 3 retries are still queued after
		// failures 1 to 3, and only the fourth consecutive failure logs instead.
		if (refreshArrayFailureCount > REFRESH_ARRAY_MAX_FAILS) {
			LOG.refreshArrayFailed();
			return;
		}
		pw.addWork (
		    REFRESH_ARRAY_WORK_ID,
		    new Runnable() {
		    	// Exceptions from the retried refresh are swallowed here. A failed pass that
		    	// returns false has already re-queued itself through refreshArray.
		    	public void run() {
		    		try {
		    			refreshArray();
		    		} catch (Exception e) {
		    			return;
		    		}
		    	}
			},
			REFRESH_ARRAY_WORK_TIME);
		LOG.rescheduledRefreshArray();
		return;
	}

	/**
	 * Refreshes the array. Concurrent calls are folded into one more
	 * pass of the running refresh.
	 */
	public void refreshArray() throws NamingException {
		boolean lockAcquired = false;
		synchronized (m_refreshMon) {
			try {
				// Same folding scheme as configChanged: a refresh already in progress absorbs
				// concurrent requests as extra passes instead of running in parallel with them.
				lockAcquired = m_refreshLock.writeLock().tryLock (0, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
			}
			if (lockAcquired == false) {
				m_refreshUpdates++;
				return;
			}
		}
		try {
			// wait half a second for each array member before evaluating
			int pauseTime = 0;
			// Once a launch has been seen, the refresh waits half a second per array member before
			// it starts. For example, four members give a 2000 ms pause; a single member gives no
			// pause.
			if (m_hasSeenLaunch) {
				int numArrayMembers = getArrayMembers().length;
				if (numArrayMembers > 1)
					pauseTime =  numArrayMembers * 500;
			}
			try { Thread.sleep (pauseTime); } catch (InterruptedException ie) {}
			synchronized (m_refreshMon) {
				// Requests that arrived during the pause are covered by the first pass, so they
				// are discarded here and do not cause a second pass.
				m_refreshUpdates = 0;
			}
			for (;;) {
				// false means the work could not be done now and is retried later
				boolean success = refreshArrayWork ();
				if (!success) {
					// The failure count is static and shared by every retry. Once it exceeds
					// REFRESH_ARRAY_MAX_FAILS, rescheduleRefreshArray logs an error instead of
					// queuing more work. One successful pass resets the count.
					refreshArrayFailureCount++;
					rescheduleRefreshArray();
				} else {
					refreshArrayFailureCount = 0;
				}
				// The lock is given up under m_refreshMon, so a request counted after the zero
				// test cannot be left to a refresh that has already ended.
				synchronized (m_refreshMon) {
					if (m_refreshUpdates == 0) {
						m_refreshLock.writeLock().unlock();
						lockAcquired = false;
						break;
					}
					m_refreshUpdates = 0;
				}
			}
		} finally {
			if (lockAcquired) {
				m_refreshLock.writeLock().unlock();
			}
		}
		return;
	}

	/**
	 * Returns true, or false if the synchroniser lock could not be taken,
	 * in which case the job must be rescheduled.
	 */
	private boolean refreshArrayWork() throws NamingException {
		String myPeerName = getPeerName();
		if (myPeerName == null) {
			return true;
		}

		// Operating mode 3: only the primary refreshes.
		if (OperatingMode.getOperatingMode() == 3 &&
			!ArrayAdminUtil.isPrimary (myPeerName)) {

			return true;
		}

		ReentrantReadWriteLock.ReadLock schedulerLock = Synchroniser.getLock();

		// This is a non-blocking read lock shared with the synchronisers. If it cannot be taken
		// now, returning false makes the caller queue a retry rather than wait.
		if (!schedulerLock.tryLock()) {
			// go away and come back later
			return false;
		}

		try {
			// Wait up to ten times half a second while the operating mode is 1.
			int retries = 10;
			// Waits at most ten half-second steps, about 5 s, for operating mode 1 to clear. After
			// that the refresh goes ahead regardless of the mode.
			do {
				try {
					if (OperatingMode.getOperatingMode() != 1) {
						break;
					}
					Thread.sleep (500);
				} catch (InterruptedException ie) {}
			} while (--retries > 0);

			String[] currentMasters;
			String[] currentSlaves;
			
			// On the first pass the old lists are empty, so every current master and slave is
			// treated as new and all synchronisers get created.
			if (firstTime) {  
				currentMasters = new String[0];
				currentSlaves = new String[0];
			} else {
				// These are copies because removeDuplicates nulls out entries in place, and the
				// arrays returned by the authority must not be altered.
				currentMasters = copyArray (getMasters ());
				currentSlaves = copyArray (getSlaves ());
			}
			
			// Array members before the refresh
			String[] lastNonEmptyArray = getArrayMembers();
			
			if (!firstTime) {
				// It's not first time. Refresh the array data in the authority.
				authority.refreshArray();
			}

			// get the latest info about array
			String[] newMasters = copyArray (getMasters());
			String[] newSlaves = copyArray (getSlaves());
			String[] newArrayMembers = getArrayMembers();

			// --- write the new masters to the config
			IServerPolicy ssp = ServerPolicy.getServerPolicy();
			Name tfn = ssp.getTFNLocalServiceRoot ("status").add ("masters");
			initial.rebind (tfn, getMasters());

			// Null out unchanged hosts; remember whether the lists changed
			boolean mastersChanged = removeDuplicates (currentMasters, newMasters);
			boolean slavesChanged = removeDuplicates (currentSlaves, newSlaves);

			// Purge views entries of servers no longer in the array.
			ViewEventContext vtable = 
			    (ViewEventContext) new InitialContext (env)
			    .lookup (".../_service/sco/tta/views");
			// A purge failure is ignored so that refreshAllAgents() still runs.
			try {
				vtable.purgeByServer (myPeerName, getArrayMembers());
			} catch (Exception e) {
				// ignored so that refreshAllAgents() still runs
			}

			// Refresh the ServerAuthAgents to reindex master info.
			refreshAllAgents();

			// Nothing changed in topology, so schema checking, synchroniser rebuilding and
			// listener notification are all skipped.
			if (!firstTime && !mastersChanged && !slavesChanged && 
					lastNonEmptyArray.length == newArrayMembers.length) {
				return true;
			}

			checkSchemaVersion (myPeerName);

			// Remove any nulls that may have got added.
			String[] masters = (String[]) ArrayUtils.removeNulls (newMasters);
			String[] slaves = (String[]) ArrayUtils.removeNulls (newSlaves);
			String[] oldMasters = (String[]) ArrayUtils.removeNulls (currentMasters);
			String[] oldSlaves = (String[]) ArrayUtils.removeNulls (currentSlaves);

			// Once masters exist, user connections stay refused until isAcceptingUserConnections()
			// sees every namespace synchronised at least once again.
			isAcceptingUserConnections =
			    (isAcceptingUserConnections && masters.length == 0);

			if (!firstTime && mastersChanged && masters.length > 0) {
				RecordedFileSynchroniser.reset();
				ReplicaContext globalConfigContext =
				     (ReplicaContext)
				     new InitialContext (env).lookup (".../_service/sco/tta/config");
				// When the masters change, the global-config serial is bumped and
				// RecordedFileSynchroniser is reset, so the next synchronisation from the new
				// masters is not skipped as already up to date.
				globalConfigContext.incrementSerial ("", 0);
			}
			
			// If this peer becomes master
			if (!firstTime && mastersChanged && masters.length == 0 &&
					newArrayMembers.length <= 1) {
				// Create a new peer key and rebind the cert. Delete 
				// tokencache.
				
				FileOutputStream fOut = null;
				try {
					// The key and truststore are left untouched while the local array state is 1.
					if (LocalArrayData.getArrayState() != 1) {
						KeyStore keyStore = ssp.getKeyStore();
						SecureRandom random = new SecureRandom ();
						// A fresh 32-byte random value is created for each rekey.
						byte key[] = new byte [32];  // 256-bit key
						random.nextBytes (key);
						keyStore.setKeyEntry ("tta.server.peer", key, null);
				
						fOut = new FileOutputStream (ssp.getKeyFile ());
						keyStore.store (fOut, null);
						
						// Clean up truststore: remove old masters.
						KeyStore trustStore = ssp.getTrustStore ();
						for (int i = 0; i < oldMasters.length; i++) {
						       try {
							       trustStore.deleteEntry (oldMasters[i] + " ca");
						       } catch (KeyStoreException e) {
						       }
						}
						try {
							ssp.setTrustStore(trustStore);
						} catch (Exception e) {
						}
				
						// look up our own cert and rebind it
						String peername = ssp.getPeerDNSName();
						Object cert =
						    initial.lookup (".../_service/sco/tta/certstore/" + peername);
						
						// Rebinding the certificate under its own name publishes it again after
						// the key change.
						initial.rebind (".../_service/sco/tta/certstore/" + peername, cert);
					}
				}
				catch (Exception e) {
				}
				finally {
					if (fOut != null) {
						try {
							fOut.close();
						}
						catch (IOException excp) {
						}
					}
				}
				
				TokencacheAccessor.deleteTokens();
			}

			// If this peer has become a standalone server, remove the
			// backup list.
			if (!firstTime && masters.length == 0 && 
					newArrayMembers.length <= 1  &&  
					(mastersChanged | slavesChanged) && 
					LocalArrayData.getArrayState() != 1) {
				try {
					String path = ".../_arrayadmin/backuplist/";
					ArrayAdminUtil.getContext(path).destroySubcontext("/");
				} catch (NamingException e) {}
			}

			LogEvent event = 
				ReplicationLogPolicy.POLICY.initialiseMastersEvent();
			if (event.test()) {
				event.log (
				    ReplicationLogPolicy.POLICY.initialiseMastersMessage(
				        getMasters()));
			}
			
			event = ReplicationLogPolicy.POLICY.initialiseSlavesEvent();
			if (event.test()) {
				event.log (
				    ReplicationLogPolicy.POLICY.initialiseSlavesMessage(
				         getSlaves()));
			}

			// --- if no masters, make enstore writeable and refresh the cache ---
			try {
				ssp.setWriteableENS (getMasters().length == 0);
				// The writeable flag changes which ENS the server policy hands out, so the initial
				// context is fetched again afterwards.
				initial = ssp.getInitialTFNContext ();
			} catch (ConfigException e) {}

			/*--- Setting up synchronisation ---*/

			String[] synchURLs = {
				".../_service/sco/tta/views/",
				".../_ens/",
				".../_service/sco/tta/config/",
				".../_service/sco/tta/t3lbconfig",
				".../_arrayadmin/backuplist" 
			};
			String[] synchPaths = {               
				"_service/sco/tta/synch/views",
				"_service/sco/tta/synch/diskens",
				"_service/sco/tta/synch/global-config",
				"_service/sco/tta/synch/t3lbconfig",
				"_service/sco/tta/synch/backuplist"
			};

			// The master and slave locks are always taken in this order. getSchedulers and
			// startQueuedSchedulers nest masterAtomSchedulers before slaveAtomSchedulers, so any
			// new nesting must keep master before slave.
			synchronized (masterAtomSynchronisers) {
				synchronized (slaveAtomSynchronisers) {
					// remove masters
					if (firstTime || mastersChanged) {
						removeDeltaQueues (oldMasters, synchIds, 
						                   masterAtomSynchronisers,
						                   masterAtomSchedulers,
						                   masterAtomSchedulersQueue,
						                   true);
					}
					
					// remove slaves
					if (firstTime || slavesChanged) {
						removeDeltaQueues (oldSlaves, synchIds,
						                   slaveAtomSynchronisers,
						                   slaveAtomSchedulers,
						                   slaveAtomSchedulersQueue,
						                   true);
					}
					
					// add masters
					if (firstTime || mastersChanged) {
						// Only the synchronisers appended from index n onward receive new
						// schedulers. The existing ones keep theirs.
						int n = masterAtomSynchronisers.size();
						addAtomicSynchronisers( 
						    masterAtomSynchronisers,
						    masters,
						    new String[] { myPeerName }, 
						    synchURLs, synchPaths, synchIds, myPeerName, env);
						// Create schedulers for synchronisers.
						int size = masterAtomSynchronisers.size();
						for (int i = n; i < size; i++) {
							AtomicSynchroniser synchroniser = 
							    (AtomicSynchroniser) masterAtomSynchronisers
							        .elementAt (i);
							String NSID = 
							    synchroniser.getSynchContext().getNameSpaceID();
							RunnableVector synchs = new RunnableVector();

							// The ENS synchroniser uses its own lock.
							if (!NSID.equals("diskens")) {
								synchs.addElement (
								    new ExclusiveRunnable(synchroniser, masterAtomLock));
							} else {
								synchs.addElement (
								    new ExclusiveRunnable(synchroniser, ensMasterAtomLock));
							}
							Scheduler scheduler = new Scheduler (
							    "Atomic Synchroniser from Masters for " + NSID,
							    controller.getMasterAtomicSchedule(),
							    synchs);
							LOG.createdSynch (NSID, myPeerName);

							// If we aren't doing synchronisations yet (we're just starting up)
							// put the new scheduler into the queue, rather than the real list
							// of schedulers. The scheduler lock keeps startQueuedSchedulers from
							// draining the queue between the test and the add.
							synchronized (masterAtomSchedulers) {
								if (queueSchedulers) {
									masterAtomSchedulersQueue.addElement (scheduler);
								} else {
									masterAtomSchedulers.addElement (scheduler);
									Thread thread =
									    new Thread (threadGroup, scheduler, scheduler.getName());
									thread.start();
								}
							}
						}
					}
					
					// add slaves
					if( firstTime || slavesChanged) {
						int n = slaveAtomSynchronisers.size();
						addAtomicSynchronisers( 
						    slaveAtomSynchronisers,
						    new String[] { myPeerName },
						    slaves, 
						    synchURLs, synchPaths, synchIds, myPeerName, env);

						// Group the new synchronisers by 'targethost'.
						HashMap synchMap = new HashMap(); 
						int size = slaveAtomSynchronisers.size();
						for (int i = n; i < size; i++) {
							AtomicSynchroniser synchroniser = 
							    (AtomicSynchroniser) slaveAtomSynchronisers.elementAt (i);
							String targethost = synchroniser.targethost;
							ArrayList synchs = (ArrayList) synchMap.get (targethost);
							if (synchs == null) {
								synchs = new ArrayList();
							}
							synchs.add (synchroniser);
							synchMap.put (targethost, synchs);
						}

						// Create schedulers for each targethost. 
						Set keys = synchMap.keySet();
						for (Iterator it = keys.iterator(); it.hasNext();) {
							String targethost = (String) it.next();
							
							ArrayList synchs = (ArrayList) synchMap.get (targethost);
							RunnableVector synchVector = new RunnableVector();

							// Each ENS synchroniser gets a separate Scheduler.
							Iterator it2 = synchs.iterator();
							while (it2.hasNext()) {
								AtomicSynchroniser acs = (AtomicSynchroniser) it2.next();
								if (acs.getSynchContext().getNameSpaceID().equals("diskens")) {
									RunnableVector ensRV = new RunnableVector();
									ensRV.addElement (
									    new ExclusiveRunnable(acs, ensSlaveAtomLock));
									addScheduler (
									    ensRV, targethost, "Atomic Synchroniser for ENS to Slaves for ");
								}
								else {
									synchVector.addElement (
									    new ExclusiveRunnable(acs, slaveAtomLock));
								}
							}
							
							addScheduler (
							    synchVector, targethost, "Atomic Synchroniser to Slaves for "); 
						}	
					}
				}
			}


			Schedule resourceSchedule = controller.getResourceSchedule();
			synchronized (resourceSynchronisers) {
				for (int i = 0; i < resourceSynchronisers.size(); i++) {
					ResourceSynchroniser current = 
					    (ResourceSynchroniser) resourceSynchronisers.elementAt(i);
					// lookup case insensitive in case one list has different case than
					// the other.
					String machine = current.getSourceHost().toLowerCase();
					// The loop walks backwards over the removed masters. Decrementing i after
					// removeElementAt makes the outer loop re-examine the element that moved into
					// slot i.
					for (int j = oldMasters.length - 1; j >= 0; j--) {
						if (oldMasters[j] != null && oldMasters[j].equals (machine)) {
							resourceSynchronisers.removeElementAt (i--);
							break;
						}
					}
				}
	
				for (int i = 0; i < masters.length; i++) {
					// Each master other than this server receives one "client" and one "server"
					// resource synchroniser.
					if (masters[i] != null && !masters[i].equals (myPeerName)) {
						resourceSynchronisers.addElement ( 
						    new ResourceSynchroniser (masters[i], myPeerName, "client", env)); 
						resourceSynchronisers.addElement ( 
						    new ResourceSynchroniser (masters[i], myPeerName, "server", env)); 
					}
				}
	
				// The scheduler thread is created only once. On later refreshes the same scheduler
				// and vector are kept, and only its schedule is refreshed.
				if (resourceThread == null) {
					resourceScheduler = 
					    new Scheduler ("Resource Synchroniser", resourceSchedule, resourceSynchronisers);
					resourceThread =
					    new Thread (threadGroup, resourceScheduler, resourceScheduler.getName());
					resourceThread.start();
				} else {
					resourceScheduler.setSchedule (resourceSchedule);
					resourceScheduler.interrupt();
				}
			}

			try {
				// Passcache & Prefs & TC & Resource synch
				Schedule scheduleP = controller.getPrefsSchedule();
				synchronized (prefsSynchronisers) {
					// For removed slaves only the delta queues are stopped, because this server
					// runs no synchronisers for slaves.
					removeDeltaQueues (
					    oldMasters, DELTA_RESOURCES, prefsSynchronisers, null, null, true);
					// Slaves don't have synchronisers, cannot be stopped.
					removeDeltaQueues (oldSlaves, DELTA_RESOURCES, null, null, null, false);
					for (int i = 0; i < masters.length; i++) {
						if (masters[i] == null) {
							continue;
						}
						String master = masters[i];
						if (!master.equals (myPeerName)) {
							PrefsSynchroniser prefsSynchroniser = 
							    new PrefsSynchroniser (master, myPeerName, env);
							prefsSynchronisers.addElement (prefsSynchroniser);
							// This is a one-element host list for addDeltaQueue; despite its name
							// it holds the master's host name.
							String[] namespace = new String[1];
							namespace[0] = master;
							addDeltaQueue (
							    namespace, "prefs", false, null, prefsSynchroniser, myPeerName);

							PasscacheSynchroniser passcacheSynchroniser =
							    new PasscacheSynchroniser (master, myPeerName, env);
							prefsSynchronisers.addElement (passcacheSynchroniser);
							addDeltaQueue (
							    namespace, "passcache", false, null, passcacheSynchroniser, myPeerName);
	
							TokencacheSynchroniser tokencacheSynchroniser =
							    new TokencacheSynchroniser (master, myPeerName, env);
							prefsSynchronisers.addElement (tokencacheSynchroniser);
							addDeltaQueue (
							    namespace, "tokencache", false, null, tokencacheSynchroniser, myPeerName);
			
							ResourcesSynchroniser resourceSynchroniser = 
							    new ResourcesSynchroniser (master, myPeerName, env);
							prefsSynchronisers.addElement (resourceSynchroniser);
							addDeltaQueue (
							    namespace, "resources", false, null, resourceSynchroniser, myPeerName);
						}
					}
			
					// Add delta queues to the slaves for the management
					// namespaces they synchronise from this server.
					addDeltaQueue (slaves, "prefs", false, null, null, myPeerName);
					addDeltaQueue (slaves, "passcache", false, null, null, myPeerName);
					addDeltaQueue (slaves, "tokencache", false, null, null, myPeerName);
					addDeltaQueue (slaves, "resources", false, null, null, myPeerName);
		
					// A prefs thread that is still alive is only rescheduled. A new one is started
					// only when there are synchronisers to run.
					if (prefsThread != null && prefsThread.isAlive()) {
						prefsScheduler.setSchedule (scheduleP);
						prefsScheduler.interrupt();
					} 
					else if (prefsSynchronisers.size() > 0) {
						// If there are any synchronisers (i.e. this host has masters) then
						// initialise the preferences update thread.
						prefsScheduler =
						    new Scheduler ( 
						        "Prefs & Passcache Synchroniser", scheduleP, prefsSynchronisers);
						prefsThread = new Thread ( 
						    threadGroup, prefsScheduler, prefsScheduler.getName());
						prefsThread.start();
					} else if (firstTime) {
						// No masters on first run: synchronise the slaves
						// from this server once, as pending work.
						final ArrayList syncs = new ArrayList();
					
						for (int i = 0; i < slaves.length; i++) {
							syncs.add (new Object[] {slaves[i], "prefs",
							    new PrefsSynchroniser (myPeerName, slaves[i], env)});

							syncs.add (new Object[] {slaves[i], "passcache",
							    new PasscacheSynchroniser (myPeerName, slaves[i], env)});

							syncs.add (new Object[] {slaves[i], "tokencache",
							    new TokencacheSynchroniser (myPeerName, slaves[i], env)});

							syncs.add (new Object[] {slaves[i], "resources",
							    new ResourcesSynchroniser (myPeerName, slaves[i], env)});
						}
						ssp.getPendingWork().addWork (
						    "Sync prefs-pc-tc-res now",
						    new Runnable() {
							public void run() {
								Object[] stuff;
								for (Iterator i = syncs.iterator(); i.hasNext();) {
									stuff = (Object[]) i.next();
									String remotehost = (String) stuff[0];
									String ns = (String) stuff[1];
									Synchroniser sync = (Synchroniser) stuff[2];
									
									// Skip peers that are not responding.
									try {
										// A peer counts as not responding only when it has a
										// monitor that is not online. A peer with no monitor at
										// all is still tried.
										if (peerNotResponding (remotehost)) {
											LOG.missedSyncWithUnavailPeer (ns, remotehost);
											continue;
										}
										sync.synchroniseNow();
									}
									catch (Exception ne) {
										LOG.failedToSynchronise (ns, remotehost, ne);
									}
								}
							}
						}, ssp.getPeerMonitorTime() * 2 * 1000);
					}
				}
			} catch (Exception ne) {
				LOG.failedToCreateSynchronisers (ne);
			}

			/* Start or stop the peer connection monitors asynchronously. */
			{
				IServerPolicy pr = ServerPolicy.getServerPolicy();
				final String workId = getClass().getName() + ".startOrStopPeerConnectionMonitors";
				final String localhost = myPeerName;
				final String[] oldMembers = (String[]) ArrayUtils.concat (oldMasters, oldSlaves);
				final String[] newMembers = (String[]) ArrayUtils.concat (masters, slaves);
				// Peer monitors are started and stopped as pending work, outside the scheduler
				// lock held here.
				pr.getPendingWork().addWork (
					workId, 
					new Runnable () {
						public void run() {
							startOrStopPeerConnectionMonitors (localhost, oldMembers, newMembers);
						}
					}, 1);
			}

			// This must be set only after all setup above, because the first-time branches depend
			// on it.
			firstTime = false;
			
			/* 
			 * This server has left its masters and is alone: remove the
			 * config host entries of other servers.
			 */
			if (mastersChanged && masters.length == 0 && newArrayMembers.length <= 1) {
				synchronized (ConfigContext.configNamespaceLock()) {
					String[] masterList = getMasters();
					if (masterList.length == 0) {
						masterList = new String[] { myPeerName };
					}
					String constraint = 
					    "(&(objectclass=scottaconfighost)" +
					    "(!({0}={1}))" +
					    "(!({2}={3})))";
					Object[] vars =
					    { PropertyFile.keyToAttributeID (DNSPEER_PROP), myPeerName,
					      PropertyFile.keyToAttributeID ("lorranix.config.host.master"), masterList[0] };
					InitialContext ic = new InitialContext (env);
					DirContext configContext =
					    (DirContext) ic.lookup (".../_service/sco/tta/config");
					configContext.addToEnvironment ("java.naming.useSilentOperations", "true");
					NamingEnumeration names =
					    configContext.search ("", constraint, vars, null);
					while (names.hasMore()) {
						configContext.unbind (((NameClassPair)names.next()).getName());
					}
				}
	    	}

			// Listeners are notified from a copy of the list, and an exception from one listener
			// does not stop the others.
			synchronized (listeners) {
				if (listeners.size() > 0) {
					ArrayChangeEvent ace =
						new ArrayChangeEvent (this, oldMasters, oldSlaves, masters, slaves);
					Vector copiedListeners = (Vector) listeners.clone();
					Enumeration en = copiedListeners.elements();
					while (en.hasMoreElements()) {
						try {
							IArrayChangeListener listener = (IArrayChangeListener) en.nextElement();
							listener.arrayChanged (ace);
						} catch (Exception e) {
							// ignore it.
						}
					}
				}
			}
		}
		finally {
			schedulerLock.unlock();
		}
			return true;
	}

	private void addScheduler (RunnableVector synchs, String targethost, String description) {
		Scheduler scheduler = new Scheduler (
				    description + targethost,
				    controller.getSlaveAtomicSchedule(),
				    synchs);
				    
		// As for the masters' schedulers, under the scheduler lock startQueuedSchedulers holds.
		synchronized (slaveAtomSchedulers) {
			if (queueSchedulers) { 
				slaveAtomSchedulersQueue.addElement (scheduler);
			} else {
				slaveAtomSchedulers.addElement (scheduler);
				Thread thread =
					new Thread (threadGroup, scheduler, scheduler.getName());
				thread.start();
			}
		}
	}

	private void startOrStopPeerConnectionMonitors (
	    String localhost, String[] oldMembers, String[] newMembers) {
		// First, let's stop any existing PeerConnectionMonitors
		// of the old members.
		if (oldMembers.length > 0) {
			LOG.stoppingAllPCMs();
		}
		for (int i = 0; i < oldMembers.length; i++) {
			String peername = oldMembers[i];
			if (peername == null) {
				continue;
			}
			if (peername.equals (localhost)) {
				continue;
			}
			IPeerConnectionMonitor pcm = getPeerConnectionMonitor (peername);
			if (pcm != null) {
				// short timeout unless remote peer is in the new array
				int timeout = 1;
				for (int j = 0; j < newMembers.length; j++) {
					if (peername.equals (newMembers[j])) {
						timeout = 60;
						break;
					}
				}
				removePeerConnectionMonitor (pcm, timeout);
			}
		}

		synchronized (peerConnectionMonitors) {
			try {
				// Updates arriving meanwhile are queued until the monitors
				// have been started.
				if (pendingPeerConnectionMonitorUpdates == null) {
					pendingPeerConnectionMonitorUpdates = new Vector();
				}
				// The monitors of the new members are created while the cache lock is held.
				if (newMembers.length > 0) {
					LOG.startingAllPCMs();
				}
				for (int i = 0; i < newMembers.length; i++) {
					getHostPCM (newMembers[i], true);
				}
			}
			finally {
				// Now process any pending updates to the
				// peerConnectionMonitors cache.
				Enumeration en = pendingPeerConnectionMonitorUpdates.elements();
				pendingPeerConnectionMonitorUpdates = null;
				while (en.hasMoreElements()) {
					updatePeerConnectionMonitor (
					    (IPeerConnectionMonitor) en.nextElement());
				}
			}
		}
	}

	/**
	* Returns a copy of the given array.
	*/
	private String[] copyArray (String src[]) {
		return src.clone();
	}

	/**
	* Nulls out the hosts that are in both the old and the new list.
	* Returns true if the lists differ.
	*/
	private boolean removeDuplicates (String oldHosts[], String newHosts[]) {
		// Lists of different lengths always count as changed. Lists of the same length count as
		// changed only if some old host has no match. For example, old {a,b} and new {b,c} gives
		// changed=true and leaves old as {a,null} and new as {null,c}. Old entries must not be
		// null.
		boolean changed = (oldHosts.length != newHosts.length);
		for (int i = 0; i < oldHosts.length; i++) {
			boolean found = false;
			for (int j = 0; j < newHosts.length; j++) {
				if (oldHosts[i].equals(newHosts[j])) {
					oldHosts[i] = newHosts[j] = null;
					found = true;
					break;
				}
			}
			if (!found) {
				changed = true;
			}
		}
		return changed;
	}

	private <T> T putA (
		Map<String,Map<String,T>> map, 
		String hostname, 
		String namespace, 
		T object) {
		Object result = null;
		synchronized (map) {
			Map namespaceMap = (Map) map.get (namespace);
			if (namespaceMap == null) {
				namespaceMap = new Hashtable();
				map.put (namespace, namespaceMap);
			}
			// Hashtable keys are case sensitive, so hostnames are
			// stored lower case.
			result = namespaceMap.put (hostname.toLowerCase(), object);
		}
		return (T) result;
	}

	private <T> T getA (
			Map<String,Map<String,T>> map,
			String hostname,
			String namespace) {
		Object result = null;
		synchronized (map) {
			Map namespaceMap = (Map) map.get (namespace);
			if (namespaceMap != null) {
				result = namespaceMap.get (hostname.toLowerCase());
			}
		}
		return (T) result;
	}

	private <T> T removeA (
			Map<String,Map<String,T>> map,
			String hostname,
			String namespace) {
		Object result = null;
		synchronized (map) {
			Map namespaceMap = (Map) map.get (namespace);
			if (namespaceMap != null) {
				result = namespaceMap.remove (hostname.toLowerCase());
			}
		}
		return (T) result;
	}

	private Name getDeltaService (String hostname, String namespace)
	    throws NamingException {
		return (new CompositeName (".../_dns")
		            .add (hostname)
		            .add ("_service")
		            .add ("sco")
		            .add ("tta")
		            .add ("delta")
		            .add (namespace));
	}

	public void startQueuedSchedulers() {
		synchronized (masterAtomSchedulers) {
			synchronized (slaveAtomSchedulers) {
				// This is cleared under both scheduler locks, so refreshArrayWork cannot add to a
				// queue that has already been drained.
				queueSchedulers = false;
				Enumeration en = masterAtomSchedulersQueue.elements();
				while (en.hasMoreElements()) {
					Scheduler scheduler = (Scheduler) en.nextElement();
					masterAtomSchedulers.addElement (scheduler);
					Thread thread = 
					    new Thread (threadGroup, scheduler, scheduler.getName());
					thread.start();
				}
				masterAtomSchedulersQueue.clear();
			
				en = slaveAtomSchedulersQueue.elements();
				while (en.hasMoreElements()) {
					Scheduler scheduler = (Scheduler) en.nextElement();
					slaveAtomSchedulers.addElement (scheduler);
					Thread thread =
					    new Thread (
					        threadGroup, 
					        scheduler,
					        scheduler.getName());
					thread.start();
				}
				slaveAtomSchedulersQueue.clear();
			}
		}
		return;
	}

	/**
	* @param synchroniserList Added synchronisers
	* @param masters Master hosts
	* @param slaves Slave hosts
	* @param synchURLs URLs of contexts to be synchronised
	* @param synchPaths Sync paths for referrals
	* @param namespaceIds Identifiers for namespaces
	* @param localhost local host name
	* @param env environment for context
	*/
	private void addAtomicSynchronisers(
	    Vector synchroniserList,
	    String masters[], String slaves[], 
	    String synchURLs[], String[] synchPaths,
	    String namespaceIds[], String localhost, Hashtable env)
	    throws NamingException {
		// We aren't synchronising any of these - so it doesn't matter.
		if (masters.length == 0) {
			// With no masters nothing is synchronised, so no synchronisers or delta queues are
			// created.
			return;
		}
		// For each slave in turn.
		for (int k = slaves.length - 1; k >= 0; k--) {
			if (slaves[k] == null) {
				continue;
			}
			String slave = slaves[k];
			// For each namespace in turn.
			for (int i = synchURLs.length - 1; i >= 0; i--) {
				AtomicSynchroniser synchroniser = null;
				Hashtable cEnv = env;

				// create a new synchroniser.
				if (namespaceIds[i].equals("diskens")) {
					synchroniser =
					    new ENSAtomicSynchroniser(
					        masters, slave, synchURLs[i], synchPaths[i], localhost, cEnv);
				} else {
					synchroniser =
					    new AtomicSynchroniser(
					        masters, slave, synchURLs[i], synchPaths[i], localhost, cEnv);
				}
				synchroniserList.addElement (synchroniser);	
	
				/*--- Add new delta service listener for the synchronised namespace
               for the slave and master hosts ---*/
				if (!slave.equalsIgnoreCase (localhost)) {
					// Add slave delta queue
					ThreadedDeltaQueue dq = new ThreadedDeltaQueue(
							threadGroup,
							getDeltaService (slave, namespaceIds[i]), 
							cEnv, slave, localhost, namespaceIds[i],
							true, sectionMapper, messagePruneFilter);
					putA (synchronisers, slave, namespaceIds[i], synchroniser);
					putA (deltaqueues, slave, namespaceIds[i], dq);
					dq.start();
				}
	
				for (int j = masters.length - 1; j >= 0; j--) {
					if (masters[j] == null 
					    || masters[j].equalsIgnoreCase (localhost)) {
						continue;
					}
					// Add master delta queue
					ThreadedDeltaQueue dq = new ThreadedDeltaQueue(
							threadGroup,
							getDeltaService (
							    masters[j], namespaceIds[i]),
							    env, masters[j], localhost,  
							    namespaceIds[i],
						        true, sectionMapper, messagePruneFilter);
					putA (
					    synchronisers, masters[j], namespaceIds[i], synchroniser);
					putA (deltaqueues, masters[j], namespaceIds[i], dq);
					dq.start();
				}
			}
		}
	}

	protected HashMap<String, String[]> getSynchMap() throws NamingException {
		HashMap<String, String[]> synchMap = new HashMap<String, String[]>();

		synchMap.put(
				"views",
				new String[] { ".../_service/sco/tta/views",
				"_service/sco/tta/synch/views" });
		synchMap.put(
				"diskens",
				new String[] { ".../_ens",
				"_service/sco/tta/synch/diskens" });
		synchMap.put(
				"global-config",
				new String[] { ".../_service/sco/tta/config",
				"_service/sco/tta/synch/global-config" });
		synchMap.put(
				"t3lbconfig",
				new String[] { ".../_service/sco/tta/t3lbconfig",
				"_service/sco/tta/synch/t3lbconfig" });

		return synchMap;
	}

	// Adds a synchroniser (if there is none yet) and a delta queue for the
	// given host and namespace. Namespaces not in getSynchMap() are ignored.
	public void addSynchResource (String hostname, String namespace)
	    throws NamingException {
		Synchroniser synchroniser = getSynchroniser (hostname, namespace);
		String myPeerName = getPeerName();
		if (synchroniser == null) {
			// A namespace missing from this map, such as backuplist, results in no synchroniser
			// and no delta queue.
			String[] synchRoots = getSynchMap().get(namespace);
			if (synchRoots == null) {
				return;  
			} 
			synchroniser = 
			    new AtomicSynchroniser (
			        new String[] { hostname },
			        myPeerName,
			        synchRoots[0], synchRoots[1],
			        myPeerName,
			        env);
			putA (synchronisers, hostname, namespace, synchroniser);
		}
		if (getDeltaQueue (hostname, namespace) == null) {
			addDeltaQueue (
			    new String[] { hostname }, namespace, false, env, synchroniser, myPeerName);
		}
	}

	private void addDeltaQueue (
	    String sInfo[], String namespaceId,
	    boolean sendOldSerials, Hashtable env, Synchroniser synchroniser, String localhost) 
	    throws NamingException {
		if (localhost == null) {
			localhost = getPeerName();
		}
		for (int i = sInfo.length - 1; i >= 0; i--) {
			String remotehost = sInfo[i];
			if (remotehost == null) {
				continue;
			}
			// If no environment is given, the one from the namespace's replicator is used, and it
			// is then kept for the remaining hosts in the loop.
			if (env == null) {
				Replicator replicator =
				    (Replicator) replicators.get(namespaceId);
				env = replicator.getEnvironment();
			}
			ThreadedDeltaQueue deltaQueue = new ThreadedDeltaQueue(
						   threadGroup,
						   getDeltaService (remotehost, namespaceId), 
						   env, remotehost,
						   localhost,
						   namespaceId,
						   sendOldSerials, 
						   sectionMapper,
						   messagePruneFilter);
			putA (deltaqueues, remotehost,	namespaceId, deltaQueue);
			if (synchroniser != null) {
				putA (synchronisers, remotehost, namespaceId, synchroniser);
			}
			deltaQueue.start();
		}
	}

	/**
	* Remove any delta queues used to synchronise namespaces with a list
	* of hosts.  Also stop any synchroniser associated with these delta
	* queues.
	*/
	private void removeDeltaQueues (
	    String sInfo[], String namespaceIds[],
	    Vector synchroniserList,
	    Vector schedulerList,
	    Vector schedulerQueue,
	    boolean removeSynchronisers) {
		for (int i = sInfo.length - 1; i >= 0; i--) {
			if (sInfo[i] == null) {
				continue;
			}
			String remotehost = sInfo[i];
			for (int j = namespaceIds.length - 1; j >= 0; j--) {
				DeltaQueue dq =
				    removeA (deltaqueues, remotehost, namespaceIds[j]);
				if (dq != null) {
					dq.stopQueue();
				}
				if (removeSynchronisers) {
					Synchroniser synchroniser =
					    removeA (synchronisers, remotehost, namespaceIds[j]);
					if (synchroniser != null) {	
						synchroniser.stop();
						// The scheduler is stopped through a schedule that never runs again and is
						// then interrupted so it notices. It is dropped from both the active list
						// and the queue, because it may be in either one.
						Enumeration e = getSchedulers (synchroniser);
						while (e.hasMoreElements()) {
							Scheduler scheduler = (Scheduler) e.nextElement();
							scheduler.setSchedule (STOP_SCHEDULE);
							scheduler.interrupt();
							if (schedulerList != null) {
								schedulerList.removeElement (scheduler);
							}
							if (schedulerQueue != null) {
								schedulerQueue.removeElement(scheduler);
							}
						}
						if (synchroniserList != null) {
							synchroniserList.removeElement (synchroniser);
						}
					}
				}
			}
		}
	}

	public boolean stopAllSynchronisers() {
		ReentrantReadWriteLock.ReadLock schedulerLock = Synchroniser.getLock();

		// Returns false without stopping anything if the synchroniser lock is busy. The caller
		// should retry.
		if (!schedulerLock.tryLock()) {
			// go away and come back later
			return false;
		}
		try {
			String masters[] = getMasters();
			String slaves[] = getSlaves();
			synchronized (masterAtomSynchronisers) {
				synchronized (slaveAtomSynchronisers) {
					removeDeltaQueues (
							masters, synchIds, masterAtomSynchronisers, masterAtomSchedulers, masterAtomSchedulersQueue, true);
					removeDeltaQueues (
							slaves, synchIds, slaveAtomSynchronisers, slaveAtomSchedulers, slaveAtomSchedulersQueue, true);
				}
			}
			synchronized (prefsSynchronisers) {
				removeDeltaQueues (
						masters, DELTA_RESOURCES, prefsSynchronisers, null, null, true);
				// Slaves don't have synchronisers.
				removeDeltaQueues (slaves, DELTA_RESOURCES, null, null, null, false);
			}
		} catch (NamingException e) {
		} finally {
			schedulerLock.unlock();
		}
		return true;
	}

	public void synchroniseAfterDisconnect() {
		ReentrantReadWriteLock.ReadLock schedulerLock = Synchroniser.getLock();
		if (!schedulerLock.tryLock()) {
			return;
		}
		try {
			synchronized (masterAtomSynchronisers) {
				synchronized (slaveAtomSynchronisers) {
					for (int i = 0; i < masterAtomSynchronisers.size(); i++) {
						Synchroniser current =
						    (Synchroniser) masterAtomSynchronisers.elementAt(i);
						current.synchroniseNow();
					}
					for (int i = 0; i < slaveAtomSynchronisers.size(); i++) {	
						Synchroniser current =
						    (Synchroniser) slaveAtomSynchronisers.elementAt(i);
						current.synchroniseNow();
					}
				}
			}
		} catch (NamingException e) {
		} finally {
			schedulerLock.unlock();
		}
		return;
	}

	// Refresh the delegate agent of every pooled ServerAuthAgent.
	void refreshAllAgents() {
		synchronized (agentPool) {
			Enumeration en = agentPool.elements();
			while (en.hasMoreElements()) {
				((ServerAuthAgent) en.nextElement()).refresh();
			}
		}
	}

	static int nextServerAuthAgentID = 0;
	// Pool of the ServerAuthAgents handed out for peer connections.
	final Vector agentPool = new Vector();

	class ServerAuthAgent extends DelegatingAuthAgent {
		private static final long serialVersionUID = -6191544776446845358L;
		
		IConnectionInformation 	info;
		String 				    id;
		String 				    hostname;

		public ServerAuthAgent (IConnectionInformation info)  {
			this.info = info;
			// IDs come from a static counter and are guarded by the class monitor, because agents
			// are created on many connection threads.
			synchronized (ServerAuthAgent.class) {
				id = String.valueOf (nextServerAuthAgentID++);
			}
			agentPool.addElement (this);
			refresh();
		}

		public String getHostname() {
			return hostname;
		}

		public String toString()  {
			return "ServerAuthAgent #" + id + 
			     " (" + info.getRemoteAddress() + ")->" + getDelegateAgent();
		}


		// Re-evaluates the delegate agent for the remote address.
		public synchronized final void refresh() {
			// A changed delegate causes the previous delegate to be logged out before it is
			// replaced. Each refresh re-evaluates the agent from the current array membership.
			IAuthAgent originalAgent = getDelegateAgent();
			IAuthAgent newAgent = AnonymousAuthAgent.ANONYMOUS_AGENT;
			if (info.getWholeConnectionIsPrivileged()) {
				newAgent = getConnectionAgent (info.getRemoteAddress());
				if (newAgent != null && 
					(newAgent instanceof TrustedServerAuthAgent)) {
					hostname = ((TrustedServerAuthAgent) newAgent).getHostname();
				}
			}

			if (originalAgent == null) {
				setDelegateAgent (newAgent);
				return;
			}
			if (originalAgent.equals (newAgent)) {
				return;
			}
			originalAgent.logout ();
			setDelegateAgent (newAgent);
		}

		public void logout () {
			try {
				super.logout();
			}
			finally {
				// The agent removes itself from the pool by identity, so that the pool never
				// refreshes it again.
				synchronized (agentPool) {
					for (int i = agentPool.size() - 1; i >= 0; i--) {
						if (agentPool.elementAt(i) == this) {
							agentPool.removeElementAt (i);
							break;
						}
					}
				}
			}
			return;
		}
	}

	// Wrapper that runs a runnable while holding a given lock, so that
	// ENS traffic can be separated from all other synchronisation traffic.
	static class ExclusiveRunnable implements Runnable {
		private Runnable runnable;
		private final Object lock;
		
		public ExclusiveRunnable (Runnable runnable) {
			this.runnable = runnable;
			// With no lock given, the wrapper locks on itself, which only serialises runs of this
			// one wrapper.
			this.lock = this;
		}

		public ExclusiveRunnable (Runnable runnable, Object lock) {
			this.runnable = runnable;
			this.lock = lock;
		}

		public void run() {
			synchronized (lock) {
				runnable.run();
			}
		}

		public Runnable getRunnable() {
			return runnable;
		}
	}

	EvalFilter messagePruneFilter;
	
	private Vector pendingPeerConnectionMonitorUpdates;

	// Schedule that never runs again.
	Schedule STOP_SCHEDULE =
	    new Schedule() {
			public void reset() {}
			public long nextRun (Runnable runnable, long currentTime) {
				// Returning -1 means there is no next run, so the scheduler stops.
				return -1;
			}
		};

	// Flushes the views replica context.
	class Housekeeper implements Runnable {
		public void run() {
			try {
				((ReplicaContext)((DirContext)initial.lookup("")).lookup(".../_service/sco/tta/views/"))
				.flush();
			} catch (Exception e) {
			}
			return;
		}
	}

	public static void writeDiagnostic (Writer diagnostic) {
		PrintWriter out = new PrintWriter (diagnostic);
		if (manager == null) {
			out.println("<h3>[No ReplicationManager]</h3>");
		}
		else {
			manager.writeDiagnosticImpl (out);
		}
		out.flush();
	}
	
	// Writes the replication status, peer connection monitors and
	// peer connections as HTML.
	void writeDiagnosticImpl (PrintWriter out) {
		out.println("<h3>Replication Status</h3>");
		if (synchronisers.isEmpty()) {
			out.println("<p>No synchronisers</p>");
		}
		else {
			out.println("<ul>");
			Iterator namespaces = synchronisers.keySet().iterator();
			while (namespaces.hasNext()) {
				String namespace = (String) namespaces.next();
				out.print("<li>");
				out.println(namespace);
				out.println("<ul>");
				Map namespaceMap = synchronisers.get(namespace);
				Iterator itm = namespaceMap.entrySet().iterator();
				while (itm.hasNext())  {
					Map.Entry mapping = (Map.Entry) itm.next();
					String host = (String) mapping.getKey();
					Synchroniser synchroniser = (Synchroniser) mapping.getValue();
					DeltaQueue deltaQueue = getDeltaQueue (host, namespace);
					out.print("<li>");
					out.println(host);
					out.print("<ul>");
					out.print("<li>Last synchronised: ");
					long lastRun = synchroniser.getLastSynchronisationTime();
					if (lastRun < 0) {
						out.println("never");
					}
					else {
						out.println(new Date(lastRun));
					}
					
					out.print("<li>Last ran: ");
					lastRun = synchroniser.getLastRunTime();
					if (lastRun < 0) {
						out.println("never");
					} else {
						out.println(new Date(lastRun));
					}
					
					out.print("<li>Next run: ");
					Enumeration schedulerEnum = getSchedulers (synchroniser);
					// A synchroniser added by addSynchResource, or still queued, has no scheduler,
					// and one may have no delta queue for the host.
					long nextRun = schedulerEnum.hasMoreElements()
					    ? ((Scheduler) schedulerEnum.nextElement()).getNextRun() : -1;
					if (nextRun == -1) {
						out.println("unknown");
					}
					else {
						out.println(nextRun);
					}
					out.print("<li>Delta queue size: ");
					out.println(deltaQueue == null ? "none" : String.valueOf(deltaQueue.size()));
					
					if (deltaQueue instanceof ThreadedDeltaQueue) {
						ThreadedDeltaQueue tdq = (ThreadedDeltaQueue) deltaQueue;
						if (tdq.sendOldSerials) {
							out.print("<li>Expected serials: <ul>");
							Enumeration i = tdq.oldSerials.keys ();
							while (i.hasMoreElements ()) {
								String key = (String) i.nextElement();
								out.print (key);
								out.print('=');
								out.println (tdq.oldSerials.get (key));
							}
							out.println("</ul>");
						}
					}
					out.print("</ul>");
				}		
				out.print("</ul>");
			}
			out.print("</ul>");
		}

		try {
			IServerPolicy policy = ServerPolicy.getServerPolicy();
			if (policy.getWriteableENS ()) {
				out.println ("<br>Writeable ENS = true" + "<br>");
			}
			else {
				out.println ("<br>Writeable ENS = false" + "<br>");
			}
		} catch (ConfigException ce) {
			out.println ("Got a ConfigException when trying to get " + 
					"ENS writeable status");
		}

		out.println("<h3>Peer Connection Monitors</h3>");
		synchronized (peerConnectionMonitors) {
			Enumeration en = peerConnectionMonitors.elements();
			while (en.hasMoreElements()) {
				out.print("<li>");
				out.println(en.nextElement());
				out.print("</li>");
			}
		}
		out.println("</ul>");

		out.println("<h3>Peer connections</h3>");
		out.println("<ul>");
		synchronized (agentPool)
		{
			Enumeration en = agentPool.elements();
			while (en.hasMoreElements())
			{
				out.print("<li>");
				out.println(en.nextElement());
			}
		}
		out.println("</ul>");

		// The authority's diagnostic output is included only when it is an ArrayAuthority.
		if (authority instanceof ArrayAuthority) {
			ArrayAuthority aa = (ArrayAuthority) authority;
			aa.writeDiagnosticImpl (out);
		}
	}
}

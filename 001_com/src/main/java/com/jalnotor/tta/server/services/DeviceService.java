/*
 * Keeps a per-user cache of device-accessible data from directory session entries and uses it to
 * rewrite the device mappings of users' running application sessions. start fills two tables:
 * local connected webtop sessions in localUserTable, global view entries in globalUserTable. It
 * registers listeners on both contexts that keep the tables current. When a user's effective data
 * (local first, then global) changes, dataChanged queues a task on a background pending-work
 * thread. That task reapplies the mapping to each of the user's WinX sessions. Both tables are
 * read and written only under their own fair read/write lock, and no code path holds both locks at
 * once.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.cid.event.GuardedEventListener;
import com.jalnotor.cid.event.PendingWork;
import com.jalnotor.cid.event.SimplePendingWork;
import com.jalnotor.jndi.util.event.SimpleNamespaceAndObjectChangeListener;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.common.SwitchableComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.devices.DeviceManager;
import com.jalnotor.tta.server.sessions.ApplicationSessionObject;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;
import com.jalnotor.tta.server.sessions.IEmulatorSessionModel;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;

public class DeviceService extends BaseService implements SwitchableComponent
{
	private static final long serialVersionUID = -7206792816520479726L;
	
	/**
	 * Sized so a HashMap at the default 0.75 load factor can hold the maximum session count
	 * without rehashing; for example, 30 sessions gives 4*30/3+1 = 41, and 41*0.75 is 30.75.
	 */
	private static int INITIAL_SIZE;
	
	static
	{
		if (BasicServerPolicy.getBasicServerPolicy().isServer())
		{
			int maxSessions = ServerPolicy.getServerPolicy().getMaxWebtopSessions();
			// Ten or fewer sessions, and non-server processes, fall back to 16, the default
			// HashMap capacity.
			if (maxSessions > 10)
				INITIAL_SIZE = 4 * maxSessions / 3 + 1;
			else
				INITIAL_SIZE = 16;
		}
		else
		{
			INITIAL_SIZE = 16;
		}
	}
	
    boolean enabled = true;

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
 

	/**
	 * Owner name to accessible-data attribute for this server's connected webtop sessions. A
	 * session without that attribute is stored as an empty attribute, not null.
	 */
	private final HashMap<String, Attribute> localUserTable = new HashMap<String, Attribute>(INITIAL_SIZE);
	/**
	 * Both locks are fair, so queued writers from event threads are not starved by readers calling
	 * getData.
	 */
	private final ReentrantReadWriteLock localUserLock = new ReentrantReadWriteLock(true);
	/**
	 * Owner name to accessible-data attribute taken from the global views context; it is consulted
	 * only when localUserTable has no entry.
	 */
	private final HashMap<String, Attribute> globalUserTable = new HashMap<String, Attribute>(INITIAL_SIZE);
	private final ReentrantReadWriteLock globalUserLock = new ReentrantReadWriteLock(true);
	/**
	 * Created in start; dataChanged fails with a NullPointerException if it runs before start.
	 */
	transient PendingWork pendingMappingUpdates;
	/**
	 * Passed to addWork as the window for each queued per-user mapping update; the default is
	 * 8000.
	 */
	long mappingUpdateWindow = 8000;
	
	transient private DeviceManager deviceManager;
	transient EventDirContext sessionCtx;
	/**
	 * Subtree scope, no count or time limit (0 means unlimited in JNDI), all attributes returned,
	 * no bound objects and no link dereferencing.
	 */
	SearchControls viewsSearchCons = new SearchControls(
			SearchControls.SUBTREE_SCOPE, 
			0, 
			0,
			null,
			false,
			false);

	public long getMappingUpdateWindow()
	{
		return mappingUpdateWindow;
	}

	public void setMappingUpdateWindow(long mappingUpdateWindow)
	{
		this.mappingUpdateWindow = mappingUpdateWindow;
	}
	
	/**
	 * JNDI substitutes {0} and {1} from the argument array, so the filter matches
	 * objectClass=scottawebtopsession.
	 */
	private static final String viewsSearchFilter = "({0}={1})";
	private static final String[] viewsSearchFilterArgs = {
		"objectClass",
		"scottawebtopsession"
	};
	
	private static final String wsFilter = "({0}={1})";
	private static final String[] wsFilterArgs = {
		"objectClass",
		"scottawebtopsession"
	};
	
	// Application sessions of the X or Windows application class
	private String asFilter = "(&({0}={1})(|({2}={3})({2}={4})))";
	/**
	 * Shared by every use of asFilter, so a filter passed to setAppSessionSearchFilter may only
	 * refer to {0} through {4}.
	 */
	private static final String[] asFilterArgs = {
		"objectClass",
		"scottaapplicationsession",
		"scottasessionappclass",
		"scottaxapplication",
		"scottawindowsapplication"
	};
	
	public String getAppSessionSearchFilter()
	{
		return asFilter;
	}

	/**
	 * Read only in start, when the listener is registered and the initial search runs, so a change
	 * made after start has no effect until the next start.
	 */
	public void setAppSessionSearchFilter(String filter)
	{
		asFilter = filter;
	}

    private transient DirContext initialTFNContext;
    private transient IServerPolicy serverPolicy;
    
	/**
	 * The order matters: the device manager and the pending-work thread must exist before any
	 * listener can call dataChanged. The global table is filled before the local search, and both
	 * are filled before app sessions are mapped, so getData can answer for each owner.
	 */
	@Override
	public void start(IServerPolicy serverPolicy, DirContext initTFNCtx) throws ServiceException
	{
		try
		{
			this.serverPolicy = serverPolicy;
            initialTFNContext = initTFNCtx;
			deviceManager = new DeviceManager(this.serverPolicy);
			pendingMappingUpdates = new SimplePendingWork();
			// SimplePendingWork is cast to Runnable and runs on its own thread, which drains the
			// work queued by dataChanged.
			Thread work = new Thread((Runnable) pendingMappingUpdates, "Pending Mapping Updates");
			work.start();
			
			Name sessionSvcRoot = this.serverPolicy.getTFNLocalServiceRoot("session");
			sessionCtx = (EventDirContext) initialTFNContext.lookup(sessionSvcRoot);
			
			Name globalViewsSvcRoot = this.serverPolicy.getTFNGlobalServiceRoot("views");
			EventDirContext viewsCtx = (EventDirContext) initialTFNContext.lookup(globalViewsSvcRoot);
			
			LocalWebtopSessionMonitor webtopMonitor = new LocalWebtopSessionMonitor();
			// The listeners are registered before the initial searches below, so changes made
			// while those searches run still reach the monitors.
			sessionCtx.addNamingListener("", wsFilter, wsFilterArgs, null, webtopMonitor);
			
			LocalAppSessionMonitor appMonitor = new LocalAppSessionMonitor();
			sessionCtx.addNamingListener("", asFilter, asFilterArgs,  null, appMonitor);
			
			ViewsMonitor viewsMonitor = new ViewsMonitor();
			// Registers the views listener and then rebuilds globalUserTable from a full search.
			registerAndSearchViews(viewsCtx, viewsMonitor);
			
			searchForLocalWebtopSessions();
			searchForLocalAppSessions();
		}
		catch (NamingException ne)
		{
			// Only the message is kept; the NamingException itself is not attached to the
			// ServiceException.
			throw new ServiceException(ne.getMessage());
		}
	}
	
	@Override
	public void shutdownNicely() throws ServiceException
	{
		try
		{
			// An IllegalStateException from close is swallowed so shutdown does not fail on it.
			if (pendingMappingUpdates != null)
				pendingMappingUpdates.close();
		}
		catch (IllegalStateException e)
		{
		}
	}

    /**
     * Returns the local entry when one exists, otherwise the global entry or null. A local entry
     * therefore hides any global one for the same user.
     */
    public Attribute getData(String user)
    {
        ReadLock readLock = localUserLock.readLock();

        readLock.lock();
        try
        {
            Attribute result = localUserTable.get(user);

            if(result != null)
                return result;
        }
        finally
        {
            readLock.unlock();
        }

        // The local read lock is already released here, so the two locks are never held together.
        readLock = globalUserLock.readLock();

        readLock.lock();
        try
        {
            return globalUserTable.get(user);
        }
        finally
        {
            readLock.unlock();
        }
    }

	/**
	 * Compares a user's effective data before and after a table change and, only on a real change,
	 * queues a task that reapplies device mappings. null and an empty attribute count as the same
	 * value, so null to empty, empty to null and equal values all return without queueing.
	 */
	private void dataChanged(final String user, final Attribute oldData, final Attribute newData) throws NamingException
	{
		if((oldData == null) && (newData == null))
			return;

		if((oldData == null) && (newData != null) && (newData.size() == 0))
			return;

		if((oldData != null) && (oldData.size() == 0) && (newData == null))
			return;

		if((oldData != null) && (newData != null) && (oldData.equals(newData)))
			return;

		// Runs later on the pending-work thread, so it reads the user's sessions and device data
		// as they are at that time, not as they were when the change happened.
		Runnable updateTask = new Runnable()
		{
			@Override
			public void run()
			{
                // Get a list of all user's currently running WinX sessions
                IEmulatorSessionModel workingSessionModel = EmulatorSessionModel.getInstance();
                Enumeration sessions = workingSessionModel.listUserWinXSessions(user);
                ArrayList winxList = new ArrayList();
                while(sessions.hasMoreElements())
                    winxList.add((ApplicationSessionObject)sessions.nextElement());

                // Cancel update if user has no running WinX instances
                if (winxList.isEmpty())
                    return;

                // Get the user's new device data
                Attributes deviceData;
                try
                {
			        // Fetched once and passed to each session; if it is null, applyDeviceMapping
			        // fetches it again and returns when it is still null.
			        deviceData = getWebtopSessionDeviceData(user);

                    // For each winx instance
                    Iterator iterator = winxList.iterator();
                    while(iterator.hasNext())
                    {
                        ApplicationSessionObject winxObj = (ApplicationSessionObject)iterator.next();
                        String winxAlias = winxObj.getSessionID();
                        String winxName = winxObj.getLorranixUser();

                        // Read the instance's current attributes
                        Attribute oldDevMapping    = winxObj.getDeviceMappingAtt();
                        Attribute oldDevPerms      = winxObj.getDevicePermsAtt();
                        Attribute oldPrintingConfig = winxObj.getPrintingConfigAtt();

                        // For each instance that is being connected to, invoke pcc-aware applyDeviceMapping method
                        try
                        {                           
                            // A null userData makes applyDeviceMapping read the cache through
                            // getData. A NamingException for one session is ignored so the
                            // remaining sessions are still processed.
                            applyDeviceMapping(winxAlias, winxName, oldDevMapping, oldDevPerms, oldPrintingConfig, null, deviceData);
                        }
                        catch(javax.naming.NamingException ne)
                        {
                        }
                    }
                }
                catch(Exception e)
                {
                    DeviceServiceLogPolicy.POLICY.sessionSearchError(user, e);
                }
			}
		};

		// Keyed by user name, with mappingUpdateWindow passed as the window.
		pendingMappingUpdates.addWork(user, updateTask, mappingUpdateWindow);
	}
	/**
	 * Finds the user's connected webtop session in the global views and reads the full entry from
	 * whichever server the view names as its authoritative source. Returns null if no view names a
	 * source or the session search finds nothing.
	 */
	private Attributes getWebtopSessionDeviceData(String user) throws NamingException
	{
        String filter = "(&({0}={1})({2}={3})({4}={5}))";
		String[] filterArgs =    {
				"objectClass",
				"scottawebtopsession",
                "scottasessionowner",
                user,
                "scottawebtopstate",
                "connected"
			};
			
		Name globalViewsSvcRoot = serverPolicy.getTFNGlobalServiceRoot("views");
		DirContext ctx = (DirContext) initialTFNContext.lookup(globalViewsSvcRoot);
		// The filter matches objectClass=scottawebtopsession, scottasessionowner=user and
		// scottawebtopstate=connected.
		NamingEnumeration nenum = ctx.search("", filter, filterArgs, viewsSearchCons);
		String server = null;
		
		while (nenum.hasMore())
		{
			SearchResult sr = (SearchResult) nenum.next();
			Attribute att = sr.getAttributes().get("scottaauthoritativesource");
			
			if (att != null)
			{
				server = att.get().toString();
				break; // use the first entry that names a source
			}
		}
		
		if (server == null)
			return null;
		
		NamingEnumeration results;
		
		// When the source is this server, the local session context is searched directly instead
		// of going through a DNS-based name.
		if ( server.equals(serverPolicy.getPeerDNSName()))
		{
			results = sessionCtx.search("", filter, filterArgs, null);
		}
		else
		{
			// For a source named, for example, host1, the lookup name becomes
			// .../_dns/host1/_service/sco/tta/session.
			StringBuilder name = new StringBuilder(".../_dns/");
			name.append(server);
            name.append("/_service/sco/tta/session");
            
            
            DirContext ctx2 = (DirContext) initialTFNContext.lookup(name.toString());
			results = ctx2.search("", filter, filterArgs, null);
		}
		
		// Only the first match is returned, even if the user has several connected sessions on
		// that server.
		if (results.hasMore())
		{
			SearchResult sr = (SearchResult) results.next();
			return sr.getAttributes();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Registers the listener before clearing and reloading the table. The whole reload runs under
	 * the write lock, so getData never sees a half-filled table.
	 */
	private void registerAndSearchViews(EventDirContext ctx, ViewsMonitor viewsMonitor) throws NamingException
	{
		ctx.addNamingListener("",
			viewsSearchFilter,
			viewsSearchFilterArgs,
			viewsSearchCons,
			viewsMonitor);
		
		WriteLock writeLock = globalUserLock.writeLock();
		writeLock.lock();
		try
		{
			globalUserTable.clear();
			NamingEnumeration results = ctx.search("",
				viewsSearchFilter,
				viewsSearchFilterArgs,
				viewsSearchCons);
			
			while (results.hasMore())
			{
				SearchResult sr = (SearchResult) results.next();
				Attributes atts = sr.getAttributes();
				String id = (String) atts.get("scottasessionowner").get();
				Attribute data = atts.get("scottadeviceaccessibledata");
				// An empty attribute stands for a view with no accessible data, so the owner still
				// has a table entry.
				if (data == null)
					data = new BasicAttribute("scottadeviceaccessibledata");
				globalUserTable.put(id, data);
			}
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	/**
	 * Rebuilds localUserTable from every connected local webtop session. On the way it writes back
	 * the accessible data computed from the raw data and permissions whenever the stored value
	 * differs.
	 */
	private void searchForLocalWebtopSessions() throws NamingException
	{
		NamingEnumeration results = sessionCtx.search("",
			wsFilter,
			wsFilterArgs,
			null);
		
		// Built without the lock, so the write lock is held only while the table is replaced.
		HashMap<String, SearchResult> workingTable = new HashMap<String, SearchResult>(INITIAL_SIZE);
		// Keep only connected sessions, one per owner
		while (results.hasMore())
		{
			SearchResult sr = (SearchResult) results.next();
			Attributes atts = sr.getAttributes();
			
			Attribute att = atts.get("scottawebtopstate");
            if ((att == null)||(!att.contains("connected") ))
            {
                // either doesn't have state or not connected
            	continue;
            }
			
			String id = (String) atts.get("scottasessionowner").get();
			SearchResult tempSearchResult = workingTable.get(id);
			
			if (tempSearchResult == null)
			{
				workingTable.put(id, sr);
			}
			else
			{
				Object storedSessionLogin = tempSearchResult.getAttributes().get("scottasessionlogintime").get();
				Object newSessionLogin = atts.get("scottasessionlogintime").get();
				
				// Duplicate session: keep the one with the latest login time
				if (Long.parseLong(String.valueOf(storedSessionLogin)) < Long.parseLong(String.valueOf(newSessionLogin)))
					workingTable.put(id, sr);
			}
		}
		
		// The clear and refill run under one write-lock hold, so readers see either the old table
		// or the new one.
		WriteLock writeLock = localUserLock.writeLock();
		writeLock.lock();
		try
		{
			localUserTable.clear();
			for (Map.Entry<String, SearchResult> entry : workingTable.entrySet())
			{
				Attributes atts = entry.getValue().getAttributes();
				Attribute rawData = atts.get("scottadevicerawdata");
				Attribute perms = atts.get("scottadeviceperms");
				Attribute afterMapping = atts.get("scottadeviceaccessibledata");
				if (afterMapping == null)
					afterMapping = new BasicAttribute("scottadeviceaccessibledata");

				// Uses the two-argument constraint form (raw data and permissions only), unlike
				// the event handler, which also passes the printing configuration.
				Attribute mapped = deviceManager.applyDataConstraints(rawData, perms);

				// A null result keeps the stored value. An equal result needs no directory write.
				if ((mapped != null) && (!mapped.equals(afterMapping)))
				{
					ModificationItem[] mods = {
						new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mapped)
					};

					try
					{
						// If the write fails, afterMapping keeps the stored value, so the cache
						// matches the directory rather than the computed value.
						sessionCtx.modifyAttributes((entry.getValue()).getName(), mods);
						afterMapping = mapped;
					}
					catch (NamingException ne)
					{
					}
				}

				localUserTable.put(entry.getKey(), afterMapping);
			}
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	/**
	 * Applies device mappings to every existing X or Windows application session found at startup.
	 */
	private void searchForLocalAppSessions() throws NamingException
	{
		NamingEnumeration results = sessionCtx.search("",
			asFilter,
			asFilterArgs,
			null);
		
		while (results.hasMore())
		{
			SearchResult sr = (SearchResult) results.next();
			applyDeviceMapping(sr);
		}
	}
	
	/**
	 * Passes a null userData, so the mapping uses the owner's cached data from getData.
	 */
	void applyDeviceMapping(SearchResult sr) throws NamingException
	{
		Attributes atts = sr.getAttributes();
		applyDeviceMapping(sr.getName(), atts, (Attribute) null);
	}
	
	/**
	 * Reads owner, current mapping, permissions and printing configuration from the entry. A null
	 * webtopDevData makes the next overload fetch the owner's webtop session data itself.
	 */
	void applyDeviceMapping(String name, Attributes atts, Attribute userData) throws NamingException
	{
		String id = (String) atts.get("scottasessionowner").get();
		Attribute currentMapping = atts.get("scottadevicemapping");
		Attribute perms = atts.get("scottadeviceperms");
        Attribute pccAtt = atts.get("scottaprintingconfig");
		
		applyDeviceMapping(name, id, currentMapping, perms, pccAtt, userData, (Attributes) null);
	}
	
	/**
	 * Computes a session's device mapping and writes it, with the device preferences, to the
	 * session entry only when it differs from currentMapping. It returns without writing when the
	 * user has no cached data or no connected webtop session can be found.
	 */
	protected void applyDeviceMapping(String name, 
									  String user, 
									  Attribute currentMapping, 
									  Attribute perms, 
                                      Attribute pccAtt, 
									  Attribute userData,
									  Attributes webtopDevData) throws NamingException
	{
		Attribute newMapping = null;
		Attribute newDevicePreferecnes = null;
		
		// An absent mapping is compared as an empty attribute, so any non-empty result triggers a
		// write.
		if (currentMapping == null)
		{
			currentMapping = new BasicAttribute("scottadevicemapping");
		}
		
		if (userData == null)
		{
			userData = getData(user);
			
			if (userData == null)
				return;
		}
		
		if (webtopDevData == null)
		{
			webtopDevData = getWebtopSessionDeviceData(user);
		}
		
		if (webtopDevData == null)
		{
			return;
		}
		
		Attribute rawData = webtopDevData.get("scottadevicerawdata");
		// Permissions count as missing when the attribute is null, has no values, or has a null or
		// empty first value; the webtop session's permissions are then used. The printing
		// configuration below follows the same rule.
		if (perms == null || (perms.size() < 1) || (perms.get() == null || perms.get().toString().length() < 1))
			perms = webtopDevData.get("scottadeviceperms");
        
        if (pccAtt == null || (pccAtt.size() < 1) || (pccAtt.get() == null || pccAtt.get().toString().length() < 1))
            pccAtt = webtopDevData.get("scottaprintingconfig");
		
        
        // With neither permissions nor a printing configuration, the mapping is built straight
        // from userData. Otherwise it is built from the webtop's raw data after constraints.
        if (perms == null && (pccAtt == null || pccAtt.get() == null || pccAtt.get().toString().length() <= 0))
        {
			newMapping = deviceManager.makeDeviceMapping(userData);
        }
        else
		{			
			Attribute constrainedData = deviceManager.applyDataConstraints("scottadevicemapping", rawData, perms, pccAtt);
			newMapping = constrainedData;
			
			try
			{
				// If makeDeviceMapping throws, newMapping stays as the constrained data.
				newMapping = deviceManager.makeDeviceMapping(constrainedData);
			}
			catch (NamingException ne)
			{
			}
		}
		
		if (!newMapping.equals(currentMapping))
		{
			try
			{
				DirContext ctx;
                // serverPolicy is set only by start, so a call made before start takes the policy
                // from the ServerPolicy singleton.
                if(serverPolicy == null)
                {
                    serverPolicy = ServerPolicy.getServerPolicy();
                }
                
                ctx = serverPolicy.getInitialTFNContext();
				
				// newDevicePreferecnes is still null here, so the preferences are always fetched
				// for this write.
				if (newDevicePreferecnes == null)
					newDevicePreferecnes = deviceManager.getDevicePreferences(ctx, user, userData);
				
				ModificationItem[] mods = {
						new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newMapping),
						new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newDevicePreferecnes)
					};
				
				// Both attributes are replaced in one modifyAttributes call. A ConfigException or
				// NamingException leaves the entry unchanged, and the caller is not told.
				sessionCtx.modifyAttributes(name, mods);
			}
			catch (ConfigException ce)
			{
			}
			catch (NamingException ne)
			{
			}
		}
	}
	
	/**
	 * Keeps localUserTable in step with changes to local webtop sessions and reports
	 * effective-data changes to dataChanged. It and ViewsMonitor give the enclosing service as
	 * their monitor object, while LocalAppSessionMonitor does not implement GuardedEventListener.
	 */
	class LocalWebtopSessionMonitor extends SimpleNamespaceAndObjectChangeListener implements GuardedEventListener
	{
		public Object getMonitor() 
		{
			return DeviceService.this;
		}
		
		/**
		 * Only sessions in the connected state are handled. A session leaving that state does not
		 * remove its owner's cache entry here.
		 */
		@Override
		public void unhandledNamingEvent(NamingEvent namingEvent)
		{
			try
			{
				SearchResult oldSr = (SearchResult) namingEvent.getOldBinding();
				SearchResult sr = (SearchResult) namingEvent.getNewBinding();
				Attributes atts = sr.getAttributes();
				String id = (String) atts.get("scottasessionowner").get();
				Attribute rawData = atts.get("scottadevicerawdata");
				Attribute perms = atts.get("scottadeviceperms");
                Attribute state = atts.get("scottawebtopstate");
				Attribute printingConfig = atts.get("scottaprintingconfig");
				Attribute afterMapping = atts.get("scottadeviceaccessibledata");

		
				if((state == null) || !state.contains("connected"))
                {
                    return;
                }
				
				/*
				 * Here we will check to see if rawData or perms have changed.  If they have not, we will
				 * do nothing.  We are basically checking whether the mapping has changed.
				 */
				ReadLock readLock = localUserLock.readLock();
				readLock.lock();
				try
				{
					// The change is ignored only if raw data, permissions, printing configuration
					// and the cached accessible data are all unchanged; a first-seen owner is
					// always processed.
					if (oldSr != null && localUserTable.containsKey(id))
					{
						Attributes oldAtts = oldSr.getAttributes();
						Attribute oldRawData = oldAtts.get("scottadevicerawdata");
						Attribute oldPerms = oldAtts.get("scottadeviceperms");
						Attribute oldPrintingConfig = oldAtts.get("scottaprintingconfig");
						Attribute cachedData = localUserTable.get(id);
						
						if (
								isAttributeEqual(oldRawData, rawData) &&
								isAttributeEqual(oldPerms, perms) &&
								isAttributeEqual(oldPrintingConfig, printingConfig) &&
								isAttributeEqual(cachedData, afterMapping))
								
						return;
					}
				}
				finally
				{
					readLock.unlock();
				}
				
				if ((afterMapping == null))
					afterMapping = new BasicAttribute("scottadeviceaccessibledata");

				// This three-argument form includes the printing configuration in the constraints.
				Attribute mapped = deviceManager.applyDataConstraints(rawData, perms, printingConfig);
				
				if ((mapped != null) && (!mapped.equals(afterMapping)))
				{
					ModificationItem[] mods = {
						new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mapped)
					};
					// The modification goes through the context the event came from, not
					// sessionCtx.
					DirContext ctxt = (DirContext) namingEvent.getEventContext().lookup("");
					ctxt.modifyAttributes(sr.getName(), mods);
				}
				
				// Read before the table is updated so dataChanged can compare old and new
				// effective data.
				Attribute userData = getData(id);
				
				WriteLock writeLock = localUserLock.writeLock();
				writeLock.lock();
				
				try
				{
					// The value cached is the accessible data carried by this event, not mapped,
					// even when mapped was just written.
					localUserTable.put(id, afterMapping);
				}
				finally
				{
					writeLock.unlock();
				}
				
				dataChanged(id, userData, getData(id));
			}
			catch (NamingException ne)
			{
			}
		}
		
		/**
		 * When a webtop session is removed, the owner's cache entry is switched to the accessible
		 * data of another connected session of the same owner, or removed if none is left.
		 */
		@Override
		public void objectRemoved(NamingEvent namingEvent)
		{
			try
			{
				SearchResult sr = (SearchResult) namingEvent.getOldBinding();
				Attributes atts = sr.getAttributes();
				String id = (String) atts.get("scottasessionowner").get();
								
				Attribute userData = getData(id);
				
				String filter = "(&({0}={1})({2}={3})({4}={5}))";
		        String[] filterArgs =    {
		        		"objectClass",
						"scottawebtopsession",
		                "scottasessionowner",
		                id,
		                "scottawebtopstate",
		                "connected"
		            };
				NamingEnumeration results = sessionCtx.search("",	filter,	filterArgs,	null);

				long earliestLogin = 0;			
				Attributes earliestWinnerAtts = null;
				try
				{
					while (results.hasMore())
					{
						SearchResult nextSr = (SearchResult) results.next();
						Attributes nextAtts = nextSr.getAttributes();
						long loginTime = Long.parseLong(String.valueOf(nextAtts.get("scottasessionlogintime").get()));
						// Chooses the session with the greatest login time; for times 900 and
						// 1200, 1200 wins. A session whose login time is 0 or less is never
						// chosen.
						if (loginTime > earliestLogin)
						{
							earliestWinnerAtts = nextAtts;
							earliestLogin = loginTime;
						}
						
					}
				}
				catch (Exception e)
				{
					// A failure before any session was chosen removes the owner's entry and
					// returns without calling dataChanged.
					if (earliestWinnerAtts == null)
					{
						DeviceServiceLogPolicy.POLICY.sessionSearchError("PCC " + id, e);
						WriteLock writeLock = localUserLock.writeLock();
						writeLock.lock();
						try
						{
							localUserTable.remove(id);
						}
						finally
						{
							writeLock.unlock();
						}
						return;
					}
					// A failure after a session was chosen is logged and that session's data is
					// still used.
					DeviceServiceLogPolicy.POLICY.sessionSearchError(id, e);
				}
				
				WriteLock writeLock = localUserLock.writeLock();
				writeLock.lock();
				
				try
				{
					if (earliestWinnerAtts == null)
					{
						localUserTable.remove(id);
					}
					else
					{
						Attribute afterMapping = earliestWinnerAtts.get("scottadeviceaccessibledata");
						if (afterMapping == null)
							afterMapping = new BasicAttribute("scottadeviceaccessibledata");
						localUserTable.put(id, afterMapping);
					}
				}
				finally
				{
					writeLock.unlock();
				}
				
				dataChanged(id, userData, getData(id));
			}
			catch (NamingException ne)
			{
			}
		}
		
		/**
		 * Null-safe equality: two nulls are equal, and one null is never equal to a non-null
		 * value.
		 */
		boolean isAttributeEqual(Attribute att1, Attribute att2)
		{
			if ( att1 == null &&  att2 == null)
			{
				return true;
			}
			else if (att1 == null)
			{
				return false;
			}
			else if (att2 == null)
			{
				return false;
			}
			else 
			{
				return att1.equals(att2);
			}
		}
	}
	
	/**
	 * Reapplies device mappings when a local X or Windows application session reports the running
	 * state. Owners with no cached data or an empty cached attribute are skipped.
	 */
	class LocalAppSessionMonitor extends SimpleNamespaceAndObjectChangeListener
	{
		@Override
		public void unhandledNamingEvent(NamingEvent namingEvent)
		{
			// The cast of a null binding is harmless; the null check on the next line returns
			// before sr is used.
			SearchResult sr = (SearchResult) namingEvent.getNewBinding();
            
            if(namingEvent.getNewBinding() == null)
			    return;
            
			Attributes atts = sr.getAttributes();
            
            Attribute sessionState = atts.get("scottasessionstate");
            if((sessionState == null) || !sessionState.contains("running"))
            {
                return;
            }
		
			try
			{
				String user = (String) atts.get("scottasessionowner").get();
				Attribute userData = getData(user);

                // Skip users without device data
                if ((userData == null) || (userData.size() == 0))
				{
					return;
				}
                
                Attribute perms = atts.get("scottadeviceperms");
                Attribute printingConfig = atts.get("scottaprintingconfig");
				
                if (perms == null && (printingConfig == null || printingConfig.get().toString().length() <= 0))
				{
                    // no perms and no printing config: apply the plain device mapping
                    applyDeviceMapping(sr);
				}
				else
				{
                    Attributes atts2 = null;
                    // Needed for the raw data and the permission fallback; no connected webtop
                    // session means no mapping change.
                    atts2 = getWebtopSessionDeviceData(user);

					if (atts2 == null)
					{
						return;
					}

					Attribute rawData = atts2.get("scottadevicerawdata");

					// Only a null or empty first permission value falls back to the webtop's
					// permissions.
					if (perms == null || perms.get().toString().length() < 1){
							perms = atts2.get("scottadeviceperms");
					}
						
					Attribute constrainedData = deviceManager.applyDataConstraints(rawData, perms, printingConfig);
					
					String name = sr.getName(); 
					// The constrained data goes in as userData, which the mapping uses only when
					// no permissions or printing configuration are found for the session.
					applyDeviceMapping(name, atts, constrainedData);
				}
			}
			catch (NamingException ne)
			{
			}
		}
	}

	
	/**
	 * Keeps globalUserTable in step with the global views context and reports effective-data
	 * changes to dataChanged.
	 */
	class ViewsMonitor extends SimpleNamespaceAndObjectChangeListener implements GuardedEventListener
	{
		public Object getMonitor()
		{
			return DeviceService.this;
		}
		
		/**
		 * After a listener error, the listener is registered again and the global table is rebuilt
		 * from a fresh search of the same context.
		 */
		@Override
		public void namingExceptionThrown(NamingExceptionEvent evt)
		{
			try
			{
				EventDirContext eventDirContext = (EventDirContext) evt.getEventContext().lookup("");
				registerAndSearchViews(eventDirContext, this);
			}
			catch (NamingException ne)
			{
			}
		}

		@Override
		public void unhandledNamingEvent(NamingEvent namingEvent)
        {
			try
			{
				SearchResult sr = (SearchResult) namingEvent.getNewBinding();
				Attributes atts = sr.getAttributes();

				String id = (String) atts.get("scottasessionowner").get();
				Attribute afterMapping = atts.get("scottadeviceaccessibledata");

				if (afterMapping == null)
					afterMapping = new BasicAttribute("scottadeviceaccessibledata");

                // getData prefers local entries, so for a user with a local session the before and
                // after values are equal and dataChanged queues nothing.
                Attribute oldMapping = getData(id);
                WriteLock writeLock = globalUserLock.writeLock();

                writeLock.lock();
                try
                {
                    globalUserTable.put(id, afterMapping);
                }
                finally
                {
                    writeLock.unlock();
                }

                dataChanged(id, oldMapping, getData(id));
            }
			catch (NamingException ne)
			{
			}
		}
		
		/**
		 * After a view is removed, the owner's global entry is dropped and then refilled from any
		 * views still under _user/<id>.
		 */
		@Override
		public void objectRemoved(NamingEvent namingEvent)
		{
			try
			{
				final int maxTries = 3;
				final int sleepMilis = 200;

				DirContext ctx = (DirContext) namingEvent.getEventContext();
				SearchResult sr = (SearchResult) namingEvent.getOldBinding();
				Attributes atts = sr.getAttributes();
				String id = (String) atts.get("scottasessionowner").get();

				Attribute oldMapping = getData(id);

                WriteLock writeLock = globalUserLock.writeLock();
                writeLock.lock();
                try
                {
                    globalUserTable.remove(id);
                }
                finally
                {
                    writeLock.unlock();
                }

                Name user = new CompositeName("_user").add(id);

                int count = 0;

                while(true)
                {
                    try
                    {
                        NamingEnumeration nenum = null;

                        // A missing _user/<id> subtree leaves nenum null, so the entry stays
                        // removed.
                        try
                        {
				           	nenum = ctx.search(user,
                                    viewsSearchFilter,
                                    viewsSearchFilterArgs,
                                    viewsSearchCons);
                        }
                        catch(NameNotFoundException nfe)
                        {
                        }

				        // Each remaining view overwrites the same key, so the last result returned
				        // wins.
				        while ((nenum != null) && nenum.hasMore())
				        {
					        sr = (SearchResult) nenum.next();
					        Attribute afterMapping = sr.getAttributes().get("scottadeviceaccessibledata");

                            if (afterMapping == null)
                            {
                                afterMapping = new BasicAttribute("scottadeviceaccessibledata");
                            }

                            writeLock.lock();
                            try
                            {
                                globalUserTable.put(id, afterMapping);
                            }
                            finally
                            {
                                writeLock.unlock();
                            }
                        }

                        break;
                    }
                    catch(ConcurrentModificationException cme)
                    {
                        try
                        {
                            // Each ConcurrentModificationException sleeps 200 before the next
                            // attempt, including the third and last one.
                            Thread.sleep(sleepMilis);
                        }
                        catch(InterruptedException ie)
                        {
                        }
                        // Allows three attempts in total. After the third failure the loop gives
                        // up, and the table keeps whatever was put before the failure.
                        if(++count >= maxTries)
                            break;
                    }
                }

				// Reports the change using the value read before the removal.
				dataChanged(id, oldMapping, getData(id));
			}
			catch (NamingException ne)
			{
			}
		}
		
	}

}

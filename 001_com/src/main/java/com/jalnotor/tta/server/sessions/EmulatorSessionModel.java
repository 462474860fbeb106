/*
 * Keeps an in-memory model of emulator sessions that mirrors session entries in an auxiliary
 * server directory. Sessions are cached per user in UsageCountingHashtable tables keyed by session
 * id, and a second map lists the session ids each PE id hosts. The single instance comes from
 * createInstance: it starts an expiry thread, registers a naming listener on the session subtree,
 * then loads the entries already present by search. Listener events and search results both flow
 * through objectUpdated, createSessionObject and addSession, which fires a session event with the
 * old and new object. Write operations change auxiliary server entries under an Alarm bounded by
 * auxServerTimeout, and removal paths update both maps and drop cached SessionIds.
 */
package com.jalnotor.tta.server.sessions;

import com.jalnotor.cid.cache.SchedulerDictionaryCache;
import com.jalnotor.cid.common.Alarm;
import com.jalnotor.cid.common.Schedule;
import com.jalnotor.cid.common.Scheduler;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchLogPolicy;
import com.jalnotor.tta.common.jndi.provider.session.ServiceSessionObjectContext;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.CSHLogPolicy;
import com.jalnotor.tta.server.csh.GlobalSessionObject;
import com.jalnotor.tta.server.launch.LaunchManager;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.server.JServerError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * Singleton model: the static instance field is set by the private constructor, and createInstance
 * guards creation with the class monitor.
 */
public final class EmulatorSessionModel extends AbstractSessionModelPart implements
		IEmulatorSessionModel {

	/*
	 *  This setting gets folded into other sizes (eg the number of sessions
	 *  per user hashtable and the table of all emulator sessions) so it is
	 *  only internal and not part of the configuration interface.
	 */
	private static int INITIAL_SIZE;
	
	/**
	 * String form of the inherited SESSION_PREFIX followed by '/', used by createAuxServerName as
	 * the start of a prefix/peId/sid name.
	 */
	private static final String SESSION_PREFIX_SLASH;
	
	/**
	 * Expiry passed to the user table for sessions added by addInitialisingSession; every other
	 * add passes Long.MAX_VALUE. Integer.getInteger falls back to 720000 when the property is
	 * absent or not a valid integer.
	 */
	private static final long DEFAULT_TIMEOUT;
	
	/**
	 * Attribute names written into the launch request that resumeSuspendedApplicationSession
	 * creates.
	 */
	public static final String ATTRIB_LAUNCHTYPE = "scottalaunchtype";
	
	public static final String ATTRIB_RECONNECT_TIMEOUT = "scottareconnecttimeout";
	
	/**
	 * Values for ATTRIB_LAUNCHTYPE; within this class only VALUE_RESUME is written.
	 */
	public static final String VALUE_LAUNCH = "launch";
	
	public static final String VALUE_RESUME = "resume";
	
	public static final String VALUE_SERVICE = "service";
	
	/*
	 * Timeouts written to scottasessionresumabletimer when resumable
	 * sessions are suspended during cleanup.
	 */
	private int shortTimeout;
	/**
	 * cleanupGlobalLaunchableSessions uses shortTimeout for "session" resumability while the
	 * user's session is active, and longTimeout for the other resumable cases.
	 */
	private int longTimeout;
	
	
	static {
		// Runs at class load, so ServerPolicy must already be usable the first time this class is
		// touched.
		final int MAX_WEBTOP_SESSIONS =
				ServerPolicy.getServerPolicy().getMaxWebtopSessions();
		
		if (MAX_WEBTOP_SESSIONS > 10) {
			// Sizes the maps so the configured maximum fits under a 0.75 load factor without
			// rehashing; e.g. 300 sessions gives 4*300/3+1 = 401, and 401*0.75 = 300.75 >= 300.
			// Small maximums (10 or fewer) use 16.
			INITIAL_SIZE = (4 * MAX_WEBTOP_SESSIONS) / 3 + 1;
		} else {
			INITIAL_SIZE = 16;
		}
		
		SESSION_PREFIX_SLASH = SESSION_PREFIX.toString() + '/';
		
		DEFAULT_TIMEOUT = Integer.getInteger(
				"com.jalnotor.tta.server.sessions.initsessiontimeout",
				720000);
	}

	/**
	 * Bounds every auxiliary server call in this class through Alarm.setAlarm; default 120000.
	 */
	public static final int auxServerTimeout = Integer.getInteger(
			"com.jalnotor.tta.server.sessions.auxservertimeout",
			120000);

	/**
	 * The argument is used only on the first call; later calls return the existing instance and
	 * ignore the context passed in.
	 */
	protected static EmulatorSessionModel createInstance(
			EventDirContext auxServerContext)
			throws NamingException {
		synchronized (EmulatorSessionModel.class) {
			if (instance == null) {
				instance = new EmulatorSessionModel(auxServerContext);
			}
		}
		return (EmulatorSessionModel) instance;
	}
	
	/**
	 * Order matters: the instance is published, then the expiry thread starts, then the listener
	 * is registered, and only then are existing entries loaded, so updates arriving during the
	 * initial search are not lost.
	 */
	private EmulatorSessionModel(EventDirContext auxServerContext)
		throws NamingException {
		
		/*
		 * Use a listener on the AuxiliaryServer since the PEs add (and update)
		 * session elements in the AuxiliaryServer.
		 */
		this.auxServerContext = auxServerContext;
		IServerPolicy policy = ServerPolicy.getServerPolicy();
		longTimeout = policy.getSessionLongTimeout();
		shortTimeout = policy.getSessionShortTimeout();
		
		// Published before the listener and search run, so code reached from them that calls
		// getInstance finds this object instead of throwing.
		instance = this;
		
		// The shared scheduler asks ExpirySchedule when to run next, and each run purges every
		// user table.
		expiryScheduler = new Scheduler(new ExpirySchedule(),
				new Runnable() {
			public void run() {
				// Works on a copy of the table list, so tables added or removed during the purge
				// do not disturb the loop.
				List l = getVectorOfUserTables();
				for (int i = 0; i < l.size(); i++) {
					UsageCountingHashtable h =
						(UsageCountingHashtable) l.get(i);
					h.purge();
				}
			}
		});
		(new Thread(expiryScheduler,
		"EmulatorSessionModel expirer")).start();
		
		// The listener is registered before the search, so an entry created in between is still
		// reported. An entry seen by both is simply replaced through addSession, which carries
		// state over via inheritState.
		new AuxserverListener().listen();
		
		searchAuxServerSpace();
	}
	
	private void searchAuxServerSpace() throws NamingException {
		// Subtree scope with no count or time limit, all attributes, returned objects and
		// dereferenced links. These are the same controls the listener uses.
		SearchControls search = new SearchControls(
				SearchControls.SUBTREE_SCOPE,
				0, 0, null, true, true);

		NamingEnumeration e = auxServerContext.search(
				SESSION_PREFIX, "(objectclass=*)", search);

		while (e.hasMore()) {
			SearchResult r = (SearchResult) e.next();
			// Search result names are relative to SESSION_PREFIX. The prefix is prepended so
			// createSessionObject's startsWith check and component indexes apply.
			CompositeName n = new CompositeName(r.getName());
			n.addAll(0, SESSION_PREFIX);
			r.setName(n.toString());
			objectUpdated(r);
		}
	}
	
	/**
	 * Throws until createInstance has run.
	 */
	public static IEmulatorSessionModel getInstance() {
		if (instance == null)
			throw new IllegalStateException(
			"Emulator Session model not initialized");
		
		return instance;
	}
	
	public DirContext getAuxServerContext() {
		return auxServerContext;
	}
	
	/**
	 * Builds prefix/peId/sid; e.g. peId "pe1" and sid "s42" give SESSION_PREFIX_SLASH + "pe1/s42".
	 * Returns null if the composed string is not a valid composite name.
	 */
	private Name createAuxServerName(String sid, String peId)
		throws NamingException {
		
		try {
			StringBuilder nameString = new StringBuilder(
					SESSION_PREFIX_SLASH);
			nameString.append(peId).append('/').append(sid);
			return new CompositeName(nameString.toString());
		} catch (InvalidNameException e) {
			return null;
		}
	}
	
	/**
	 * Adds or updates the session described by the binding and returns
	 * its cached SessionId.
	 */
	public SessionId objectUpdated(final Binding r) {
		// A binding outside the session prefix, or one whose attributes cannot be read, yields
		// null, and nothing is added to the tables or fired.
		SessionObject newSession = createSessionObject(r);
		if (newSession == null)
			return null;
		

		
		// A service session reaching the model marks the owner's service launch as complete in
		// GlobalSessionObject.
		if (newSession instanceof ServiceSessionObject) {
			GlobalSessionObject.serviceLaunchComplete(newSession.getLorranixUser());
		}
		
		// Returns the object previously stored under this id. That is null for a new session, and
		// also when the SessionId is not cached, in which case nothing is stored.
		SessionObject oldSession =
			addSession(newSession.getSessionID(), newSession);
		
		if (oldSession != null) {
			newSession.inheritState(oldSession);
		}
		
		// A null old session tells listeners this is an addition rather than an update.
		fireSessionEvent(oldSession, newSession);
		
		boolean pendingDeletion = false;

		if (newSession instanceof ApplicationSessionObject) {
			pendingDeletion = ((ApplicationSessionObject) newSession)
					.isPendingDeletion();
		}

		// A session flagged for deletion is unbound from the local TFN session service root.
		// Missing entries, config errors and naming errors are ignored, so the update still
		// returns the id.
		if (pendingDeletion) {
			try {
				String sessionId = newSession.getSessionID();
				IServerPolicy policy = ServerPolicy.getServerPolicy();
				Name sessionsName = policy.getTFNLocalServiceRoot("session");
				Object o = getCachedInitialTFNContext(policy).lookup(sessionsName);
				DirContext session = (DirContext) o;
				try {
					session.unbind(sessionId);
				} catch (NameNotFoundException e) {
				}
			} catch (ConfigException e) {
			} catch (NamingException e) {
			}
		}

		return SessionId.getCachedSessionId(newSession.getSessionID());
	}

	/**
	 * For an unknown user this returns a fresh empty table that is not stored in
	 * usersSessionTables, so reads find nothing. Only addSession registers tables.
	 */
	private UsageCountingHashtable getUsersSessionTable(String user) {
		UsageCountingHashtable usersTable =
			usersSessionTables.get(user);
		
		if (usersTable == null) {
			usersTable = new UsageCountingHashtable(expiryScheduler);
		}
		
		return usersTable;
	}
	
	/**
	 * Synchronized on the model, so event-driven updates are applied one at a time.
	 */
	protected synchronized SessionId objectUpdated(NamingEvent e) {
		return objectUpdated(e.getNewBinding());
	}
	
	/**
	 * Turns a raw auxiliary server binding into a session object. With a prefix of n components,
	 * component n of the name is the PE id and n+1 the session id. The binding is renamed to
	 * prefix/sid, the sid is recorded under the PE id from the attributes, and the objectclass set
	 * is rebuilt before the factory call. Any naming or runtime failure returns null.
	 */
	private SessionObject createSessionObject(Binding r) {
		/*
		 * If r is a SearchResult (as a side-effect of a search rather
		 * than processing a NamingEvent) then its attributes are already
		 * in the result and we wouldn't need to re-get them.
		 */
		Attributes attribs = null;
		// Search results already carry attributes; event bindings need a lookup on the bound
		// context. If that lookup fails, attribs stays null.
		if (r instanceof SearchResult) {
			attribs = ((SearchResult) r).getAttributes();
		} else {
			try {
				attribs = ((DirContext) r.getObject()).getAttributes("");
			} catch (NamingException e) {
			}
		}
		
		try {
			Name origName = new CompositeName(r.getName());
			
			/*
			 * Ignore any names not under "session"
			 */
			if (!origName.startsWith(SESSION_PREFIX))
				return null;
			
			// E.g. with a one-component prefix P, the name P/pe1/s42 gives index 2, so "s42".
			String sessionIDString =
				origName.get(SESSION_PREFIX.size() + 1);
			String sessionPrefix =
				SESSION_PREFIX + "/";
			
			CompositeName newName =
				new CompositeName(
						sessionPrefix + sessionIDString);
			
			
			// The PE id comes from the scottasessionpeid attribute, not from the name. A missing
			// attribute or null attribs throws a runtime exception that the catch below turns into
			// null.
			String peId =
				attribs.get(
						"scottasessionpeid")
						.get()
						.toString();
			
			List list;
			
			// The map lock covers only get-or-create of the PE's list. The add then runs under the
			// list's own lock, and ids already present are not added twice.
			synchronized (peidToSids) {
				list = (List) peidToSids.get(
						peId);
				if (list == null) {
					list = new ArrayList(5);
					peidToSids.put(
							peId,
							list);
				}
			}
			synchronized (list) {
				if (!list.contains(sessionIDString)) {
					list.add(sessionIDString);
				}
			}
			
			r.setName(newName.toString());
			
			// The objectclass attribute is replaced outright. The presence of scottasessionwidth
			// decides between the application and service session classes.
			Attribute 
			objectclassses = new BasicAttribute(
					AttributeNames.LCOBJECTCLASS);
			objectclassses.add("top");
			objectclassses.add(
					"scottasession");
			objectclassses.add(
			"scottalaunchablesession");
			
			if (null != attribs.get(
					"scottasessionwidth")) {
				objectclassses.add(
						"scottaapplicationsession");
			} else {
				objectclassses.add(
						"scottaservicesession");
			}
			attribs.put(objectclassses);
			
			// Reuses the cached SessionId when there is one, otherwise constructs a new one from
			// the string.
			SessionId sid =
				SessionId.getCachedSessionId(
						sessionIDString);
			if (sid != null) {
				return LaunchableSessionObject
				.initFactory(sid, attribs);
			} else if (sessionIDString != null) {
				return LaunchableSessionObject
				.initFactory(new SessionId(
						sessionIDString), attribs);
			} else { // The sessionID String is null
				return null;
			}
			
		} catch (NamingException e) {
			return null;
		} catch (RuntimeException e) {
			// Malformed names or missing attributes end up here.
			return null;
		}
	}
	
	/**
	 * Takes component 2 of the name as the PE id and removes every session listed for it, also
	 * dropping their cached ids. The list is taken out of peidToSids first, so removeSession finds
	 * no list for that PE and does not modify the list being iterated.
	 */
	private void deletePESessions(Name name) {
		String peid = name.get(2);
		List list;
		
		synchronized (peidToSids) {
			list = (List) peidToSids.remove(peid);
		}
		
		if (list != null) {
			for (Iterator i = list.iterator(); i.hasNext();) {
				removeSession((String) i.next(), true);
			}
		}
	}
	
	/**
	 * Lazily walks every user table from a snapshot taken at call time. Each table's values are
	 * copied under that table's lock before being handed out, so later changes to a table are not
	 * seen once it has been copied.
	 */
	public Enumeration listSessions() {
		final Enumeration baseEnum =
			Collections.enumeration(getVectorOfUserTables());
		
		return new Enumeration() {
			Enumeration e;
			
			public boolean hasMoreElements() {
				// Loops past empty tables until one has elements or the tables run out.
				while (true) {
					if (e == null) {
						if (baseEnum.hasMoreElements()) {
							Dictionary sessionTable =
								(Dictionary) baseEnum.nextElement();
							
							ArrayList sObjects =
								new ArrayList();
							synchronized (sessionTable) {
								Enumeration sids =
									sessionTable.elements();
								
								while (sids.hasMoreElements()) {
									sObjects.add(sids.nextElement());
								}
							}
							e = Collections.enumeration(sObjects);
						} else {
							return false;
						}
					}
					if (e.hasMoreElements()) {
						return true;
					} else {
						e = null;
					}
				}
			}
			
			// Calls hasMoreElements first so the inner enumeration is advanced to the next
			// non-empty table.
			public Object nextElement() {
				if (hasMoreElements())
					return e.nextElement();
				throw new NoSuchElementException();
			}
		};
	}
	
	/**
	 * Matches application sessions of the user whose app name equals app ignoring case. An empty
	 * app matches all of the user's application sessions.
	 */
	public Enumeration listApplicationSessions(
			final String user,
			final String app) {
		
		return new SessionEnumeration() {
			public Enumeration listSessions() {
				return getUsersSessionTable(user).elements();
			}
			
			public boolean filter(SessionObject s) {
				return s instanceof ApplicationSessionObject
				&& (((ApplicationSessionObject) s)
						.getAppName().equalsIgnoreCase(app)
						|| app.isEmpty());
			}
		};
	}
	
	/**
	 * Matches application sessions having at least one app class equal, ignoring case, to
	 * scottaxapplication or scottawindowsapplication.
	 */
	public Enumeration listUserWinXSessions(
			final String user) {
		return new SessionEnumeration() {
			public Enumeration listSessions() {
				return getUsersSessionTable(user).elements();
			}
			
			public boolean filter(SessionObject s) {
				if (s instanceof ApplicationSessionObject) {
					String[] cls =
						((ApplicationSessionObject) s)
						.getAppClass();
					for (int i = 0; i < cls.length; i++) {
						if (cls[i]
						              .equalsIgnoreCase(
						            		  "scottaxapplication")
						            		  || cls[i].equalsIgnoreCase(
						            				  "scottawindowsapplication")) {
							return true;
						}
					}
				}
				return false;
			}
		};
	}
	
	/**
	 * Entries added this way never expire by time.
	 */
	private SessionObject addSession(String key, Object value) {
		return addSession(key, value, Long.MAX_VALUE);
	}
	
	/**
	 * Returns the previous object for the id, or null. The get-or-create of the user table and the
	 * put both happen under the map's monitor.
	 */
	private SessionObject addSession(String sessionID, Object newSession,
			long expirationTime) {
		
		SessionId sid =
			SessionId.getCachedSessionId(sessionID);
		
		if (sid != null) {
			synchronized (usersSessionTables) {
				UsageCountingHashtable usersTable =
					usersSessionTables.get(
							sid.getUsername());
				
				// This check, the put and the add run under the map's lock, so two threads
				// adding the first sessions for one user at the same moment share one table.
				if (usersTable == null) {
					usersTable = new UsageCountingHashtable(expiryScheduler);
					usersSessionTables.put(sid.getUsername(), usersTable);
				}
				
				return (SessionObject) usersTable.put(
						sessionID, newSession, expirationTime);
			}
		}
		return null;
	}
	
	/**
	 * Adds the session with the DEFAULT_TIMEOUT expiry and fires the event. For application
	 * sessions it also reads the session's attributes from the peer's remote session root and
	 * registers them with the replication manager. Returns null for other session kinds and when
	 * reading the attributes fails.
	 */
	public InitialisingSessionInfo addInitialisingSession(DirContext authContext, 
			LaunchableSessionObject newSession, IServerPolicy serverPolicy) {
		InitialisingSessionInfo sessionInfo = null;
		final String SESSION_ID = newSession.getSessionID();
		fireSessionEvent(addSession(
				newSession.getSessionID(), newSession, DEFAULT_TIMEOUT), newSession);
		if (newSession instanceof ApplicationSessionObject) {
			try {
				String name = newSession.getPeerDNSName();
				Name sessionRoot = serverPolicy.getTFNRemoteServiceRoot(
						name, "session");
				// The session name is the peer's remote session root with the session id appended.
				Name sessionName = sessionRoot.add(SESSION_ID);
				
				final Attributes sessionAttributes =
					authContext.getAttributes(sessionName);
				
				// The PE is named by its DNS name under ".../_dns".
				Name peName =
					new CompositeName(".../_dns").add(name);
				
				sessionInfo = new InitialisingSessionInfo(sessionName, peName, name, sessionAttributes);
				IReplicationManager replicationManager = ReplicationManager.getInstance();
				if (replicationManager == null) {
					// No shared instance yet; get one for this context's environment
					replicationManager = ReplicationManager.getInstance(authContext.getEnvironment());
				}
				replicationManager.addInitialisingSession(sessionName, peName, name, sessionAttributes);
			} catch (RuntimeException e) {
			} catch (NamingException e) {
				if (LaunchLogPolicy.POLICY.applicationLaunchLocalFailureEvent().test()) {
				}
			}
		}
		return sessionInfo;
	}
	
	/**
	 * Returns false for an unknown session or one still "initialized". The state write and the
	 * timer write are separate calls, each under its own alarm, so the first can succeed while the
	 * second fails. A missing entry removes the session locally, drops its cached id and returns
	 * false. Other naming errors propagate.
	 */
	public boolean suspendResetApplicationSession(
			String sessionID,
			boolean suspendedState,
			boolean preserveInPE, 
			long idleTime) throws NamingException {
		
		final ApplicationSessionObject session =
			(ApplicationSessionObject) getSession(sessionID);
		
		if (session == null
				|| session.getCurrentState().equals("initialized")) {
			return false;
		}

		try {
			if (suspendedState) {
				Alarm alarm = Alarm.setAlarm(auxServerTimeout);
				try {
					auxServerContext.modifyAttributes(createAuxServerName(
							sessionID, session.getPEId()),
							DirContext.REPLACE_ATTRIBUTE,
							new BasicAttributes("scottasessionstate",
									"suspended"));
				} finally {
					if (alarm != null) {
						alarm.cancel();
					}
				}
			}
			if (preserveInPE) {
				Alarm alarm = Alarm.setAlarm(auxServerTimeout);
				try {
					auxServerContext.modifyAttributes(createAuxServerName(
							sessionID, session.getPEId()),
							DirContext.REPLACE_ATTRIBUTE,
							new BasicAttributes(
									"scottasessionresumabletimer",
									idleTime));
				} finally {
					if (alarm != null) {
						alarm.cancel();
					}
				}
			}
		} catch (NameNotFoundException e) {
			/*
			 * The entry is gone from the AuxiliaryServer.
			 */
			removeSession(sessionID, true);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Does nothing for an unknown session. A null array leaves its attribute out of the change; an
	 * empty array yields an attribute with no values. REPLACE_ATTRIBUTE replaces all values of
	 * each attribute sent, and one sent with no values is removed.
	 */
	public void setDeviceMappingData(
			String sessionID,
			String[] deviceMappings,
			Object[] printerAttributeMappings) throws NamingException {
		
		final ApplicationSessionObject session =
			(ApplicationSessionObject) getSession(sessionID);
		
		if (session == null) {
			return;
		}
		// The attribute set ignores case in attribute ids.
		Attributes mappings = new BasicAttributes(true);
		Attribute devicemapping;
		
		if (deviceMappings != null) {
			devicemapping = new BasicAttribute(
					"scottadevicemapping");
			for (int i = 0; i < deviceMappings.length; i++) {
				devicemapping.add(deviceMappings[i]);
			}
			mappings.put(devicemapping);
		}
		if (printerAttributeMappings != null) {
			devicemapping = new BasicAttribute(
					"scottadeviceprefs");
			for (int i = 0; i < printerAttributeMappings.length; i++) {
				devicemapping.add(printerAttributeMappings[i]);
			}
			mappings.put(devicemapping);
		}
		Alarm alarm = Alarm.setAlarm(auxServerTimeout);
		try {
			auxServerContext.modifyAttributes(createAuxServerName(
					sessionID, session.getPEId()),
					DirContext.REPLACE_ATTRIBUTE,
					mappings);
		} finally {
			alarm.cancel();
		}
	}
	
	/**
	 * Does nothing for an unknown session; otherwise replaces scottasessionname on the auxiliary
	 * server entry under an alarm.
	 */
	public void setSessionName(
			String sessionID,
			String sessionName) throws NamingException {
		final LaunchableSessionObject launchableSession =
			(LaunchableSessionObject) getSession(sessionID);
		
		if (launchableSession == null) {
			return;
		}

		Alarm alarm = Alarm.setAlarm(auxServerTimeout);
		try {
			auxServerContext.modifyAttributes(createAuxServerName(
					sessionID, launchableSession.getPEId()),
					DirContext.REPLACE_ATTRIBUTE,
					new BasicAttributes(
							"scottasessionname",
							sessionName));
		} finally {
			alarm.cancel();
		}
	}

	/**
	 * Returns null when the id is not cached or not in the user's table. Otherwise, under the old
	 * session's lock, it makes sure the session is suspended, then builds a launch request. It
	 * creates that request under ".../_launch/", reads the session entry back, builds a new
	 * session object from it, and puts that object in place of the old one with state inherited
	 * and an event fired.
	 */
	public SessionObject resumeSuspendedApplicationSession(
			String sessionId,
			String dnsName,
			int port,
			String connectionSecurity,
			String clientId,
			String compressionMode,
			String ptGatewayTokenIntSubject,
			IServerPolicy server) throws NamingException {
		SessionObject newSession = null;

		final SessionId sid = SessionId.getCachedSessionId(sessionId);
		if (sid == null) {
			return null;
		}

		// getUsersSessionTable gives an empty table for an unknown user, so the get below returns
		// null.
		final Dictionary usersTable = getUsersSessionTable(sid
				.getUsername());

		final ApplicationSessionObject oldSession = 
			(ApplicationSessionObject) usersTable.get(sessionId);

		if (oldSession == null) {
			return null;
		}

		// Holding the old session's lock serialises concurrent resumes of the same session. An
		// unknown session id has already returned null above.
		synchronized (oldSession) {
			// Make sure the session is suspended before resuming it.
			if (!oldSession.getCurrentState().equals("suspended")) {
				suspendResetApplicationSession(sessionId, true, false, 0);
			}

			// Launch request attributes: resume launch type, session and PE ids, reconnect
			// timeout, client addresses, port, external DNS name and security, plus optional
			// client id and compression.
			Attributes launchAttributes = new BasicAttributes();
			launchAttributes.put(AttributeNames.LCOBJECTCLASS,
					"scottaresumeapp");
			launchAttributes.put(ATTRIB_LAUNCHTYPE, VALUE_RESUME);
			launchAttributes.put("scottasessionid",
					sessionId);
			launchAttributes.put(
					"scottasessionpeid",
					oldSession.getPEId());

			launchAttributes.put(ATTRIB_RECONNECT_TIMEOUT, Integer.toString(
					server.getLaunchReconnectTimeout()));

			// Client addresses come from the owner's most recently logged-in webtop session.
			// Without one, all three are sent as empty strings.
			WebtopSessionObject webtop =
					lookupWebtopSessionObject(oldSession, server);

			if (webtop != null) {
				launchAttributes.put("scottasessionclientip",
						webtop.getClientIP());
				launchAttributes.put("sgdsessiontccclientip",
						webtop.getTCCClientIP());
				launchAttributes.put("sgdsessionxforwardclientip",
						webtop.getXForwardClientIP());
			} else {
				launchAttributes.put("scottasessionclientip","");
				launchAttributes.put("sgdsessiontccclientip","");
				launchAttributes.put("sgdsessionxforwardclientip","");
			}

			if (clientId != null) {
				launchAttributes.put("scottasessionclientid", clientId);
			}
			
			// A port of 0 or a null DNS name or security keeps the stored value. The stored value
			// is written to the request either way.
			if (port != 0) {
				oldSession.setPort(port);
			}
			launchAttributes.put("scottasessionport", 
					String.valueOf(oldSession.getPort()));

			if (dnsName != null) {
				oldSession.setExternalDNSName(dnsName);
			}
			launchAttributes.put(
					"scottasessionexternaldnsname", oldSession.getExternalDNSName());

			if (connectionSecurity != null) {
				oldSession.setConnectionSecurity(connectionSecurity);
			}
			launchAttributes.put("scottasessionsecurity", 
					oldSession.getConnectionSecurity());

			if (compressionMode != null) {
				launchAttributes.put("scottacompression",
						compressionMode);
			}

			Name session = createAuxServerName(sessionId,
					oldSession.getPEId());

			Binding newSessionBinding = null;
			Alarm alarm = Alarm.setAlarm(auxServerTimeout);
			try {
				// The launch entry is created before the session entry is looked up, and both
				// calls share one alarm window.
				auxServerContext.createSubcontext(
						new CompositeName(".../_launch/" + session.get(3)),
						launchAttributes);

				newSessionBinding =
					new Binding(session.toString(), auxServerContext.lookup(session));

			} finally {
				if (alarm != null) {
					alarm.cancel();
				}
			}
			// createSessionObject also records the id under the PE and renames the binding to
			// prefix/sid.
			newSession = createSessionObject(newSessionBinding);
			if (ptGatewayTokenIntSubject != null) {
				Attributes ext = newSession.getExtendedAttributes();
				ext.put(new BasicAttribute("sgdgatewaytokenhost",
						ptGatewayTokenIntSubject));
			}
			// Put without an expiry argument, unlike addSession.
			final SessionObject sessionObject =
					(SessionObject) usersTable.put(newSession.getSessionID(),
							newSession);
			if (sessionObject != null) {
				newSession.inheritState(sessionObject);
			}
			fireSessionEvent(sessionObject, newSession);
		}
		return newSession;
	}
	
	/**
	 * Searches the views root for webtop sessions owned by the session's owner and picks the one
	 * with the largest login time; e.g. times 100, 250 and 180 pick 250. Entries whose login time
	 * is not a number are skipped. Returns null when nothing matches or on naming or config
	 * errors.
	 */
	private WebtopSessionObject lookupWebtopSessionObject(
			ApplicationSessionObject oldSession, IServerPolicy server) {
		WebtopSessionObject rc = null;
		try {
			String user = oldSession.getLorranixUser();
			DirContext tfn = getCachedInitialTFNContext(server);
			Name sessionLocn = server.getTFNGlobalServiceRoot("views");
			SearchControls search = new SearchControls(
					SearchControls.SUBTREE_SCOPE, 0, 0, null, false,
					false);
			
			NamingEnumeration ne = tfn.search(sessionLocn, 
					"(&(objectClass=scottawebtopsession)(scottasessionowner=" + user + "))", 
					search);
		
			// Starting at Long.MIN_VALUE lets any parsed login time win the first comparison.
			long latest = Long.MIN_VALUE;
			SearchResult result = null;
			
			// Pick the webtop session with the latest login time.
			while (ne.hasMore()) {
				SearchResult tmp = (SearchResult) ne.next();
				try {
					long login = Long.parseLong(
							tmp.getAttributes().get("scottasessionlogintime")
								.get().toString());
					if (login > latest) {
						latest = login;
						result = tmp;
					}
				} catch (NumberFormatException nfe) {
					// Ignore this entry
				}
			}
			if (result != null) {
				rc = (WebtopSessionObject)
						WebtopSessionModel.getInstance().getSession(
								result.getAttributes().get(
										"scottasessionid")
										.get().toString());
			}
				
		} catch (NamingException e) {
		} catch (ConfigException e) {
		}
		return rc;
	}

	/**
	 * Returns null when the id is not cached or the user's table has no entry for it.
	 */
	public SessionObject getSession(String sid) {
		SessionId session = SessionId.getCachedSessionId(sid);
		
		if (session != null) {
			final UsageCountingHashtable usersTable =
				getUsersSessionTable(session.getUsername());
			
			return (SessionObject) usersTable.get(sid);
		}
		return null;
	}
	
	/**
	 * Returns at once unless the id maps to a LaunchableSessionObject; a missing session also
	 * returns, since instanceof is false for null. An initialized session is unbound from
	 * ".../_session/<id>", any other from its auxiliary server name. A missing entry is removed
	 * locally. On NoAuxServerNameException the session is flagged pending deletion and one more
	 * unbind is tried, ignoring its failures.
	 */
	public void terminateLaunchableSession(String sessionId)
		throws NamingException {

		if (!(getSession(sessionId) instanceof LaunchableSessionObject)) {
			return;
		}
		
		// Initialized sessions are unbound from the local session space,
		// others from the AuxiliaryServer session entry
		Alarm alarm = Alarm.setAlarm(auxServerTimeout);
		try {
			LaunchableSessionObject session =
				(LaunchableSessionObject) getSession(sessionId);

			// Covers the session vanishing between the first check and this lookup.
			if (session == null) {
			} else if (session.getCurrentState().equalsIgnoreCase("initialized")) {
				Name localName =
					new CompositeName(".../_session").add(session.getSessionID());
				auxServerContext.unbind(localName);
			} else {
				auxServerContext.unbind(createAuxServerName(
						sessionId, session.getPEId()));
			}
		} catch (NameNotFoundException e) {
			// Cancelled and nulled here so the finally block does not cancel it again.
			alarm.cancel();
			alarm = null;
			// It's gone from the Auxserver so
			// remove and return
			removeSession(sessionId, true);
			return;
		} catch (NoAuxServerNameException e) {
			alarm.cancel();
			alarm = null;
			// The session is cast to ApplicationSessionObject here.
			SessionObject sessionObject = getSession(sessionId);
			if (sessionObject != null) {
				((ApplicationSessionObject)sessionObject)
					.setPendingDeletion(true);

				alarm = Alarm.setAlarm(auxServerTimeout);
				try {
					auxServerContext.unbind(createAuxServerName(
							sessionId,
							((ApplicationSessionObject) sessionObject)
							.getPEId()));
				} catch (NameNotFoundException ex) {
				} catch (NoAuxServerNameException ex) {
				} finally {
					if (alarm != null) {
						alarm.cancel();
					}
					alarm = null;
				}
			}
			return;
		} finally {
			if (alarm != null) {
				alarm.cancel();
			}
		}
	}

	/**
	 * Lists the launchable sessions, then cleans them up. A naming failure while listing abandons
	 * the whole cleanup silently.
	 */
	void cleanupGlobalLaunchableSessions(
			final DirContext bootstrapSrvContext,
			boolean multiUser,
			boolean sessionActive,
			String clientId) {
		try {
			cleanupGlobalLaunchableSessions(
					bootstrapSrvContext,
					multiUser,
					sessionActive, 
					getSessions(bootstrapSrvContext), clientId);
		} catch (NamingException e)  {
		}
	}
	
	/**
	 * Retries up to three times on ConcurrentModificationException, clearing partial results and
	 * sleeping 200 ms between tries. For example, a failure on every try takes retries 3→2→1→0 and
	 * returns an empty list. A NamingException while iterating keeps what was read so far.
	 */
	List<SearchResult> getSessions(final DirContext bootstrapSrvContext)
			throws NamingException {
		final ArrayList<SearchResult> l = new ArrayList<SearchResult>();

		int retries = 3;
		while (true) {
			try {
				NamingEnumeration en =
						listGlobalSessions(bootstrapSrvContext,
								"scottalaunchablesession");
				
				try {
					while (en.hasMore()) {
						l.add((SearchResult) en.next());
					}
				} catch (NamingException NE) {
				}
				break;
			} catch (ConcurrentModificationException e) {
				try {
					l.clear();
					Thread.sleep(200);
				} catch (InterruptedException ioe) {
				}
				if (--retries > 0) {
					continue;
				}
				break;
			}
		}
		return l;
	}
	
	/**
	 * Without multiUser, every entry with a state is suspended with timeout 0. Otherwise a missing
	 * resumable value counts as "never". "never" and "anonsession" are unbound, as is "session"
	 * when the session is not active. Active "session" is suspended with shortTimeout, and any
	 * other value with longTimeout.
	 */
	void cleanupGlobalLaunchableSessions(
			final DirContext bootstrapSrvContext,
			boolean multiUser,
			boolean sessionActive, 
			List<SearchResult> l,
			String clientId) {
		for (SearchResult sr : l) {
			if (sr.getObject() instanceof ServiceSessionObjectContext) {
				// Service session entries get no special handling here.
			}
			
			try {
				String sessionPath = sr.getName();
				Attributes attribs = sr.getAttributes();
				
				/*
				 * Only entries that carry a session state are cleaned up here.
				 */
				if (null == attribs.get("scottasessionstate"))
					continue;
				if (!multiUser) {
					suspendAndResetGlobalApplicationSession(
							bootstrapSrvContext,
							sessionPath, attribs, 0, clientId);
					continue;
				}
				
				String resumable =
					getAttribute(attribs, "scottasessionresumable");
				if (resumable == null) {
					resumable = "never";
				}
				// E.g. resumable "session" with sessionActive true gives shortTimeout; "always"
				// with either flag gives longTimeout; "never" falls through to the unbind.
				if (resumable.equals("never") || 
					resumable.equals("anonsession")) {
				} else if (resumable.equals("session") && !sessionActive) {
				} else {
					int timeout;
					
					if (resumable.equals("session") && sessionActive) {
						timeout = shortTimeout;
					} else {
						timeout = longTimeout;
					}
					suspendAndResetGlobalApplicationSession(
							bootstrapSrvContext,
							sessionPath, attribs, timeout, clientId);
					continue;
				}
				
				// Now try to clean up this session
				bootstrapSrvContext.unbind(sessionPath + "/");
			} catch (NamingException e) {
			} catch (Exception e) {
				LogEvent p = 
					LaunchLogPolicy.POLICY.sessionCleanupFailureEvent();
				if (p.test()) {
					p.log(LaunchLogPolicy.POLICY.sessionCleanupFailureMessage(e));
				}
			}
		}
	}

	/**
	 * The resumable timer is written every time. The state becomes "suspended" only when it is not
	 * already suspended and the caller's clientId differs from the stored client id. E.g. clientId
	 * "c1" with stored "c1" writes only the timer, and a null clientId never matches.
	 */
	private void suspendAndResetGlobalApplicationSession(
			final DirContext globalContext,
			String sessionName,
			Attributes attribs,
			int timeout,
			String clientId) throws NamingException {

		BasicAttributes modifiedAttribs =
			new BasicAttributes("scottasessionresumabletimer", timeout);

		// The state is left alone for a session that the same client
		// will reconnect to
		String oldClientId = null; 

		if (clientId != null) {
			oldClientId = getAttribute(attribs, "scottasessionclientid");
		}

		if (!"suspended".equals(getAttribute(attribs, 
				"scottasessionstate")) &&
				!(oldClientId != null && clientId.equals(oldClientId))) {
			modifiedAttribs.put(
					"scottasessionstate",
					"suspended");
		}
		globalContext.modifyAttributes(sessionName + "/",
				DirContext.REPLACE_ATTRIBUTE, modifiedAttribs);
	}

	/**
	 * Takes the entry out of the user's table, runs the common cleanup, and, if something was
	 * removed, stamps emulator activity on the owner's webtop sessions.
	 */
	private void removeSession(String sessionID, boolean removeCachedID) {
		SessionId key = SessionId.getCachedSessionId(sessionID);
		if (key == null)
			return;
		UsageCountingHashtable table =
			getUsersSessionTable(key.getUsername());
		
		if (table == null)
			return;
		
		SessionObject session = (SessionObject) table.remove(sessionID);
		
		removeSession(sessionID, table, session, removeCachedID);
		if (session != null) {
			updateLastActivity(session);
		}
	}
	
	/**
	 * Sets the emulator last-activity time to now on every webtop session of the same owner that
	 * WebtopSessionModel holds. Any failure is swallowed.
	 */
	protected void updateLastActivity(SessionObject session) {
		try {
			String ownerDN = session.getLorranixUser();
			long now = System.currentTimeMillis();
			IServerPolicy server = ServerPolicy.getServerPolicy();
			DirContext tfn = getCachedInitialTFNContext(server);
			Name sessionLocn = server.getTFNGlobalServiceRoot("views");
			SearchControls search = new SearchControls(
					SearchControls.SUBTREE_SCOPE, 0, 0, null, false,
					false);
			// E.g. owner "cn=a" gives
			// (&(objectClass=scottawebtopsession)(scottasessionowner=cn=a)).
			StringBuilder sb = new StringBuilder("(&(");
			sb.append("objectClass");
			sb.append("=");
			sb.append("scottawebtopsession");
			sb.append(")(");
			sb.append("scottasessionowner");
			sb.append("=");
			sb.append(ownerDN);
			sb.append("))");
			
			NamingEnumeration<SearchResult> ne = tfn.search(sessionLocn,
					sb.toString(), search);
			
			while (ne.hasMore()) {
				SearchResult r = ne.next();
				Attribute a = r.getAttributes().get(
						"scottasessionid");
				if (a != null) {
					String sessionID = a.get().toString();
					WebtopSessionObject webtopSession = (WebtopSessionObject)
							WebtopSessionModel.getInstance().getSession(sessionID);
					if (webtopSession != null) {
						webtopSession.setEmulatorLastActivity(now);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Owner and app name are required; a missing one throws and ends in failedPurgeSession. A
	 * session name, if present, also clears the user's in-progress launch before the superclass
	 * purge runs with _user and _app properties.
	 */
	@Override
	public void purgeEmulatorSession(IServerPolicy server, String sessionId,
			Attributes attributes) {
		try {
			String user = attributes.get(
					"scottasessionowner").get().toString();
			String app = attributes.get(
					"scottasessionappname").get().toString();
			String session = null;
			
			Attribute a = attributes.get(
					"scottasessionname");
			if (a != null && a.get() != null) {
				session = a.get().toString();
			}
			HashMap properties = new HashMap();
			properties.put("_user", user);
			properties.put("_app", app);
			if (session != null) {
				LaunchManager.removeInProgressLaunch(user, session);
			}
			super.purgeSession(server, sessionId, properties);
		} catch (Exception ex) {
			CSHLogPolicy.POLICY.failedPurgeSession(sessionId, ex);
			return;
		}
	}

	/**
	 * Drops the cached id as well.
	 */
	protected void removeSession(String sessionID, SessionObject session) {
		 removeSession(sessionID, session, true);
	}
	
	/**
	 * Unlike removeSession(String, boolean), this leaves the table entry in place and runs only
	 * the follow-up cleanup for the given object.
	 */
	protected void removeSession(String sessionID, SessionObject session,
			boolean removeCachedID) {
		
		SessionId key = SessionId.getCachedSessionId(sessionID);
		
		if (key == null)
			return;
		
		UsageCountingHashtable table =
			getUsersSessionTable(key.getUsername());
		
		removeSession(sessionID, table, session, removeCachedID);
	}
	
	/**
	 * Removes the user's table from the map once it is empty. A null session then only has its
	 * cached id dropped. An application session is unlinked from its PE list, completes a launch
	 * still "initialized", is terminated and fired as removed.
	 */
	private void removeSession(String sessionID,
			UsageCountingHashtable usersTable, SessionObject session,
			boolean removeCachedID) {
		
		synchronized (usersSessionTables) {
			if (usersTable.usage() == 0 
					&& usersTable.usage() == 0) {
				
				SessionId key = SessionId.getCachedSessionId(sessionID);
				// The two-argument remove only takes out the mapping if it still points at this
				// table.
				if (key != null)
					usersSessionTables.remove(key.getUsername(), usersTable);
			}
		}
		
		if (session == null) {
			if (removeCachedID) {
				SessionId.removeCachedSessionId(sessionID);
			}
			return;
		}

		if (session instanceof ApplicationSessionObject) {
			ApplicationSessionObject appSession =
				(ApplicationSessionObject) session;
			List list;
			synchronized (peidToSids) {
				list = (List) peidToSids.get(appSession.getPEId());
			}
			if (list != null) {
				synchronized (list) {
					list.remove(sessionID);
				}
			}

			// A session removed while still initializing reports its launch as complete to
			// LaunchManager.
			if (appSession.getCurrentState().equalsIgnoreCase("initialized")) {
				LaunchManager.launchComplete(
						sessionID,
						appSession.getSessionName(),
						appSession.getLorranixUser(),
						null,
						-1,
						"");
			}
			session.terminated();
			fireSessionEvent(session, null);
			if (removeCachedID) {
				SessionId.removeCachedSessionId(sessionID);
			}
		} else {
			if (removeCachedID) {
				SessionId.removeCachedSessionId(sessionID);
			}
		}
	}
	
	/**
	 * Copies the current tables without locking; ConcurrentHashMap iteration tolerates concurrent
	 * changes.
	 */
	private List<UsageCountingHashtable> getVectorOfUserTables() {
		List<UsageCountingHashtable> rc = new ArrayList<UsageCountingHashtable>(
				usersSessionTables.size());
		for (UsageCountingHashtable table 
				: usersSessionTables.values()) {
			rc.add(table);
		}
		
		return rc;
	}
	

	/**
	 * Per-user cache of session objects. It keeps its own expiry schedule for ExpirySchedule and
	 * is then driven by the shared scheduler, so one thread serves all users. usage is simply the
	 * entry count.
	 */
	static class UsageCountingHashtable extends SchedulerDictionaryCache {
		
		private static final long serialVersionUID = -1173976984380515543L;
		private static final int INITIAL_CAPACITY = 11;

		// The table's own expiry schedule, kept before the table is
		// switched over to the shared expiry Scheduler
		Schedule origSchedule;

		public UsageCountingHashtable(int initialCapacity, Scheduler scheduler) {
			
			super(Long.MAX_VALUE, initialCapacity);
			// Captured before setScheduler replaces the table's scheduler.
			origSchedule = getScheduler().getSchedule();
			setScheduler(scheduler);
		}
		
		public UsageCountingHashtable(Scheduler scheduler) {
			this(INITIAL_CAPACITY, scheduler);
		}
		
		public int usage() {
			return size();
		}
	}

	
	/**
	 * The next run is the earliest next run of any table's own schedule; e.g. tables due at 5000
	 * and 3000 give 3000. With no tables it is Long.MAX_VALUE.
	 */
	class ExpirySchedule implements Schedule {
		
		public long nextRun(Runnable runnable, long when) {

			long rc = Long.MAX_VALUE;
			
			List l = getVectorOfUserTables();
			
			for (int i = 0; i < l.size(); i++) {
				UsageCountingHashtable h =
					(UsageCountingHashtable) l.get(i);
				long nextRun = h.origSchedule.nextRun(runnable, when);
				
				if (nextRun < rc)
					rc = nextRun;
			}

			return rc;
		}
		
		/**
		 * Nothing to reset; the next time is recomputed from the tables on every call.
		 */
		public void reset(){ }
	}
	
	/**
	 * Feeds auxiliary server changes under the session subtree into the model.
	 */
	class AuxserverListener implements NamespaceChangeListener,
			ObjectChangeListener {
		
		/**
		 * Registers for subtree changes with all attributes and objects returned, under an alarm.
		 */
		public void listen() throws NamingException {
			
			SearchControls search = new SearchControls(
					SearchControls.SUBTREE_SCOPE,
					0, 0, null, true, true);

			Alarm alarm = Alarm.setAlarm(auxServerTimeout);
			try {
				auxServerContext.addNamingListener(".../_session/", "(objectclass=*)",
						search, this);
			} finally { 
				if (alarm != null) {
					alarm.cancel();
				}
			}
		}
		
		public void namingExceptionThrown(NamingExceptionEvent evt) {
			// Listener failures are raised as a server error
			throw new JServerError(evt.getException(), true, true);
		}

		/**
		 * Events without a new binding are ignored.
		 */
		public synchronized void objectAdded(NamingEvent e) {
			if (e == null || e.getNewBinding() == null) {
				return;
			}
			objectUpdated(e);
		}
		
		/**
		 * A change that leaves a session suspended, with an owner and id present, whose owner
		 * OrphanedSessionRemover will orphan, ends that session instead of updating it. Otherwise,
		 * or if the attributes cannot be read, the change goes through objectUpdated.
		 */
		public void objectChanged(NamingEvent e) {
			Binding newBinding = e.getNewBinding();
			
			Attributes attribs = null;
			if (newBinding instanceof SearchResult) {
				attribs = ((SearchResult) newBinding).getAttributes();
			} else {
				try {
					attribs = ((DirContext) newBinding.getObject()).getAttributes("");
				} catch (NamingException nme) {
				}
			}
			// Suspended sessions whose owner will be orphaned are ended
			// instead of being updated.
			boolean ignoreEvent = false;
			
			if (attribs != null) {
				String stateValue =
					OrphanedSessionRemover.getAttributeValue(attribs, 
							"scottasessionstate");
				String userValue =
					OrphanedSessionRemover.getAttributeValue(attribs,
							"scottasessionowner");
				String sessionID = OrphanedSessionRemover.getAttributeValue(
						attribs,
						"scottasessionid");
				
				if ("suspended"
						.equalsIgnoreCase(stateValue) 
						&& userValue != null
						&& sessionID != null 
						&& OrphanedSessionRemover
								.willBeOrphaned(userValue)) {
					
					OrphanedSessionRemover.endSession(sessionID);
					ignoreEvent = true;
				}
			}
			if (!ignoreEvent) objectUpdated(e);
		}
		
		/**
		 * When the old binding yields no SessionId, its last name component is dropped and the
		 * rest is handed to deletePESessions. Otherwise the session is removed from its table and
		 * its cached id dropped afterwards.
		 */
		public void objectRemoved(NamingEvent e) {
			SessionId id = createSessionID(e.getOldBinding());
			
			if (id == null) {
				try {
					Name name = new CompositeName(e.getOldBinding().getName());
					name.remove(name.size() - 1);
					deletePESessions(name);
				} catch (InvalidNameException ine) {
				}
			} else {
				String key = id.toString();
				removeSession(key, false);
				SessionId.removeCachedSessionId(key);
			}
		}

		/**
		 * Renames are not acted on.
		 */
		public void objectRenamed(NamingEvent e) {
		}
	}
	
	/**
	 * NamingException subtype that terminateLaunchableSession handles separately.
	 */
	static class NoAuxServerNameException extends NamingException {
		
		private static final long serialVersionUID = -4688850348400854750L;
		
		public NoAuxServerNameException() {
			super();
		}
		
		public NoAuxServerNameException(String s) {
			super(s);
		}
	}
	
	/**
	 * Username to that user's session table; adds and empty-table removals take this map's
	 * monitor.
	 */
	private final Map<String, UsageCountingHashtable> usersSessionTables =
		new ConcurrentHashMap<String, UsageCountingHashtable>(INITIAL_SIZE);
	
	/**
	 * PE id to the session ids on that PE; the map is guarded by its own monitor, each list by the
	 * list's monitor.
	 */
	private final Map<String, List<String>> peidToSids =
		new HashMap<String, List<String>>(4 * INITIAL_SIZE);
	private final EventDirContext auxServerContext;
	private static IEmulatorSessionModel instance;
	/**
	 * Shared by every user table and run by the expirer thread started in the constructor.
	 */
	private Scheduler expiryScheduler;
}

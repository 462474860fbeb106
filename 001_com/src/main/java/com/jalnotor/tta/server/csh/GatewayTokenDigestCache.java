/*
 * Keeps an in-memory map from gateway tokens to a mapping string (a four-character type followed
 * by a session id), plus a reverse index from session id to tokens, and persists only APPL-typed
 * tokens through OnDiskCache as fixed-size records. The single instance is built at class load.
 * The OnDiskCache constructor starts the writer thread, readCache replays each stored record
 * through loadedFromDisk into addToken, and a directory listener is then registered on the views
 * context. Removal of a session entry in the directory, or a one-time purge run from the writer
 * thread after the startup delay, drops a session's tokens through removeMappings. One fair
 * read-write lock guards both maps.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.sessions.SessionId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

public class GatewayTokenDigestCache extends OnDiskCache implements ObjectChangeListener, NamespaceChangeListener 
{
	// formats:
	// token, type, sessionId

	public static final String TYPE_SOAP = "SOAP";
	public static final String TYPE_APP = "APPL";
	public static final String TYPE_DEVICE = "DEVC";
	public static final String TYPE_WEBSOCKET = "WEBS";

	/**
	 * Width of the type prefix of a mapping; each type constant is exactly this long, so
	 * parseMapping splits at index 4.
	 */
	private static final int TYPE_LENGTH = 4;
	/**
	 * Width of the token at the start of a disk record; loadedFromDisk assumes stored tokens are
	 * exactly 28 characters, followed by the four-character type and then the session id.
	 */
	private static final int TOKEN_LENGTH = 28;

	/**
	 * Fixed byte size of each disk record; OnDiskCache pads shorter records with blanks and writes
	 * a blank record when the bytes exceed this size.
	 */
	private static final int RECORD_SIZE = 575;

	protected static final String CACHE_FILENAME = "/var/info/gatewaytokendigestcache";

	private static GatewayTokenDigestCache m_instance;
	static
	{
		// Created eagerly at class load, so the cache file is read and the listener registered
		// before the first getInstance call returns.
		m_instance = new GatewayTokenDigestCache();
	}

	private EventDirContext m_viewsContext;
	// need a custom ReadWriteLock that counts reentrant requests. a
	// WriteLock going after a ReadLock on the same thread will always block
	// using a plain ReentrantReadWriteLock because of the counting. maybe look at
	// StampedLock
	private final ReentrantReadWriteLock m_lock;

	// Map of token -> type + digest
	private HashMap<String, String> m_cache = new HashMap<String, String>();
	// Map of sessionId -> tokens list. Used for removal on session logoff
	private HashMap<String, ArrayList<String>> m_sessionIdCache = new HashMap<String, ArrayList<String>>();

	/**
	 * Session ids of records loaded from disk, one entry per record; purgeCache strikes those that
	 * still have a live application session and removes the mappings of the rest.
	 */
	private ArrayList<String> m_purgeCandidates;
	// purge cache 5 minutes after initialization
	private long m_nextPurgeTime;

	/** singleton */
	protected GatewayTokenDigestCache()
	{
		super(CACHE_FILENAME, "GatewayTokenDigestCache thread", RECORD_SIZE);
		m_lock = new ReentrantReadWriteLock(true);
		// 300000 ms is the five-minute delay; purgeCache sets this to zero once it has run, so the
		// purge happens at most once.
		m_nextPurgeTime = System.currentTimeMillis() + 300000L;
		m_purgeCandidates = new ArrayList<String>();
		// Must run after m_purgeCandidates is created, since each loaded record adds its session
		// id there via loadedFromDisk.
		readCache();

		// Add a views listener for delete events
		addViewsListener();
	}

	public static GatewayTokenDigestCache getInstance()
	{
		return m_instance;
	}

	public void addToken(String token, String mapping)
	{
		addToken(token, mapping, null);
	}

	/**
	 * mapData is non-null only when a disk record is replayed; the token is then indexed in memory
	 * but not queued for writing again, because it is already on disk.
	 */
	protected void addToken(String token, String mapping, String[] mapData)
	{
		ReentrantReadWriteLock.WriteLock writeLock = m_lock.writeLock();
		writeLock.lock();
		boolean newToken = true;

		try
		{
			m_cache.put(token, mapping);

			if (mapData == null)
				mapData = parseMapping(mapping);
			else
				newToken = false;

			// mapData[1] is the session id; adding the same token twice appends it twice to that
			// session's list, while m_cache keeps one mapping.
			ArrayList<String> listOfTokens = m_sessionIdCache.get(mapData[1]);
			if (listOfTokens == null)
				listOfTokens = new ArrayList<String>();
			listOfTokens.add(token);
			m_sessionIdCache.put(mapData[1], listOfTokens);

			// Only APPL tokens are persisted; SOAP, DEVC and WEBS tokens live in memory only and
			// are gone after a restart.
			if (!mapData[0].equals(TYPE_APP))
				return;

			if (newToken)
				addToCache(token + mapping);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Puts the four-character type first, e.g. type "APPL" and "s1" give "APPLs1", which
	 * parseMapping splits back into {"APPL", "s1"}.
	 */
	public static String generateMapping(String token, String type)
	{
		return type + token;
	}

	/**
	 * Returns {type, sessionId} for a known token, or null when the token is absent.
	 */
	public String[] getMappedData(String token)
	{
		String[] result = null;
		ReentrantReadWriteLock.ReadLock readLock = m_lock.readLock();
		readLock.lock();

		try
		{

			String mapping = m_cache.get(token);
			if (mapping != null)
				result = parseMapping(mapping);
		}
		finally
		{
			readLock.unlock();
		}
		return result;
	}

	/**
	 * A mapping shorter than four characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private String[] parseMapping(String mapping)
	{
		String[] mapData = new String[2];
		mapData[0] = mapping.substring(0, TYPE_LENGTH);
		mapData[1] = mapping.substring(TYPE_LENGTH, mapping.length());
		return mapData;
	}

	public void removeMappings(String sessionId)
	{
		ReentrantReadWriteLock.WriteLock writeLock = m_lock.writeLock();
		writeLock.lock();
		// allSessions aren't stored to disk, so we won't try to remove them
		boolean removeFromDisk = false;

		try
		{
			ArrayList<String> listOfTokens = m_sessionIdCache.remove(sessionId);
			SessionId sesh = new SessionId(sessionId);
			// it's a bit kludgy to determine whether we're a "user"
			// session
			// here
			// also this doesn't really belong here in the first place
			if (sesh.getUsername() == null || sesh.getUsername().length() == 0)
				removeFromDisk = true;

			if (listOfTokens != null)
				for (String token : listOfTokens)
				{
					String mapping = m_cache.remove(token);

					// Disk records are freed only for session ids with no username; for a token
					// that was never written, such as a non-APPL one, the key is not in the disk
					// index, and the writer thread skips the queued entry because its index is
					// null.
					if (removeFromDisk)
						removeFromCache(token + mapping);
				}
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * OnDiskCache calls this on the writer thread after each disk write, so the purge runs only
	 * when a write happens after the delay has passed.
	 */
	@Override
	protected void purgeCache()
	{
		// Purge once, after the startup delay has passed, as long as the
		// list of candidate orphans is non-zero

		if (m_nextPurgeTime == 0)
			return;

		if (System.currentTimeMillis() < m_nextPurgeTime)
			return;

		m_nextPurgeTime = 0;

		if (m_purgeCandidates.size() == 0)
			return;

		try
		{
			// Searches the views subtree for application sessions, fetching only the session-id
			// attribute; the loop stops early once no candidates remain.
			SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, new String[] { "scottasessionid" },
					false, false);
			NamingEnumeration results = m_viewsContext.search("", "(objectclass=scottaapplicationsession)", controls);

			try
			{
				while (results.hasMore() && m_purgeCandidates.size() > 0)
				{
					SearchResult result = (SearchResult) results.next();
					Attributes attributes = result.getAttributes();
					// Removing via a singleton strips every duplicate of the id, since several
					// disk records can share one session.
					m_purgeCandidates.removeAll(Collections.singleton(attributes.get("scottasessionid").get().toString()));
				}
			}
			finally
			{
				results.close();
			}

			// The ids still left have no live application session, so their tokens are dropped
			// from memory, and from disk when the id carries no username.
			for (String sessionId : m_purgeCandidates)
				removeMappings(sessionId);
		}
		catch (Exception e)
		{
			CSHLogPolicy.POLICY.purgeGatewayCacheFailed(e);
		}
	}

	@Override
	protected void loadedFromDisk(String record)
	{
		String token = record.substring(0, TOKEN_LENGTH);
		String mapping = record.substring(TOKEN_LENGTH, record.length());
		String[] mapData = parseMapping(mapping);
		// Recorded before addToken so that a purge after the delay can check whether this session
		// still exists.
		m_purgeCandidates.add(mapData[1]);
		addToken(token, mapping, mapData);
	}

	private void addViewsListener()
	{
		// Add a views listener for delete events
		SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
		try
		{
			// The context is looked up once and reused when namingExceptionThrown registers the
			// listener again.
			if (m_viewsContext == null)
			{
				Context global = ServerPolicy.getServerPolicy().getInitialTFNContext();
				m_viewsContext = (EventDirContext) global.lookup(".../_service/sco/tta/views");
				m_viewsContext.addToEnvironment("java.naming.views.provider.search.excludeFailedDeref", "true");
			}
			// Watches the whole subtree for entries of class scottasession; only removals are
			// acted on.
			m_viewsContext.addNamingListener("", "(objectclass=scottasession)", controls, this);
		}
		catch (Exception e)
		{
			CSHLogPolicy.POLICY.viewsListenerFailed(e);
		}
	}

	@Override
	public void objectChanged(NamingEvent evt)
	{
	}

	@Override
	public void objectAdded(NamingEvent evt)
	{
	}

	@Override
	public void objectRemoved(NamingEvent evt)
	{
		try
		{
			// The old binding holds the removed entry's attributes; without a scottasessionid
			// attribute nothing is removed.
			SearchResult oldResult = (SearchResult) evt.getOldBinding();
			if (oldResult == null)
				return;

			Attributes attributes = oldResult.getAttributes();
			Attribute sessionIdAttribute = attributes.get("scottasessionid");
			if (sessionIdAttribute != null)
				removeMappings(sessionIdAttribute.get().toString());
		}
		catch (Exception e)
		{
			CSHLogPolicy.POLICY.gatewayCacheRemoveFailed(e);
		}
	}

	@Override
	public void objectRenamed(NamingEvent evt)
	{
	}

	@Override
	public void namingExceptionThrown(NamingExceptionEvent evt)
	{
		// The views listener was lost; re-add it.
		addViewsListener();
	}

}

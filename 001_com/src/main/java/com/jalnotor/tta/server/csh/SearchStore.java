/*
 * Keeps every session's cached searches in one process-wide cache, keyed by ids of the form
 * sessionID:dataStore-timestamp. addSearch checks the session's count against the "maxsearches"
 * application attribute, gives the search its id and time to live, and stores it. getSearch renews
 * that lifetime each time a search is fetched, and endSearch removes it. A search that is not
 * fetched in time can time out of the cache, after which lookups return null.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.tta.server.sessions.SessionModel;
import com.lorranix.tta.webservices.IAttributeNames;
import com.lorranix.tta.webservices.IFaultCodes;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class SearchStore extends DictionaryCache
	implements IAttributeNames, IFaultCodes {
/*----------------------------------------------------------------------------------------*/
	/** Serial identifier. */
	private static final long serialVersionUID = -8232920498221416528L;

/*----------------------------------------------------------------------------------------*/
	public static final String DATASTORE_ID = "DS";
	
	public static final String EMSESSION_ID = "ES";

	public static final String WTSESSION_ID = "WS";
	
	public static final String PRINT_ID = "PR";
	
	/**
	 * Used for the cache itself and as each search's time to live when "searchttl" is absent or
	 * not a number.
	 */
	public static final long DEFAULT_SEARCH_TTL = 1800000;

	public static final int DEFAULT_MAX_SEARCHES = 10;
	
	/** To make it a singleton. */
	private static volatile SearchStore store = null;
	
/*----------------------------------------------------------------------------------------*/

	private SearchStore() {
		super(DEFAULT_SEARCH_TTL, 1);
	}

	/*----------------------------------------------------------------------------------------*/

	public static SearchStore getStore() {
		// Locking on the class makes the null check and creation atomic, so concurrent first
		// callers share one store and only one cache thread is started.
		synchronized (SearchStore.class) {
			if (store == null) {
				store = new SearchStore();
				
				Thread thread = new Thread(store, "SearchStore thread");
				thread.start();
			}
		}
		return store;
	}

	public String addSearch(ClientSessionObject cso, CachedSearch search, String dataStore,
			HashMap dataStoreInfo, List<String> updatorIds) throws CSHException {
		String sessionID = cso.getLoginCtx().getSessionId();
		String maxSearchesStr = cso.getApplicationAttribute("maxsearches");

		int maxSearches = DEFAULT_MAX_SEARCHES;
		if ( maxSearchesStr != null ) {
			try {
				// A value that does not parse, such as "ten", leaves the default of 10.
				maxSearches = Integer.parseInt(maxSearchesStr);
			} catch ( NumberFormatException nfe ) {
				// Nothing to do - will use default of 10
			}
		}

		int sessionSearchCount = countSearchesForSession(sessionID);
		// The limit is inclusive: with maxsearches 3 and three searches already held, the fourth
		// throws Server.MaxSearches; a limit of 0 or below refuses every search.
		if (sessionSearchCount >= maxSearches) {
			throw new CSHException("Server.MaxSearches");
		}
		
		long ttl = DEFAULT_SEARCH_TTL;
		String searchTTLStr = cso.getApplicationAttribute("searchttl");

		if ( searchTTLStr != null ) {
			try {
				ttl = Long.parseLong(searchTTLStr);
			} catch ( NumberFormatException nfe ) {
				// Nothing to do - use default TTL
			}
		}

		// For session abc and data store DS this gives abc:DS- followed by the session model's
		// timestamp; countSearchesForSession finds it through the abc: prefix.
		String id = generateId(sessionID, dataStore);		
		search.setTTL(ttl);
		search.setId(id);
		search.addProcessedKeys(updatorIds);
		search.setAttributes(dataStoreInfo);
		
		// Store the search details in the cache. Use the id as the key.
		put(search.getId(), search, search.getTTL());
		return id;
	}

	/**
	 * End the search, if it is run by the given session.
	 * @param searchId
	 * @param sessionID
	 */
	public void endSearch(String searchId, String sessionID) throws CSHException{
		// Check that this user is running this search
		if ( !searchId.contains(":"+sessionID+"-") ) {
			throw new CSHException("Server.SearchNotFound");
		}
		
		// Also throws Server.SearchNotFound when the id passes the check but the search is no
		// longer cached, for example after it timed out or was already ended.
		removeSearch(searchId);		
	}

	/**
	 * Retrieve the search, renewing its time to live.
	 * @param searchId
	 * @param sessionID
	 * @return the search, or null if not found
	 */
	public CachedSearch getSearch(String searchId, String sessionID) {
		// Check that this user is running this search
		if ( !searchId.contains(":"+sessionID+"-") ) {
			return null;
		}
		
		return getSearch(searchId);
	}

	/*----------------------------------------------------------------------------------------*/

	private CachedSearch removeSearch(String id) throws CSHException {
		CachedSearch search = (CachedSearch) remove(id);
		
		if ( search == null ) {
			throw new CSHException("Server.SearchNotFound");
		}
		
		return search;
	}
	
	/*----------------------------------------------------------------------------------------*/

	private CachedSearch getSearch(String id) {
		// Taking the search out and putting it back with its own TTL restarts its lifetime, so a
		// search that is read regularly does not expire.
		CachedSearch search = (CachedSearch) remove(id);
		
		if ( search == null ) {
			// Might have timed out - this is not an error
			return null;
		}
		
		put(search.getId(), search, search.getTTL());
		return search;
	}

	/*----------------------------------------------------------------------------------------*/

	private int countSearchesForSession(String sessionID) {
		// Walks every key in the cache, so the cost grows with all sessions' searches, not just
		// this session's.
		Enumeration enumeration = keys();
		
		// The trailing colon keeps session ab from counting keys of session abc, since abc:DS-1
		// does not start with ab:.
		String sessionPrefix = sessionID+":";
		String key;
		int sessionCount = 0;
		
		while ( enumeration.hasMoreElements() ) {
			key = (String) enumeration.nextElement();
			if ( key.startsWith(sessionPrefix) ) {
				sessionCount++;
			}
		}
		
		return sessionCount;
	}
	
	/*----------------------------------------------------------------------------------------*/

	private String generateId(String sessionID, String dataStore) {
		StringBuilder generatedId = new StringBuilder();
		generatedId.append(sessionID);
		generatedId.append(":");
		generatedId.append(dataStore);
		generatedId.append("-");

		com.jalnotor.tta.server.sessions.ISessionModel model = SessionModel.getInstance();

		long timestamp = model.getUniqueTimeStamp();

		generatedId.append(timestamp);

		return generatedId.toString();
	}

	/*----------------------------------------------------------------------------------------*/
}

package com.jalnotor.tta.server.server.webservices;

import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.ConnectionCookieCache;
import com.jalnotor.tta.server.csh.CookieExpiry;
import com.jalnotor.tta.server.server.rest.RESTMasterConnectionInfo;
import com.jalnotor.tta.server.server.soap.SOAPMasterConnectionInfo;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;

import java.util.HashMap;
import java.util.Map;

/** Shared static tables for webservices cookie mappings and TCC overrides.
 */
public class WebservicesInfo
{
	private static final Map<String, String> tccOverrides = new HashMap<>();
	/**
	 * Maps each cookie to its server outpost cookie; every write locks this map.
	 */
	private static final Map<String, String> cookieTable;
	// this contains the old cookie mappings
	private static final DictionaryCache cookieMappingTable;
	private static int initialSize;

	static {
		// see what we can get from the policy
		IServerPolicy policy = ServerPolicy.getServerPolicy();
		// Above 10 sessions, the capacity keeps the default 0.75 load factor from forcing a
		// resize; for example, 30 sessions gives 4*30/3+1 = 41.
		int maxValue = policy.getMaxWebtopSessions();
		if (maxValue > 10) {
			// work out the default initial size to prevent a resize later.
			// prevent the need to grow or shrink.
			initialSize = ((4 * maxValue) / 3) + 1;
		} else {
			initialSize = 16;
		}

		cookieTable = new HashMap<>(initialSize);

		// Entry lifetime in seconds is the reconnection timer plus two keep-alives;
		// DictionaryCache is passed it in milliseconds.
		int aliveTimer = policy.getSOReconnectionTimer() + (2 * policy.getSessionAIPKeepAlive());
		cookieMappingTable = new DictionaryCache(aliveTimer*1000, 2 * initialSize);
		// The cache runs on its own started thread.
		Thread dcThread = new Thread(cookieMappingTable, "TCC cookie mapping thread");
		dcThread.start();
	}

    public static int getInitialSize()
    {
    	return initialSize;
    }
	public static void setTccOverride(String canton, String baseURL)
	{
		if ( canton != null && baseURL != null )
		{
			synchronized( tccOverrides )
			{
				tccOverrides.put( canton, baseURL );
			}
		}
	}
	/**
	 * Returns the live map itself, so callers reading it are not synchronized with setTccOverride.
	 */
	public static Map<String, String> getTccOverrides()
	{
		return tccOverrides;
	}
    /**
	 * Updating the cookie mapping table.
     * @param oldCookie the cookie used as the key.
     * @param newCookie  the cookie mapped to it
	 */
	public static void storeServerOutpostMapping(String oldCookie, String newCookie)
	{
		synchronized (cookieTable)
		{
			cookieTable.put(oldCookie, newCookie);
		}
		ConnectionCookieCache.getInstance().addCookie(oldCookie);
	}
	/**
	 * Remove the cookie mapping given
	 */
	public static void removeServerOutpostMapping(String webservicesCookie)
	{
		if (webservicesCookie != null)
		{
			synchronized (cookieTable)
			{
				cookieTable.remove(webservicesCookie);
			}
			ConnectionCookieCache.getInstance().removeCookie(webservicesCookie);
		}
	}

	/**
     * Returns the cookie mapped to the given one, or null if there is no mapping.
	 */
	public static String getServerOutpostMapping(String newCookie)
	{
		synchronized (cookieTable)
		{
			return cookieTable.get(newCookie);
		}
	}

	/**
     * Moves the mapping held under the old cookie to the new cookie.
	 *
     */
    public static void updateServerOutpostMapping(String oldCookie, String newCookie, boolean addOldRef)
	{
        synchronized (cookieTable)
        {
            // An unknown old cookie maps the new cookie to null.
            final String mappingCookie = cookieTable.get(oldCookie);
            cookieTable.put(newCookie, mappingCookie);

       if(addOldRef) {
          // Keep the reference of the old client cookie entry.
          CookieExpiry expiry = new CookieExpiry(mappingCookie);

          // Add the client cookie to the old mapping table and remove the
          // client cookie from the old map.
          addOldCookieMapping(oldCookie, expiry);
       }

           cookieTable.remove(oldCookie);
        }

        ConnectionCookieCache.getInstance().updateCookie(oldCookie, newCookie);
	}

    /**
     * Replaces the value mapped to the given API cookie.
     *
     * @param apiCookie
     *   The cookie whose mapping is replaced.
     * @param authCookie
     *   The new value to map to it.
     *
     * @return
     *   The previous value mapped to apiCookie.
     */
    public static String transferServerOutpostMapping(String apiCookie, String authCookie)
    {
        synchronized (cookieTable)
        {
            return cookieTable.put (apiCookie, authCookie);
        }
    }

	/**
	 * Add element to the cookie mapping table to handle stale cookies in transition.
	 */
	public static void addOldCookieMapping(String cookie, CookieExpiry entry)
	{
		cookieMappingTable.put(cookie, entry);
	}
	/**
	 * Remove element from the cookie mapping table.
	 */
	public static void removeOldCookieMapping(String cookie)
    {
		cookieMappingTable.remove(cookie);
   }
	/**
	 * Returns the item from the mapping table.
	 */
	public static CookieExpiry getOldCookieMapping(String cookie)
	{
		return (CookieExpiry) cookieMappingTable.get(cookie);
	}

	/**
	 * Look for the webservices connection info in the SOAP and REST masters.
	 *
	 * @param sessid The parameters from the session
	 * @return the webservices connection info or null if no WebservicesConnectionInfo is found.
	 */
	public static WebservicesConnectionInfo findConnectionInfo(SessionIdentifier sessid) {
		// Called only so that a null identifier throws before either master is searched.
		sessid.getSessionId(); // fails fast on a null identifier
		WebservicesConnectionInfo wsci;

		// The SOAP master is searched first; REST is searched only when SOAP has no match.
		wsci = SOAPMasterConnectionInfo.getInstance().getNamedConnectionInfo(sessid);
		if ( wsci == null )
			wsci = RESTMasterConnectionInfo.getInstance().getNamedConnectionInfo(sessid);

		return wsci;
	}
}

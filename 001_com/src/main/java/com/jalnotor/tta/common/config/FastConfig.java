package com.jalnotor.tta.common.config;

import java.util.BitSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Cache of configuration items.
 * 
 */
public class FastConfig implements ConfigChangeListener {
	// Fields used to indicate which values are cached by the FastConfig -
	// no particular connection with actual values here,
	// just to keep tidy.
	private static final int USE_SKID = 0;
	private static final int AD_GC = 1;
	private static final int ALLOW_JOIN = 2;
	private static final int ENHANCED_LOGGING = 3;
	private static final int ACCEPTING_SSL = 4;
	private static final int MAX_WEBTOP_SESS = 5;
	private static final int AIP_KEEPALIVE = 6;
	private static final int WEBTOP_SESS_IDLE = 7;
	private static final int SO_RECONNECT_TIME = 8;
	private static final int MAX_PROCESSED_REQ = 9;
	// Bit set indicates which values are currently in the cache
	private final BitSet m_Cached = new BitSet();
	private boolean m_UseSkid;
	private Boolean m_ADGC;
	private boolean m_AllowJoin;
	private boolean m_EnhancedLogging;
	private boolean m_AcceptingSSL;
	private int m_MaxWebtopSessions;
	private int m_AIPKeepAlive;
	private int m_WebtopSessionIdleTimeout;
	private int m_SOReconnectTimeout;
	private int m_MaxProcessedRequests;
	private final Map<String, Boolean> m_ComponentEnabled = new Hashtable<>();
	private String m_PeerDNSName;
	private String m_LdapURL;
	private String m_AcceptNewConnections;
	private String m_DeviceMappingEmergencyDrive;
	private final Map<String, String> m_AcceptNewConnectionsNamed = new Hashtable<>();
	private String m_Tier3LBAlgorithm;
	/**
	 * Counts change events that arrived while another thread held the write lock. It is guarded by
	 * m_pendingMon.
	 */
	private int m_pendingUpdates;
	private final Object m_pendingMon = new Object();
	/**
	 * The write lock is only taken in configChanged; the getters and setters shown never take it.
	 */
	private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock(
			true /* fair */);

	/**
	 * Empties the cache on every config change. The tryLock with no wait means that only one
	 * thread clears at a time. Threads that lose the race add to the pending count and return
	 * straight away, and the holder then clears once more for them. So three changes that arrive
	 * together cause at most two clears, not three.
	 */
	public void configChanged(ConfigChangeEvent evt) {
		boolean acquired = false;
		// The lock attempt and the pending count are handled under the same monitor as the check
		// at the end of the loop. This stops a request from being counted after the holder has
		// decided to stop. An interrupt is treated as failing to get the lock, so the event is
		// left pending.
		synchronized (m_pendingMon) {
			try {
				acquired = m_lock.writeLock().tryLock(0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			if (!acquired) {
				// another thread is updating; it will run the update again
				m_pendingUpdates++;
				return;
			} // else, we've got it.
		}
		try {
			do {
				doUpdate();
				synchronized (m_pendingMon) {
					// The loop ends only once no new requests have arrived, and the lock is released
					// under the same monitor, so a change is never lost while the lock is held.
					if (m_pendingUpdates == 0) {
						m_lock.writeLock().unlock();
						acquired = false;
						break;
					} else {
						m_pendingUpdates = 0;
					}
				}
			} while (true);
		} finally {
			if (acquired) {
				m_lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Clearing the bits invalidates the primitive values without resetting them. Callers must
	 * check is...() before trusting get...().
	 */
	private void doUpdate() {
		synchronized (m_Cached) {
			m_Cached.clear();
		}
		m_ComponentEnabled.clear();
		m_PeerDNSName = null;
		m_LdapURL = null;
		m_AcceptNewConnections = null;
		m_DeviceMappingEmergencyDrive = null;
		m_Tier3LBAlgorithm = null;
		synchronized (m_AcceptNewConnectionsNamed) {
			m_AcceptNewConnectionsNamed.clear();
		}
	}

	/**
	 * Access to m_Cached is synchronized because BitSet is not thread-safe.
	 */
	private void set(int bit) {
		synchronized (m_Cached) {
			m_Cached.set(bit);
		}
	}

	/**
	 * Return whether the value with the given index is cached.
	 * 
	 * @return true if the value is cached.
	 */
	private boolean get(int bit) {
		synchronized (m_Cached) {
			return m_Cached.get(bit);
		}
	}

	/**
	 * Return whether the ssl connection state is cached.
	 * 
	 * @return true if the ssl connection state is cached.
	 */
	public boolean isAcceptingSSLConnections() {
		return get(ACCEPTING_SSL);
	}

	/**
	 * Return whether the server is accepting ssl connection requests.
	 * 
	 * @return true if server is accepting ssl requests.
	 */
	public boolean getAcceptingSSLConnections() {
		return m_AcceptingSSL;
	}

	/**
	 * @param a
	 *            If true, server will accept ssl requests.
	 */
	public void setAcceptingSSLConnections(boolean a) {
		m_AcceptingSSL = a;
		set(ACCEPTING_SSL);
	}

	/**
	 * Return whether the session joining state is cached
	 * 
	 * @return true if the session joining state is cached.
	 */
	public boolean isAllowSessionJoining() {
		return get(ALLOW_JOIN);
	}

	/**
	 * Return whether session joining is allowed
	 * 
	 * @return true if session joining is allowed.
	 */
	public boolean getAllowSessionJoining() {
		return m_AllowJoin;
	}

	/**
	 * @param a
	 *            If true, session joining shall be allowed
	 */
	public void setAllowSessionJoining(boolean a) {
		m_AllowJoin = a;
		set(ALLOW_JOIN);
	}

	/**
	 * Returns whether the SKID state is cached.
	 * 
	 * @return true if the SKID state is cached.
	 */
	public boolean isUseSkidAvailable() {
		return get(USE_SKID);
	}

	/**
	 * Returns whether SKID is enabled.
	 * 
	 * @return true is SKID is enabled.
	 */
	public boolean getUseSkid() {
		return m_UseSkid;
	}

	/**
	 * @param a
	 *            if true, SKID will be enabled.
	 */
	public void setUseSkid(boolean a) {
		m_UseSkid = a;
		set(USE_SKID);
	}

	/**
	 * Returns whether the AD GC setting is cached.
	 * 
	 * @return true if the setting is cached.
	 */
	public boolean isADAlwaysUsingGC() {
		return get(AD_GC);
	}

	/**
	 * Returns whether AD always uses the GC.
	 * 
	 * @return the cached setting, which may be null
	 */
	public Boolean getADAlwaysUsingGC() {
		return m_ADGC;
	}

	/**
	 * Sets whether AD always uses the GC
	 * 
	 * @param a
	 *            TRUE, FALSE or null
	 */
	public void setAlwaysUsingGC(Boolean a) {
		m_ADGC = a;
		set(AD_GC);
	}

	/**
	 * Returns whether the enhanced logging state is cached.
	 * 
	 * @return true if the enhanced logging state is cached.
	 */
	public boolean isEnhancedLogging() {
		return get(ENHANCED_LOGGING);
	}

	/**
	 * Returns whether enhanced logging is enabled.
	 * 
	 * @return true is enhanced logging is enabled.
	 */
	public boolean getEnhancedLogging() {
		return m_EnhancedLogging;
	}

	/**
	 * @param a
	 *            If true, enhanced logging will be enabled.
	 */
	public void setEnhancedLogging(boolean a) {
		m_EnhancedLogging = a;
		set(ENHANCED_LOGGING);
	}

	/**
	 * isComponentEnabled
	 * 
	 * @param componentName
	 * @return true if the state of the component is cached.
	 */
	public boolean isComponentEnabled(String componentName) {
		return m_ComponentEnabled.containsKey(componentName);
	}

	/**
	 * getComponentEnabled
	 * 
	 * @param componentName
	 * @return the cached state, or null if not cached
	 */
	public Boolean getComponentEnabled(String componentName) {
		return m_ComponentEnabled.get(componentName);
	}

	/**
	 * setComponentEnabled
	 * 
	 * @param componentName
	 * @param enabled
	 */
	public void setComponentEnabled(String componentName, Boolean enabled) {
		// Hashtable rejects null keys and null values, so a null name or a null enabled throws a
		// NullPointerException.
		m_ComponentEnabled.put(componentName, enabled);
	}

	/**
	 * Returns the cached peerDNSName
	 * 
	 * @return peerDNSName if cached, otherwise null.
	 */
	public String getPeerDNSName() {
		return m_PeerDNSName;
	}

	/**
	 * @param a
	 *            the peerDNSName to cache.
	 */
	public void setPeerDNSName(String a) {
		m_PeerDNSName = a;
	}

	/**
	 * Returns the ldap URL is it is cached
	 * 
	 * @return ldap URL is cached, otherwise null
	 */
	public String getLdapURL() {
		return m_LdapURL;
	}

	/**
	 * @param a
	 *            the ldap URL to cache.
	 */
	public void setLdapURL(String a) {
		m_LdapURL = a;
	}

	/**
	 * Return whether the max webtop sessions is cached
	 * 
	 * @return true if the max webtop sessions is cached.
	 */
	public boolean isMaxWebtopSessions() {
		return get(MAX_WEBTOP_SESS);
	}

	/**
	 * Return the max webtop sessions.
	 * 
	 * @return max webtop sessions.
	 */
	public int getMaxWebtopSessions() {
		return m_MaxWebtopSessions;
	}

	/**
	 * @param m
	 *            Max webtop sessions.
	 */
	public void setMaxWebtopSessions(int m) {
		m_MaxWebtopSessions = m;
		set(MAX_WEBTOP_SESS);
	}

	/**
	 * Return whether the AIP Keepalive is cached
	 * 
	 * @return true if the AIP Keepalive is cached.
	 */
	public boolean isAIPKeepAlive() {
		return get(AIP_KEEPALIVE);
	}

	/**
	 * Return the AIP Keepalive.
	 * 
	 * @return AIP Keepalive.
	 */
	public int getAIPKeepAlive() {
		return m_AIPKeepAlive;
	}

	/**
	 * @param m
	 *            AIP Keepalive.
	 */
	public void setAIPKeepAlive(int m) {
		m_AIPKeepAlive = m;
		set(AIP_KEEPALIVE);
	}

	/**
	 * Return whether the webtop session idle timeout is cached
	 * 
	 * @return true if the webtop session idle timeout is cached.
	 */
	public boolean isWebtopSessionIdleTimeout() {
		return get(WEBTOP_SESS_IDLE);
	}

	/**
	 * Return the webtop session idle timeout.
	 * 
	 * @return webtop session idle timeout.
	 */
	public int getWebtopSessionIdleTimeout() {
		return m_WebtopSessionIdleTimeout;
	}

	/**
	 * @param m
	 *            Webtop session idle timeout.
	 */
	public void setWebtopSessionIdleTimeout(int m) {
		m_WebtopSessionIdleTimeout = m;
		set(WEBTOP_SESS_IDLE);
	}

	/**
	 * Return whether the SO reconnect timeout is cached
	 * 
	 * @return true if the SO reconnect timeout is cached.
	 */
	public boolean isSOReconnectTimeout() {
		return get(SO_RECONNECT_TIME);
	}

	/**
	 * Return the SO reconnect timeout.
	 * 
	 * @return SO reconnect timeout.
	 */
	public int getSOReconnectTimeout() {
		return m_SOReconnectTimeout;
	}

	/**
	 * @param m
	 *            SO reconnect timeout.
	 */
	public void setSOReconnectTimeout(int m) {
		m_SOReconnectTimeout = m;
		set(SO_RECONNECT_TIME);
	}

	/**
	 * Return the new connection state,
	 * 
	 * @return new connection state,
	 */
	public String getAcceptNewConnections() {
		return m_AcceptNewConnections;
	}

	/**
	 * @param a
	 *            the new connection state to cache.
	 */
	public void setAcceptNewConnections(String a) {
		m_AcceptNewConnections = a;
	}

	/**
	 * Return the device mapping emergency drive letter,
	 * 
	 * @return device mapping emergency drive letter,
	 */
	public String getDeviceMappingEmergencyDrive() {
		return m_DeviceMappingEmergencyDrive;
	}

	/**
	 * @param a
	 *            the emergency drive letter to cache.
	 */
	public void setDeviceMappingEmergencyDrive(String a) {
		m_DeviceMappingEmergencyDrive = a;
	}

	/**
	 * Returns whether new connection state for component name isCached
	 * 
	 * @return true if the new connection state is cached, otherwise false.
	 */
	public boolean isAcceptNewConnections(String name) {
		return m_AcceptNewConnectionsNamed.containsKey(name);
	}

	/**
	 * Returns the new connection state for component name
	 * 
	 * @return new connection state if it is cached, otherwise null
	 */
	public String getAcceptNewConnections(String name) {
		return m_AcceptNewConnectionsNamed.get(name);
	}

	/**
	 * @param name
	 *            Component name for which to set new connection state
	 * @param a
	 *            the new connection state to cache.
	 */
	public void setAcceptNewConnections(String name, String a) {
		// A null name or value throws a NullPointerException here as well, since this map is a
		// Hashtable.
		m_AcceptNewConnectionsNamed.put(name, a);
	}

	/**
	 * Returns Tier3 load balancing algorithm
	 * 
	 * @return the algorithm, or null is not found
	 */
	public String getTier3LBAlgorithm() {
		return m_Tier3LBAlgorithm;
	}

	/**
	 * @param s
	 *            the algorithm to cache.
	 */
	public void setTier3LBAlgorithm(String s) {
		m_Tier3LBAlgorithm = s;
	}

	/**
	 * Return whether the max processed requests is cached
	 * 
	 * @return true if the max processed requests is cached.
	 */
	public boolean isMaxProcessedRequests() {
		return get(MAX_PROCESSED_REQ);
	}

	/**
	 * Return the max processed requests.
	 * 
	 * @return max processed requests.
	 */
	public int getMaxProcessedRequests() {
		return m_MaxProcessedRequests;
	}

	/**
	 * @param m
	 *            Max processed requests.
	 */
	public void setMaxProcessedRequests(int m) {
		m_MaxProcessedRequests = m;
		set(MAX_PROCESSED_REQ);
	}
}

package com.jalnotor.tta.server.loadbalancing.common;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.loadbalancing.log.LoadBalancingLogPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CompositeName;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

// Tracks the number of application sessions on each T2 and T3 host
public class SessionLoadTable {

    // Max retries when reinitialising
    private static final int MAX_REINIT_ATTEMPTS = 100;
    
    // The logging mechanism
    private final LoadBalancingLogPolicy log = LoadBalancingLogPolicy.POLICY; //! read-only after initialization

    /**
     * Registers the listener here, so directory events can start updating the maps as soon as this
     * returns.
     */
    public SessionLoadTable() {
        t2Sessions = new ConcurrentHashMap<String, SessionCount>();
        t3Sessions = new ConcurrentHashMap<String, SessionCount>();
        listener = new SessionChangeListener(this);
    }

    /**
     * Clears both maps and rebuilds them from every application session in the views tree.
     */
    public final void reinitialise() {
        // Skip the rebuild if the lock is already taken.
        if (!this.wLock.tryLock()) {
            // A held lock means a rebuild or synchronisation is in progress, so this call returns
            // at once without waiting.
            return;
        }
        
        try {
            // Prevent 'corrupt' counts by resetting them before updating
            // them
            t2Sessions.clear();
            // Clearing before counting stops old values being added to; events arriving during the
            // rebuild still change the live maps.
            t3Sessions.clear();

            try {
                // Get all application sessions in Views
                Enumeration sessions = getAllAppSessions();
                int retries = 0;
                // Stops after 101 failures in a row; a success resets the counter, so scattered
                // bad entries do not end the rebuild.
                while (sessions.hasMoreElements() && retries <= MAX_REINIT_ATTEMPTS) {
                    try {
                        SearchResult session = (SearchResult)sessions.nextElement();
                        Attributes attrs = session.getAttributes();
                        this.incrementT2Count((String)attrs.get("scottasessionpeerdnsname").get());
                        this.incrementT3Count((String)attrs.get("scottasessionlaunchhostname").get());
                        retries = 0;
                    } catch (Exception ex) {
                        // Logs only the first failure of a run and the one at the limit, to keep
                        // the log small.
                        if (retries == 0 || retries == MAX_REINIT_ATTEMPTS) {
                            log.sessionLoadTableInitError(ex);
                        }
                        retries++;
                    }
                }
            } catch (NamingException nex) {
                // A missing sessions subtree just means no sessions, so it is not logged.
                if (!(nex instanceof javax.naming.NameNotFoundException)) {
                    log.sessionLoadTableInitError(nex);
                }
            } catch (com.jalnotor.tta.common.config.ConfigException ce) {
                log.sessionLoadTableInitError(ce);
            } catch (Exception e) {
                log.sessionLoadTableInitError(e);
            }
        } finally {
            this.wLock.unlock();
        }
    }

    /**
     * Returns one count per host in the group, in group order, adding a zero entry for hosts not
     * yet seen.
     */
    private Enumeration getSessionCounts(LaunchGroup servers, ConcurrentMap<String, SessionCount> theMap) {
        List results = new ArrayList();
        Iterator e = servers.iterator();
        while (e.hasNext()) {
            LaunchHost s = (LaunchHost)e.next();
            String name = s.getPeername();
            SessionCount c = theMap.get(name);
            if (c == null) {
                c = new SessionCount(name, 0);
                // The returned object is a fresh instance, not the one just stored, so later
                // increments to the map entry do not show in it.
                addSessionCount(name, 0, theMap);
            }
            results.add(c);
        }
        return Collections.enumeration(results);
    }

    public Enumeration getT2SessionCounts(LaunchGroup servers) {
        return getSessionCounts(servers, t2Sessions);
    }

    public Enumeration getT3SessionCounts(LaunchGroup servers) {
        return getSessionCounts(servers, t3Sessions);
    }

    /**
     * This method has been replaced by the method that takes a LaunchGroup as
     * the parameter which ensures that all hosts have a session count in the
     * returned enumeration.
     *
     * @return t2 session information
     * @deprecated
     */
    @Deprecated
    public Enumeration getT2SessionCounts() {
        return Collections.enumeration(t2Sessions.values());
    }

    /**
     * This method has been replaced by the method that takes a LaunchGroup as
     * the parameter which ensures that all hosts have a session count in the
     * returned enumeration.
     *
     * @return t3 session information
     * @deprecated
     */
    @Deprecated
    public Enumeration getT3SessionCounts() {
        return Collections.enumeration(t3Sessions.values());
    }

    /**
     * Missing hosts get a stored zero entry, so the result is never null unless another thread
     * removes it.
     */
    private SessionCount getCount(String hostname, ConcurrentMap<String, SessionCount> theMap) {
        SessionCount result = theMap.get(hostname);
        if (result == null) {
            this.addSessionCount(hostname, 0, theMap);
            result = theMap.get(hostname);
        }
        return result;
    }

    /**
     * Get the load count for a specific hostname, this will return a default
     * count of 0 if this is not in the Table.
     *
     * @param hostname
     * @return SESSION COUNT
     */
    public SessionCount getT2Count(String hostname) {
        return getCount(hostname, t2Sessions);
    }

    /**
     * Get the load count for a specific hostname, this will return a default
     * count of 0 if this is not in the Table.
     *
     * @param hostname
     * @return SESSION COUNT
     */
    public SessionCount getT3Count(String hostname) {
        return getCount(hostname, t3Sessions);
    }

    /**
     * Adds an entry for the host unless one already exists, keeping any existing count.
     */
    private SessionCount addSessionCount(String host, int count, ConcurrentMap theMap) {
        log.sessionLoadTableAdd(host, count);
        return (SessionCount)theMap.putIfAbsent(host, new SessionCount(host, count));
    }

    protected void incrementCount(String hostname, ConcurrentMap theMap) {
        SessionCount count = (SessionCount)theMap.get(hostname);
        // A new host is added atomically; if another thread added it first, that entry is
        // incremented instead.
        if (count == null) {
            count = (SessionCount)theMap.putIfAbsent(hostname, new SessionCount(hostname, 1));
            if (count != null) {
                count.increment();
            }
        } else {
            count.increment();
        }
    }

    protected void incrementT2Count(String hostname) {
        this.incrementCount(hostname, t2Sessions);
        SessionCount s = t2Sessions.get(hostname);
        int count = (s != null) ? s.getCount() : 0;
        log.sessionLoadTableIncrement("T2: " + hostname, count);
    }

    protected void incrementT3Count(String launchhostname) {
        this.incrementCount(launchhostname, t3Sessions);
        SessionCount s = t3Sessions.get(launchhostname);
        int count = (s != null) ? s.getCount() : 0;
        log.sessionLoadTableIncrement("T3: " + launchhostname, count);
    }

    protected void decrementCount(String hostname, ConcurrentMap<String, SessionCount> theMap) {
        SessionCount count = theMap.get(hostname);
        // Don't create a new count object here - it will only record negative
        // numbers...
        if (count == null) {
            return;
        }
        count.decrement();
    }

    protected void decrementT2Count(String hostname) {
        this.decrementCount(hostname, t2Sessions);
        SessionCount s = t2Sessions.get(hostname);
        int count = (s != null) ? s.getCount() : 0;
        log.sessionLoadTableDecrement("T2: " + hostname, count);
    }

    protected void decrementT3Count(String launchhostname) {
        this.decrementCount(launchhostname, t3Sessions);
        SessionCount s = t3Sessions.get(launchhostname);
        int count = (s != null) ? s.getCount() : 0;
        log.sessionLoadTableDecrement("T3: " + launchhostname, count);
    }

    Enumeration getAllAppSessions() throws NamingException, com.jalnotor.tta.common.config.ConfigException {
        String[] requiredAttrs = {"scottasessionpeerdnsname",
                                  "scottasessionlaunchhostname"};

        SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE,
                                                     0,0,requiredAttrs, false, false);

        // The environment flag is added to the looked-up root, which the search below then uses.
        DirContext root = (DirContext)ServerPolicy.getServerPolicy().getInitialTFNContext().lookup("");
        // Exclude entries whose dereference failed from the search results
        root.addToEnvironment("java.naming.views.provider.search.excludeFailedDeref", "true");

        return root.search(new CompositeName(".../_service/sco/tta/views/_app"),
                           "(objectclass={0})", new String[]{"scottaapplicationsession"}, controls);
    }

    /**
     * Must follow startSynch on the same thread: reinitialise reenters the held write lock, and
     * this unlock releases the hold taken by startSynch.
     */
    public void synchComplete() {
        try {
            reinitialise();
        } finally {
            this.wLock.unlock();
        }
    }

    public void startSynch() {
        // Holding the lock here makes listener-triggered reinitialise calls skip until
        // synchComplete.
        this.wLock.lock();
    }

    // Write lock held while the tables are rebuilt
    private final ReentrantReadWriteLock m_Lock = new ReentrantReadWriteLock(true);
    private final ReentrantReadWriteLock.WriteLock wLock = m_Lock.writeLock();
    private final ConcurrentMap<String, SessionCount> t2Sessions;
    private final ConcurrentMap<String, SessionCount> t3Sessions;
    private final SessionChangeListener listener; //! Read-only after initialization

    // A class to keep information (server name and count)
    // about the number of sessions on each of this component's
    // prospective servers
    public static class SessionCount {

        /**
         * Counts never go below zero; reads of count are not synchronised.
         */
        protected SessionCount(String host, int count) {
            this.host = host;
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public String getHost() {
            return host;
        }

        public synchronized void increment() {
            count++;
        }

        public synchronized void decrement() {
            // Prevent negatives
            if (count > 0) {
                count--;
            } else {
                // Any negative starting value is reset to zero on the next decrement.
                count = 0;
            }
        }
        private int count;
        private String host;	//! Read only after initialization.
    }
}

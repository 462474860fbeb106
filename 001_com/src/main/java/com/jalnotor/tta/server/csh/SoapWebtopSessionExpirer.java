package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.cache.Cache;
import com.jalnotor.cid.cache.CachedObject;
import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Singleton that holds two timed cache entries per webtop session: one keyed "TCC:"+id for the
 * reconnection timer and one keyed by the bare id for the idle timeout. When an entry expires, its
 * Session either re-inserts itself with the remaining time or disconnects the webtop session.
 */
public final class SoapWebtopSessionExpirer {
    private static int INITIAL_SIZE;
    private static SoapWebtopSessionExpirer m_instance = null;
    private static final String TCCPREFIX = "TCC:";

    private final DictionaryCache m_sessions;
    private final IServerPolicy m_policy = ServerPolicy.getServerPolicy();

    static {
        int nsessions = ServerPolicy.getServerPolicy().getMaxWebtopSessions();
        // Sized so the expected session count stays under a 0.75 load factor, e.g. 30 sessions
        // gives 4*30/3+1 = 41; small limits fall back to 16.
        if (nsessions > 10) INITIAL_SIZE = 4 * nsessions/3 + 1;
        else INITIAL_SIZE = 16;
    }

    /**
     * Creation is guarded by the class lock, so only one expirer and one expiry thread are ever
     * started.
     */
    public static SoapWebtopSessionExpirer getExpirer() {
        synchronized (SoapWebtopSessionExpirer.class) {
            if (m_instance == null) m_instance = new SoapWebtopSessionExpirer();
            return m_instance;
        }
    }

    private SoapWebtopSessionExpirer() {
        int seconds = m_policy.getSOReconnectionTimer();
        // The policy timer is in seconds and the cache takes milliseconds.
        m_sessions = new DictionaryCache(seconds*1000, INITIAL_SIZE);
        // The cache itself is the Runnable, and this thread drives expiry callbacks for every
        // entry.
        Thread dracula = new Thread(m_sessions, "SOAP webtop session expirer thread");
        dracula.start();
    }

    public void addSession(String sessionId, WebtopSessionObject webtopSession,
                           WebservicesConnectionInfo info,
                           IServerPolicy policy, boolean admin) {
        // A session that already has a bare-id entry is left alone, so repeated calls do not reset
        // its timers.
        if (m_sessions.get(sessionId) != null)
            return;

        try {
            // A zero timer means no entry is created, so this timeout never fires for the session.
            long timeout = policy.getSOReconnectionTimer() * 1000;
            if (timeout != 0) {
                Session sh = new Session(info, admin, timeout);
                // Failures in the two blocks are caught separately, so a failed TCC entry still
                // lets the idle-timeout entry be added.
                insertSessionEntry("TCC:"+sessionId, sh, timeout);
            }
        } catch (Exception e) {
            CSHLogPolicy.POLICY.addIdleTimeoutTccFailed(sessionId, e);
        }

        try {
            long timeout = policy.getWebtopSessionIdleTimeout() * 1000;
            if (timeout != 0) {
                Session sh = new Session(info, admin, timeout);
                insertSessionEntry(sessionId, sh, timeout);
            }
        } catch (Exception e) {
            CSHLogPolicy.POLICY.addIdleTimeoutFailed(sessionId, e);
        }
    }

    private void insertSessionEntry(String id, Session sess, long timeout) {
        m_sessions.put(id, sess, timeout);
    }

    public void removeSession(String id) {
        // Both keys are removed because addSession may have created either or both.
        m_sessions.remove(id);
        m_sessions.remove("TCC:"+id);
    }

    class Session implements CachedObject {
        private WebservicesConnectionInfo m_info;
        private boolean            m_IsAdmin;
        private long               m_Timeout;

        public Session(WebservicesConnectionInfo info, boolean admin, long timeout) {
            m_info = info;
            m_IsAdmin = admin;
            m_Timeout = timeout;
        }
    
        public void objectAdded(Cache dictionaryCache, Object obj) {
        }

        public void objectRemoved(Cache dictionaryCache, Object obj) {
        }

        /**
         * Returning without re-inserting leaves the entry gone for good, so every path that keeps
         * watching must call insertSessionEntry again.
         */
        public void objectExpired(Cache dictionaryCache, Object key) {

            String id = null;
            boolean timedOut = false;
            WebtopSessionObject webtopSession = null;

            // Keys with the TCC prefix track the terminal client connection
            // timeout; other keys track the webtop session idle timeout.

            try {
                id = key.toString();
                if (id.startsWith(TCCPREFIX)) {
                    String trueid = id.substring(TCCPREFIX.length());
                    com.jalnotor.tta.server.sessions.IWebtopSessionModel model = WebtopSessionModel.getInstance();
                    webtopSession = (WebtopSessionObject)model.getSession(trueid);
                    // If the session has already left the model, there is nothing to disconnect.
                    if (webtopSession == null)
                        return;

                    // Has the component (TCC) timed out?
                    timedOut = checkTccTimeout(id, webtopSession);
                    // Admin sessions never time out on the TCC check, but they are still audited
                    // below.
                    if (m_IsAdmin)
                        timedOut = false;
                    if (!timedOut && webtopSession != null) {

                        // If not, then do an audit. If the audit fails, it will
                        // log out the application anyway

                        ClientSessionObject cso = webtopSession.getGlobalSessionObject().getViewWithTcc();
                        if (cso != null)
                            cso.serverOutpostAuditConnection(trueid);
                    }
                }
                else {
                    com.jalnotor.tta.server.sessions.IWebtopSessionModel model = WebtopSessionModel.getInstance();
                    webtopSession = (WebtopSessionObject)model.getSession(id);
                    if (webtopSession == null)
                        return;

                    // Has something else timed out?
                    timedOut = checkActivityTimeout(id, webtopSession);

                }
            } catch (Exception e2) {
            }

            try {
                // The full key, including any "TCC:" prefix, is passed to disconnect.
                if (timedOut && webtopSession != null)
                    webtopSession.getGlobalSessionObject().disconnect(id, m_policy);
            } catch (Exception e) {
            }            
        }


   
        private boolean checkTccTimeout(String id, final WebtopSessionObject webtopSession) {
            // First check to make sure that the client application uses keep
            // alive services instead of requiring a terminal client connection

            if (tccTimeoutOverride(webtopSession.getGlobalSessionObject()))
                return false;

            // Get the global session object
            final GlobalSessionObject global = webtopSession.getGlobalSessionObject();

            // Does the global session object think it is ready for a logout?
            if (global.implicitLogout()) return true;

            // Are there any live connections?
            if (global.haveClientConnection()) {
                // While a client is connected, the full timeout is re-armed and the check runs
                // again later.
                insertSessionEntry(id, this, m_Timeout);
                return false;
            }

            // If not, check the time stamps
            long latest = 0L;
            Map viewList = global.getViewList();
            for (Iterator iter = viewList.values().iterator(); iter.hasNext(); ) {
                ClientSessionObject view = (ClientSessionObject)iter.next();
                long dist = view.getDisconnect();
                // A zero disconnect time means the view has no recorded disconnect, so it is
                // ignored. The latest disconnect across all views is kept.
                if (dist != 0L && dist > latest) latest = dist;
            }

            // If there were no disconnects, the session has timed out

            if (latest == 0L)
                return true;

            long now = System.currentTimeMillis();
            long elapsed = now - latest;
            // Remaining time is the full timeout minus the time since the last disconnect; e.g.
            // 60000 - 45000 re-arms for 15000 ms.
            long timeout = m_Timeout - elapsed;

            // Have they timed out? If not set the next timeout

            if (timeout > 0) {
                insertSessionEntry(id, this, timeout);
                return false;
            }
            return true;
        }

        private boolean tccTimeoutOverride(GlobalSessionObject global) {
            // Parse each view of the global session object until we find a
            // keep alive clause.

            Map viewList = global.getViewList();
            for (Iterator i = viewList.values().iterator(); i.hasNext(); ) {
                ClientSessionObject view = (ClientSessionObject)i.next();
                String attempt = view.getApplicationAttribute("notccconnection");
                // One view with notccconnection=keepalive is enough to exempt the whole global
                // session.
                if (attempt != null && attempt.equalsIgnoreCase("keepalive")) {
                    return true;
                }
            }
            return false;
        }

        private boolean checkActivityTimeout(String id, WebtopSessionObject webtopSession) {
            // Get the last time the web interface was hit

            try {
                // Get the last API calls from the connection information
                long now = System.currentTimeMillis();
                // This step checks web API activity; if that is still within the timeout, the
                // later checks are skipped.
                long thepast = m_info.getLastAPICall();
                long elapsed = now - thepast;

                // Work out the number of milliseconds before the timeout
                long timeout = m_Timeout - elapsed;
                if (timeout > 0) {
                    insertSessionEntry(id, this, timeout);
                    return false;
                }
            } catch (Exception e) {
                // On error, the method falls through to the CDM check instead of treating the
                // session as timed out.
                CSHLogPolicy.POLICY.idleTimeoutError(id, e);
            }

            GlobalSessionObject global = null;
            try {
                global = webtopSession.getGlobalSessionObject();

                // Get the CDM activity from CDM time to relative time
                int nowcdm = global.convertToRelativeTime(webtopSession.getCdmLastActivity());
                int nowprint = global.convertToRelativeTime(webtopSession.getPrintLastActivity());
                // The smaller of the CDM and print relative times, i.e. the more recent activity,
                // is used; it is in seconds and converted to ms next.
                if (nowprint < nowcdm)
                    nowcdm = nowprint;
                nowcdm *= 1000;

                // Get the time that has elapsed since the last CDM activity
                if (nowcdm < m_Timeout) {
                    // Here the value is the time left, not elapsed time; e.g. 300000 - 120000
                    // re-arms for 180000 ms.
                    long elapsed = m_Timeout - nowcdm;
                    insertSessionEntry(id, this, elapsed);
                    return false;
                }
            } catch (Exception e) {
                CSHLogPolicy.POLICY.idleTimeoutError(id, e);
            }

            try {
                // Get the time that has elapsed since the last emulator session activity
                int real = global.getLastEmulatorSessionActivity(webtopSession, webtopSession.getLorranixUser(), m_policy) * 1000;
                if (real < m_Timeout) {
                    long elapsed = m_Timeout - real;
                    insertSessionEntry(id, this, elapsed);
                    return false;
                }
            } catch (Exception e) {
                CSHLogPolicy.POLICY.idleTimeoutError(id, e);
            }

            // Reached only when all three activity sources are stale or failed.
            return true;
        }
    }
}

/*
 * Singleton that pairs websocket connections with server sessions through one-time tokens.
 * generateToken stores a token mapped to the composite key "id:sessionId". addConnection consumes
 * that token, checks its age, and files the client under the composite key in connections and
 * under its session in sessionIdMap. Dispatchers find clients with getConnection, sessionDied
 * closes a session's clients after a short delay, and run, scheduled by startCleaner, purges
 * tokens that expired unredeemed.
 */
package com.jalnotor.tta.server.websocket;

import com.jalnotor.tta.server.server.ISubmissionToClient;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WebsocketConnectionHandler implements Runnable {
    public static final String CONNECTION_PREFIX_STD = "ws://";
    public static final String CONNECTION_PREFIX_SECURE = "wss://";

    private static final String SEPARATOR = ":";
    /**
     * 86,400,000 ms between cleaner runs.
     */
    private static final int CLEANER_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * A token 1,200,000 ms old or older is rejected by tokenIsValid.
     */
    private static final int TOKEN_TIMEOUT = 20 * 60 * 1000; // 20 mins
    /**
     * 1 * 6 * 1000 = 6000 ms before sessionDied closes a session's clients.
     */
    private static final int TIDY_TIMEOUT = 1 * 6 * 1000; // 6 seconds

    private int cleanerInterval;
    private int tokenTimeout;
    /**
     * Shared by the cleaner and every sessionDied task; with one thread they run one at a time.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool( 1 );
    private static WebsocketConnectionHandler handler = new WebsocketConnectionHandler();
    private ScheduledFuture<?> cleaner;

    /**
     * Token to composite "id:sessionId" key; an entry leaves when its token is redeemed or when
     * the cleaner finds it expired.
     */
    private ConcurrentHashMap<String, String> tokenIdMap;
    /**
     * Live clients keyed by the composite id that addConnection returns.
     */
    private ConcurrentHashMap<String, ISubmissionToClient> connections;
    /**
     * Session id to the composite ids of its connections; a plain HashMap, so every access goes
     * through sessionIdMapLock.
     */
    private HashMap<String, ArrayList<String>> sessionIdMap;
    private final ReentrantReadWriteLock sessionIdMapLock = new ReentrantReadWriteLock(true);


    private WebsocketConnectionHandler() {
        this.tokenIdMap = new ConcurrentHashMap<>();
        this.connections = new ConcurrentHashMap<>();
        this.sessionIdMap = new HashMap<>();
        this.cleanerInterval = CLEANER_INTERVAL;
        this.tokenTimeout = TOKEN_TIMEOUT;
    }

    /**
     * Both the first delay and the period use cleanerInterval, so setTimeIntervals must run before
     * this to change them.
     */
    public void startCleaner() {
        this.cleaner = scheduler.scheduleAtFixedRate( this, cleanerInterval, cleanerInterval, TimeUnit.MILLISECONDS );
    }

    /**
     * Requires startCleaner first, since cleaner is null until then; true interrupts a run in
     * progress.
     */
    public void stopCleaner() {
        this.cleaner.cancel( true );
    }

    public static WebsocketConnectionHandler getHandler() {
        return handler;
    }

    /**
     * The token is removed before it is checked, so it works only once, and an expired token is
     * discarded even though the call fails. Returns the composite id the caller later passes to
     * removeConnection.
     */
    public String addConnection(final String token, final ISubmissionToClient client) throws InvalidTokenException {
        String id = this.tokenIdMap.remove(token);

        if (id != null) {
            if (tokenIsValid(token)) {
                 this.connections.put(id, client);

                 storeSessionIdMapping(id);

                 WebsocketEventsLogPolicy.POLICY.addedConnection(id);

                 return id;
            } else {
                WebsocketEventsLogPolicy.POLICY.expiredToken(token);

                throw new InvalidTokenException("The token has expired : " + token);
            }
        } else {
            WebsocketEventsLogPolicy.POLICY.invalidToken(token);

            throw new InvalidTokenException("Invalid token : " + token);
        }
    }

    /**
     * Rebuilds the same "id:sessionId" key that generateToken stored; null when no client is
     * registered under it.
     */
    public ISubmissionToClient getConnection(final String id, final String sessionId) {
        return this.connections.get(createId(id, sessionId));
    }

    /**
     * Expects the composite id from addConnection; the session part is parsed from it to update
     * sessionIdMap.
     */
    public void removeConnection(final String id) {
        this.connections.remove(id);

        removeSessionIdMapping(id);

        WebsocketEventsLogPolicy.POLICY.removedConnection(id);
    }

    /**
     * Rejects null or empty inputs. For id "c1" and session "s9" the new token maps to "c1:s9" and
     * stays redeemable until used or older than tokenTimeout.
     */
    public String generateToken(final String id, final String sessionId) throws InvalidTokenException {
        if (id == null || id.length() == 0)
            throw new InvalidTokenException("Id supplied for token is invalid");
        else if (sessionId == null || sessionId.length() == 0)
            throw new InvalidTokenException("SessionId supplied for token is invalid");
        else {
            String token = generateToken();
            String tokenId = createId(id, sessionId);

            this.tokenIdMap.put(token, tokenId);

            return token;
        }
    }

    /**
     * Returns at once; the closes run on the scheduler after TIDY_TIMEOUT, and the session's ids
     * are read only when the task runs, so connections added during the delay are closed too.
     */
    public void sessionDied(final String sessionId) {
        Runnable r = new Runnable() {
            public void run() {
                ArrayList<String> ids = getIdsFromSession(sessionId);

                // ids is a copy of the list taken under the lock, so changes made while this loop
                // runs do not affect it.
                if (ids != null) {
                    for (String id : ids) {
                        try {
                            ISubmissionToClient client = WebsocketConnectionHandler.this.connections.get(id);

                            // A connection already removed from connections is skipped.
                            if (client != null)
                                client.close();
                        }
                        catch (IOException e) {
                            // A failed close is logged and the loop goes on to the next id.
                            WebsocketEventsLogPolicy.POLICY.ioErrorOnClose(e);
                        }
                    }
                }
            }
        };

        scheduler.schedule(r, TIDY_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    public String getProtocol() {
        return "XML";
    }

    /**
     * Returns a copy made under the read lock, or null when the session has no list, so callers
     * iterate without holding the lock.
     */
    private ArrayList<String> getIdsFromSession(final String sessionId) {
        ReentrantReadWriteLock.ReadLock lock = this.sessionIdMapLock.readLock();

        lock.lock();

        try {
            ArrayList<String> ids = this.sessionIdMap.get(sessionId);

            return ids == null ? null : new ArrayList<>(ids);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Under the write lock, creates the session's list when absent and appends the id. The put is
     * needed only when the list was just created (size 1); an existing list is already in the map.
     */
    private void storeSessionIdMapping(final String id) {
        String sessionId = getSessionId(id);
        ArrayList<String> ids;
        ReentrantReadWriteLock.WriteLock lock = this.sessionIdMapLock.writeLock();

        lock.lock();

        try {
            ids = this.sessionIdMap.get(sessionId);

            if (ids == null)
                ids = new ArrayList<>();

            ids.add(id);

            if (ids.size() == 1)
                this.sessionIdMap.put(sessionId, ids);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Removes the session entry once its list is empty, so sessionIdMap holds no empty lists; an
     * unknown session changes nothing.
     */
    private void removeSessionIdMapping(final String id) {
        String sessionId = getSessionId(id);
        ArrayList<String> ids;

        ReentrantReadWriteLock.WriteLock lock = this.sessionIdMapLock.writeLock();

        lock.lock();

        try {
            ids = this.sessionIdMap.get(sessionId);

            if (ids != null) {
                ids.remove(id);

                if (ids.isEmpty())
                    this.sessionIdMap.remove(sessionId);
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Current millis, the separator, then a SecureRandom long that may be negative, e.g.
     * "12345:-678"; tokenIsValid reads the age back from the first part.
     */
    private String generateToken() {
        long time = System.currentTimeMillis();
        SecureRandom random = new SecureRandom();
        String randomString = Long.toString(random.nextLong());
        StringBuilder sb = new StringBuilder();

        sb.append(Long.toString(time));
        sb.append(SEPARATOR);
        sb.append(randomString);

        return sb.toString();
    }

    /**
     * "c1" and "s9" give "c1:s9".
     */
    private String createId(final String id, final String sessionId) {
        StringBuilder sb = new StringBuilder(id);

        sb.append(SEPARATOR);
        sb.append(sessionId);

        return sb.toString();
    }

    /**
     * Takes everything after the first separator: "c1:s9" gives "s9". Without a separator it logs
     * and uses the whole string as the session id.
     */
    private String getSessionId(final String idPlusSession) {
        int position = idPlusSession.indexOf(SEPARATOR);
        String sessionId = null;

        if (position < 0) {
            WebsocketEventsLogPolicy.POLICY.failedParseId(idPlusSession);

            sessionId = idPlusSession;
        } else {
            sessionId = idPlusSession.substring(position + 1, idPlusSession.length());
        }

        return sessionId;
    }

    /**
     * The token must split into exactly two parts, and the first is parsed as millis. With the
     * default 1,200,000 ms, a token made 19 minutes ago passes and one made 20 minutes ago fails.
     * A non-numeric first part makes parseLong throw NumberFormatException.
     */
    private boolean tokenIsValid(String token) {
        String[] tokens = token.split(SEPARATOR);

        if (tokens.length != 2)
            return false;
        else {
            long timestamp = Long.parseLong(tokens[0]);
            long stillValid = System.currentTimeMillis() - timestamp;

            if (stillValid < this.tokenTimeout)
                return true;
            else
                return false;
        }
    }

    /**
     * Collects expired tokens, then removes them. Exceptions are logged, not thrown, because an
     * exception escaping a fixed-rate task cancels its later runs.
     */
    public void run() {
        try {
            ArrayList<String> toRemove = new ArrayList<>();

            for (String token : this.tokenIdMap.keySet()) {
                if (!tokenIsValid(token))
                    toRemove.add(token);
            }

            for (String token : toRemove) {
                this.tokenIdMap.remove(token);
            }
        } catch (Exception e) {
            WebsocketEventsLogPolicy.POLICY.cleanerFailed(e);
        }
    }

    /**
     * tokenIsValid reads tokenTimeout on each call, but cleanerInterval takes effect only if set
     * before startCleaner.
     */
    protected void setTimeIntervals(final int cleanerInterval, final int tokenTimeout) {
        this.cleanerInterval = cleanerInterval;
        this.tokenTimeout = tokenTimeout;
    }

    /**
     * Reads without removing, so the token stays redeemable.
     */
    protected String getId(final String token) {
        return this.tokenIdMap.get(token);
    }

}

package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.server.server.soap.SessionIdentifier;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class maps OAuth ids to SGD's session cookies as well as SGD's session id to OAuth id.
 */
public class OAuthSGDMappings {
    /** Map of OAuth ids to SGD session cookies */
    private static final ConcurrentHashMap<String, String> oauthIdToSessionCookie = new ConcurrentHashMap<>();
    /** Map of SGD session ids to OAuth ids */
    private static final ConcurrentHashMap<String, String> sessionIdToOauthId = new ConcurrentHashMap<>();

    /**
     * The key is an OAuth id; the result is null when no session cookie is stored for it.
     */
    public static String getSession(String key) {
        return oauthIdToSessionCookie.get(key);
    }

    /**
     * Both maps are updated so that a session can later be removed by its session id alone.
     */
    public static void putSession(String key, String session) {
        String oldSession = oauthIdToSessionCookie.put(key, session);
        if (oldSession != null) {
            sessionIdToOauthId.remove(new SessionIdentifier(oldSession, true).getSessionId(), key);
        }

        // The reverse map is keyed by the session id parsed from the cookie, not by the full
        // cookie string.
        SessionIdentifier sessionId = new SessionIdentifier(session, true);
        // The two put calls are separate operations, so another thread can briefly see only the
        // first one.
        sessionIdToOauthId.put(sessionId.getSessionId(), key);
    }

    public static void removeSession(String sessionId) {
        // An unknown session id is a no-op. The forward entry is found only through this reverse
        // map.
        String key = sessionIdToOauthId.remove(sessionId);
        if (key != null) {
            oauthIdToSessionCookie.remove(key);
        }
    }
}

package com.jalnotor.tta.server.sessions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Identifies a session across the array: the peer that created it, the
 * unique timestamp it was created at and, for a user's session, the user.
 * The string form is "peer:timestamp:user", the user URL-encoded so that the
 * form holds no '/' or ':' of its own, and "-" for no user: three parts, as
 * SessionIdentifier parses a session id.
 */
public class SessionId {

    private static final String ENCODING = "UTF-8";
    private static final String NO_USER = "-";
    private static final ConcurrentHashMap<String, SessionId> cache = new ConcurrentHashMap<String, SessionId>();

    private final String peerDnsName;
    private final long serverTimeStamp;
    private final String username;
    private final String id;

    public SessionId(long serverTimeStamp, String peerDnsName) {
        this(serverTimeStamp, peerDnsName, null);
    }

    public SessionId(long serverTimeStamp, String peerDnsName, String username) {
        this.serverTimeStamp = serverTimeStamp;
        this.peerDnsName = peerDnsName;
        this.username = username;
        StringBuilder sb = new StringBuilder().append(peerDnsName).append(':').append(serverTimeStamp).append(':');
        if (username == null || username.length() == 0) {
            sb.append(NO_USER);
        } else {
            try {
                sb.append(URLEncoder.encode(username, ENCODING));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e.toString());
            }
        }
        this.id = sb.toString();
    }

    /**
     * Parses the string form.
     *
     * @throws IllegalArgumentException if id is not a session id.
     */
    public SessionId(String id) {
        int first = id.indexOf(':');
        int second = (first < 0) ? -1 : id.indexOf(':', first + 1);
        if (first <= 0) {
            throw new IllegalArgumentException("Not a session id: " + id);
        }
        try {
            this.serverTimeStamp = Long.parseLong(second < 0 ? id.substring(first + 1) : id.substring(first + 1, second));
            this.username = (second < 0 || id.substring(second + 1).equals(NO_USER)) ? null : URLDecoder.decode(id.substring(second + 1), ENCODING);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a session id: " + id);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
        this.peerDnsName = id.substring(0, first);
        this.id = id;
    }

    /**
     * The one SessionId for id, made on first use; null for a null id.
     *
     * @throws IllegalArgumentException if id is not a session id.
     */
    public static SessionId getCachedSessionId(String id) {
        if (id == null) {
            return null;
        }
        SessionId sid = cache.get(id);
        if (sid == null) {
            sid = new SessionId(id);
            SessionId raced = cache.putIfAbsent(id, sid);
            if (raced != null) {
                sid = raced;
            }
        }
        return sid;
    }

    public static void removeCachedSessionId(String id) {
        if (id != null) {
            cache.remove(id);
        }
    }

    /**
     * The peer that created the session, or null for no session id.
     */
    public static String getPeerDnsName(SessionId sid) {
        return (sid == null) ? null : sid.peerDnsName;
    }

    /**
     * The user of the session, or null when it is not a user's session.
     */
    public String getUsername() {
        return username;
    }

    public long getServerTimeStamp() {
        return serverTimeStamp;
    }

    public boolean equals(Object o) {
        return (o instanceof SessionId) && ((SessionId) o).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}

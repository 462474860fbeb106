/*
 * Round-trips session ids through toString, the cache and the parsing constructor, and checks how
 * a missing user, null and a malformed id are handled.
 */
package com.jalnotor.tta.server.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * A session id made by the session models parses back into its parts.
 */
public class SessionIdTest {

    @Test
    public void userSessionIdParsesBack() {
        String user = ".../_ens/o=Example/cn=A: B";
        String id = new SessionId(1234567L, "peer.example.com", user).toString();
        SessionId back = SessionId.getCachedSessionId(id);
        assertEquals(user, back.getUsername());
        assertEquals(1234567L, back.getServerTimeStamp());
        assertEquals("peer.example.com", SessionId.getPeerDnsName(back));
        // A second lookup of the same string returns the cached instance itself.
        assertSame(back, SessionId.getCachedSessionId(id));
        // Parsing the string again gives an object equal to the cached one.
        assertEquals(new SessionId(id), back);
    }

    @Test
    public void sessionWithoutUserAndBadIds() {
        // Built without a user, so the parsed id has no username.
        SessionId sid = new SessionId(new SessionId(42L, "peer").toString());
        assertNull(sid.getUsername());
        assertNull(SessionId.getCachedSessionId(null));
        try {
            // A string that is not in session-id form throws IllegalArgumentException, whereas
            // null just gives null.
            SessionId.getCachedSessionId("not-a-session");
            fail("an admin token that is not a session id must be told apart");
        } catch (IllegalArgumentException expected) {
        }
    }
}

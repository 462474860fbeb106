/*
 * Carries a session id as a CachedObject so it can sit in a Cache; its add, remove and expiry
 * callbacks are empty, so it holds only that id.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.cache.Cache;
import com.jalnotor.cid.cache.CachedObject;

public class CookieExpiry implements CachedObject {
    private String m_sessionId;

    public CookieExpiry(String sessionId) {
        m_sessionId = sessionId;
    }

    public String getSessionId() {
        return m_sessionId;
    }

    public void objectAdded(Cache cache, Object v) {
    }

    public void objectRemoved(Cache cache, Object v) {
    }

    public void objectExpired(Cache cache, Object v) {
    }
}

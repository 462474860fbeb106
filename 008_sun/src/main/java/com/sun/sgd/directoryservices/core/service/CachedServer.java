package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.util.Cache;
import com.sun.directoryservices.util.CachedObject;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * Objects of this class can be used for the classes identifying cached servers
 */
public class CachedServer implements CachedObject {

    /** Only logs the event */
    @Override
    public void objectAdded(Cache cache, Object key) {
        // The listener methods have no side effects beyond logging, so cache events never change
        // server state.
        Logger.FINEST.log(this, "Server {0} added to cache {1}", new Object[]{key, cache});
    }

    /** Only logs the event */
    @Override
    public void objectExpired(Cache cache, Object key) {
        Logger.FINEST.log(this, "Server {0} in cache {1} has expired", new Object[]{key, cache});
    }

    /** Only logs the event */
    @Override
    public void objectRemoved(Cache cache, Object key) {
        Logger.FINEST.log(this, "Server {0} removed cache {1}", new Object[]{key, cache});
    }
}

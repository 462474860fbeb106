package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.cid.cache.Cache;
import com.jalnotor.cid.cache.CachedObject;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.tta.server.replication.ReplicationLogPolicy;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 *   This class is a wrapper around the data stored in the ViewTable for use in
 *   a CID cache. When the object is timed out, then the objectRemoved()
 *   method is called.
 */
class ViewObjectWithTimeout implements Serializable, CachedObject {

    /**
     * Fixed so that cache entries written with this layout stay readable after a change to the
     * class.
     */
    private static final long serialVersionUID = 6959965041106285084L;
	ViewTable table;
    ViewVector v;
    AttributeBinding b;

    /**
     *  Creates a new ViewObjectWithTimeout.
     */
    public ViewObjectWithTimeout(ViewTable table, ViewVector v, AttributeBinding b) {
        this.table = table;
        this.v = v;
        this.b = b;
    }

    /* (non-Javadoc)
     * @see com.jalnotor.cid.cache.CachedObject#objectAdded(com.jalnotor.cid.cache.Cache, java.lang.Object)
     */
    public void objectAdded(Cache cache, Object cacheKey) {
    }

    /* (non-Javadoc)
     * @see com.jalnotor.cid.cache.CachedObject#objectExpired(com.jalnotor.cid.cache.Cache, java.lang.Object)
     */
    public void objectExpired(Cache cache, Object cacheKey) {
        // Expiry does the same work as an explicit removal: the replication log entry, the table
        // removal and the event.
        objectRemoved(cache, cacheKey);
    }

    /* (non-Javadoc)
     * @see com.jalnotor.cid.cache.CachedObject#objectRemoved(com.jalnotor.cid.cache.Cache, java.lang.Object)
     */
    public void objectRemoved(Cache cache, Object cacheKey) {
        String name = (String)cacheKey;

        try {
            AttributeBinding b2 = table.getBinding(v, name);
            // The table now holds a newer binding under this name, so this stale cache entry must
            // not remove it.
            if (b != b2) {
                return;
            }

            boolean doEvent = true;
            Attributes attrs = b.getAttributes();
            Attribute objClass = attrs.get("objectClass");
            if (objClass != null) {
                if (objClass.contains("scottaapplicationsession")) {
                    Attribute hostname = attrs.get("scottasessionlaunchhostname");
                    if (hostname != null) {
                        String hostnameStr = (String)hostname.get(0);
                        // A null first value still lets the event fire; only an empty string stops
                        // it.
                        if (hostnameStr != null && hostnameStr.length() == 0) {
                            // An empty launch host name means no event
                            // and no replication log entry.
                            doEvent = false;
                        }
                    }
                }
            }
            
            if(doEvent) {
            	// Notify replication log of expired object
            	ReplicationLogPolicy.POLICY.viewsObjectExpired(b);
            }
            
            // The table removal happens whether or not the event fires; -1L is passed unchanged to
            // removeBinding.
            table.removeBinding(v, name, -1L);

            // Did the object really exist?
            if(b != null && doEvent) {
            	// The event carries the old binding and null as its new value.
            	table.getInitialContext().event(v, b, null);
            }
        } catch (Exception e) {
            Logger.getLogger(ViewObjectWithTimeout.class.getName()).log(Level.WARNING,
                "Failed to remove view binding " + name, e);
        }
    }
}

package com.sun.sgd.directoryservices.core.jmx;

import com.sun.directoryservices.management.CacheMBean;
import com.sun.sgd.directoryservices.cache.ManagedCache;
import com.sun.sgd.directoryservices.util.Logger;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * Standard MBean implementation for managed caches.
 * 
 * <p>When a cache used by Directory Services is configured for use
 * with JMX, it will implement {@link ManagedCache} and may be registered.</p>
 * 
 * <p>This implementation only allows for basic operations: reading the
 * managed state and size of the cache, and flushing it.</p>
 * @see ManagedCache
 * @see CacheMBean
 * @see MBeanRegistrar#register(ManagedBean)
 */
public class CacheManager extends StandardMBean implements CacheMBean {

    private ManagedCache cache;
    
    /**
     * Constructs the cache manager bean.
     * @param cache ManagedCache instance for this cache bean
     * 
     * @throws NotCompliantMBeanException if the bean interface is invalid
     */
    public CacheManager(ManagedCache cache) throws NotCompliantMBeanException {
        // Passing the interface makes StandardMBean expose only the CacheMBean operations,
        // whatever else this class has.
        super(CacheMBean.class);
        // The cache is held as given; a null cache makes every bean operation throw a
        // NullPointerException.
        this.cache = cache;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isManaged() {
        return cache.isBeingManaged();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        return cache.size();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() {
        cache.flush();
        // The log line comes after the flush, so an exception thrown by the flush leaves nothing
        // logged.
        Logger.INFO.log(this,
                "Flushed {0} cache via MBean", cache.getBeanName());
    }
    
}

package com.jalnotor.tta.common.jndi.provider.localuser;

import javax.naming.event.EventDirContext;

/**
 *  A user context that can tell whether it has expired, so that it can be 
 *  dropped from the lookup cache. 
 */
public abstract interface CacheableUserContext extends EventDirContext
{
	/**
	 * Returns true once this context is old enough that it must not be served from the cache any
	 * more.
	 */
	public boolean hasExpired();
}

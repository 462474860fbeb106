package com.jalnotor.tta.common.jndi.provider.diskds;

import java.io.File;
import java.io.IOException;

/**
 * Creates the {@link DiskDSCacheObject}s of a cache.
 *
 */
public interface DiskDSCacheObjectFactory {
	/**
	 * Called by the cache under its table lock whenever a directory has no cached object yet.
	 */
	DiskDSCacheObject makeObject(File file) throws IOException;
	}

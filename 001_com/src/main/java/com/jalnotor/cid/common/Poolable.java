package com.jalnotor.cid.common;

/**
 * An object that can be handed an ObjectPool.
 */

public interface Poolable
{
    /**
     * Receives the pool the implementation is to use.
     */
    public void pool(ObjectPool pool);
}

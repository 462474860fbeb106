package com.jalnotor.tta.common.config;

import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.Test;

public class FastConfigTest
{
    /** A change that comes while the clearing thread is releasing its lock still empties the cache. */
    @Test
    public void aChangeAsTheClearEndsIsNotLost() throws Exception
    {
        FastConfig config = new FastConfig();
        Thread[] change = new Thread[1];
        // The lock holds the clearing thread at its release until the second change has run or waits.
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true) {
            final WriteLock write = new WriteLock(this) {
                public void unlock() {
                    if (change[0] == null) {
                        config.setPeerDNSName("old");
                        change[0] = new Thread(() -> config.configChanged(null));
                        change[0].start();
                        while (change[0].isAlive() && change[0].getState() != Thread.State.BLOCKED) {
                            Thread.yield();
                        }
                    }
                    super.unlock();
                }
            };
            public WriteLock writeLock() { return write; }
        };
        Field field = FastConfig.class.getDeclaredField("m_lock");
        field.setAccessible(true);
        field.set(config, lock);

        config.configChanged(null);
        change[0].join();
        assertNull(config.getPeerDNSName());
    }
}

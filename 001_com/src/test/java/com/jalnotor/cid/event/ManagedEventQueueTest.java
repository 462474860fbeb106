package com.jalnotor.cid.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Events of one monitor run one at a time, in the order they were pushed. */
public class ManagedEventQueueTest {

    static EventDispatcher event(Object monitor, Runnable body) {
        return new AbstractEventDispatcher(new EventObject("test")) {
            public void dispatch() {
                body.run();
            }
            public Object getMonitor() {
                return monitor;
            }
        };
    }

    /**
     * While the owner of a monitor runs its event, a second worker that takes the next event of that monitor
     * leaves it to the owner and goes on with other events; the monitor's events run in arrival order.
     */
    @Test
    public void aSecondWorkerLeavesAMonitorsEventToItsOwner() throws Exception {
        ManagedEventQueue queue = new ManagedEventQueue("test", null);
        queue.setQueuePolicy(new EventQueuePolicy() {
            public boolean shouldAlert(int size) {
                return true;
            }
            public int getTimeOut() {
                return 600000;
            }
        });
        Object monitor = new Object();
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch aRuns = new CountDownLatch(1);
        CountDownLatch aMayEnd = new CountDownLatch(1);
        CountDownLatch otherRan = new CountDownLatch(1);
        CountDownLatch bRan = new CountDownLatch(1);
        queue.push(event(monitor, () -> {
            aRuns.countDown();
            try {
                aMayEnd.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ran.add("A");
        }));
        assertTrue(aRuns.await(10, TimeUnit.SECONDS));
        queue.push(event(monitor, () -> {
            ran.add("B");
            bRan.countDown();
        }));
        // an event without a monitor asks for a second worker, which takes B first
        queue.push(event(null, () -> {
            ran.add("other");
            otherRan.countDown();
        }));
        boolean otherRanWhileAWaited = otherRan.await(5, TimeUnit.SECONDS);
        aMayEnd.countDown();
        assertTrue("the second worker waited on A's monitor", otherRanWhileAWaited);
        assertTrue(bRan.await(10, TimeUnit.SECONDS));
        assertEquals("[other, A, B]", ran.toString());
    }
}

/*
 * Checks that Run.main splits its arguments at "--" into groups of class name and arguments, and
 * runs each group's main. Tiny records the running thread's name and its arguments in a shared
 * queue. The test waits for two records and compares them as a set, because the threads may finish
 * in any order.
 */
package com.jalnotor.cid.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Run starts several mains: all but the last in a thread of their own, named after the class. */
public class RunTest {

    static final BlockingQueue<String> RAN = new LinkedBlockingQueue<String>();

    public static class Tiny {
        public static void main(String[] args) {
            RAN.add(Thread.currentThread().getName() + " " + Arrays.toString(args));
        }
    }

    @Test
    public void runsEachMainWithItsArguments() throws Exception {
        String tiny = Tiny.class.getName();
        String caller = Thread.currentThread().getName();
        Run.main(new String[] { tiny, "a1", "a2", "--", tiny, "b1" });
        HashSet<String> ran = new HashSet<String>();
        for (int i = 0; i < 2; i++) {
            // poll gives null after ten seconds, so a main that never ran puts null in the set and
            // the comparison fails.
            ran.add(RAN.poll(10, TimeUnit.SECONDS));
        }
        assertEquals(new HashSet<String>(Arrays.asList(tiny + " [a1, a2]", caller + " [b1]")), ran);
    }
}

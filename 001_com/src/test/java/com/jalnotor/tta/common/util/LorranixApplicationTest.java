/*
 * Runs LorranixApplication.main with its own switches and a small class's name. That class's main
 * reports, through a shared queue, the thread group it ran in and the arguments it got. One test
 * checks that the switches are taken off and that the trace file is made. The other sets a POSIX
 * zone description as a system property and checks the default zone's raw offset that results.
 */
package com.jalnotor.tta.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LorranixApplication sets up the JVM, takes its own switches off and runs another program's main. */
public class LorranixApplicationTest {

    /**
     * Filled by Tiny.main and polled by the tests with a 20-second timeout.
     */
    static final BlockingQueue<String> RAN = new LinkedBlockingQueue<String>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class Tiny {
        public static void main(String[] args) {
            RAN.add(Thread.currentThread().getThreadGroup().getName() + " " + Arrays.toString(args));
        }
    }

    @Test
    public void runsTheNamedMainWithoutItsOwnSwitches() throws Exception {
        File trace = new File(folder.getRoot(), "ber.trace");
        LorranixApplication.main(new String[] { "--verbose=" + new File(folder.getRoot(), "verbose.log"),
                "--trace-ldap", trace.getPath(), Tiny.class.getName(), "x1", "PEERHOST=localhost" });
        // Tiny ran in a thread group named Application and got only x1 and PEERHOST=localhost.
        assertEquals("Application [x1, PEERHOST=localhost]", RAN.poll(20, TimeUnit.SECONDS));
        assertEquals(true, trace.isFile());
    }

    @Test
    public void setsTheDefaultZoneFromThePosixDescription() throws Exception {
        TimeZone before = TimeZone.getDefault();
        try {
            // POSIX offsets count westward: EST5 is five hours behind UTC, CET-1 one hour ahead.
            String[][] zones = { { "EST5EDT,M3.2.0,M11.1.0", "-18000000" }, { "CET-1CEST,M3.5.0,M10.5.0/3", "3600000" } };
            for (String[] zone : zones) {
                // Reset to GMT each round, so the offset checked comes from this round's property.
                TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
                System.setProperty("user.timezone.posix", zone[0]);
                LorranixApplication.main(new String[] { "--verbose=" + new File(folder.getRoot(), "verbose.log"),
                        Tiny.class.getName(), "tz" });
                assertEquals("Application [tz]", RAN.poll(20, TimeUnit.SECONDS));
                // Raw offsets are in milliseconds: EST5 gives -5 × 3,600,000 = -18,000,000, and
                // CET-1 gives +3,600,000.
                assertEquals(zone[0], Integer.parseInt(zone[1]), TimeZone.getDefault().getRawOffset());
            }
        } finally {
            System.clearProperty("user.timezone.posix");
            // Restores the zone that was the default before the test.
            TimeZone.setDefault(before);
        }
    }
}

package com.jalnotor.tta.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LorranixApplication sets up the JVM, takes its own switches off and runs another program's main. */
public class LorranixApplicationTest {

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
        assertEquals("Application [x1, PEERHOST=localhost]", RAN.poll(20, TimeUnit.SECONDS));
        assertEquals(true, trace.isFile());
    }
}

/*
 * Writes BillingService minute files named for checkpoints two days ago into a temporary log
 * directory, runs DecayService once against the install template, and checks the result on disk:
 * the minute files are folded into a single day file, the hours directory stays empty and the file
 * still open is kept. Two dynamic proxies stand in for the configuration. The bootstrap proxy
 * answers every method with the template path. The policy proxy answers getLogDirectory with the
 * temporary directory and every other method with the bootstrap proxy.
 */
package com.jalnotor.tta.server.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalnotor.tta.common.config.IBootstrapValues;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.junit.Test;

/**
 * DecayService runs the install template's bin/scripts/decay on the minute files BillingService wrote two days ago
 * (five-minute checkpoints of an application and a webtop session): they end up summed in that day's file, and the
 * file BillingService still writes stays.
 */
public class DecayServiceTest {

    @Test
    public void oldMinutesDecayIntoTheirDay() throws Exception {
        File logdir = Files.createTempDirectory("decay-logs").toFile();
        File minutes = new File(logdir, "billing/minutes");
        minutes.mkdirs();
        // Each call on this proxy, whatever the method, returns the absolute path of
        // src/main/install, so any bootstrap value DecayService reads points into the template
        // that holds bin/scripts/decay.
        IBootstrapValues bootstrap = (IBootstrapValues) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IBootstrapValues.class}, (p, m, a) -> new File("src/main/install").getAbsolutePath());
        IServerPolicy policy = (IServerPolicy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IServerPolicy.class},
                (p, m, a) -> m.getName().equals("getLogDirectory") ? logdir.getPath() : bootstrap);

        // BillingService's files, as its start and checkpoints open them, each given the name of a checkpoint two days ago.
        BillingService billing = new BillingService();
        // The two private fields are reached by reflection so that BillingService writes under the
        // temporary directory and its open file can be read back and renamed.
        Field billingdir = BillingService.class.getDeclaredField("billingdir");
        Field currentfile = BillingService.class.getDeclaredField("currentfile");
        billingdir.setAccessible(true);
        currentfile.setAccessible(true);
        // The trailing separator matters because file names are appended straight onto this
        // prefix.
        billingdir.set(billing, minutes.getPath() + File.separator);
        BasicAttributes app = new BasicAttributes(true);
        app.put("objectclass", "scottaapplicationsession");
        app.put("scottasessionstate", "running");
        app.put("scottabillingrunperiod", 240000L);
        app.put("scottabillingliveperiod", 300000L);
        app.put("scottasessionowner", ".../_user/root");
        app.put("scottasessionappname", ".../_ens/o=applications/cn=xterm");
        BasicAttributes session = new BasicAttributes(true);
        session.put("objectclass", "scottawebtopsession");
        session.put("scottabillingrunperiod", 300000L);
        session.put("scottasessionowner", ".../_user/root");
        // 2 * 86400000 ms is exactly 48 hours back, formatted as yyyy.MM.dd, so the day file
        // checked below is named from the same date.
        String day = new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        // Two checkpoints five minutes apart, 10:55 and 11:00; each pass opens a fresh file,
        // writes one application line and one webtop line, and renames it to the checkpoint's
        // name.
        for (String time : new String[] {"-10.55.00", "-11.00.00"}) {
            billing.initfile();
            billing.writeline(billing.objecttype(app), "app1", app);
            billing.writeline(billing.objecttype(session), "webtop1", session);
            ((File) currentfile.get(billing)).renameTo(new File(minutes, day + time + ".csv"));
        }
        // One more file is opened and left under its own name; the first assertion requires decay
        // to leave it in place.
        billing.initfile();
        String open = ((File) currentfile.get(billing)).getName();

        DecayService decay = new DecayService();
        decay.start(policy, null);
        try {
            // run is called directly on this thread; shutdownNow sits in finally so the service is
            // stopped even when run throws.
            decay.run();
        } finally {
            decay.shutdownNow();
        }

        File billingroot = minutes.getParentFile();
        assertArrayEquals(new String[] {open}, minutes.list());
        // list returns null for a missing directory, so comparing with an empty array also
        // requires hours to exist.
        assertArrayEquals(new String[0], new File(billingroot, "hours").list());
        String[] lines = Files.readAllLines(new File(billingroot, "days/" + day + "-00.00.00.csv").toPath())
                .toArray(new String[0]);
        assertEquals("id,time,type,user,runtime,livetime,app,server,ipaddress", lines[0]);
        // replaceFirst drops the second column, the time, which depends on when the test runs;
        // runtime 480000 = 2 × 240000 and livetime 600000 = 2 × 300000 are the two checkpoints
        // summed.
        assertEquals("app1,app,.../_user/root,480000,600000,.../_ens/o=applications/cn=xterm,,",
                lines[1].replaceFirst(",[^,]*", ""));
        // The webtop line sums only its run period, 2 × 300000 = 600000, and leaves livetime
        // empty.
        assertEquals("webtop1,session,.../_user/root,600000,,,,", lines[2].replaceFirst(",[^,]*", ""));
        assertEquals(3, lines.length);
        // A zero-length decay.log means the script wrote nothing to its log.
        assertEquals(0, new File(billingroot, "decay.log").length());
    }
}

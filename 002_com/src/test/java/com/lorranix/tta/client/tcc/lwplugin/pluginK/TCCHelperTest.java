package com.lorranix.tta.client.tcc.lwplugin.pluginK;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.tcc.TccClient;

/**
 * The TCCHelper applet in the example host: it reaches a running client through the port file, and shows
 * in the browser the page the client sends it.
 */
public class TCCHelperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A plug-in's JVM has a display; the applet opens no window on this path. */
    @BeforeClass
    public static void notHeadless() {
        System.setProperty("java.awt.headless", "false");
    }

    @Test(timeout = 30000)
    public void appletShowsThePageTheClientSends() throws Exception {
        String portFile = new File(temp.getRoot(), "tcc.port").getPath();
        TccClient tcc = new TccClient(new String[] { "-portfile", portFile, "-connectioncookie", "cookie-1",
                "-page", "http://localhost/sgd/webtop", "-frame", "main" });
        tcc.start();
        TCCHelper applet = new TCCHelperHost(new URL("http://localhost/sgd/"), "Server=localhost", "Port=443",
                "Security=ssl", "ConnectionCookie=cookie-1", "HelperID=helper-9", "TCCPortFile=" + portFile,
                "StartTCC=false").start();
        try {
            assertEquals("main http://localhost/sgd/webtop",
                    ((TCCHelperHost) applet.getAppletContext()).shown.take());
        } finally {
            applet.destroy();
            tcc.close();
        }
    }

    /** Without a Server parameter the helper still reaches the client and shows its page. */
    @Test(timeout = 30000)
    public void appletWithoutServerShowsThePage() throws Exception {
        String portFile = new File(temp.getRoot(), "tcc.port").getPath();
        TccClient tcc = new TccClient(new String[] { "-portfile", portFile,
                "-page", "http://localhost/sgd/webtop" });
        tcc.start();
        TCCHelper applet = new TCCHelperHost(new URL("http://localhost/sgd/"), "Port=443", "TCCPortFile=" + portFile,
                "StartTCC=false").start();
        try {
            assertEquals("_blank http://localhost/sgd/webtop",
                    ((TCCHelperHost) applet.getAppletContext()).shown.take());
        } finally {
            applet.destroy();
            tcc.close();
        }
    }
}

package com.lorranix.tta.client.tcc.lwplugin.pluginK;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Example of the browser plug-in's part for the TCCHelper applet (the plug-in is a host program, not in this
 * tree): an AppletStub that gives the applet its page's parameters (names match in any case) and code base, and
 * an AppletContext whose showDocument prints what the applet asks the browser to show. A plug-in's JVM has a
 * display; without one, run with -Djava.awt.headless=false (the helper opens a window only to report an error):
 * <pre>java -Djava.awt.headless=false -cp 002_com/target/classes:002_com/target/test-classes \
 *   com.lorranix.tta.client.tcc.lwplugin.pluginK.TCCHelperHost CODEBASE Name=value ...</pre>
 * The applet is stopped and destroyed when standard input ends, as when its page is closed.
 */
public class TCCHelperHost implements AppletStub, AppletContext {
    private final URL codeBase;
    private final Map<String, String> parameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /** What the applet asked to show, "frame url". */
    final BlockingQueue<String> shown = new LinkedBlockingQueue<String>();
    private TCCHelper applet;

    public TCCHelperHost(URL codeBase, String... parameters) {
        this.codeBase = codeBase;
        for (String p : parameters)
            this.parameters.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
    }

    /** Loads the applet as the plug-in does: stub, init, start. */
    public TCCHelper start() {
        applet = new TCCHelper();
        applet.setStub(this);
        applet.init();
        applet.start();
        return applet;
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " in " + target);
        shown.add(target + " " + url);
    }

    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showStatus(String status) { System.out.println(status); }
    public String getParameter(String name) { return parameters.get(name); }
    public URL getCodeBase() { return codeBase; }
    public URL getDocumentBase() { return codeBase; }
    public AppletContext getAppletContext() { return this; }
    public boolean isActive() { return true; }
    public void appletResize(int width, int height) { }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singletonList(applet)); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }

    public static void main(String[] args) throws Exception {
        TCCHelper applet = new TCCHelperHost(new URL(args[0]), Arrays.copyOfRange(args, 1, args.length)).start();
        while (System.in.read() >= 0)
            ;
        applet.stop();
        applet.destroy();
        System.exit(0);
    }
}

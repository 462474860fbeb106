package org.virtualbox_6_1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the VirtualBox Java bindings' VirtualBoxManager (org.virtualbox_6_1, served by no registry).
 * VirtualBox is a host program and is not rebuilt: connecting reaches the in-memory {@link IVirtualBox} host of
 * the URL, which reads its machines once per process from the machine list at that URL and writes them back there
 * after each change. A URL whose list cannot be read fails to connect with a {@link VBoxException}, as an
 * unreachable web service would.
 */
public class VirtualBoxManager {

    private static final Map<String, IVirtualBox> HOSTS = new ConcurrentHashMap<>();

    private IVirtualBox vbox;

    private VirtualBoxManager() {
    }

    public static VirtualBoxManager createInstance(String home) {
        return new VirtualBoxManager();
    }

    public void connect(String url, String username, String passwd) {
        vbox = HOSTS.computeIfAbsent(url, IVirtualBox::load);
    }

    /**
     * Drops the connection; the host's machines stay.
     */
    public void cleanup() {
        vbox = null;
    }

    public IVirtualBox getVBox() {
        if (vbox == null) {
            throw new VBoxException("Not connected to VirtualBox");
        }
        return vbox;
    }

    /**
     * A new session, unlocked, for locking or launching one machine.
     */
    public ISession getSessionObject() {
        return new ISession();
    }
}

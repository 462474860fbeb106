package com.jalnotor.tta.client.so.lwplugin.common;

/**
 * Writes a host's messages to the plugin log, prefixed with the host's application name.
 */
public final class HostMessages {
    private HostMessages() {
    }

    public static void log(DialogHost host, String msg, Object[] args) {
        String prefix = host == null ? "" : host.getApplicationName() + ": ";
        PluginLog.log(PluginLog.DEBUG_LEVEL, prefix + msg, args);
    }
}

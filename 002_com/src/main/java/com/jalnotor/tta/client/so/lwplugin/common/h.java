package com.jalnotor.tta.client.so.lwplugin.common;

/**
 * The helper log under the short name the Web Start starter calls: a(msg) logs an error,
 * a(level, msg, args) logs at a PluginLog level with MessageFormat arguments.
 */
public final class h {
    private h() {
    }

    public static void a(String msg) {
        Log.error(msg);
    }

    public static void a(int level, String msg, Object... args) {
        Log.log(level, msg, args);
    }
}

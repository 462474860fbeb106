package com.jalnotor.tta.client.so.lwplugin.common;

import java.util.logging.Logger;

/**
 * Logging front end of the helper classes. Levels are the PluginLog levels (2 debug, 4 alert);
 * messages take MessageFormat arguments ({0}, {1}, ...). Everything goes to PluginLog's logger.
 */
public final class Log {
    private static final Logger LOGGER = Logger.getLogger("com.oracle.sgd.client");

    private Log() {
    }

    public static boolean isEnabled(int level) {
        return PluginLog.isLoggable(level);
    }

    public static void log(int level, String msg, Object... args) {
        PluginLog.log(level, msg, args);
    }

    public static void info(String msg) {
        LOGGER.info(msg);
    }

    public static void error(String msg) {
        PluginLog.warn(msg);
    }

    public static void error(String msg, Throwable t) {
        PluginLog.warn(msg, t instanceof Exception ? (Exception) t : new Exception(t));
    }

    public static void error(Throwable t) {
        error(t.getMessage(), t);
    }
}

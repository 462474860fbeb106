/*
 * Maps the plugin's integer log levels onto java.util.logging levels and sends every message
 * through one shared logger. Most methods convert their level with levelFor, so level checks and
 * output agree; warn and debug use fixed levels instead. The two diagnostic helpers, logPacket and
 * dumpThreadGroups, test isLoggable first and skip their formatting work when the mapped level is
 * disabled.
 */
package com.jalnotor.tta.client.so.lwplugin.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging class.
 */
public final class PluginLog {
    /**
     * Levels are consecutive indexes 0 to 4 into LEVELS, so their order must match that array's
     * entries.
     */
    public static final int ERROR_LEVEL = 0;
    public static final int TRACE_LEVEL = ERROR_LEVEL + 1;
    public static final int DEBUG_LEVEL = TRACE_LEVEL + 1;
    public static final int DETAIL_LEVEL = DEBUG_LEVEL + 1;
    public static final int ALERT_LEVEL = DETAIL_LEVEL + 1;

    /**
     * ERROR and ALERT both map to WARNING, and TRACE and DETAIL both map to FINER, so neither pair
     * can be enabled separately.
     */
    private static final Level[] LEVELS = new Level[] { Level.WARNING, // ERROR
            Level.FINER, // TRACE
            Level.FINE, // DEBUG
            Level.FINER, // DETAIL
            Level.WARNING, // ALERT
    };

    private static final Logger LOGGER = Logger.getLogger("com.oracle.sgd.client");

    // Converts a plugin log level to a Java logging level.
    private static Level levelFor(int level) {
        // Indexes at or past the array length fall back to FINE, e.g. level 7 logs as FINE; a
        // negative level throws ArrayIndexOutOfBoundsException.
        return level < LEVELS.length ? LEVELS[level] : Level.FINE;
    }

    // Whether messages at the given plugin level are logged.
    public static boolean isLoggable(int level) {
        return LOGGER.isLoggable(levelFor(level));
    }

    // Logs an object with a "LOG: " prefix.
    public static void log(int level, Object o) {
        LOGGER.log(levelFor(level), "LOG: {0}", o);
    }

    public static void log(int level, String msg) {
        LOGGER.log(levelFor(level), msg);
    }

    public static void log(int level, String msg, Object arg) {
        LOGGER.log(levelFor(level), msg, arg);
    }

    public static void log(int level, String msg, Object[] params) {
        LOGGER.log(levelFor(level), msg, params);
    }

    // Logs the string at warning level.
    public static void warn(String string) {
        LOGGER.log(Level.WARNING, string);
    }

    public static void debug(String string) {
        LOGGER.log(Level.FINE, string);
    }

    // Logs the exception's message and stack trace at warning level.
    public static void warn(Exception e) {
        LOGGER.log(Level.WARNING, e.getMessage(), e);
    }

    public static void warn(String msg, Exception e) {
        LOGGER.log(Level.WARNING, msg, e);
    }

    public static void logPacket(String packet) {
        if (isLoggable(TRACE_LEVEL)) {
            int len = packet.length();
            StringBuffer buf = new StringBuffer(len);
            for (int i = 0; i < len; i++) {
                char c = packet.charAt(i);
                buf.append(c);
                // Inserts a newline after each '>' unless it is the last character or is already
                // followed by CR or LF; e.g. "<a><b>" becomes "<a>\n<b>".
                if (c == '>' && i + 1 < len) {
                    char c1 = packet.charAt(i + 1);
                    if (c1 != '\r' && c1 != '\n') {
                        buf.append('\n');
                    }
                }
            }
            LOGGER.log(levelFor(TRACE_LEVEL), "PACKET: {0}", buf);
        }
    }

    public static void dumpThreadGroups() {
        if (isLoggable(DETAIL_LEVEL)) {
            ThreadGroup group = Thread.currentThread().getThreadGroup();
            // Climbs parent links until parent is null, leaving group at the root thread group.
            for (ThreadGroup parent = group.getParent(); parent != null; group = parent, parent = parent.getParent())
                ;
            dumpThreadGroup(group, 0);
        }
    }

    private static StringBuilder indent(int level) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < level; i++) {
            buf.append("  ");
        }
        return buf;
    }

    private static void dumpThreadGroup(ThreadGroup group, int level) {

        if (group == null) {
            return;
        }

        // The counts are estimates, so enumerate may fill fewer slots than allocated; the null
        // checks skip unfilled thread slots, and unfilled group slots reach the null guard above.
        int ngroups = group.activeGroupCount();
        int nthreads = group.activeCount();
        Thread threads[] = new Thread[nthreads];
        ThreadGroup groups[] = new ThreadGroup[ngroups];
        group.enumerate(threads, false);
        group.enumerate(groups, false);

        StringBuilder buf = new StringBuilder();

        buf.append(indent(level)).append("ThreadGroup: ").append(group.getName()).append("\n");
        for (int i = 0; i < nthreads; i++) {
            Thread thread = threads[i];
            if (thread != null) {
                buf.append(indent(level + 1)).append("Thread: ").append(thread.getName()).append("\n");
            }
        }
        // Each group's own threads are logged as one record before recursing into subgroups one
        // indent level deeper.
        LOGGER.log(levelFor(DETAIL_LEVEL), "THREADS: {0}", buf);
        for (int i = 0; i < ngroups; i++) {
            dumpThreadGroup(groups[i], level + 1);
        }

    }
}

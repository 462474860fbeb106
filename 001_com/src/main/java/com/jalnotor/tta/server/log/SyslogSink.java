package com.jalnotor.tta.server.log;

import com.jalnotor.cid.event.SimpleAdaptable;
import com.jalnotor.cid.log.LogEvent;

/**
 *
 * SyslogSink provides basic native support for logging
 *   to the system log.
 *
 */
public class SyslogSink extends SimpleAdaptable implements JServerSink {

    static {
        System.loadLibrary("ttaipc");
    }

    public void log(LogEvent e) {
        synchronized(SyslogSink.class){
            // Calls are serialized on the class, so the native syslog call never runs from two
            // threads at once, even with several sinks. The strings are converted with the
            // platform default charset.
            syslog(getErrorLevel(e).getBytes(), e.getMessage().toString().getBytes());
        }
    }

    public void flushLogs() {

    }

    protected String getErrorLevel(LogEvent e) {
        String category = e.getCategory();
        int level = category.lastIndexOf('/');
        // The severity is the last path segment; a category with no '/' gives "".
        return (level < 0 ? "" : category.substring(level + 1));
    }

    /**
     * syslog expects two arguments. the first is the category of the event; for
     *   example, if the event is 'server/tpc/error' then the first
     *   argument would be "error". The second event is just the message,
     *   converted to a String via .toString(). These two args are both
     *   converted to byte[]s before calling.
     * @param category byte[]
     * @param message byte[]
     */
    private native void syslog(byte[] category, byte[] message);
}
// end of SyslogSink.java

/*
 * Log listener that ignores every event and does nothing on flush, so attaching it produces no
 * output.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.cid.event.SimpleAdaptable;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogListener;

public class DebugSink extends SimpleAdaptable implements LogListener {
    
    @Override
	public void log (LogEvent e) {
    }

    @Override
	public void flushLogs () {

    }
}

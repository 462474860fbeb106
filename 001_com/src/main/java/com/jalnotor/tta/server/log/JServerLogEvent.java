/*
 * Log event whose message is a JServerLogMessage. When written to a JServerSink, the message
 * renders itself as one comma-separated key=value line; any other listener gets the base
 * rendering. copy rebuilds the event around a new message through the protected constructor.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogListener;
import com.jalnotor.cid.log.LogMessage;

import java.io.PrintWriter;

public class JServerLogEvent extends LogEvent {
    public JServerLogEvent (Object source, String category, JServerLogMessage msg) {
        super (source, category, msg);
    }

    public JServerLogEvent (Object source, String category) {
        // The cast selects the three-argument constructor, so the event is created with no
        // message.
        this (source, category, (JServerLogMessage) null);
    }

    protected JServerLogEvent (JServerLogEvent event, LogMessage message) {
        super (event, message);
    }

    @Override
	public void writeLogMessage(LogListener l, PrintWriter p) {
        // The cast of getMessage assumes the event carries a JServerLogMessage.
        if (l instanceof JServerSink) {
            JServerSink impl = (JServerSink) l;
            ((JServerLogMessage) getMessage()).writeLogMessage(this, impl, p);
        }
        else {
            super.writeLogMessage(l, p);
        }
    }

    @Override
	public LogEvent copy(LogMessage m) {
        return new JServerLogEvent (this, m);
    }
}

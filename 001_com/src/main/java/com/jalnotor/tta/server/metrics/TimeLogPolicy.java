/*
 * Emits three kinds of metrics log entries under the "metrics/glue" category through the single
 * shared POLICY instance: command timing with heap figures, free memory, and timing marks. Each
 * kind has an event getter that picks a level, a message builder that sets the event name, the
 * fields and a lazily rendered explanation, and a logging method that builds the message only
 * after the event's test passes. Overloads taking primitive longs box them and delegate to the
 * all-Long versions, so the formatting and fields for each kind live in one place.
 */
package com.jalnotor.tta.server.metrics;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.JServerLogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

public class TimeLogPolicy extends LogPolicy {

    /**
     * Private so that POLICY is the only instance. CATEGORY is read here before its declaration
     * below, which works because a static final String set to a literal is a compile-time constant
     * and is inlined; a non-constant initializer would still be null when POLICY is built.
     */
    private TimeLogPolicy() {
        super(CATEGORY);
    }

    public static final TimeLogPolicy POLICY = new TimeLogPolicy();

    public static final String CATEGORY = "metrics/glue";

    public final LogEvent logMsgEvent () {
        return getLogEvent("info");
    }

    public final LogMessage logMsgMessage (final String command_role, Long time_period, Long heap_size__used, Long heap_size__free) {
        // The explanation is an anonymous object whose toString composes the text, so the string
        // is built only when something renders it. For "save", 120, 5000 and 3000 it reads "save
        // took 120 ms.", with used and then free memory on the following lines, each value passed
        // through LogPolicy.toString. The heap-size field stores used and free as a two-element
        // array in that order.
        return getMessage().setExplanation(getExplanation(new Object() {
                public String toString () {
                    return LogPolicy.toString(command_role) + " took " + LogPolicy.toString(time_period) + " ms.\nMemory used: " + LogPolicy.toString(heap_size__used) + "\nFree memory: " + LogPolicy.toString(heap_size__free);
                }
        })).setField("event", "logMsg").setField("command-role", command_role).setField("time-period", time_period).setField("heap-size", new Long[] { heap_size__used, heap_size__free });
    }

    public final void logMsg (String command_role, Long time_period, Long heap_size__used, Long heap_size__free) {
        LogEvent event = logMsgEvent();
        // Testing the event first avoids building the message and its explanation when the info
        // level is disabled.
        if (event.test()) {
            event.log(logMsgMessage(command_role, time_period, heap_size__used, heap_size__free));
        }
    }

    /**
     * These primitive overloads of logMsgMessage and logMsg box each long with Long.valueOf and
     * call the matching all-Long method; boxed values are never null, unlike arguments passed as
     * Long.
     */
    public final LogMessage logMsgMessage (String command_role, long time_period, Long heap_size__used, Long heap_size__free) {
        return logMsgMessage(command_role, Long.valueOf(time_period), heap_size__used, heap_size__free);
    }

    public final LogMessage logMsgMessage (String command_role, long time_period, long heap_size__used, Long heap_size__free) {
        return logMsgMessage(command_role, Long.valueOf(time_period), Long.valueOf(heap_size__used), heap_size__free);
    }

    public final LogMessage logMsgMessage (String command_role, long time_period, long heap_size__used, long heap_size__free) {
        return logMsgMessage(command_role, Long.valueOf(time_period), Long.valueOf(heap_size__used), Long.valueOf(heap_size__free));
    }

    public final void logMsg (String command_role, long time_period, Long heap_size__used, Long heap_size__free) {
        logMsg(command_role, Long.valueOf(time_period), heap_size__used, heap_size__free);
    }

    public final void logMsg (String command_role, long time_period, long heap_size__used, Long heap_size__free) {
        logMsg(command_role, Long.valueOf(time_period), Long.valueOf(heap_size__used), heap_size__free);
    }

    public final void logMsg (String command_role, long time_period, long heap_size__used, long heap_size__free) {
        logMsg(command_role, Long.valueOf(time_period), Long.valueOf(heap_size__used), Long.valueOf(heap_size__free));
    }

    public final LogMessage logMsgMessage (String command_role, Long time_period, long heap_size__used, Long heap_size__free) {
        return logMsgMessage(command_role, time_period, Long.valueOf(heap_size__used), heap_size__free);
    }

    public final LogMessage logMsgMessage (String command_role, Long time_period, long heap_size__used, long heap_size__free) {
        return logMsgMessage(command_role, time_period, Long.valueOf(heap_size__used), Long.valueOf(heap_size__free));
    }

    public final void logMsg (String command_role, Long time_period, long heap_size__used, Long heap_size__free) {
        logMsg(command_role, time_period, Long.valueOf(heap_size__used), heap_size__free);
    }

    public final void logMsg (String command_role, Long time_period, long heap_size__used, long heap_size__free) {
        logMsg(command_role, time_period, Long.valueOf(heap_size__used), Long.valueOf(heap_size__free));
    }

    public final LogMessage logMsgMessage (String command_role, Long time_period, Long heap_size__used, long heap_size__free) {
        return logMsgMessage(command_role, time_period, heap_size__used, Long.valueOf(heap_size__free));
    }

    public final void logMsg (String command_role, Long time_period, Long heap_size__used, long heap_size__free) {
        logMsg(command_role, time_period, heap_size__used, Long.valueOf(heap_size__free));
    }

    public final LogEvent freeMemEvent () {
        // Free-memory reports use the moreinfo level, the same as timing marks, while command
        // timing uses info.
        return getLogEvent("moreinfo");
    }

    public final LogMessage freeMemMessage (final Long heap_size) {
        return getMessage().setExplanation(getExplanation(new Object() {
                public String toString () {
                    return "Free memory: " + LogPolicy.toString(heap_size) + " bytes";
                }
        })).setField("event", "freeMem").setField("heap-size", heap_size);
    }

    public final void freeMem (Long heap_size) {
        LogEvent event = freeMemEvent();
        if (event.test()) {
            event.log(freeMemMessage(heap_size));
        }
    }

    public final LogMessage freeMemMessage (long heap_size) {
        return freeMemMessage(Long.valueOf(heap_size));
    }

    public final void freeMem (long heap_size) {
        freeMem(Long.valueOf(heap_size));
    }

    public final LogEvent timingMarkEvent () {
        return getLogEvent("moreinfo");
    }

    public final LogMessage timingMarkMessage (final String metrics_id, final Long utime) {
        // The message is kept in a final local so the explanation can read its thread field. That
        // field is looked up when the text is rendered, not when this method runs, and the result
        // is a comma-separated line of the label, metrics id, utime and thread.
        final JServerLogMessage msg = getMessage();
        return msg.setExplanation(getExplanation(new Object() {
                public String toString () {
                    return "Timing mark," + LogPolicy.toString(metrics_id) + "," + LogPolicy.toString(utime) + "," + LogPolicy.toString(msg.getField("thread"));
                }
        })).setField("event", "timingMark").setField("metrics-id", metrics_id).setField("utime", utime);
    }

    public final void timingMark (String metrics_id, Long utime) {
        LogEvent event = timingMarkEvent();
        if (event.test()) {
            event.log(timingMarkMessage(metrics_id, utime));
        }
    }

    public final LogMessage timingMarkMessage (String metrics_id, long utime) {
        return timingMarkMessage(metrics_id, Long.valueOf(utime));
    }

    public final void timingMark (String metrics_id, long utime) {
        timingMark(metrics_id, Long.valueOf(utime));
    }

}

/*
 * Renders each record as a header line with timestamp, thread ID and simple source class and
 * method, then the level and the parameter-substituted message, then a blank line.
 */
package com.sun.sgd.directoryservices.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** Format log records with a header of time, thread and source method
 */
public class LogFormatter extends Formatter {

    public final static String TIME_PATTERN = "d/M/y H:m:s.S";

    public String header(LogRecord record) {

        // A new SimpleDateFormat per call means no formatter instance is shared between threads.
        DateFormat dateFormat = new SimpleDateFormat(TIME_PATTERN);

        return dateFormat.format(new Date(record.getMillis())) + " [" + record.getThreadID() + "#" +
                getClassName(record.getSourceClassName()) + '.' + record.getSourceMethodName() +
                "()]\n";
    }

    public String footer(LogRecord record) {
        return "\n\n";
    }

    @Override
    public String format( LogRecord record ) {

        return (header(record) +
                record.getLevel() + ": " +
                formatMessage(record) +
                footer(record));
    }

    public String getClassName(String fullClassName) {
        // Keeps the text after the last dot, so com.sun.sgd.directoryservices.core.util.SiteAgent
        // becomes SiteAgent. A name with no dot gives lastIndexOf -1, start 0, and is returned
        // whole.
        return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
    }
}

/*
 * Checks that LogFormatter prints a parameterless record's message verbatim, after the level and a
 * colon and ending in a newline, even when the text opens a "${" that is never closed.
 */
package com.sun.sgd.directoryservices.util;

import static org.junit.Assert.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LogFormatterTest {

    /** A message logged without parameters is printed as it is. */
    @Test
    public void aMessageWithoutParametersIsPrintedAsItIs() {
        LogRecord record = new LogRecord(Level.FINE, "Filter (cn=${name isn't closed");
        record.setSourceClassName("a.b.Source");
        record.setSourceMethodName("run");
        String formatted = new LogFormatter().format(record);
        assertTrue(formatted, formatted.contains("FINE: Filter (cn=${name isn't closed\n"));
    }
}

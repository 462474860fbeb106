/*
 * Log sink that writes to standard error through an auto-flushing writer.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.cid.log.Sink;

import java.io.PrintWriter;

public class ConsoleSink extends Sink {
    public ConsoleSink () {
        super (new PrintWriter (System.err, true));
    }
}

/*
 * Log listener that can also archive its output file and close it.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.cid.log.LogListener;

import java.io.IOException;

public interface ArchivableFileSink extends LogListener {
    abstract void archive() throws IOException;
    abstract void close() throws IOException;
}

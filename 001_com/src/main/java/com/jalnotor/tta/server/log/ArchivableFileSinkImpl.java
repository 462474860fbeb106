/*
 * File-backed log sink that accepts only JServerLogEvent instances and can swap in a fresh writer
 * on the same file. Every method here takes this sink's monitor, so logging, flushing, closing and
 * the writer swap never interleave.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.cid.log.FileSink;
import com.jalnotor.cid.log.LogEvent;

import java.io.File;
import java.io.IOException;

class ArchivableFileSinkImpl extends FileSink implements ArchivableFileSink {
    File file;

    ArchivableFileSinkImpl (File f) throws IOException {
        super (f);
        file = f;
    }

    /**
     * Flushes and closes the current writer, ignoring a failed close, then takes over the writer
     * of a new FileSink on the same file and detaches it from that temporary sink.
     */
    public synchronized void archive () throws IOException {
        this.flushLogs();
        try {
            this.close();
        }
        catch (IOException e) {}
        FileSink fl = new FileSink(file);
        this.setPrintWriter(fl.getPrintWriter());
        fl.setPrintWriter(null);
    }

    @Override
	public synchronized void log (LogEvent e) {
        if (e instanceof JServerLogEvent) {
            super.log(e);
        }
        else {
            System.err.println("WARNING: not a JServerLogEvent: " + e.getCategory());
        }
    }

        @Override
	public synchronized void flushLogs () {
            super.flushLogs();
        }

        @Override
	public synchronized void close () throws IOException {
            getPrintWriter().close();
            // The file is deleted only when nothing was written to it; the result of the delete is
            // not checked.
            if (file.length() == 0) {
                file.delete();
            }
    }
}

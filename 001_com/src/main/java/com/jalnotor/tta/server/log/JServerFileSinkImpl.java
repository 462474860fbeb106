/*
 * Archivable file sink marked as a JServerSink, so JServerLogEvent writes through its own message
 * format.
 */
package com.jalnotor.tta.server.log;

import java.io.File;
import java.io.IOException;

public class JServerFileSinkImpl extends ArchivableFileSinkImpl implements JServerSink {
    JServerFileSinkImpl (File f) throws IOException {
        super (f);
    }
}

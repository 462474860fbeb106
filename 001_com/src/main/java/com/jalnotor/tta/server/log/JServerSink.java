/*
 * Marker listener type; JServerLogEvent gives sinks of this type its own line format.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.cid.log.LogListener;

public interface JServerSink extends LogListener {
}

/*
 * Receiver of log events delivered by an adaptor, able to flush output.
 */
package com.jalnotor.cid.log;

import com.jalnotor.cid.event.Adaptable;

public interface LogListener extends Adaptable {
	
	public void log(LogEvent event);
	public void flushLogs();

}

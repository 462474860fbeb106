/*
 * Level names matched against category endings, plus a factory for log events by category; all
 * field keys are inherited.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.cid.log.LogEvent;

public interface ILogPolicy extends FieldConstants {
	static final public String LEVEL_INFORMATION = "info";
	static final public String LEVEL_AUDIT       = "auditinfo";
	static final public String LEVEL_MOREINFO    = "moreinfo";
	static final public String LEVEL_ERROR       = "error";
	/**
	 * Both fatalerror and warningerror end in "error", so suffix tests must check them before
	 * LEVEL_ERROR.
	 */
	static final public String LEVEL_FATALERROR  = "fatalerror";
	static final public String LEVEL_WARNING     = "warningerror";
	static final public String LEVEL_DEBUG       = "debug";	
	
	abstract public LogEvent getLogEvent(String category);
}

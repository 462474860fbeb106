/*
 * Glob pattern paired with the LogListener that registered it through addLogListener.
 */
package com.jalnotor.cid.log;

class PatternListenerPair extends PatternObjectPair {
	public LogListener getListener() {
		return ((LogListener)super.getObject());
	}
	public PatternListenerPair(String pattern,LogListener listener) {
	    super(pattern, listener);
		
	}
}

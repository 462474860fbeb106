/*
 * Listener registration tagged with the category name or pattern it concerns.
 */
package com.jalnotor.cid.log;

import com.jalnotor.cid.event.ListenerInfo;

class LogListenerInfo extends ListenerInfo 
{
	String category;
	LogListenerInfo(String category,LogListener listener) {
		super(listener);
		this.category = category;
	}	
}

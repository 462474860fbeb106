/*
 * Wraps an EventListener in ListenerInfo by passing it straight to the base constructor.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.event.ListenerInfo;

import java.util.EventListener;

/**
 * CSHListenerInfo class for CSH
 *
 *
 */
class CSHListenerInfo extends ListenerInfo {
	public CSHListenerInfo (EventListener listener) {
		super(listener);
	}

}

package com.jalnotor.tta.server.csh;

/**
 * CSHRestartEventHandler
 * This class manages processing all the restart events.
 *
 */
public class CSHRestartEventHandler extends CSHEventHandler
	implements ICSHEventHandler {

public CSHRestartEventHandler() {
	super();
}
/**
 * addNamingListener - restart the given listener.
 *
 * @param adaptor
 *              - an adaptor object that is used to handling
 *                the resulting event.
 * @param listener
 *
 */
public void addNamingListener(CSHEventAdaptor adaptor,
								CSHEventListener listener) {
	// restart failures are ignored
	try {
		// Restart here is per listener; no naming listener is kept.
		listener.restart();
	}
	catch(CSHException e) {
	}
}
/**
 * removeNamingListener - nothing to remove for restart events.
 *
 * @param namingListener
 *
 */
public void removeNamingListener(CSHEventListener namingListener, int listCount) {
}
}

/*
 * Stands in for a handler whose connection is gone: adding a listener at once tells it the
 * connection was lost, ignoring any CSHException, and removing one does nothing.
 */
package com.jalnotor.tta.server.csh;

public class CSHConnectionLostEventHandler extends CSHEventHandler
                                           implements ICSHEventHandler {

    @Override
    public void removeNamingListener(CSHEventListener handler, int mode) {
    }

    @Override
    public void addNamingListener(CSHEventAdaptor adaptor,
                                  CSHEventListener listener) {
        try {
            listener.connectionLost();
        } catch (CSHException error) {
        }
    }

}

/*
 * Wraps a webtop event handler so that adding a naming listener also turns that listener's
 * automatic logout notice on, and removing one turns it off.
 */
package com.jalnotor.tta.server.csh;

public class CSHAutomaticLogoutEventHandler
extends CSHEventHandler
implements ICSHEventHandler {

    private CSHWebtopEventHandler m_handler;

    public CSHAutomaticLogoutEventHandler(CSHWebtopEventHandler handler) {
        m_handler = handler;
    }

    @Override
    public void addNamingListener(CSHEventAdaptor adaptor,
                                  CSHEventListener listener)
    throws CSHException {
        // The wrapped handler acts first, so if it throws a CSHException the listener is not
        // notified.
        m_handler.addNamingListener(adaptor, listener);
        listener.notifyAutomaticLogout(true);
    }

    @Override
    public void removeNamingListener(CSHEventListener handler, int mode)
    throws CSHException {
        m_handler.removeNamingListener(handler, mode);
        handler.notifyAutomaticLogout(false);
    }

}

package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.ILorranixWebtopSession;
import com.lorranix.tta.webservices.client.apis.standard.ServiceLocator;

import java.rmi.RemoteException;

/**
 * Tells whether a webtop session is still alive, by looking it up through the webtopsession
 * service at the given base URL.
 */
public class SessionMonitor {
    private final String sessionId;
    private final ILorranixWebtopSession webtopSession;
    private final boolean lookup;

    /**
     * @param lookup true to ask the server on every isSessionActive call; false makes only the
     *               first call ask, and later calls give its answer
     */
    public SessionMonitor(String sessionId, String baseURL, boolean lookup) {
        this.sessionId = sessionId;
        this.webtopSession = new ServiceLocator(baseURL).getWebtopSession();
        this.lookup = lookup;
    }

    private Boolean lastAnswer;

    public synchronized boolean isSessionActive() {
        if (lastAnswer == null || lookup) {
            try {
                webtopSession.lookupSession(sessionId, new String[0]);
                lastAnswer = Boolean.TRUE;
            } catch (RemoteException e) {
                lastAnswer = Boolean.FALSE;
            }
        }
        return lastAnswer;
    }
}

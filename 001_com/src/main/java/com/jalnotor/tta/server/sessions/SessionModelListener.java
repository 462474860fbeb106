package com.jalnotor.tta.server.sessions;

import java.util.EventListener;

/**
 * A listener for session model changes.
 *
 */
public interface SessionModelListener extends EventListener {

    /**
     * Invoked when a session is added.
     * 
     * @param event
     *            the model event.
     */
    public void sessionAdded(SessionModelEvent event);

    /**
     * Invoked when a session is changed.
     * 
     * @param event
     *            the model event.
     */
    public void sessionChanged(SessionModelEvent event);

    /**
     * Invoked when a session is removed.
     * 
     * @param event
     *            the model event.
     */
    public void sessionRemoved(SessionModelEvent event);

}

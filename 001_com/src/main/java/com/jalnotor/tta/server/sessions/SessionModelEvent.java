package com.jalnotor.tta.server.sessions;

import java.util.EventObject;

/**
 * Event representing a session model change.
 *  
 */
public class SessionModelEvent extends EventObject {

    private static final long serialVersionUID = -675967541246256628L;
    
    /** Session object before the change. */
    private transient SessionObject oldObject;

    /** Session object after the change. */
    private transient SessionObject newObject;

    /**
     * Construct a model event object.
     * 
     * @param source
     *            the event source.
     * @param oldObject
     *            the old session object. Null indicates session added.
     * @param newObject
     *            the new session object. Null indicates session removed.
     */
    public SessionModelEvent(AbstractSessionModelPart source, SessionObject oldObject,
            SessionObject newObject) {
        super(source);
        this.oldObject = oldObject;
        this.newObject = newObject;
    }

    /**
     * Returns the event source.
     * 
     * @return the model.
     */
    public AbstractSessionModelPart getModel() {
        return (AbstractSessionModelPart) getSource();
    }

    /**
     * Returns the session object before the change.
     * 
     * @return the old session object.
     */
    public SessionObject getOldObject() {
        return oldObject;
    }

    /**
     * Returns the new (latest version of the) session object.
     * 
     * @return the new session object.
     */
    public SessionObject getNewObject() {
        return newObject;
    }

    /**
     * Dispatches this event against the specified listener.
     * 
     * @param lsnr
     *            the SessionModelListener
     */
    public void dispatch(SessionModelListener lsnr) {
        // When both objects are null, no listener method is called.
        if ((oldObject == null) && (newObject != null)) {
            lsnr.sessionAdded(this);
        } else if ((oldObject != null) && (newObject == null)) {
            lsnr.sessionRemoved(this);
        } else if ((oldObject != null) && (newObject != null)) {
            lsnr.sessionChanged(this);
        }
    }

}

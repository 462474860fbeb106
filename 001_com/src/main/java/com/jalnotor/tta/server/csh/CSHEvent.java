package com.jalnotor.tta.server.csh;

import java.util.EventObject;

import javax.naming.directory.Attributes;

/**
 * This Class represents a Webtop client side event.
 */
public class CSHEvent
extends EventObject {

    private static final long serialVersionUID = -6936133065580684286L;

    /**
     * event name
     */
    private String m_name;

    /**
     * event data
     */
    private String m_data;

    /**
     * sesion id from webtop
     */
    private String m_sessionId;

    /**
     * connection id
     */
    private String m_connectionId;

    /**
     * name of target frame
     */
    private String m_target;

    /**
     * id of the view in case the event came from
     * an iframe or a popup
     */
    private String m_viewId;

    private Attributes m_eventAttr;

    /**
     * Constructor.
     * @param source
     * @param name
     * @param data
     */
    public CSHEvent(String source,
                    String name,
                    String data) {
        // The session id also serves as the EventObject source.
        super(source);
        m_sessionId = source;
        m_name = name;
        m_data = data;
    }

    /**
     * Constructor.
     * @param source
     * @param name
     * @param data
     * @param target
     */
    public CSHEvent(String source,
                    String name,
                    String data,
                    String connectionId,
                    String target) {
        // The connection id and target given here are the ones the server-side handler path later
        // overwrites with the dispatcher's values.
        super(source);
        m_sessionId = source;
        m_name = name;
        m_data = data;
        m_target = target;
        m_connectionId = connectionId;
    }

    public String getName() {
        return m_name;
    }

    public String getData() {
        return m_data;
    }

    public String getSessionId() {
        return m_sessionId;
    }

    public String getTarget() {
        return m_target;
    }

    public String getConnectionId() {
        return m_connectionId;
    }

    public void setName(String name) {
        m_name = name;
    }

    public void setData(String data) {
        m_data = data;
    }

    public void setSessionId(String sessionId) {
        m_sessionId = sessionId;
    }

    public void setTarget(String target) {
        m_target = target;
    }

    public void setConnectionId(String connectionId) {
        m_connectionId = connectionId;
    }

    public void setViewId(String viewId) {
        m_viewId = viewId;
    }

    /**
     * A null view id means the event did not come from an iframe or popup, and the dispatcher does
     * not filter it.
     */
    public String getViewId() {
        return m_viewId;
    }

    public void setAttributes(Attributes attributes) {
        m_eventAttr = attributes;
    }

    public Attributes getAttributes() {
        return m_eventAttr;
    }
}

/*
 * Delivers session events to a browser over the websocket connection registered with
 * WebsocketConnectionHandler. messageSent and exceptionThrown each build an XML "event" message in
 * dispatchEvent and submit it to the client found by connection id and session id. restart and
 * connectionLost are not supported here and are only logged as errors.
 */
package com.jalnotor.tta.server.websocket;

import com.jalnotor.tta.server.common.Dispatcher;
import com.jalnotor.tta.server.csh.CSHEvent;
import com.jalnotor.tta.server.csh.CSHException;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.server.ISubmissionToClient;
import com.jalnotor.tta.server.server.xml.OutgoingXMLMessage;

public class WebsocketDispatcher extends Dispatcher {

    public WebsocketDispatcher(final String name, final String session, final String connId,
        final String handler, final String target, final String eventMask, final ClientSessionObject csh)
        throws IllegalArgumentException {

        super(name, session, connId, handler, target, eventMask, "websockethandler", csh);
    }

    @Override
    public void messageSent(final CSHEvent evt) {
        // Get the viewId from event and filter
        String eventViewId = evt.getViewId();
        String viewId = getClientSessionObject().getViewId();
        // An event with no view id goes to every view; one with a view id reaches only the
        // matching view, and a differing id drops it.
        if (eventViewId != null && !eventViewId.equals(viewId))
            return; // Filtered out

        dispatchEvent(getName(), evt.getData());
    }

    @Override
    public void exceptionThrown() {
        StringBuilder sb = new StringBuilder();

        sb.append("data=");
        sb.append("refresh");

        // Tells the client to refresh, sending "data=refresh" under the event name "refresh".
        dispatchEvent("refresh", sb.toString());
    }

    @Override
    public void restart() throws CSHException {
        WebsocketEventsLogPolicy.POLICY.invalidWebsocketEvent(getSessionId(), "Restart");
    }

    @Override
    public void connectionLost() throws CSHException {
        WebsocketEventsLogPolicy.POLICY.invalidWebsocketEvent(getSessionId(), "ConnectionLost");
    }

    private void dispatchEvent(final String evtName, final String data) {

        try {
            OutgoingXMLMessage event = new OutgoingXMLMessage();

            event.setType("event");
            event.setData("data", data);
            event.setData("url", getHandler(), true);
            event.setData("target", getTarget(), true);
            event.generate();

            WebsocketConnectionHandler wsh = WebsocketConnectionHandler.getHandler();
            // Same composite key that addConnection stored; null when the client has not connected
            // or has been removed.
            ISubmissionToClient connection = wsh.getConnection(getConnId(), getSessionId());

            // With no connection the message is dropped, yet the dispatch is still logged as done.
            if (connection != null)
                connection.submit(event);

            WebsocketEventsLogPolicy.POLICY.dispatchEvent(getSessionId(), evtName);
        }
        catch (Exception e) {
            // Any failure while building or submitting is logged, not rethrown, so one bad event
            // does not reach the caller.
            WebsocketEventsLogPolicy.POLICY.dispatchError(getSessionId(), evtName, e);
        }
    }

}

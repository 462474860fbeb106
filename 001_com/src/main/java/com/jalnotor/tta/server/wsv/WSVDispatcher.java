package com.jalnotor.tta.server.wsv;

import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.common.Dispatcher;
import com.jalnotor.tta.server.csh.CSHEvent;
import com.jalnotor.tta.server.csh.CSHException;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.XMLMessage;

/**
 * This is an event dispatcher that has the following ability:
 * <BR>
 *      1) Needs to implement the WSV protocol.
 */
public class WSVDispatcher extends Dispatcher {

    private String  m_queryString;          // query string required by WSV protocol
    private String[] m_desiredAttr = null;

    /**
     * WSV Dispatcher constructor
     *
     * @param sessionId                 The webtop sessionid.
     *
     * @param name                      The event name.
     *
     * @param handler                   The event handler link.
     *
     * @param target                    The event target frame.
     *
     * @param connId                    User session id recieved from successful
     *                                  user login.
     *
     * @param transactionId             The transactionId.
     *
     * @param viewId                    The id for the view that is the target for
     *                                  the event.
     *
     * @param cso                       ClientSessionObject of this session.
     *
     * @param queryString               Query string required by WSV protocol.
     *
     * @exception IllegalArgumentException  If the arguments are rejected.
     */
    public WSVDispatcher(String sessionId, String name, String handler,
                         String target, String connId, String transactionId, String viewId,
                         ClientSessionObject cso, String queryString)
    throws IllegalArgumentException {

        // The superclass may reject the arguments with IllegalArgumentException before the query
        // string is stored.
        super(sessionId, name, handler, target, connId, transactionId, viewId, cso);
        m_queryString = queryString;
    }

    /**
     * Sets desired attributes.
     *
     * @param attr          Attributes.
     */
    public void setDesiredAttr(String[] attr) {
        m_desiredAttr = attr;
    }
    
    /**
     * Gets desired attributes.
     * 
     * @return    Attributes.
     */
    public String[] getDesiredAttr() {
        return m_desiredAttr;
    }

    /**
     * Send the event to all of the connected webservers.
     *
     * @param evt       The event to dispatch.
     */
    @Override
    public void messageSent(CSHEvent evt) {

        ClientSessionObject cso = getClientSessionObject();

        // If the event has a view id then compare it with the session's. If
        // they are not equal then do not dispatch this event.
        String eventID = evt.getViewId();
        String csoID = cso.getViewId();
        // A null event view id always dispatches; the event is dropped only when it names a
        // different view.
        if (eventID != null && !eventID.equals(csoID)) {

            // The dispatchers view id and the event view id are not equal,
            // do not dispatch this event.
            return;
        }

        // Extract the the required parameters from the
        // event and clientSessionObject.
        String name = evt.getName();
        String handler = getHandler();  // url
        String target = getTarget();
        String connId = getConnId();
        int transactionId = cso.getTransactionId();

        // Build up the XML Envelope to send via the socket.
        SOAPSender sender = new SOAPSender(false);

        // Build the SOAP method first. Build with namespace so that
        // name space is created in the message envelope.
        String namespace = "http://sgd.sun.com/webservices/rpc/SO";
        // Set with a namespace so the method element is created namespace-qualified in the
        // envelope.
        sender.setProcessorNamespace( namespace );
        sender.setProcessorName( "SO" );
        // The transaction id is read from the session object at send time, not taken from the
        // constructor argument.
        sender.setMessageId( transactionId );

        // The handler url is both the SOAP function name and the "url" argument.
        sender.setFunctionName( handler );

        // First parameter: helperid
        sender.addArgument("helperid", connId.getClass(), connId);

        // second parameter: frame
        sender.addArgument("frame", target.getClass(), target);

        // Third parameter: url
        sender.addArgument("url", handler.getClass(), handler);

        // Fourth parameter: name
        sender.addArgument("name", name.getClass(), name);

        // Fifth parameter: getquerystring
        if (m_queryString != null) {
            // Left out entirely when null, so receivers must accept a message without a
            // querystring.
            sender.addArgument("querystring", m_queryString.getClass(),
                               m_queryString);
        }

        // Sixth parameter:
        // data
        String data = evt.getData();
        // A failure while adding data or attributes is logged, and the message is still sent with
        // the arguments added before the failure.
        try {

            // A null data value is omitted; exceptionThrown relies on this to send an event
            // without data.
            if (data != null) {
                sender.addArgument("data", data.getClass(), data);
            }
            String[] desiredAttr = getDesiredAttr();
            if (desiredAttr != null) {
                // Each attribute present on the event is sent as its own "desired-attr" argument,
                // e.g. "colour:red"; absent ones are skipped.
                for (String attr : desiredAttr) {
                    if (evt.getAttributes() != null && evt.getAttributes().get(attr) != null) {
                        String val = attr + ":" + evt.getAttributes().get(attr);
                        sender.addArgument("desired-attr", val.getClass(), val);                    
                    }
                }
            }
        } catch (Exception argumentEx) {
            // Logs the event name with the error.
            WSVLogPolicy.POLICY.argumentError(name, argumentEx);
        }

        // Log Event
        WSVLogPolicy.POLICY.dispatchEvent(getSessionId(), getName());
        
        // Create a XMLMessage from the SOAPSender
        XMLMessage message = createMessageFromSender(sender);
        // Broadcasts to every registered webserver; with none registered the message is built and
        // dropped.
        WSVWebserverConnector.dispatchAll(message);
    }

    /**
     * Convenience function creates an XMLMessage instance
     * from the SOAPSender byte[] array.
     */
    private XMLMessage createMessageFromSender(SOAPSender sender) {

        return new XMLMessage(sender.toByteArray());
    }

    /**
     * An error has been seen. Send this dispatcher's event without data.
     */
    @Override
    public void exceptionThrown() {

        // Typed as a String variable so the CSHEvent constructor call taking a String is selected
        // with a null value.
        String dummyUnsupportedEventData = null;
        messageSent( new CSHEvent(getSessionId(), getName(),
                                  dummyUnsupportedEventData) );
    }

    /**
     * This is not implemented for WSV. This will log an error if
     * it gets called by mistake.
     *
     * @exception CSHException          If unable to process
     */
    @Override
    public void restart() throws CSHException {

        // Not a valid event for WSV
        WSVLogPolicy.POLICY.invalidWSVEvent(getSessionId(), "restart");
    }

    /**
     * This is not implemented for WSV. This will log an error if
     * it gets called by mistake.
     *
     * @exception CSHException          If unable to process
     */
    @Override
    public void connectionLost() throws CSHException {

        // Not a valid event for WSV
        WSVLogPolicy.POLICY.invalidWSVEvent(getSessionId(), "connectionLost");
    }

}

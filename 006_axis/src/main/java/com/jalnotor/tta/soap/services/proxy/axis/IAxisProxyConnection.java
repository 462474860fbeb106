package com.jalnotor.tta.soap.services.proxy.axis;

import java.io.IOException;

/**
 * A connection from the web tier's SOAP proxy to the server, as its authenticators use it.
 */
public interface IAxisProxyConnection {
    /**
     * Sends the message to the server and waits up to timeout milliseconds for the answer.
     *
     * @return true if a monitor was available and the message was sent
     */
    boolean send(AxisMessageContext messageContext, long timeout) throws IOException;
}

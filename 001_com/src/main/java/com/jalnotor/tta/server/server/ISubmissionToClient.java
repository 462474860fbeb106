package com.jalnotor.tta.server.server;

import com.jalnotor.tta.common.connection.IMessage;

import java.io.IOException;

/**
 * This interface defines the protocol the server uses to send messages
 * to the client.
 */
public interface ISubmissionToClient {

    /**
     * Submit a message and return the result message.
     * @param message
     * @return the result message
     */
    public IMessage submit(IMessage message) throws IOException;

    /**
     * This allows the application object to abort the connection on which this object resides
     * 
     * @throws IOException if there's an exception caused by the transport
     */
    public void close() throws IOException;
}

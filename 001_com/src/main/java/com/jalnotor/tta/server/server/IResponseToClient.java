package com.jalnotor.tta.server.server;

/**
 * This interface defines the protocol the server uses to send message responses
 * back to the client.
 */
public interface IResponseToClient extends ISubmissionToClient {

    /**
     * Writes the response held by the envelope to the client.
     */
    public Envelope write(Envelope env);

}

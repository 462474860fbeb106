package com.jalnotor.tta.server.server;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This interface defines the strategy methods needed to manage a specific
 * type of server.  This strategy pattern allow the use of the Bridge
 * pattern to compose different server from appropriate bridging to
 * establish its services and communication with remote computers.
 */
public interface IEnvelopeConnect {
    /**
     * Negotiates the communication protocol with the remote computer.
     * 
     * @throws IOException
     */
    void negotiate(boolean pTtaClient) throws IOException;

    /**
     * Reads exactly one envelope.
     * 
     * @return envelope or null if nothing available to read
     */
    public Envelope read() throws IOException;

    /**
     * @return the InetAddress of the peer connection
     */
    InetAddress getRemoteIP();

    /**
     * @return InetAddress bound for server
     */
    InetAddress getLocalIP();

    /**
     * Closes the connection.
     */
    void close();

    /**
     * @return the envelope connection context
     */
    IEnvelopeConnectContext getContext();
}

package com.jalnotor.tta.common.connection.raw;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Interface used to define an Asad Negotiation.<p>
 *
 * The purpose of the negotiation object is to run
 * and negotiation activities on a connection <i>after</i>
 * the socket has been established, but <i>before</i>
 * any other communication takes place over it.
 *
 */
public interface INegotiate {

    /**
     * Called from the raw connection.
     * @param anInputStream - <code>InputStream</code> used to read data on the
     *                         connection.
     * @param anOutputStream - <code>OutputStream</code> used to write data on
     *                          the connection.
     * @param aSocket - the underlying <code>Socket</code> of the connection.
     * @throws IOException
     */
    public void negotiate( InputStream anInputStream, OutputStream anOutputStream, Socket aSocket ) throws IOException;

    /**
     * Returns an exposure of the current <code>INegotiate</code> state.<br>
     * Important : This can only be called after the <code>negotiate</code> function
     * has been called.
     *
     * @return an <code>INegotiateContext</code> exposure of the current <code>INegotiate</code> state.
     * @throws IllegalAccessException - if the state of the
     *            underlying connection/negotiation is such that the call is inappropriate
     */
    public INegotiateContext getContext() throws IllegalAccessException;

}

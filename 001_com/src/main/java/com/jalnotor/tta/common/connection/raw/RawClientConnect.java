package com.jalnotor.tta.common.connection.raw;

import java.io.IOException;
import java.net.Socket;

/**
 * A RawClientConnect is a connection between a client and server.
 * The actual communication is delegated to another object.
 */
public class RawClientConnect
    extends RawConnect
{
    //-----------------------------------------------------------------------
    public RawClientConnect( Socket aSocket )
        throws IOException {

        super( aSocket );
    }



    //-----------------------------------------------------------------------
    public RawClientConnect( Socket aSocket, byte[] initBytes )
        throws IOException {

        super( aSocket, initBytes );
    }



    //-----------------------------------------------------------------------
    public final void setNegotiateContext( INegotiateContext aNegotiateContext ){
        // Records negotiation results on a client connection, where no negotiate object runs;
        // getContext() then exposes them.
        connectContext.setNegotiateContext( aNegotiateContext );
    }

}

/*
 * Signals a connection that was lost and then rebuilt and is ready again; RawServerAutoReconnect
 * throws it with the current serial id set, so a caller knows the interrupted read or write was
 * not done.
 */
package com.jalnotor.tta.common.connection.raw;

public class ConnectionReestablishedException
    extends ConnectionException
{
    //-----------------------------------------------------------------------
    public ConnectionReestablishedException() {
    }


    //-----------------------------------------------------------------------
    public ConnectionReestablishedException( String aMessage ) {
        super( aMessage );
    }



}

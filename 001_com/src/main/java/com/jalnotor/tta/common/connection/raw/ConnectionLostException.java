package com.jalnotor.tta.common.connection.raw;

/**
 * An exception indicating that the connection has been lost.
 */
public class ConnectionLostException
    extends ConnectionException
{
    //-----------------------------------------------------------------------
    /**
     * Constructs a <code>ConnectionLostException</code> with no specified
     * detail message.
     */
    public ConnectionLostException() {
    }


    //-----------------------------------------------------------------------
    /**
     * Constructs a <code>ConnectionLostException</code> with the specified
     * detail message.
     * @param aMessage the detail message (which is saved for later retrieval
     *                 by the <code>getMessage()</code> method).
     */
    public ConnectionLostException( String aMessage ) {
        // The message is passed up unchanged, so getMessage() returns exactly what the caller
        // supplied.
        super( aMessage );
    }



}

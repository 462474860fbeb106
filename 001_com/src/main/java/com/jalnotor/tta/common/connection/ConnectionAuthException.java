/*
 * Checked exception whose only content is the message passed to its constructor.
 */
package com.jalnotor.tta.common.connection;

public class ConnectionAuthException extends Exception
{
    public ConnectionAuthException(String s)
    {
        super(s);
    }

}

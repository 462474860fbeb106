package com.jalnotor.tta.common.connection;

import java.io.IOException;

/**
 * This exception is thrown when a message could not be submitted on this tta
 * connection, for example because the submitter has been deregistered.
 */
public class MessageFailedException extends IOException
{
    /**
     * This is an IOException subclass, so callers that catch IOException also catch it.
     */
    public MessageFailedException()
    {
        super();
    }

    /**
     * @param s
     */
    public MessageFailedException(String s)
    {
        super(s);
    }
}

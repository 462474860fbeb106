package com.jalnotor.tta.server.replication;

import javax.naming.NamingException;

/**
 * A NamingException subtype, so replication failures fit into the existing naming error handling.
 */
public class ReplicationException extends NamingException
{
    /**
     * Creates a ReplicationException with a null detail message.
     */
    public ReplicationException()
    {
    }

    /**
     * Creates a ReplicationException with a detailed message.
     */
    public ReplicationException(String msg)
    {
        super(msg);
    }
}

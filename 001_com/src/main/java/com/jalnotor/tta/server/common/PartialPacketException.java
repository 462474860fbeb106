package com.jalnotor.tta.server.common;

import java.io.IOException;

/**
 *
 * Trying to read a packet which has only partially arrived
 * causes this exception. It extends IOException so that it can
 * be thrown from code which should otherwise never know about
 * protocols.
 *
 */
public class PartialPacketException extends IOException
{
    /**
     * Being an IOException, it passes through stream APIs; callers can catch it alone to retry
     * once the rest of the packet has arrived.
     */
    public PartialPacketException()
    {
        super();
    }
    
    public PartialPacketException(String msg)
    {
        super(msg);
    }
}

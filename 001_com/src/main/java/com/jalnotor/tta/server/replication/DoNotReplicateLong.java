package com.jalnotor.tta.server.replication;

/** 
 * <code>DoNotReplicateLong</code>  This class represents a serialized JAVA long object that should
 * be ignored by the encryption code.
 */
public class DoNotReplicateLong
{

    /**
     * Wrapped so the encryption code can tell this value apart from a plain Long.
     */
    private Long l;

    public DoNotReplicateLong(long l)
    {
        this.l = Long.valueOf(l);
    }

    public DoNotReplicateLong(String l)
    {
        // Throws NumberFormatException for text that is not a decimal long.
        this.l = Long.valueOf(l);
    }

    public String toString()
    {
        return l.toString();
    }

}

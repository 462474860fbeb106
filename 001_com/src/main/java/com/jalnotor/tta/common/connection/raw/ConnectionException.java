package com.jalnotor.tta.common.connection.raw;

import java.io.IOException;

/**
 * A change in the state of a connection, reported to its listeners: the
 * serial id of the connection it concerns and the link status (0 link ok,
 * 1 link lost).
 */
public class ConnectionException
    extends IOException
    implements Cloneable
{
    private int serialId;
    private int status;

    public ConnectionException() {
    }

    public ConnectionException( String aMessage ) {
        super( aMessage );
    }

    public int getSerialId() {
        return serialId;
    }

    public void setSerialId( int serialId ) {
        this.serialId = serialId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus( int status ) {
        this.status = status;
    }

    public Object clone() {
        try {
            return super.clone();
        }
        catch ( CloneNotSupportedException e ) {
            throw new InternalError( e.toString() );
        }
    }
}

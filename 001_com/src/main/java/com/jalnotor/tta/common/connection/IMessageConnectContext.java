package com.jalnotor.tta.common.connection;

import com.jalnotor.tta.common.connection.raw.IRawConnectContext;

public interface IMessageConnectContext
{
    /**
     * Gives access to the raw connection context that this message-level context wraps.
     */
    public IRawConnectContext getSubContext();
    
    /**
     * @return the number of successful writes by this connection
     */
    public int getNumWrite();
    
    /**
     * @return the number of successful reads by this connection
     */
    public int getNumRead();
}

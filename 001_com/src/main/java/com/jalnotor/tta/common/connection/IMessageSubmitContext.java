/*
 * Exposes the message-level connection context that a submit context wraps.
 */
package com.jalnotor.tta.common.connection;

public interface IMessageSubmitContext
{
    public IMessageConnectContext getSubContext();
}

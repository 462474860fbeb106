/*
 * Message body rendered to text given the event that carries it.
 */
package com.jalnotor.cid.log;

public interface LogMessage
{
    public String toString(LogEvent event);
}

/*
 * LogMessage holding fixed text that ignores the event it is rendered for. Equality and hash code
 * follow the text, and null text is rejected at construction, so neither method meets a null
 * string.
 */
package com.jalnotor.cid.log;

public class StringMessage implements LogMessage
{
    String string;
    
    public StringMessage(String string)
    {
        if (string == null) throw new NullPointerException();
        this.string = string;
    }
    
    public String toString(LogEvent event)
    {
        return toString();
    }
    
    public String toString()
    {
        return string;
    }

    public boolean equals(Object other)
    {
        return other instanceof StringMessage 
               && ((StringMessage) other).string.equals(string);
    }
    
    public int hashCode()
    {
        return string.hashCode();
    }
}

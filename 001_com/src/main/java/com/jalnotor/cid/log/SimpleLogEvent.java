/*
 * LogEvent whose written line adds a timestamp: the category, the time of writing in GMT formatted
 * as yy/MM/dd HH:mm:ss.SSS, and the message, separated by three spaces. copy is overridden so
 * events made through log(LogMessage) remain SimpleLogEvents.
 */
package com.jalnotor.cid.log;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SimpleLogEvent extends LogEvent
{
    private static final long serialVersionUID = -6276568877472276037L;
    
    private static final DateFormat defaultDateFormat
        = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS", Locale.US);
    static
    {
        defaultDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

	protected SimpleLogEvent(SimpleLogEvent logEvent, LogMessage logMessage)
	{
	    super(logEvent, logMessage);
	}
	
	public SimpleLogEvent(Object source, String category)
    {
        super(source, category);
    }

	public SimpleLogEvent(Object source, String category, String message)
	{
	    super(source, category, new StringMessage(message));
	}

	public LogEvent copy(LogMessage message)
    {
        return new SimpleLogEvent(this, message);
    }

    /**
     * The time is read when the listener writes the line, which can differ from when log was
     * called if the dispatcher queue holds the event.
     */
    public void writeLogMessage(LogListener listener, PrintWriter writer)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getCategory());
        builder.append("   ");
        builder.append(getLogDateString());
        builder.append("   ");
        builder.append(getMessage());
        
        writer.println(builder.toString());
    }
    
    public String getLogDateString()
    {
        // SimpleDateFormat is not thread-safe and this formatter is shared by every event, so
        // formatting is serialized on it.
        synchronized(defaultDateFormat) {
            return defaultDateFormat.format(new Date());
        }
    }
}

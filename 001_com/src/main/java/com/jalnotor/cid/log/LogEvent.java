/*
 * Event tagged with a category and a message, bound at construction to that category's
 * LogEventAdaptor, to which it hands itself when logged. The public constructors register the
 * category with the global LogEventManager to obtain that adaptor. copy and log(LogMessage) reuse
 * a template event's source, category and adaptor with a new message, and log(LogMessage) does so
 * only while test reports listeners.
 */
package com.jalnotor.cid.log;

import java.io.PrintWriter;
import java.util.EventObject;

public class LogEvent extends EventObject {
    private static final long serialVersionUID = -3005545778721538041L;
    
    private String category;
	private transient LogMessage message;
	private transient LogEventAdaptor recipient;

	protected LogEvent(Object s, String category, LogMessage message, LogEventAdaptor recipient) 
	{
		super(s);
		this.category = category;
		this.message = message;
		this.recipient = recipient;
	}

	protected LogEvent(LogEvent other,LogMessage message)
	{
	    this(other.getSource(),other.category, message, other.recipient);
	}
	
	public LogEvent(Object s, String category)
	{
		this(s, category, null);
	}
	
	public LogEvent(Object s, String category, LogMessage message)
	{
	    this(s, category, message, LogEventManager.registerCategory(category));
	}
	
	
	public LogEvent copy(LogMessage message)
	{
	    return new LogEvent(this,message);
	}
	
	public final String getCategory()
	{
		return category;
	}
	
	public final LogMessage getMessage()
	{
		return message;
	}
	
	public void writeLogMessage(LogListener listener, PrintWriter writer)
	{
	    // Throws NullPointerException when the message is null, as it is for events built with the
	    // two-argument constructor.
	    writer.println(message.toString(this));
	}
	
	public final void log()
	{
	    recipient.fireEvent(this);
	}
	
	public final void log(LogMessage logMessage)
	{
	    if (test()) {
	        copy(logMessage).log();
	    }
	}
	
	public final void flush()
	{
	    recipient.flushLogs();
	}

	
	public final boolean test()
	{
	    return recipient.isListening();
	}
	
	public String toString()
	{
	    return category + "   " + getMessage();
	}
}

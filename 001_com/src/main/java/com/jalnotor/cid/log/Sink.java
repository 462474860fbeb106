/*
 * LogListener that writes each delivered event to a replaceable PrintWriter, letting the event
 * pick its line format through writeLogMessage; flushLogs flushes that writer.
 */
package com.jalnotor.cid.log;

import com.jalnotor.cid.event.SimpleAdaptable;

import java.io.PrintWriter;

public class Sink extends SimpleAdaptable implements LogListener
{
	private PrintWriter writer;
	
	public Sink(PrintWriter writer)
	{
	    this.writer = writer;
	}
	
	public PrintWriter getPrintWriter()
	{
		return writer;
	}
	
	public void setPrintWriter(PrintWriter writer)
	{
		this.writer = writer;
	}
	
	public void log(LogEvent le)
	{
	    le.writeLogMessage(this, writer);
	}
	
	public void flushLogs() {
		writer.flush();
	}
}

/*
 * Writes an HTTP response in a fixed order: status line, headers, a blank line, then the body,
 * after which the stream is closed. Subclasses fill in the three protected hooks, which write
 * nothing by default.
 */
package com.jalnotor.tta.server.server.http;

import com.jalnotor.tta.common.connection.raw.IRawMessageWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public abstract class HttpResponse	implements IRawMessageWriter
{
	public HttpResponse()
	{
	}
	
	@Override
	public byte[] getBytes()
	{
		return null;
	}

	@Override
	public int getLength()
	{
		return 0;
	}

	@Override
	public final boolean isResponseExpected()
	{
		// False because a response never waits for a reply, whereas HttpRequest returns true.
		return false;
	}
	
	@Override
	public int getId()
	{
		return 0;
	}
	
	public void write(OutputStream os)
		throws IOException
	{
		PrintWriter writer = new PrintWriter(os, false);
		writeResponseStatus(writer);
		writeResponseHeaders(writer);

		/* Header blank line */
		writer.println();
		// The writer must be flushed before the body is written straight to os; otherwise buffered
		// header text could follow the body bytes.
		writer.flush();

		/* Response content */
		writeResponseBody(os);
		os.flush();
		// Closing the stream ends the response, which matches the Connection: close header that
		// FullHttpRequest sends.
		os.close();
	}

	protected void writeResponseStatus(PrintWriter writer)
		throws IOException
	{
	}

	protected void writeResponseHeaders(PrintWriter writer)
		throws IOException
	{
	}

	protected void writeResponseBody(OutputStream os)
		throws IOException
	{
	}
}

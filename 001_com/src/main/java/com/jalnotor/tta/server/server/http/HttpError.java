/*
 * Base class for error responses. Its body is a small HTML 2.0 page whose title is the error text
 * and whose body shows the code and the text, for example "404 Not Found", followed by a server
 * signature line.
 */
package com.jalnotor.tta.server.server.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public abstract class HttpError extends HttpResponse
{
	private int errorcode;
	private String error;
	
	public HttpError(int errorcode, String error, String cause)
	{
		this.errorcode = errorcode;
		this.error = error;
	}

	@Override
	protected void writeResponseBody(OutputStream os)
		throws IOException
	{
		// The writer does not flush by itself; writeHtml flushes at its end, so the page reaches
		// os before HttpResponse.write flushes and closes the stream.
		writeHtml(new PrintWriter(os, false));
	}

	protected void writeHtml(PrintWriter writer)
		throws IOException
	{
		writer.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">");
		writer.println("<HTML><HEAD><TITLE>");
		writer.print(error);
		writer.println("</TITLE></HEAD><BODY>");
		
		writer.print(errorcode);
		writer.print(" ");
		writer.print(error);
		writer.println("<HR>");
		writer.print("<ADDRESS>");
		writer.print("Secure Global Desktop");
		writer.print("/");
		writer.print("5.60.514");
		writer.println(" Server</ADDRESS>");
		writer.println("</BODY></HTML>");

		writer.flush();
	}
}

/*
 * Handles an HTTP request that arrived with a method, a URI and a protocol version, and turns it
 * into a response message through an HttpPolicy. getResponse builds a FullResponse, which asks the
 * policy for content, length and type; failures raised during that construction become 401, 403 or
 * 404 error responses. Every response is an inner class that calls the outer writeResponseHeaders,
 * so each one starts with the same server and connection-close headers.
 */
package com.jalnotor.tta.server.server.http;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.raw.RawConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class FullHttpRequest extends ValidHttpRequest
{
	/**
	 * Always GET or HEAD, because HttpMessageConnect returns an invalid request for any other
	 * method before it builds this class.
	 */
	String method;

	public FullHttpRequest(String method, String uri, RawConnect connect)
	{
		super(uri, connect);
		this.method = method;
	}
	
	@Override
	public String getHTTPMethod()
	{
		return method;
	}

	@Override
	public IMessage getResponse(HttpPolicy hp)
	{
		// Catches only exceptions thrown while FullResponse is constructed. Errors raised while
		// the body is written happen later, outside this method.
		try
		{
			return new FullResponse(hp);
        }
        catch (SecurityException se)
        {
			String msg = se.getMessage();
			// The choice rests on the exception text. A message such as "403 no access" gives 403,
			// while a null message or one such as "login required" gives 401.
			if ((msg == null) || ! msg.startsWith("403"))
			{
				// Any message not starting with 403 means unauthorized
				return new Response401(hp, se.getMessage());
			}
			else
			{
				// A message starting with 403 means forbidden
				return new Response403(hp, se.getMessage());
			}
		}
		catch (IOException e)
		{
			// Any IOException from the policy's content, length or type calls becomes a 404, with
			// the exception message as the error text.
			return new Response404(hp, e.getMessage());
		}
	}
	
	/**
	 * Shared headers that every response of this request writes first. The header Connection:
	 * close matches HttpResponse.write closing the stream once the body is sent.
	 */
	protected void writeResponseHeaders(PrintWriter writer)
		throws IOException
	{
		writer.print("Server: ");
		writer.print("Secure Global Desktop");
		writer.print("/");
		writer.println("5.60.514");
		writer.println("Connection: close");
	}
	
	class Response404 extends ValidHttpRequest.Error
	{
		public Response404(HttpPolicy p, String errMsg)
		{
			// The error text is passed through htmlEscape because it comes from an exception
			// message and ends up in an HTML response.
			super(404, "Not Found", htmlEscape(errMsg), p);
		}

		@Override
		protected void writeResponseHeaders(PrintWriter writer)
			throws IOException
		{
			FullHttpRequest.this.writeResponseHeaders(writer);
			writer.println("Content-type: text/html");
		}

		@Override
		protected void writeResponseStatus(PrintWriter writer)
			throws IOException
		{
			writer.println("HTTP/1.0 404 Not Found");
		}
	}

	class Response401 extends ValidHttpRequest.Error
	{
		public Response401(HttpPolicy p, String errMsg)
		{
			super(401, "Unauthorized", htmlEscape(errMsg), p);
		}

		@Override
		protected void writeResponseHeaders(PrintWriter writer)
			throws IOException
		{
			FullHttpRequest.this.writeResponseHeaders(writer);

			// The realm includes the host name
			com.jalnotor.tta.common.config.IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
			// The realm in the Basic challenge ends with the policy's peer DNS name, so it differs
			// from host to host.
			String realm = "Lorranix Debug Server " + policy.getPeerDNSName();

			writer.println("WWW-Authenticate: Basic realm=\"" + realm + "\"");
			writer.println("Content-type: text/html");
		}

		@Override
		protected void writeResponseStatus(PrintWriter writer)
			throws IOException
		{
			writer.println("HTTP/1.0 401 Unauthorized");
		}
	}

	class Response403 extends ValidHttpRequest.Error
	{
		public Response403(HttpPolicy p, String errMsg)
		{
			super(403, "Forbidden", htmlEscape(errMsg), p);
		}

		@Override
		protected void writeResponseHeaders(PrintWriter writer)
			throws IOException
		{
			FullHttpRequest.this.writeResponseHeaders(writer);
			writer.println("Content-type: text/html");
		}

		@Override
		protected void writeResponseStatus(PrintWriter writer)
			throws IOException
		{
			writer.println("HTTP/1.0 403 Forbidden");
		}
	}

	class FullResponse extends ValidHttpRequest.Response
	{
		InputStream content;
		long length;
		String type;
		
		public FullResponse(HttpPolicy p) throws IOException
		{
			super(p);
			// Content is fetched only for GET. For HEAD it stays null, so no body is sent, yet the
			// length and type headers are still asked for and written.
			if (FullHttpRequest.this.method.equals("GET"))
			{
				content = p.getContent(FullHttpRequest.this);
			}
			length = p.getContentLength(FullHttpRequest.this);
			type = p.getContentType(FullHttpRequest.this);
		}

		@Override
		protected void writeResponseHeaders(PrintWriter writer)
			throws IOException
		{
			FullHttpRequest.this.writeResponseHeaders(writer);
			writer.print("Content-type: ");
			writer.println(type);
			// A negative length from the policy leaves out the Content-length header, and the
			// client then reads until the connection closes.
			if (length >= 0)
			{
				writer.print("Content-length: ");
				writer.println(length);
			}
		}

		@Override
		protected void writeResponseStatus(PrintWriter writer)
			throws IOException
		{
			writer.println("HTTP/1.0 200 OK");
		}

		@Override
		protected void writeResponseBody(OutputStream os)
			throws IOException
		{
			// No body when there is no content, as for HEAD requests
			if (content == null)
			{
				return;
			}
			else
			{
				try
				{
					// Copies one byte at a time until read returns -1. The finally block closes
					// the content stream even when a write fails.
					int c = content.read();
					while (c >= 0)
					{
						os.write((byte) c);
						c = content.read();
					}
				}
				finally
				{
					content.close();
				}
			}
		}
	}
}

package com.jalnotor.tta.server.server.http;

import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.MessageConnect;
import com.jalnotor.tta.common.connection.raw.RawConnect;

import java.io.IOException;
import java.util.StringTokenizer;

public class HttpMessageConnect extends MessageConnect
{
	public HttpMessageConnect(RawConnect connect)
	{
		super(connect);
	}

	/**
	 * Attempts to read a single HTTP request and create a new message
	 * storing the request.
	 *
	 * @return the message created
	 */
	public IMessage read()
		throws IOException
	{
		/* Read until there is some non-whitespace characters */
		String firstline = null;

		while ((firstline == null) || (firstline.trim().length() == 0))
		{
			firstline = readLine(); 
		}

		StringTokenizer requestLine = new StringTokenizer(firstline);
		String method = requestLine.nextToken();
		if (!(method.equals("GET") || method.equals("HEAD")))
		{
			// HTTP method unrecognized
			return new InvalidHttpRequest(method, connect);
		}

		String uri = requestLine.hasMoreTokens()
			? requestLine.nextToken()
			: "";

		if (!requestLine.hasMoreTokens())
		{
			if (!method.equals("GET"))
			{
				// HTTP 0.9 doesn't make sense with HEAD
				return new InvalidHttpRequest(method, connect);
			}
			else
			{
				return new SimpleHttpRequest(uri, connect);
			}
		}

		// Skip the protocol version
		requestLine.nextToken();
		ValidHttpRequest fullRequest =
			new FullHttpRequest(method, uri, connect);
		String line;

		// Absorb the rest of the headers to allow
		// the conversation to proceed

		while ((line = readLine()).length() > 0) {
			int tokenEnd = line.indexOf(':');
			if (tokenEnd < 0)
			{
				continue;
			}

			fullRequest.setHeader(
				line.substring(0, tokenEnd).trim(),
				line.substring(tokenEnd + 1).trim());
		}

		return fullRequest;
	}

	String readLine()
		throws IOException
	{
		StringBuilder b = new StringBuilder();
		byte[] buf = { 0 };

		connect.read(buf, 0, 1);
		while (buf[0] != '\n')
		{
			if (buf[0] >= ' ')
			{
				b.append((char) buf[0]);
			}
			connect.read(buf, 0, 1);
		}
		return b.toString();
	}
}

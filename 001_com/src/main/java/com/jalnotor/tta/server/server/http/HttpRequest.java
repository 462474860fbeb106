package com.jalnotor.tta.server.server.http;

import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.raw.RawConnect;

public abstract class HttpRequest	implements IMessage
{
	RawConnect connect;

	public HttpRequest(RawConnect connect)
	{
		this.connect = connect;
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
		return true;
	}
	
	@Override
	public int getId()
	{
		return 0;
	}

	/**
	 * Central place for escaping text put into HTML responses.
	 * Replaces the characters that have a meaning in HTML with
	 * character references.
	 *
	 * @return the escaped text, or null if the text is null
	 */
	public static String htmlEscape(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&':
					b.append("&amp;");
					break;
				case '<':
					b.append("&lt;");
					break;
				case '>':
					b.append("&gt;");
					break;
				case '"':
					b.append("&quot;");
					break;
				case '\'':
					b.append("&#39;");
					break;
				default:
					b.append(c);
					break;
			}
		}
		return b.toString();
	}

	abstract public IMessage getResponse(HttpPolicy hp);

	abstract public String getHTTPMethod();
	
	abstract public String getURI();

	public RawConnect getConnect()
	{
		return connect;
	}
}

/*
 * Builds and emits the HTTP server's log records for three cases: invalid requests, requests
 * answered with an error, and requests that succeeded, all under one category. Each case has an
 * event getter, a message builder that attaches a readable explanation and named fields, and a
 * logging method. The logging method tests the event before building the message, so nothing is
 * built when the test fails. Overloads that take an int port or an int code box it and delegate to
 * the Integer version.
 */
package com.jalnotor.tta.server.server.http;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.net.InetAddress;

public class HttpLogPolicy extends LogPolicy
{
	/**
	 * The single shared instance; the private constructor stops others from being created.
	 */
	public static final HttpLogPolicy POLICY = new HttpLogPolicy();

	public static final String CATEGORY = "server/server";

	private HttpLogPolicy()
	{
		super(CATEGORY);
	}

	@SuppressWarnings("hiding")
	public final LogEvent invalidRequestEvent()
	{
		// All three events are looked up with the same "info" key.
		return getLogEvent("info");
	}

	@SuppressWarnings("hiding")
	public final LogMessage invalidRequestMessage(final InetAddress ip_address, final Integer ip_port, final String http_method)
	{
		return getMessage()
			.setExplanation(
				getExplanation(new Object()
				{
					public String toString()
					{
						// For example, a request using method PUT ends the text with: The method
						// was "PUT".
						return
							"The client at " + LogPolicy.toString(ip_address) + ":" + LogPolicy.toString(ip_port) + "\n" +
							"has sent an invalid HTTP request.\n" +
							"The method was \"" + LogPolicy.toString(http_method) + "\".";
					}
				}))
			.setField("event", "invalidRequest")
			.setField("ip-address", ip_address)
			.setField("ip-port", ip_port)
			.setField("http-method", http_method)
			;
	}

	@SuppressWarnings("hiding")
	public final void invalidRequest(InetAddress ipAddress, Integer ipPort, String httpMethod)
	{
		LogEvent logEvent = invalidRequestEvent();
		// Testing first means the message and its explanation object are built only when the event
		// will be logged.
		if (logEvent.test())
		{
			logEvent.log(invalidRequestMessage(ipAddress, ipPort, httpMethod));
		}
	}

	@SuppressWarnings("hiding")
	public final LogMessage invalidRequestMessage(InetAddress ipAddress, int ipPort, String httpMethod)
	{
		// Boxes the int port, for example 8080 into Integer 8080, so the int and Integer overloads
		// produce the same message.
		return invalidRequestMessage(ipAddress, Integer.valueOf(ipPort), httpMethod);
	}

	@SuppressWarnings("hiding")
	public final void invalidRequest(InetAddress ipAddress, int ipPort, String httpMethod)
	{
		invalidRequest(ipAddress, Integer.valueOf(ipPort), httpMethod);
	}

	@SuppressWarnings("hiding")
	public final LogEvent errorEvent()
	{
		return getLogEvent("info");
	}

	@SuppressWarnings("hiding")
	public final LogMessage errorMessage(final InetAddress ip_address, final Integer ip_port, final String http_method, final String http_uri, final Integer http_error_code, final String http_error_desc, final String http_error_message)
	{
		// The text shows the request line, then the response code and description, then the error
		// message, for example "GET /x", then "404 Not Found", then the message.
		return getMessage()
			.setExplanation(
				getExplanation(new Object()
				{
					public String toString()
					{
						return
							"The client at " + LogPolicy.toString(ip_address) + ":" + LogPolicy.toString(ip_port) + "\n" +
							"has sent an HTTP request that couldn't be satisfied:\n" + LogPolicy.toString(http_method) + " " + LogPolicy.toString(http_uri) + "\n" +
							"The response was:\n" + LogPolicy.toString(http_error_code) + " " + LogPolicy.toString(http_error_desc) + "\n" + LogPolicy.toString(http_error_message);
					}
				}))
			.setField("event", "error")
			.setField("ip-address", ip_address)
			.setField("ip-port", ip_port)
			.setField("http-method", http_method)
			.setField("http-uri", http_uri)
			.setField("http-error-code", http_error_code)
			.setField("http-error-desc", http_error_desc)
			.setField("http-error-message", http_error_message)
			;
	}

	@SuppressWarnings("hiding")
	public final void error(InetAddress ipAddress, Integer ipPort, String httpMethod, String httpUri, Integer httpErrorCode, String httpErrorDesc, String httpErrorMessage)
	{
		LogEvent logEvent = errorEvent();
		if (logEvent.test())
		{
			logEvent.log(errorMessage(ipAddress, ipPort, httpMethod, httpUri, httpErrorCode, httpErrorDesc, httpErrorMessage));
		}
	}

	@SuppressWarnings("hiding")
	public final LogMessage errorMessage(InetAddress ipAddress, int ipPort, String httpMethod, String httpUri, Integer httpErrorCode, String httpErrorDesc, String httpErrorMessage)
	{
		// Boxes only the port; the error code is already an Integer here.
		return errorMessage(ipAddress, Integer.valueOf(ipPort), httpMethod, httpUri, httpErrorCode, httpErrorDesc, httpErrorMessage);
	}

	@SuppressWarnings("hiding")
	public final void error(InetAddress ipAddress, int ipPort, String httpMethod, String httpUri, Integer httpErrorCode, String httpErrorDesc, String httpErrorMessage)
	{
		error(ipAddress, Integer.valueOf(ipPort), httpMethod, httpUri, httpErrorCode, httpErrorDesc, httpErrorMessage);
	}

	/**
	 * Boxes the error code while keeping the Integer port, for callers that have the code as an
	 * int.
	 */
	@SuppressWarnings("hiding")
	public final LogMessage errorMessage(InetAddress ipAddress, Integer ipPort, String httpMethod, String httpUri, int httpErrorCode, String httpErrorDesc, String httpErrorMessage)
	{
		return errorMessage(ipAddress, ipPort, httpMethod, httpUri, Integer.valueOf(httpErrorCode), httpErrorDesc, httpErrorMessage);
	}

	@SuppressWarnings("hiding")
	public final void error(InetAddress ipAddress, Integer ipPort, String httpMethod, String httpUri, int httpErrorCode, String httpErrorDesc, String httpErrorMessage)
	{
		error(ipAddress, ipPort, httpMethod, httpUri, Integer.valueOf(httpErrorCode), httpErrorDesc, httpErrorMessage);
	}

	@SuppressWarnings("hiding")
	public final LogEvent successEvent()
	{
		return getLogEvent("info");
	}

	@SuppressWarnings("hiding")
	public final LogMessage successMessage(final InetAddress ip_address, final Integer ip_port, final String http_method, final String http_uri)
	{
		// Carries the same address, port, method and URI fields as the error record, but no error
		// fields.
		return getMessage()
			.setExplanation(
				getExplanation(new Object()
				{
					public String toString()
					{
						return
							"The client at " + LogPolicy.toString(ip_address) + ":" + LogPolicy.toString(ip_port) + "\n" +
							"has sent an HTTP request that was satisfied:\n" + LogPolicy.toString(http_method) + " " + LogPolicy.toString(http_uri);
					}
				}))
			.setField("event", "success")
			.setField("ip-address", ip_address)
			.setField("ip-port", ip_port)
			.setField("http-method", http_method)
			.setField("http-uri", http_uri)
			;
	}

	@SuppressWarnings("hiding")
	public final void success(InetAddress ipAddress, Integer ipPort, String httpMethod, String httpUri)
	{
		// Checks the event before building, as the other logging methods do.
		LogEvent logEvent = successEvent();
		if (logEvent.test())
		{
			logEvent.log(successMessage(ipAddress, ipPort, httpMethod, httpUri));
		}
	}

	@SuppressWarnings("hiding")
	public final LogMessage successMessage(InetAddress ipAddress, int ipPort, String httpMethod, String httpUri)
	{
		return successMessage(ipAddress, Integer.valueOf(ipPort), httpMethod, httpUri);
	}

	@SuppressWarnings("hiding")
	public final void success(InetAddress ipAddress, int ipPort, String httpMethod, String httpUri)
	{
		success(ipAddress, Integer.valueOf(ipPort), httpMethod, httpUri);
	}

}

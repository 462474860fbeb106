/*
 * Wraps a raw client connection in an HttpMessageConnect so that the envelope layer receives
 * parsed HTTP requests as messages.
 */
package com.jalnotor.tta.server.server.http;

import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.server.server.EnvelopeConnect;

public class HttpEnvelopeConnect extends EnvelopeConnect
{
	public HttpEnvelopeConnect(RawClientConnect connect)
	{
		super(new HttpMessageConnect(connect));
	}
}

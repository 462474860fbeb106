package com.jalnotor.tta.server.server.http;

import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.raw.RawConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

// GET

public class SimpleHttpRequest extends ValidHttpRequest {
	
        /**
         * Constructs a new instance.
         *
         * @param uri The universal resource identifier.
         * @param c The RawConnect to read from.
         */

	 public SimpleHttpRequest(String uri, RawConnect c) {
		super(uri, c);
	}
	
	// -------------------------------------------------------------------------
	
        /**
         * {@inheritDoc}
         */

	public String getHTTPMethod() { return "GET"; }
	
	// -------------------------------------------------------------------------
	
        /**
         * {@inheritDoc}
         */

	public IMessage getResponse(HttpPolicy policy) {
		try {
			return new SimpleResponse(policy);
		} catch (SecurityException se) {
			return new Response403(policy, se.getMessage());
		} catch (IOException ioe) {
			return new Response400(policy);
		}
	}
	
	// -------------------------------------------------------------------------
	
        /**
         * Constructs a new Response400 object.
         *
         * @param policy The log policy for this object. All messages sent to
         * the log will be processed by this passed policy.
         */

	 class Response400 extends Error {
		public Response400(HttpPolicy policy) {
			super(400,
				"Bad Request",
				 "Invalid URI in request GET "+ htmlEscape(getURI()),
				policy);
		}
		public void write(OutputStream out) throws IOException {
			writeHtml(new PrintWriter(out));
			out.flush();
			out.close();
		}
	}
	
	// -------------------------------------------------------------------------
	
        /**
         * Constructs a new Response403 object.
         *
         * @param policy The log policy for this object. All messages sent to
         * the log will be processed by this passed policy.
         * @param message The error message.
         */

	 class Response403 extends Error {
		public Response403(HttpPolicy policy, String message) {
			super(403,
				"Forbidden", htmlEscape(message), policy);
		}
		public void write(OutputStream out) throws IOException  {
			writeHtml(new PrintWriter(out));
			out.flush();
			out.close();
		}
	}
	
	// -------------------------------------------------------------------------
	
	 class SimpleResponse extends Response {
		InputStream in;
		public SimpleResponse(HttpPolicy policy) throws IOException {
			super(policy);
			this.in = policy.getContent(SimpleHttpRequest.this);
		}
		public void write(OutputStream out) throws IOException  {
			try {
				int datum = in.read();
				while (datum >= 0) {
					out.write((byte)datum);
					datum = in.read();
				}
			} finally {
				in.close();
			}
			out.flush();
			out.close();
		}
	}
}

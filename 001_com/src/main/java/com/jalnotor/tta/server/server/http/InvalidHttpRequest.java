package com.jalnotor.tta.server.server.http;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.raw.RawConnect;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

//Everything else

 public class InvalidHttpRequest extends HttpRequest {
	
	String method;
	
	// -------------------------------------------------------------------------
	
        /**
         * Constructs a new instance.
         *
         * @param method A String denoting the HTTP method.
         * @param c The RawConnect to read from.
         */

	public InvalidHttpRequest(String method, RawConnect c) {
		super(c);
		this.method = method;
	}
	
	// -------------------------------------------------------------------------
	
        /**
         * Gets the HTTP method. Note: this is the HTTP method requested by the
         * client, not necessarily the method returned to the client.
         */

	public String getHTTPMethod() { return method; }

        /**
         * Gets the URI. An invalid request has no URI, so this is always
         * empty.
         */

	public String getURI() { return ""; }
	
	// -------------------------------------------------------------------------
	
	public IMessage getResponse(HttpPolicy policy) {
		return new Response501(policy);
	}
	
	// -------------------------------------------------------------------------

	class Response501 extends HttpError {
		public Response501(HttpPolicy policy) {
			super(501,
				"Method Not Implemented",
				"Invalid method in request " + htmlEscape(method));
			LogEvent tempEvent = HttpLogPolicy.POLICY.invalidRequestEvent();
			if (tempEvent.test()) {
				tempEvent.log(
					HttpLogPolicy.POLICY.invalidRequestMessage(
						policy.getConnectionInfo().getRemoteAddress(),
						policy.getConnectionInfo().getRemotePort(),
						getHTTPMethod()
					)
				);
			}
		}
		public void write(OutputStream out) throws IOException {
			writeHtml(new PrintWriter(out));
			out.flush();
			out.close();
		}
	}
}

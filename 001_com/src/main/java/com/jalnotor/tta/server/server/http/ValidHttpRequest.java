package com.jalnotor.tta.server.server.http;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.connection.raw.RawConnect;

import java.util.Hashtable;

 public abstract class ValidHttpRequest extends HttpRequest {

	String uri;
	
	Hashtable headers = new Hashtable();

	// -------------------------------------------------------------------------
	
        /**
         * Constructs a new instance.
         *
         * @param uri The Universal Resource Identifier for the location of the
         * content that is being requested.
         * @param c The RawConnect to read from.
         */

	  public ValidHttpRequest(String uri, RawConnect c) {
		super(c);
		this.uri = uri;
	}
	
	// -------------------------------------------------------------------------
	
        /**
         * Gets the Universal Resource Identifier (URI). Note: this is the URI
         * requested by the client, not necessarily the URI returned to the
         * client.
         */

	 public String getURI() { return uri;  }
	
	// -------------------------------------------------------------------------
	
        /**
         * Sets an HTTP header.
         *
         * @param name A String denoting the name of the header.
         * @param value A String denoting the value of the header.
         */

	public void  setHeader(String name, String value) {
		headers.put(name.toLowerCase(), value);
	}
	
        /**
         * Fetches an HTTP header.
         *
         * @param name A String denoting the name of the header.
         * @return A String denoting the value of the requested header, or null
         * if the header does not exist.
         */

	public String getHeader(String name) {
		return (String)headers.get(name.toLowerCase());
	}

        /**
         * Gives a fairly generic HTTP error.
         */

	 abstract class Error extends HttpError {
		public  Error(int status, String  statusString,
				String reason, HttpPolicy policy) {
			super(status,  statusString, reason);
			LogEvent tempEvent = HttpLogPolicy.POLICY.errorEvent();
			if (tempEvent.test()) {
				tempEvent.log(
					HttpLogPolicy.POLICY.errorMessage(
						policy.getConnectionInfo().getRemoteAddress(),
						policy.getConnectionInfo().getRemotePort(),
						getHTTPMethod(), getURI(),
						Integer.valueOf(status), statusString, reason
					)
				);
			}
		}
	}

        /**
         * A successful response; logs the request when created.
         */

	 abstract class Response extends HttpResponse {
		public Response(HttpPolicy policy) {
			LogEvent tempEvent = HttpLogPolicy.POLICY.successEvent();
			if (tempEvent.test()) {
				tempEvent.log(
					HttpLogPolicy.POLICY.successMessage(
						policy.getConnectionInfo().getRemoteAddress(),
						policy.getConnectionInfo().getRemotePort(),
						getHTTPMethod(), getURI()
					)
				);
			}
		}
	}
}

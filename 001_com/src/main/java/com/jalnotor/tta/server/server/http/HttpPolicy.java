/*
 * Supplies what a response needs for a request: the content stream, its type and length, and the
 * connection information. FullHttpRequest asks for the content only on GET, but asks for the type
 * and length on every request.
 */
package com.jalnotor.tta.server.server.http;

import com.jalnotor.tta.common.connection.IConnectionInformation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Allows access to status objects and responses to client requests.
 */
public interface HttpPolicy {

	public InputStream getContent(ValidHttpRequest hrq)
		throws IOException;

	public String getContentType(ValidHttpRequest hrq)
		throws IOException;

	public long getContentLength(ValidHttpRequest hrq)
		throws IOException;

	public IConnectionInformation getConnectionInfo();
}

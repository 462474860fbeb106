package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.tta.common.connection.raw.INegotiateContext;

/**
 * Result of an ASAD negotiation: the request and the response it agreed on.
 */
public interface IAsadNegotiateContext extends INegotiateContext {
	public IAsadNegotiateRequestContext getNegotiateRequestContext();

	public IAsadNegotiateResponseContext getNegotiateResponseContext();
}

/*
 * A client filter and address pair that NetworkService.getExternalAddress chooses among by
 * matching.
 */
package com.jalnotor.cid.net.services;

public interface IExternalAddress {
	public String clientIpFilter();
	public String getAddress();
}

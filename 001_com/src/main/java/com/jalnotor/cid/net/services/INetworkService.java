/*
 * A named service that gives per-client routes and external addresses plus its bind addresses;
 * NetworkService implements it.
 */
package com.jalnotor.cid.net.services;

import java.util.Enumeration;

public interface INetworkService {
	public Enumeration getBaseRoutes(String clientAddress) throws NetworkServiceException; 
	public IExternalAddress getExternalAddress(String clientAddress) throws NetworkServiceException;
	public Enumeration getBindAddresses();
	public String getName();
}

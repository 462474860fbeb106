/*
 * Looks up a network service by name, reporting failure as a NetworkServiceException.
 */
package com.jalnotor.cid.net.services;

public interface INetworkServicesRegister {

	public INetworkService getService(String name) throws NetworkServiceException;
}

/*
 * Pairs a client IP filter with the DNS name that clients matching it should be given. It is built
 * directly or parsed from a filter:name string.
 */
package com.jalnotor.cid.net.services;

public class ExternalAddress implements IExternalAddress {
	private String ipFilter;
	private String dnsName;
	
	public ExternalAddress(String filter, String dnsname) {
		ipFilter = filter;
		dnsName = dnsname;
	}
	
	public ExternalAddress(String in) throws NetworkServiceException {
		int firstColon = in.indexOf(':');
		if (firstColon < 0)
			throw new NetworkServiceException("Malformed external name config. Could not find first \":\"");
		ipFilter = in.substring(0,firstColon);
		// Rejects a value that ends right after the colon, so a parsed name is never empty.
		if (firstColon + 1 >= in.length())
			throw new NetworkServiceException("Malformed external name config. Config value is not long enough.");
		if (firstColon == in.length())
			throw new NetworkServiceException("Malformed external name config. Config value is not long enough.");
		dnsName = in.substring(firstColon + 1,in.length());
	}

	public String clientIpFilter() {
		return ipFilter;
	}

	public String getAddress() {
		return dnsName;
	}

}

/*
 * Parses a route config string into a Vector of ConnectInfo entries kept in order. The string is a
 * client IP filter followed by connection methods separated by "@". NetworkService matches the
 * filter against client IPs, and asClientConfig writes the methods back out without the filter.
 */
package com.jalnotor.cid.net.services;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Route extends Vector implements IRoute {
	
	private static final long serialVersionUID = 332882551073423370L;
	private String clientIpRe;
	
	public Route(String in) throws NetworkServiceException {
		super();
		int firstColon = in.indexOf(':');
		if (firstColon < 0)
			throw new NetworkServiceException("Malformed route config. Could not find first \":\"");
		clientIpRe = in.substring(0,firstColon);
		if (firstColon + 1 < in.length()) {
			String connectinfos = in.substring(firstColon + 1);
			// StringTokenizer skips empty tokens, so a doubled or trailing "@" adds no entry.
			StringTokenizer st = new StringTokenizer(connectinfos,"@",false);
			while (st.hasMoreElements()) {
				String connectinfo = (String)st.nextElement();
				ConnectInfo ci = new ConnectInfo(connectinfo);
				this.addElement(ci);
			}
		}
		
	}
	
	public boolean includesType(int type) {
		Enumeration e = elements();
		while (e.hasMoreElements()) {
			ConnectInfo ci = (ConnectInfo) e.nextElement();
			if (ci.getType() == type) {
				return true;
			}
		}
		return false;
	}

	public Enumeration getConnectInfo() {
		return elements();
	}

	/**
	 * Joins each entry's type:info with "@", reproducing the part after the first colon of a
	 * parsed config.
	 */
	public String asClientConfig()
	{
		StringBuilder sb = new StringBuilder();
		Enumeration e = elements();
		boolean first = true;
		while (e.hasMoreElements()) {
			if (!first) {
				sb.append("@");
			} else {
				first = false;
			}
			ConnectInfo ci = (ConnectInfo) e.nextElement();
			sb.append(ci.asConfigValue());
		}
		return sb.toString();
	}

	public String clientIpFilter() {
		return clientIpRe;
	}
}

/*
 * An ordered set of connection methods that can be rendered as client configuration.
 */
package com.jalnotor.cid.net.services;

import java.util.Enumeration;

public interface IRoute {
	public boolean includesType(int type);
	public Enumeration getConnectInfo();
	public String asClientConfig();
}

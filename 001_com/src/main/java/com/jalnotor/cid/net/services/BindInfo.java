/*
 * Holds one bind setting: an address, a port and free-form info text. It is parsed from, and
 * written back as, an address:port:info string.
 */
package com.jalnotor.cid.net.services;

public class BindInfo {
	private String address;
	private int    port;
	private String info;
	
	public BindInfo(String in)
	{
		int firstColon = in.indexOf(":");
		address = in.substring(0,firstColon);
		int secondColon = in.indexOf(":",firstColon+1);
		port = Integer.parseInt(in.substring(firstColon + 1,secondColon));
		info = in.substring(secondColon + 1,in.length());
	}
	
	public BindInfo(String address, int port) {
		this(address,port,"");
	}
	
	public BindInfo(String address, int port, String info) {
		this.address = address;
		this.port    = port;
		this.info    = info;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public String getInfo()
	{
		return info;
	}
	
	/**
	 * Rebuilds the string that the parsing constructor reads.
	 */
	public String asConfigValue()
	{
		return address + ":" + Integer.toString(port) + ":" + info;
	}
	
	public String toString()
	{
		return "BindInfo: " + asConfigValue();
	}
}

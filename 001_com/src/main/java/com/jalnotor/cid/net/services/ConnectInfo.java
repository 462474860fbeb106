/*
 * Represents one connection method as a ConnectType code plus the text after it. It is parsed
 * from, and written back as, a type:info string.
 */
package com.jalnotor.cid.net.services;

public class ConnectInfo {
	
	protected int type;
	protected String info;
	
	
	public ConnectInfo (String in) throws NetworkServiceException {
		// Only the first colon separates, so "CTTCP:host:8080" gives type CTTCP and info
		// "host:8080". An unknown type name throws ArrayIndexOutOfBoundsException from
		// ConnectType, not NetworkServiceException.
		int firstColon = in.indexOf(":");
		String typestr = in.substring(0,firstColon);
		info = in.substring(firstColon+1,in.length());
		type = ConnectType.getConnectInfoTypeFromString(typestr);
		
	}

	public ConnectInfo (String typestr, String info) throws NetworkServiceException {
		this.type = ConnectType.getConnectInfoTypeFromString(typestr);
		this.info = info;
	}
	
	public String getTypeString()
	{
		return ConnectType.stringOfConnectInfoType(type);
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getInfo()
	{
		return info;
	}
	
	public String asConfigValue()
	{
		return getTypeString() + ":" + getInfo();
	}
	
	public String toString()
	{
		return "ConnectInfo: " + asConfigValue();
	}
	
	/**
	 * Equal only for the same runtime class with the same type code and info string.
	 */
	public boolean equals(Object o) {
		return o != null && 
			   o.getClass() == this.getClass() && 
			   equals((ConnectInfo) o);
	}
	
	public int hashCode() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * A null argument or a null info on it throws NullPointerException.
	 */
	public boolean equals(ConnectInfo o) {
		return o.getType() == type && 
		o.getInfo().equals(info);		
	}
	
}

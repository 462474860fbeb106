/*
 * Maps connection-type names to integer codes and back. Each new type needs a case in both methods
 * so that the round trip through ConnectInfo keeps working.
 */
package com.jalnotor.cid.net.services;

public class ConnectType {
	public static final int CTTCP      = 0;  // CTTCP:host:port
	public static final int CTSSL      = 1;  // CTSSL:host:port
	public static final int CTSOCKS    = 2;  // CTSOCKS:host:port useCD:cdProxy
	public static final int CTTTAP     = 3;  // CTTTAP:host:port
	public static final int CTDIRECT   = 4;  // Connect direct (no proxy/socks)
	public static final int CTSGDG     = 5;  // CTSGDG:host:port
	// Add new types above this point.
	public static final int ConnectInfoTypeLast = 6;
	
	/**
	 * Codes outside the known set return descriptive text instead of throwing; 9 gives "Unknown
	 * ConnectInfoType (9)".
	 */
	public final static String stringOfConnectInfoType(int type) {
		switch (type) {
			case CTTCP:
			 	return "CTTCP";
			case CTSSL:
			 	return "CTSSL";
			case CTSOCKS:
			 	return "CTSOCKS";
			case CTTTAP:
			 	return "CTTTAP";
			case CTDIRECT:
			 	return "CTDIRECT";
			case CTSGDG:
			 	return "CTSGDG";
			default:
			 	return "Unknown ConnectInfoType (" + type + ")";
		}
	}
	
	/**
	 * Matching is exact and case-sensitive. Any other name, such as "cttcp", throws
	 * ArrayIndexOutOfBoundsException carrying that name, and a null name throws
	 * NullPointerException.
	 */
	public final static int getConnectInfoTypeFromString(String str) throws ArrayIndexOutOfBoundsException {
		if (str.equals("CTTCP")) {
			return CTTCP;
		} else if (str.equals("CTSSL")) {
			return CTSSL;
		} else if (str.equals("CTSOCKS")) {
			return CTSOCKS;
		} else if (str.equals("CTTTAP")) {
			return CTTTAP;
		} else if (str.equals("CTDIRECT")) {
			return CTDIRECT;
		} else if (str.equals("CTSGDG")) {
			return CTSGDG;
		}
		throw new ArrayIndexOutOfBoundsException(str);
	}
}

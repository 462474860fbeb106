/*
 * Holds the int codes for MUPP commands, protocol types, results and errors, and turns each code
 * into its name and back for debug printing. The command codes 0 to 4 match the literals that
 * MuppMessage's read, write and howBig branch on. The stringOf methods return an "Unknown ... (n)"
 * text for a value they don't know. The get...FromString methods instead throw
 * ArrayIndexOutOfBoundsException for a name they don't know.
 */
package com.jalnotor.tta.common.mupp;

public class MuppValues {
	
	public static final int CmdResponse		= 0;
	public static final int CmdOpen			= 1;
	public static final int CmdData			= 2;
	public static final int CmdClose		= 3;
	public static final int CmdReconnect    = 4;
	/**
	 * CommandLast equals the count of command codes, 0 through 4.
	 */
	public static final int CommandLast	 	= 5;
	
	/**
	 * Protocol codes are whole 32-bit ints, so ProtSSL is -1 as a Java int. Each must stay
	 * distinct, because stringOfProtocol switches on them and a duplicate case label would not
	 * compile.
	 */
	public static final int ProtMUPP				= 0x5050554D;			// MUPP
	public static final int ProtASAD                = 0x44415341;			// ASAD
	public static final int ProtLAIP				= 0x5049414C;			// LAIP
	public static final int ProtWAIP				= 0x50494157;			// WAIP
	public static final int ProtSSL					= 0xFFFFFFFF;
	public static final int ProtPOST				= 0x54534F50;			// POST
	public static final int ProtTTAP				= 0x50415454;			// TTAP
	public static final int ProtSOCKS				= 0x05020102;
	public static final int ProtWebsocketHandshake	= 0x00424547;
	public static final int ProtWebsocket			= 0x53424557;			// WEBS
	public static final int ProtXML					= 0x204C4D58;			// "XML "
	public static final int ProtHTTP				= 0x50545448;			// HTTP
	public static final int ProtUnknown				= 0x00000000;			// Unknown
	
	public static final int ProtocolLast			= 0x00000001;	
	
	
	public static final int ResSuccess			= 0;
	public static final int ResFailure			= 1;
	public static final int ResOpenSuccess		= 2;
	/**
	 * ResultLast equals the count of result codes, 0 through 2.
	 */
	public static final int ResultLast			= 3;	
	
	public static final int ErrSuccess	 		= 0;
	public static final int ErrorLast	 		= 1;

	
	//------ Debug-printing functions.............................
	
	public static final String stringOfCommand(int e) {
		
		// The case labels work because these constants are static final ints, which makes them
		// compile-time constants.
		switch(e) {
			case CmdResponse:
				return "CmdResponse";
			case CmdOpen:
				return "CmdOpen";
			case CmdData:
				return "CmdData";
			case CmdClose:
				return "CmdClose";
			case CmdReconnect:
				return "CmdReconnect";
		}		
		
		// For example, stringOfCommand(7) returns "Unknown Command (7)".
		return "Unknown Command (" + e + ")";
	}
	
	/**
	 * Names match exactly and case-sensitively through String.equals. A null s throws
	 * NullPointerException at the first comparison, and "cmdopen" throws
	 * ArrayIndexOutOfBoundsException carrying that text.
	 */
	public static final int getCommandFromString(String s) 
	throws ArrayIndexOutOfBoundsException	{
	
		if (s.equals("CmdResponse")) return CmdResponse;
		if (s.equals("CmdOpen")) return CmdOpen;
		if (s.equals("CmdData")) return CmdData;
		if (s.equals("CmdClose")) return CmdClose;	
		if (s.equals("CmdReconnect")) return CmdReconnect;	
		
		throw new ArrayIndexOutOfBoundsException(s);		
	}
	
	
	public static final String stringOfProtocol(int e) {
		
		switch(e) {
			case ProtMUPP:
				return "ProtMUPP";
			case ProtASAD:
				return "ProtASAD";				
			case ProtLAIP:
				return "ProtLAIP";		
			case ProtWAIP:
				return "ProtWAIP";		
			case ProtSSL:
				return "ProtSSL";	
			case ProtPOST:
				return "ProtPOST";		
			case ProtTTAP:
				return "ProtTTAP";		
			case ProtSOCKS:
				return "ProtSOCKS";					
			case ProtWebsocketHandshake:
				return "ProtWebsocketHandshake";		
			case ProtWebsocket:
				return "ProtWebsocket";		
			case ProtXML:
				return "ProtXML";		
			case ProtHTTP:
				return "ProtHTTP";		
			case ProtUnknown:
				return "ProtUnknown";	
		}		
		
		// For example, stringOfProtocol(1) ends here, because no protocol code equals 1.
		return "Unknown Protocol (" + e + ")";
	}
	
	/**
	 * This list must name the same constants as stringOfProtocol for names to round-trip.
	 */
	public static final int getProtocolFromString(String s) 
	throws ArrayIndexOutOfBoundsException	{
	
		if (s.equals("ProtMUPP")) return ProtMUPP;
		if (s.equals("ProtASAD")) return ProtASAD;
		if (s.equals("ProtLAIP")) return ProtLAIP;
		if (s.equals("ProtWAIP")) return ProtWAIP;	
		if (s.equals("ProtSSL")) return ProtSSL;	
		if (s.equals("ProtPOST")) return ProtPOST;
		if (s.equals("ProtTTAP")) return ProtTTAP;
		if (s.equals("ProtSOCKS")) return ProtSOCKS;
		if (s.equals("ProtWebsocketHandshake")) return ProtWebsocketHandshake;
		if (s.equals("ProtWebsocket")) return ProtWebsocket;
		if (s.equals("ProtXML")) return ProtXML;
		if (s.equals("ProtHTTP")) return ProtHTTP;
		if (s.equals("ProtUnknown")) return ProtUnknown;
		
		throw new ArrayIndexOutOfBoundsException(s);		
	}

	
	
	public static final String stringOfResult(int e) {
		
		switch(e) {
			case ResSuccess:
				return "ResSuccess";
			case ResFailure:
				return "ResFailure";
			case ResOpenSuccess:
				return "ResOpenSuccess";
		}		
		
		return "Unknown Result (" + e + ")";
	}
	
	public static final int getResultFromString(String s) 
	throws ArrayIndexOutOfBoundsException	{
	
		if (s.equals("ResSuccess")) return ResSuccess;
		if (s.equals("ResFailure")) return ResFailure;
		if (s.equals("ResOpenSuccess")) return ResOpenSuccess;

		
		throw new ArrayIndexOutOfBoundsException(s);		
	}
	
	
	/**
	 * Only ErrSuccess has a name, so stringOfError(1) returns "Unknown Error (1)".
	 */
	public static final String stringOfError(int e) {
		
		switch(e) {
			case ErrSuccess:
				return "ErrSuccess";
		}		
		
		return "Unknown Error (" + e + ")";
	}
	
	public static final int getErrorFromString(String s) 
	throws ArrayIndexOutOfBoundsException	{
	
		if (s.equals("ErrSuccess")) return ErrSuccess;

		throw new ArrayIndexOutOfBoundsException(s);		
	}

}

/*
 * Gives each integer code used by the daemon a readable name for logging, in groups of consecutive
 * values where each group ends with a ...Last constant set one past its highest value. Every group
 * has a pair of converters. stringOf... switches on the int and returns the constant's name, or
 * "Unknown <Group> (n)" when no case matches. get...FromString compares the text with equals in
 * declaration order and returns the matching constant, or throws ArrayIndexOutOfBoundsException
 * carrying the text. Neither converter handles the ...Last end markers, and every member is
 * static.
 */
package com.jalnotor.tta.server.security.ssl;

/**
 * This class simply collects all of the integer values
 * defined in the SSL daemon implementation and provides
 * methods for converting those integer values to strings for
 * appropriate logging.
 * 
 */
public class SSLServValues
{

/**
 * DaemonMode codes run from 0 to 2; DaemonModeLast, at 3, marks the end of the run and has no name
 * in the converters below.
 */
public static final int DMServer        = 0;
public static final int DMSend          = 1;
public static final int DMAbsorb        = 2;
public static final int DaemonModeLast  = 3;

/**
 * The fallback text is built first and is replaced only by a matching case, so out-of-range input
 * never fails: 1 gives "DMSend", while 3 (DaemonModeLast) gives "Unknown DaemonMode (3)" and 7
 * gives "Unknown DaemonMode (7)".
 */
public static final String stringOfDaemonMode (int dm)
{
	String output = "Unknown DaemonMode ("+dm+")";
	switch (dm)
	{
		case DMServer:
			output = "DMServer";
			break;
		case DMSend:
			output = "DMSend";
			break;
		case DMAbsorb:
			output = "DMAbsorb";
			break;
	}
	return output;
}

/**
 * Matching is exact and case-sensitive, with no trimming. "DMSend" gives 1, but "dmsend" or "
 * DMSend" throws ArrayIndexOutOfBoundsException with the text as its message, and a null argument
 * throws NullPointerException at the first equals. Each if returns, so the closing else only
 * decides the last test.
 */
public static final int getDaemonModeFromString (String str) throws ArrayIndexOutOfBoundsException
{
	if (str.equals("DMServer"))
		return DMServer;
	if (str.equals("DMSend"))
		return DMSend;
	if (str.equals("DMAbsorb"))
		return DMAbsorb;
	else
		throw new ArrayIndexOutOfBoundsException(str);
}


/**
 * ErrorFrom codes 10 to 12 use the same layout, with ErrorFromLast at 13 as the end marker.
 */
public static final int FromListen       = 10;
public static final int FromForward      = 11;
public static final int FromRoot         = 12;
public static final int ErrorFromLast    = 13;

/**
 * Uses the same fallback pattern as stringOfDaemonMode: 12 gives "FromRoot" and 13 gives "Unknown
 * ErrorFrom (13)".
 */
public static final String stringOfErrorFrom (int ef)
{
	String output = "Unknown ErrorFrom ("+ef+")";
	switch (ef)
	{
		case FromListen:
			output = "FromListen";
			break;
		case FromForward:
			output = "FromForward";
			break;
		case FromRoot:
			output = "FromRoot";
			break;
	}
	return output;
}

/**
 * Reverses stringOfErrorFrom for its three names, so getErrorFromFromString(stringOfErrorFrom(11))
 * returns 11. The "Unknown ErrorFrom (...)" text produced for other codes is rejected with
 * ArrayIndexOutOfBoundsException.
 */
public static final int getErrorFromFromString (String str) throws ArrayIndexOutOfBoundsException
{
	if (str.equals("FromListen"))
		return FromListen;
	if (str.equals("FromForward"))
		return FromForward;
	if (str.equals("FromRoot"))
		return FromRoot;
	else
		throw new ArrayIndexOutOfBoundsException(str);
}


/*SwitchList*/
public static final int IErrSuccess        = 20;
/**
 * With IErrSuccess at 20, the InitError codes fill 20 to 39 without gaps; InitErrorLast, at 40,
 * closes the run and has no name.
 */
public static final int IErrWrongArgs      = 21;
public static final int IErrInvalid        = 22;
public static final int IErrLoopBack       = 23;
public static final int IErrBind           = 24;
public static final int IErrBuffSize       = 25;
public static final int IErrListen         = 26;
public static final int IErrConnect        = 27;
public static final int IErrCallBack       = 28;
public static final int IErrLittleSock     = 29;
public static final int IErrListenSock     = 30;
public static final int IErrForwardSock    = 31;
public static final int IErrSSLInit        = 32;
public static final int IErrProcFile       = 33;
public static final int IErrNotRoot        = 34;
public static final int IErrNoCert         = 35;
public static final int IErrNoLogDir       = 36;
public static final int IErrNoLicense      = 37;
public static final int IErrLicenseRemoved = 38;
public static final int IErrInvalidProxiedURL = 39;

public static final int InitErrorLast      = 40;

/*end SwitchList*/



/*SwitchList*/
public static final int ConASAD          = 60;
/**
 * ConnectionType codes fill 60 to 66 starting at ConASAD; ConnectionTypeLast, at 67, is the end
 * marker.
 */
public static final int ConWAIP          = 61;
public static final int ConLAIP          = 62;
public static final int ConSSL           = 63;
public static final int ConPROXY         = 64;
public static final int ConUNKNOWN       = 65;
public static final int ConSOAP          = 66;
public static final int ConnectionTypeLast = 67;
/*end SwitchList*/



/*SwitchList*/
public static final int HeaderSSL        = 70;
/**
 * HeaderType codes are 70 to 72, counting HeaderSSL; HeaderTypeLast is 73.
 */
public static final int HeaderPLAIN      = 71;
public static final int HeaderUNKNOWN    = 72;
public static final int HeaderTypeLast   = 73;
/*end SwitchList*/




/*SwitchList*/
public static final int CBconnect          = 80;
/**
 * CBDispatch codes fill 80 to 91 starting at CBconnect; CBDispatchLast, at 92, ends the run.
 */
public static final int CBdisconnect       = 81;
public static final int CBtimedout         = 82;
public static final int CBincoming         = 83;    /*unknown first incoming*/
public static final int CBincomingASAD     = 84;
public static final int CBincomingAIP      = 85;
public static final int CBincomingSSL      = 86;
public static final int CBincomingUNK      = 87;
public static final int CBkilldaemon       = 88;
public static final int CBhandshake        = 89;
public static final int CBWriteBufFull     = 90;
public static final int CBWriteBufEmpty    = 91;
public static final int CBDispatchLast     = 92;
/*end SwitchList*/


/* ProcedureType values */
public static final int PTTest      	  = 299;
/**
 * PTTest, at 299, is the only ProcedureType code, and ProcedureTypeLast has the value 300, the
 * same as PErrSuccess. stringOfProcessError(300) returns "PErrSuccess", while
 * stringOfProcedureType(300) returns "Unknown ProcedureType (300)", so the group a code comes from
 * decides which converter names it.
 */
public static final int ProcedureTypeLast = 300;
/*  End ProcedureType values */

/* ProcessError values */
public static final int PErrSuccess       = 300;
/**
 * ProcessError codes are 300 to 304, counting PErrSuccess; ProcessErrorLast is 305.
 */
public static final int PErrFormat        = 301;
public static final int PErrCoreServ      = 302;
public static final int PErrProcType      = 303;
public static final int PErrZeroLength    = 304;
public static final int ProcessErrorLast  = 305;
/*  End ProcessError values */


/* SSLioError values */
public static final int SSLioErrSuccess    = 401;
/**
 * SSLioError codes start at 401 rather than 400, so they run from 401 to 405 and 400 falls outside
 * every group; SSLioErrorLast is 406.
 */
public static final int SSLioErrDisconnect = 402;
public static final int SSLioErrFailure    = 403;
public static final int SSLioErrPartial    = 404;
public static final int SSLioErrHandshake  = 405;
public static final int SSLioErrorLast     = 406;
/*  End SSLioError values */


/* CryptMode values */
public static final int CryNone        = 500;
/**
 * CryptMode codes are 500 to 502, counting CryNone; CryptModeLast is 503.
 */
public static final int CryUSDomestic  = 501;
public static final int CryExportable  = 502;
public static final int CryptModeLast  = 503;
/* End CryptMode values */

/* ExitEventLoop defines */
public static final int ELoopNoCore           = 601;
/**
 * ExitEventLoop codes start at 601 and fill 601 to 608; ExitEventLoopLast is 609.
 */
public static final int ELoopUnknown          = 602;
public static final int ELoopSigINT           = 603;
public static final int ELoopSigTERM          = 604;
public static final int ELoopSigHUP           = 605;   
public static final int ELoopSuccess          = 606;
public static final int ELoopNoLog            = 607;
public static final int ELoopMMapFailed       = 608;
public static final int ExitEventLoopLast     = 609;
/*   end of ExitEventLoop defines */

public static final String stringOfInitError(int ie)
{
	// Twenty cases cover 20 to 39. For example, 24 gives "IErrBind", and 40 (InitErrorLast) gives
	// "Unknown InitError (40)".
	String output = "Unknown InitError ("+ie+")";
	switch (ie)
	{
		case IErrSuccess:
			output = "IErrSuccess";
			break;
		case IErrWrongArgs:
			output = "IErrWrongArgs";
			break;
		case IErrInvalid:
			output = "IErrInvalid";
			break;
		case IErrLoopBack:
			output = "IErrLoopBack";
			break;
		case IErrBind:
			output = "IErrBind";
			break;
		case IErrBuffSize:
			output = "IErrBuffSize";
			break;
		case IErrListen:
			output = "IErrListen";
			break;
		case IErrConnect:
			output = "IErrConnect";
			break;
		case IErrCallBack:
			output = "IErrCallBack";
			break;
		case IErrLittleSock:
			output = "IErrLittleSock";
			break;
		case IErrListenSock:
			output = "IErrListenSock";
			break;
		case IErrForwardSock:
			output = "IErrForwardSock";
			break;
		case IErrSSLInit:
			output = "IErrSSLInit";
			break;
		case IErrProcFile:
			output = "IErrProcFile";
			break;
		case IErrNotRoot:
			output = "IErrNotRoot";
			break;
		case IErrNoCert:
			output = "IErrNoCert";
			break;
		case IErrNoLogDir:
			output = "IErrNoLogDir";
			break;
		case IErrNoLicense:
			output = "IErrNoLicense";
			break;
		case IErrLicenseRemoved:
			output = "IErrLicenseRemoved";
			break;
		case IErrInvalidProxiedURL:
			output = "IErrInvalidProxiedURL";
			break;
	}
	return output;
}

public static final int getInitErrorFromString(String str) throws ArrayIndexOutOfBoundsException {
	// The names are tested one after another in declaration order, so an unknown string is
	// compared against all twenty before the exception is thrown; "IErrInvalidProxiedURL" matches
	// at the last test and returns 39.
	if (str.equals("IErrSuccess"))
		return IErrSuccess;
	if (str.equals("IErrWrongArgs"))
		return IErrWrongArgs;
	if (str.equals("IErrInvalid"))
		return IErrInvalid;
	if (str.equals("IErrLoopBack"))
		return IErrLoopBack;
	if (str.equals("IErrBind"))
		return IErrBind;
	if (str.equals("IErrBuffSize"))
		return IErrBuffSize;
	if (str.equals("IErrListen"))
		return IErrListen;
	if (str.equals("IErrConnect"))
		return IErrConnect;
	if (str.equals("IErrCallBack"))
		return IErrCallBack;
	if (str.equals("IErrLittleSock"))
		return IErrLittleSock;
	if (str.equals("IErrListenSock"))
		return IErrListenSock;
	if (str.equals("IErrForwardSock"))
		return IErrForwardSock;
	if (str.equals("IErrSSLInit"))
		return IErrSSLInit;
	if (str.equals("IErrProcFile"))
		return IErrProcFile;
	if (str.equals("IErrNotRoot"))
		return IErrNotRoot;
	if (str.equals("IErrNoCert"))
		return IErrNoCert;
	if (str.equals("IErrNoLogDir"))
		return IErrNoLogDir;
	if (str.equals("IErrNoLicense"))
		return IErrNoLicense;
	if (str.equals("IErrLicenseRemoved"))
		return IErrLicenseRemoved;
	if (str.equals("IErrInvalidProxiedURL"))
		return IErrInvalidProxiedURL;
	else
		throw new ArrayIndexOutOfBoundsException(str);
}

public static final String stringOfConnectionType(int ct)
{
	// Names the seven connection codes 60 to 66; 67, the end marker, falls through to "Unknown
	// ConnectionType (67)".
	String output = "Unknown ConnectionType ("+ct+")";
	switch (ct)
	{
		case ConASAD:
			output = "ConASAD";
			break;
		case ConWAIP:
			output = "ConWAIP";
			break;
		case ConLAIP:
			output = "ConLAIP";
			break;
		case ConSSL:
			output = "ConSSL";
			break;
		case ConPROXY:
			output = "ConPROXY";
			break;
		case ConUNKNOWN:
			output = "ConUNKNOWN";
			break;
		case ConSOAP:
			output = "ConSOAP";
			break;
	}
	return output;
}

/**
 * Accepts exactly the seven names that stringOfConnectionType returns for known codes; "CONSSL" is
 * not equal to "ConSSL", so it throws.
 */
public static final int getConnectionTypeFromString(String str) throws ArrayIndexOutOfBoundsException {
	if (str.equals("ConASAD"))
		return ConASAD;
	if (str.equals("ConWAIP"))
		return ConWAIP;
	if (str.equals("ConLAIP"))
		return ConLAIP;
	if (str.equals("ConSSL"))
		return ConSSL;
	if (str.equals("ConPROXY"))
		return ConPROXY;
	if (str.equals("ConUNKNOWN"))
		return ConUNKNOWN;
	if (str.equals("ConSOAP"))
		return ConSOAP;
	else
		throw new ArrayIndexOutOfBoundsException(str);
}

public static final String stringOfHeaderType(int ht)
{
	// HeaderUNKNOWN (72) is a named code and prints as "HeaderUNKNOWN", unlike an out-of-range
	// value such as 74, which gives "Unknown HeaderType (74)".
	String output = "Unknown HeaderType ("+ht+")";
	switch (ht)
	{
		case HeaderSSL:
			output = "HeaderSSL";
			break;
		case HeaderPLAIN:
			output = "HeaderPLAIN";
			break;
		case HeaderUNKNOWN:
			output = "HeaderUNKNOWN";
			break;                       	
	}
	return output;
}

/**
 * The string "HeaderUNKNOWN" returns 72; any text outside the three names throws rather than
 * mapping to HeaderUNKNOWN.
 */
public static final int getHeaderTypeFromString(String str) throws ArrayIndexOutOfBoundsException {
	if (str.equals("HeaderSSL"))
		return HeaderSSL;
	if (str.equals("HeaderPLAIN"))
		return HeaderPLAIN;
	if (str.equals("HeaderUNKNOWN"))
		return HeaderUNKNOWN;
	else
		throw new ArrayIndexOutOfBoundsException(str);
}

public static final String stringOfCBDispatch(int cbd)
{
	// CBincoming (83) has its own case and name, separate from the four CBincoming... variants at
	// 84 to 87; 92 gives "Unknown CBDispatch (92)".
	String output = "Unknown CBDispatch ("+cbd+")";
	switch (cbd)
	{
		case CBconnect:
			output = "CBconnect";
			break;
		case CBdisconnect:
			output = "CBdisconnect";
			break;
		case CBtimedout:
			output = "CBtimedout";
			break;
		case CBincoming:
			output = "CBincoming";
			break;
		case CBincomingASAD:
			output = "CBincomingASAD";
			break;
		case CBincomingAIP:
			output = "CBincomingAIP";
			break;
		case CBincomingSSL:
			output = "CBincomingSSL";
			break;
		case CBincomingUNK:
			output = "CBincomingUNK";
			break;
		case CBkilldaemon:
			output = "CBkilldaemon";
			break;                               
		case CBhandshake:
			output = "CBhandshake";
			break;
		case CBWriteBufFull:
			output = "CBWriteBufFull";
			break;
		case CBWriteBufEmpty:
			output = "CBWriteBufEmpty";
			break;
	}
	return output;
}

/**
 * Twelve exact comparisons mirror the twelve cases of stringOfCBDispatch. "CBincoming" returns 83
 * and does not match the longer variant names, since equals compares the whole string.
 */
public static final int getCBDispatchFromString(String str) throws ArrayIndexOutOfBoundsException {
	if (str.equals("CBconnect"))
		return CBconnect;
	if (str.equals("CBdisconnect"))
		return CBdisconnect;
	if (str.equals("CBtimedout"))
		return CBtimedout;
	if (str.equals("CBincoming"))
		return CBincoming;
	if (str.equals("CBincomingASAD"))
		return CBincomingASAD;
	if (str.equals("CBincomingAIP"))
		return CBincomingAIP;
	if (str.equals("CBincomingSSL"))
		return CBincomingSSL;
	if (str.equals("CBincomingUNK"))
		return CBincomingUNK;
	if (str.equals("CBkilldaemon"))
		return CBkilldaemon;
	if (str.equals("CBhandshake"))
		return CBhandshake;
	if (str.equals("CBWriteBufFull"))
		return CBWriteBufFull;
	if (str.equals("CBWriteBufEmpty"))
		return CBWriteBufEmpty;
	else
		throw new ArrayIndexOutOfBoundsException(str);
}


public static final String stringOfProcedureType(int pt)
{
	// There is a single case, so every input other than 299 yields the "Unknown ProcedureType (n)"
	// text.
	String output = "Unknown ProcedureType ("+pt+")";
	switch (pt)
	{
		case PTTest:
			output = "PTTest";
			break;
	}
	return output;
}

/**
 * Only "PTTest" is accepted, and it returns 299; every other string, including
 * "ProcedureTypeLast", throws ArrayIndexOutOfBoundsException.
 */
public static final int getProcedureTypeFromString(String str) throws ArrayIndexOutOfBoundsException
{
	if (str.equals("PTTest"))
		return PTTest;
	else
		throw new ArrayIndexOutOfBoundsException(str);
}

public static final String stringOfProcessError(int pe)
{
	// Names 300 to 304; 305 (ProcessErrorLast) and any other value give "Unknown ProcessError
	// (n)".
	String output = "Unknown ProcessError ("+pe+")";
	switch (pe)
	{
		case  PErrSuccess:
			output = "PErrSuccess";
			break;
		case  PErrFormat:
			output = "PErrFormat";
			break;
		case  PErrCoreServ:
			output = "PErrCoreServ";
			break;
		case  PErrProcType:
			output = "PErrProcType";
			break;
		case  PErrZeroLength:
			output = "PErrZeroLength";
			break;
	}
	return output;
}

/**
 * Maps the five ProcessError names back to 300 to 304, so a logged name can be turned back into
 * the code it came from.
 */
public static final int getProcessErrorFromString(String str) throws ArrayIndexOutOfBoundsException
{
	if (str.equals("PErrSuccess"))
		return PErrSuccess;
	if (str.equals("PErrFormat"))
		return PErrFormat;
	if (str.equals("PErrCoreServ"))
		return PErrCoreServ;
	if (str.equals("PErrProcType"))
		return PErrProcType;
	if (str.equals("PErrZeroLength"))
		return PErrZeroLength;
	else
		throw new ArrayIndexOutOfBoundsException(str);
}

public static final String stringOfSSLioError(int se)
{
	// Names 401 to 405; 400 and 406 both give the "Unknown SSLioError (n)" text.
	String output = "Unknown SSLioError ("+se+")";
	switch (se)
	{
		case  SSLioErrSuccess:
			output = "SSLioErrSuccess";
			break;
		case  SSLioErrDisconnect:
			output = "SSLioErrDisconnect";
			break;
		case  SSLioErrFailure:
			output = "SSLioErrFailure";
			break;
		case  SSLioErrPartial:
			output = "SSLioErrPartial";
			break;
		case  SSLioErrHandshake:
			output = "SSLioErrHandshake";
			break;
	}
	return output;
}

/**
 * Maps the five SSLioError names back to 401 to 405; "SSLioErrorLast" is not among them, so it
 * throws.
 */
public static final int getSSLioErrorFromString(String str) throws ArrayIndexOutOfBoundsException
{
	if (str.equals("SSLioErrSuccess"))
		return SSLioErrSuccess;
	if (str.equals("SSLioErrDisconnect"))
		return SSLioErrDisconnect;
	if (str.equals("SSLioErrFailure"))
		return SSLioErrFailure;
	if (str.equals("SSLioErrPartial"))
		return SSLioErrPartial;
	if (str.equals("SSLioErrHandshake"))
		return SSLioErrHandshake;
	else
		throw new ArrayIndexOutOfBoundsException(str);
}

public static final String stringOfCryptMode(int cm)
{
	// Names 500 to 502; for example, 501 gives "CryUSDomestic", and 503 gives "Unknown CryptMode
	// (503)".
	String output = "Unknown CryptMode ("+cm+")";
	switch (cm)
	{
		case  CryNone:
			output = "CryNone";
			break;
		case  CryUSDomestic:
			output = "CryUSDomestic";
			break;
		case  CryExportable:
			output = "CryExportable";
			break;                           
	}
	return output;
}

/**
 * Returns 500, 501 or 502 for the three CryptMode names and throws ArrayIndexOutOfBoundsException
 * for any other text.
 */
public static final int getCryptModeFromString(String str) throws ArrayIndexOutOfBoundsException
{
	if (str.equals("CryNone"))
		return CryNone;
	if (str.equals("CryUSDomestic"))
		return CryUSDomestic;
	if (str.equals("CryExportable"))
		return CryExportable;
	else
		throw new ArrayIndexOutOfBoundsException(str);
}

public static final String stringOfExitEventLoop(int eel)
{
	// Eight cases cover 601 to 608. For example, 605 gives "ELoopSigHUP", while 609 or 600 gives
	// the "Unknown ExitEventLoop (n)" text.
	String output = "Unknown ExitEventLoop ("+eel+")";
	switch (eel)
	{
		case  ELoopNoCore:
			output = "ELoopNoCore";
			break;
		case  ELoopUnknown:
			output = "ELoopUnknown";
			break;
		case  ELoopSigINT:
			output = "ELoopSigINT";
			break;
		case  ELoopSigTERM:
			output = "ELoopSigTERM";
			break;
		case  ELoopSigHUP:
			output = "ELoopSigHUP";
			break;
		case  ELoopSuccess:
			output = "ELoopSuccess";
			break;
		case  ELoopNoLog:
			output = "ELoopNoLog";
			break;
		case  ELoopMMapFailed:
			output = "ELoopMMapFailed";
			break;
	}
	return output;
}

/**
 * Returns on the first equal name among the eight ExitEventLoop names, and otherwise throws
 * ArrayIndexOutOfBoundsException with the unmatched text as its message.
 */
public static final int getExitEventLoopFromString(String str) throws ArrayIndexOutOfBoundsException
{
	if (str.equals("ELoopNoCore"))
		return ELoopNoCore;
	if (str.equals("ELoopUnknown"))
		return ELoopUnknown;
	if (str.equals("ELoopSigINT"))
		return ELoopSigINT;
	if (str.equals("ELoopSigTERM"))
		return ELoopSigTERM;
	if (str.equals("ELoopSigHUP"))
		return ELoopSigHUP;
	if (str.equals("ELoopSuccess"))
		return ELoopSuccess;
	if (str.equals("ELoopNoLog"))
		return ELoopNoLog;
	if (str.equals("ELoopMMapFailed"))
		return ELoopMMapFailed;
	else
		throw new ArrayIndexOutOfBoundsException(str);
}

}

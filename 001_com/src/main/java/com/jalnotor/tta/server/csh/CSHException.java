package com.jalnotor.tta.server.csh;

/**
 * CSHException
 * This class represents an exception thrown by the Comet Server Handler.
 *
 */
public class CSHException extends java.lang.Exception {
// contains the original exception object, if any
	private Throwable realException;

/**
 * CSHException constructor.
 *
 * @param s    java.lang.String
 * 
 */
public CSHException(String s) {
	super(s);
}

/**
 * CSHException constructor.
 *
 * @param s    - String format of this exception
 * @param realE - The original exception thrown on the server side
 * 
 */
public CSHException(String s, Throwable realE) {
	// The cause is kept only in realException and is not passed to the superclass as the chained
	// cause.
	super(s);
	realException = realE;
}


/**
 * getRealException - get original exception object that caused this exception
 * 
 * @return java.lang.Throwable
 * 
 */
public Throwable getRealException() {	

	return (realException);
}
}

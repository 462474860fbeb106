package com.jalnotor.tta.server.security.ssl;

/**
 * This class defines an exception that is thrown by the SSL Server Communications code,
 * and optionally indicates that the server should be restarted if at all possible.
 */
public class SSLServerException extends Exception
{
	/**
	 * Changing this value stops serialized instances from older builds being read.
	 */
	private static final long serialVersionUID = 3546572981633539967L;

	/**
	 * Stays false when the one-argument constructor is used, so callers do not treat such errors
	 * as needing a restart.
	 */
	private boolean stopserver;

	/**
	 * Constructor.
	 * @param e the string describing the error.
	 * @param ss true to indicate this is a global SSL server problem and a restart is required.
	 */
	public SSLServerException (String e,boolean ss)
	{
		super(e);
		stopserver = ss;
	}

	/**
	 * Constructor.
	 * @param e the string describing the error.
	 */
	public SSLServerException(String e)
	{
		super(e);
	}

	/**
	 * This method returns whether the SSL server should be restarted if possible.
	 * @return true if this represents a problem with the global SSL server that requires a restart.
	 */
	public boolean stopServer ()
	{
		// Reports the flag given to the two-argument constructor, or false for the one-argument
		// form.
		return stopserver;
	}
}

/*
 * Turns an argument array and a message key into a printed error explanation, and can end the
 * program. One instance is registered by the constructor and returned by instance(). dispatchError
 * logs the stack trace of a leading Throwable and builds an AdminErrorExplanation through
 * getMessage from the handler's bundle. It prints the result through showError, and for fatal
 * errors calls fatalError, which logs again and runs the toolkit shutdown routine. Verbosity comes
 * from boolean entries in the same bundle.
 */
package com.jalnotor.tta.admin.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.naming.NamingException;

public class AdminErrorHandler implements IErrorHandler {
	private static final String ENS_LOOKUP_FAILED = "ensLookupFailed";

	private static final String VERBOSE = "Verbose";
	protected static final String DEFAULTKEY = "Default";
	private static final Object INSTANCE_LOCK = new Object();
	/**
	 * Set by the most recently run constructor; instance() logs and returns null until one has
	 * run.
	 */
	private static AdminErrorHandler instance = null;
	private ResourceBundle messageBundle;

	/**
	 * Bundle loading and registration share the lock, so instance() never returns a handler
	 * without its bundle; a missing bundle throws before registration.
	 */
	protected AdminErrorHandler( String bundleClassName )
		throws MissingResourceException
	{
		synchronized (INSTANCE_LOCK) {
			this.messageBundle = ResourceBundle.getBundle(bundleClassName);
			instance = this;
		}
	}

	public static AdminErrorHandler instance() {
		synchronized (INSTANCE_LOCK) {
			if (instance == null) {
				Exception e =
				new Exception("No localized error strings configured!");
				e.fillInStackTrace();
				AdminMiscLogPolicy.POLICY.errorHandlerNotInitialized(e);
			}
		}
		return instance;
	}

	////////////////////////////////////////////////////////////////////////////
	//  Errors.                                                               //
	////////////////////////////////////////////////////////////////////////////

	public void dispatchError(Object[] args, String messageKey) {
		this.dispatchError(args, messageKey, false);
	}

	/**
	 * args must hold at least one element, since args[0] is read unconditionally. Only an
	 * Exception gets a bundle explanation; an Error prints its stack trace, a non-Throwable first
	 * argument prints nothing, and isFatal still shuts down either way.
	 */
	public void dispatchError(
		Object[] args, String messageKey, boolean isFatal
		)
	{
		Throwable throwable = null;
		String stackTrace = null;
		if (args[0] instanceof Throwable) {
			throwable = (Throwable)args[0];
			stackTrace = throwableToStackTrace(throwable);
			AdminMiscLogPolicy.POLICY.logThrowable(stackTrace);
		}
		String output = null;
		// A missing bundle entry here becomes an unchecked AdminApplicationError carrying the
		// throwable and the key.
		if ((throwable != null) && (throwable instanceof Exception))
		{
			try {
				IExplanation exp =
					this.getMessage(args, messageKey);
				output = formatOutput(exp);
			} catch (MissingResourceException mre) {
				throw new AdminApplicationError(
					"Problem formatting error for display:" +
					throwable + " message key: " + messageKey,
					mre);
			}
		}
		if (output == null) {
			output = stackTrace;
		}
		if (output != null) {
			if ((throwable != null) && (throwable instanceof Exception)) {
				this.showError(output, (Exception)throwable);
			} else {
				this.showError(output);
			}
		}
		// throwable may be null here; fatalError then logs the string null before shutting down.
		if (isFatal) {
			this.fatalError(throwable);
		}
	}

	protected void showError( IExplanation explanation ) {
		showError(formatOutput(explanation));
	}

	protected void showError( String output ) {
		showError(output, null);
	}

	/**
	 * The base version prints only the text to standard error; subclasses can override it to use
	 * the exception as well.
	 */
	protected void showError( String output, Exception exception ) {
		System.err.println(output);
	}

	private String formatOutput( IExplanation exp ) {
		return exp.toCmdLineString();
	}

	/**
	 * Verbosity is read from messageKey plus Verbose, then from Verbose, and defaults to true; for
	 * key ensLookupFailed the first lookup is ensLookupFailedVerbose. Boolean.valueOf gives true
	 * only for the text true in any case.
	 */
	protected IExplanation getMessage(
		Object[] args, String messageKey
		) throws MissingResourceException {
		Boolean verbose =
			this.getBooleanFromConfig(messageKey + VERBOSE);
		if (verbose == null) {
			verbose = this.getBooleanFromConfig(VERBOSE);
		}
		if (verbose == null) {
			verbose = Boolean.TRUE;
		}
		AdminErrorExplanation exp = new AdminErrorExplanation();
		if (args[0] instanceof Exception) {
			exp.setMessageStrings(
				messageKey, (Exception)args[0], this.messageBundle());
		} else {
			exp.setMessageStrings(messageKey, this.messageBundle());
		}
		exp.setMessageFormatter(messageKey, this.messageBundle());
		exp.initArgs(args, verbose.booleanValue());
		return exp;
	}

	/**
	 * Returns null only when the key is absent, so callers can tell an unset flag from false.
	 */
	protected Boolean getBooleanFromConfig(String key) {
		Boolean bool = null;
		try {
			bool = Boolean.valueOf(this.messageBundle().getString(key));
		} catch (MissingResourceException mre) {
			 ; // Intentionally ignored.
		}
		return bool;
	}

	protected ResourceBundle messageBundle() {
		return this.messageBundle;
	}

	////////////////////////////////////////////////////////////////////////////
	//  Fatal errors.                                                         //
	////////////////////////////////////////////////////////////////////////////

	public void fatalError(Throwable throwable) {
		String stackTrace = throwableToStackTrace(throwable);
		AdminMiscLogPolicy.POLICY.logThrowable(stackTrace);
		CCToolkit.getShutDownRoutine().run();
	}

	/**
	 * Uses the verbose path of toFormatArgument, so a Throwable yields its printed stack trace and
	 * null yields the text null.
	 */
	public static String throwableToStackTrace(Throwable throwable) {
		return AdminErrorExplanation.toFormatArgument(throwable,true)
																	.toString();
	}

	////////////////////////////////////////////////////////////////////////////
	//  Specific known errors.                                                //
	////////////////////////////////////////////////////////////////////////////

	public void ensLookupFailed( NamingException ne ) {
		// The explanation's only argument is the exception class name. Missing Default or
		// formatter entries throw MissingResourceException before fatalError is reached.
		AdminJndiLogPolicy.POLICY.ensLookupFailed(ne);
		this.showError(new AdminErrorExplanation(
			ENS_LOOKUP_FAILED,
			this.messageBundle(),
			new Object[] { ne.getClass().getName() }));
		this.fatalError(ne);
	}

}

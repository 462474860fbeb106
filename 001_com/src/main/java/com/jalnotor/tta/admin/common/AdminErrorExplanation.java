/*
 * Holds the problem, impact and resolution texts of one error and renders them with MessageFormat.
 * setMessageStrings picks each text from a ResourceBundle, trying a key built from the exception
 * class, then the message key, then the Default key. initArgs converts the caller's arguments into
 * format arguments. The getters fill each text with those arguments only when called, so texts and
 * arguments may be set in either order. toCmdLineString then places the three filled texts into
 * the command-line pattern.
 */
package com.jalnotor.tta.admin.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class AdminErrorExplanation implements IExplanation {
	/**
	 * Suffixes appended to a lookup key; for key ensLookupFailed the bundle keys are
	 * ensLookupFailedProblem, ensLookupFailedImpact and ensLookupFailedResolution.
	 */
	public static final String PROBLEM   = "Problem";
	public static final String IMPACT     = "Impact";
	public static final String RESOLUTION = "Resolution";

	private static final String CMD_LINE_MESSAGE_FORMATTER = 
		"cmdLineMessageFormatter";

	private String problemString = "No problem specified";
	private String impactString = "No impact specified";
	private String resolutionString = "No resolution specified";
	/**
	 * Default pattern puts problem, impact and resolution each on its own line as {0}, {1} and
	 * {2}.
	 */
	private String cmdLineMessageFormatter = "{0}\n{1}\n{2}\n";
	/**
	 * Arguments already passed through toFormatArgument; stays null until initArgs receives a
	 * non-null array.
	 */
	private Object[] args;

	/**
	 * Converts args in non-verbose mode, so Throwable arguments appear as their toString rather
	 * than stack traces; MissingResourceException escapes if a Default entry or the formatter
	 * entry is absent.
	 */
	public AdminErrorExplanation(
		String messageKey, ResourceBundle bundle, Object[] args
		) throws MissingResourceException {
		this();
		this.setMessageStrings(messageKey, bundle);
		this.initArgs(args, false);
	}

	public AdminErrorExplanation() {
	}

	public void setMessageStrings(
		String messageKey, ResourceBundle bundle
		) throws MissingResourceException {
		this.setMessageStrings(messageKey, null, bundle);
	}

	public void setMessageStrings(
		String messageKey, Exception e, ResourceBundle bundle
		) throws MissingResourceException {
		// Only the fully qualified class name is used, and only for impact and resolution; the
		// problem text is never chosen by exception.
		String exceptionKey = null;
		if (e != null) {
			exceptionKey = e.getClass().getName();
		}
		String problem = null;
		String impact = null;
		String resolution = null;
		// Note: this should probably be optimized to allow look-up
		// of the entire error message at once.
		try {
			problem = bundle.getString(messageKey + PROBLEM);
		} catch (MissingResourceException mre) {
			; // Intentionally ignored.
		}

		// For an IOException under key ensLookupFailed, impact is read from
		// java.io.IOExceptionImpact, then ensLookupFailedImpact, then DefaultImpact below.
		if (exceptionKey != null) {
			try {
				impact = bundle.getString(exceptionKey + IMPACT);
			} catch (MissingResourceException mre) {
				;
			}
		}

		if (impact == null) {
			try {
				impact = bundle.getString(messageKey + IMPACT);
			} catch (MissingResourceException mre) {
				;
			}
		}

		if (exceptionKey != null) {
			try {
				resolution = bundle.getString(exceptionKey + RESOLUTION);
			} catch (MissingResourceException mre) {
				;
			}
		}

		if (resolution == null) {
			try {
				resolution = bundle.getString(messageKey + RESOLUTION);
			} catch (MissingResourceException mre) {
				;
			}
		}

		// These Default lookups are not wrapped, so a bundle lacking them makes the whole method
		// throw MissingResourceException.
		if (problem == null) {
			problem = bundle.getString(
					AdminErrorHandler.DEFAULTKEY+PROBLEM);
		}
		if (impact == null) {
			impact = bundle.getString(
					AdminErrorHandler.DEFAULTKEY+IMPACT);
		}
		if (resolution == null) {
			resolution = bundle.getString(
					AdminErrorHandler.DEFAULTKEY+RESOLUTION);
		}
		this.setMessageStrings(problem, impact, resolution);
		this.setMessageFormatter(messageKey, bundle);
	}

	public void setMessageStrings(
		String problem, String impact, String resolution
		) {
		this.problemString = problem;
		this.impactString = impact;
		this.resolutionString = resolution;
	}

	/**
	 * Reads the bundle-wide cmdLineMessageFormatter entry; if it is absent, getString throws and
	 * the current pattern stays.
	 */
	public void setMessageFormatter(
		String formatterKey, ResourceBundle bundle
		) throws MissingResourceException {
		String formatter = null;
		formatter = bundle.getString(CMD_LINE_MESSAGE_FORMATTER);
		if ((formatter != null) && !formatter.equals("")) {
			this.cmdLineMessageFormatter = formatter;
		}
	}

	/**
	 * A null array keeps any earlier arguments. wrap is passed on as the verbose flag, deciding
	 * whether Throwable arguments become full stack traces.
	 */
	public void initArgs(Object[] args, boolean wrap) {
		if (args != null) {
			Object[] fArgs = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				fArgs[i] = toFormatArgument(args[i], wrap);
			}
			this.args = fArgs;
		}
	}

	/**
	 * Formatting runs on every call, so a later initArgs changes what the getters return.
	 */
	public String getProblemString() {
		return format(this.problemString, this.args);
	}

	public String getImpactString() {
		return format(this.impactString, this.args);
	}

	public String getResolutionString() {
		return format(this.resolutionString, this.args);
	}

	public String toString() {
		return this.toCmdLineString();
	}

	/**
	 * Fills the three texts with args first, then substitutes the results into the outer pattern.
	 */
	public String toCmdLineString() {
		return format(
			this.cmdLineMessageFormatter,
			new Object[] {
				this.getProblemString(),
				this.getImpactString(),
				this.getResolutionString()}
		);
	}

	public static String format(String pattern, Object[] args) {
		return MessageFormat.format(pattern, args);
	}

	/**
	 * Numbers, strings and dates pass through so MessageFormat can apply number or date styles to
	 * them; anything else, null included, becomes a string.
	 */
	public static Object toFormatArgument(Object o, boolean verbose) {
		if (o instanceof Number ||
			o instanceof String ||
			o instanceof Date)
		{
			return o;
		}
		else {
			return toSimpleString(o, verbose);
		}
	}

	/**
	 * Arrays and Vectors render in braces separated by semicolons, with elements always verbose;
	 * Object[]{1, null, "a"} gives {1;null;a}. A verbose Throwable yields its printed stack trace,
	 * otherwise its toString.
	 */
	public static String toSimpleString(Object o, boolean verbose) {
		if (o == null) {
			return "null";
		}
		if (o instanceof Object[]) {
			Object[] array = (Object[])o;
			StringBuffer sb = new StringBuffer();
			sb.append("{");
			for (int i = 0; i < array.length; i++) {
				if (i > 0) { sb.append(";"); }
				sb.append(toSimpleString(array[i], true));
			}
			sb.append("}");
			return sb.toString();
		}

		if (o instanceof Vector) {
			Vector vector = (Vector)o;
			StringBuffer sb = new StringBuffer();
			sb.append("{");
			for (int i = 0; i < vector.size(); i++) {
				if (i > 0) { sb.append(";"); }
				sb.append(toSimpleString(vector.elementAt(i), true));
			}
			sb.append("}");
			return sb.toString();
		}

		if (o instanceof Throwable) {
			if (verbose) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				((Throwable)o).printStackTrace(pw);
				pw.flush();
				
				StringBuffer sb = sw.getBuffer();
				return sb.toString();
			} else {
				return o.toString();
			}
		}

		return o.toString();
	}

}

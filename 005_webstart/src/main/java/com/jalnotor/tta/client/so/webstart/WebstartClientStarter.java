/*
 * Starts a helper session from one Base64-encoded argument string. main passes args[0] to
 * runServerOutpost, which decodes it into a map of canonical names to values, builds a
 * TccHelperSession wired to a WebstartTCCConnectionHandler, and runs it. The handler and the
 * session refer to each other, so the handler receives the session only after it is constructed.
 * Once the run returns or startup fails with a starter exception, main tries to delete the JNLP
 * file named by a system property.
 */
package com.jalnotor.tta.client.so.webstart;

import com.jalnotor.a.a.Base64Decoder;
import com.jalnotor.tta.client.so.lwplugin.a.TccHelperSession;
import com.jalnotor.tta.client.so.lwplugin.common.Log;
import com.jalnotor.tta.client.so.lwplugin.common.PluginLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WebstartClientStarter {

	/**
	 * System property that cleanupJNLPFile reads to find the path of the JNLP file to delete.
	 */
	public static final String JNLP_FILE_PROP = "jnlpx.origFilenameArg";

	// lower-cased argument name -> canonical argument name
	protected static final Map<String, String> ARGUMENT_NAMES = new HashMap<String, String>() {
		{
			put("Server".toLowerCase(), "Server");
			put("Port".toLowerCase(), "Port");
			put("ConnectionCookie".toLowerCase(), "ConnectionCookie");
			put("Security".toLowerCase(), "Security");
			put("Version".toLowerCase(), "Version");
			put("BaseRoute".toLowerCase(), "BaseRoute");
			put("TCCPortFile".toLowerCase(), "TCCPortFile");
			put("StartTCC".toLowerCase(), "StartTCC");
			put("FirewallTraversal".toLowerCase(), "FirewallTraversal");
			put("TCCURL".toLowerCase(), "TCCURL");
			put("PreferredLanguage".toLowerCase(), "PreferredLanguage");
			put("tccroaming".toLowerCase(), "tccroaming");
			put("compatclientversions".toLowerCase(), "compatclientversions");
			put("TCCArch".toLowerCase(), "TCCArch");
			put("tccargs".toLowerCase(), "tccargs");
			put("tccdir".toLowerCase(), "tccdir");
			put("HelperID".toLowerCase(), "HelperID");
			put("httpcookies".toLowerCase(), "httpcookies");
			put("features".toLowerCase(), "features");
		}
	};

	/**
	 * Returns null for a key not in ARGUMENT_NAMES, which parseArguments treats as invalid.
	 */
	private String lookupArgumentName(String key) {
		return ARGUMENT_NAMES.get(key.toLowerCase());
	}

	private static final String ARGUMENT_SEPARATOR = ",";
	private static final String KEY_VALUE_SEPARATOR = "=";

	/**
	 * Decodes rawArguments with Base64Decoder.decode, splits on commas and returns canonical name
	 * to value. For example "server=h,port=80" gives {Server=h, Port=80}. Null input, an element
	 * without "=" or an unknown key throws.
	 */
	private Map<String, String> parseArguments(String rawArguments) throws WebstartClientStarterException {
		if (rawArguments != null) {
			Map<String, String> arguments = new HashMap<String, String>();
			byte[] bytes = Base64Decoder.decode(rawArguments);
			String decodedArguments = new String(bytes);
			// A value cannot contain a comma, since every comma starts a new element.
			String[] argumentArray = decodedArguments.split(ARGUMENT_SEPARATOR);
			Log.log(PluginLog.DEBUG_LEVEL, "Decoded Input Arguments : {0} ", Arrays.toString(argumentArray));

			for (String s : argumentArray) {
				String[] parsed = new String[2];
				if (!s.contains(KEY_VALUE_SEPARATOR)) {
					throw new WebstartClientStarterException("Unexpected Argument Format");
				} else {
					// Splits at the first "=" only, so "tccargs=a=b" gives key "tccargs" and value
					// "a=b"; "port=" gives an empty value.
					parsed[0] = s.substring(0, s.indexOf(KEY_VALUE_SEPARATOR));
					parsed[1] = s.substring(s.indexOf(KEY_VALUE_SEPARATOR) + 1, s.length());
				}

				// validate key.
				if (lookupArgumentName(parsed[0]) == null) {
					throw new WebstartClientStarterException("Invalid Arguments Supplied.");
				}

				if (parsed[1] != null) {
					arguments.put(lookupArgumentName(parsed[0]), parsed[1]);
				} else {
					arguments.put(lookupArgumentName(parsed[0]), "");
				}
			}

			return arguments;
		}
		// Reached only when rawArguments is null.
		Log.error("No Arguments provided to Starter. Cannot continue");
		throw new WebstartClientStarterException("No Arguments Provided");
	}

	/**
	 * Blocks until plugin.run() returns; a parse failure throws before the session is created or
	 * run.
	 */
	public void runServerOutpost(String binaryArguments) throws WebstartClientStarterException {
		startPlugin(binaryArguments);
		plugin.run();
	}

	private TccHelperSession plugin;

	private void startPlugin(String binaryArguments) throws WebstartClientStarterException {
		WebstartTCCConnectionHandler handler = new WebstartTCCConnectionHandler();
		// Arguments are parsed before the session exists, so a parse failure leaves plugin unset
		// and the handler without a session.
		plugin = new TccHelperSession(parseArguments(binaryArguments), handler);
		handler.setPluginInstance(plugin);
	}

	/**
	 * Returns true only when the property is set, the path is an existing writable regular file,
	 * and delete succeeds; otherwise false.
	 */
	public static boolean cleanupJNLPFile() {
		String filePropertyPath = System.getProperty(WebstartClientStarter.JNLP_FILE_PROP);
		if (filePropertyPath != null) {
			Log.log(PluginLog.DEBUG_LEVEL, "Found JNLP File Property: \"{0}\"", new String[] { filePropertyPath });

			File jnlpFile = new File(filePropertyPath);

			Log.log(PluginLog.DEBUG_LEVEL, "JNLP File Location: {0}", jnlpFile.toString());
			Log.log(PluginLog.DEBUG_LEVEL, "JNLP File Exists: {0}", jnlpFile.exists());
			Log.log(PluginLog.DEBUG_LEVEL, "JNLP File isFile: {0}", jnlpFile.isFile());
			Log.log(PluginLog.DEBUG_LEVEL, "JNLP File canWrite: {0}", jnlpFile.canWrite());

			if (jnlpFile.exists() && jnlpFile.isFile() && jnlpFile.canWrite())
				return jnlpFile.delete();
		}
		return false;
	}

	public static void main(String[] args) {
		// Only args[0] is used; any further arguments are ignored.
		if (args.length == 0) {
			Log.error("Unable to start Webstart Starter, No Arguments Supplied");
			// Returns before cleanupJNLPFile, so the JNLP file is left in place when no arguments
			// are given.
			return;
		} else {
			try {
				WebstartClientStarter starter = new WebstartClientStarter();
				starter.runServerOutpost(args[0]);
			} catch (WebstartClientStarterException e) {
				// Logged rather than rethrown, so main still reaches the cleanup below.
				Log.log(PluginLog.ALERT_LEVEL, "Failed to start Client Starter Component", e);
			}

		}

		// clean up the jnlp file as best we can; the attempt may fail.
		cleanupJNLPFile();
	}
}

/*
 * Holds the settings a client launch needs (server, ports, connection cookie, security flag,
 * working directory, port file, compatible client versions) and fills them from applet parameters,
 * a string map, command-line arguments or a RequestBuilder. Each loader reads a value through a
 * typed helper whose fallback is the current field value, so a value missing from the source keeps
 * what an earlier load set. Relative file values resolve under getTccDirectory, so the directory
 * must be set before the port file. describe writes the settings as tab-indented lines, and
 * subclasses supply getContext for logging.
 */
package com.jalnotor.tta.client.so.lwplugin.common;

import com.jalnotor.tta.client.so.lwplugin.soap2.MissingParameterException;
import com.jalnotor.tta.client.so.lwplugin.soap2.RequestBuilder;

import java.applet.Applet;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public abstract class TccConfig {
	/**
	 * Parameter names read by loadFromApplet and loadFromMap and used as labels by describe;
	 * loadFromArgs matches its own lower-case names instead.
	 */
	public static final String ARGS_KEY = "tccargs";
	public static final String DIR_KEY = "tccdir";
	public static final String PORT_KEY = "Port";
	public static final String SERVER_KEY = "Server";
	public static final String VERSION_KEY = "Version";
	public static final String TCC_PORT_KEY = "TCCPort";
	public static final String CONNECTION_COOKIE_KEY = "ConnectionCookie";
	public static final String SECURITY_KEY = "Security";
	public static final String TCC_PORT_FILE_KEY = "TCCPortFile";
	public static final String FIREWALL_TRAVERSAL_KEY = "FirewallTraversal";
	public static final String TSP_LICENSED_KEY = "TSPLicensed";
	public static final String PREFERRED_LANGUAGE_KEY = "PreferredLanguage";
	public static final String ROAMING_KEY = "tccroaming";
	public static final String COMPAT_CLIENT_VERSIONS_KEY = "compatclientversions";
	public static final String IMAGE_BASE_KEY = "ImageBase";
	/**
	 * describe prints these values for the security setting; setSecurity turns on ssl only for
	 * "ssl", ignoring case.
	 */
	public static final String SSL = "ssl";
	public static final String STD = "std";
	private String language;
	private String connectionCookie;
	private File portFile;
	private int tccPort;
	private String server;
	private int port;
	private boolean ssl;
	private String version;
	/**
	 * Set once getTccDirectory has tried mkdirs, so the directory is created at most once per
	 * instance even if the resolved path changes later.
	 */
	private boolean directoryCreated;
	private String tccArgs;
	/**
	 * Cached result of the platform lookup, used when no explicit directory is set; setVersion
	 * clears it so the next getTccDirectory call looks it up again.
	 */
	private String resolvedDir;
	/**
	 * Explicit directory from the tccdir parameter; it wins over resolvedDir, but in roaming mode
	 * getTccDirectory overwrites it with each fresh lookup.
	 */
	private String tccDirectory;
	private boolean firewallTraversal;
	private boolean tspLicensed;
	private boolean roaming;

	// Compatible client versions.
	protected ArrayList<String> compatClientVersions;

	public abstract DialogHost getContext();

	public final String getLanguage() { return language; }
	public final String getConnectionCookie() { return connectionCookie; }
	public final String getCookie() { return connectionCookie; }
	public final File getPortFile() { return portFile; }
	public final int getTccPort() { return tccPort; }
	public final String getServer() { return server; }
	public final int getPort() { return port; }
	public final boolean isSsl() { return ssl; }
	public final String getVersion() { return "5.60.514"; }
	public final boolean isFirewallTraversal() { return this.firewallTraversal; }
	public final boolean isTspLicensed() { return this.tspLicensed; }
	public final boolean isRoaming() { return this.roaming; }
	/**
	 * Null until setCompatClientVersions has run; callers get the stored list itself, so changing
	 * it changes this configuration.
	 */
	public ArrayList<String> getCompatClientVersions() { return this.compatClientVersions; }

	public final void log(String msg) {
		log(msg, (Object[]) null);
	}

	public final void log(String msg, Object[] args) {
		HostMessages.log(getContext(), msg, args);
	}

	/**
	 * Uses the explicit directory if set, else the cached one; when neither exists, or when
	 * roaming, it asks PlatformUtil again and falls back to the local download folder if the
	 * result is not both readable and writable. Throws PluginException if no directory can be
	 * determined.
	 */
	public final String getTccDirectory() throws PluginException {
		String retval;

		if (tccDirectory != null)
			retval = tccDirectory;
		else
			retval = resolvedDir;

		// Roaming users always resolve the directory again.
		if (retval == null || roaming) {
			String tccdir = PlatformUtil.getDownloadDirectory(roaming);

			File tccdirFile = new File(tccdir);
			// For example, a roaming folder the user cannot write to is replaced by the local
			// folder, and the switch is logged.
			if (!tccdirFile.canWrite() || !tccdirFile.canRead()) {
				tccdir = PlatformUtil.getDownloadDirectory(false);
				PluginLog.debug("Reverting to local TCC download folder: " + tccdir);
			}

			PlatformUtil.getFileSeparator();

			if (tccdir == null)
				throw new PluginException("Can't determine user's temp directory");

			// Cached so later calls skip the lookup, unless roaming is on or setVersion has
			// cleared the cache.
			resolvedDir = tccdir;
			retval = resolvedDir;
		}
		// Roaming stores the fresh result in both fields, so any directory set earlier with
		// setTccDirectory is replaced.
		if(roaming)
		{
			tccDirectory = retval;
			resolvedDir = retval;
		}
		// Create TCC download directory if we need to and haven't yet.
		if (!directoryCreated) {
			File f = new File(retval);
			if (!f.exists()) f.mkdirs();
			directoryCreated = true;
		}
		return retval;
	}

	/**
	 * The connection cookie is returned exactly as given, while every other value goes through
	 * PlatformUtil.decodeParameter. A null applet, null key or missing parameter yields deflt.
	 */
	protected final String getAppletString(Applet applet, String key,
			String deflt) {
		if (applet != null && key != null) {
			String tmp = applet.getParameter(key);
			if (tmp != null) {
				if (key.equalsIgnoreCase("ConnectionCookie"))
					return tmp;
				return PlatformUtil.decodeParameter(tmp);
			}
		}
		return deflt;
	}

	/**
	 * Same rules as getAppletString, but the key must match a map key exactly, and a key mapped to
	 * null also yields deflt.
	 */
	protected final String getMapString(Map<String, String> map, String key,
			String deflt) {
		if (map != null && key != null && map.containsKey(key)) {
			String tmp = map.get(key);
			if (tmp != null) {
				if (key.equalsIgnoreCase("ConnectionCookie"))
					return tmp;
				return PlatformUtil.decodeParameter(tmp);
			}
		}
		return deflt;
	}

	private boolean hasArg(String[] argv, String key) {
		return indexOfArg(argv, key) >= 0;
	}

	/**
	 * Returns the index of the first argument equal to key, ignoring case, after one leading dash
	 * is dropped, so "-Port" and "port" both match key "port". Null entries are skipped, and -1
	 * means no match or a null array or key.
	 */
	private int indexOfArg(String[] argv, String key) {
		if (argv != null && key != null) {
			int argc = argv.length;
			for (int i = 0; i < argc; i++) {
				try {
					String arg = argv[i];
					if (arg == null)
						continue;
					if (arg.length() > 0 && arg.charAt(0) == '-')
						arg = arg.substring(1);
					if (arg.equalsIgnoreCase(key))
						return i;
				} catch (NullPointerException npe) {
				}
			}
		}
		return -1;
	}

	/**
	 * The value is the element after the key: for {"-port", "8080"} and key "port" the index is 0
	 * and the result is "8080". A key in the last position yields deflt, and a key followed by
	 * another flag returns that flag as its value.
	 */
	protected final String getArgString(String[] argv, String key, String deflt) {
		int index = indexOfArg(argv, key);
		if (index < 0 || index + 1 >= argv.length)
			return deflt;
		return argv[index + 1];
	}

	/**
	 * A null or empty value returns deflt without a log entry; text such as "80x" logs a warning
	 * and also returns deflt.
	 */
	private int parseIntValue(String value, int deflt) {
		if (value != null && value.length() > 0) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				PluginLog.warn(value + " is not a valid int value", nfe);
			}
		}
		return deflt;
	}

	protected final int getAppletInt(Applet applet, String key, int deflt) {
		return parseIntValue(getAppletString(applet, key, null), deflt);
	}

	/**
	 * True only for "true", "yes" or "on" in any case, or exactly "1"; any other text, or a
	 * missing parameter, gives false.
	 */
	protected final boolean getAppletBoolean(Applet applet, String key, boolean defVal) {
		final String defValStr = null;
		String tmp = getAppletString(applet, key, defValStr);
		return tmp != null
				&& (tmp.equalsIgnoreCase("true")
						|| tmp.equalsIgnoreCase("yes") || tmp
							.equalsIgnoreCase("on") || tmp.equals("1"));
	}

	/**
	 * A missing key falls back to the text of defVal, so a default of true reads back as "true"
	 * and stays true; present values follow the same word list as getAppletBoolean.
	 */
	protected final boolean getMapBoolean(Map<String, String> map, String key, boolean defVal) {
		final String defValStr = Boolean.toString(defVal);
		String tmp = getMapString(map, key, defValStr);
		return tmp != null
				&& (tmp.equalsIgnoreCase("true")
						|| tmp.equalsIgnoreCase("yes") || tmp
							.equalsIgnoreCase("on") || tmp.equals("1"));
	}

	protected final int getArgInt(String[] argv, String key, int deflt) {
		return parseIntValue(getArgString(argv, key, null), deflt);
	}

	protected final int getMapInt(Map<String, String> map, String key, int deflt) {
		return parseIntValue(getMapString(map, key, null), deflt);
	}

	/**
	 * When a base is given, relative values resolve against it, so "img/" against a page URL
	 * becomes a URL under that page's directory. A null or malformed value yields deflt, and a
	 * malformed value also logs a warning.
	 */
	private URL parseUrlValue(String value, URL base, URL deflt) {
		if (value != null) {
			try {
				return base == null ? new URL(value) : new URL(base, value);
			} catch (MalformedURLException mue) {
				PluginLog.warn(value + " is not a valid URL", mue);
			}
		}
		return deflt;
	}

	/**
	 * Relative values resolve against the page hosting the applet, so applet must not be null
	 * here.
	 */
	protected final URL getAppletUrl(Applet applet, String key, URL deflt) {
		return getAppletUrl(applet, key, applet.getDocumentBase(), deflt);
	}

	protected final URL getAppletUrl(Applet applet, String key, URL base,
			URL deflt) {
		return parseUrlValue(getAppletString(applet, key, null), base, deflt);
	}

	protected final URL getArgUrl(String[] argv, String key, URL base, URL deflt) {
		return parseUrlValue(getArgString(argv, key, null), base, deflt);
	}

	/**
	 * Absolute paths are returned as they are; a relative name such as "port.txt" becomes the TCC
	 * directory, a separator and "port.txt". Calling getTccDirectory here may create that
	 * directory. If the directory cannot be determined, a warning is logged and deflt is returned.
	 */
	private File resolveFile(String string, File deflt) {
		if (string != null) {
			File file = new File(string);
			if (file.isAbsolute())
				return file;
			try {
				StringBuffer path = new StringBuffer(getTccDirectory());
				path.append(PlatformUtil.getFileSeparator());
				path.append(string);
				return new File(path.toString());
			} catch (PluginException pe) {
				PluginLog.warn("Can't determine TCC directory in which to place " + string);
			}
		}
		return deflt;
	}

	protected final File getAppletFile(Applet applet, String key, File deflt) {
		return resolveFile(getAppletString(applet, key, null), deflt);
	}

	protected final File getMapFile(Map<String,String> map, String key, File deflt) {
		return resolveFile(getMapString(map, key, null), deflt);
	}

	protected final File getArgFile(String[] argv, String key, File deflt) {
		return resolveFile(getArgString(argv, key, null), deflt);
	}

	/**
	 * Each setter receives the current field as its default, so absent parameters keep earlier
	 * values, except that absent boolean flags read as false.
	 */
	protected void loadFromApplet(Applet applet) {
		setTccPort(getAppletInt(applet, TccConfig.TCC_PORT_KEY , this.tccPort));
		setPort(getAppletInt(applet, TccConfig.PORT_KEY, this.port));
		setServer(getAppletString(applet, TccConfig.SERVER_KEY, this.server));
		setVersion(getAppletString(applet, TccConfig.VERSION_KEY, this.version));

		setLanguage(getAppletString(applet, TccConfig.PREFERRED_LANGUAGE_KEY, this.language));
		setConnectionCookie(getAppletString(applet, TccConfig.CONNECTION_COOKIE_KEY, this.connectionCookie));
		// A missing Security parameter passes null, which sets ssl to false.
		setSecurity(getAppletString(applet, TccConfig.SECURITY_KEY, null));
		setFirewallTraversal(getAppletBoolean(applet, TccConfig.FIREWALL_TRAVERSAL_KEY, isFirewallTraversal()));
		setTspLicensed(getAppletBoolean(applet, TccConfig.TSP_LICENSED_KEY, isTspLicensed()));
		setRoaming(getAppletBoolean(applet, TccConfig.ROAMING_KEY, isRoaming()));
		// The directory first: a relative port file is resolved below it.
		setTccDirectory(getAppletString(applet, TccConfig.DIR_KEY, tccDirectory));
		setPortFile(getAppletFile(applet, TccConfig.TCC_PORT_FILE_KEY, portFile));
		setTccArgs(getAppletString(applet, TccConfig.ARGS_KEY, tccArgs));

		// Compatible client versions, sent as a space-separated list.
		String versions = getAppletString(applet, "compatclientversions", null);
		setCompatClientVersions(versions); 
	}

	/**
	 * Same order and rules as loadFromApplet, except that the version is not read here and absent
	 * boolean keys keep their current values.
	 */
	protected void loadFromMap(Map<String, String> map) {
		setTccPort(getMapInt(map, TccConfig.TCC_PORT_KEY, this.tccPort));
		setPort(getMapInt(map, TccConfig.PORT_KEY, this.port));
		setServer(getMapString(map, TccConfig.SERVER_KEY, this.server));

		setLanguage(getMapString(map, TccConfig.PREFERRED_LANGUAGE_KEY, this.language));
		setConnectionCookie(getMapString(map, TccConfig.CONNECTION_COOKIE_KEY, this.connectionCookie));
		setSecurity(getMapString(map, TccConfig.SECURITY_KEY, null));
		setFirewallTraversal(getMapBoolean(map, TccConfig.FIREWALL_TRAVERSAL_KEY, isFirewallTraversal()));
		setTspLicensed(getMapBoolean(map, TccConfig.TSP_LICENSED_KEY, isTspLicensed()));
		setRoaming(getMapBoolean(map, TccConfig.ROAMING_KEY, isRoaming()));
		// The directory first: a relative port file is resolved below it.
		setTccDirectory(getMapString(map, TccConfig.DIR_KEY, tccDirectory));
		setPortFile(getMapFile(map, TccConfig.TCC_PORT_FILE_KEY, portFile));
		setTccArgs(getMapString(map, TccConfig.ARGS_KEY, tccArgs));

		// Compatible client versions, sent as a space-separated list.
		String versions = getMapString(map, TccConfig.COMPAT_CLIENT_VERSIONS_KEY, null);
		setCompatClientVersions(versions);
	}

	/**
	 * The secure, FirewallTraversal and TSPLicensed flags count only by their presence, so leaving
	 * one out sets it to false and overwrites any earlier value. The cookie comes from the SO-Id
	 * argument.
	 */
	protected void loadFromArgs(String[] argv) {
		setTccPort(getArgInt(argv, "tccport", this.tccPort));
		setPort(getArgInt(argv, "port", this.port));
		setServer(getArgString(argv, "server", this.server));
		setVersion(getArgString(argv, "version", this.version));
		setConnectionCookie(getArgString(argv, "SO-Id", this.connectionCookie));
		setSsl(hasArg(argv, "secure"));
		setFirewallTraversal(hasArg(argv, "FirewallTraversal"));
		setTspLicensed(hasArg(argv, "TSPLicensed"));
		setPortFile(getArgFile(argv, "portfile", portFile));
	}

	/**
	 * Each parameter has its own try block, so one missing parameter leaves only its own field
	 * unchanged and the rest still load.
	 */
	protected void loadFromParamSource(RequestBuilder parameters) {
		try {
			setPort(parameters.getIntParameter("port"));
		} catch (MissingParameterException mpe) {
			/* no port parameter */
		}
		try {
			setServer(parameters.getStringParameter("server"));
		} catch (MissingParameterException mpe) {
			/* no server parameter */
		}
		try {
			setVersion(parameters.getStringParameter("version"));
		} catch (MissingParameterException mpe) {
			/* no version parameter */
		}
		try {
			setConnectionCookie(parameters.getStringParameter("connectioncookie"));
		} catch (MissingParameterException mpe) {
			/* no cookie parameter */
		}
		try {
			setSsl(parameters.getBooleanParameter("secure"));
		} catch (MissingParameterException mpe) {
			/* no secure parameter */
		}
		try {
			setFirewallTraversal(parameters.getBooleanParameter("firewalltraversal"));
		} catch (MissingParameterException mpe) {
			/* no firewall traversal parameter */
		}
		try {
			setTspLicensed(parameters.getBooleanParameter("tsplicensed"));
		} catch (MissingParameterException mpe) {
			/* no tsp licensed parameter */
		}
	}

	protected final void setLanguage(String language) {
		this.language = language;
	}

	protected final void setConnectionCookie(String connectionCookie) {
		this.connectionCookie = connectionCookie;
	}

	protected final void setCookie(String connectionCookie) {
		this.connectionCookie = connectionCookie;
	}

	protected final void setServer(String server) {

		this.server = server;
	}

	protected final void setPort(int port) {
		this.port = port;
	}

	protected final void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	/**
	 * Null, "std" or any other text clears ssl.
	 */
	protected final void setSecurity(String security) {
		ssl = (security != null && security.equalsIgnoreCase("ssl"));
	}

	/**
	 * Any nonzero value, including a negative one, turns ssl on.
	 */
	protected final void setSslFlag(int value) {
		ssl = value != 0;
	}

	/**
	 * Clears the cached directory, so the next getTccDirectory call resolves it again.
	 */
	protected final void setVersion(String version) {
		this.version = version;
		this.resolvedDir = null;
	}

	protected final String getTccArgs() {
		return tccArgs;
	}

	protected final void setTccArgs(String args) {
		PluginLog.debug("Setting TCC Arguments to \"" + args + "\"");
		this.tccArgs = args;
	}

	protected final void setTccDirectory(String tccDirectory) {
		PluginLog.debug("Setting TCC Directory: " + tccDirectory);
		this.tccDirectory = tccDirectory;
	}

	/**
	 * A relative name resolves under the TCC directory, so set the directory first; a null name
	 * keeps the current port file.
	 */
	protected final void setTccPortFile(String portFile) {
		this.portFile = resolveFile(portFile, this.portFile);
	}

	protected final void setPortFile(File portFile) {
		this.portFile = portFile;
	}

	protected final void setTccPort(int port) {
		this.tccPort = port;
	}

	protected final void setFirewallTraversal(boolean firewallTraversal) {
		this.firewallTraversal = firewallTraversal;
	}

	protected final void setTspLicensed(boolean tspLicensed) {
		this.tspLicensed = tspLicensed;
	}

	protected final void setRoaming(boolean roaming)
	{
		this.roaming = roaming;
	}

	/**
	 * Always installs a new list; null or empty input gives an empty list. The input is split on
	 * single spaces, so "a  b" yields "a", "" and "b".
	 */
	protected final void setCompatClientVersions(String compatClientVersions) {
		ArrayList<String> versions = new ArrayList<String>();
		if(compatClientVersions != null && compatClientVersions.length() > 0)
		{
			String[] tmpCompatClientVersions = compatClientVersions.split(" "); // Expect a space separated list.
			for (String v : tmpCompatClientVersions)
				versions.add(v);
		}

		this.compatClientVersions=versions;
	}

	/**
	 * The directory line comes last and is written only if getTccDirectory succeeds; that call may
	 * create the directory as a side effect.
	 */
	protected void describe(StringBuffer buffer) {
		appendField(buffer, PORT_KEY, getPort());
		appendField(buffer, SERVER_KEY, getServer());
		appendField(buffer, VERSION_KEY, getVersion());
		appendField(buffer, TCC_PORT_KEY, getTccPort());
		appendField(buffer, CONNECTION_COOKIE_KEY, getConnectionCookie());
		appendField(buffer, SECURITY_KEY, isSsl() ? SSL : STD);
		appendField(buffer, TCC_PORT_FILE_KEY, getPortFile());
		appendField(buffer, FIREWALL_TRAVERSAL_KEY, isFirewallTraversal());
		appendField(buffer, ROAMING_KEY, isRoaming());
		appendField(buffer, COMPAT_CLIENT_VERSIONS_KEY, getCompatClientVersions());
		try {
			String tccDir = getTccDirectory();
			appendField(buffer, "TCC installation directory", tccDir);
		}
		catch (PluginException ex) {
			// don't care
		}
	}

	/**
	 * Null is printed as "null"; other values, such as the port file, are printed through
	 * toString.
	 */
	protected void appendField(StringBuffer buffer, String key, Object value) {
		appendField(buffer, key,  value == null ? "null" : value.toString());
	}

	protected void appendField(StringBuffer buffer, String key, String value) {
		buffer.append('\t');
		buffer.append(key);
		buffer.append(" = ");
		buffer.append(value);
		buffer.append('\n');
	}

	protected void appendField(StringBuffer buffer, String key, int value) {
		buffer.append('\t');
		buffer.append(key);
		buffer.append(" = ");
		buffer.append(value);
		buffer.append('\n');
	}

	protected void appendField(StringBuffer buffer, String key, boolean value) {
		buffer.append('\t');
		buffer.append(key);
		buffer.append(" = ");
		buffer.append(value ? "true" : "false");
		buffer.append('\n');
	}

	/**
	 * Prints the elements in brackets, such as "[a, b]", or "null" for a missing list.
	 */
	protected void appendField(StringBuffer buffer, String key, ArrayList list) {
		buffer.append('\t');
		buffer.append(key);
		buffer.append(" = ");
		buffer.append(list == null ? "null" : Arrays.toString(list.toArray()));
		buffer.append('\n');
	}
}

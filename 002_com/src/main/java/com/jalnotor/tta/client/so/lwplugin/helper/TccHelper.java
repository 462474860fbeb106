package com.jalnotor.tta.client.so.lwplugin.helper;

import com.jalnotor.tta.client.proxy.ProxyLocator;
import com.jalnotor.tta.client.so.lwplugin.common.ConnectionParameters;
import com.jalnotor.tta.client.so.lwplugin.common.Log;
import com.jalnotor.tta.client.so.lwplugin.common.PlatformUtil;
import com.jalnotor.tta.client.so.lwplugin.common.PluginException;
import com.jalnotor.tta.client.so.lwplugin.common.PluginLog;
import com.jalnotor.tta.client.so.lwplugin.common.ResourceManager;
import com.jalnotor.tta.client.so.lwplugin.common.TCCResourceManager;
import com.jalnotor.tta.client.so.lwplugin.soap.DoLaunchBuilder;
import com.jalnotor.tta.client.so.lwplugin.soap2.MissingParameterException;
import com.jalnotor.tta.client.so.lwplugin.soap2.OutgoingPacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.RequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.soap2.ResponsePacket;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSObject;

/**
 * TccHelper can be used to communicate with the SGD TCC by either connecting to
 * an instance of the TCC or starting a new TCC.
 * <p/>
 * To use TccHelper, create an instance and call run().
 */
public final class TccHelper extends ConnectionParameters implements Runnable
{

  // Helper parameter names
  public static final String TCC_URL_PARAM = "TCCURL";
  public static final String HELPER_ID_PARAM = "HelperID";
  private static final String TRANSACTION_ID_PARAM = "TransactionID";
  private static final String TCC_ARCHIVE_PARAM = "TCCArchive";
  private static final String TCC_CLASS_PARAM = "TCCClass";
  private static final String OBJECT_NAME_PARAM = "ObjectName";
  public static final String BASE_ROUTE_PARAM = "BaseRoute";
  public static final String START_TCC_PARAM = "StartTCC";
  private static final String PREFERRED_LANGUAGE_PARAM = "PreferredLanguage";
  private static final String FAILED_CONNECTION_URL_PARAM =
      "FailedConnectionURL";
  public static final String TCC_ARCH_PARAM = "TCCArch";
  public static final String HTTP_COOKIES_PARAM = "httpcookies";
  public static final String FEATURES_PARAM = "features";
  // TCC Install stages
  private static final int PHASE_IDLE = 0;
  private static final int PHASE_CONNECTING = 1;
  private static final int PHASE_READY = 2;
  private int installStage = PHASE_IDLE;
  // pages loaded by helper client
  private static final String NO_CLIENT_PAGE = "noclient";
  // resource bundle for helper messages
  private static final String RESOURCE_BUNDLE_NAME =
      "com.jalnotor.tta.client.so.lwplugin.plugin.TCCHelperResourceBundle";
  // TCC executables
  private static final String TCC_EXE_PATH = "com/oracle/sgd/tcc.exe";
  // JavaScript prefix
  public static final String JAVASCRIPT_PREFIX = "javascript:";
  // set once JSObject could not be used
  private static boolean javascriptUnavailable = false;
  // platform types reported by PlatformUtil.getOsType()
  private static final int OS_WINDOWS = 1;
  private static final int OS_UNIX = 2;
  private static final int OS_MAC = 3;
  private static final int OS_OTHER = 4;
  // launch modes
  public static final int MODE_NONE = 0;
  public static final int MODE_WINDOWS = 1;
  public static final int MODE_ARCHIVE = 2;
  public static final int MODE_MAC = 3;
  public static final int MODE_UNIX = 4;

  // client checksum verification
  private static final String SHA_512_ALGORITHM = "SHA-512";
  private static final int CHECKSUM_BUFFER_SIZE = 2048;
  private static final String CHECKSUM_RESOURCE_PATH =
      "com/oracle/sgd/client/client-checksums.dat";
  private static ResourceManager resourceManager = null;
  private Map<String, String> clientChecksums =
      null;
  private ArrayList<String> pendingClients =
      null;

  private Applet applet = null;
  private Map<String, String> paramMap = null;
  private TccSession session = null;
  private boolean inPlace = false;
  /** true if this helper was constructed from a parameter map */
  private boolean fromParameterMap = false;
  private URL tccUrl = null;
  private String helperId = null;
  private String transactionId = null;
  private URL tccArchiveUrl = null;
  private TccChannel tccChannel = null;
  private String baseRoute = null;
  private String tccClass = null;
  private String objectName = null;
  private boolean portAnnounced = false;
  private boolean startTcc = false;
  private String preferredLanguage = null;
  private String failedConnectionUrl = null;
  private AppletLoader appletLoader = null;
  /** candidate clients to start */
  private List<String> clientsToStart =
      null;
  private List<String> approvedChecksums =
      null;
  /** client architecture */
  private String tccArch = null;
  /** HTTP cookies */
  private String httpCookies = null;
  private String features = null;

  /**
   * Checks if applet has TCCURL or TCCPort parameter
   *
   * @param applet
   *          Applet
   * @return true if the applet has TCCURL or TCCPort parameter
   */
  public static boolean hasTccParameters(final Applet applet)
  {
    // TCCPort counts as well, so a helper can connect to a TCC that is already listening without
    // having a URL.
    return applet.getParameter(TCC_URL_PARAM) != null ||
        applet.getParameter("TCCPort") != null;
  }

  /**
   * Load a URL in the given applet's context.
   *
   * @param applet
   *          Applet
   * @param url
   *          URL to load
   * @param frameName
   *          name of frame/window to show document in
   */
  public void loadUrl(final Applet applet, final String url,
      final String frameName)
  {
    try
    {
      // Once JSObject has failed, every later javascript: URL goes straight to showDocument as a
      // pseudo-URL.
      if (url.startsWith(JAVASCRIPT_PREFIX) && !javascriptUnavailable)
      {
        // Try to evaluate the script through JSObject; fall back to the
        // pseudo-URL if that fails

        try
        {
          final JSObject mainFrame;
          // getWindow(Applet) left the JDK with the applet API; a browser plug-in's JSObject has it.
          mainFrame = (JSObject) JSObject.class.getMethod("getWindow", Applet.class).invoke(null, applet);
          // The "javascript:" prefix is removed so that only the script itself is evaluated.
          mainFrame.eval(url.substring(JAVASCRIPT_PREFIX.length()));
          return;
        }
        catch (final Exception e1)
        {
          Log.error(
              "Can't load netscape.javascript.JSObject." +
                  "Will use javascript: pseudo-URLs");
          javascriptUnavailable = true;
        }
      }

      appletLoader.enqueueDocument(applet, new URL(url), frameName);
    }
    catch (final Exception e)
    {
      Log.error("Caught the following while trying to load " +
          url + " in " + frameName, e);
    }
  }

  /**
   * Constructs a TccHelper from applet parameters.
   *
   * @param applet
   *          Applet.
   * @param session
   *          TCCSession.
   * @param inPlace
   *          True if this is running in a slot.
   */
  public TccHelper(final Applet applet,
      final TccSession session, final boolean inPlace)
  {
    this.applet = applet;
    this.session = session;
    this.inPlace = inPlace;
    fromParameterMap = false;
    appletLoader = new AppletLoader();

    loadFromApplet();
  }

  /**
   * Constructs a TCCHelper using a supplied parameter map.
   *
   * @param paramMap
   *          Parameter map.
   * @param session
   *          TCCSession.
   */
  public TccHelper(final Map<String, String> paramMap, final TccSession session)
  {
    this.paramMap = paramMap;
    this.session = session;
    inPlace = false;
    fromParameterMap = true;
    appletLoader = new AppletLoader();

    loadFromParameterMap();
  }

  /**
   * @return the helper ID for this helper instance or null if none.
   */
  public String getHelperId()
  {
    return helperId;
  }

  /**
   * Load helper parameters from parameter map.
   */
  private void loadFromParameterMap()
  {
    super.loadParameters(paramMap);

    helperId = getParameter(paramMap, HELPER_ID_PARAM, helperId);
    transactionId = getParameter(paramMap, TRANSACTION_ID_PARAM, transactionId);
    tccClass = getParameter(paramMap, TCC_CLASS_PARAM, tccClass);
    objectName = getParameter(paramMap, OBJECT_NAME_PARAM, objectName);
    baseRoute = getParameter(paramMap, BASE_ROUTE_PARAM, baseRoute);
    startTcc = getParameter(paramMap, START_TCC_PARAM, startTcc);
    preferredLanguage = getParameter(paramMap, PREFERRED_LANGUAGE_PARAM, preferredLanguage);
    failedConnectionUrl = getParameter(paramMap, FAILED_CONNECTION_URL_PARAM, failedConnectionUrl);
    tccArch = getParameter(paramMap, TCC_ARCH_PARAM, tccArch);
    httpCookies = getParameter(paramMap, HTTP_COOKIES_PARAM, httpCookies);
    features = getParameter(paramMap, FEATURES_PARAM, features);

    logParameters();
  }

  /**
   * Load helper parameters from applet parameters.
   */
  private void loadFromApplet()
  {
    super.loadParameters(applet);

    tccUrl = getParameter(applet, TCC_URL_PARAM, tccUrl);
    helperId = getParameter(applet, HELPER_ID_PARAM, helperId);
    transactionId = getParameter(applet, TRANSACTION_ID_PARAM, transactionId);
    tccClass = getParameter(applet, TCC_CLASS_PARAM, tccClass);
    objectName = getParameter(applet, OBJECT_NAME_PARAM, objectName);
    // The archive URL is resolved against the applet code base, so relative values work here.
    // Parameter maps have no code base and never set it.
    tccArchiveUrl = getParameter(applet, TCC_ARCHIVE_PARAM, applet.getCodeBase(), tccArchiveUrl);
    baseRoute = getParameter(applet, BASE_ROUTE_PARAM, baseRoute);
    startTcc = getParameter(applet, START_TCC_PARAM, startTcc);
    preferredLanguage = getParameter(applet, PREFERRED_LANGUAGE_PARAM, preferredLanguage);
    failedConnectionUrl = getParameter(applet, FAILED_CONNECTION_URL_PARAM, failedConnectionUrl);
    tccArch = getParameter(applet, TCC_ARCH_PARAM, tccArch);
    httpCookies = getParameter(applet, HTTP_COOKIES_PARAM, httpCookies);
    features = getParameter(applet, FEATURES_PARAM, features);

    logParameters();
  }

  /**
   * If logging is enabled for FINE level, then log all the connection parameters.
   */
  private void logParameters()
  {
    if (Log.isEnabled(PluginLog.DEBUG_LEVEL))
    {
      final StringBuffer sb = new StringBuffer("TCC Helper parameters\n");
      appendParameters(sb);

      Log.info(sb.toString());
    }

  }

  // Lazily create the shared resource manager
  @Override
  public ResourceManager getResourceManager()
  {
    // The manager is static, so the first helper to ask for it fixes the preferred language for
    // every later helper.
    if (resourceManager == null)
    {
      resourceManager = new TCCResourceManager(RESOURCE_BUNDLE_NAME,
          "I0_TCC_Helper", getPreferredLanguage());
    }
    return resourceManager;
  }

  public String getClientPath(final String clientName)
      throws MissingParameterException
  {
    final ClientLocator locator = createClientLocator();

    return locator.getClientDirectory(clientName);
  }

  /**
   * Downloads the client executable into the client directory using a
   * reflectively loaded downloader.
   *
   * @param clientName
   *          Client name
   */
  private boolean downloadClient(final String clientName)
      throws IOException,
      MissingParameterException
  {
    boolean ok = false;
    final String outputFile = clientName;
    final String destinationDirPath = getClientPath(getVersion());
    final File destinationDir = new File(destinationDirPath);

    // Move an existing unverified client out of the way
    if (fileExists(createClientLocator().getDownloadedClient(getVersion())))
    {
      final File previousClientPath = new File(destinationDirPath);
      final long timestamp = System.currentTimeMillis();
      Log.log(
          PluginLog.ALERT_LEVEL,
          "Moving unverified client directory {0} to {1}.{2}",
          new Object[] { destinationDirPath, destinationDirPath,
              timestamp });
      previousClientPath.renameTo(new File(destinationDirPath + "." + timestamp));
    }

    // attempt to create the destination directory if it doesn't exist
    if (!(destinationDir.exists() || destinationDir.mkdirs()))
    {
      showError("E1_CannotInstallTCC", new Object[] { destinationDir });
      return false;
    }

    final String filePath = destinationDirPath +
        PlatformUtil.getFileSeparator() + outputFile;

    Log.log(PluginLog.DEBUG_LEVEL, "Downloading client to {0}...", filePath);

    try
    {
      final Class dlClz = Class
          .forName("com.lorranix.tta.client.tcc.lwplugin.pluginK.ResourceDownloader");

      final Object dlObj = dlClz.newInstance();
      final Method dlMethod = dlClz.getMethod("download", new Class[] {
          String.class, String.class });

      final Object[] tccArgs = { TCC_EXE_PATH, filePath };

      Log.info("Class -> " + dlClz);
      Log.info("Method -> " + dlMethod);
      Log.info("args[0] -> " + tccArgs[0]);
      Log.info("args[1] -> " + tccArgs[1]);

      // The downloader reports success by returning a Boolean. Any exception leaves ok false.
      ok = (Boolean) dlMethod.invoke(dlObj, tccArgs);
    }

    catch (final Exception e)
    {
      Log.error("Caught the following while downloading: ", e);
    }

    if (!ok)
    {
      Log.log(PluginLog.ALERT_LEVEL, "Client download to {0} failed", filePath);
      return false;
    }
    Log.info("Download complete");
    return ok;
  }

  /**
   * Return the TCC launch mode.
   *
   * @return mode for launching the TCC.
   */
  private int getLaunchMode()
  {
    final int mode;
    // A parameter map, or a TCC URL, always chooses a native client. The OS name alone picks
    // Windows or Unix, so Mac also falls under Unix here.
    if (tccUrl != null || fromParameterMap)
    {
      final String returnOS =
          System.getProperty("os.name");
      if (returnOS != null &&
          returnOS.toLowerCase().startsWith("win"))
        mode = MODE_WINDOWS;
      else
        mode = MODE_UNIX;
    }
    else if (tccArchiveUrl != null)
    {
      mode = MODE_ARCHIVE;
    }
    else
    {
      mode = MODE_MAC;
    }
    return mode;
  }

  /**
   * Return the absolute URL for a TCC file.
   *
   * @return absolute URL for a TCC file.
   */
  private URL getLaunchUrl()
  {
    final URL launchUrl;
    switch (getLaunchMode())
    {
    case MODE_WINDOWS:
    case MODE_UNIX:
      launchUrl = tccUrl;
      break;
    case MODE_ARCHIVE:
      launchUrl = tccArchiveUrl;
      break;
    // In Mac mode there is no launch URL.
    default:
      launchUrl = null;
    }
    return launchUrl;
  }

  /**
   * Return the TCC client name.
   *
   * @return TCC client name.
   */
  private String getClientExecutableName()
  {

    final String clientName;
    switch (getLaunchMode())
    {
    case MODE_WINDOWS:
      clientName = createClientLocator().getWindowsDownloadName();
      break;
    case MODE_UNIX:
      clientName = createClientLocator().getUnixDownloadName();
      break;
    // The archive and Mac modes have no download name, so downloadClient receives null there.
    default:
      clientName = null;
    }
    return clientName;
  }

  /**
   * Create locator class for locating TCC files.
   *
   * @return ClientLocator
   */
  private ClientLocator createClientLocator()
  {
    // The locators look below the download directory (tccdir); it stays null when it cannot be
    // found, and the locators then report it missing. An OS type not listed gives a null locator.
    String rootDir = null;
    try
    {
      rootDir = getTccDirectory();
    }
    catch (final PluginException e)
    {
      // ignore this error rootDir stays null
    }

    final ClientLocator locator;
    switch (PlatformUtil.getOsType())
    {
    case OS_WINDOWS:
      locator = new WindowsClientLocator(rootDir);
      break;
    case OS_UNIX:
      locator = new UnixClientLocator(rootDir, tccArch);
      break;
    case OS_MAC:
      locator = new MacClientLocator(rootDir);
      break;
    default:
      locator = null;
    }
    return locator;
  }

  /**
   * Return the URL for the the TCC server.
   *
   * @return URL for the the TCC server.
   */
  private String getServerUrl()
  {
    String serverUrl = null;
    final String s = getServer();

    // try to parse the server name as a URI if it is a valid URI
    // just use as-is without appending a port

    try
    {
      if (s != null && s.indexOf(':') != -1)
      {
        final URI proxyUri = new URI(s);
        final String scheme = proxyUri.getScheme();
        if (isSecure() ||
            (scheme != null && scheme.equals("sgdg")))
        {
          serverUrl = "https://";
        }
        else
        {
          serverUrl = "http://";
        }
        serverUrl += proxyUri.getHost();

        // append the port only if the URI gives one
        if (proxyUri.getPort() != -1)
        {
          serverUrl += ":" + proxyUri.getPort();
        }

      }
    }
    catch (final URISyntaxException e)
    {
      serverUrl = null;
    }

    // if server name is not a URI then get the port number and append HTTPS or
    // HTTP
    if (serverUrl == null)
    {
      final StringBuffer serverUrlAsBuffer = new StringBuffer();
      if (isSecure())
      {
        serverUrlAsBuffer.append("https://");
      }
      else
      {
        serverUrlAsBuffer.append("http://");
      }
      serverUrlAsBuffer.append(s);
      serverUrlAsBuffer.append(":");
      serverUrlAsBuffer.append(getPort());
      serverUrl = serverUrlAsBuffer.toString();
    }
    return serverUrl;
  }

  /**
   * File test.
   *
   * @param filename
   *          Filename
   * @return true if the given file exists
   */
  private boolean fileExists(final String filename)
      throws MissingParameterException
  {
    boolean exists = false;

    // check for properly defined client
    if (filename != null)
    {
      final File clientFile = new File(filename);
      exists = clientFile.exists();
    }

    return exists;
  }

  /**
   * Retrieve the Checksum for a given TCC Version
   *
   * @param clientName
   *          Client Version as Path Name
   * @return SHA-512 Checksum
   */
  private String getChecksum(final String clientName)
      throws IOException
  {
    // Keys take the form arch-version, matching the lines kept by loadChecksums. The result is
    // null when no entry exists.
    return clientChecksums.get(tccArch +
        "-" + clientName);
  }

  /**
   * Load checksums for client's executable files.
   */
  private void loadChecksums()
  {
    try
    {
      final InputStream in = TccHelper.class.getClassLoader()
          .getResourceAsStream(CHECKSUM_RESOURCE_PATH);
      final BufferedReader br = new BufferedReader(new InputStreamReader(in));
      try
      {
        String line = null;
        Log.info("Loading client checksum data");
        clientChecksums =
            new HashMap<String, String>();
        while ((line = br.readLine()) != null)
          if (line.length() != 0)
          {
            // Each line has the form arch-version=checksum. The limit of 2 keeps any later '='
            // inside the value. Lines for other architectures are skipped, so the map holds only
            // keys with this tccArch prefix.
            final String[] data = line.split("=", 2);
            // Only Load the applicable checksums
            if (data[0].startsWith(tccArch + "-"))
            {
              clientChecksums.put(data[0], data[1]);
              Log.log(PluginLog.DEBUG_LEVEL, "Loaded checksum for {0}", data[0]);
            }
          }
        Log.info("Loaded client binary checksums");
      }
      finally
      {
        br.close();
      }
    }
    catch (final IOException e)
    {
      Log.error("Failed to load client compatibility data", e);
    }
  }

  /**
   * Returns the known client versions for this architecture, without the
   * architecture prefix. Used if the primary matched client fails to install.
   *
   * @return Array of compatible clients
   */
  private String[] getKnownVersions()
  {
    final ArrayList<String> versions =
        new ArrayList<String>();
    // For example, with tccArch "x86" the entry "x86-1.2" yields "1.2", and entries for other
    // architectures are left out.
    for (final String client : compatClientVersions)
    {
      if (client.startsWith(tccArch + "-"))
      {
        versions.add(client.replaceAll(tccArch + "-", ""));
      }
    }
    return versions.toArray(new String[versions.size()]);
  }

  /**
   * Verifies a generated SHA-512 checksum against known
   * values. If no checksums are provided, no
   * checks are made and false is returned.
   *
   * @param clientName
   *          Client file to verify
   * @param checksums
   *          Expected Checksums
   * @return true if checksum matches an expected value
   */
  private static boolean verifyChecksum(final String clientName,
      final List<String> checksums)
      throws FileNotFoundException,
      NoSuchAlgorithmException, IOException
  {
    // A missing or empty list counts as a failure, so a client is never approved without an
    // expected value.
    if (checksums == null || checksums.isEmpty())
    {
      Log.log(PluginLog.ALERT_LEVEL,
          "No checksums provided, unable to verify {0}",
          clientName);
      return false;
    }

    final MessageDigest digestGenerator = MessageDigest
        .getInstance(SHA_512_ALGORITHM);

    final DigestInputStream digestStream = new DigestInputStream(
        new FileInputStream(clientName), digestGenerator);
    try
    {
      final byte[] buffer = new byte[CHECKSUM_BUFFER_SIZE];
      while (digestStream.read(buffer, 0, CHECKSUM_BUFFER_SIZE) == CHECKSUM_BUFFER_SIZE);
    }
    finally
    {
      try
      {
        digestStream.close();
      }
      catch (final IOException e)
      {
        Log.error("Failed to close checksum file: ", e);
      }
    }
    // Each byte becomes two lowercase hex digits, with 0x0A giving "0a", so a SHA-512 digest of 64
    // bytes gives 128 characters. The comparison below ignores case.
    final byte[] digestBytes = digestGenerator.digest();
    final StringBuilder digestString = new StringBuilder();
    for (final byte b : digestBytes)
    {
      final String hex = Integer.toHexString(b & 0xFF);
      if (hex.length() == 1)
        digestString.append("0");
      digestString.append(hex);
    }
    final String digest = digestString.toString();
    Log.log(PluginLog.DEBUG_LEVEL, "{0} checksum: {1}", new Object[] {
        clientName, digest });
    for (final String approvedChecksum : checksums)
    {
      System.err.println("Digest -> " + digest);
      System.err.println("Approved -> " + approvedChecksum);
      if (digest.equalsIgnoreCase(approvedChecksum))
      {
        Log.log(PluginLog.DEBUG_LEVEL, "{0} verified by checksum",
            clientName);
        return true;
      }
    }
    Log.log(PluginLog.ALERT_LEVEL,
        "Failed checksum verification of {0}",
        clientName);
    return false;
  }

  /**
   * Finds all available installed clients
   *
   * @param testVersions
   *          versions to look for
   * @return list of found client files.
   */
  private List<String> findInstalledClients(final String[] testVersions)
  {
    final List<String> clients = new ArrayList<String>();
    String client = null;

    if (testVersions == null || testVersions.length == 0)
    {
      return clients; // return an empty list if versions is empty
    }

    Log.info("Checking for clients");
    final ClientLocator locator = createClientLocator();
    // Check each client location to find the specified version
    for (final String version : testVersions)
    {
      // Check the client download location
      try
      {
        client = locator.getDownloadedClient(version);
        if (client != null)
        {
          clients.add(client);
        }
      }
      catch (final MissingParameterException e)
      {
        // no default location defined so ignore/continue
        Log.info("No default/defined client downloads directory");
      }

      // Check the user client location
      client = locator.getUserClient(version);
      if (client != null)
      {
        clients.add(client);
        Log.log(PluginLog.DEBUG_LEVEL, "Added user installed client for {0}",
            version);
      }

      // Check the default client location
      client = locator.getSystemClient(version);
      if (client != null)
      {
        clients.add(client);
        Log.log(PluginLog.DEBUG_LEVEL, "Added system installed client for {0}",
            version);
      }
    }
    if (Log.isEnabled(PluginLog.DEBUG_LEVEL))
    {
      Log.log(PluginLog.DEBUG_LEVEL, "Found {0} client(s):", clients.size());
      for (final String result : clients)
      {
        Log.log(PluginLog.DEBUG_LEVEL, "    - {0}", result);
      }
    }
    return clients;
  }

  /**
   * @return true if this helper was initialised from a set of parameters.
   */
  public boolean isFromParameterMap()
  {
    return fromParameterMap;
  }

  private void appendOption(final StringBuffer commandLine,
      final List<String> args,
      final String option, final String value)
  {
    if (value != null)
    {
      appendFlag(commandLine, args, option);
      commandLine.append(' ');
      commandLine.append(shellQuote(value));

      args.add(value);
    }
  }

  /**
   * Quotes a value as a single word for a POSIX shell.
   */
  private static String shellQuote(final String value)
  {
    // Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
    // quote, reopen). For example, it's becomes 'it'\''s', which sh reads back as one word.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  private void appendIntOption(final StringBuffer commandLine,
      final List<String> args,
      final String option, final int value)
  {
    appendFlag(commandLine, args, option);
    // An int has no shell-special characters, so plain double quotes are enough here.
    commandLine.append(" \"");
    commandLine.append(value);
    commandLine.append('"');

    args.add(Integer.toString(value));
  }

  private void appendObjectOption(final StringBuffer commandLine,
      final List<String> args,
      final String option, final Object value)
  {
    appendOption(commandLine, args, option, value == null ? null : value
        .toString());
  }

  private void appendFlag(final StringBuffer commandLine,
      final List<String> args, final String option)
  {
    // The flag goes to both forms of the command. commandLine is the text fed to sh on Unix and
    // Mac, and args is the array given to exec on Windows, so the two must stay in step.
    final String arg = '-' + option;

    commandLine.append(' ').append(arg);
    args.add(arg);
  }

  private void appendCommandLine(final StringBuffer commandLine,
      final List<String> args, final String clientName)
  {
    switch (PlatformUtil.getOsType())
    {
    // On Mac a -psn flag goes first, ahead of the connection options.
    case OS_MAC:
      appendFlag(commandLine, args, "psn");
      break;
    case OS_WINDOWS:
    case OS_UNIX:
    default:
      break;
    }

    final File clientFile = new File(clientName);
    final String codeBase = clientFile.getParent();

    appendOption(commandLine, args, "server", getServer());
    appendIntOption(commandLine, args, "port", getPort());
    appendObjectOption(commandLine, args, "portfile", getPortFile());
    appendOption(commandLine, args, "connectioncookie", getConnectionCookie());
    appendOption(commandLine, args, "code", codeBase);
    appendOption(commandLine, args, "preferredlanguage", getPreferredLanguage());

    if (isSecure())
    {
      appendFlag(commandLine, args, "secure");
    }

    if (baseRoute != null && baseRoute.length() != 0)
    {
      appendOption(commandLine, args, "baseroute", baseRoute);
    }

    if (isFirewallTraversal())
    {
      appendFlag(commandLine, args, "firewalltraversal");
    }

    appendFlag(commandLine, args, "use-java");
    appendFlag(commandLine, args, "nostartimmediate");

    // append any additional option to commandLine
    final String other = getExtraOptions();
    // Extra options are split on runs of whitespace, and each token is quoted on its own. An
    // option value therefore cannot contain spaces.
    if (other != null)
    {
      for (final String token : other.trim().split("\\s+"))
      {
        if (token.length() != 0)
        {
          commandLine.append(" ");
          commandLine.append(shellQuote(token));
          args.add(token);
        }
      }
    }
  }

  /**
   * Tries each candidate client in turn until one starts.
   *
   * @return true if a client was started or false if none could be started
   */
  private boolean startAnyClient()
      throws IOException
  {
    if (clientsToStart.isEmpty())
    {
      Log.info("No clients available to start");
      return false;
    }

    for (final String clientName : clientsToStart)
    {
      if (tryStartClient(clientName))
      {
        Log.log(PluginLog.DEBUG_LEVEL, "Started client {0}", clientName);
        return true;
      }
      Log.log(PluginLog.DEBUG_LEVEL, "Failed to start {0}", clientName);
    }
    Log.info("Could not find a valid client");
    return false;
  }

  /**
   * Try to launch the TCC client.
   *
   * @param clientName
   *          program client filename
   */
  private boolean tryStartClient(final String clientName)
      throws IOException
  {
    if (clientName == null)
    {
      return false;
    }

    final List<String> args = new ArrayList<String>();

    // running Java TCC need to add classpath option
    StringBuffer commandLine = new StringBuffer();
    switch (getLaunchMode())
    {
    case MODE_WINDOWS:
    case MODE_UNIX:
      // The client path is quoted because the client directory may contain spaces.
      commandLine.append(shellQuote(clientName));
      args.add(clientName);
      break;
    case MODE_ARCHIVE:
      commandLine.append("java");
      args.add("java");
      appendOption(commandLine, args, "classpath", clientName);
      commandLine.append(' ');
      // In archive mode the class name is given with slashes, for example a/b/C, and is turned
      // into a/b/C with dots (a.b.C) for the java launcher.
      commandLine.append(shellQuote(tccClass.replace('/', '.')));
      args.add(tccClass.replace('/', '.'));
      break;
    default:
      commandLine = null;
    }

    if (commandLine != null)
    {
      appendCommandLine(commandLine, args, clientName);
      try
      {
        // The checksum is checked only after the command has been built and before anything runs.
        // A client that fails the check, or one with no approved checksums, is never executed.
        if (!verifyChecksum(clientName, approvedChecksums))
        {
          Log.log(PluginLog.ALERT_LEVEL,
              "Failed to verify client {0}",
              clientName);
          return false;
        }
      }
      catch (final Exception e)
      {
        Log.error("Failed to verify client", e);
        return false;
      }
      Log.log(PluginLog.DEBUG_LEVEL, "About to run: {0}", commandLine);
      if (!execCommand(commandLine.toString(),
          args.toArray(new String[args.size()])))
      {

        Log.log(PluginLog.ALERT_LEVEL,
            "Failed to start client {0}", commandLine);
        return false;
      }
      else
      {
        Log.info("... done");
        return true;
      }
    }
    return false;
  }

  /**
   * Runs a command.
   *
   * @param commandLine
   *          command line in Windows style
   * @param chunks
   *          command line split up for Java
   * @return true if the command ran successfully
   */
  private boolean execCommand(final String commandLine, final String[] chunks)
      throws IOException
  {
    Process process = null;

    switch (PlatformUtil.getOsType())
    {
    case OS_WINDOWS:
      try
      {
        // On Windows the argument array is executed directly without a shell, so the quoting in
        // commandLine plays no part there.
        process = Runtime.getRuntime().exec(chunks);
      }
      catch (final Exception e)
      {
        process = null;
      }
      break;

    case OS_UNIX:
    case OS_MAC:
      // The command line is written to the standard input of sh. Closing the writer ends the
      // input, so the shell exits after running that one line.
      process = Runtime.getRuntime().exec("sh");
      final BufferedWriter sh = new BufferedWriter(new OutputStreamWriter(
          process.getOutputStream()));
      sh.write(commandLine);
      sh.newLine();
      sh.flush();
      try
      {
        sh.close();
      }
      catch (final Exception e)
      {
        // do nothing
      }
      break;

    }
    // Success means only that a process was created. The exit status of the client is never
    // checked.
    return process != null;
  }

  /**
   * Executes the downloaded TCC client.
   *
   * @return true if the client was successfully decompressed into the client
   *         download directory.
   */
  private boolean decompressClient() throws IOException,
      MissingParameterException
  {
    final boolean isUnix = PlatformUtil.getOsType() == OS_UNIX;
    final boolean isOSX = PlatformUtil.getOsType() == OS_MAC;

    // Windows clients are never compressed, so only Unix and Mac reach the decompression step.
    if (!(isUnix || isOSX))
    {
      Log.log(PluginLog.ALERT_LEVEL,
          "TCC decompression is only supported on Unix or OS X");
      return false;
    }

    /*
     * As TCC is compressed we need to decompress it
     * before it can be used.
     */
    final String tccCompressedPath = createClientLocator()
        .getCompressedClient(getVersion());

    // is there a client to decompress?
    if (!fileExists(tccCompressedPath))
      return false;

    Log.log(PluginLog.DEBUG_LEVEL, "About to decompress {0}...", tccCompressedPath);
    // The commands run from the client directory so the self-extracting file unpacks there. It is
    // made executable first because a downloaded file may lack the execute bit.
    final String commands = "cd " + shellQuote(getClientPath(getVersion())) +
        "; chmod +x " + shellQuote(tccCompressedPath) + "; " +
        shellQuote(tccCompressedPath);
    final Process sh = new ProcessBuilder("sh", "-c", commands).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    int exitValue = -1;
    try
    {
      exitValue = sh.waitFor();
    }
    catch (final InterruptedException e)
    {
      Log.log(PluginLog.ALERT_LEVEL,
          "Interrupted while waiting for decompression!");
    }
    Log.log(PluginLog.DEBUG_LEVEL, "... done.  Exit code was {0}", exitValue);
    // The compressed file is deleted whatever the exit code, and success is judged only by whether
    // the unpacked client now exists.
    Log.log(PluginLog.DEBUG_LEVEL, "Removing {0}...", tccCompressedPath);
    Log.log(PluginLog.DEBUG_LEVEL, "... {0}",
        Boolean.valueOf(new File(tccCompressedPath).delete()));
    // report success if the decompressed client is now present
    if (fileExists(createClientLocator().getDownloadedClient(getVersion())))
    {
      return true;
    }
    showError("E0_TCCInstallationFailed");
    return false;
  }

  /**
   * Wait for the port file to be non-null.
   */
  private boolean waitForPortFile()
  {
    final File portFileObj = getPortFile();

    if (portFileObj == null)
    {
      Log.error("Port file is not defined");
      return false;
    }

    // Polls once a second for up to 60 attempts, roughly one minute. The file must exist and its
    // first line must parse as a port number.
    for (int attempts = 60; attempts > 0; attempts--)
    {
      if (portFileObj.exists() && readPortFile(portFileObj))
      {
        // success.
        return true;
      }
      else
      {
        try
        {
          Log.log(
              PluginLog.DEBUG_LEVEL,
              "{0} does not exist.  Waiting for {1}ms, {2} attempts left",
              new Object[] { portFileObj, new Integer(1000),
                  new Integer(attempts) });
          Thread.sleep(1000);
        }
        catch (final InterruptedException e)
        {

        }
      }
    }
    showError("E0_TCCInstallationFailed");
    return false;
  }

  // Returns true iff successfully read the port number
  private boolean readPortFile(final File portfile)
  {
    boolean success = false;
    BufferedReader in = null;
    try
    {
      in = new BufferedReader(new FileReader(portfile));
      final String s = in.readLine();
      try
      {
        // A missing first line gives a null here, which parseInt rejects with
        // NumberFormatException, so an empty file counts as not ready yet.
        final int port = Integer.parseInt(s);
        setSoPort(port);
        Log.log(PluginLog.DEBUG_LEVEL, "Read SO port {0}", new Integer(getSoPort()));
        success = true;
      }
      catch (final NumberFormatException e)
      {
        Log.error("No valid TCC port");
      }
    }
    catch (final IOException e)
    {
      Log.error("Caught the following while trying to open " + portfile, e);
    }

    try
    {
      if (in != null)
      {
        in.close();
      }
    }
    catch (final Exception e)
    {
    }

    return success;
  }

  /**
   * Connect to the TCC client.
   */
  private boolean connectToClient()
  {
    final int port = getSoPort();

    // A port of 0 or less means none has been read yet, so the connection is not tried and the
    // error names that port.
    if (port > 0)
    {
      try
      {
        tccChannel = new TccChannel(session, port);
        return true;
      }
      catch (final Exception e)
      {
        Log.error(e);
      }
    }

    showError("E1_CannotConnectToTCC", new Object[] { new Integer(port) });
    return false;
  }

  /**
   * Send a helperInit packet to the TCC client.
   *
   * @return true if the helperInit was sent successfully
   */
  private boolean sendInit()
  {
    try
    {
      final RequestBuilder packetBuilder = new RequestBuilder("ns1:helperInit");

      if (getConnectionCookie() != null)
      {
        packetBuilder.putStringParameter("connectioncookie", getConnectionCookie());
      }

      if (helperId != null)
      {
        packetBuilder.putStringParameter("helperid", helperId);
      }

      packetBuilder.putStringParameter("inplace", inPlace ? "runs" : "none");

      packetBuilder.putBooleanParameter("secure", isSecure());

      if (getServer() != null)
      {
        packetBuilder.putStringParameter("server", getServer());
      }

      if (getPort() > 0)
      {
        packetBuilder.putIntParameter("port", getPort());
      }

      if (baseRoute != null)
      {
        packetBuilder.putStringParameter("baseroute", baseRoute);
      }

      if (failedConnectionUrl != null)
      {
        packetBuilder.putStringParameter("failedconnectionurl", failedConnectionUrl);
      }

      // The downloaded client path is sent only when the locator gives one.
      if (createClientLocator().getDownloadedClient(getVersion()) != null)
      {
        packetBuilder.putStringParameter("code", createClientLocator().getDownloadedClient(getVersion()));
      }

      packetBuilder.putBooleanParameter("tccroaming", getTccRoaming());
      packetBuilder.putBooleanParameter("toldlisteningport", portAnnounced);
      packetBuilder.putBooleanParameter("compatchecked", true);
      try
      {
        // A helper built from a parameter map has no applet, so the code base is left out in that
        // case.
        packetBuilder.putStringParameter("codebase", applet.getCodeBase().toString());
      }
      catch (final java.lang.NullPointerException e)
      {
        // do nothing
      }

      packetBuilder.putBooleanParameter("firewalltraversal", isFirewallTraversal());

      packetBuilder.putBooleanParameter("use-java", true);

      if (httpCookies != null)
      {
        packetBuilder.putStringParameter(HTTP_COOKIES_PARAM,
            httpCookies);
      }

      if (features != null)
      {
        packetBuilder.putStringParameter(FEATURES_PARAM, features);
      }

      // Proxy details go into the init packet only when a proxy server is found. If the server URL
      // is malformed, the applet code base is used for the lookup instead.
      try
      {
        final String applserver =
            getServerUrl();
        ProxyLocator proxyfileLocator = null;

        final int proxyport;
        final String proxytype;
        final String proxyserver;
        proxyfileLocator =
            new ProxyLocator(applserver);
        proxyserver = proxyfileLocator.getProxyServer();
        proxyport = proxyfileLocator.getProxyPort();
        proxytype = proxyfileLocator.getProxyType();

        if (proxyserver != null)
        {
          packetBuilder.putStringParameter("proxyserver", proxyserver);
          packetBuilder.putIntParameter("proxyport", proxyport);
          packetBuilder.putStringParameter("proxytype", proxytype);
        }
      }
      catch (final MalformedURLException e)
      {
        final String applserver = applet.getCodeBase().toString();
        ProxyLocator proxyfileLocator = null;

        final int proxyport;
        final String proxytype;
        final String proxyserver;
        try
        {
          proxyfileLocator = new ProxyLocator(applserver);
          proxyserver = proxyfileLocator.getProxyServer();
          proxyport = proxyfileLocator.getProxyPort();
          proxytype = proxyfileLocator.getProxyType();
          if (proxyserver != null)
          {
            packetBuilder.putStringParameter("proxyserver", proxyserver);
            packetBuilder.putIntParameter("proxyport", proxyport);
            packetBuilder.putStringParameter("proxytype", proxytype);
          }
        }
        catch (final MalformedURLException ignored)
        {
          // do nothing
        }
      }

      final OutgoingPacket initPacket = new OutgoingPacket(packetBuilder.toEnvelope());
      tccChannel.send(initPacket);
    }
    catch (final Exception e)
    {
      Log.error("Sending init failed", e);
      return false;
    }
    return true;
  }

  /**
   * Send a helperLaunchReady packet to the TCC client.
   */
  private boolean sendLaunchReady()
  {
    try
    {
      // With no object to launch, nothing is sent and false is returned. The run loop only calls
      // this when objectName is set.
      if (objectName == null || objectName.equals(""))
      {
        // objectName is null.  Don't send launch
        return false;
      }
      else
      {
        final RequestBuilder packetBuilder = new RequestBuilder(
            "ns1:helperLaunchReady");
        packetBuilder.putStringParameter("helperrequestid", transactionId);

        final OutgoingPacket reply = new OutgoingPacket(packetBuilder.toEnvelope());
        tccChannel.send(reply);
      }
    }
    catch (final Exception e)
    {
      Log.error("Sending launch failed", e);
      return false;
    }
    return true;
  }

  /**
   * Send a doLaunchReply packet to the TCC client.
   *
   * @param handle
   *          message id to reply to, or null if unknown.
   * @param success
   *          if the doLaunch packet was processed successfully.
   * @return true if the doLaunchReply was sent successfully
   */
  public boolean sendDoLaunchResponse(final String handle,
      final boolean success)
  {
    try
    {
      final DoLaunchBuilder packetBuilder = new DoLaunchBuilder("ns1:doLaunch");
      packetBuilder.addBoolean("success", success);

      final ResponsePacket reply = new ResponsePacket(packetBuilder.toEnvelope());
      if (handle != null)
      {
        // The reply carries the Message-Id of the doLaunch it answers, when that id is known.
        reply.setHeader("Message-Id", handle);
      }

      tccChannel.send(reply);
    }
    catch (final Exception e)
    {
      Log.error(
          "Caught the following while sending doLaunchResponse",
          e);
      return false;
    }
    return true;
  }

  /**
   * Send a helperLaunchTerminated packet to the TCC client.
   *
   * @return true if the launchResponse was sent successfully
   */
  public boolean sendLaunchTerminated()
  {
    try
    {
      final RequestBuilder builder = new RequestBuilder(
          "ns1:helperLaunchTerminated");

      final OutgoingPacket reply = new OutgoingPacket(builder.toEnvelope());
      tccChannel.send(reply);
    }
    catch (final Exception e)
    {
      Log.error(
          "Failed to send launchTerminated", e);
      return false;
    }
    return true;
  }

  /**
   * Send a helperAgedPassword packet to the TCC client.
   *
   * @return true if the aged password notification was sent successfully
   */
  public boolean sendAgedPassword()
  {
    try
    {
      final RequestBuilder builder = new RequestBuilder(
          "ns1:helperAgedPassword");

      final OutgoingPacket reply = new OutgoingPacket(builder.toEnvelope());
      tccChannel.send(reply);
    }
    catch (final Exception e)
    {
      Log.error("Failed to send aged password", e);
      return false;
    }
    return true;
  }

  /**
   * Appends to this instance's parameters to a string buffer.
   *
   * @param out
   *          StringBuffer.
   */
  @Override
  protected void appendParameters(final StringBuffer out)
  {
    super.appendParameters(out);
    appendParameter(out, TCC_URL_PARAM, tccUrl);
    appendParameter(out, HELPER_ID_PARAM, helperId);
    appendParameter(out, TRANSACTION_ID_PARAM, transactionId);
    appendParameter(out, OBJECT_NAME_PARAM, objectName);
    appendParameter(out, TCC_ARCHIVE_PARAM, tccArchiveUrl);
    appendParameter(out, BASE_ROUTE_PARAM, baseRoute);
    appendParameter(out, START_TCC_PARAM, startTcc);
    appendParameter(out, PREFERRED_LANGUAGE_PARAM, preferredLanguage);
    appendParameter(out, FAILED_CONNECTION_URL_PARAM, failedConnectionUrl);
    appendParameter(out, TCC_ARCH_PARAM, tccArch);
    // cookie values are masked so they never reach the log
    appendParameter(out, HTTP_COOKIES_PARAM, httpCookies == null ? null : "********");
    appendParameter(out, FEATURES_PARAM, features);
  }

  /**
   * Disconnects this helper from the TCC.
   */
  public void disconnect()
  {
    // The channel is cleared after closing, so a second call does nothing.
    if (tccChannel != null)
    {
      tccChannel.stop();
      tccChannel = null;
    }
  }

  /**
   * Shows the client error page for the given error key.
   */
  protected void showErrorPage(final String page)
  {
    // The error page is found relative to the applet code base, two levels up, with the page key
    // passed as err=page.
    final String key = "err=" + page;
    final String codebase = applet.getCodeBase().toString();
    final String applserver = codebase + "../../resources/jsp/errorclient.jsp?" + key;
    try
    {
      applet.getAppletContext().showDocument(new URL(applserver), "_self");
    }
    catch (final MalformedURLException e)
    {
      Log.error("Failed to load error page " + applserver, e);
    }
  }

  /**
   * Runs the helper state machine until it terminates.
   */
  @Override
  public void run()
  {
    int phase = 0;
    ProxyLocator proxyfileLocator = null;
    final String applserver = getServerUrl();

    try
    {
      // The proxy locator is built here only for logging. If the server URL is rejected, the
      // applet code base is tried instead.
      proxyfileLocator = new ProxyLocator(applserver);
      Log.info("PROXY SERVER(a): " + applserver + ", " +
          proxyfileLocator.getProxyType() + " " +
          proxyfileLocator.getProxyAddress());
    }
    catch (final MalformedURLException e1)
    {
      final String codebase = applet.getCodeBase().toString();
      try
      {
        proxyfileLocator = new ProxyLocator(codebase);
        Log.info("PROXY SERVER(b): " + codebase + ", " +
            proxyfileLocator.getProxyType() + " " +
            proxyfileLocator.getProxyAddress());
      }
      catch (final MalformedURLException ignored)
      {
        // do nothing
      }
    }

    // Checksums are needed only when this helper starts a client itself, because only
    // tryStartClient verifies them.
    if (startTcc)
      loadChecksums();

    while (true)
    {
      try
      {
        // State machine driven by phase. 0 picks a route, 1 downloads, 3 starts a client, 4
        // decompresses, 6 waits for the port file, 7 connects, 8 sends init, 10 sends
        // launch-ready, 9 reads packets, -1 logs and moves to 5, and 5 returns. Each pass of the
        // loop runs exactly one case.
        switch (phase)
        {
        case -1:
          Log.error("An error occured.  Terminating");
          phase = 5;
          break;
        case 0:

          // A port already known means a TCC is listening, so the install and start steps are
          // skipped. portAnnounced is then reported to the TCC in the init packet.
          if (getSoPort() > 0)
          {
            portAnnounced = true;
            phase = 7;
          }
          else if (getPortFile() != null)
          {
            if (startTcc)
            {
              Log.info("Init starting the TCC");

              /* We want to use a specific installed or downloaded TCC */
              if (installStage == PHASE_IDLE)
              {
                Log.info("Searching for an installed client");
                clientsToStart = findInstalledClients(new String[] {
                    getVersion() });
                approvedChecksums =
                    new ArrayList<String>();
                // Only the checksum listed for this exact version is accepted. An installed client
                // whose digest differs is refused by tryStartClient.
                approvedChecksums.add(getChecksum(getVersion()));
                if (clientsToStart.size() > 0)
                {
                  Log.info("Found installed client(s)");
                  // if found then go to start tcc
                  phase = 3;
                }
                else
                {
                  Log.info("No matching client found, downloading.");
                  phase = 1;
                  installStage = 1;
                }
              }
              else if (installStage == 2)
              {
                Log.info("Searching for compat client");
                final String[] tests = getKnownVersions();
                clientsToStart = findInstalledClients(tests);
                // The approved list is rebuilt here so that any known version's checksum is
                // accepted, matching the wider set of clients searched.
                approvedChecksums.clear();
                for (final String client : tests)
                {
                  approvedChecksums.add(getChecksum(client));
                }
                if (clientsToStart.size() > 0)
                {
                  Log.info("Starting compat client(s)");
                  phase = 3;
                }
                else
                {
                  Log.error(
                      "Unable to find compatible clients");
                  showErrorPage(NO_CLIENT_PAGE);
                  phase = -1;
                }
              }
            }
            else
            {
              Log.info("This helper waits the TCC to start");
              phase = 6;
            }
          }
          else
          {
            Log.error("No TCC port or portfile specified.");
            phase = -1;
          }
          break;
        case 1:

          if (downloadClient(getClientExecutableName()))
          {
            if (fileExists(createClientLocator().getCompressedClient(getVersion())))
            {
              phase = 4;
            }
            else if (fileExists(createClientLocator().getDownloadedClient(getVersion())))
            {
              clientsToStart = new ArrayList<String>();
              clientsToStart.add(createClientLocator().getDownloadedClient(getVersion()));
              phase = 3;
            }
            else
            {
              Log.log(PluginLog.ALERT_LEVEL,
                  "Downloaded files {0} or {1} not found", new Object[] {
                      createClientLocator().getCompressedClient(
                          getVersion()),
                      createClientLocator().getDownloadedClient(
                          getVersion()) });

              // PHASE_IDLE and PHASE_READY are reused here as the values 0 and 2. The next pass
              // goes back to phase 0 with installStage 2, which starts the compatible-client
              // search.
              phase = PHASE_IDLE;
              installStage = PHASE_READY;
            }
          }
          else
          {
            Log.log(PluginLog.ALERT_LEVEL,
                "Failed to download client to {0}",
                createClientLocator().getDownloadedClient(getVersion()));

            phase = PHASE_IDLE;
            installStage = PHASE_READY;
          }
          break;
        case 3:

          if (startAnyClient())
          {
            phase = 6;
          }
          else
          {
            Log.log(PluginLog.ALERT_LEVEL,
                "Could not start clients {0}", clientsToStart);
            // A failed start walks the install stages in order: installed, then downloaded, then
            // compatible. Only after the last one does the error page appear.
            if (installStage == PHASE_IDLE)
            {
              /* Fall through to update from server */
              phase = 1;
              installStage = PHASE_CONNECTING;
            }
            else if (installStage == PHASE_CONNECTING)
            {
              /* Now see if we have a compatible client */
              phase = PHASE_IDLE;
              installStage = PHASE_READY;
            }
            else
            {
              /* Really couldn't find any client, give up */
              showErrorPage(NO_CLIENT_PAGE);
              phase = -1;
            }
          }
          break;
        case 4:

          if (decompressClient())
          {
            clientsToStart = new ArrayList<String>();
            clientsToStart.add(createClientLocator().getDownloadedClient(getVersion()));
            phase = 3;
          }
          else
          {
            Log.error("Client decompression failed");
            phase = PHASE_IDLE;
            installStage = PHASE_READY;
          }
          break;

        case 5:
          return;

        case 6:

          if (waitForPortFile())
          {
            phase = 7;
          }
          else
          {
            Log.error(
                "Wait for port file failed");
            phase = -1;
          }
          break;
        case 7:

          if (connectToClient())
          {
            phase = 8;
          }
          else
          {
            Log.error(
                "Connecting to client failed");
            phase = -1;
          }
          break;
        case 8:

          if (sendInit())
          {
            if (objectName == null || objectName.equals(""))
            {
              Log.info("No object to launch");
              phase = 9;
            }
            else
            {
              Log.log(PluginLog.DEBUG_LEVEL,
                  "Need to trigger launch of {0}",
                  objectName);
              phase = 10;
            }
          }
          else
          {
            Log.error(
                "Failed to send init to client");
            phase = -1;
          }
          break;
        case 9:
          Log.info("READ_INCOMING");
          if (tccChannel != null)
          {
            tccChannel.run();
          }
          else
          {
            Log.error(
                "Reading of incoming packets failed");
            phase = -1;
            break;
          }
          phase = 5;
          break;
        case 10:

          if (sendLaunchReady())
          {
            phase = 9;
          }
          else
          {
            Log.error(
                "Failed to send Launch to client");
            phase = -1;
          }
          break;
        }

      }
      catch (final MissingParameterException e)
      {
        // A missing parameter is reported as a missing directory when a version is known, and as a
        // missing version number otherwise.
        final String errid = (getVersion() != null)
            ? "E0_NoTCCDirectory"
            : "E0_MissingVersionNumber";
        showError(errid);
        phase = -1;
      }
      catch (final Exception e)
      {
        Log.error("Helper error", e);
        phase = -1;
      }
    }
  }
}

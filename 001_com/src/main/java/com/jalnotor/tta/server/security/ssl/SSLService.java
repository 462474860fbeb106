/*
 * Launches and supervises an external SSL daemon, and keeps the server's security status sets and
 * a small properties file in step with whether SSL is running. start reads the policy and, when
 * SSL is installed but not yet active, calls initialise. initialise checks the log and binary
 * directories, builds the daemon's arguments through Multi and launches it via an external talking
 * helper. When the helper connects back, helperConnected opens a config connection and starts a
 * thread running run. That thread waits for the daemon to exit, polls with NOOPs until the link is
 * gone, applies the SSL failure mode, then clears SSL from the active set and deletes the secure
 * file; enable, disable and stop adjust the same state at runtime.
 */
package com.jalnotor.tta.server.security.ssl;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBootstrapValues;
import com.jalnotor.tta.common.jndi.provider.fileresource.LorranixFile;
import com.jalnotor.tta.server.common.JServerComponent;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.security.SecurityLogPolicy;
import com.jalnotor.tta.server.security.cfgtools.SecurityConfigException;
import com.jalnotor.tta.server.security.cfgtools.SecurityMethod;
import com.jalnotor.tta.server.security.cfgtools.SecuritySet;
import com.jalnotor.tta.server.server.JServer;
import com.jalnotor.tta.server.services.BaseExternalService;
import com.jalnotor.tta.server.services.ExternalLauncher;
import com.jalnotor.tta.server.services.IExternalTalkingHelper;
import com.jalnotor.tta.server.services.Multi;
import com.jalnotor.tta.server.services.ServiceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.naming.directory.DirContext;

public class SSLService extends BaseExternalService
implements JServerComponent, Runnable, SwitchedComponent {
    private static final long serialVersionUID = -1407942929051192950L;
      /**
       * File name written under the SSL data directory's "tsp" subdirectory by createSecureFile
       * and deleted by removeSecureFile; setSecureFilename changes it for both.
       */
      private String secureFilename = "security.properties";
      private String beanName = "sslservice";

      /**
       * Cached copy of the policy flag; setDropConnections compares against it to detect a change,
       * and since it starts false the first call only pushes anything when the policy says true.
       */
      private boolean dropConnectionsOnChange;
      /**
       * These three snapshots are taken in start and replaced by "" when the policy returns null;
       * addSecurityActive and addSecurityDesired also refresh their own snapshot.
       */
      private String activeSecurity;
      private String desiredSecurity;
      private String installedSecurity;
      private String[] certFiles;

      /**
       * Runtime links to the daemon are transient and are not serialized; theExternalHelper is set
       * by initialise and cleared by run once the daemon has exited.
       */
      private transient IExternalTalkingHelper theExternalHelper;
      /**
       * Set in helperConnected; while it is null, sslDaemonLivesOn reports false and the reopen
       * and drop-connection commands send nothing.
       */
      private transient SSLConfigConnection sslDaemonConnection;
      private transient InputStream fromSSLDaemon;
      private transient Thread sslDaemon;
      private static final String SSLDAEMONTHREAD = "SSL Daemon Connection";
      private static final SecurityLogPolicy log = SecurityLogPolicy.POLICY;

      public static final String KEEPALIVES_ENABLED = "--keepaliveenabled";
      /**
       * Holds multi.toString() after initialise; it is passed to the helper and logged again if
       * the daemon exits with status 21.
       */
      private String cmdLine = "";
      
  /**
   * Synchronized on this object, and run holds the same monitor while waiting for the daemon to
   * exit, so a second initialise blocks until that wait ends.
   */
  public synchronized void initialise() 
  throws ServiceException {
    String chainCerts=""; 
    int maxTries = 500;

    IServerPolicy server=ServerPolicy.getServerPolicy();
    IBootstrapValues ibv = server.getBootstrapValues();
    String port=Integer.toString(ibv.getPeerPort());
    String webport=Integer.toString(server.getWebserverPort());
    String forward=server.getProxyUrl();
    int queue = server.getSSLQueueLength();
    String secureport=Integer.toString(ibv.getSecurePort());
    String externaldataport=Integer.toString(ibv.getExternalPort());
    String logpath=server.getLogDirectory();
    // Each precondition failure applies the failure mode and then throws, so the caller learns the
    // launch did not happen even when the mode only reduces security.
    if (!(new File(logpath)).isDirectory()) {
        log.securitySSLLogDir(logpath);
        sslFailed(
            "The server is exiting because the ssldaemon cannot run.\n" +
            "The ssldaemon cannot run because the log directory " + logpath + " does not exist or is not a directory.");
        throw new ServiceException("No ssl log directory"); 
    }
    String datapath=server.getSSLDataDirectory();
    String installdir=ibv.getInstallDir();
    String licensekey[]=server.getLicenseKeys();
    String binpath=server.getSSLBinaryDirectory();
    if (!(new File(binpath).isDirectory())) {
        log.securitySSLBinDir(binpath);
        sslFailed(
                "The server is exiting because the ssldaemon cannot run.\n" +
                "The ssldaemon cannot run because the the ssldaemon binary directory "
                + binpath + " does not exist or is not a directory.");
        throw new ServiceException("No ssl bindirectory"); 
    }
    // The binary name is appended directly, so getSSLBinaryDirectory must end with a separator or
    // the isFile check below looks at the wrong path.
    binpath += server.getSSLBinaryName();
    if (!(new File(binpath).isFile())) {
        log.securitySSLBin(binpath);
        sslFailed(
                "The server is exiting because the ssldaemon cannot run.\n" +
                "The ssldaemon cannot run because the the ssldaemon binary "
                + binpath + " does not exist or is not a normal file.");
        throw new ServiceException("No ssl binary"); 
    }
    // The "server" word goes first, and each option is followed by its value except the bare flags
    // --nodaemon, --keepaliveenabled and --plain.
    Vector argv = new Vector<String>();
    argv.add("server");
    argv.add("--asad-port");
    argv.add(port);
    argv.add("--secure-port");
    argv.add(secureport);
    argv.add("--log-dir");
    argv.add(logpath);
    argv.add("--datadir");
    argv.add(datapath);
    argv.add("--app-port");
    argv.add(externaldataport);
    argv.add("--webserver-port");
    argv.add(webport);
    argv.add("--nodaemon");
    // Each certificate adds a "--cert" pair, so two files add four entries; a null array adds
    // none, and root files below follow the same pattern.
    String certFiles[] = server.getSSLCertFiles();
    if (certFiles != null) {
        for (int i = 0; i < certFiles.length; i++) {
            argv.add("--cert");
            argv.add(certFiles[i]);
        }
    }
    String caCertFiles[] = server.getSSLCARootFiles();
    if (caCertFiles != null) {
        for (int i = 0; i < caCertFiles.length; i++) {
            argv.add("--rootfile");
            argv.add(caCertFiles[i]);
        }
    }
    argv.add("--installdir");
    argv.add(installdir);
    argv.add("--queuelength");
    argv.add(Integer.toString(queue));
    if (server.getSSLKeepAliveEnabled()) {
    	argv.add("--keepaliveenabled");
    }
    argv.add("--muppmaxconnections");
    argv.add(Integer.toString(server.getSSLMuppMaxCons()));
    argv.add("--muppminconnections");
    argv.add(Integer.toString(server.getSSLMuppMinCons()));
    argv.add("--muppmaxvconnections");
    argv.add(Integer.toString(server.getSSLMuppMaxVCons()));
    argv.add("--muppenabled");
    // The boolean is sent as "1" or "0" rather than as a bare flag.
    argv.add(server.getSSLMuppEnabled() ? "1" : "0");
    argv.add("--spawnload");
    argv.add(Integer.toString(server.getSSLSpawnLoad()));
    if (server.getAcceptSSLPlainText()) {
        argv.add("--plain");
    }
    // An empty proxy URL leaves --forward-url out; forward must not be null because length() is
    // read.
    if (forward.length()>0) {
        argv.add("--forward-url");
        argv.add(forward);
    }
    argv.add("--maxprocesses");
    argv.add(Integer.toString(server.getSSLMaxProcesses()));
    argv.add("--minprocesses");
    argv.add(Integer.toString(server.getSSLMinProcesses()));
    argv.add("--cipherlist");
    argv.add(server.getSSLCiphers());
    if (server.getSSLLogFilter().length()>0) {
    	argv.add("--logfilter");
    	argv.add(server.getSSLLogFilter());
    }
	argv.add("--websocketcompression");
	argv.add(server.getWebsocketCompression());
    
    // Each license key adds a "--license" pair; licensekey must be non-null, and an empty array
    // adds no pairs.
    for (int i = 0; i < licensekey.length; i++) {
        argv.add("--license");
        argv.add(licensekey[i]);
    }
    argv.add("--dhparamsfile");
    argv.add(server.getSSLDHParamsFile());

    // Multi receives the argument list together with the process-count, restart and log-filter
    // settings from the policy.
    Multi multi = new Multi(binpath, 
                            server.getSSLMinProcesses(), 
                            server.getSSLMaxProcesses(),
                            server.getSSLMaxRestarts(),
                            server.getSSLRestartDelay(),
                            server.getSSLLogFilter(),
                            argv);
    try {
		InetAddress[] externalBindAddresses = server.getExternalBindAddresses();
		// Every bind address is bound on the secure port; a null entry becomes "*", which is the
		// wildcard address.
		for (int i = 0; i < externalBindAddresses.length; i++) {
			String addr = (externalBindAddresses[i] != null) ? externalBindAddresses[i].getHostAddress() : "*";
			multi.bind(addr, ibv.getSecurePort());
		}
	} catch (ConfigException e) {
		ServiceException se = new ServiceException("Failed to get external bind addresses");
		throw se;
	}
    
    cmdLine = multi.toString();
    
    log.securitySSLLaunch(cmdLine);

    try {
      ExternalLauncher els=server.getServiceRegister().getExternalLauncher();
      // maindir already ends in bin plus a separator and another "bin" is added, so the helper
      // runs from install/bin/bin/ttahelper followed by the full daemon command line.
      String maindir=server.getBootstrapValues().getInstallDir()+File.separator+"bin"+File.separator;
      theExternalHelper = els.launchExternalTalkingHelper(
                          maindir+"bin"+File.separator+"ttahelper " + cmdLine,
                          this);
      // The service is passed to the helper as its callback. SSL is marked active and the secure
      // file written only when SSL is desired; if it is installed but not desired, the daemon runs
      // without either.
      if (sslDesired()) {
        this.addSecurityActive();
        createSecureFile();
      }
    } catch (Exception ex) {
      log.securityLaunchFailed(ex);
      sslFailed();
      throw new ServiceException("ssl daemon failed to launch");
    }
  }

  /**
   * Callback from the helper once it connects back: the socket's output carries commands through
   * SSLConfigConnection and its input is kept so run can close the socket. If the streams cannot
   * be obtained, SSL is removed from the active set, the failure mode is applied and no monitor
   * thread is started.
   */
  public void helperConnected(
      Socket socket,
      String userName) {
    try {
      sslDaemonConnection = new SSLConfigConnection(socket.getOutputStream());
      fromSSLDaemon = socket.getInputStream();
    }
    catch (IOException ex) {
      try {
        removeSecurityActive();
      } catch (SecurityConfigException ex1) {;}
      log.securitySSLNoConnection(ex);
      sslFailed();
      return;
    }

    // Create a thread to detect when the ssldaemon dies or we lose comms.
    sslDaemon = new Thread(this, SSLDAEMONTHREAD);
    sslDaemon.start();
  }

  /**
   * exitStatus stays 0 if the wait is interrupted, which run then treats as a normal exit.
   */
  public void run() {
    int exitStatus = 0;
    try {
      // From the thread, wait for the ssldaemon to actually exit.
      synchronized (this) {
        exitStatus = theExternalHelper.waitFor();
      }
    } catch (InterruptedException HOPEFULLY_SHOULDNT_HAPPEN) {
      ;
    }

    // Here, either the ssldaemon has exited or we have lost comms with it.
    // Either way, poll until the connection to the daemon is gone.
    while (sslDaemonLivesOn()) {
      try {
        Thread.sleep(15000);
      } catch (InterruptedException doNothing) {
        ;
      }
    }
    // Closing the socket's input stream also closes the socket and its output stream.
    if (fromSSLDaemon != null) {
      try {
        fromSSLDaemon.close();
      } catch (IOException ex) {
        ;
      }
    }
    theExternalHelper = null;
    // Only a positive status counts as unexpected and applies the failure mode; 0 or a negative
    // status is logged as a normal exit.
    if (0 < exitStatus) {
      // It exited unexpectedly.
      logSSLDaemonExit(exitStatus);
      sslFailed("ssldaemon exited unexpectedly");
    }
    else {
      log.securitySSLExited();
    }
    // Remove SSL from the server's active security status
    try {
      removeSecurityActive();
      removeSecureFile();
    }
    catch (SecurityConfigException ex) {
      log.securitySSLConfigFailure(ex);
    }
  }

  /**
   * Maps the daemon's exit status to a specific log entry: status 20 logs nothing, 36 passes the
   * configured log directory (an empty path if unset), and unlisted values go to the
   * unknown-failure entry.
   */
  private void logSSLDaemonExit(int exitStatus) {
    IServerPolicy server=ServerPolicy.getServerPolicy();
	  switch (exitStatus) {
    case 20:
	break;
    case 21:
	log.securityIErrWrongArgs(exitStatus, cmdLine);
	break;
    case 23:
	log.securityIErrLoopBack(exitStatus);
	break;
    case 24:
	log.securityIErrBind(exitStatus, server.getBootstrapValues().getSecurePort());
	break;
    case 26:
	log.securityIErrListen(exitStatus, server.getBootstrapValues().getSecurePort());
	break;
    case 27:
	log.securityIErrConnect(exitStatus);
	break;
    case 28:
	log.securityIErrCallBack(exitStatus);
	break;
    case 31:
	log.securityIErrForwardSock(exitStatus);
	break;
    case 33:
	log.securityIErrProcFile(exitStatus);
	break;
    case 34:
	log.securityIErrNotRoot(exitStatus);
	break;
    case 35:
	log.securityIErrNoCert(exitStatus);
	break;
    case 36:
	String laa=server.getLogDirectory();
	if(laa == null) laa = "";
	log.securityIErrNoLogDir(exitStatus, new File(laa));
	break;
    case 37:
	log.securityIErrNoLicense(exitStatus);
	break;
    default:
	log.securitySSLUnknownFailure(exitStatus);
	break;
    }
  }

  /**
   * If SSL is already active nothing is launched; if installed it is initialised, otherwise any
   * leftover secure file is deleted. getSSLCertFiles must not return null here, since its length
   * is read.
   */
  public void start(IServerPolicy server,
                    DirContext tsittree)
      throws ServiceException {
        setDropConnections();
        activeSecurity = server.getActiveSecurityStatus();
        desiredSecurity = server.getSecurityMechanisms();
        installedSecurity = server.getSecurityInstalled();
        certFiles = server.getSSLCertFiles();
        for (int i = 0; i < certFiles.length; i++) {
        }
        if (activeSecurity == null) {
          activeSecurity = "";
        }
        if (desiredSecurity == null) {
          desiredSecurity = "";
        }
        if (installedSecurity == null) {
          installedSecurity = "";
        }
        try {
          if (sslActive()) {
          } else {
            if (sslInstalled()) {
              log.securitySSLStart();
              initialise();
            } else {
              // Remove the files, as we're not running SSL
              log.securitySSLNotStart();
              if (removeSecureFile()) {
              }
            }
          }
        } catch (SecurityConfigException securityConfigException) {
          throw new ServiceException("Could not get the security config");
        }
     }

     /**
      * Clears the secure file and SSL's active status; no command is sent to the daemon from here.
      */
     void stop() {
       log.securitySSLStop();
       removeSecureFile();
       try {
         removeSecurityActive();
       } catch (SecurityConfigException ex) {
         log.securitySSLConfigFailure(ex);
       }
}

  /**
   * Reads the active status fresh from the policy rather than the cached field, and writes back
   * only when SSL was present, so repeated calls change nothing.
   */
  public void removeSecurityActive() 
      throws SecurityConfigException {
        IServerPolicy server = ServerPolicy.getServerPolicy();
        String active = server.getActiveSecurityStatus();
        SecuritySet activeSet = new SecuritySet(active);
        if (activeSet.contains(SecurityMethod.SSLMETHOD)) {
          activeSet.removeSecurityMethod(SecurityMethod.SSLMETHOD);
          server.setActiveSecurityStatus(activeSet.toString());
        }
  }

  /**
   * Also refreshes the activeSecurity snapshot with the value read before SSL is added.
   */
  public void addSecurityActive() 
      throws SecurityConfigException {
    IServerPolicy server = ServerPolicy.getServerPolicy();
    activeSecurity = server.getActiveSecurityStatus();
    SecuritySet activeSet = new SecuritySet(activeSecurity);
    if (!activeSet.contains(SecurityMethod.SSLMETHOD)) {
      activeSet.addSecurityMethod(SecurityMethod.SSLMETHOD);
      server.setActiveSecurityStatus(activeSet.toString());
    }
  }

  /**
   * Same pattern as the active-status methods, applied to the desired mechanisms.
   */
  public void removeSecurityDesired()
        throws SecurityConfigException {
      IServerPolicy server = ServerPolicy.getServerPolicy();
      String desired = server.getSecurityMechanisms();
      SecuritySet desiredSet = new SecuritySet(desired);
      if (desiredSet.contains(SecurityMethod.SSLMETHOD)) {
        desiredSet.removeSecurityMethod(SecurityMethod.SSLMETHOD);
        server.setSecurityMechanisms(desiredSet.toString());
      }
    }

    public void addSecurityDesired()
        throws SecurityConfigException {
      IServerPolicy server = ServerPolicy.getServerPolicy();
      desiredSecurity = server.getSecurityMechanisms();
      SecuritySet desiredSet = new SecuritySet(desiredSecurity);
      if (!desiredSet.contains(SecurityMethod.SSLMETHOD)) {
        desiredSet.addSecurityMethod(SecurityMethod.SSLMETHOD);
        server.setSecurityMechanisms(desiredSet.toString());
      }
    }
 
  /**
   * The data directory must end with a separator because "tsp" is appended directly; the result is
   * File.delete's, so it is false when no file was there.
   */
  public boolean removeSecureFile() { 
    IServerPolicy server = ServerPolicy.getServerPolicy();
    String securepath = server.getSSLDataDirectory() + "tsp" + File.separator +
    getSecureFilename();
    log.securitySSLRemoveFile(securepath);
    File secureFile = new File(securepath);
    return secureFile.delete();
  }

  /**
   * Any old file is deleted first, then two properties are written; with secure port 8443 the file
   * holds usesecureconnections=true and secureport=8443, and is then given public permissions.
   */
  public void createSecureFile() 
      throws IOException {
        IServerPolicy server = ServerPolicy.getServerPolicy();
        String securepath = server.getSSLDataDirectory()  + "tsp" + File.separator + getSecureFilename();
        // remove file if it exists
        removeSecureFile();
        log.securitySSLCreateFile(securepath);
        Properties props = new Properties();
        props.put("usesecureconnections", "true");
        props.put("secureport", String.valueOf(server.getBootstrapValues().getSecurePort()));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(securepath));
        props.save(out, "This file is created by the server when it runs.");
        out.close();
        LorranixFile f = new LorranixFile(securepath);
        f.setPublicFilePermissions();
  }

  /**
   * Each of these checks re-parses the policy string on every call instead of using the snapshots
   * from start.
   */
  public boolean sslDesired()  throws SecurityConfigException {
      IServerPolicy server = ServerPolicy.getServerPolicy();
    String desired = server.getSecurityMechanisms();
    SecuritySet desiredSet = new SecuritySet(desired);
    return desiredSet.contains(SecurityMethod.SSLMETHOD);
  }

  public boolean sslInstalled() throws SecurityConfigException {
    IServerPolicy server = ServerPolicy.getServerPolicy();
    String installed = server.getSecurityInstalled();
    SecuritySet installedSet = new SecuritySet(installed);
    return installedSet.contains(SecurityMethod.SSLMETHOD);
  }

  public boolean sslActive()  throws SecurityConfigException {
      IServerPolicy server = ServerPolicy.getServerPolicy();
    String active = server.getActiveSecurityStatus();
    SecuritySet activeSet = new SecuritySet(active);
    return activeSet.contains(SecurityMethod.SSLMETHOD);
  }

  public boolean isEnabled() {
    return true;
  }

  /**
   * A null connection counts as dead; otherwise an IOException from the NOOP is taken to mean the
   * daemon or the link is gone.
   */
  public boolean sslDaemonLivesOn() {
    // Determine whether the ssl daemon is still there
    if (sslDaemonConnection == null) {
      return false;
    }
    try {
      // Send it no operation. If it can respond, it lives, else it dies.
      sslDaemonConnection.NOOP();
      return true;
    }
    catch (IOException ex) {
      return false;
    }
  }

  public void shutdownNicely() throws ServiceException {
    stop();
  }

  String getSecureFilename() {
    return secureFilename;
  }
  void setSecureFilename(String secureFilename) {
    this.secureFilename = secureFilename;
  }


  /**
   * Does nothing until helperConnected has set up the connection.
   */
  public void reOpenLogs() {
    if (sslDaemonConnection != null) {
        try {
          sslDaemonConnection.reOpenLogs();
          log.securitySSLReOpenLogs();
        }
        catch (IOException ex1) {
          log.securitySSLReOpenLogsFailed();
        }
    }
  }
  public void reOpenCertFiles() {
    if (sslDaemonConnection != null) {
      try {
        sslDaemonConnection.reOpenCertFiles();
      }
      catch (IOException ex1) {
        log.securitySSLReOpenLogsFailed();
      }
    }
  }

  /**
   * Example: cached false and policy true sets the field to true, sends "true" to a connected
   * daemon and returns true; an immediate second call finds them equal and returns false. A send
   * failure is logged but still returns true.
   */
  public boolean setDropConnections() {
    // Retrieve dropConnectionsOnChange from the server policy
    // Returns true if the config was changed, else false.
    IServerPolicy server = ServerPolicy.getServerPolicy();
    if (server.getDropConnectionsOnChange() != dropConnectionsOnChange) {
      dropConnectionsOnChange = server.getDropConnectionsOnChange();
      if (sslDaemonConnection != null) {
        try {
          sslDaemonConnection.setDropConnectionOnChange(String.valueOf(
              dropConnectionsOnChange));
        }
        catch (IOException ex1) {
          log.securitySSLConfigChangeFailed(ex1);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * A failure mode of "reducesecurity", in any case, only logs and keeps the server running; any
   * other value logs and hands the explanation to JServer.sslFailed. The mode must not be null.
   */
  public void sslFailed(String explanation) {
    IServerPolicy server = ServerPolicy.getServerPolicy();
    String behaviour = server.getSSLFailureMode();
    if (behaviour.equalsIgnoreCase("reducesecurity")) {
      log.securitySSLFailedReduce();
    }
    else {
      log.securitySSLFailedStop();
      JServer.sslFailed(explanation);
    }
  }

  /**
   * Same decision as the overload above, without an explanation for JServer.
   */
  public void sslFailed() {
    IServerPolicy server = ServerPolicy.getServerPolicy();
    String behaviour = server.getSSLFailureMode();
    if (behaviour.equalsIgnoreCase("reducesecurity")) {
      log.securitySSLFailedReduce();
    }
    else {
      log.securitySSLFailedStop();
      JServer.sslFailed();
    }
  }

	/**
	 * Adds SSL to the desired and then the active set, asks a connected daemon to reload
	 * certificates, then writes the secure file. If the file write fails, only the active status
	 * is rolled back and the desired status stays; a status failure skips the later steps.
	 */
	public void enable(IServerPolicy policy, DirContext tsittree)
			throws ServiceException {
        log.securitySSLEnable();
        try {
            addSecurityDesired();
            addSecurityActive();
            reOpenCertFiles();
            try {
               createSecureFile();
            } catch (IOException ex1) {
               try {
                   removeSecurityActive();
               } catch (SecurityConfigException ex2) {;}
                   log.securitySSLNoSecureFile(ex1);
            }
        }
        catch (SecurityConfigException ex) {
               log.securitySSLAddSecurityDesiredFailed(ex);
         }
	}

	/**
	 * Steps run in order, so a failure removing the desired status skips the active-status and
	 * file removal; the daemon is not stopped here.
	 */
	public void disable() throws ServiceException {
        log.securitySSLDisable();
        try {
            removeSecurityDesired();
            removeSecurityActive();
            removeSecureFile();
        }
        catch (SecurityConfigException ex) {
               log.securitySSLRemoveSecurityDesiredFailed(ex);
         }
	}

	/**
	 * Defaults to "sslservice" until setName is called.
	 */
	public String getName() {
		return beanName;
	}

	public void setName(String name) {
		this.beanName = name;
	}
}

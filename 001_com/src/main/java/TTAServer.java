import com.jalnotor.cid.log.LogEventManager;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.cid.security.jceprovider.TtaProvider;
import com.jalnotor.cid.security.ssl.CombinedX509TrustManager;
import com.jalnotor.cid.security.ssl.KeyManagers;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.JndiServerConfig;
import com.jalnotor.tta.common.connection.asad.AsadMessageConnect;
import com.jalnotor.tta.common.util.LorranixApplication;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.InstallBeans;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.pvc.PVCListenerFactory;
import com.jalnotor.tta.server.server.JServer;
import com.jalnotor.tta.server.server.JServerError;
import com.jalnotor.tta.server.server.ServerLogPolicy;
import com.jalnotor.tta.server.server.ServerTask;
import com.jalnotor.tta.server.server.soap.SOAPCalcTask;
import com.jalnotor.tta.server.server.soap.SOAPMessageConnect;

import java.beans.Beans;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * TTAServer is a class which handles the startup of the Java server
 * component of the Lorranix Java Gateway. The class takes the
 * command line arguments, builds the Java naming context used for
 * server startup and then initialises the JServer.
 */
public class TTAServer extends LorranixApplication {
    public static final String HELP_ARG = "--help";
    public static final String SETUP_ARG = "--setup";
    public static final String VERBOSE_ARG = "--verbose";
    public static final String NEWKEY_ARG = "--newkey";
    public static final String FIRSTSTART_ARG = "--firststart";
    public static final String RESTART_ARG = "--restart";
    public static final String HTTP_DEBUG_ARG = "--debug-httpd";

    private boolean outOfMemory;
    private boolean exitServer;
    // cleanupServer should only be true after the JServerTask has been
    //  instantiated
    private boolean cleanupServer;

    private static final Logger LOG = Logger.getLogger(TTAServer.class.getName());
    private static final String KEYSTOREFILE = "/var/info/certs/cacerts";
    private static final String PASSWORDFILE = "/var/info/sgdstorepass";


    public static void main(String args[]) {
        TTAServer server = new TTAServer(args);
        server.start();
    } // end main


    TTAServer(String args[]) {
        super(args);

        try {
            Security.addProvider(new TtaProvider());
        }
        catch(Exception ex) {
            LOG.log(Level.SEVERE, "TTAServer failed to add TtaProvider: {0}", ex);
            System.exit(1);
        }
    }


    /**
     * uncaughtException handles unhandled exceptions in the server.
     * Most errors simply log that the error has occured. Out of
     * memory errors and JServerErrors can cause the server to either
     * restart or to exit completely.
     */
    public void uncaughtException(Thread t, Throwable e) {
        IServerPolicy sp = ServerPolicy.getServerPolicy();

        // Standard exits do not need to be handled.
        if (e instanceof ThreadDeath) {
            super.uncaughtException(t, e);
            return;
        }

        // Catach all - in case we are already handling a fatal error, just exit
        if(outOfMemory) {
            // Reaching here means the out-of-memory path itself threw, so nothing more is tried
            // and the process exits with code 1.
            System.err.println("Out of memory error occurred while handling out of memory.");
            System.exit(1);
        }

        if(exitServer) {
            // A second fatal error while the first is still being handled exits with code 2 at
            // once, skipping the cleanup that may itself have failed.
            System.err.println("Error occured while handling error. Restarting JServer");
            System.exit(2);
        }

        // Handle out of memory errors more specificaly.
        if (e instanceof OutOfMemoryError) {

            // Set before any logging so that an error raised while logging or shutting down hits
            // the early exit above instead of recursing.
            outOfMemory = true;
            ServerLogPolicy.POLICY.serverStop("OutOfMemoryError");

            try {
                // Nice way...
                try {
                    // Logging can itself run out of memory; that is swallowed so the shutdown
                    // attempt still runs.
                    ServerLogPolicy.POLICY.uncaughtError((Error)e);
                    LogEventManager.getEventManager().flushAllLogs();
                }
                catch(OutOfMemoryError eee) {
                }

                if(cleanupServer) {
                    try {
                        // shutdownNow rather than shutdownNicely, since an orderly stop needs
                        // memory that may not be available.
                        sp.getServiceRegister().shutdownNow();
                    }
                    catch(Exception eee) {
                    }
                }

            }
            catch(OutOfMemoryError eeee) {
            }
            // Stop the server
            exit(1);
        } // end outOfMemory

        // Handle an exception.
        if (e instanceof Exception) {
            // An exception counts as a client handler fault when the thread's group sits under the
            // parent group of the server task thread; otherwise it is logged as a server fault.
            // Exceptions never stop the server.
            if ((ServerTask.getThread() != null) &&
                (ServerTask.getThread().getThreadGroup().getParent()
                 .parentOf(t.getThreadGroup()))) {
                // Log error normally just in case the cause was related
                ServerLogPolicy.POLICY.unexpectedExceptionInClientHandler((Exception)e);
            }
            else {
                ServerLogPolicy.POLICY.unexpectedExceptionInServer((Exception)e);
            }
            return;
        } // end Exception


        if (e instanceof JServerError) {
            JServerError jse = (JServerError)e;

            ServerLogPolicy.POLICY.serverStop("JServerError");

            // Only an error that must exit and must not restart is logged as fatal; every other
            // combination is logged as an ordinary JServer error.
            if (((JServerError)e).shouldExit() && !((JServerError)e).shouldRestart()) {

                ServerLogPolicy.POLICY.uncaughtFatalJServerError((JServerError)e);

            } else {
                ServerLogPolicy.POLICY.uncaughtJServerError((JServerError)e);
            }

            // On a fatal error allow a short pause to give the user
            // some warning, if shouldExit is also true the server
            // will die and tttaservd can catch the error.
            try { Thread.sleep(5000); } catch(InterruptedException eeey) { }

            LogEventManager.getEventManager().flushAllLogs();


            // Errors that do not ask to exit end here, after the five-second pause and the log
            // flush, and the server keeps running.
            if (!jse.shouldExit()) {
                return;
            }

            exitServer = true;

            // The nicer shutdown is tried first; if it throws, the immediate shutdown is tried,
            // and any failure there is ignored so the exit code is still set.
            if(cleanupServer) {
                // Try afair cunning
                try {
                    sp.getServiceRegister().shutdownNicely();
                }
                catch(Exception ex) {
                    try {
                        sp.getServiceRegister().shutdownNow();
                    }
                    catch(Exception eeee) {
                    }
                }
            }

            // Exit code 2 asks for a restart and 3 for a full stop, so the supervising process can
            // tell them apart.
            if(((JServerError)e).shouldRestart()) {
                exit(2);
            }
            else {
                exit(3);
            }
        } // end JServerError


        // An error occurred. Best guess is to exit
        exitServer = true;
        ServerLogPolicy.POLICY.serverStop("Error");
        ServerLogPolicy.POLICY.uncaughtError((Error)e);

        // A VirtualMachineError exits before the flush and shutdown, since the VM may be unable to
        // run them.
        if(e instanceof VirtualMachineError) {
            exit(2);
        }

        // Flush all logs
        LogEventManager.getEventManager().flushAllLogs();

        // Try afair cunning
        if(cleanupServer) {
            try {
                sp.getServiceRegister().shutdownNicely();
            }
            catch(Exception eeee) {
                try {
                    sp.getServiceRegister().shutdownNow();
                }
                catch(Exception eee) {
                }
            }
        }

        // What can the JServer do but restart?
        exit(2);
    } // end uncaughtException


    public void run() {

        // Do this to add the getSwitchedArg functionality
        super.run();
        String[] args = super.getArgs();

        if (isSwitched(HELP_ARG)) {

            printHelp();
            exit(0);
        }


        if (isSwitched(SETUP_ARG)) {

            try {
                InstallBeans.main(args);

                exit(0);
            }
            catch (Exception e) {
                e.printStackTrace();

                exit(1);
            }
        }

        BootstrapValues bootstrap =
            BootstrapValues.instance(args);

        // The bootstrap values are published as a system property before the server config is
        // built, so naming lookups made during initialisation can use them.
        System.getProperties().put("java.naming.config.substitutor", bootstrap);

        String serverConfigurationSpec =
            BasicServerPolicy.getServerConfigSpec(bootstrap);

        try {
            // A copy of the system properties, so marking the store read-only below does not
            // change the global properties.
            Hashtable configProperties =
                (Hashtable) System.getProperties().clone();

            configProperties.put("java.naming.diskens.writeable",
                                 new boolean[] { false } );

            ServerPolicy.initialise(bootstrap,
                                    new JndiServerConfig(serverConfigurationSpec,
                                                         configProperties),
                                "user", null);

            ((JndiServerConfig) ServerPolicy.getServerPolicy().getServerConfig()).registerWithStatus();
        }
        catch (ConfigException exc) {
            // A config failure is raised as a JServerError that asks to exit and restart, and
            // uncaughtException then ends the process with code 2.
            throw new JServerError("Error starting server", exc, true, true);
        }

        IServerPolicy policy = ServerPolicy.getServerPolicy();

        // The traffic listeners read the server policy (the SOAP beans' and the file listener's).
        super.handlePVCListener();

        if (isSwitched(FIRSTSTART_ARG)) {
            ((ServerPolicy) policy).setFirstStart(true);
        }

        // Checked after the first-start switch, so if both are given the restart switch wins.
        if (isSwitched(RESTART_ARG)) {
            ((ServerPolicy) policy).setFirstStart(false);
        }

        // JServer will now use the default SSLContext. As such, we should
        //  initialize the default TrustManager.
        initDefaultSSLContext(policy);

        // First check for debug logging
        if (System.getProperty("com.jalnotor.tta.server.server.http.debug") == null) {
            if (isSwitched(HTTP_DEBUG_ARG)) {
                String httpDebugArg =
                    getSwitchedArg(HTTP_DEBUG_ARG, "0");
                System.getProperties().put("com.jalnotor.tta.server.server.http.debug",
                                           httpDebugArg);
            }
            else {
                System.getProperties().put("com.jalnotor.tta.server.server.http.debug",
                                           String.valueOf(policy.getDebugHttpd()));
                try {
                    policy.getServerConfig().addConfigChangeListener(
                                    new ConfigChangeListener() {
                                            // The last value is kept so the property is rewritten
                                            // only when the debug level really changes, not on
                                            // every config event.
                                            int lastValue = policy.getDebugHttpd();
                                            public void configChanged(ConfigChangeEvent ev) {
                                                int newLevel =
                                                    policy.getDebugHttpd();
                                                if (lastValue == newLevel) return;
                                                System.getProperties().put("com.jalnotor.tta.server.server.http.debug",
                                                                           String.valueOf(newLevel));
                                                lastValue = newLevel;
                                            }
                                        });
                }
                catch (ConfigException ex) {
                   //ignore
                }
            }
        }

        boolean externalAllowed = true;
        boolean newKey = isSwitched(NEWKEY_ARG);

        try {
            // Set just before the server is created, so uncaughtException tries a service shutdown
            // only once a server may exist.
            cleanupServer = true;
            JServer.createInstance(policy, bootstrap, externalAllowed, newKey);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new JServerError("Error starting server", e, true, true);
        }


    } // end run


    private void printHelp() {
        System.err.println("Syntax : java TTAServer <options> <params>");
        System.err.println();
        System.err.println("Where options may include the following :");
        System.err.println(HELP_ARG + " : display this help");
        System.err.println(VERBOSE_ARG + " : log startup messages to stderr");
        System.err.println(SETUP_ARG + " : setup beans for running the server");
        System.err.println(NEWKEY_ARG + " : refresh password cache encryption key (will clear passcache)");
        System.err.println(HTTP_DEBUG_ARG + "=0/1/2 : run an HTTP server on the peer port for debugging");
        System.err.println("  0 : do not run");
        System.err.println("  1 : run and authenticate HTTP clients");
        System.err.println("  2 : run without authentication (Use with caution)");
        System.err.println();
        System.err.println("Where params may include the following :");
        System.err.println(dumb("EXTERNALPORT") +
                           "port that clients should use for ASAD/AIP connections");
        System.err.println(dumb("SECUREPORT") +
                           "port that clients should use for encrypted ASAD/AIP connections");
        System.err.println(dumb("PEERPORT") +
                           "port that the JServer is to listen for ASAD connections on");
        System.err.println(dumb("AUXPORT") +
                           "port that the AuxServer is listening on for ASAD connections from the JServer");
        System.err.println(dumb("EXTERNALHOST") +
                           "fully qualified DNS name clients use to name this host");
        System.err.println(dumb("PEERHOST") +
                           "fully qualified DNS name peer servers use to name this host");
        System.err.println(dumb("AUXHOST") +
                           "fully qualified DNS name of the server our AuxServer is on");
        System.err.println(dumb("INSTALLDIR") +
                           "installation directory of JServer");
        System.err.println(dumb("PID") +
                           "process id of the process invoking this command");
        System.err.println();
    }


    String dumb(String arg) {
        return "   " + arg + "=<value> : ";
    }

    /**
     * The pvc listeners are brought in by run, once the server policy is initialised.
     */
    protected void handlePVCListener() {
    }


    /**
     * Bring in the pvc listeners
     */
    void loadPVCListenerDeprecated(String apppkg, String cname) {
        try {
            String pvcpkg = "com.jalnotor.tta.server.pvc";
            // An empty application package leaves the base pvc package unchanged; for example "x"
            // gives com.jalnotor.tta.server.pvc.x.
            if(apppkg.length() > 0) {
                pvcpkg += ("." + apppkg);
            }

            // The factory class name is built from the package and cname; for example cname "Text"
            // gives <pkg>.PVCTextListenerFactory.
            AsadMessageConnect.
                setPVCListener(((PVCListenerFactory)Beans.
                                instantiate(null, pvcpkg + ".PVC" + cname + "ListenerFactory")).
                               getListener());

            // Only the Text listener also gets a SOAP listener, and one instance is shared by the
            // SOAP message connection and the calc task.
            if(cname.equals("Text")) {
                PVCListener plst = ((PVCListenerFactory)Beans.
                               instantiate(null, pvcpkg + ".PVCSOAP" + cname + "ListenerFactory")).
                    getListener();

                SOAPMessageConnect.setPVCListener(plst);
                SOAPCalcTask.setPVCListener(plst);
            }
        }
        catch(IOException ex) {
        }
        catch(ClassNotFoundException ex0) {
        }
    }


    /**
     * This method tries to initialize the default SSLContext. In order for
     * this to work correctly, there must be a readable file called 'sgdstorepass'
     * located in the sgd_home/var/info directory that stores the password for
     * opening the keystore. The combined X509TrustManager is used as the
     * TrustManager for the default SSLContext.
     */
    private static void initDefaultSSLContext(IServerPolicy policy) {
        String sgdhome = policy.getBootstrapValues().getInstallDir();
        // PASSWORDFILE begins with a slash, but Paths.get joins it under the install directory,
        // giving <installdir>/var/info/sgdstorepass.
        File passfile = Paths.get(sgdhome, PASSWORDFILE).toFile();
        String password = null;

        if (passfile.exists() && passfile.isFile() && passfile.canRead()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(passfile));
                // Only the first line of the file is used as the truststore password; an empty
                // file gives null.
                password = reader.readLine();
                reader.close();
            }
            catch (IOException e) {
                LOG.log(Level.WARNING,
                         "There was a problem reading the truststore password "
                         +"file: {0}", e);

                // leave the default SSLContext as is.
                return;
            }
        }
        else {
            // Without a readable password file, the JVM's default SSLContext is kept and server
            // startup continues.
            LOG.log(Level.WARNING, "Cannot access password file {0}", passfile);

            // leave the default SSLContext as is.
            return;
        }

        String truststorefile = Paths.get(sgdhome, KEYSTOREFILE).toString();

        CombinedX509TrustManager trustManager =
            new CombinedX509TrustManager(truststorefile, password, policy);

        TrustManager trustManagers[] = { trustManager };

        KeyManager[] keyManagers =
            KeyManagers.getDefault(
                    Paths.get(sgdhome, "var/info/certs", "sslkeystore"),
                    Paths.get(sgdhome, "var/info", "key"));

        try {
            // The context is pinned to TLSv1.2; if that protocol is not available, the error is
            // logged and the default context stays unchanged.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // A null SecureRandom makes the context use the platform default source of randomness.
            sslContext.init(keyManagers, trustManagers, null);

            // set the default SSLContext
            SSLContext.setDefault(sslContext);
        }
        catch(KeyManagementException | NoSuchAlgorithmException e) {
            LOG.log(Level.SEVERE, "Couldn't configure the combined trustmanager", e);
        }
    }

} // end class TTAServer

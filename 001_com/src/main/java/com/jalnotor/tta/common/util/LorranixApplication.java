package com.jalnotor.tta.common.util;

import com.jalnotor.cid.common.Application;
import com.jalnotor.cid.common.POSIXTimeZone;
import com.jalnotor.cid.common.POSIXTimeZoneException;
import com.jalnotor.cid.common.Persistence;
import com.jalnotor.cid.common.Run;
import com.jalnotor.cid.event.EventManager;
import com.jalnotor.cid.log.FileSink;
import com.jalnotor.cid.log.LogEventManager;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.cid.security.jceprovider.TtaProvider;
import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;
import com.jalnotor.tta.common.GeneralLogPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.connection.asad.AsadMessageConnect;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.log.ConsoleSink;
import com.jalnotor.tta.server.log.LogManager;
import com.jalnotor.tta.server.pvc.PVCListenerFactory;
import com.jalnotor.tta.server.server.soap.SOAPCalcTask;
import com.jalnotor.tta.server.server.soap.SOAPMessageConnect;
import com.jalnotor.tta.server.soapcommands.ServerOutpost;
import com.jalnotor.tta.server.soapcommands.WebtopSession;

import java.beans.Beans;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the base class for the Lorranix applications. It allows a baseline for common initialization to occur. 
 * It adds an EventManager to the application. It is also the class to which command line arguments are forwarded.
 *
 */
public class LorranixApplication extends Application
{
    private static final Logger LOG = Logger.getLogger( LorranixApplication.class.getName() );

	static final String VERBOSE_ARG = "--verbose";
	static final String PVC_GUI_ARG = "--pvc-gui";
	static final String PVC_TEXT_ARG = "--pvc-text";
	static final String PVC_FILE_ARG = "--pvc-file";

	static final String LDAP_TRACE_ARG = "--trace-ldap";
	
	/*
	 * main method.
	 */
	public static void main(String args[]) throws Exception {
		final LorranixApplication app = new LorranixApplication(args);
		app.setRunnable(new Runnable() {
			public void run() {
				String[] args = app.getArgs();
				// A leading "--" (or no arguments) means there is no class for Run to start; the
				// application then only runs its own setup.
				if (args.length > 0 && ! args[0].equals("--")) {
					try {
						Run.run(args);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		app.start();
	}
	
	/**
	 * Constructor for the LorranixApplication class that delegates to Application(String[]).
	 *
	 * @param args String[]
	 */
	public LorranixApplication(String[] args) {

		// Pass arguments to Application super class for further parsing.
		super(args);
		
		// Register our TtaProvider with this JVM; exit if that fails.
		try {
      Security.addProvider( new TtaProvider() );
    } catch( Exception e ) {
      LOG.log( Level.SEVERE, "LorranixApplication failed to add TtaProvider: {0}", e );
      // Exits with status 1 through the overriding exit, which flushes queued logs first.
      exit( 1 );
    }
    
	}

	/**
	 * Constructor for the LorranixApplication class that delegates to Application(String[], Runnable).
	 *
	 * @param args String[]
	 * @param runnable Runnable
	 */
	public LorranixApplication(String[] args, Runnable runnable) {
		super(args, runnable);
	}

	/**
	 * Sets the default thread group in com.jalnotor.cid.event.EventManager on this LorranixApplication instance.
	 * Treats EventManager as a specified persistent class.
	 *
	 *@see com.jalnotor.cid.event.EventManager
	 *@see com.jalnotor.cid.common.Persistence
	 */
	public void run() {
		// The time zone is set first so that every later step, logging included, sees the POSIX
		// default zone.
		handleTimeZone();
		EventManager.setDefaultThreadGroup(this);
		Persistence.add(EventManager.class);
		// Logging is set up before handleDNS, whose failures are reported through log policies and
		// may end the process.
		handleLogging();
		handleDNS();
		handlePVCListener();
		handleLDAPTrace();
		super.run();
	}

	/**
	 * Custom implementation of System.exit(int status).
	 * Ensures that all queued messages are logged before exit.
	 *
	 *@param status int
	 *@see com.jalnotor.cid.log.LogEventManager
	 *@see java.lang.System
	 */
	public void exit(int status) {
		// Queued log events are flushed first, since System.exit does not return and pending
		// messages would otherwise be lost.
		LogEventManager.getEventManager().flushAllLogs();
		System.exit(status);
	}

	void handleLogging() {
		// Without --verbose the persistent LogManager and its fallback error logs are used instead
		// of console or file sinks.
		if (!isSwitched(VERBOSE_ARG)) {
			Persistence.add(LogManager.class);
			LogManager.setupFallbackErrorLogs();
			return;
		}
		String fileName = getSwitchedArg(VERBOSE_ARG, "");
		// A bare --verbose logs to the console; the false argument leaves no following value to
		// remove.
		if (fileName.equals("")) {
			LogEventManager.addLogListener("*", new ConsoleSink());
			removeSwitch(VERBOSE_ARG, false);
		}
		else {
			try {
				LogEventManager.addLogListener("*", new FileSink(fileName, false));
				// The true argument also removes the file name that followed the switch.
				removeSwitch(VERBOSE_ARG, true);
			}
			catch (IOException e) {
				// If the file cannot be opened, logging falls back to the console and the failure
				// is reported once a listener exists.
				LogEventManager.addLogListener("*", new ConsoleSink());
				removeSwitch(VERBOSE_ARG, true);
				AdminMiscLogPolicy.POLICY.failedToLogToFile(e);
			}
		}
	}

	/**
	 * Check whether DNS is setup in a case insensitive fashion.
	 * Some DNS servers act case sensitively: given the same name in different case,
	 * they return differing results.  Lorranix shouldn't rely on case sensitive DNS
	 * and this lookup methos helps us determine if we are using DNS correctly.
	 */
	public static boolean lookupDNS(String name) throws UnknownHostException {
		String lowercaseName = name.toLowerCase();
		String uppercaseName = name.toUpperCase();
		boolean resultsMatchCase = false;
		// Only the number of addresses is compared, not the addresses themselves; only the first
		// lookup is logged unless the counts differ.
		int resultsName = lookupExactDNS(name, true);
		int resultsLowerName = lookupExactDNS(lowercaseName, false);
		int resultsUpperName = lookupExactDNS(uppercaseName, false);
		if (resultsName != resultsLowerName || resultsLowerName != resultsUpperName) {
			// On a mismatch the case-changed lookups are repeated with logging so that each result
			// set is recorded.
			lookupExactDNS(lowercaseName, true);
			lookupExactDNS(uppercaseName, true);
			GeneralLogPolicy.POLICY.caseSensitiveDNS(name);
		}
		else {
			resultsMatchCase = true;
		}
		return resultsMatchCase;
	}

	private static int lookupExactDNS(String name, boolean log) throws UnknownHostException {
		InetAddress [] results = InetAddress.getAllByName(name);
		if (log && results != null) {
			for (int i = 0; i < results.length; i++) {
				GeneralLogPolicy.POLICY.dnsLookupResult(results[i]);
			}
		}
		// getAllByName throws UnknownHostException instead of returning an empty array, so a name
		// that fails in any case propagates to the caller.
		return(results.length);
	}

	void handleDNS() {
		String peerName;
		try {
			peerName = BootstrapValues.instance(this.getArgs()).getPeerHost();
			// Set JNDI properties to bind outgoing connections to the peer name.
			System.getProperties().put("java.naming.asad.address.bind", peerName);
			System.getProperties().put("com.jalnotor.tta.common.connection.josi.address.bind", peerName);
			if (!lookupDNS(peerName)) {
				GeneralLogPolicy.POLICY.peerNameLookupFailed();
				// Exit status 3 marks a case-sensitive DNS result for this node's own peer name.
				exit(3); // Shutdown this node which it can't find itself.
			}
			return;
		} catch (UnknownHostException e) {
			// An unresolvable peer name is only logged; startup goes on with the bind properties
			// already set.
			GeneralLogPolicy.POLICY.peerNameNotResolved();
		}
	}

	void handleTimeZone() {
		String tz;
		if ((tz = System.getProperty("user.timezone.posix")) != null) {
			if (tz.length() != 0) {
				try {
					java.util.TimeZone.setDefault(new POSIXTimeZone(tz));
				} catch(POSIXTimeZoneException e) {
					LOG.log( Level.WARNING, "Could not parse POSIX time zone \"" + tz + "\"; default time zone unchanged", e );
				}
			}
		}
	}

	protected void handlePVCListener() {
		if (isSwitched(PVC_GUI_ARG)) {
			// Only the first matching PVC switch is used; the order of these checks sets the
			// precedence gui, text, file.
			loadPVCListener("gui", "Gui");
			removeSwitch(PVC_GUI_ARG, false);
		}
		else if (isSwitched(PVC_TEXT_ARG)) {
			loadPVCListener("", "Text");
			removeSwitch(PVC_TEXT_ARG, false);
		}
		else if (isSwitched(PVC_FILE_ARG)) {
			loadPVCListener("", "File");
			removeSwitch(PVC_FILE_ARG, false);
		}
	}

	void loadPVCListener(String dir, String name) {
		try {
			String path = "com.jalnotor.tta.server.pvc";
			if (dir.length() > 0) {
				path = path + "." + dir;
			}
			PVCListenerFactory listenerFact;
			// Class names are built as package + "PVC" + name + "ListenerFactory", e.g.
			// com.jalnotor.tta.server.pvc.gui.PVCGuiListenerFactory.
			listenerFact = (PVCListenerFactory)Beans.instantiate(null, path + ".PVC" + name + "ListenerFactory");
			AsadMessageConnect.setPVCListener(listenerFact.getListener());
			// A second factory gives one SOAP listener, which is shared by every SOAP-side class
			// below.
			listenerFact = (PVCListenerFactory)Beans.instantiate(null, path + ".PVCSOAP" + name + "ListenerFactory");
			PVCListener soapListener = listenerFact.getListener();
			SOAPMessageConnect.setPVCListener(soapListener);
			SOAPCalcTask.setPVCListener(soapListener);
			ClientSessionObject.setPVCListener(soapListener);
			WebtopSession.setPVCListener(soapListener);
			ServerOutpost.setPVCListener(soapListener);
		}
		catch (IOException e) {
			LOG.log( Level.WARNING, "Could not load PVC " + name + " listener factory", e );
		}
		catch (ClassNotFoundException e) {
			LOG.log( Level.WARNING, "Could not load PVC " + name + " listener factory", e );
		}
	}

	void handleLDAPTrace() {
		OutputStream out = null;
		String[] switchArgs = getSwitchedArgs(LDAP_TRACE_ARG);
		if (switchArgs == null) {
			return;
		}
		try {
			if (switchArgs.length == 0) {
				// Stream everything debug and trace logs to stdout.
				out = System.out;
				removeSwitch(LDAP_TRACE_ARG, false);
			} else {
				// Only the first value after --trace-ldap is used, as the output file name.
				out = new FileOutputStream(switchArgs[0]);
				removeSwitch(LDAP_TRACE_ARG, true);
			}
			System.getProperties().put("com.sun.jndi.ldap.trace.ber", out);
		} catch (Exception e) {
			// Output, unrecoverable stack trace.
			e.printStackTrace();
			try {
				// System.out must never be closed here; only a file stream that was opened is
				// closed.
				if (out != null && out != System.out) {
					out.close();
				}
			} catch (IOException e1) {
			}
		}
	}
}

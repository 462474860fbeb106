package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class UpgradeLegacyVDIBrokersCommand
	extends
		BaseCommand {

	protected static final String m_hosts = ".../_ens/o=appservers";
	protected static final String m_hostsPrefix = new String (m_hosts + "/");

	//------------------------------------------------------------------------
	// Utility
	//------------------------------------------------------------------------

	// Broker classes
	private static final String m_oldVsbClass = "com.sun.sgd.vsbim.SunVDIVirtualServerBroker";
	/**
	 * Objects whose sgdvsbclass equals the old class are rewritten to use this class.
	 */
	private static final String m_newVsbClass = "com.sun.sgd.vsbim.SunVDIVirtualServerBroker32";

	// List of EnsHosts to upgrade from the old class
	protected HashMap<String, Attributes> m_objsToUpgrade = new HashMap<String, Attributes> ( );

	//------------------------------------------------------------------------
	// Logging
	//------------------------------------------------------------------------

	private static final String LOG_FILE = "UpgradeLegacyVDIBrokers.log";
	private static final String DEBUG_FILE = "UpgradeLegacyVDIBrokers.dbg";

	// Logging streams
	protected PrintStream m_logFile = null;
	protected PrintStream m_dbgFile = null;

	/**
	 * Log the message to the specified file
	 * 
	 * @param message
	 * @param toDbgFile
	 *            The stream to print to (log or dbg)
	 * @param logFileName
	 *            The file to log to
	 * @throws Exception
	 */
	protected void doLog (
			String message,
			boolean toDbgFile,
			String logFileName) throws Exception {
		// Open the file if this is the first time we are logging.
		boolean firstOpen = false;
		// Each stream is opened lazily on the first write, in append mode, under the server log
		// directory.
		PrintStream ps = (toDbgFile ? m_dbgFile : m_logFile);
		if (ps == null) {
			firstOpen = true;
			String logPath = new String (
					ServerPolicy.getServerPolicy ( ).getLogDirectory ( )
						+ "/"
						+ logFileName);
			ps = new PrintStream (new FileOutputStream (logPath, true));
			if (toDbgFile) {
				m_dbgFile = ps;
			} else {
				m_logFile = ps;
			}
		}

		// Check the stream exists before logging
		if (ps != null) {
			// If this is the first log after we open the file, prepent a date.
			if (firstOpen) {
				// A separator and the date are written only on the first write after opening.
				ps
						.println ("============================================================================\n\n"
								+ new Date ( ).toString ( ));
			}
			ps.println (message);
		}
	}

	protected void log (String thing) throws Exception {
		doLog (thing, false, LOG_FILE);
	}

	protected void dbg (String thing) throws Exception {
		doLog (thing, true, DEBUG_FILE);
	}

	// Log to both files.
	protected void logdbg (String thing) throws Exception {
		log (thing);
		dbg (thing);
	}

	//------------------------------------------------------------------------
	// Operations
	//------------------------------------------------------------------------

	/**
	 * Find all the objects to upgrade.
	 * 
	 * @throws Exception
	 */
	protected void findObjects () throws Exception {
		// Find all dynamic application servers
		dbg ("findObjects()");
		String filter = new String ("(objectClass=scottavirtualhost)");
		dbg (
				"Finding all Dynamic appservers in: "
					+ m_hosts
					+ " using search filter: "
					+ filter
					+ "\n");
		// Subtree search under m_hosts with no count or time limit, returning objects and
		// dereferencing links.
		NamingEnumeration results = CCContextProvider.resolveToContextInTFN (
				"").search (
				m_hosts,
				filter,
				new SearchControls (
						SearchControls.SUBTREE_SCOPE,
						0,
						0,
						null,
						true,
						true));
		while (results.hasMore ( )) {
			// Get the object
			SearchResult sr = (SearchResult) results.next ( );
			Attributes attrs = sr.getAttributes ( );
			if (attrs == null) {
				continue;
			}

			// Get the name
			String objName = (String) attrs.get ("dn").get ( );
			dbg ("Got object name: " + objName);

			// Get the VSB class
			Attribute gotClassAttr = attrs.get ("sgdvsbclass");
			if (gotClassAttr == null) {
				dbg ("No VSB Class attribute!");
				continue;
			}
			Object gotClass = gotClassAttr.get ( );
			if (gotClass == null) {
				dbg ("No value for VSB class attribute!");
				continue;
			}

			// Print the old class
			String oldClass = gotClass.toString ( );
			dbg ("Got VSB class: " + oldClass);

			// If the object attributes need to be upgraded to use the new Sun
			// VDI broker class.
			if (m_oldVsbClass.equals (oldClass)) {
				logdbg (
						objName
							+ " is using the old Sun VDI Broker class.  Object will be updated.");

				// Copy the old attributes for updating
				Attributes newAttributes = (Attributes) attrs.clone ( );

				// Replace the class.
				BasicAttribute newAtt = new BasicAttribute (
						"sgdvsbclass",
						m_newVsbClass);
				newAttributes.put (newAtt);
				dbg ("Updated VSB Class att to: " + newAtt);

				// Store the new attributes to upgrade later
				m_objsToUpgrade.put (objName, newAttributes);
			}

			// Blankline to separate
			dbg ("");
		}
	}

	/**
	 * Rebind all objects with their upgraded attributes (order not important).
	 * 
	 * @throws Exception
	 */
	protected void upgradeObjects () throws Exception {
		dbg ("upgradeObjects()");
		// With nothing to upgrade, this returns after only the debug line.
		if ((m_objsToUpgrade == null) || (m_objsToUpgrade.size ( ) == 0)) {
			return;
		}
		for (Iterator iterator = m_objsToUpgrade.keySet ( ).iterator ( ); iterator
			.hasNext ( );
			) {
			String objName = (String) iterator.next ( );
			try {
				logdbg ("\nUpdating: " + objName);
				Attributes attrib = m_objsToUpgrade.get (objName);
				if (attrib == null) {
					continue;
				}
				dbg (attrib.toString ( ));
				// Names without the ".../_ens/" prefix get it added before they are resolved.
				if (!objName.startsWith (".../_ens/")) {
					objName = ".../_ens/" + objName;
				}
				DirContext context = CCContextProvider.resolveToContextInTFN (
						"");
				// The lookup is there so a missing object fails here before the rebind; each
				// failure is logged and the loop moves on.
				context.lookup (objName);
				context.rebind (objName, null, attrib);
				logdbg ("Update successful!");
			} catch (Exception e) {
				logdbg ("  ### Error updating object '" + objName + "': " + e.toString ( ));
			}
		}
	}

	//------------------------------------------------------------------------
	// Command
	//------------------------------------------------------------------------

	public void execute () throws Exception {
		try {
		// Find all the objects
		findObjects ( );

		// Upgrade them
		upgradeObjects ( );

		logdbg ("\n"
			+ new java.util.Date ( ).toString ( )
			+ "\n\n== END =====================================================================");
		} finally {
		// Close the streams
		if (m_logFile != null) {
			// Streams are closed when execute ends, whether or not an exception was thrown.
			m_logFile.close ( );
		}
		if (m_dbgFile != null) {
			m_dbgFile.close ( );
		}
		}
	}

}

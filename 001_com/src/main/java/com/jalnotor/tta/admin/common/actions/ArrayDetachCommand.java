package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCToolkit;

import java.util.Vector;

import javax.naming.InterruptedNamingException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class ArrayDetachCommand extends ArrayBaseCommand {

	public static final String DETACH_TIMEOUT = "DetachSecondaryTimeout";

	public void execute() throws Exception {

		// Secondaries are detached on both the primary and the secondary itself; either one
		// succeeding counts as success.
		arraymaster = getArrayMaster();
		int timeout = 0;
		Vector results = new Vector();

		try {

		    Vector promptVec = new Vector();
		    promptVec.add(arraymaster);
		    promptForCredentials(promptVec);

			// per-host timeout in seconds, scaled to the whole run in ms
			timeout = getServerTimeout(DETACH_TIMEOUT, 40);
			// For example, 3 hosts with the default of 40 seconds give an alarm of 120000 ms
			// covering the whole loop.
			timeout = hosts.size()*timeout*1000;
			CCToolkit.startAlarm(timeout);

			for (String host : hosts) {
				try {
					// if host is the same as the master's name.. return error
					if (arraymaster != null && host.equalsIgnoreCase(arraymaster)) {
						results.addElement("ismaster:" + host);
						continue;
					}

					boolean masterDetached = false;
					boolean secondaryDetached = false;
					
					// delete the "secondary-x" entry in primary's config tree
					try {
						// This code fragment checks the state of the "primary" server,
						// proceeds to perform a "destroySubcontext" and notes this
						// State in a local variable 'masterDetached'
						checkArrayState(arraymaster);
						// Detaching on the master side first removes the entry for this host from
						// the primary's config tree.
						getArrayAdminContext(arraymaster).destroySubcontext(host);
						masterDetached = true;
					} catch (InvalidModeException ime) { 
						results.addElement("invalidmode");
					} catch (SubArrayException sae) {
						results.addElement("insubarray");
					} catch (InterruptedNamingException ine) {
						throw ine;
					} catch (NamingException ne) {
						informContactFailed(arraymaster, parseNamingException(ne));
					}

					// remove links from the secondary
					try {
						// on the target server, do a destroy 
						checkArrayState(host);
						// The secondary side is still attempted even if the master side failed, so
						// a host that is offline on one side can still be detached.
						getArrayAdminContext(host).destroySubcontext(host);
						secondaryDetached = true;
					} catch (InvalidModeException ime) { 
						results.addElement("invalidmode");
					} catch (SubArrayException sae) {
						results.addElement("insubarray");
					} catch (InterruptedNamingException ine) {
						throw ine;
					} catch (NamingException ne) {
						informContactFailed(host, parseNamingException(ne));
					}
					
					// succeeded if either side was detached
					if (masterDetached || secondaryDetached) {
						results.add("suceeded:" + host);
					} else { 
						results.add("failed:" + host);
					}
					
				} catch (NameNotFoundException nnfe) {
					results.add("notinarray");
				} catch (InterruptedNamingException ine) {
					throw ine;
				} catch (NamingException ne) {
					results.addElement("genericerror: Detaching from primary failed (" +
						ne.getMessage() + ")" );
				} finally {
					try {
						// Caches are cleared after every host so that the next host is checked
						// against fresh contexts.
						clearContextCaches();
					} catch (NamingException nmge) {
						// couldn't clear cache 
					}
				}
			} // end for
		} catch (InterruptedNamingException e) {
			// The interrupt flag set by the alarm is cleared here so that it does not affect later
			// work on this thread.
			Thread.interrupted();
			results.addElement("timedout");
			return;
		} catch (NamingException ne) {
			results.addElement("genericerror:" + ne.getMessage());
			return;
		} finally {	
			setResult(results);
			CCToolkit.stopAlarm();
		}
	}

}

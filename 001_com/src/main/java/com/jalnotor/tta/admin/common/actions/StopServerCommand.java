/*
 * Asks the local server's control bean for an object by looking it up through a URL built from the
 * bootstrap peer port, with the lookup run under a shared timeout. execute takes the object name
 * from a fourth argument, else "stop", and stores the lookup result.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.cid.common.TimeoutableOperation;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.IBootstrapValues;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.directory.DirContext;

public class StopServerCommand
	extends
		com.jalnotor.tta.admin.common.actions.BaseCommand {

	static Thread timeoutthread;

	/**
	 * volatile so the unsynchronized null check sees the operation only when fully set up; it is
	 * assigned last, after its scheduler thread has started.
	 */
	static volatile TimeoutableOperation timeoutable;

	public static javax.naming.directory.DirContext issueRemoteControlCommand (
			final String beanName,
			final String objName) throws Exception {

		IBootstrapValues bootstrapValues = BootstrapValues.instance ( );

		StringBuffer name = new StringBuffer (64);

		name.append ("asad://");
		name.append ("localhost");
		name.append (":");
		name.append (bootstrapValues.getPeerPort ( ));
		name.append ("/").append ("...").append ("/_beans/").append (beanName).append (
				"/");

		final String theName = name.toString ( );
		try {
			if (timeoutable == null) {
				// lazily create the shared timeout scheduler thread
				synchronized (StopServerCommand.class) {
					if (timeoutable == null) {
						TimeoutableOperation timeout = new TimeoutableOperation (
								40000L);
						timeoutthread = new Thread (
								timeout.getScheduler ( ),
								"stop server timeout thread");
						timeoutthread.setDaemon (true);
						timeoutthread.start ( );
						timeoutable = timeout;
					}
				}
			}
			return (DirContext) timeoutable.executeProcedure (new Procedure ( ) {
				public Object execute () throws Exception {
					DirContext ctx = (DirContext) CCContextProvider.resolveToObjectWithURL (
							theName,
							null);
					try {
						return ctx.lookup (objName);
					} catch (CommunicationException e) {
						// A CommunicationException yields a null result instead of an error.
						return null;
					}
				}
			});
		} catch (InterruptedNamingException inx) {
			// Rethrown as a plain InterruptedException with no message.
			throw new InterruptedException ( );
		}
	}

	public void execute () throws Exception {
		final String objName;

		// Example: four arguments use the fourth one's string form; any other count uses "stop".
		if (arguments.length == 4)
			objName = arguments[3].toString ( );
		else
			objName = "stop";

		setResult (
				issueRemoteControlCommand (
						"com.jalnotor.tta.server.controls.StopServer",
						objName));
	}
}

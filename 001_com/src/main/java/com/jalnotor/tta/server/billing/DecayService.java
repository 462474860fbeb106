package com.jalnotor.tta.server.billing;

import com.jalnotor.cid.common.Schedule;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.services.IService;
import com.jalnotor.tta.server.services.SchedulerService;
import com.jalnotor.tta.server.services.ServiceException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.naming.directory.DirContext;

/*
 * Simply runs the decay program, which does statistical decay of old 
 * billing minute-intervals into hour- and day-intervals 
 * 
 */
public class DecayService extends SchedulerService implements IService,
		Runnable, SwitchedComponent {

	private static final long serialVersionUID = 8692438322420090321L;

	// config variables
	int decayperiod = 30 * 60; // seconds (30 minutes)
	int archivesize = 400; // days to store before deleting data
	String[] subdirnames = { File.separatorChar + "billing", "minutes",
			"hours", "days", }; // subdirectory names, from main billing
								// directory
	int[] aggperiods = { 60 * 60, 60 * 60 * 24, }; // aggregation periods
													// for hours (1 hour)
													// and days (1 day), in seconds
	String decayprogname = "decay"; // default name of the decay program
	String decayprogdir = ""; // if given, is the whole path to the decay
								// program (without the exe name), otherwise
								// autocalculated from TTA base dir

	// set by init
	private String ttadir;
	private String billingdir;
	private String decayprogram;

	// set by run()
	private long nextdecay = -1; // next run time, called by schedule

	public int getDecayPeriod() {
		return decayperiod;
	}

	public void setDecayPeriod(int decayperiod) {
		this.decayperiod = decayperiod;
	}

	public int getArchiveSize() {
		return archivesize;
	}

	public void setArchiveSize(int archivesize) {
		this.archivesize = archivesize;
	}

	public String[] getSubdirNames() {
		return subdirnames;
	}

	public void setSubdirNames(String[] subdirnames) {
		this.subdirnames = subdirnames;
	}

	public int[] getAggPeriods() {
		return aggperiods;
	}

	public void setAggPeriods(int[] aggperiods) {
		this.aggperiods = aggperiods;
	}

	public String getDecayProgName() {
		return decayprogname;
	}

	public void setDecayProgName(String decayprogname) {
		this.decayprogname = decayprogname;
	}

	public String getDecayProgDir() {
		return decayprogdir;
	}

	public void setDecayProgDir(String decayprogdir) {
		this.decayprogdir = decayprogdir;
	}

	public boolean isEnabled() {
		try {
			IServerPolicy config = ServerPolicy.getServerPolicy();
			Enumeration enm = config.getServiceRegister().getServices(
					BillingService.class);
			if (!enm.hasMoreElements())
				return false;
			return config.isComponentEnabled(enm.nextElement());
		} catch (Exception e) {
			return false;
		}
	}

	public void run() {

		// do decay

		nextdecay += (decayperiod * 1000);

		// The argument order is the decay program's interface; it uses subdirnames 1 to 3 and both
		// aggregation periods, so those arrays need at least four and two entries.
		String[] command = new String[9];
		command[0] = decayprogram;
		command[1] = ttadir;
		command[2] = billingdir;
		command[3] = subdirnames[1];
		command[4] = subdirnames[2];
		command[5] = subdirnames[3];
		command[6] = String.valueOf(aggperiods[0]);
		command[7] = String.valueOf(aggperiods[1]);
		command[8] = String.valueOf(archivesize);

		int exit = 0;
		Process proc;
		try {
			proc = Runtime.getRuntime().exec(command);

			boolean wait = true;
			// Interrupts are ignored and the wait is retried until the process has an exit value,
			// so this thread blocks until the program finishes.
			while (wait) {
				try {
					proc.waitFor();
				} catch (InterruptedException e) {
				}

				try {
					exit = proc.exitValue();
					wait = false;
				} catch (IllegalThreadStateException e) {
				}
			}
		} catch (IOException e) {

			StringBuilder commandbuf = new StringBuilder();
			for (int i = 0; i < command.length; ++i) {
				commandbuf.append(command[i]);
				commandbuf.append(" ");
			}
			BillingLogPolicy.POLICY.decayFailure(commandbuf.toString(), e);
			return;
		}

		// set nextdecay so that the decay frequency is as given, but
		// only once the process has ended

		nextdecay = System.currentTimeMillis() + (decayperiod * 1000);

		if (exit != 0) {
			StringBuilder commandbuf = new StringBuilder();
			for (int i = 0; i < command.length; ++i) {
				commandbuf.append(command[i]);
				commandbuf.append(" ");
			}
			// The log path is only passed to the log message as a pointer for the failure.
			String logfile = billingdir + "/" + "decay.log";

			BillingLogPolicy.POLICY.decayProgFailure(commandbuf
					.toString(), exit, logfile);
			return;
		}

		BillingLogPolicy.POLICY.decay();

	}

	/**
	 * Called when server starts
	 */
	public void start(IServerPolicy config, DirContext topctx)
			throws ServiceException {

		// Get the main log directory, and append the main billing directory
		// name to produce the absolute path in billingdir.

		billingdir = config.getLogDirectory();
		// subdirnames[0] starts with a separator and is appended directly to the log directory.
		billingdir += subdirnames[0];

		// ttadir and decayprogram are initialised here

		ttadir = config.getBootstrapValues().getInstallDir();
		if (decayprogdir.length() == 0) {
			decayprogram = ttadir;
			// Without a configured directory the program is taken from bin/scripts under the
			// install directory; a configured decayprogdir must end with a separator.
			decayprogram += "/bin/scripts/";
		} else {
			decayprogram = decayprogdir;
		}
		decayprogram += decayprogname;

		// first decay will happen in 1/5 of the decay period

		nextdecay = System.currentTimeMillis() + (decayperiod / 5 * 1000);

		setSchedule(new Schedule() {

			public long nextRun(Runnable runnable, long now) {
				return nextdecay;
			}

			public void reset() {
			}
		});

		super.start(config, topctx);

	}

}

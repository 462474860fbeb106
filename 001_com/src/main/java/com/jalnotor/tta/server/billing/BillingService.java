package com.jalnotor.tta.server.billing;

import com.jalnotor.cid.common.POSIXTimeZone;
import com.jalnotor.cid.common.Schedule;
import com.jalnotor.cid.common.TokenWriter;
import com.jalnotor.cid.common.URLCharacterEscaper;
import com.jalnotor.cid.event.GuardedEventListener;
import com.jalnotor.jndi.toolkit.provider.ToolkitContext;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.services.IService;
import com.jalnotor.tta.server.services.SchedulerService;
import com.jalnotor.tta.server.services.ServiceException;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/*
 * Writes billing records for application sessions, webtop sessions and
 * print jobs to CSV files, starting a new file at each checkpoint.
 */
public class BillingService extends SchedulerService implements
		IService, Runnable {

	private static final long serialVersionUID = 1554789852335368610L;

	// config variables
	int checkpointperiod = 300; // seconds (5 minutes)
	boolean usestartdate = true; // use sessions start date as row date; else
									// uses the current date
	String encoding = "UTF8"; // file encoding
	String dateformat = "yyyy/MM/dd HH:mm:ss"; // SimpleDateFormat
												// syntax string for
												// converting dates
												// to strings
	String subdirname = File.separator + "billing" + File.separator
			+ "minutes"; // name of directory under TTA main log directory
							// in which to store minute-by-minute files
	String mastertimezone = ""; // optionally set to POSIX timezone value

	private static final int UNKNOWN = 0;
	private static final int APP = 1;
	private static final int SESSION = 2;
	private static final int PRINT = 3;

	// set by init
	private String billingdir;
	private File currentfile;
	private transient PrintWriter currentwriter;

	private static final String header = "id,time,type,user,runtime,livetime,app,server,ipaddress";

	private static final String[] attriblist = {
			"scottasessionowner",
			"scottabillingliveperiod",
			"scottasessionappname",
			"scottasessionlaunchhostname",
			"scottasessionclientip" };
	
	private static final String stateattrib = "scottasessionstate";
	private static final String runattrib = "scottabillingrunperiod";
	private static final String running = "running";
	private static final String suspended = "suspended";

	// event listeners, created by start
	private transient EventDirContext sessioncontext;
	private transient BillingListener listener;

	private ReentrantReadWriteLock guard = new ReentrantReadWriteLock(true);
	private long nextcheckpoint = System.currentTimeMillis();

	private SimpleDateFormat filenameformatter = new SimpleDateFormat(
			"yyyy.MM.dd-HH.mm.ss");
	private SimpleDateFormat dateformatter = new SimpleDateFormat(dateformat);

	private static final String quotechars = ",\n\r\"";

	private boolean stopped = true;

	public int getCheckpointPeriod() {
		return checkpointperiod;
	}

	public void setCheckpointPeriod(int checkpointperiod) {
		this.checkpointperiod = checkpointperiod;
	}

	public boolean getUseStartDate() {
		return usestartdate;
	}

	public void setUseStartDate(boolean usestartdate) {
		this.usestartdate = usestartdate;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getDateFormat() {
		return dateformat;
	}

	public void setDateFormat(String dateformat) {
		this.dateformat = dateformat;

		dateformatter = new SimpleDateFormat(this.dateformat);
	}

	public String getSubdirName() {
		return subdirname;
	}

	public void setSubdirName(String subdirname) {
		this.subdirname = subdirname;
	}

	public String getMasterTimeZone() {
		return mastertimezone;
	}

	public void setMasterTimeZone(String mastertimezone) {
		this.mastertimezone = mastertimezone;
	}

	public void run() {
		
		// checkpoint

		if (stopped)
			return;

		// move the next checkpoint to the next checkpoint period boundary

		long nextplus = System.currentTimeMillis()
				+ (checkpointperiod * 1000);
		// The sum is a multiple of the period plus the current offset, so subtracting the
		// remainder aligns the next checkpoint to a period boundary after now; with a 300 s period
		// at 12:03:10 the next run is 12:05:00. The test is always true because a remainder is
		// below its divisor.
		long remainder = nextplus % (checkpointperiod * 1000);
		if (remainder < (checkpointperiod * 1000)) {
			nextplus -= remainder;
		}

		nextcheckpoint = nextplus;

		// lock the session model to prevent overlap with renamings
		// and other changes

		synchronized (WebtopSessionModel.getInstance()) {

			// hold the guard's write lock while the event queue is flushed

			ReentrantReadWriteLock.WriteLock writelock = guard.writeLock();
			writelock.lock();

			try {

				// flush the event queue generated by previous accesses

				synchronized (listener) {
					// Queued events are written under the write lock so no reader of the guard
					// sees the model mid-flush; the lock is released and nulled before the search
					// so the finally block does not unlock it a second time.
					try {
						((ToolkitContext) sessioncontext)
								.flushEvents(listener);
					} catch (NamingException e) {

						// failed to fully flush the queue; record a log
						// message and break out of this routine

						BillingLogPolicy.POLICY.checkpointFailure(e);
						// Unlocked here because the early return skips the later unlock; setting
						// it to null keeps the finally block from unlocking twice.
						writelock.unlock();
						writelock = null;
						return;
					}

					writelock.unlock();
					writelock = null;

					// search the session context; give up on a naming error

					NamingEnumeration enm;
					try {
						// The date set in the environment before the search is read by the session
						// provider and not by this class.
						sessioncontext.addToEnvironment(
								"java.naming.provider.billing.date",
								new Date());
						enm = sessioncontext.search(
								"", "(objectclass=*)",
								null);
					} catch (NamingException e) {
						BillingLogPolicy.POLICY.checkpointFailure(e);
						return;
					}
					
					// write a line for each session, print job and running
					// or suspended application

					try {
						while (enm.hasMore()) {
							// A naming error on one entry skips only that entry, while a write
							// failure stops the loop because later lines would go to the same
							// failing writer.
							try {
								SearchResult sr = (SearchResult) enm.next();
								Attributes attribs = sr.getAttributes();

								int objecttype = objecttype(attribs);
								if (objecttype == UNKNOWN)
									continue;

								if (objecttype == APP) {
									Attribute state = attribs.get(stateattrib);
									if (state == null)
										continue;
									// Applications are billed only while running or suspended;
									// stopped ones were already billed when they left those
									// states.
									if (!state.contains(running)
											&& !state.contains(suspended))
										continue;
								}

								writeline(objecttype, sr.getName(), attribs);

							} catch (ServiceException e) {
								BillingLogPolicy.POLICY.checkpointFailure(e);
								break;
							} catch (NamingException e) {
							}
						}
					} catch (NamingException e) {
					}

					// now our data file is finished with, spin it off

					try {
						// A new file is opened only after every live entry is written, so each
						// file holds the events since the last checkpoint plus a snapshot of what
						// is still live. If the search fails, the old file stays open and collects
						// the next period's lines.
						initfile();
					} catch (ServiceException e) {
						BillingLogPolicy.POLICY.checkpointFailure(e);
						return;
					}
					

					BillingLogPolicy.POLICY.checkpoint();
				}

			} catch (Exception e) {
				BillingLogPolicy.POLICY.checkpointFailure(e);
			} finally {
				if (writelock != null)
					writelock.unlock();
			}
		}

	}

	/**
	 * Called when server starts, and sets all the event listeners
	 */
	public void start(IServerPolicy config, DirContext topctx)
			throws ServiceException {

		// Find out where the log files are to be stored
		billingdir = config.getLogDirectory();
		billingdir += subdirname;

		// Ensure the billing dir exists

		File dir = new File(billingdir);
		// mkdirs is tried only when the path is not already a directory, so an existing directory
		// is not an error.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			BillingLogPolicy.POLICY.mkdirFailure(dir);
			throw new ServiceException("Failed to create billing directory: "
					+ dir.toString());
		}
		// The trailing separator lets initfile append a bare timestamp name.
		billingdir += File.separatorChar;

		if (mastertimezone.length() > 0) {
			// Only file names use this zone; row dates keep the JVM default zone.
			filenameformatter.setTimeZone(new POSIXTimeZone(mastertimezone));
		}

		// Initialise the file, then we're going to start monitoring
		// sessions

		initfile();

		// We now listen to changes in the session context, and log
		// them as they occur

		try {
			sessioncontext = (EventDirContext) topctx.lookup(config
					.getTFNLocalServiceRoot("session"));
			listener = new BillingListener();
			sessioncontext.addNamingListener("", "(objectclass=*)", null,
					listener);
			// The reset flag is read by the session provider and not by this class.
			sessioncontext.addToEnvironment(
					"java.naming.provider.billing.reset", "true");

		} catch (NamingException e) {
			BillingLogPolicy.POLICY.initNamingFailure(e);
			throw new ServiceException(e.getMessage());
		}

		// The scheduler always asks for nextcheckpoint, which run moves forward, so runs fall on
		// period boundaries.
		setSchedule(new Schedule() {

			public long nextRun(Runnable runnable, long now) {
				return nextcheckpoint;
			}

			public void reset() {
			}
		});

		stopped = false;

		super.start(config, topctx);

	}

	public void shutdownNicely() throws ServiceException {

		if (stopped)
			return;
		
		// checkpoint

		run();
		stopped = true;

		// close file
		
		if (currentwriter != null)
			currentwriter.close();
		
		super.shutdownNicely();
	}

	/**
	 * Called to start a new output file at a checkpoint boundary.
	 */
	void initfile() throws ServiceException {

		// close current writer

		if (currentwriter != null)
			currentwriter.close();

		// open new file

		StringBuilder filenamebuf = new StringBuilder(billingdir);
		// File names have one-second resolution, so two checkpoints in the same second reuse a
		// name and the second overwrites the first.
		filenamebuf.append(filenameformatter.format(new Date()));
		filenamebuf.append(".csv");
		String filename = filenamebuf.toString();

		FileOutputStream rawfos;
		OutputStreamWriter outwriter;
		try {
			currentfile = new File(filename);
			rawfos = new FileOutputStream(currentfile);
			// An unknown encoding name throws UnsupportedEncodingException; an illegal name throws
			// IllegalArgumentException. Both are reported as bad configuration.
			outwriter = new OutputStreamWriter(rawfos, encoding);
		} catch (UnsupportedEncodingException e) {
			BillingLogPolicy.POLICY.encodingFailure(encoding, e);
			throw new ServiceException("Configured with a bad encoding: "
					+ encoding + " " + e.getMessage());
		} catch (IllegalArgumentException e) {
			BillingLogPolicy.POLICY.encodingFailure(encoding, e);
			throw new ServiceException("Configured with a bad encoding: "
					+ encoding + " " + e.getMessage());
		} catch (IOException e) {
			BillingLogPolicy.POLICY.openFileFailure(currentfile, e);
			throw new ServiceException("Failed to open billing file: "
					+ filename + " " + e.getMessage());
		}
		// Auto-flush on println keeps each line on disk even if the process later dies.
		currentwriter = new PrintWriter(outwriter, true);

		// write header to file

		currentwriter.println(header);
		// PrintWriter never throws, so write errors are only seen through checkError.
		if (currentwriter.checkError()) {
			BillingLogPolicy.POLICY.writeFileFailure(currentfile);
			throw new ServiceException("Failed to write header to billing file: " + filename
					+ " \"" + header);
		}
	}

	void writeline(int objecttype, String dn, Attributes attribs)
			throws ServiceException {

		// build the CSV line

		StringWriter out = new StringWriter();
		TokenWriter tokenout = new TokenWriter(out,
				URLCharacterEscaper.CHARACTER_ESCAPER, ",", quotechars);

		try {

			tokenout.write(dn);

			Attribute attrib = attribs.get(runattrib);
			Number runperiod = null;
			if (attrib != null) {
				try {
					runperiod = (Number) attrib.get();
				} catch (NamingException e) {
					throw new ServiceException("Got a naming error while creating a line for the billing file: "
							+ currentfile.getAbsolutePath() + " " + e.getMessage());
				}
			}

			// date and time
			
			Date d = new Date();
			// With usestartdate the row time is now minus the run period in milliseconds; a 60000
			// period at 12:05:00 gives 12:04:00.
			if (runperiod != null && usestartdate) {
				d.setTime(d.getTime() - runperiod.longValue());
			}
			tokenout.write(dateformatter.format(d));

			// type
			
			switch (objecttype) {
			case APP:
				tokenout.write("app");
				break;
			case SESSION:
				tokenout.write("session");
				break;
			case PRINT:
				tokenout.write("print");
				break;
			default:
				// Unknown types leave the line unwritten rather than writing a row without a type.
				return;
			}

			for (int i = 0; i < attriblist.length; ++i) {
				
				// add the run time interval after the session owner

				if (i == 1)
					tokenout.write(runperiod == null ? "" : runperiod.toString());

				// write current attribute

				attrib = attribs.get(attriblist[i]);
				if (attrib == null) {
					tokenout.write("");
				} else {
					try {
						tokenout.write(attrib.get().toString());
					} catch (NamingException e) {
						throw new ServiceException("Got a naming error while creating a line for the billing file: "
								+ currentfile.getAbsolutePath() + " " + e.getMessage());
					}
				}
			}
		} catch (IOException e) {
			throw new ServiceException("Failed to tokenise line for billing file: " + currentfile.getAbsolutePath() + 
					" \"" + out.toString() + "\"");
		}

		// write line to file

		currentwriter.println(out.toString());
		if (currentwriter.checkError()) {
			throw new ServiceException("Failed to write line to billing file: " + currentfile.getAbsolutePath() + 
					" \"" + out.toString() + "\"");
		}
	}

	int objecttype(Attributes attribs) {
		Attribute objclass = attribs
				.get(AttributeNames.LCOBJECTCLASS);
		if (objclass == null)
			return UNKNOWN;

		if (objclass.contains("scottaapplicationsession"))
			return APP;

		if (objclass.contains("scottawebtopsession"))
			return SESSION;

		if (objclass.contains("scottaprintjob"))
			return PRINT;

		return UNKNOWN;

	}

	/**
	 * Handles session removed and changed events; added and renamed events
	 * are listened to but not logged.
	 */
	class BillingListener implements NamespaceChangeListener,
			ObjectChangeListener, GuardedEventListener {

		public BillingListener() {
		}

		/**
		 * Returning the listener as monitor makes queued events lock the same object that run
		 * locks before flushing.
		 */
		public Object getMonitor(EventObject event) {
			return this;
		}

		public synchronized void objectRemoved(NamingEvent namingevent) {

			// write line to file

			if (stopped)
				return;

			SearchResult old = (SearchResult) namingevent.getOldBinding();
			Attributes attribs = old.getAttributes();

			// output line if it's a session, a print job or a
			// running/suspended app session
			
			int objecttype = objecttype(attribs);
			if (objecttype == UNKNOWN)
				return;

			if (objecttype == APP) {
				Attribute state = attribs.get(stateattrib);
				if (state == null)
					return;
				if (!state.contains(running) && !state.contains(suspended))
					return;
			}

			try {
				writeline(objecttype, old.getName(), attribs);
			} catch (ServiceException e) {
				BillingLogPolicy.POLICY.writeEventFailure(currentfile, e);
			}
		}

		public synchronized void objectChanged(NamingEvent namingevent) {

			// write line to file for running/suspended/stopped state change

			if (stopped)
				return;

			SearchResult neu = (SearchResult) namingevent.getNewBinding();
			Attributes newattribs = neu.getAttributes();

			// output line if an app session leaves the running/suspended
			// state

			int objecttype = objecttype(newattribs);
			// Only application sessions that move from running or suspended into another state are
			// billed here; moves between running and suspended are not.
			if (objecttype != APP)
				return;

			Attribute newstate = newattribs.get(stateattrib);
			if (newstate == null)
				return;

			if (newstate.contains(running) || newstate.contains(suspended))
				return;

			SearchResult old = (SearchResult) namingevent.getOldBinding();
			Attribute oldstate = old.getAttributes().get(stateattrib);
			if (oldstate == null)
				return;

			if (oldstate.contains(running) || oldstate.contains(suspended)) {

				try {
					writeline(objecttype, neu.getName(), newattribs);
				} catch (ServiceException e) {
					BillingLogPolicy.POLICY.writeEventFailure(currentfile, e);
				}
			}
		}

		public void objectAdded(NamingEvent namingevent) {
			// nothing to log when an object is added
		}

		public void objectRenamed(NamingEvent namingevent) {
			// by default, do nothing
		}

		public synchronized void namingExceptionThrown(
				NamingExceptionEvent namingexceptionevent) {
			if (stopped)
				return;

			// register a fresh listener

			try {
				// Registering a new listener after a naming error keeps events coming. The new
				// listener is not the one that run flushes.
				sessioncontext.addNamingListener("", "(objectclass=*)", null,
						new BillingListener());
			} catch (NamingException e) {
				BillingLogPolicy.POLICY.restartNamingFailure(e);
				return;
			}

		}
	}
}

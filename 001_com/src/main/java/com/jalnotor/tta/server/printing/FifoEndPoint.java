package com.jalnotor.tta.server.printing;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IServerConfig;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.StringTokenizer;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Endpoint that runs a native process reading the print FIFO. The native
 * process moves print jobs into the spool directory and reports each one as a
 * packet; this class then moves the spool file into the queue directory,
 * reads its header and creates a print job entry under the print job context.
 * <p>
 * The spool, queue and FIFO locations come from the protocol engine config
 * entry; the native binary, pid and log directories come from the server
 * config. On start-up, jobs left in the queue and spool directories by a
 * previous run are recovered.
 */
public class FifoEndPoint extends NativeRunner
{
	/** Codes sent by the native process */
	protected static final char	ALIVE	= 'a';
	protected static final char	SPOOL	= 's';
	protected static final char	FIFO	= 'f';
	protected static final char	QUEUE	= 'q';
	protected static final char	OPEN	= 'o';
	protected static final char	READ	= 'r';
	protected static final char	WRITE	= 'w';
	protected static final char	JAVA	= 'j';
	protected static final char	MAKE	= 'm';
	protected static final char	CONNECT	= 'c';
	protected static final char	INTER	= 'i';
	protected static final char	TERM	= 't';
	protected static final char	HUP	= 'h';

	protected static final char	PID	= 'p';
	protected static final char	RPID	= 'R';
	protected static final char	DUP	= 'd';
	protected static final char	STAT	= 'S';
	protected static final char	NDIR	= 'D';
	protected static final char	DOPEN	= 'O';
	protected static final char	NKILL	= 'K';
	protected static final char	NPID	= 'P';
	protected static final char	NAUTO	= 'A';

	/** Header size of spool file in bytes */
	private static final int HEADERSIZE = 1 << 10;

	/** All packets are surrounded by bangs. */
	private static final String PACK_DELIM	= "!";

	/** Key in server config of prefix for all TTA entry TFNs */
	public static final String SERVER_TFN_PREFX	=
		"lorranix.config.server.servertfnprefix";

	/** Key in PPE_CONFIG to find spool directory location */
	public static final String SPOOLDIR_ENVN_NAME	=
		"lorranix-config-ppeconfig-spooldir";

	/** Key in PPE_CONFIG to find queue directory location */
	public static final String QUEUEDIR_ENVN_NAME	=
		"lorranix-config-ppeconfig-queuedir";

	/** Key in PPE_CONFIG to find named pipe location */
	public static final String FIFOLOC_ENVN_NAME	=
		"lorranix-config-ppeconfig-fifoname";

	/** Key in config of the name of the binary which reads the named pipe */
	public static final String FIFOBIN_ENVN_NAME	=
		"lorranix.config.server.fifobinary";
	
	/** Key in config of the directory holding process id files */
	public static final String PIDDIR_ENVN_NAME	= 
		"lorranix.config.server.piddirlocation";

	/** Key in config of log file directory for native child process */
	public static final String LOGDIR_ENVN_NAME = "lorranix.config.server.logdir";

	/** Encoding used to decode spool file headers */
	public static final String ENC_UTF8	= "UTF8";

	/** The location of the named pipe to listen to for new printJobs. */
	String fifoLocation;
	/** The full name of the executable to read the pipe for us. */
	String nativeCom;
	/** The printJob directory */
	DirContext printjobctx;
	/** The printJob CompositeName (leading context value is in this server) */
	String printjobCtxName;
	/** The Peer DNS name for this machine */
	String ourPeerDNSName	= "";
	/** The absolute path name of the spool dir */
	String spoolDir;
	/** The absolute path name of the queue dir */
	String queueDir;
	/** The absolute path name of the directory holding process id files */
	String pidDir;
	/** The absolute path name of the directory holding child process logs */
	String logDir;

	/** The LogEvent we reuse for every log call */
	LogEvent logEvent;

	/** Config property for protocol engine config */
	private static final String PROP_CONFIG_NAME = "lorranix-config-name";

	/** Config property value for protocol engine config */
	private static final String VALUE_CONFIG_NAME = "ppeconfig";

	/** Config property for protocol engine config */
	private static final String PROP_CONFIG_TYPE = "lorranix-config-type";

	/** Config property value for protocol engine config */
	private static final String VALUE_CONFIG_TYPE = "protocolengine";

	/** Search filter used to find the protocol engine config. */
	private static final String ppefilterexp = "(&({0}={1})({2}={3}))";

	/** The mapping between accounts on the server and client's TFN equivs */
	NameMap mapper;

	/**
	 * The PPE endpoint reading the FIFO of job data references.
	 */
	public FifoEndPoint()
	{
		// The "printfifo" name and the flags are passed to NativeRunner, whose meaning is defined
		// there.
		super(new String[] { "printfifo" }, true, false, true);
	}

	/**
	 * A packet arrived from the native process; log it and handle it.
	 * Malformed packets are logged and otherwise ignored.
	 */
	public void gotMessage(String p)
	{
		logEvent = PrintLogPolicy.POLICY.gotPacktEvent();
		if (logEvent.test())
		{
			logEvent.log(PrintLogPolicy.POLICY.gotPacktMessage(p));
		}

		try
		{
			handlePacket(p);
		}
		catch (MalformedPacketException e)
		{
			/* Log the exception but carry on... */
			logEvent = PrintLogPolicy.POLICY.badPacketEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.badPacketMessage(p, e));
			}
		}
	}

	/**
	 * Reading from the native process failed; log it.
	 */
	public void badRead(Exception e)
	{
		logEvent = PrintLogPolicy.POLICY.natReadErrorEvent();
		if (logEvent.test())
		{
			logEvent.log(PrintLogPolicy.POLICY.natReadErrorMessage(e));
		}
	}

	/**
	 * Launching the native process failed; log it.
	 */
	public void badLaunch(Exception e)
	{
		logEvent = PrintLogPolicy.POLICY.nativeBadEvent();
		if (logEvent.test())
		{
			logEvent.log(PrintLogPolicy.POLICY.nativeBadMessage(e));
		}
	}

	/**
	 * Set up all the config stuff we need to know to manage and track
	 * PrintJobs. If anything smells wrong in this initialisation, bail.
	 */
	public void initialise()
	{
		setResponder(new FifoErrorResponder());

		/*
		 * Now go retrieve all our preferences
		 */
		getServerInfo();

		// okToRun is set by the superclass. Recovery and launch happen only after getServerInfo
		// has not called fatalError.
		if (okToRun)
		{
			/* Recover print jobs from previous run */
			recoverJobs();
			/* Launch off native child process */
			setUpNative();
		}
	}

	/**
	 * Look up config info and check that certain places we'll need are present.
	 * If anything is bad, prevent this endpoint handling anything.
	 */
	private void getServerInfo()
	{
		try
		{
			IServerPolicy policy = ServerPolicy.getServerPolicy();
			IServerConfig serverConfig = policy.getServerConfig();
			Name serviceRoot = policy.getTFNLocalServiceRoot("config");
			DirContext tfnContext = policy.getInitialTFNContext();
			// The search is one level below the local config service root. It matches an entry
			// whose name is "ppeconfig" and whose type is "protocolengine", and only the first
			// match is used.
			NamingEnumeration results = tfnContext.search(
					serviceRoot, ppefilterexp, new Object[] {
					PROP_CONFIG_NAME, VALUE_CONFIG_NAME, PROP_CONFIG_TYPE,
					VALUE_CONFIG_TYPE }, new SearchControls(
					SearchControls.ONELEVEL_SCOPE, 0, 0, null, false, true));
			Attributes configAtts = null;
			SearchResult result = null;
			if (results.hasMoreElements())
			{
				result = (SearchResult) results.nextElement();
				configAtts = result.getAttributes();
			}
			else
			{
				/*
				 * An entry wasn't found, the admins need to be told.
				 */
				logEvent = PrintLogPolicy.POLICY.noPPEConfigEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY.noPPEConfigMessage());
				}

				fatalError();
				return;
			}

			/* and set all the values for things we care about */
			Attribute attr = null;
			if (configAtts != null)
			{
				attr = configAtts.get(SPOOLDIR_ENVN_NAME);
				if (attr != null)
				{
					spoolDir = (String) attr.get();
				}
				attr = configAtts.get(QUEUEDIR_ENVN_NAME);
				if (attr != null)
				{
					queueDir = (String) attr.get();
				}
				attr = configAtts.get(FIFOLOC_ENVN_NAME);
				if (attr != null)
				{
					fifoLocation = (String) attr.get();
				}
			}
			boolean bailout = false;
			/* Now check we have all we need for later */
			if (spoolDir == null)
			{
				logEvent = PrintLogPolicy.POLICY.noSpoolLocErrorEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY
							.noSpoolLocErrorMessage(SPOOLDIR_ENVN_NAME));
				}
				bailout = true;
			}
			else
			{
				logEvent = PrintLogPolicy.POLICY.spoolAtEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY
							.spoolAtMessage(new File(spoolDir)));
				}
			}
			if (queueDir == null)
			{
				logEvent = PrintLogPolicy.POLICY.noQueueLocErrorEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY
							.noQueueLocErrorMessage(QUEUEDIR_ENVN_NAME));
				}
				bailout = true;
			}
			else
			{
				logEvent = PrintLogPolicy.POLICY.queueAtEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY
							.queueAtMessage(new File(queueDir)));
				}
			}
			if (fifoLocation == null)
			{
				logEvent = PrintLogPolicy.POLICY.noFifoLocErrorEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY
							.noFifoLocErrorMessage(FIFOLOC_ENVN_NAME));
				}

				bailout = true;
			}
			else
			{
				logEvent = PrintLogPolicy.POLICY.fifoAtEvent();
				if (logEvent.test())
				{
					// This logs the FIFO location.
					logEvent.log(PrintLogPolicy.POLICY
							.fifoAtMessage(new File(fifoLocation)));
				}
			}

			if (bailout)
			{
				fatalError();
				return;
			}

			/* Now to get hold of the config for when making new jobs */
			ourPeerDNSName = ServerPolicy.getServerPolicy()
					.getPeerDNSName();
			CompositeName printName = new CompositeName((String) (serverConfig
					.getValue(SERVER_TFN_PREFX)));
			printName.add("_service");
			printName.add("sco");
			printName.add("tta");
			printName.add("print");
			// The trailing "/" lets a job name be appended directly to form its TFN name.
			printjobCtxName = printName.toString().toLowerCase() + '/';

			printjobctx = (DirContext) tfnContext.lookup(printName);
			
			/* Where the native process writes its process id files */
			pidDir = (String) serverConfig.getValue(PIDDIR_ENVN_NAME);
			if (pidDir == null)
			{
				logEvent = PrintLogPolicy.POLICY.noPidDirLocErrorEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY
							.noPidDirLocErrorMessage(PIDDIR_ENVN_NAME));
				}

				bailout = true;
			}
			else
			{
				logEvent = PrintLogPolicy.POLICY.pidDirAtEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY
							.pidDirAtMessage(new File(pidDir)));
				}
			}
			/* The native process needs a log directory as well */
			
			logDir =(String)(serverConfig.getValue(LOGDIR_ENVN_NAME));
			if (logDir == null)
			{
				logEvent = PrintLogPolicy.POLICY.noLogDirLocErrorEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY
							.noLogDirLocErrorMessage(LOGDIR_ENVN_NAME));
				}

				bailout = true;
			}
			else
			{
				logEvent = PrintLogPolicy.POLICY.logDirAtEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY
							.logDirAtMessage(new File(logDir)));
				}
			}
			nativeCom = (String) (serverConfig.getValue(FIFOBIN_ENVN_NAME));
			if (nativeCom == null)
			{
				logEvent = PrintLogPolicy.POLICY.noNativeErrorEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY
							.noNativeErrorMessage(FIFOBIN_ENVN_NAME));
				}

				bailout = true;
			}
			else
			{
				logEvent = PrintLogPolicy.POLICY.nativeAtEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY
							.nativeAtMessage(new File(nativeCom)));
				}
			}

			if (bailout)
			{
				fatalError();
				return;
			}
			
			// The map is created once and kept across later calls to initialise.
			if (mapper == null)
			{
				try
				{
					mapper = new NameMapImpl(tfnContext);
					// The name map is bound under the status service root as "namemap". A
					// NamingException here is rethrown as a ConfigException and is logged in the
					// handler below.
					tfnContext.bind(policy.getTFNLocalServiceRoot("status").add(
							"namemap"), mapper);

				}
				catch (NamingException ne)
				{
					throw new ConfigException(ne);
				}
			}

		}
		catch (InvalidNameException e)
		{
			logEvent = PrintLogPolicy.POLICY.invalidTFNNameEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.invalidTFNNameMessage(e));
			}
			fatalError();
		}
		catch (ConfigException e)
		{
			logEvent = PrintLogPolicy.POLICY.noConfigErrorEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.noConfigErrorMessage(e));
			}
			fatalError();

		}
		catch (NamingException e)
		{   
			logEvent = PrintLogPolicy.POLICY.noPrintJobCtxErrorEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.noPrintJobCtxErrorMessage(e));
			}
			fatalError();
		}
	}

	/**
	 * Try to do something sensible with any preserved state from existing or
	 * last run servers.
	 */
	private void recoverJobs()
	{
		File queueFolder = null, spoolFolder = null;
		String[] jobent = null;
		/* Pick up any printjobs already queued */
		queueFolder = new File(queueDir);
		if (queueFolder.isDirectory())
		{
			/* ALL queue items are assumed to be printjobs ready to go */
			jobent = queueFolder.list();
			// list() returns null if the directory cannot be read, even after isDirectory()
			// succeeds.
			if (jobent != null && jobent.length > 0)
			{
				logEvent = PrintLogPolicy.POLICY.recvQJobEvent();
				for (int index = 0; index < jobent.length; index++)
				{
					try
					{
						recoverFile(jobent[index]);
						if (logEvent.test())
						{
							logEvent.log(PrintLogPolicy.POLICY
									.recvQJobMessage(jobent[index]));
						}
					}
					catch (NameMappingException e)
					{
						if (e instanceof NoUserMapException)
						{
							/* We couldn't map the remote to local accountname */
							logEvent = PrintLogPolicy.POLICY.badUserMapEvent();
							if (logEvent.test())
							{
								logEvent.log(PrintLogPolicy.POLICY
										.badUserMapMessage(jobent[index],
												e.getMessage()));
							}
							// The logEvent is restored after an error so the success trace for the
							// next file uses the recovery event.
							logEvent = PrintLogPolicy.POLICY.recvQJobEvent();
						} /* We couldn't map the client host to remote domain */
						else if (e instanceof NoServerMapException)
						{
							logEvent = PrintLogPolicy.POLICY
									.badServerMapEvent();
							if (logEvent.test())
							{
								logEvent.log(PrintLogPolicy.POLICY
										.badServerMapMessage(jobent[index], e
												.getMessage()));
							}
							logEvent = PrintLogPolicy.POLICY.recvQJobEvent();
						}
						else if (e instanceof AmbiguousMappingException)
						{
							/* Already logged where it was thrown */
							;
						}
						else
						{
							logEvent = PrintLogPolicy.POLICY
									.recoveryErrorEvent();
							if (logEvent.test())
							{
								logEvent.log(PrintLogPolicy.POLICY
										.recoveryErrorMessage(jobent[index], e));
							}
							logEvent = PrintLogPolicy.POLICY.recvQJobEvent();
						}
					}
					catch (InvalidNameException e)
					{
						/* Already logged where it was thrown */
						;
					}

				}
			}
		}

		/*
		 * And ditto for those left in the spool directory.
		 */
		spoolFolder = new File(spoolDir);
		if (spoolFolder.isDirectory())
		{
			jobent = spoolFolder.list();
			if (jobent != null && jobent.length > 0)
			{
				logEvent = PrintLogPolicy.POLICY.recvSJobEvent();
				for (int index = 0; index < jobent.length; index++)
				{   
					/* don't try and handle the queue as a spoolfile */
					if (jobent[index].equals("queue") || jobent[index].startsWith(","))
					{
						continue;
					}
					try
					{ 
						// A null job name makes handleIncomingFile build one from the T3 user
						// name.
						handleIncomingFile(null, jobent[index]);
						if (logEvent.test())
						{
							logEvent.log(PrintLogPolicy.POLICY.recvSJobMessage(jobent[index]));
						}        
					}
					catch (NameMappingException e)
					{		
						
						if (e instanceof NoUserMapException)
						{   
							/* We couldn't map the remote to local accountname */
							logEvent = PrintLogPolicy.POLICY.badUserMapEvent();
							if (logEvent.test())
							{
								logEvent.log(PrintLogPolicy.POLICY.badUserMapMessage(jobent[index],e.getMessage()));
							}
							// The event is reset to recvQJobEvent, not recvSJobEvent, so later
							// spool recoveries in this loop are traced with the queue event.
							logEvent = PrintLogPolicy.POLICY.recvQJobEvent();
						} /* We couldn't map the client host to remote domain */
						else if (e instanceof NoServerMapException)
						{
							logEvent = PrintLogPolicy.POLICY.badServerMapEvent();
							if (logEvent.test())
							{
								logEvent.log(PrintLogPolicy.POLICY.badServerMapMessage(jobent[index], e.getMessage()));
							}
							logEvent = PrintLogPolicy.POLICY.recvQJobEvent();
						}
						else if (e instanceof AmbiguousMappingException)
						{
							/* Already logged where it was thrown */
							;
						}
						else
						{
							logEvent = PrintLogPolicy.POLICY.recoveryErrorEvent();
							if (logEvent.test())
							{
								logEvent.log(PrintLogPolicy.POLICY.recoveryErrorMessage(jobent[index], e));
							}
							logEvent = PrintLogPolicy.POLICY.recvQJobEvent();
						}

					}
					catch (InvalidNameException e)
					{
						/* Already logged where it was thrown */
						;
					}

				}
			}
		}
	}

	/**
	 * Set the command line of the native process; the first argument is a
	 * timestamp.
	 */
	private void setUpNative()
	{
		// The start time in milliseconds is passed as the first argument; the remaining arguments
		// follow the order the native binary expects.
		String timest = String.valueOf(System.currentTimeMillis());
		
		setCommand(
			new String[] {
				nativeCom, timest, fifoLocation, spoolDir, queueDir, pidDir, logDir});
	}

	/**
	 * Clean up the native process and log that it has gone.
	 */
	public void cleanup()
		throws IOException
	{
		super.cleanup();

		logEvent = PrintLogPolicy.POLICY.nativeGoneOKEvent();
		if (logEvent.test())
		{
			logEvent.log(PrintLogPolicy.POLICY.nativeGoneOKMessage());
		}
	}

	/**
	 * Handle a packet of the form !length!jobname|filename! by creating a
	 * print job for the named spool file. The length is that of the
	 * jobname|filename part.
	 */
	private void handlePacket(String p)
		throws MalformedPacketException
	{
		// Delimiters are returned as tokens so that "!" and "\n" count toward the five expected. A
		// trailing newline therefore makes the count six, and the packet is rejected.
		StringTokenizer stoke = new StringTokenizer(p, "!\n", true);
		int declength = 0;
		String filename = null;
		/*
		 * There should be five tokens: bang, length, bang, jobname|filename,
		 * bang.
		 */
		if (stoke.countTokens() != 5)
		{
			throw new MalformedPacketException("Wrong number of tokens...", p);
		}
		String bringtoomaxpackets = stoke.nextToken();
		if (!bringtoomaxpackets.equals(PACK_DELIM))
		{
			throw new MalformedPacketException(
					"Packets must begin with !...", p);
		}
		try
		{
			declength = Integer.parseInt(stoke.nextToken());
		}
		catch (NumberFormatException e)
		{
			throw new MalformedPacketException(
					"Couldn't get length header possible malformed packet "
							+ "(possibly missing \"!\"...", p);
		}
		if (!stoke.nextToken().equals(PACK_DELIM))
		{
			throw new MalformedPacketException("Wrong number of tokens...", p);
		}
		/*
		 * Filename has format <jobname>|<filename>
		 */	
		String firstname = stoke.nextToken();
		String jobName = null; 
				
		/* First do the length check. */
		if (firstname.length() != declength)
		{
			throw new MalformedPacketException(
				"Length of retrieved filename does not match length in header "
					+ "(Retrieved: " + firstname + ") Header len: " + declength, p);
		}
		
		// The split is at the first "|", so the file name may itself contain "|" but the job name
		// may not.
		int delimiter = firstname.indexOf("|");
		
		if (delimiter == -1)
		{
			throw new MalformedPacketException(
				"string \"" + firstname + "\" does not contain both jobname and " +
				"filename",
				p);
		}
		else
		{
			jobName = firstname.substring(0, delimiter); 
			filename = firstname.substring(delimiter + 1);
		}
		/* The trailing bang is not checked */
		if (!stoke.nextToken().equals(PACK_DELIM))
		{
		}
		try
		{
			handleIncomingFile(jobName, filename);
		}
		catch (NameMappingException f)
		{
			
			if (f instanceof NoUserMapException)
			{
				/* We couldn't map the remote to local accountname */
				logEvent = PrintLogPolicy.POLICY.badUserMapEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY.badUserMapMessage(jobName,f.getMessage()));
				}
			} /* We couldn't map the client host to remote domain */
			else if (f instanceof NoServerMapException)
			{
				logEvent = PrintLogPolicy.POLICY.badServerMapEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY.badServerMapMessage(jobName, f.getMessage()));
				}
			}
			else if (f instanceof AmbiguousMappingException)
			{
				/* Already logged where it was thrown */
				;
			}
			else
			{
				logEvent = PrintLogPolicy.POLICY.handleErrorEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY.handleErrorMessage(jobName, f));
				}
			}
		}
		catch (InvalidNameException e)
		{
			/* Already logged where it was thrown */
			;
		}
	}

	/**
	 * Turn a file in the spool directory into a print job: read its header,
	 * move it into the queue directory and create the print job entry. If no
	 * job name is given, one is made from the T3 user name and a random number.
	 */
	private void handleIncomingFile(String jobName, String disfile)
		throws NameMappingException, InvalidNameException 
	{   
		String filename = null;
		if (jobName != null)
		{
			filename = jobName;
		}
		// createAtts returns null when the spool file is missing or cannot be read; there is no job
		// to make then.
		Attributes atts = createAtts(spoolDir, disfile, false);
		if (atts == null)
		{
			return;
		}

		if (filename == null)
		{
			// Math.abs of a remainder mod 100000 gives 0..99999. Clashes are settled by queueFile
			// appending a suffix.
			int idmod = Math.abs((new Random()).nextInt() % 100000);
			try
			{
				Attribute t3Attr = atts
						.get("scottaprintt3username");
				if (t3Attr != null)
				{
					filename = (String) t3Attr.get() + '-' + String.valueOf(idmod);
				}
			}
			catch (NamingException e)
			{
			}

			if (filename == null)
			{
				filename = "unknown-" + String.valueOf(idmod);
			}
		}
		
		try
		{
			filename = queueFile(filename, disfile);
		}
		catch (PopulationException e)
		{
			logEvent = PrintLogPolicy.POLICY.queingErrorEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.queingErrorMessage(filename,
						e));
			}
			return;
		}
		/*
		 * Add the name the job is now queued under
		 */
		atts.put("scottaprintfilename", filename);
		atts.put(
			"scottaprinttfnname", new StringBuffer(printjobCtxName)
				.append(filename).toString());

		// The job entry is created only after the file is in the queue directory, so recovery on
		// restart sees the queue file and recreates the entry from it.
		dispatchPrintJob(atts, filename);

		/* Trace for the admin if local printing is not running */
		if (ServerPolicy.getServerPolicy().getLocalPrintingStatus() != 0)
		{
			logEvent = PrintLogPolicy.POLICY.notRunningErrorEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY
						.notRunningErrorMessage(filename));
			}
		}
	}

	/**
	 * Entry point for printjobs left in the queue by the last run. The job
	 * name is taken from the end of its TFN name.
	 */
	private void recoverFile(String disfile)
		throws NameMappingException, InvalidNameException
	{
		String printName = disfile;
		// The recover flag makes createAtts set the file name and TFN name from the queue file
		// name; any TFN name in the attributes is then used to pick the entry name.
		Attributes atts = createAtts(queueDir, disfile, true);
		if (atts == null)
		{
			return;
		}
		try
		{
			Attribute tfnAttr = atts.get("scottaprinttfnname");
			if (tfnAttr != null)
			{
				String tfnName = (String) tfnAttr.get();
				/* The job name is after the last slash */
				int slashpos = tfnName.lastIndexOf("/");
				if (slashpos >= 0)
				{
					printName = tfnName.substring(slashpos + 1);
				}
			}
		}
		catch (NamingException e)
		{
		}

		dispatchPrintJob(atts, printName);
	}

	/*
	 * Create the print job entry under the printjob context
	 */
	private void dispatchPrintJob(Attributes atts, String nameID)
	{
		try
		{
			printjobctx.createSubcontext(nameID, atts);
			logEvent = PrintLogPolicy.POLICY.newPrintJobEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.newPrintJobMessage(nameID,
						atts));
			}
		}
		catch (NamingException e)
		{
			logEvent = PrintLogPolicy.POLICY.namingExceptionEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.namingExceptionMessage(
						nameID, e));
			}
		}
	}

	/*
	 * Build the attributes of a print job from its file; null if the file
	 * does not exist.
	 */
	private Attributes createAtts(String whereFile, String disfile,
			boolean recover)
		throws NameMappingException, InvalidNameException
	{
		File rdfile = new File(whereFile, disfile);
		Attributes atts = null;
		if (rdfile.exists())
		{
			atts = interrogateFile(rdfile);
			if (atts != null && recover)
			{
				atts.put("scottaprintfilename", disfile);
				atts.put("scottaprinttfnname",
						printjobCtxName + disfile);
			}
			if (atts != null)
			{
				addConstantAtts(atts);
			}
		}
		else
		{
			logEvent = PrintLogPolicy.POLICY.noPrintjobErrorEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.noPrintjobErrorMessage(
						disfile, new File(whereFile)));
			}
		}

		return atts;
	}

	/**
	 * Add the attributes every new job gets: the object class, the initial
	 * status, this peer's DNS name and a timestamp.
	 */
	private void addConstantAtts(Attributes atts)
	{
		atts.put(AttributeNames.LCOBJECTCLASS, "scottaprintjob");
		atts.put("scottaprintstatus", Integer.valueOf(0));
		atts.put("scottapeerdnsname",
				this.ourPeerDNSName);
		StringBuffer stamp = new StringBuffer();
		stamp.append(System.currentTimeMillis());
		atts.put("scottaprinttimestamp", stamp.toString());
	}

	/**
	 * Move the job's spool file into the queue directory under the job name,
	 * or that name with "-" and a number appended if it is taken, and return
	 * the name used. Spool files no longer than the header are deleted.
	 */
	private String queueFile(String jobName, String tocop)
		throws PopulationException
	{
		File spool = new File(spoolDir, tocop);
		File todo = null;
		String releasename = null;
		/*
		 * First find a queue file name which doesn't already exist.
		 */
		for (int aa = 0; aa < 10000; aa++)
		{
			releasename = jobName;
			if (aa > 0)
			{
				releasename += '-';
				releasename += String.valueOf(aa);
			}
			todo = new File(queueDir, releasename);
			if (!todo.exists())
			{
				break;
			}
		}

		// A file no longer than the 1024-byte header has no print data. A missing file has length
		// 0, so it is rejected here as well; the delete is attempted only when the file exists.
		if (spool.length() <= (HEADERSIZE))
		{
			if ((spool.exists()))
			{
				spool.delete();
			}

			logEvent = PrintLogPolicy.POLICY.queueExecErrorEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.queueExecErrorMessage(tocop,
						null));
			}

			throw new PopulationException("Discarding malformed "
					+ "or non-existent spool file " + tocop);
		}

		// Checking exists() again covers the case where the loop found no free name. A failed
		// rename leaves the spool file where it is.
		if (todo.exists() || !spool.renameTo(todo))
		{
			logEvent = PrintLogPolicy.POLICY.queueExecErrorEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.queueExecErrorMessage(tocop,
						null));
			}

			throw new PopulationException("Can't move spool file " + tocop
					+ " to queue directory");
		}
		logEvent = PrintLogPolicy.POLICY.queuedOKEvent();
		if (logEvent.test())
		{
			logEvent.log(PrintLogPolicy.POLICY.queuedOKMessage(tocop));
		}

		return releasename;
	}
  
	/**
	 * Read the header fields of a spool file and the start of its print data
	 * into attributes. If the user name is empty it is looked up through the
	 * name map and written back into the file.
	 */
	private Attributes interrogateFile(File loon) 
		throws NameMappingException, InvalidNameException
	{
		Attributes atts = null;

		// Header field positions within the first 1024 bytes of a spool file; the index into these
		// arrays matches userind..printind below. Each length is at most 252, so every field fits
		// in the 256-byte buffer.
		long[] offsets = new long[] {(0L),(256L),(290L),(354L),(359L),(392L)};
		long[] lengths = new long[] {(252L),(32L),(64L),(5L),(32L),(64L)};
		byte[] bop = new byte[256];
		String[] skim =
			new String[] { "", "", "", "", "", "" };
		int arx, totL = 6, xread = 0, fds = HEADERSIZE;
		/* declare our known header field locations */
		final int userind = 0, t3ind = 1, servind = 2, copind = 3, docind =
				4, printind = 5;
		/*
		 * Open it
		 */
		try
		{
			RandomAccessFile rafr = new RandomAccessFile(loon, "rw");
			atts = new BasicAttributes();
			String bonk = null;
			/*
			 * Header layout (offset, length):
			 * 0, 252 - user name
			 * 256, 32 - T3 user name
			 * 290, 64 - server
			 * 354, 5 - copies
			 * 359, 32 - document name
			 * 392, 64 - printer name
			 * The print data starts at 1024.
			 */
			for (arx = 0; arx < totL; arx++)
			{
				try
				{
					rafr.seek((int) offsets[arx]);
					xread = rafr.read(bop, 0, (int) lengths[arx]);
					// The whole 256-byte buffer is decoded, not just xread bytes; trim() strips
					// the zero padding left by the previous bzero, so a short field does not carry
					// bytes from an earlier, longer one.
					skim[arx] = new String(bop, ENC_UTF8).trim();
					/* Clear the bytes just read for the next field */
					bzero(bop, xread);
				}
				catch (IOException e)
				{
					logEvent = PrintLogPolicy.POLICY.badHeaderErrorEvent();
					if (logEvent.test())
					{
						logEvent.log(PrintLogPolicy.POLICY
								.badHeaderErrorMessage(loon.getName(), e));
					}
				}
			}
			/*
			 * Read the start of the print data to detect its format.
			 */
			try
			{
				// The print data starts at HEADERSIZE (1024); its first bytes stay in bop for
				// getDataFormat, so bop must not be reused or cleared after this read.
				rafr.seek(fds);
				// xread is -1 if the file ends at the header, and getDataFormat then reports
				// "Unknown" because its length checks fail.
				xread = rafr.read(bop, 0, bop.length);
			}
			catch (IOException e)
			{
				logEvent = PrintLogPolicy.POLICY.badHeaderErrorEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY.badHeaderErrorMessage(
							loon.getName(), e));
				}
			}

			/*
			 * If we don't have a username, try to get it from the name map
			 * using the server and T3 user name.
			 */
			if (skim[userind].equals(""))
			{
				try
				{
					Name serverName = null;
					// A server that already carries the ".../_dns/" prefix is used as it is;
					// otherwise the bare host is appended, e.g. "host.example" becomes
					// ".../_dns/host.example".
					if (skim[servind].startsWith(".../_dns/"))
					{
						serverName = new CompositeName(skim[servind]);
					}
					else
					{
						serverName = new CompositeName(".../_dns")
								.add(skim[servind]);
					}
					bonk = mapper.get(serverName, skim[t3ind]).toString();
					skim[userind] = bonk;
					/*
					 * Write the user name back into the file if it fits.
					 */
					byte[] userBytes = skim[userind].getBytes(ENC_UTF8);
					if (userBytes.length < lengths[userind])
					{
						rafr.seek(0);
						rafr.write(userBytes);
					}
				}
				catch (AmbiguousMappingException f)
				{
					logEvent = PrintLogPolicy.POLICY.ambigMapErrorEvent();
					if (logEvent.test())
					{
						logEvent.log(PrintLogPolicy.POLICY
								.ambigMapErrorMessage(skim[t3ind]));
					}
					closeQuietly(rafr);
					/* Pass it to the caller */
					throw f;
				}
				catch (NameMappingException f)
				{
					closeQuietly(rafr);
					/* Pass it to the caller */
					throw f;
				}
				catch (InvalidNameException f)
				{
					logEvent = PrintLogPolicy.POLICY.badHostNameEvent();
					if (logEvent.test())
					{
						logEvent.log(PrintLogPolicy.POLICY.badHostNameMessage(
								loon.getName(), skim[servind], f));
					}
					closeQuietly(rafr);
					/* Pass it to the caller */
					throw f;
				}
			}
			/*
			 * Now we put all the attributes into the object.
			 */
			try
			{
				atts.put("scottaprintcopies",
						Integer.valueOf(skim[copind]));
			}
			catch (NumberFormatException f)
			{
				logEvent = PrintLogPolicy.POLICY.badNumberErrorEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY.badNumberErrorMessage(
							loon.getName(), f));
				}
				// An unreadable copies field defaults to one copy rather than dropping the job.
				atts.put("scottaprintcopies", Integer.valueOf(1));
			}

			/* This the size of the whole file */
			atts.put("scottaprintsize",
					Integer.valueOf((int) (loon.length())));
			atts.put("scottaprintusername", skim[userind]);
			atts.put("scottaprintt3username", skim[t3ind]);
			atts.put("scottaprintserver", skim[servind]);
			atts.put("scottaprintname", skim[docind]);
			atts.put("scottaprintformat", getDataFormat(bop, xread));
			atts.put("scottaprintprintername",
					skim[printind]);
			logEvent = PrintLogPolicy.POLICY.interOKEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.interOKMessage(loon.getName()));
			}
			try
			{
				rafr.close();
			}
			catch (IOException e)
			{
				logEvent = PrintLogPolicy.POLICY.closePJErrorEvent();
				if (logEvent.test())
				{
					logEvent.log(PrintLogPolicy.POLICY.closePJErrorMessage(loon
							.getName(), e));
				}
			}
		}

		catch (IOException e)
		{
			logEvent = PrintLogPolicy.POLICY.noOpenErrorEvent();
			if (logEvent.test())
			{
				logEvent.log(PrintLogPolicy.POLICY.noOpenErrorMessage(loon, e));
			}
		}

		return atts;
	}

	/**
	 * Close the file, ignoring any error.
	 */
	private void closeQuietly(RandomAccessFile raf)
	{
		try
		{
			raf.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Fill the start of the array with zeros, to allow for safe use of
	 * java.lang.String for IO.
	 */
	private void bzero(byte[] zzz, int howmuchzz)
	{
		// Zeros are written so the trim() after the next decode removes stale bytes.
		for (int h = 0; h < howmuchzz; h++)
		{
			zzz[h] = '\0';
		}
	}

	/*
	 * The byte array holds the beginning of the print job data. This looks
	 * for the PostScript signature \x25\x21\x50\x53 ("%!PS") at its start,
	 * optionally preceded by a ^D.
	 */
	private String getDataFormat(byte[] interr, int interred)
	{
		// "%!PS" in octal escapes; the second test allows a leading Ctrl-D (004).
		if (interred >= 4 && interr[0] == '\045' && interr[1] == '\041'
				&& interr[2] == '\120' && interr[3] == '\123')
		{
			return "PostScript";
		}
		else
		{
			if (interred >= 5 && interr[0] == '\004' && interr[1] == '\045'
					&& interr[2] == '\041' && interr[3] == '\120'
					&& interr[4] == '\123')
			{
				return "PostScript";
			}
			else 
			{
				return "Unknown";
			}
		}
	}

	/** Thrown when a spool file cannot be moved into the queue */
	protected static class PopulationException extends Exception
	{
		private static final long serialVersionUID = -5978031474272640235L;

		/** Just like all exceptions, we require a message only  */
		public PopulationException(String msg) 
		{
			super(msg);
		}
	}

	/** Throw this from this class when we get an unparseable packet */
	protected static class MalformedPacketException extends Exception
	{

		private static final long serialVersionUID = -7443025721355375721L;
		
		/** The packet that could not be parsed */
		String errPacket;

		/**
		 * We require a string representation of the thing we couldn't parse;
		 * This gets returned when someone invokes toString.
		 */
		public MalformedPacketException(String msg, String packet)
		{
			super(msg);

			errPacket = packet;
		}

		/**
		 * Produce a string representation of this exception. This is the
		 * classname followed by the short summary of the exception, followed in
		 * turn by one tab-prefixed line of the packet.
		 */
		public String toString()
		{
			StringBuffer text = new StringBuffer();
			text.append("MalformedPacketException");
			text.append(getMessage());
			text.append("\n\tPacket: ");
			text.append(errPacket);
			text.append("\n");
			return text.toString();
		}
	}

	/**
	 * Maps the code character in a native error response to a log event; some codes also stop the
	 * endpoint.
	 */
	public class FifoErrorResponder implements NativeErrorResponder
	{
		LogEvent evt;
		char type;

		public void respond(String toSay)
		{
			// Error responses are three characters long, with the code character in the middle.
			// For any other length, the code from the previous response is reused.
			if (toSay.length() == 3)
			{
				type = toSay.charAt(1);
			}

			switch (type)
			{
				case ALIVE:
					break;
				case SPOOL:
					evt = PrintLogPolicy.POLICY.nativeNoSpoolEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY
								.nativeNoSpoolMessage(new File(spoolDir)));
					}
					// Only missing spool, FIFO or queue directories clear okToRun. Other fatal
					// codes call fatalError alone.
					okToRun = false;
					fatalError();
					break;
				case FIFO:
					evt = PrintLogPolicy.POLICY.nativeNoFifoEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY
								.nativeNoFifoMessage(new File(fifoLocation)));
					}
					okToRun = false;
					fatalError();
					break;
				case QUEUE:
					evt = PrintLogPolicy.POLICY.nativeNoQueueEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY
								.nativeNoQueueMessage(new File(queueDir)));
					}
					okToRun = false;
					fatalError();
					break;
				case OPEN:
					evt = PrintLogPolicy.POLICY.nativeNoOpenErrorEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY
								.nativeNoOpenErrorMessage(new File(fifoLocation)));
					}
					fatalError();
					break;
				case READ:
					evt = PrintLogPolicy.POLICY.nativeNoReadEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY.nativeNoReadMessage());
					}
					fatalError();
					break;
				case WRITE:
					evt = PrintLogPolicy.POLICY.nativeNoWriteEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY.nativeNoWriteMessage());
					}
					break;
				case JAVA:
					evt = PrintLogPolicy.POLICY.nativeNoJavaEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY.nativeNoJavaMessage());
					}
					break;
				case MAKE:
					evt = PrintLogPolicy.POLICY.nativeNoMakeEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY.nativeNoMakeMessage());
					}
					break;
				case CONNECT:
					evt = PrintLogPolicy.POLICY.nativeNoConnectEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY.nativeNoConnectMessage());
					}
					break;
				case INTER:
					evt = PrintLogPolicy.POLICY.nativeInterEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY.nativeInterMessage());
					}
					break;
				case TERM:
					evt = PrintLogPolicy.POLICY.nativeTermEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY.nativeTermMessage());
					}
					break;
				case HUP:
					evt = PrintLogPolicy.POLICY.nativeHupEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY.nativeHupMessage());
					}
					break;
				case PID:
					evt = PrintLogPolicy.POLICY.nativeReadPidErrEvent();
					if (evt.test())
					{
						evt.log(
							PrintLogPolicy.POLICY.nativeReadPidErrMessage(
								new File(pidDir)));
					}
					break;
				case STAT:
					evt = PrintLogPolicy.POLICY.nativePidStatEvent();
					if (evt.test())
					{
						evt.log(
							PrintLogPolicy.POLICY.nativePidStatMessage(
								new File(pidDir)));
					}
					break;
				case NDIR:
					evt = PrintLogPolicy.POLICY.nativeNotDirEvent();
					if (evt.test())
					{
						evt.log(
							PrintLogPolicy.POLICY.nativeNotDirMessage(
								new File(pidDir)));
					}
					break;
				case DOPEN:
					evt = PrintLogPolicy.POLICY.nativeNoOpenDirEvent();
					if (evt.test())
					{
						evt.log(
							PrintLogPolicy.POLICY.nativeNoOpenDirMessage(
								new File(pidDir)));
					}
					break;				
				case NKILL:
					evt = PrintLogPolicy.POLICY.nativeNoKillEvent();
					if (evt.test())
					{
						evt.log(
							PrintLogPolicy.POLICY.nativeNoKillMessage());
					}
					break;
				case RPID:
					evt = PrintLogPolicy.POLICY.nativeNoOrphRemEvent();
					if (evt.test())
					{
						evt.log(
							PrintLogPolicy.POLICY.nativeNoOrphRemMessage(
								new File(pidDir)));
					}
					break;
				case DUP:
					evt = PrintLogPolicy.POLICY.nativeDuplicateEvent();
					if (evt.test())
					{
						evt.log(
							PrintLogPolicy.POLICY.nativeDuplicateMessage());
					}
					break;	
				case NPID:
					evt = PrintLogPolicy.POLICY.nativeNoRemoveEvent();
					if (evt.test())
					{
						evt.log(
							PrintLogPolicy.POLICY.nativeNoRemoveMessage(
								new File(pidDir)));
					}
					break;
				case NAUTO:
					evt = PrintLogPolicy.POLICY.nativeNoAutoEvent();
					if (evt.test())
					{
						evt.log(
							PrintLogPolicy.POLICY.nativeNoAutoMessage(
								new File(fifoLocation)));
					}
					fatalError();
					break;
				default:
					evt = PrintLogPolicy.POLICY.nativeOddEvent();
					if (evt.test())
					{
						evt.log(PrintLogPolicy.POLICY.nativeOddMessage(toSay));
					}
					break;
			}
		}
	}

}

package com.jalnotor.tta.server.loadbalancing.service;

import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.common.JServerComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.CpuLoadTable;
import com.jalnotor.tta.server.loadbalancing.log.LoadBalancingLogPolicy;
import com.jalnotor.tta.server.loadbalancing.protocol.LoadProtocol;
import com.jalnotor.tta.server.loadbalancing.protocol.LoadProtocolException;
import com.jalnotor.tta.server.services.BaseExternalService;
import com.jalnotor.tta.server.services.IExternalTalkingHelper;
import com.jalnotor.tta.server.services.ServiceException;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.directory.DirContext;

/**
 * this implements a Load Balancing Daemon from the perspective of Java.<BR>
 * 
 * The LBS launches a load probe daemon through a service helper and
 * exchanges load protocol messages with it over a socket.
 */
public class LBS extends BaseExternalService implements JServerComponent,
        Runnable, ConfigChangeListener {
	/**
	 * Serialization version of this service; the transient fields (sockets, threads, helper,
	 * policy links) are not restored and stay null after deserialization until start() and
	 * helperConnected() run again.
	 */
	private static final long serialVersionUID = -7493921694308360371L;
	
    /**
     * The object responsible for launching daemons that will remember their
     * parents
     */
	protected transient IExternalTalkingHelper theExternalHelper;

    /** Where to write logs files for the probe daemon to use */
    private String logDir = "";

    /** The socket listening for connections from daemons */
    private transient Socket lbsSocket;

    /** The connection to the load probe daemon */
    private transient LBSDaemonConnection loadProbeDaemon;

    /** The object controlling the protocol operations */
    private transient LoadProtocol lp;

    /** The name of the algorithm implemented by the load probe */
    private String lbAlgorithm;

    /**
     * The LBS thread to manage an object of this class Default value does
     * nothing
     */
    private transient Thread theLBSthread;

    /** used by other threads that need to stop the server thread */
    private static final String lbsControl = "lbsControl";

    /** we need a lock to use with lbsControl */
    private final Object lbsControlMon = new Object();

    /** maximum time that we allow the load probe to prevent other actions */
    private int blockingTime = 5000;

    /**
     * Copied into the CpuLoadTable only in start(), so changing it after start has no effect on
     * the table until the next start.
     */
    boolean authoritativeOnly;

    /** the name of the default CpuLoadBalancingPolicy bean */
    String CpuLBPBeanName = ".../_beans/com.jalnotor.tta.server.loadbalancing.tier2.CpuLoadBalancingPolicy";

    /** the policy for load balancing */
    private static final LoadBalancingLogPolicy log = LoadBalancingLogPolicy.POLICY;
    
    /** a link to the bean holding the current server policy for this participant */
    private transient IServerPolicy sp;

    /** a link to the repository of distributed JNDI names */
    private transient DirContext initialTFNContext;
    
    /** coalesced update counter to be used when this.lock already held */
    private int m_pendingUpdates;
    
    /** mutex for m_pendingUpdates */
    private final Object m_pendingMon = new Object();

    /** read/write lock to explicitly separate update/read operations */
    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock(true);

    /** creates a Load Balancing Service object */
    public LBS() {
    }

    /**
     * JServerComponent interface implementation. Sets up internal data
     * structures needed for server operation
     * 
     * @param sp a reference to the bean holding the current server policy for
     *            this participant
     * @param initialTFNContext a link to the repository of distributed JNDI
     *            names
     * @throws ServiceException LBS failed to start daemon or other intialisation
     */
    public synchronized void start(IServerPolicy sp, DirContext initialTFNContext)
            throws ServiceException {
        this.sp = sp;
        this.initialTFNContext = initialTFNContext;

        // When any lbs.fake.* property is set, no listener is registered and no daemon is
        // launched, so configuration changes are never seen in that mode.
        if (inDebugMode()) {
        	// fake CPU load is being generated, so the LBS is not started
        	return;
        }
        
        // The table is a shared instance; the policy and context are passed only when it has not
        // been created yet, so an existing table keeps its earlier ones.
        CpuLoadTable cpuLoadTable = CpuLoadTable.getInstance();
        if(cpuLoadTable == null) {
        	cpuLoadTable = CpuLoadTable.getInstance(this.sp, this.initialTFNContext);
        }
        cpuLoadTable.setAuthoritativeOnly(authoritativeOnly);

        // set up management of configuration
        lbAlgorithm = this.sp.getTier2LBAlgorithm();
        // The probe daemon is launched only when the configured tier 2 algorithm matches the CPU
        // load policy bean name, compared ignoring case.
        if (lbAlgorithm.equalsIgnoreCase(CpuLBPBeanName)) {
        	startDaemon(this.sp);
        }

        try {
            // The listener is registered even in the non-daemon case so that a later switch to the
            // CPU algorithm can launch the daemon from configChanged.
            this.sp.getServerConfig().addConfigChangeListener(this);
        } catch (ConfigException ce) {
            throw new LBSException("Could not add config change listener : "
                    + ce);
        }
    }
    
    /**
     * Starts the fake CPU load service if any of the lbs.fake.* system
     * properties is set
     * 
     * @return true if the fake CPU load service was started
     */
    private boolean inDebugMode() {
    	boolean rc = false;
    	
    	final Integer RCfakeCpuLoad = Integer.getInteger("lbs.fake.cpuload");
    	final Integer RCfakeInterval = Integer.getInteger("lbs.fake.interval");
    	final Integer RCfakeIncrement = Integer.getInteger("lbs.fake.increment");
    	if (RCfakeCpuLoad != null || RCfakeInterval != null || RCfakeIncrement != null) {
    		// Unset properties fall back to 50 percent load, a 15 second interval and a step of 5,
    		// e.g. only lbs.fake.interval=2 gives 50, 55, 60 every 2 seconds.
    		final int cpu = (RCfakeCpuLoad==null?50:RCfakeCpuLoad.intValue());
    		final int intv = (RCfakeInterval==null?15:RCfakeInterval.intValue());
    		final int incr = (RCfakeIncrement==null?5:RCfakeIncrement.intValue());
    		this.debugService(cpu, intv, incr);
    		rc = true;
    	}
    	
    	return rc;
    }

    /** service that updates the in-memory CPU load values */
    private void debugService(final int cpu, final int intv, final int incr) {
    	// The thread is not a daemon and its loop never ends, so it keeps running for the life of
    	// the process.
    	new Thread(new Runnable() {
    		public void run() {
        		long tick = 0;
        		int diff = incr;
        		int fakeCpuVal = cpu;
        		for (;;) {
    	    		try {
    	    			// The interval is in seconds; intv * 1000 is int arithmetic, so values
    	    			// above about 2.1 million seconds overflow to a negative sleep, which
    	    			// throws and is printed each pass.
    	    			Thread.sleep(intv * 1000);
    	    			System.err.println("Setting fake CPU load: " + fakeCpuVal);
    	    			ServerPolicy.getServerPolicy().setCpuload(fakeCpuVal, tick);
    	    		} catch (Exception ex) {
    	    			ex.printStackTrace();
    	    		}
        			// Load is changed even after a failed set, so the sequence keeps moving while
        			// errors are printed.
        			fakeCpuVal += diff;
        			// bounce the load between 0 and 100
        			if (fakeCpuVal > 100) {
        				diff = -Math.abs(diff);
        				fakeCpuVal = 100;
        			}
        			if (fakeCpuVal < 0) {
        				diff = Math.abs(diff);
        				fakeCpuVal = 0;
        			}
        			
        			tick++;
        		}
        	}
    	},"LOAD BALANCING REPLICATION TEST").start();
    }
    
    /**
     * This method handles the ways and means of launching a new load probe
     * daemon if the load balancing tier 2 policy has changed
     * <ul>
     * <il>at server start up
     * <il>at configuration change if the algorithm define has changed and the
     * new algorithm is Load probe
     * </ul>
     * 
     * @param sp the server policy
     * @throws ServiceException daemon did not launch properly. Detail in the
     *             exception
     */
    private void startDaemon(IServerPolicy sp) throws ServiceException {
        final String pathForProbe = sp.getLoadProbeDaemonPath();
        if (!new File(pathForProbe).isFile()) {
            throw new LBSException("Load probe daemon [" + pathForProbe
                    + "] does not exist");
        }

        final String pathForHelper = sp.getServiceHelperPath();
        if (!new File(pathForHelper).isFile()) {
            throw new LBSException("Service helper binary [" + pathForHelper
                    + "] does not exist");
        }

        // Used as the socket read timeout in helperConnected; zero means reads block without
        // limit, hence the separate error log.
        blockingTime = sp.getMaxBlockOnReadTime();
        if (blockingTime > 0) {
            log.lbsBlockOnReadTime(blockingTime);
        } else {
            log.lbsBlockingTimeInfiniteError(blockingTime);
        }

        StringBuilder sb = new StringBuilder();
        String[] filter = sp.getLogFilter();
        // Each filter name is followed by a comma, e.g. {"a","b"} gives "a,b,"; no filter gives an
        // empty trailing argument.
        if (filter != null && filter.length > 0) {
            for (String critName : filter) {
                sb.append(critName).append(",");
            }
        }
        String logFilter = sb.toString();

        logDir = sp.getLoadProbeDaemonLogDir();
        String pidDir = sp.getPidDirLocation();

        // Arguments are joined with single spaces, so a path containing a space splits into extra
        // arguments for the helper.
        final String args = pathForProbe + " " + logDir + " " + pidDir + " "
                + logFilter;
        try {
            theExternalHelper = sp
                    .getServiceRegister()
                    .getExternalLauncher()
                    .launchExternalTalkingHelper(
                            pathForHelper + " " + args, this);
            log.loadProbeLaunchSuccess(args);
        } catch (Exception ex) {
            log.loadProbeLaunchFailure(args, ex);
            throw new LBSException("Could not launch load probe daemon : " + ex);
        }
    }

    /**
     * implements interface which is called by service helper when initially
     * connected to the server. Also called from the helper thread as it loops
     * on connections to the service.
     * 
     * @param connection the new connection
     * @param optionalData optional extra data passed to service name resolution
     */
    public synchronized void helperConnected(Socket connection,
            String optionalData) {
        // All we can know at this abstract level is that SOMETHING has
        // connected. So we take connection info and continue.

        // The log directory set up when the daemon was launched is re-used.
        try {
            // Each new connection replaces the earlier socket, connection and protocol; the
            // earlier socket is closed first so that its protocol thread ends.
            if (lbsSocket != null) {
                theLBSthread = null;
                lbsSocket.close();
            }
            lbsSocket = connection;
            loadProbeDaemon = new LBSDaemonConnection(lbsSocket);
            lp = new LoadProtocol(logDir, sp, initialTFNContext);

            // possible setup of I/O blocking
            lbsSocket.setSoTimeout(blockingTime);
        } catch (IOException ioe) {
            // warn of failure
            // shutdown
            log.loadProbeConnectionFailure(ioe, logDir);
            internalShutdown();
            return;
        }

        // Non-short-circuit & is harmless here since both operands are plain null checks.
        if (loadProbeDaemon != null & lp != null) {
            // Arrived here we can begin use of the load balancing protocol
            theLBSthread = new Thread(this, "load balancing protocol");
            theLBSthread.start();
        }
    }

    /** an event loop executed in a seperate thread in order to propagate error notifications */
    public void run() {
        log.lbsLaunchSuccess();
        Thread thisThread = Thread.currentThread();

        boolean terminate = false;
        // The loop stops as soon as stop() or a failed pass clears theLBSthread, or another
        // connection installs a new thread.
        while (thisThread == theLBSthread) {
            terminate = false;
            synchronized (lbsControlMon) {
                log.lbsAcquiredLock(LBS.this, LBS.lbsControl);
                if (lp == null || loadProbeDaemon == null
                        || !lp.isProtocolRunning()) {
                    terminate = true;
                } else {
                    // exercise the protocol in controlled manner
                    terminate = probeAction();
                }
            }
            if (terminate && thisThread == theLBSthread) {
                // Cleared before shutdown so that stop() and this loop agree the thread must end.
                theLBSthread = null;
                // The probe connection has failed or the protocol is no
                // longer running, so the protocol cannot be used as it
                // stands. Shut down now.
                internalShutdown();
            }
        }
    }

    /** one exercise of the comms protocol */
    private boolean probeAction() {
        boolean terminate = false;
        try {
            if (loadProbeDaemon.EOF) {
                // elegant shutdown/termination
                log.loadProbeEOF();
                terminate = true;
            } else {
                String response = null;
                boolean finished = false;
                // A read timeout only restarts the read; the loop exits on a line, on EOF (read
                // returns null) or when theLBSthread is cleared elsewhere.
                while (!finished && theLBSthread != null) {
                    // Keep trying to read a line and keeping the
                    // connection open.
                    // Exit loop if a line has been read,
                    // thread has been trashed by an external thread
                    // or EOF reached
                    try {
                        // Need to jump out if Input stream has timed out
                        response = loadProbeDaemon.read();
                        finished = true;
                    } catch (InterruptedIOException e) {
                        // final possible exit reason for this loop is
                        // an external thread trashing the server loop
                        // thread variable
                    }
                }

                // Response is null after EOF or after the thread was cleared; this check keeps
                // that null out of processInput.
                if (!terminate && theLBSthread != null
                        && !loadProbeDaemon.EOF) {
                    String output = lp.processInput(response);
                    // An empty result means nothing is sent back to the daemon for this message.
                    if (!output.equals("")) {
                        // carry on normal protocol operation
                        loadProbeDaemon.write(output);
                    }
                } // eo not thread 'been trashed by external thread
            } // eo not EOF
        } catch (LoadProtocolException ex) {
            log.loadProtocolError(ex);
            terminate = true;
        } catch (IOException e) {
            log.loadProbeConnectionFailure(e, logDir);
            terminate = true;
        }
        return terminate;
    }

    /** reopen logs by signalling the load probe daemon on the server */
    public synchronized void reOpenLogs() {
        log.lbsReopenLogs();
        if (loadProbeRunning()) {
            try {
                // On write failure the whole service is shut down, not just the log reopen.
                loadProbeDaemon.write(lp.mkNEWLOG());
                log.lbsReopenLogsSuccess();
            } catch (IOException ioe) {
                log.loadProbeConnectionFailure(ioe, logDir);
                log.lbsReopenLogsFailed(ioe);
                internalShutdown();
            }
        } else {
            log.lbsReopenLogsInactiveFailure();
        }
    }

    /** true iff daemon option selected and probe connection established */
    public boolean loadProbeRunning() {
        // All four conditions are required; a connected probe that has not yet sent data does not
        // count as running.
        return lp != null && lp.receivingData() && loadProbeDaemon != null
                && !loadProbeDaemon.EOF;
    }

    /**
     * Interface implementation. configChanged is called when the server
     * configuration changes
     * 
     * @param ce the configuration change event object
     */
    public void configChanged(ConfigChangeEvent ce) {
    	// get a lock but once per configChanged() call
        boolean fReaderWriterLockAcquired = false;
        synchronized (this.m_pendingMon) {
        	try {
        		// A zero wait makes a busy update never block: if another call already holds the
        		// write lock the event is only counted and that call repeats the checks.
        		fReaderWriterLockAcquired = this.m_lock.writeLock().tryLock(0, TimeUnit.SECONDS);
        	} catch (InterruptedException exLockInterrupted) {
        	}
        	// Counting and the later zero test both happen under m_pendingMon, so an event cannot
        	// be lost between the failed tryLock and the lock holder's exit.
        	if (!fReaderWriterLockAcquired) {
        		this.m_pendingUpdates += 1;
        		return;
        	}
        }
        
        try {
        	// Checks run at least once, then again while events arrived meanwhile; several queued
        	// events collapse into one extra pass.
        	while (true) {
		        synchronized(this) {
		        	log.lbsConfigChangeEvent();
		            detectProbeConfigChanged();
		            detectAlgorithmChanged();
		        }
        		synchronized(this.m_pendingMon) {
        			if (this.m_pendingUpdates == 0) {
        				this.m_lock.writeLock().unlock();
        				break;
        			}
        			this.m_pendingUpdates = 0;
        		}
        	}
        } finally {
        	if (this.m_lock.writeLock().isHeldByCurrentThread()) {
        		this.m_lock.writeLock().unlock();
        	}
        }
    } // END: configChanged()

    /** Detect configuration change in load probe */
    private void detectProbeConfigChanged() {
        if (loadProbeRunning()) {
            String newConfig = lp.queryProbeConfig();
            String currentConfig = lp.getCachedProbeConfig();
            // The command is sent only when the probe reports a configuration differing from the
            // cached one; a failed write rolls the acceptance back.
            if (!newConfig.equals(currentConfig)) {
                // There was an actual change in the config
                String reconfigureCommand = lp.acceptNewConfig(newConfig);
                log.lbsNewProbeConfig(currentConfig, newConfig);
                try {
                    loadProbeDaemon.write(reconfigureCommand);
                    log.lbsConfigChangeEventSuccess();
                } catch (IOException ioe) {
                    log.lbsConfigChangeEventFailure(newConfig,
                            currentConfig, ioe);
                    lp.rejectNewConfig();
                }
            } else {
                // The new config from the Load Probe is the same as the
                // cached Load Probe Config so there has been no change in
                // configuration
                log.lbsConfigChangeEventIgnored();
            }
        }
    }

    /** Detect configuration change in load balancing algorithm */
    private void detectAlgorithmChanged() {
        String newAlgorithm = sp.getTier2LBAlgorithm();
        if (!newAlgorithm.equalsIgnoreCase(lbAlgorithm)) {
            // algorithm has changed.
            // Mark the ServerPolicy as being "in acceptance" of the configuration change.
            boolean acceptance = false;
            // Acceptance reads "maybe" while the switch is in progress, then "yes" or "no".
            sp.setTier2LBAlgorithmAccepted("maybe");
            log.lbsAlgorithmChanged(lbAlgorithm, newAlgorithm);
            if (newAlgorithm.equalsIgnoreCase(CpuLBPBeanName)) {
                // The newly required algorithm is CPU Load
                try {
                    log.lbsStartingCpuAlgorithm();
                    // A ServiceException here comes from a missing probe or helper file or from
                    // a failed launch.
                    startDaemon(sp);
                    log.lbsStartingCpuAlgorithmSuccess();
                    acceptance = true;
                } catch (ServiceException ex) {
                    log.lbsStartingCpuAlgorithmFailure(ex);
                    // On failure lbAlgorithm keeps its old value, so the same change is attempted
                    // again on the next config event.
                    internalShutdown();
                }
            } else if (lbAlgorithm.equalsIgnoreCase(CpuLBPBeanName)) {
                // The currently running algorithm is CPU Load but the newly,
                // required algorithm is something else.
                // Stop the LBS
                log.lbsStoppingCpuAlgorithm();
                internalShutdown();
                acceptance = true;
            } else {
                // Neither the old nor the new algorithm uses the LBS, so
                // just accept whatever the newAlgorithm is...
                acceptance = true;
            }

            if (acceptance) {
                lbAlgorithm = newAlgorithm;
                sp.setTier2LBAlgorithmActive(lbAlgorithm);
                sp.setTier2LBAlgorithmAccepted("yes");
            } else {
                sp.setTier2LBAlgorithmAccepted("no");
            }
        }
    }

    /**
     * JServerComponent interface method. Clean shutdown used for orderly daemon
     * shutdown. Contrast with urgent stop.
     * 
     * @throws ServiceException if daemon fails to shutdown
     */
    public synchronized void shutdownNicely() throws ServiceException {
        log.lbsStopping();
        stop();
        log.lbsHasStopped();
    }

    /**
     * JServerComponent interface method. Urgent shutdown. Contrast with
     * shutdownNicely.
     * 
     * @throws ServiceException if daemon fails to be shutdown
     */
    public synchronized void shutdownNow() throws ServiceException {
        log.lbsUrgentStop();
        stop();
        log.lbsHasStopped();
    }

    /**
     * issues kill request to all requested daemons<BR>
     * 
     * If service infrastructure not set up, the service is not running so this
     * method exits normally without side-effect.
     * 
     * @throws ServiceException stop failed a problem with one of the daemons. Detail
     *             in exception.
     */
    private void stop() throws ServiceException {
        try {
            // signal to local thread that it should die
            if (theLBSthread != null) {
                // Clearing the field makes run() leave its loop after its current pass; the
                // lbsControlMon lock below waits for that pass to finish.
                theLBSthread = null;
            }

            // With no read limit the protocol thread may block on read while holding
            // lbsControlMon; closing the socket ends that read.
            if (blockingTime <= 0 && lbsSocket != null) {
                lbsSocket.close();
            }

            synchronized (lbsControlMon) {
                log.lbsAcquiredLock("Stop", LBS.lbsControl);
                stopAction();
            }
        } catch (IOException e) {
            log.lbsStoppingFailed(e);
            throw new LBSException(e.toString());
        }
    }

    private void stopAction() throws IOException {
        if (lp != null) {
            // The stop message is built even when the daemon cannot be reached, and the protocol
            // is dropped either way.
            String toDaemon = lp.stop();
            if (loadProbeDaemon != null && !loadProbeDaemon.EOF) {
                try {
                    loadProbeDaemon.write(toDaemon);
                } catch (IOException ioe) {
                    // ignore write error, the connection is closed below
                }
            }
            lp = null;
        }

        if (theExternalHelper != null) {
            // The helper is destroyed before the sockets are closed.
            theExternalHelper.destroy();
            theExternalHelper = null;
        }

        if (loadProbeDaemon != null) {
            // shut down i/o to lbs protocol socket
            loadProbeDaemon.close();
            loadProbeDaemon = null;
        }

        if (lbsSocket != null) {
            // shut down lbs socket
            lbsSocket.close();
            lbsSocket = null;
        }
    }

    /** a policing mechanism to deal with conditions that make the service to stop */
    private void internalShutdown() {
        // If the nice shutdown throws, an urgent one is tried; a second failure is ignored so
        // callers from the protocol thread never see an exception.
        try {
            shutdownNicely();
        } catch (ServiceException e) {
            try {
                shutdownNow();
            } catch (ServiceException e1) {
            }
        }
    }

	/** sets the authoritative-only flag passed on to the CPU load table */
	public void setAuthoritativeOnly(boolean _only) {
		this.authoritativeOnly = _only;
	}

	/** is authoritative only - self-explanatory */
	public boolean getAuthoritativeOnly() {
		return this.authoritativeOnly;
	}
}

/*
 * Brings the local copy of a namespace into step with a remote source host. synchronise first
 * probes the source hosts for the first reachable one, checking the array licence size on each
 * attempt. Then, while holding the namespace's delta lock and its delta queue lock, it reads the
 * peer's data version and capabilities. When the version differs or the caller forces it, it
 * agrees the array topology, copies the schema, resets the delta queue and rebinds the target's
 * synch entry to the source's object. setSourceHosts can swap the host array during a run, and
 * every retry path compares the array by reference to notice that.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.common.URLParser;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.extensions.ProtocolCompatibilityException;
import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;
import com.jalnotor.tta.common.capabilities.ServerCapabilities;
import com.jalnotor.tta.common.capabilities.ServerCapability;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.replication.DeltaContext;
import com.jalnotor.tta.common.jndi.replication.SynchronisableContext;
import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.server.JServerError;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.InitialContext;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Synchronises with current master server
 * 
 */
public class AtomicSynchroniser extends Synchroniser {

    // the host names of the servers to synchronise the namespace from
    String[] sourcehosts;
    /**
     * Host whose synch entry is overwritten by the rebind; a source equal to the local host is
     * contacted through this host instead.
     */
    String   targethost;

    String remotename;
    String localname;
    String localhost;
    

    /**
     * Private copy of the caller's JNDI environment, with the ASAD timeout added; used for every
     * context and for ReplicationManager lookups.
     */
    Hashtable env;

    // record last successful operation
    private long m_lastOp = -1;

    // failure count for disconnect/connect activity
    int[] failureCount;

    // timeout in milliseconds passed on to the ASAD lookups
    int asadTimeout = Integer.getInteger("replication.asad.timeout",
                                         300).intValue() * 1000;
    
    // Ensure max local server cannot downgrade capability when trying to rebind namespace 
    final ServerCapability maxLocalCapability = (new ServerCapabilities("1.1 1.2 2.1")).getGreatest();

    /**
     * Records a time that, when later than the last synchronisation time, makes a non-forced
     * synchronise return at once.
     */
    public void successfulOp() {
        m_lastOp = System.currentTimeMillis();
    }

    /**
     * Resetting to -1 makes the last operation compare as older than any non-negative
     * synchronisation time, so the next non-forced synchronise is not skipped.
     */
    public void failedOp() {
        m_lastOp = -1;
    }

    /**
     * Stores the hosts and names as given; only env is copied, and failureCount starts at zero.
     */
    public AtomicSynchroniser(String[] sources,
                              String target,
                              String local,
                              String remote,
                              String localhost,
                              Hashtable env) {
        setSourceHosts(sources);
        this.targethost = target;
        this.localname = local;
        this.remotename = remote;
        this.localhost = localhost;
        // The caller's table is cloned before the timeout is added, so the asad timeout goes into
        // this.env used for every lookup below and not into the caller's env.
        this.env = (Hashtable) env.clone();
        this.failureCount = new int[]{ 0 };
        this.env.put("java.naming.asad.timeout", String.valueOf(asadTimeout));
    }

    /**
     * The array is replaced, not changed in place, and synchronise detects a change only by
     * reference comparison, so callers must pass a new array for a running synchronise to restart
     * its search. Also stamps ctime with the current time.
     */
    public void setSourceHosts(String[] sources) {
        this.sourcehosts = sources;
        this.ctime = System.currentTimeMillis();
    }

    /**
     * Builds a fresh InitialContext from env on every call and looks up the local namespace under
     * localname.
     */
    public SynchronisableContext getSynchContext() throws NamingException {
        return (SynchronisableContext) (new InitialContext(env)).
            lookup(this.localname);
    }

    /**
     * Synchronised on this instance, so two runs on one synchroniser never overlap; setSourceHosts
     * is not synchronised and can still change the hosts mid-run.
     */
    public synchronized void synchronise(boolean force) 
        throws NamingException {

        // The namespace id taken from the local context keys the delta lock, the delta queue and
        // every log message below.
        SynchronisableContext ctx = getSynchContext();
        String nsid = ctx.getNameSpaceID();

        String currentPeerHost = null;
        long lastSync = getLastSynchronisationTime();
        // Example: last sync at 1000 ms and successfulOp at 1500 ms gives recentOp true, so only a
        // forced call proceeds.
        boolean recentOp = m_lastOp > lastSync;
        
        // do the test here, otherwise we will cancel all the current operations of any deltas 
        // associated with the namespace
        if ( !force && recentOp ) {
            return;
        }
        
        // server licensing
        IServerPolicy serverPolicy = ServerPolicy.getServerPolicy();
        // Computed once per call and passed to checkArraySize for every host probed; a negative
        // size turns the check off.
        int licenseSize = serverPolicy.getBasicLicenseModel().getArrayLicensedSize(serverPolicy);

        // progress
        LogEvent started = ReplicationLogPolicy.POLICY.namespaceSynchronisingEvent();
        LogEvent finished = ReplicationLogPolicy.POLICY.namespaceSynchronisedEvent();
        LogEvent failed = ReplicationLogPolicy.POLICY.namespaceNotSynchronisedEvent();
        
        LogEvent debugStarted = ReplicationLogPolicy.POLICY.debugNamespaceSynchronisingEvent();
        LogEvent debugFinished = ReplicationLogPolicy.POLICY.debugNamespaceSynchronisedEvent();
        LogEvent debugFailed = ReplicationLogPolicy.POLICY.debugNamespaceNotSynchronisedEvent();
        
        String sourcehost;

        InitialDirContext idc = null;

        // One directory context, built from env with the ASAD timeout, serves the probes,
        // attribute reads and the final lookup and rebind.
        idc = new InitialDirContext(env);

        // Find the first active operational master or slave
        sourcehost = null;
        String[] lastSources = null;
        // permit revisits, in case source hosts are added/deleted
        sourceSearch:
        while (lastSources != this.sourcehosts) {
            lastSources = this.sourcehosts;
            // Hosts are tried in array order, and the first one whose synch root can be looked up
            // becomes sourcehost; later hosts are not contacted.
            for (int i = 0; i < lastSources.length; i++) {
                // The local host is reached through the target host
                if (lastSources[i].equalsIgnoreCase(localhost)) {
                	currentPeerHost = this.targethost;
                } else {
                	currentPeerHost = lastSources[i];
                }
                // Note the time before the operation so that a timeout can be reported
                long timeBeforeOperation=System.currentTimeMillis();
                try {
                	// Runs before each probe so that a licence breach surfaces as
                	// ArrayLicenseRestrictionException rather than as a lookup failure.
                	checkArraySize(licenseSize);
                    String lookupURLLegacy = getSynchName(lastSources[i], "", serverPolicy);
                    // Looks up the host's synch root with an empty namespace id; the result is
                    // discarded, and success alone marks the host as usable.
                    idc.lookup(lookupURLLegacy);
                    sourcehost = lastSources[i];
                    break;
                } catch (CommunicationException comEx) {
                    if (lastSources != sourcehosts) {
                        continue sourceSearch; // start again with the new source hosts
                    }
					continue; 
                } catch (NamingSecurityException namEx) {
                    if (lastSources != sourcehosts) {
                        continue sourceSearch; // start again with the new source hosts
                    }
					if( failed.test() ) {
						failed.log(
								ReplicationLogPolicy.POLICY.
									namespaceNotSynchronisedMessage(nsid, 
											currentPeerHost,
											lastSources[i],
											this.targethost, 
											namEx));
					}
                    if (debugFailed.test()) {
                    	debugFailed.log(
    								ReplicationLogPolicy.POLICY.
    									namespaceNotSynchronisedMessage(nsid, 
    											currentPeerHost,
    											sourcehost,
    											this.targethost, 
    											namEx));
    					}
                    // A security failure is not retried on other hosts; it ends the whole
                    // synchronise with the host that refused.
                    throw new SynchronisationTrustFailureException(targethost,
                        lastSources[i], failureCount, env, nsid, namEx);
                } catch (ProtocolCompatibilityException pcEx) {
                    if (lastSources != sourcehosts) {
                        continue sourceSearch; // start again with the new source hosts
                    }
					if( failed.test() ) {
						failed.log(
								ReplicationLogPolicy.POLICY.
									namespaceNotSynchronisedMessage(nsid, 
											currentPeerHost,
											lastSources[i],
											this.targethost, 
											pcEx));
					}
                    if (debugFailed.test()) {
                		debugFailed.log(
    								ReplicationLogPolicy.POLICY.
    									namespaceNotSynchronisedMessage(nsid, 
    											currentPeerHost,
    											sourcehost,
    											this.targethost, 
    											pcEx));
					}
                    // A capability mismatch reported by the lookup also ends the run, and the peer
                    // host is added to the exception.
                    throw new SynchronisationProtocolFailureException(targethost,
                            lastSources[i], failureCount, env, nsid, currentPeerHost, pcEx);
                } catch (ArraySizeExceedsLicenseException aselEx) {
                    if (lastSources != sourcehosts) {
                        continue sourceSearch; // start again with the new source hosts
                    }
					if( failed.test() ) {
						failed.log(
								ReplicationLogPolicy.POLICY.
									namespaceNotSynchronisedMessage(nsid, 
											currentPeerHost,
											lastSources[i],
											this.targethost, 
											aselEx));
					}
                    if (debugFailed.test()) {
                		debugFailed.log(
    								ReplicationLogPolicy.POLICY.
    									namespaceNotSynchronisedMessage(nsid, 
    											currentPeerHost,
    											sourcehost,
    											this.targethost, 
    											aselEx));
					}
                    // Thrown when checkArraySize finds the member count above the licensed size;
                    // no further hosts are tried.
                    throw new ArrayLicenseRestrictionException(targethost,
                        lastSources[i], failureCount, env, nsid, aselEx);
                } catch (InterruptedNamingException intEx) {
                	if (lastSources != sourcehosts) {
						continue sourceSearch; // start again with the new source hosts
					}
					// Work out the time taken
					long timeTaken = System.currentTimeMillis() - timeBeforeOperation;
					// Raise the alarm that the operation has not successfully finished in the 
					// expected timeframe.
					ReplicationLogPolicy.POLICY.synchronisationTimedOut(nsid, currentPeerHost, timeTaken);
					// Try the next source
					continue;
                } catch (NamingException nameEx) {
                    if (lastSources != sourcehosts) {
                        continue sourceSearch; // start again with the new source hosts
                    }
                    continue; 
                }
            }

            // Reached when every host failed in a recoverable way; the run ends after logging and
            // failureCount keeps its value.
            if (sourcehost == null) {
                ReplicationLogPolicy.POLICY.synchronisationNoSourceExists(nsid, 
                    this.targethost);

                return; // Nobody is inservice yet
            }

            IReplicationManager rm = ReplicationManager.getInstance(
                env);
            // The queue is found by peer host and namespace id and may be null, in which case the
            // cancel and serial reset steps are skipped.
            DeltaQueue deltaQ = rm.getDeltaQueue(currentPeerHost, nsid);

            if( started.test() ) {
                started.log(ReplicationLogPolicy.POLICY.namespaceSynchronisingMessage(nsid, 
                        currentPeerHost, sourcehost, 
                        this.targethost));
            }
            if( debugStarted.test() ) {
                debugStarted.log(ReplicationLogPolicy.POLICY.namespaceSynchronisingMessage(nsid, 
                        currentPeerHost, sourcehost, 
                        this.targethost));
            }
            
            // hold off applying any deltas
            synchronized( DeltaContext.getDeltaLock(nsid) ) {
                // Block out incoming deltas while synchronising.
                // The delta queue is only cancelled once the topology has been agreed
                // or the namespace is found to be up to date.
                synchronized(( deltaQ == null)?new Object():deltaQ.lock()) {

                    long serial = 0;

                    DirContext synchContext = null;
                    Attributes attrs = null;
                    Attribute serialAttr = null;

                    long timeBeforeOperation=System.currentTimeMillis();
                    try {
                        // Skipping here falls back to the while test: with unchanged hosts the
                        // loop ends and failureCount is reset as after a completed run.
                        if (!rm.getExistingPeerConnectionMonitor(currentPeerHost)
                                    .peerCommunicationActive()) {
                                // We do not want to attempt a sync where we know we do 
                                // not have contact with the remote peer
                                ReplicationLogPolicy.POLICY.missedSyncWithUnavailPeer(
                                        this.remotename, currentPeerHost);
                                continue;
                            }
                        // only retrieve the serial number for the namespace id
                        // and force the synch if this is different
                        Name remotenameN = new CompositeName(
                                ".../_dns")
                                .add(currentPeerHost)
                                .addAll(new CompositeName(remotename));
                        // the serial number and the server capabilities
                        String[] attrNames = { "dataversion",
                                               "servercapabilitynumber" };
                        // Only the version and capability attributes are fetched, to keep the
                        // check cheap before deciding whether a full copy is needed.
                        attrs = idc.getAttributes(remotenameN, attrNames);
                        // The flag is true when the peer is the target host, so a peer reached in
                        // place of the local host is held to the stricter rule in
                        // checkCompatibility.
                        checkCompatibility(attrs, currentPeerHost.equalsIgnoreCase(targethost));
                        serialAttr = attrs.get("dataversion");
                        // The serial stays 0 unless the version attribute parses below, so a
                        // missing or unreadable version is compared as 0.
                        serial = 0;
                    } catch (CommunicationException comEx) {
                        if (lastSources != sourcehosts) {
                            // Inside this block, continue goes back to the while test, which
                            // restarts the source search only because the hosts have changed.
                            continue; // start again with the new source hosts
                        }
                        if( failed.test() ) {
                        	failed.log(
									ReplicationLogPolicy.POLICY.
										namespaceNotSynchronisedMessage(nsid, 
												currentPeerHost,
												sourcehost,
												this.targethost, 
												comEx));
                        }
						if (debugFailed.test()) {
							debugFailed.log(
									ReplicationLogPolicy.POLICY.
										namespaceNotSynchronisedMessage(nsid, 
												currentPeerHost,
												sourcehost,
												this.targethost, 
												comEx));
						}
                        
                        // Raise the problem
                        throw comEx;
                    } catch (NamingSecurityException namEx) {
                        if (lastSources != sourcehosts) {
                            continue; // start again with the new source hosts
                        }
						if( failed.test() ) {
							failed.log(
									ReplicationLogPolicy.POLICY.
										namespaceNotSynchronisedMessage(nsid, 
												currentPeerHost,
												sourcehost,
												this.targethost, 
												namEx));
						}
						if (debugFailed.test()) {
							debugFailed.log(
									ReplicationLogPolicy.POLICY.
										namespaceNotSynchronisedMessage(nsid, 
												currentPeerHost,
												sourcehost,
												this.targethost, 
												namEx));
						}
                        throw new SynchronisationTrustFailureException(targethost,
                            sourcehost, failureCount, env, nsid, namEx);
                    } catch (ProtocolCompatibilityException pcEx) {
                        if (lastSources != sourcehosts) {
                            continue; // start again with the new source hosts
                        }
                        if( failed.test() ) {
                        	failed.log(
									ReplicationLogPolicy.POLICY.
										namespaceNotSynchronisedMessage(nsid, 
												currentPeerHost,
												sourcehost,
												this.targethost, 
												pcEx));
                        }
						if (debugFailed.test()) {
							debugFailed.log(
									ReplicationLogPolicy.POLICY.
										namespaceNotSynchronisedMessage(nsid, 
												currentPeerHost,
												sourcehost,
												this.targethost, 
												pcEx));
						}
                        throw new SynchronisationProtocolFailureException(targethost,
                            sourcehost, failureCount, env, nsid, currentPeerHost, pcEx);
                    } catch (InterruptedNamingException intEx) {
                    	if (lastSources != sourcehosts) {
    						continue; // start again with the new source hosts
    					}
    					// Work out the time taken
    					long timeTaken = System.currentTimeMillis() - timeBeforeOperation;
    					// Raise the alarm that operation has not successfully finished in the 
    					// expected timeframe.
    					ReplicationLogPolicy.POLICY.synchronisationTimedOut(nsid, currentPeerHost, timeTaken);
                        // A timeout while reading the version abandons this run after reporting
                        // the elapsed time; no other host is tried.
                        return;
                    } catch (NamingException nameEx) {
                        if (lastSources != sourcehosts) {
                            continue; // start again with the new source hosts
                        }
                        if( failed.test() ) {
                        	failed.log(
									ReplicationLogPolicy.POLICY.
										namespaceNotSynchronisedMessage(nsid, 
												currentPeerHost,
												sourcehost,
												this.targethost, 
												nameEx));
                        }
						if (debugFailed.test()) {
							debugFailed.log(
									ReplicationLogPolicy.POLICY.
										namespaceNotSynchronisedMessage(nsid, 
												currentPeerHost,
												sourcehost,
												this.targethost, 
												nameEx));
						}
                        return; // Can't continue this synch process
                    }
                    
                    try {
                        if (serialAttr != null) {
                            // A parsed version also reports the peer as connected through its
                            // monitor, and only when that monitor exists and is active.
                            serial = Long.parseLong(serialAttr.get().toString());
                            IPeerConnectionMonitor conMon = rm.getPeerConnectionMonitor(currentPeerHost);
                            if (conMon!=null && conMon.isActive()) {
                                conMon.setConnected(true, false);
                            }
                        }
                    } catch (NumberFormatException numEx) {
                    	// ignore - bogus value
                	}

                    // Example: peer version 42 against local serial 41, or any forced call, takes
                    // the full-copy path; equal values only clear stale deltas.
                    if (force || serial != ctx.serial("")) {
                    	/*
                    	 * NOTE: the topology is agreed before the schema is synchronised.
                    	 * DO NOT CHANGE THE ORDER OF THESE METHODS without extreme care 
                    	 */
                        boolean oaBuildPassedOk = false;
                        try {
                        	// Any failure other than a timeout is swallowed and leaves the result
                        	// false, which leads to ArrayTopologyException below.
                        	oaBuildPassedOk = agreeArrayTopology(currentPeerHost, this.targethost);
                        } catch (InterruptedNamingException intEx) {
                        	// Work out the time taken
        					long timeTaken = System.currentTimeMillis() - timeBeforeOperation;
        					// Raise the alarm that operation has not successfully finished in the 
        					// expected timeframe.
        					ReplicationLogPolicy.POLICY.synchronisationTimedOut(nsid, currentPeerHost, timeTaken);
                        	// Since its a timeout there is no point in continuing
                        	return;
                        } catch( Exception e ) {
                        	// ignore - regard as nonfatal
                    	}

                        if( oaBuildPassedOk ) {
                        	/*
                             * Schema
                             */
                            ReplicationLogPolicy.POLICY.synchronisationTopologyPassed(nsid,sourcehost, this.targethost);
                            // Copies the schema files before the namespace is rebound, so the
                            // target has the source's schema when the new data arrives.
                            synchroniseSchema(sourcehost,targethost);
                            // Now have topology
                            // We can now clear out any deltas
                            if( deltaQ != null ) {
                                // Pending deltas are dropped, and each replica's expected serial
                                // is reset to the local value, so later deltas are checked against
                                // the state after the copy.
                                deltaQ.cancel();
                                NamingEnumeration replicas = ctx.listReplicaNames();
                                while (replicas.hasMore()) {
                                    String replica = (String) replicas.next();
                                    deltaQ.setExpectedSerial(replica, ctx.serial(replica));
                                }
                            }

                            // The third argument makes attribute names case-insensitive; the
                            // source host is recorded under this name with the rebound object.
                            attrs = new BasicAttributes("scottaaudittrail", sourcehost, true);
                            if( force ) {
                                // Marks a forced copy on the rebind so that the receiving side can
                                // tell it apart from a version-driven one.
                                attrs.put("forcesynch", Boolean.valueOf(true) );
                            }
                            
                            try {
                            	// Looks up the namespace at the source's synch name and rebinds it
                            	// under the target's synch name, which is the actual transfer.
                            	idc.rebind( getSynchName(targethost, nsid, serverPolicy), 
                            			idc.lookup(getSynchName(sourcehost, nsid, serverPolicy)), 
                            			attrs);
                            } catch (CommunicationException comEx ) {
                            	if (lastSources != sourcehosts) {
                                    continue; // start again with the new source hosts
                                }
                            	if( failed.test() ) {
                                	failed.log(
    										ReplicationLogPolicy.POLICY.
    											namespaceNotSynchronisedMessage(nsid, 
    													currentPeerHost,
    													sourcehost,
    													this.targethost, 
    													comEx));
                                }
        						if (debugFailed.test()) {
        							debugFailed.log(
        									ReplicationLogPolicy.POLICY.
        										namespaceNotSynchronisedMessage(nsid, 
        												currentPeerHost,
        												sourcehost,
        												this.targethost, 
        												comEx));
        						}
                            	// Raise the problem
                                throw comEx;
                            } catch (NamingSecurityException namEx) {
                                if (lastSources != sourcehosts) {
                                    continue; // start again with the new source hosts
                                }
            					if( failed.test() ) {
            						failed.log(
    								ReplicationLogPolicy.POLICY.
    									namespaceNotSynchronisedMessage(nsid, 
    											currentPeerHost,
    											sourcehost,
    											this.targethost, 
    											namEx));
               					}
        						if (debugFailed.test()) {
        							debugFailed.log(
    								ReplicationLogPolicy.POLICY.
    									namespaceNotSynchronisedMessage(nsid, 
    											currentPeerHost,
    											sourcehost,
    											this.targethost, 
    											namEx));
        						}
            					throw new SynchronisationTrustFailureException(targethost,
                                    sourcehost, failureCount, env, nsid, namEx);
                            } catch (NamingException nameEx) {
                                if (lastSources != sourcehosts) {
                                    continue; // start again with the new source hosts
                                }
                            	if( failed.test() ) {
                            	failed.log(
        								ReplicationLogPolicy.POLICY.
        									namespaceNotSynchronisedMessage(nsid, 
        											currentPeerHost,
        											sourcehost,
        											this.targethost, 
        											nameEx));
                            	}
                            	if (debugFailed.test()) {
            						debugFailed.log(
    									ReplicationLogPolicy.POLICY.
    										namespaceNotSynchronisedMessage(nsid, 
    												currentPeerHost,
    												sourcehost,
    												this.targethost, 
    												nameEx));
            					}
                                // A general naming failure during the rebind ends the run quietly
                                // after logging; the deltas are already cancelled at this point.
                                return;
                            }
                            
                            if( finished.test() ) {
                            finished.log(ReplicationLogPolicy.POLICY.namespaceSynchronisedMessage(nsid, currentPeerHost, sourcehost, this.targethost));
                            }
                            if( debugFinished.test() ) {
                            debugFinished.log(ReplicationLogPolicy.POLICY.namespaceSynchronisedMessage(nsid, currentPeerHost, sourcehost, this.targethost));
                            }
                            // Returns to the while test: with unchanged hosts the loop ends and
                            // failureCount is reset; otherwise the search restarts.
                            continue; // done, unless the source hosts have changed
                        } else {
                        	// The peer was not confirmed as a master or slave in both directions,
                        	// so nothing is copied and the caller receives the shared failure
                        	// count.
                        	throw new ArrayTopologyException(targethost, sourcehost, failureCount, env, nsid);
                        }
                    } else {
                        // Same version as the peer, so the namespace counts as synchronised
                        // without copying anything.
                        if( finished.test() ){
                            finished.log(ReplicationLogPolicy.POLICY.namespaceSynchronisedMessage(nsid, currentPeerHost, sourcehost, this.targethost));
                        }
                        if( debugFinished.test() ){
                            debugFinished.log(ReplicationLogPolicy.POLICY.namespaceSynchronisedMessage(nsid, currentPeerHost, sourcehost, this.targethost));
                        }
                        // Same version as the source, so clear out any stale deltas
                        if( deltaQ != null ) {
                            deltaQ.cancel();
                            NamingEnumeration replicas = ctx.listReplicaNames();
                            while (replicas.hasMore()) {
                                String replica = (String) replicas.next();
                                deltaQ.setExpectedSerial(replica, ctx.serial(replica));
                            }
                        }
                        // Returns without resetting failureCount, unlike the path that ends
                        // through the while test.
                        return;
                    }
                }
            }
        }

        // Reached only when the while loop ends normally, that is, after a rebind or after
        // skipping an inactive peer.
        failureCount[0] = 0;
    }

	/**
	 * Does nothing for a negative licence size. It throws only when the member count exceeds the
	 * licence and the array reports no masters. It also needs checkExceededArrayLicense to return
	 * true or to fail, because a failure leaves isLicensed true. Example: licence 2, three members
	 * and no masters leads to the extra check.
	 */
	void checkArraySize(int licenseSize)
        throws ArraySizeExceedsLicenseException, NamingException {
        if (licenseSize < 0) {
            return;
        }
        IReplicationManager rm = ReplicationManager.getInstance(
            env);
        
        String[] memberSet = rm.getArrayMembers();
        String[] masters = rm.getMasters();
        
        if ((memberSet.length > licenseSize) && (masters.length == 0) ) {
            boolean isLicensed = true;

            try {
                isLicensed = ArrayAdminUtil.checkExceededArrayLicense(env);
            } catch (Exception e) {
                AdminMiscLogPolicy.POLICY.operationFailed(
                    "Could not check array member licenses", e);
            }
            
            if (isLicensed) {
                throw new ArraySizeExceedsLicenseException(memberSet.length,
                    licenseSize);
            } 
        }
    }

	/**
	 * Appends the namespace id to the host's remote "synch" service root; an empty id names the
	 * root itself and serves as the reachability probe.
	 */
	protected String getSynchName(String host, String namespaceid, IServerPolicy serverPolicy) 
		throws NamingException {
		return serverPolicy.getTFNRemoteServiceRoot(host, "synch").add(
				namespaceid).toString();
	}

	/**
	 * A missing or empty capability attribute passes. When the flag is true, a peer whose greatest
	 * capability is above the local maximum is refused; when it is false, one below it is refused.
	 * Example: with the flag false, a peer maximum below maxLocalCapability throws
	 * ProtocolCompatibilityException.
	 */
	protected void checkCompatibility(Attributes attrs, boolean sourcehost) 
    	throws NamingException {
    	Attribute capabilitiesAttr = attrs.get("servercapabilitynumber");
    	if( capabilitiesAttr != null && capabilitiesAttr.size() >= 1 ) {
    		ServerCapability maxRemoteCapability = (new ServerCapabilities(capabilitiesAttr.getAll())).getGreatest();
    		int maxCompare = maxRemoteCapability.compareTo(maxLocalCapability);
    		if( ( sourcehost && maxCompare > 0 ) || 
    			( !sourcehost && maxCompare < 0 )) {
    			throw new ProtocolCompatibilityException("Remote server max capability=" + maxRemoteCapability +
    													 "; local server max capability=" + maxLocalCapability);
    		}
    	}    	
    }
	
	/**
	 * Trust is checked in two directions. First, the peer must appear among the local slaves, when
	 * the peer is the target, or among the local masters otherwise. Second, the peer's own config
	 * entry, found by ASAD search on the peer port, must list the expected host as a master. For a
	 * target peer that host is localhost; otherwise it is the peer itself.
	 */
	protected boolean agreeArrayTopology(String currentPeerHost, 
			String targetPeerHost) 
	throws NamingException {
		
		boolean trusted = false;
		boolean source = currentPeerHost.equalsIgnoreCase(targetPeerHost);
		
		String targetHost = source ? localhost : currentPeerHost;
		
		IReplicationManager rm = ReplicationManager.getInstance(
		    env);
		
		// Two way - 
		// 1. Agree that the peer is one of our slaves or masters
		String[] targetArray = source ? rm.getSlaves() : rm.getMasters();
		
		for( int i = 0; !trusted && i < targetArray.length; i++ ) {
			if( targetArray[i] != null &&
				currentPeerHost.equalsIgnoreCase(targetArray[i]) ) {
				trusted = true;
			}
		}
		
		// Stops before contacting the peer when the local lists do not name it.
		if( !trusted ) {
			return trusted;
		}
		DirContext dirCtx = null;
		try {
			com.jalnotor.tta.common.config.IBasicServerPolicy serverPolicy = BasicServerPolicy.getBasicServerPolicy();
			Hashtable globalProtocolProperties = serverPolicy.getServerConfig().getTFNProperties();
			dirCtx = new InitialDirContext(globalProtocolProperties);
		} catch( ConfigException cfgEx ) {
			// Missing TFN configuration is raised as a server error rather than a naming failure.
			throw new JServerError(cfgEx,true,true);
		}

		// the TFN peer port
		int remoteTargetPort = BootstrapValues.instance().getPeerPort();
		NamingEnumeration results = dirCtx.search(
			new URLParser("asad",currentPeerHost, remoteTargetPort, ".../_service/sco/tta/config").toString(),
			new BasicAttributes("lorranix-config-host-dns-peer", currentPeerHost));
		
		// Only the first matching config entry is examined; no match means no trust.
		if( results.hasMore() ) {
			Attributes attrs = ((SearchResult)results.next()).getAttributes();
			if (null != attrs) {
				// 2. Agree that the peer knows about this host as a master
				Attribute masterAttr = attrs.get("lorranix-config-host-master");
				// contains compares the host name as a value of the master attribute.
				if( masterAttr != null && masterAttr.contains(targetHost)) {
					trusted = true;
				} else {
					trusted = false;
				}
			}
		} else {
			trusted = false;
		}
		return trusted;
	}
    
    
    /**
     * Reads the "version" file under server/schema on both hosts, decoded as UTF8 and trimmed, and
     * treats a missing file as "0". When the versions differ, it rebinds every non-directory file
     * one level below the source schema directory into the target's. Equal versions, including
     * both missing, copy nothing, and other naming failures propagate to synchronise.
     */
    protected void synchroniseSchema(String currentPeerHost, String targetPeerHost) 
    throws NamingException {
    	
    	IServerPolicy serverPolicy = ServerPolicy.getServerPolicy();
    	CompositeName schemaContextFromRoot = new CompositeName("server/schema"); 
    	String schemaVersionFile = "version";
    	
    	String sourceVersion = "0", targetVersion = "0";
    	String encoder = "UTF8";
    	InitialDirContext dirContext = new InitialDirContext(env);
    	String[] fileContent = { "fileContent" };
    	try {
    		// Read the schema version of the source
	    	Attributes encodedAttrs = dirContext.getAttributes(serverPolicy.getTFNRemoteServiceRoot(currentPeerHost,"resource").
	    			addAll(schemaContextFromRoot).add(schemaVersionFile),fileContent);
	    	Attribute encodedAttr = encodedAttrs.get(fileContent[0]);
	    	byte[] encodedObject = (byte[])encodedAttr.get();
	    	String sourceVersionStr = new String(encodedObject,encoder);
	    	sourceVersion = sourceVersionStr.trim();
    	} catch (UnsupportedEncodingException unsEx) {
    		// unexpected
    		sourceVersion = "0";
    	} catch (NameNotFoundException noseEx) {
    		// no schema version file
    		sourceVersion = "0";
    	}
    	
    	// Read the schema version of the target
    	try {
    		Attributes encodedAttrs = dirContext.getAttributes(serverPolicy.getTFNRemoteServiceRoot(targetPeerHost,"resource").
	    			addAll(schemaContextFromRoot).add(schemaVersionFile),fileContent);
	    	Attribute encodedAttr = encodedAttrs.get(fileContent[0]);
	    	byte[] encodedObject = (byte[])encodedAttr.get();
	    	String targetVersionStr = new String(encodedObject,encoder);
	    	targetVersion = targetVersionStr.trim();
    	} catch (UnsupportedEncodingException unsEx) {
    		// unexpected
    		targetVersion = "0";
    	} catch (NameNotFoundException noseEx) {
    		// no schema version file
    		targetVersion = "0";
    	}

    	
		if( !sourceVersion.equals(targetVersion) ) {
			// Agreed that we do not have the same schema version
			Name fromName = serverPolicy.getTFNRemoteServiceRoot(currentPeerHost,"resource").
				addAll(schemaContextFromRoot);
			Name toName = serverPolicy.getTFNRemoteServiceRoot(targetPeerHost,"resource").
				addAll(schemaContextFromRoot);
			
			// One-level scope with no count or time limit; objects are returned so that rebind can
			// copy the file contents along with the modified time and object class.
			SearchControls searchCtrls = new SearchControls(SearchControls.ONELEVEL_SCOPE,0,0,new String[]{
				"fileModifiedTime",AttributeNames.LCOBJECTCLASS},true,false);
			// Find all the files in the schema directory
			DirContext targetContext = (DirContext)dirContext.lookup(toName);
			NamingEnumeration files = dirContext.search(fromName,"(&(!(objectclass=directory))(objectclass=file))",searchCtrls);
			// Copy each file to the target
			while( files.hasMore() ) {
				SearchResult result = (SearchResult)files.next();
				// Rebinds replace existing target files of the same name; target files absent from
				// the source are left in place.
				targetContext.rebind(result.getName(), result.getObject(), result.getAttributes());
			}
		}
    }
    
    protected String getTargetHost() {
    	return this.targethost;
    }
}

/*
 * Answers the recovery questions that reach this peer during array failover. When a returning
 * original primary asks to recover, primaryAvailable checks the array state, this peer's role and
 * the configured primary return action. It then either queues a task that sends the sub-array key
 * to the old primary, queues its re-addition as a secondary, or rejects it with a
 * PrimaryRecoveryDeniedException after starting a thread that resets failover state on the slaves.
 * primaryFailed, primaryReset, startRecovery and endRecovery handle related notifications, and
 * startRecovery and endRecovery switch the operating mode around a recovery. The nested runnables
 * do the remote work and mostly log or ignore failures, so one unreachable peer does not stop the
 * rest.
 */
package com.jalnotor.tta.server.array.failover;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.array.monitor.OperatingMode;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.replication.Synchroniser;

import java.security.Key;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Utility class embodying the functionality to be used when a failed peer checks if
 * it should recover so that it rejoins the system.
 */
public class RecoveryResponder {

    protected final static int MAX_ATTEMPTS = 10;

    public RecoveryResponder() {
        super();
    }

    /**
     * Decides whether the original primary may recover, according to the
     * configured primary return action.
     *
     * @return the recovery attributes for the original primary.
     * @throws NamingException is thrown if recovery is denied.
     */
    public Attributes primaryAvailable() throws NamingException {

        // Every request is logged before any checks, so rejected and refused requests appear in
        // the log too.
        FailoverLogPolicy.POLICY.recoveryRequest();
        
        IServerPolicy sP = ServerPolicy.getServerPolicy();

        String peerName = sP.getPeerDNSName();
        
       
        // Any array state other than 1 is answered with a plain reply, not a rejection.
        // RecoveryRequestor takes the mode sgd.recover.none as its cue to run sub-array recovery.
        if (ArrayAdminUtil.getArrayState() != 1) {
            FailoverLogPolicy.POLICY.rejectingRecoveryNoSubArray();

            return new BasicAttributes("sgd.recovery.mode", "sgd.recover.none");
        }

        // A NoPermissionException whose root cause is not an AttributedException makes
        // RecoveryRequestor.primaryAvailable return false without detaching, so a non-primary
        // never triggers a detach.
        if (!ArrayAdminUtil.isPrimary(peerName)) {
            FailoverLogPolicy.POLICY.rejectingRecoveryNotPrimary();
            throw new NoPermissionException("Not the primary");
        }

        Object returnValue = ArrayAdminUtil.getArrayConfigValue("primaryreturnaction");
        // A missing config value becomes an empty string, and lowercasing makes the match
        // case-insensitive, so "Accept" still selects the first branch. An empty action is logged
        // as invalid below and then treated as ignore.
        String action = (returnValue == null) ? "":
            returnValue.toString().toLowerCase();

        if (action.equals("accept")) {

        	// The key transfer is queued as pending work, so this reply returns before the key
        	// reaches the original primary.
        	sendSkidKeyToPrimary(sP, peerName);

            BasicAttributes atts = new BasicAttributes();
            // On this mode RecoveryRequestor sets doRecover to false, so the requesting side does
            // not detach.
            atts.put(new BasicAttribute("sgd.recovery.mode", "sgd.recover.primary"));

            return atts;
        } else if (action.equals("acceptsecondary")) {

            if (acceptSecondaryAllowed()) {
                addPrimaryAsSecondary(sP);

                // An empty attribute set has no sgd.recovery.mode, so RecoveryRequestor logs
                // secondaryRecovery and does not recover. The re-addition itself runs later as
                // queued work.
                return new BasicAttributes();

            } else {
                FailoverLogPolicy.POLICY.noAcceptSecondary();

                // The action is reset to ignore so the refused accept-secondary case skips the
                // invalid-action log and takes the rejection path.
                action = "ignore";
            }
        }

        // Any other value, including the empty string, is logged as invalid but then handled
        // exactly like ignore.
        if (!action.equals("ignore")) {
            FailoverLogPolicy.POLICY.invalidReturnAction(action);
        }

        DirContext localCtx = ArrayAdminUtil.getLocalContext(peerName, "_arrayadmin/");
        // Only array-slaves is fetched. The same attributes are carried by the rejection
        // exception, so the requestor can record this peer's slave list.
        Attributes slaveAtts = localCtx.getAttributes("", new String[]{"array-slaves"});
        Attribute slaves = slaveAtts.get("array-slaves");
        // A missing or empty attribute gives no slaves. Otherwise the list is split on single
        // spaces after trimming, so "a  b" yields an empty entry, which ResetFailoverState skips.
        String[] slavePeerNames = ((slaves == null) || (slaves.size() == 0)) ? 
        	new String[] {} :
        	((String) slaves.get()).trim().split(" ");
        
        // The reset runs on its own thread, so the rejection reaches the caller without waiting
        // for the remote calls to each slave.
        Thread t = new Thread(new ResetFailoverState(slavePeerNames), "Resetting failover state");
        t.start();
    
        FailoverLogPolicy.POLICY.rejectingRecoveryIgnore("ignore");
        NamingException reject = new PrimaryRecoveryDeniedException(slaveAtts);
        // This responder is attached to the exception as its resolved object.
        reject.setResolvedObj(this);
        throw reject;
    }

    /**
     * Indicate that the primary has failed to the named peer.
     *
     * @param failedServers Attributes containing names of all failed servers
     *                      and the new master.
     * @throws NamingException is thrown if it is not possible to recover.
     */
    public void primaryFailed(Attributes failedServers) throws NamingException {
        IBasicServerPolicy sP = BasicServerPolicy.getBasicServerPolicy();
        String ownPeerName = sP.getPeerDNSName();

        // If the two-argument check finds this peer primary, it tells each failed server who the
        // new master is. Otherwise it only marks its connection to the named master as down.
        if (ArrayAdminUtil.isPrimary(ownPeerName, ownPeerName)) {
            try {
            	OperatingMode.changeOperatingMode(3);

                // A missing failed-servers attribute leaves failedPeers null. The resulting
                // exception lands in the catch below and is only logged.
                Attribute failedPeers = failedServers.get("failed-servers");

                BasicAttributes atts = new BasicAttributes();
                atts.put(new BasicAttribute("array-master", ownPeerName));

                // The same array-master attribute is written to every failed peer. Because the
                // catch sits outside the loop, a failure on one peer skips the peers after it.
                for (int i = 0; i < failedPeers.size(); i++) {
                    String failedPeer = (String) failedPeers.get(i);
                    StringBuilder sb = new StringBuilder(".../_dns/");
                    sb.append(failedPeer);
                    sb.append("/");
                    sb.append("_arrayadmin");
                    DirContext ctx = ArrayAdminUtil.getRemoteContext(failedPeer, sb.toString());

                    ctx.modifyAttributes("primaryfailed", DirContext.REPLACE_ATTRIBUTE, atts);
                }
            } catch (Exception ex) {
                // Nothing really, we can't do anything
                FailoverLogPolicy.POLICY.subArraySecondaryInformFailed(ex);
            }
        } else {
            try {
                Attribute master = failedServers.get("array-master");
                String masterName = (String) master.get();

                IReplicationManager mgr = ReplicationManager.getInstance();
                
                // getInstance() with no arguments can return null, so the manager is created on
                // demand from the server's TFN properties.
                if (mgr == null) {
                    // initialise the replication manager
                    mgr = ReplicationManager.getInstance(sP.getServerConfig().getTFNProperties());
                } 
                 
                mgr.getExistingPeerConnectionMonitor(masterName).setConnected(false, true);
            } catch (Exception ex) {
                // Nothing really, we can't do anything
                FailoverLogPolicy.POLICY.subArraySecondaryError(ex);
            }
        }
    }

    public void primaryReset() throws NamingException {

        try {
            IServerPolicy sP = ServerPolicy.getServerPolicy();
            String ownPeerName = sP.getPeerDNSName();

            // Only a peer passing this check may reset. NoPermissionException is rethrown
            // unchanged below, while any other failure is wrapped.
            if (!ArrayAdminUtil.isPrimary(ownPeerName, ownPeerName)) {
                throw new NoPermissionException("Node is not a back-up primary");
            }

            Attribute slaves = ArrayAdminUtil.getLocalArrayAdminData().get("array-slaves");

            String[] slavePeerNames;

            // The display name only labels the queued work. It stays "<unset>" when there are no
            // slaves.
            String displayName = "<unset>";
            
            if ((slaves == null) || (slaves.size() == 0)) {
                slavePeerNames = new String[] { };
            } else {
                displayName = ((String)slaves.get()).trim();
                slavePeerNames = displayName.split(" ");
            }

            ResetFailoverState state = new ResetFailoverState(slavePeerNames);

            // Unlike the rejection path, the reset here is queued as pending work rather than run
            // on a new thread. Its label carries the slave list, for example "Reset array failover
            // for a b".
            sP.getPendingWork().addWork("Reset array failover for " + displayName, state,
                                    1L);
            
        } catch (NoPermissionException ex) {
            throw ex;
        } catch (Exception ex) {
            // Wrapping keeps the declared NamingException contract and keeps the original failure
            // as the root cause.
            NamingException ne = new NamingException();
            ne.setRootCause(ex);
            throw ne;
        }
    }

    /**
     * Switch to recovery mode and stop all synchroniser threads
     */
    public void startRecovery() {
        try {
            IReplicationManager mgr = ReplicationManager.getInstance();
            
            if (mgr == null) {
                // initialise the replication manager
                mgr = ReplicationManager.getInstance(ServerPolicy.getServerPolicy()
                                                     .getServerConfig().getTFNProperties());
            }
            // Mode 3 is set before the synchronisers stop, and endRecovery sets mode 0 again.
            // Failures are only logged, so this method never throws.
            OperatingMode.changeOperatingMode(3);
            mgr.stopAllSynchronisers();
        } catch (Exception ex) {
            FailoverLogPolicy.POLICY.failedStartRecovery(ex);
        }
    }

    /**
     * Set the operating mode back to online and refresh the array
     * in a background thread
     */
    public void endRecovery() {
        
        try {
            // Mode 0 is restored at once on the calling thread, while the array refresh happens
            // later on the background thread.
            OperatingMode.changeOperatingMode(0);

            Runnable reqAcceptTask = new Runnable() {
                @Override
                public void run() {
                    // The refresh holds the synchroniser read lock, and the finally block releases
                    // it even when the refresh fails.
                    ReentrantReadWriteLock.ReadLock recLock = Synchroniser.getLock();
                    recLock.lock();
                    try {
                        IReplicationManager mgr = ReplicationManager.getInstance();
                        if (mgr == null) {
                            // initialise the replication manager
                            mgr = ReplicationManager.getInstance(ServerPolicy.getServerPolicy()
                                                     .getServerConfig().getTFNProperties());
                        }

                        mgr.refreshArray();
                   } catch (Exception ex) {
                       // Refresh failures are logged through the same failedStartRecovery entry
                       // used by startRecovery.
                       FailoverLogPolicy.POLICY.failedStartRecovery(ex);
                   } finally {
                       recLock.unlock();
                   }
                }
            };

            Thread t = new Thread(reqAcceptTask, "endRecovery");
            t.start();
        } catch (Exception ex) {
            FailoverLogPolicy.POLICY.failedStartRecovery(ex);
        }
    }
    /**
     * Queue a task that sends our array attributes and the sub-array SKID key
     * to the original primary.
     *
     * @param sP the server policy.
     * @param ownPeerName the name of this peer.
     */
    protected void sendSkidKeyToPrimary(IServerPolicy sP, String ownPeerName) {

        // The task captures this peer's name and reads the key and array attributes only when it
        // runs.
        Runnable reqAcceptTask = new SendAcceptSkidKey(ownPeerName);

        sP.getPendingWork().addWork("Issue SKID key task", reqAcceptTask, 
                1000L);
    }

    /**
     * Check that the array has not changed since the original state was
     * recorded: the original secondaries must number one more than the
     * current slaves.
     *
     * @return true if the original primary can rejoin this array as a secondary.
     */
    protected boolean acceptSecondaryAllowed() {

        try {
            Attributes currentAtts = ArrayAdminUtil.getLocalArrayAdminData();
            Attribute slaves = currentAtts.get("array-slaves");

            StringBuilder sb = new StringBuilder(".../");
            sb.append("_arrayadmin");
            sb.append("/");
            sb.append("originalstate");
            DirContext ctx = ArrayAdminUtil.getContext(sb.toString());
            Attributes stateAtts = ctx.getAttributes("");
            Attribute peers = stateAtts.get("array-secondary");

            // A missing slaves attribute throws here and yields false. For example, three original
            // secondaries against a current slave string "a b" gives 3 == 2 + 1, so acceptance is
            // allowed.
            StringTokenizer strtok = new StringTokenizer(slaves.get().toString(),
                                                         " ");

            // if the original secondaries number +1, 
            // then there has been no change in the array (easy & quick test)
            if (peers.size() != strtok.countTokens() + 1) {
                return false;
            } else {
             return true;
            }

        } catch (Exception ex) {
            // Any lookup failure counts as a changed array, which makes primaryAvailable fall back
            // to the ignore path.
            return false;
        }
    }


    private void addPrimaryAsSecondary(IServerPolicy eSP) {
        // Queued with the same 1000L argument as the key task, so acceptance happens after the
        // empty reply has been returned.
        Runnable ar = new AcceptSecondaryRecovery(eSP);
        
        eSP.getPendingWork().addWork("Accept Primary as Secondary task", ar, 
                1000L);
    }

    protected static class ResetFailoverState implements Runnable {
        private String[] slavePeerNames = null;

        ResetFailoverState(String[] slavePeerNames) {
            this.slavePeerNames = slavePeerNames;
        }

        @Override
        public void run() {
            IBasicServerPolicy bP = BasicServerPolicy.getBasicServerPolicy();
            String ownPeerName = bP.getPeerDNSName();
            String originalPrimary = null;

            ArrayList backupPrimaryList;

            try {
                // If the backup list cannot be read, it is treated as empty and no backup entries
                // are removed later.
                backupPrimaryList = ArrayAdminUtil.getBackupPrimaryList();
            } catch (NamingException ex) {
                backupPrimaryList = new ArrayList();
            }
            
            for (String slavePeerName : slavePeerNames) {
                // Empty names from double spaces and this peer's own name are skipped. Skipped
                // names are not removed from the backup list either.
                if ((slavePeerName.length() == 0) || slavePeerName.equalsIgnoreCase(ownPeerName)) {
                    continue;
                }

                // Make the peer trust the certificate of this node as the new primary
                try {
                    // Each slave is told to trust this node only if peer SSL is on and this node
                    // is primary. A failure is ignored so the other steps still run.
                    if (bP.isPeerSSLEnabled() && ArrayAdminUtil.isPrimary(ownPeerName)) {
                        ArrayAdminUtil.trustNewPrimary(slavePeerName, ownPeerName, null);
                    }

                } catch (NamingException ex) {
                    // Ignored
                }

                // Unset the original state data on the peer
                try {
                    StringBuilder sb = new StringBuilder(".../");
                    sb.append("_arrayadmin");
                    sb.append("/");
                    sb.append("originalstate");
                    sb.append("/");
                    ArrayAdminUtil.getRemoteContext(slavePeerName,
                                                    sb.toString()).unbind("state");
                } catch (NamingException ex) {
                    // Ignored
                }

                // After the loop, the list holds only backup primaries that were not processed
                // slaves. For example, backups [a, b, c] with slaves "a c" leave [b], and b is
                // then destroyed.
                backupPrimaryList.remove(slavePeerName);
            }

            // Get the name of the original primary so that we can remove it
            try {
                StringBuilder sb = new StringBuilder(".../");
                sb.append("_arrayadmin");
                sb.append("/");
                sb.append("originalstate");
                sb.append("/");
                DirContext ctx = ArrayAdminUtil.getContext(sb.toString());

                // The original primary's name is read before the state is unbound, since unbinding
                // would lose it.
                Attribute orgPrimary = ctx.getAttributes("").get("array-primary");

                if (orgPrimary != null) {
                    originalPrimary = orgPrimary.get().toString();
                }

                // Unset the original state data for our primary
               ctx.unbind("state");
            } catch (NamingException ex) {
                // Ignored
            }

            try {
                // A failure stops the removal of any remaining backup entries.
                for (String backupPrimary : (ArrayList<String>)backupPrimaryList) {
                    StringBuilder sb = new StringBuilder(".../_arrayadmin");
                    sb.append("/backuplist");
                    sb.append("/");
                    ArrayAdminUtil.getContext(sb.toString()).destroySubcontext(backupPrimary);
                    
                    FailoverLogPolicy.POLICY.removedFromBackupList(backupPrimary);
                }
            } catch (NamingException ex) {
                //Do nothing
            }

            // Now remove the peer connection monitor for our original primary
            try {
                // Without a recorded original primary, its connection monitor is left in place.
                if (originalPrimary != null) {

                    IReplicationManager mgr = ReplicationManager.getInstance();

                    if (mgr == null) {
                        // initialise the replication manager
                        mgr = ReplicationManager.getInstance(bP.getServerConfig().getTFNProperties());
                    }

                    mgr.removePeerConnectionMonitor(mgr.getExistingPeerConnectionMonitor(originalPrimary), 1);

                }
            } catch (Exception ex) {
                // Nothing really, we can't do anything
            }

            if (bP.isPeerSSLEnabled()) {

                // Exchange encryption material
                try {
                    // Truststores are synced first for this peer, then for each slave. This loop
                    // does not skip empty names or this peer's own name.
                    ArrayAdminUtil.syncTruststore(ownPeerName, ownPeerName);
                } catch (Exception ex) {
                    // Ignored
                }

                for (String slavePeerName : slavePeerNames) {
                    try {
                        ArrayAdminUtil.syncTruststore(slavePeerName, ownPeerName);
                    } catch (Exception ex) {
                        // Nothing really, we can't do anything
                    }                
                }
            }
        }
    }

    protected static class SendAcceptSkidKey implements Runnable {

        private String ownPeerName;

        protected SendAcceptSkidKey(String ownPeerName) {
            super();

            this.ownPeerName = ownPeerName;
        }

        @Override
        public void run() {

            // Declared outside the try so the failure log can name the peer. It stays null if the
            // failure happens before getOriginalPrimary.
            String originalPrimary = null;
            try {

                Key key = null;
                try {
                    // If the key cannot be loaded, it stays null and the bind below is still
                    // attempted.
                    key = BasicServerPolicy.getBasicServerPolicy()
                                           .getKeyStore().getKey("tta.server.peer.sub", null);
                } catch (Exception ex) {
                    // No key available, try anyway
                	FailoverLogPolicy.POLICY.noSubArraySkidKey();
                }

                Attributes atts = ArrayAdminUtil.getLocalArrayAdminData(ownPeerName);
                originalPrimary = ArrayAdminUtil.getOriginalPrimary();

                StringBuilder sb = new StringBuilder(".../_dns/");
                sb.append(originalPrimary);
                sb.append("/");
                sb.append("_arrayadmin");
                DirContext ctx = ArrayAdminUtil.getRemoteContext(originalPrimary, sb.toString());

                // Binds the key under primaryreturn on the original primary, together with this
                // peer's array admin attributes.
                ctx.bind("primaryreturn", key, atts);

            } catch (Exception ex) {
                // We cannot notify the original primary of the SKID key
            	FailoverLogPolicy.POLICY.contactOriginalPrimaryFailed(originalPrimary, ex);
            }
        }
    }
}

package com.jalnotor.tta.server.array.failover;

import com.jalnotor.tta.common.asadutils.AttributedException;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.array.monitor.LocalArrayData;
import com.jalnotor.tta.server.array.monitor.OperatingMode;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Utility class embodying the functionality to be used when a secondary peer
 * that is trying to recover from a sub-array failover checks whether a primary
 * that has returned wants to recover or not.
 */
public class RecoveryRequestor {

    private Attributes recoveryAtts = new BasicAttributes();
    private Hashtable env;

    private String peerName;
    private boolean doRecover;

    public RecoveryRequestor(String targetPeerName, Hashtable env) {
        peerName = targetPeerName;
        this.env = env;
    }


    /**
     * Asks the named peer whether the original primary is available and
     * decides whether this peer has to recover.
     *
     * @return true if recovery should be performed.
     * @throws NamingException
     */
    public boolean primaryAvailable() throws NamingException {

        FailoverLogPolicy.POLICY.attemptRecovery(peerName);
        // Sub-array recovery runs after the try below, so that its failure reaches the caller
        // instead of being taken for a rejection.
        boolean subArray = false;
        try {

            // Only array state 0 asks the peer; any other state goes straight to sub-array
            // recovery.
            if (LocalArrayData.getArrayState() == 0) {
                DirContext ctx = ArrayAdminUtil.getLocalContext(peerName, "_arrayadmin/");
                recoveryAtts = ctx.getAttributes("primaryavailable");

                Attribute recoveryMode =
                        recoveryAtts.get("sgd.recovery.mode");

                if (recoveryMode != null) {
                    String mode = recoveryMode.get().toString();
                    // With "sgd.recover.none" the peer has no sub-array, so the local sub-array
                    // members are dropped and recover() will do nothing.
                    if (mode.equalsIgnoreCase("sgd.recover.none")) {

                        // Primary not recovering.
                        //
                        subArray = true;
                    } else if (mode.equalsIgnoreCase("sgd.recover.primary")) {
                        // Both the primary mode and an unknown mode leave doRecover false, so
                        // recover() returns at once.
                        doRecover = false;
                    } else {
                        doRecover = false;
                    }
                } else {
                    FailoverLogPolicy.POLICY.secondaryRecovery();
                    doRecover = false;
                }
            } else {

                subArray = true;
            }


        } catch (NamingException e) {
            FailoverLogPolicy.POLICY.recoveryRejected(peerName);
            // A rejection from the responder carries the responder's slave list as attributes of
            // the root cause; copying it into recoveryAtts lets deleteSlaveObjectsLocally remove
            // those slaves along with the peer.
            if ((e.getRootCause() != null)
                    && (e.getRootCause() instanceof AttributedException)) {

                // Record the slave list sent with the rejection
                //
                
                Attributes attrs =
                        ((AttributedException) e.getRootCause()).getAttributes();

                if (attrs != null) {
                    Attribute array = attrs.get("array-slaves");
                    recoveryAtts.put(array);
                }
            } else if (e instanceof NoPermissionException) {

                // A NoPermissionException without attributes means the asked peer is not the
                // primary, so this peer stays as it is and does not detach.
                return false;
            }

            // Every other naming failure, including an unreachable peer, ends in a detach, so
            // recover() goes on to standaloneRecovery.
            recoveryAtts.put("sgd.recovery.mode",
                    "sgd.recover.detach");
            doRecover = true;
        }

        if (subArray) {
            subArrayRecovery();
            return false;
        }
        return doRecover;
    }


    public void recover() throws NamingException {

        // doRecover is only set by primaryAvailable, so recover() does nothing unless that ran
        // first and hit a rejection.
        if (!doRecover) {
            return;
        }

        Attribute mode =
                recoveryAtts.get("sgd.recovery.mode");

        if ((mode == null) || (mode.get() == null)) {

            // Nothing to do here.
            //
            
            return;
        }

        String recoveryMode = mode.get().toString();

        FailoverLogPolicy.POLICY.recoveryMode(recoveryMode);

        String ownPeerName = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();

        if (recoveryMode.equals("sgd.recover.detach")) {

            // Remove our slaves and stand alone
            //
            standaloneRecovery(ownPeerName);
        } else {
            // Only the detach mode is handled; any other mode left in recoveryAtts is refused
            // here.
            throw new OperationNotSupportedException();
        }
    }


    /**
     * Removes the failed peer and its slaves from the array so that this
     * peer carries on standalone.
     *
     * @param ownPeerName Name of the current peer.
     * @throws NamingException
     */
    protected void standaloneRecovery(String ownPeerName) throws NamingException {
        // prevent updates while we destroy the slave contexts
        OperatingMode.changeOperatingMode(3);
        // The finally block always sets mode 0 again, even when a step fails, so updates are never
        // left blocked.
        FailoverLogPolicy.POLICY.removeSubArrayMembers();

        try {

            // Remove all slave objects locally
            ArrayList deleteList = deleteSlaveObjectsLocally(ownPeerName);

            // Inform contactable slaves that the failed servers (deleteList)
            // have been removed
            informContactableSlaves(deleteList, ownPeerName);

            // Remove failed peers from the backup list
            updateBackupList(deleteList);
        }
        catch (Exception e) {
            // Any failure, a ConfigException included, reaches the caller as a NamingException
            // with the cause attached.
            NamingException ne = new NamingException(e.getMessage());
            ne.setRootCause(e);
            throw ne;
        } finally {
            // Restart updates.
           OperatingMode.changeOperatingMode(0);
        }
    }

    /**
     * Removes the sub-array members from the local array data when this
     * peer is not the master of the named peer's array.
     *
     * @throws javax.naming.NamingException
     */
    public void subArrayRecovery() throws NamingException {

        try {
            DirContext ctx = ArrayAdminUtil.getLocalContext(peerName, "_arrayadmin/");

            Attributes arrayAtts = ctx.getAttributes("");

            Attribute master = arrayAtts.get("array-master");
            String ownPeerName = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();

            // Recovery is skipped when this peer is already the master of the named peer's array.
            if (!master.get().toString().equalsIgnoreCase(ownPeerName)) {
                //sub-array recovery; disallow remote updates.
                OperatingMode.changeOperatingMode(3);

                // sub array recovery requires the recoveryAtts to be set
                recoveryAtts = arrayAtts;

                // deleteSlaveObjectsLocally reads "array-slaves" from recoveryAtts, so it must be
                // given the peer's array attributes first.
                FailoverLogPolicy.POLICY.removeSubArrayMembers();
                
                // Remove all slave objects locally
                ArrayList failedList = deleteSlaveObjectsLocally(ownPeerName);

                // Inform contactable slaves that the failed servers (failedList)
                // have been removed
                informContactableSlaves(failedList, ownPeerName);
            }
        }
        catch (Exception nex) {
            // Failures reach the caller as a NamingException.
            if (nex instanceof NamingException) {
                throw (NamingException) nex;
            }
            NamingException ne = new NamingException(nex.getMessage());
            ne.setRootCause(nex);
            throw ne;
        } finally {
            // Restart updates
             OperatingMode.changeOperatingMode(0);
        }
    }

    /**
     * Delete slave contexts from list of local server array attributes and the
     * attached array-object.
     */
    protected ArrayList deleteSlaveObjectsLocally(String localPeerName) throws NamingException,
            ConfigException {

        ArrayList slaves = null;
        // The slaves arrive as one space-separated string, for example "a b" gives ["a","b"]; an
        // empty or missing value gives an empty list.
        Attribute slavesAttr = recoveryAtts.get("array-slaves");

        if ((slavesAttr != null) && (slavesAttr.size() > 0)) {
            String attr = (String) slavesAttr.get();

            if (attr.length() > 0) {
                slaves = new ArrayList(Arrays.asList(attr.trim().split(" ")));
            }
        }

        if (slaves == null) {
            slaves = new ArrayList();
        }

        // Add the failed peer to the list of Peer's we need to destroy
        slaves.add(0, peerName);

        //Now delete the array object contents
        StringBuilder sb = new StringBuilder(".../_dns/");
        sb.append(localPeerName);
        sb.append("/_arrayadmin");
        sb.append("/");
        ArrayAdminUtil.removeSlaveHostObjects(sb.toString(), slaves);

        return slaves;
    }

    protected void informContactableSlaves(ArrayList failedEntries, String localPeerName) throws NamingException, ConfigException {
        // Find which slaves can currently be reached
        IReplicationManager repMgr = ReplicationManager.getInstance(env);
        ArrayList contactableSlaves = new ArrayList();
        final String arrayAttributeName = "array-slaves";
        // Only slaves whose peer connection is active are told; the others are skipped and never
        // get a retry.
        Attribute slavesAttribute = ArrayAdminUtil.getLocalArrayAdminData(localPeerName).get(arrayAttributeName);

        if (slavesAttribute != null) {
            String slavesList = (String) slavesAttribute.get();

            String[] slaves = slavesList.trim().split(" ");
            for (String slave : slaves) {
                boolean slaveFound = repMgr.getExistingPeerConnectionMonitor(slave).peerCommunicationActive();

                if (slaveFound) {
                    contactableSlaves.add(slave);
                }
            }
        }


        // Tell the contactable slaves to remove the failed entries.
        //
        DirContext adminCtx;
        for (int i = 0; i < contactableSlaves.size(); i++) {
            StringBuilder sb = new StringBuilder(".../_dns/");
            sb.append((String) contactableSlaves.get(i));
            sb.append("/_arrayadmin");
            sb.append("/");
            adminCtx = ArrayAdminUtil.getContext(sb.toString());

            for (Object objectName : failedEntries) {
                // Each contactable slave destroys every failed entry; the first failure stops the
                // loop and is thrown.
                adminCtx.destroySubcontext(objectName.toString());
            }
        }
    }

    protected void updateBackupList(ArrayList failedList) throws NamingException {
        StringBuilder sb;
        // The unchecked cast is valid because deleteSlaveObjectsLocally fills the list only with
        // strings.
        for (String failedPeer : (ArrayList<String>) failedList) {
            sb = new StringBuilder(".../_arrayadmin");
            sb.append("/backuplist");
            sb.append("/");
            ArrayAdminUtil.getContext(sb.toString()).destroySubcontext(failedPeer);
            FailoverLogPolicy.POLICY.removedFromBackupList(failedPeer);
        }
    }
}

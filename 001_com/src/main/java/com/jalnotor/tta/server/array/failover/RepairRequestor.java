package com.jalnotor.tta.server.array.failover;

import com.jalnotor.tta.common.asadutils.RetryException;
import com.jalnotor.tta.common.asadutils.WontPerformException;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;
import com.jalnotor.tta.server.array.monitor.OperatingMode;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Drives this node's side of array repair: walks the ranked back-up primary candidates and either
 * hands the role to one of them or takes it itself.
 */
public class RepairRequestor {
    
    /**
     * Not read by any shown code in this class.
     */
    private static final String PRIMARY_ATTR = "primary-";

    /**
     * True if querying the primary should be attempted i.e. the very first time a request is
     * instantiated otherwise false.
     */
    private boolean m_queryPrimary = true;

    /**
     * Attempt to change the back-up primary to match the highest priority back-up primary available
     * to perform this role, which can be this server.
     *
     * @param params
     *        a <tt>Hashtable</tt> containing repair parameters
     */
    public void locatePrimary(Hashtable params) {
        try {
            IServerPolicy policy = ServerPolicy.getServerPolicy();

            // Fast return if failover is disabled
            if (!policy.getArrayFailoverEnabled()) {
                return;
            }

            FailoverLogPolicy.POLICY.locatePrimary();

            // Set the operating mode to REPAIR_MODE
            OperatingMode.changeOperatingMode(2);

            // Get the replication manager
            IReplicationManager repManager = ReplicationManager.getInstance(params);

            // Stop synchronising
            repManager.stopAllSynchronisers();

            // Get the list of array members from the admin tree.  A repair can not be performed where only one array member
            // exists as there are no backup primary candidates
            ArrayList secondaries = ArrayAdminUtil.getBackupPrimaryList();
            String thisDnsname = policy.getPeerDNSName();
            String dnsname;

            // Step from high to low in the list of secondaries (candidate backup-primaries)
            while (secondaries.size() > 0) {
                // Removing from the head keeps the ranking order, so the highest priority
                // candidate is always tried first and each is tried at most once.
                dnsname = (String)secondaries.remove(0);

                // Need to ensure that it's only possible to get here from a back-up primary that actually
                // belongs to the array.
                if (!validateCandidate(dnsname)) {
                    continue;
                }

                FailoverLogPolicy.POLICY.highestPrioritySecondary(dnsname);

                // Reaching this node in the ranking means every higher candidate was skipped or
                // declined, so this node takes the role without sending itself a request.
                if (dnsname.equalsIgnoreCase(thisDnsname)) {

                    this.makeNodeBackupPrimary(repManager, thisDnsname);
                    return;
                }

                try {
                    boolean response = this.contactBackupPrimary(policy, dnsname);

                    // If the back-up primary has accepted the request then return otherwise the next lower
                    // ranking
                    // node is contacted
                    if (response) {
                        return;
                    }
                } catch (WontPerformException wpe) {
                    // A rejection is only a reason to stop if the primary is still reachable;
                    // otherwise the loop moves on to the next lower candidate.
                    if (isPrimaryAvailable(repManager)) {
                        FailoverLogPolicy.POLICY.abortingRepair();
                        // A failed reset is swallowed because the repair is being abandoned anyway
                        // and there is nothing further to undo.
                        try {
                            // Restore the node to NORMAL mode
                            OperatingMode.changeOperatingMode(0);
                        } catch (NamingException ne) {
                        }
                        return;
                    }

                    // If the exception is caught then that candidate has rejected the repair request and
                    // the next lower ranking node is checked
                }
            }

            // Runs when the list is empty or every candidate failed, including when
            // getBackupPrimaryList returns no entries, so this node becomes back-up primary by
            // default.
            this.makeNodeBackupPrimary(repManager, thisDnsname);
        } catch (Exception e) {
            // Any failure, including one from makeNodeBackupPrimary, leaves the node in repair
            // mode unless it is reset here.
            FailoverLogPolicy.POLICY.locatePrimaryFailed(e);
            try {
                // Restore the node to NORMAL mode
                OperatingMode.changeOperatingMode(0);
            } catch (NamingException ne) {
            }
        }
    }

    /**
     * Returns true if the primary is thought to currently be available. Initially, this is
     * determined from the last time the primary communicated. If the primary has not been detected
     * since the node discovered failover was required, a query of the primary will be made when the
     * request is instantiated. After the query, no additional queries will be made so disconnected
     * secondaries eventually wrongly conclude that the primary is not available. False will also be
     * returned if the find primary operation eventually checks the highest ranked primary i.e. this
     * node
     *
     * @param repManager
     *        an <tt>IReplicationManager</tt> instance
     * @return true if the primary is currently contactable otherwise false
     */
    private boolean isPrimaryAvailable(IReplicationManager repManager) {
        try {
            // Get the handle to the peer connection monitor
            IPeerConnectionMonitor monitor;
            // Anything but exactly one master means there is no single primary to ask, so the
            // answer is false.
            String[] dnsnames = repManager.getMasters();

            // This isn't a sensible thing to query the primary about failover when there is not one!
            if (dnsnames.length != 1) {
                return false;
            }

            monitor = repManager.getExistingPeerConnectionMonitor(dnsnames[0]);

            // If the primary has already been communicated with since the failover was detected then
            // clearly it is contactable
            if (monitor.peerCommunicationActive()) {
                return true;
            }

            // No point querying the primary more than once.  If it hasn't communicated since failover
            // was detected then a repair must be done in any case
            if (!m_queryPrimary) {
                return false;
            }

            // Cleared before the query is made, so even if the query throws, later calls on this
            // instance never query again.
            m_queryPrimary = false;

            FailoverLogPolicy.POLICY.queryingPrimary();

            return monitor.queryPeerForFailover();
        } catch (Exception e) {
            // Any failure, such as no monitor for the master, is treated as the primary being
            // unreachable.
            return false;
        }
    }

    /**
     * Make this node the back-up primary. This method is invoked when either this node has been
     * identified as the highest priority back-up primary to become the back-up primary or when
     * there is no available higher ranking backup-primary candidate. Therefore this node becomes
     * the back-up primary by default in this case.
     *
     * @param repManager
     *        an <tt>IReplicationManager</tt> instance
     * @param thisDnsName
     *        String containing this hostname
     */
    private void makeNodeBackupPrimary(IReplicationManager repManager, String thisDnsName)
            throws NamingException, ConfigException {
        FailoverLogPolicy.POLICY.makeBackupPrimary();

        // masters[0] is used below without a length check, so at least one master is needed; an
        // empty result ends in an exception caught by locatePrimary.
        String[] masters = repManager.getMasters();

        // Recorded before remastering so the previous primary and secondaries are still what
        // getMasters and getArrayMembers report.
        storeOriginalArrayMembership(masters, repManager.getArrayMembers());

        // Read from the primary's copy of this host object before remastering, because that step
        // removes the array configuration it is read from.
        Attribute licenses = ArrayAdminUtil.lookupHostObject(masters[0], thisDnsName).get("lorranix-config-host-license-keys");

        // Remaster and remove array configuration
        ArrayAdminUtil.remasterHostToStandalone(thisDnsName);

        // A null result from the lookup is allowed; storeLicenses then does nothing.
        storeLicenses(thisDnsName, licenses);

        OperatingMode.changeOperatingMode(0);

        FailoverLogPolicy.POLICY.backupPrimarySuccess();
    }

    /**
     * Stores the original state of the array prior to repair. this includes array membership.
     *
     * @param masters
     *        an array of <tt>String</tt> objects representing the current master
     * @param secondaries
     *        an array of <tt>String</tt> objects representing the current secondaries
     */
    private void storeOriginalArrayMembership(String[] masters, String[] secondaries)
            throws NamingException {
        Attributes attributes = new BasicAttributes();
        attributes.put(new BasicAttribute("array-primary", masters[0]));

        Attribute scondaries = new BasicAttribute("array-secondary");
        for (String secondarie : secondaries) {
            // The primary is left out of the secondaries so it appears only under array-primary,
            // even when it is also listed as an array member.
            if (!secondarie.equalsIgnoreCase(masters[0])) {
                scondaries.add(secondarie);
            }
        }

        attributes.put(scondaries);

        String base = new StringBuilder().append(".../").append("_arrayadmin").append("/").append("originalstate").append("/").append("state").toString();
        DirContext context = ArrayAdminUtil.getContext(base);
        // Written under .../_arrayadmin/originalstate/state;
        // RepairResponder.copyOriginalArrayState reads the originalstate context and copies it to
        // secondaries.
        context.createSubcontext("", attributes);
    }

    /**
     * Attempt to contact a back-up primary candidate for repair and determine whether it is
     * accepting repair requests.
     *
     * @param policy
     *        an <tt>IServerPolicy</tt> instance
     * @param dnsname
     *        String containing the dnsname
     * @return true if the back-up primary is accepting repair requests otherwise false
     */
    private boolean contactBackupPrimary(IServerPolicy policy, String dnsname) throws NamingException,
            ConfigException, WontPerformException {
        boolean success = false;
        // The EOF retry below is allowed only once per candidate, whatever maxRetries is.
        boolean evenRetried = false;

        int maxRetries = policy.getMaxFindPrimaryRetries();
        int retryTime = policy.getFailoverRetryTime();

        Attributes myAttributes = ArrayAdminUtil.lookupHostObjectLocally(policy.getPeerDNSName());

        while (!success) {
            try {
                FailoverLogPolicy.POLICY.contactBackupPrimary(dnsname);

                // Send a request to the back-up primary
                this.sendBackupPrimaryRequest(myAttributes, dnsname);

                FailoverLogPolicy.POLICY.acceptedByPrimary(dnsname);
                return true;
            } catch (InterruptedNamingException ine) {
                // Leaves the loop and reports the candidate as rejected, so the caller moves on to
                // the next candidate.
                success = true;
            } catch (WontPerformException wpe) {
                FailoverLogPolicy.POLICY.rejectedByPrimary(dnsname);

                // Rethrown so locatePrimary can check whether the primary is back before trying
                // lower ranking candidates.
                throw wpe;
            } catch (RetryException re)  {

                // With maxRetries at N, a candidate that keeps answering RetryException is sent N
                // + 1 requests in total, with a wait between each.
                if (maxRetries > 0) {
                    this.waitForResubmit(dnsname, retryTime);
                    maxRetries--;

                }
                else {
                    success = true;
                }
            } catch (CommunicationException ce) {
                // Only a connection closed with EOF gets one more try; any other communication
                // failure drops this candidate at once.
                if (ce.getCause() instanceof EOFException) {
                    if (!evenRetried) {
                        evenRetried = true;
                        this.waitForResubmit(dnsname, retryTime);
                        // The EOF retry uses up one of the RetryException retries as well, which
                        // can take maxRetries below zero.
                        maxRetries--;
                    }
                    else {
                        success = true;
                    }
                }
                else {
                    success = true;
                }
            } catch (NamingException ne) {
                success = true;
            }
        }

        FailoverLogPolicy.POLICY.rejectedByPrimary(dnsname);

        return false;
    }

    /**
     * Invoked if the back-up primary request is to be resubmitted. The repair requestor will sleep
     * for the number of seconds specified in the server policy.
     *
     * @param dnsname
     *        String containing the back-up primary hostname
     * @param retryTime
     *        int containing the number of seconds to sleep
     */
    private void waitForResubmit(String dnsname, int retryTime) {
        FailoverLogPolicy.POLICY.waitingToResubmit(dnsname);
        try {
            // retryTime is in seconds; for example, 30 gives a 30 000 ms sleep. An interrupt only
            // ends the wait early.
            Thread.sleep(retryTime * 1000);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Send a repair request to the back-up primary.
     *
     * @param secondaryAttributes
     *        <tt>Attributes</tt> object containing the data to be sent to the back-up primary
     * @param dnsname
     *        String containing the back-up primary hostname
     */
    private void sendBackupPrimaryRequest(Attributes secondaryAttributes, String dnsname) throws NamingException {

        String hostAdminDN = new StringBuilder().append(".../_dns/").append(dnsname).append("/").append("_arrayadmin").append("/").toString();

        DirContext context = ArrayAdminUtil.getRemoteContext(dnsname, hostAdminDN);
        try {
            // Replacing the remote "primary" entry is the request; the remote side's checks come back
            // as NamingException subtypes such as RetryException or WontPerformException.
            context.modifyAttributes("primary", DirContext.REPLACE_ATTRIBUTE, secondaryAttributes);
        } finally {
            try {
                context.close();
            } catch (NamingException ne) {
            }
        }
    }

    private void storeLicenses(String hostname, Attribute licenses) throws NamingException {
        // No license attribute was found, so there is nothing to copy and nothing is written.
        if (licenses == null) {
            return;
        }

        try {
            BasicAttributes attrs = new BasicAttributes();

            attrs.put(licenses);
            String licenseBase = ".../_service/sco/tta/config";
            DirContext licenseContext;

            licenseContext = ArrayAdminUtil.getContext(licenseBase);

            licenseContext.modifyAttributes(hostname + ".properties", DirContext.REPLACE_ATTRIBUTE, attrs);
        } catch (Exception e) {
            // Any failure is wrapped so callers only have to handle NamingException, with the
            // original exception kept as root cause.
            NamingException ne = new NamingException(e.getMessage());
            ne.setRootCause(e);

            throw ne;
        }
    }

    /** Checks that the candidate is one of the secondaries configured in this node's array
     * administration data.
     *
     * @param candidate <tt>String</tt> object containing a dnsname of a back-up primary candidate
      */
    protected boolean validateCandidate(String candidate ) throws NamingException {
        // Get the value of previously configured array administration secondaries
        try {
            Attributes attrs = ArrayAdminUtil.getLocalArrayAdminData();
            String configuredSecondaries = (String)attrs.get("array-slaves").get();
            if (configuredSecondaries.length() > 0) {
                configuredSecondaries = configuredSecondaries.trim();

                // Names are separated by single spaces; the match is case sensitive, unlike the
                // DNS name comparisons elsewhere in this class.
                ArrayList secondariesConfig = new ArrayList(Arrays.asList(configuredSecondaries.split(" ")));

                if (secondariesConfig.contains(candidate)) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            // A failed lookup or a missing attribute is no verdict on the candidate: counting it
            // invalid would make this node the back-up primary whatever its ranking, so the
            // repair fails instead.
            NamingException ne = new NamingException(e.getMessage());
            ne.setRootCause(e);

            throw ne;
        }

        return false;
    }
}

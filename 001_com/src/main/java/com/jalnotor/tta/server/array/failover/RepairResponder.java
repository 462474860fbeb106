package com.jalnotor.tta.server.array.failover;

import com.jalnotor.tta.common.asadutils.RetryException;
import com.jalnotor.tta.common.asadutils.WontPerformException;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;
import com.jalnotor.tta.server.array.monitor.LocalArrayData;
import com.jalnotor.tta.server.array.monitor.OperatingMode;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.security.Key;
import java.util.ArrayList;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;

/**
 * Handles a secondary's request for this node to become back-up primary, either by accepting and
 * remastering it or by throwing an exception that tells the requestor to retry or stop.
 */
public class RepairResponder {

    /**
     * Instance of <tt>IReplicationManager</tt>
     */
    private IReplicationManager m_repManager;

    /**
     * String containing the primary host in the array
     */
    private String m_primary;

    /**
     * ArrayList containing the secondary hosts in the array
     */
    private ArrayList m_secondaries;

    /**
     * Create RepairResponder object
     */
    public RepairResponder() {
        // Any failure is swallowed, so m_repManager, m_primary or m_secondaries can stay null;
        // becomePrimary then asks the requestor to retry.
        try {
        //Get a replication manager instance
            m_repManager = ReplicationManager.getInstance();

            // The replication manager may not have been started
            // so force replication manager creation
            if (m_repManager == null) {
                m_repManager = ReplicationManager.getInstance(BasicServerPolicy.getBasicServerPolicy().getServerConfig().getTFNProperties());
            }

            // Get the array membership details
            this.getArrayMembership();
        }
        catch (Exception e) {

        }
    }

    /**
     * Takes the data for the new back-up primary from the secondary and attempts to change to that
     * data to this back-up primary
     *
     * @param secondaryAttributes
     *        <tt>Attributes</tt> data containing the new back-up primary data from the secondary
     */
    public void becomePrimary(Attributes secondaryAttributes) throws NamingException {
        // Get the host administration attributes
        Attribute peerAttribute = secondaryAttributes.get("lorranix-config-host-dns-peer");

        if ((peerAttribute == null) || (peerAttribute.get()) == null) {
            throw new InvalidAttributesException("Missing secondary dnsname.");
        }

        String secondary = peerAttribute.get().toString();

        FailoverLogPolicy.POLICY.primaryRequest(secondary);

        int mode = OperatingMode.getOperatingMode();
        String modeText = ArrayAdminUtil.displayOperatingMode(mode);
        FailoverLogPolicy.POLICY.showOperatingMode(modeText);

        // A node in repair is not in a position to become primary hence a RetryException is thrown
        if (mode == 2) {
            FailoverLogPolicy.POLICY.rejectingSecondaryFailover(modeText);
            throw new RetryException("Node in repair state");
        }
        if (mode == 3) {
            FailoverLogPolicy.POLICY.rejectingSecondaryFailover(modeText);
            throw new WontPerformException("Node in recovery state");
        }
        if (mode == 4) {
            FailoverLogPolicy.POLICY.rejectingSecondaryFailover(modeText);
            throw new WontPerformException("Node in clean state");
        }

        String thisDnsName = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();

        // Validate the request against the current array membership
        if (LocalArrayData.getArrayState() == 0) {
            if (m_secondaries == null) {
                throw new RetryException("Array membership not available");
            }

            // Check if the node is also the primary
            if (thisDnsName.equalsIgnoreCase(m_primary)) {
                FailoverLogPolicy.POLICY.isPrimary();
                throw new WontPerformException("The primary cannot become a back-up primary");
            }

            // Check if this node sent the request
            if (secondary.equalsIgnoreCase(thisDnsName)) {
                FailoverLogPolicy.POLICY.sameServer();
                throw new WontPerformException("Back-up primary request received from this node");
            }

            // Letter case is ignored, like the other DNS name checks here.
            if (!this.isSecondary(secondary)) {
                FailoverLogPolicy.POLICY.notSecondary(secondary);
                throw new WontPerformException("Requesting node, " + secondary + ", is not a secondary.");
            }
        }

        // If the primary is this node and this node is in a state to remaster the secondary hosts
        // perform this operation
        if (LocalArrayData.getArrayState() == 1) {
            boolean isPrimary = false;
            if (ArrayAdminUtil.isPrimary(thisDnsName)) {
                isPrimary = true;
            }
            else {
                try {
                    Attribute masterAttr = ArrayAdminUtil.lookupHostObjectLocally(thisDnsName).get("lorranix-config-host-master");

                    // If the master has been set to match this hostname then it is assumed that it is
                    // trying to become a primary node.
                    if ((masterAttr != null) && (masterAttr.get() != null)) {
                        String masterDNS = masterAttr.get().toString();
                        if (masterDNS.equalsIgnoreCase(thisDnsName)) {
                            isPrimary = true;
                        }
                    }
                }
                catch (ConfigException toIgnore) {
                }
            }

            if (isPrimary) {
                // Remastering runs on a separate thread, so a request that reaches this point
                // returns normally even if the remaster later fails.
                this.remasterSecondary(thisDnsName, secondary, secondaryAttributes);

                return;
            }
        }

        // If this node is not capable of another node becoming the primary then check again that the
        // primary is not contactable
        if (m_repManager == null) {
            throw new RetryException("Array membership not available");
        }
        if (this.primaryCommunicated()) {
            FailoverLogPolicy.POLICY.primaryContactable();
            throw new WontPerformException("Primary is still available");
        }

        // Starts an asynchronous query and always asks the requestor to retry, so the result is
        // seen only on a later request.
        this.queryPrimary();

        // This point is reached only after the state checks above, and every request that gets
        // here ends with the retry.
        throw new RetryException("Querying primary status");
    }

    /**
     * Attempts to contact the primary in a separate thread to discover the primary's current check
     * on whether failover is required.
     */
    protected void queryPrimary() {
        FailoverLogPolicy.POLICY.queryingPrimary();

        Runnable query = new Runnable() {
                public void run() {
                    // m_primary is null unless exactly one master was found; without a monitor for
                    // it the query fails.
                    IPeerConnectionMonitor monitor = (m_primary == null) ? null : m_repManager.getExistingPeerConnectionMonitor(m_primary);
                    if ((monitor != null) && monitor.queryPeerForFailover()) {
                        FailoverLogPolicy.POLICY.primaryResponseSucceeded();
                    }
                    else {
                        FailoverLogPolicy.POLICY.primaryResponseFailed();
                    }
                }
            };

        new Thread(query, "Query Primary task").start();
    }

    /**
     * Remaster the passed in secondary to the new back-up primary.
     *
     * @param newPrimary
     *        String containing the back-up primary hostname
     * @param secondary
     *        String containing the secondary hostname
     * @param secondaryAttrs
     *        <tt>Attributes</tt> object containing the secondary hostname properties
      */
    protected void remasterSecondary(final String newPrimary, final String secondary, final Attributes secondaryAttrs) throws NamingException {
        FailoverLogPolicy.POLICY.attemptingRemaster(secondary);

        Runnable remaster = new Runnable() {
                public void run() {
                    try {
                        Key key = null;
                        try {
                            key = ServerPolicy.getServerPolicy().getKeyStore().getKey("tta.server.peer.sub", null);
                        }
                        catch (Exception e) {
                            // A missing key only logs the problem; copyOriginalArrayState is then
                            // called with a null key.
                            FailoverLogPolicy.POLICY.noSubArraySkidKey();
                        }

                        // Copy the array state to the secondary
                        copyOriginalArrayState(secondary, key);
                        secondaryAttrs.put(new BasicAttribute("lorranix-config-host-master", newPrimary));

                        DirContext context = ArrayAdminUtil.getLocalContext(newPrimary, "_arrayadmin");

                        // Add the secondary as a host object of the primary, retrying a few times if the
                        // name is already bound and otherwise falling back to replacing its attributes

                        boolean addSuccess = false;
                        int loop = 0;
                        // Up to three adds with 750 ms pauses when the name is already bound,
                        // about 2.25 seconds at most, before replacing the attributes instead.
                        while (loop < 3) {
                            try {
                                context.createSubcontext(secondary, secondaryAttrs);
                                addSuccess = true;

                                break;
                            } catch (NameAlreadyBoundException nabe) {
                                try {
                                    Thread.sleep(750);
                                } catch (InterruptedException ie) {
                                }
                                loop++;
                            }
                        }

                        if (!addSuccess) {
                            // A failed replace ends the remaster, which is then logged as failed.
                            context.modifyAttributes(secondary, DirContext.REPLACE_ATTRIBUTE, secondaryAttrs);
                        }

                        // Instruct the back-up primary object to become an array member
                        String hostAdminDN = new StringBuilder().append(".../_dns/").append(secondary).append("/").append("_arrayadmin").toString();

                        DirContext remoteContext = ArrayAdminUtil.getRemoteContext(secondary, hostAdminDN);
                        remoteContext.modifyAttributes(secondary, DirContext.REPLACE_ATTRIBUTE, secondaryAttrs);

                        // Add the host membership details
                        Attributes arrayAttrs = new BasicAttributes();
                        arrayAttrs.put("array-master", newPrimary);
                        arrayAttrs.put("array-slaves", secondary);
                        arrayAttrs.put("array-id", LocalArrayData.getArrayId());

                        // array-slaves is set to the secondary alone; the other secondaries are
                        // exchanged as host objects in the block below.
                        remoteContext.modifyAttributes("/", DirContext.REPLACE_ATTRIBUTE, arrayAttrs);

                        // Add the host's host object to the current slaves
                        try {
                            Attributes primaryAdminData = ArrayAdminUtil.getLocalArrayAdminData(newPrimary);
                            String slaveNames = (String)primaryAdminData.get("array-slaves").get();
                            slaveNames = slaveNames.trim();
                            String[] slaveNamesTable = slaveNames.split(" ");
                            for (int i = 0; i < slaveNamesTable.length; i++) {
                                String newSlave = slaveNamesTable[i];
                                // The slave list is expected to be separated by single spaces; the
                                // secondary is skipped so it is never added to itself.
                                if (!newSlave.equalsIgnoreCase(secondary)) {
                                    // Add the secondary to the slave
                                    addHostObject(newSlave, secondary, secondaryAttrs);
                                    addHostObject(secondary, newSlave, ArrayAdminUtil.lookupHostObjectLocally(newSlave));
                                }
                            }
                        }
                        catch (Exception e) {
                            // Failures updating the other secondaries are ignored
                        }

                        // Attempt to set the back-up primary to be in NORMAL_MODE
                        OperatingMode.changeRemoteOperatingMode(secondary, 0);

                        FailoverLogPolicy.POLICY.remasterSucceeded(secondary);
                    }
                    catch (NamingException ne) {
                        FailoverLogPolicy.POLICY.remasterFailed(secondary, ne);
                    }
                }
            };

        String threadName = new StringBuilder().append("Remaster secondary task for ").append(secondary).toString();

        new Thread(remaster, threadName).start();
    }

    /**
     * Creates the host object on the server, or replaces its attributes if the create fails for
     * any reason.
     */
    private void addHostObject(String server, String hostname, Attributes hostAttrs) throws NamingException {
        String hostAdminDN = new StringBuilder().append(".../_dns/").append(server).append("/").append("_arrayadmin").toString();
        DirContext remoteContext = ArrayAdminUtil.getRemoteContext(server, hostAdminDN);

        try {
            remoteContext.createSubcontext(hostname, hostAttrs);
        }
        catch (NamingException ne) {
            remoteContext.modifyAttributes(hostname, DirContext.REPLACE_ATTRIBUTE, hostAttrs);
        }
    }

    private boolean isSecondary(String dnsname) {
        for (Object member : m_secondaries) {
            if (dnsname.equalsIgnoreCase((String)member)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the primary can be communicated with
     *
     * @return true if the primary can be communicated with otherwise false
     */
    protected boolean primaryCommunicated() {
        // Get the required connection monitor
        IPeerConnectionMonitor monitor = (m_primary == null) ? null : m_repManager.getExistingPeerConnectionMonitor(m_primary);

        // Only the monitor's record of traffic from the primary is used; the primary is not
        // contacted here.
        return (monitor != null) && monitor.communicationFromPeer();
    }

    /**
     * Get the array membership information from the replication manager
     */
    protected void getArrayMembership() throws NamingException {
        // Get the dnsnames of the masters
        String[] masters = m_repManager.getMasters();

        // With zero or several masters m_primary stays null and every member is listed as a
        // secondary.
        if (masters.length == 1) {
            m_primary = masters[0];
        }

        m_secondaries = new ArrayList();

        // Get the array members from the replication manager
        String[] arrayMembers = m_repManager.getArrayMembers();

        for (String dnsname : arrayMembers) {
            if (dnsname.equalsIgnoreCase(m_primary)) {
                continue;
            }
            else {
                m_secondaries.add(dnsname);
            }
        }
    }

    /**
     * Stores the original state of the array on the subarray peers. This allows the original array
     * configuration to be restored.
     *
     * @param secondaryDnsName
     *        String containing the dnsname of the secondary
     * @param arrayKey
     *        <tt>Key</tt> object containing the array SKID
     */
    public static void copyOriginalArrayState(String secondaryDnsName, Key arrayKey) throws NamingException {
        StringBuilder base = new StringBuilder();
        base.append(".../");
        base.append("_arrayadmin");
        base.append("/");
        base.append("originalstate");

        DirContext context = ArrayAdminUtil.getContext(base.toString());
        Attributes origArrayAttrs = context.getAttributes("");
        // The object class is overwritten to "generic" before the attributes are bound on the
        // secondary.
        origArrayAttrs.put(AttributeNames.LCOBJECTCLASS, "generic");

        try {
            StringBuilder peerBase = new StringBuilder();
            peerBase.append(".../");
            peerBase.append("_arrayadmin");
            peerBase.append("/");

            DirContext secondaryContext = ArrayAdminUtil.getRemoteContext(secondaryDnsName, peerBase.toString());
            String dest = new StringBuilder().append("originalstate").append("/").append("state").toString();

            // bind fails if originalstate/state already exists on the secondary; the exception
            // goes to the caller.
            secondaryContext.bind(dest, arrayKey, origArrayAttrs);
        } catch (NamingException ne) {
            throw ne;
        }
    }
}

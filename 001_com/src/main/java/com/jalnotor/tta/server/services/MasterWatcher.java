/*
 * Keeps three files under the install directory in step with the array: the external DNS names of
 * the masters, the members holding the primary role, and all other members. start registers with
 * the replication manager as an array change listener and writes all three files once, and each
 * later array change rewrites them. When a master's peer name has no matching host entry in the
 * server config, the master file is left as it was. The watcher then also listens for config
 * changes and retries with the remembered master list until every name is found. stop removes only
 * the array listener.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IServerConfig;
import com.jalnotor.tta.common.jndi.provider.fileresource.LorranixFile;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.ArrayChangeEvent;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayChangeListener;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public class MasterWatcher extends BaseService 
                           implements IArrayChangeListener, ConfigChangeListener
{
    private static final long serialVersionUID = 7063719625022748123L;
    
    /**
     * File pathname that contains a list of the external IP addresses or 
     * DNS hostnames of the master node(s) of the array
     */
    public static final String MASTER_FILENAME = "var/info/master";

    /**
     * File pathname that contains the array members that have the 
     * primary role.
     */
    public static final String PRIMARY_FILENAME = "var/info/primary";

    /**
     * File pathname that contains the array members that do not have the 
     * primary role.
     */
    public static final String SECONDARIES_FILENAME = "var/info/secondaries";

    /**
     * A list of the masters of the array.
     */
    private String[] oldMasters;    // to handle initialization or errors

    /**
     * This indicates if we've registered for change notifications of any
     * changes to the external hostnames of our masters
     */
    private boolean registeredConfigListener;
    
    /**
     * Set only by start; updateExternalFile and writeFile read sp, so change events arriving
     * before start cannot be handled.
     */
    private transient IServerPolicy sp;
    private transient DirContext initialTFNContext;

    public MasterWatcher() {

    }

    @Override
    public void start(IServerPolicy sp, DirContext initialTFNContext) {
        this.sp = sp;
        this.initialTFNContext = initialTFNContext;
        IReplicationManager rm;
        try {
            // Reuses the manager when one already exists, otherwise builds it from the given
            // context; a NamingException skips the remaining steps without any report.
            if ((rm=ReplicationManager.getInstance()) == null)
                rm = ReplicationManager.getInstance(this.initialTFNContext);
            rm.addArrayChangeListener(this);
            updateExternalFile(rm.getMasters());
            updatePrimarySecondaries(rm);
        } catch (NamingException e) {
            // do nothing
        }
    }

    /**
     * Uses the global server policy instead of the fields set by start, so it needs no earlier
     * start; lookup failures are ignored.
     */
    public void stop() {
        IReplicationManager rm;
        try {
            if ((rm=ReplicationManager.getInstance()) == null)
                rm = ReplicationManager.getInstance(
                                    ServerPolicy.getServerPolicy()
                                                .getInitialTFNContext());
            rm.removeArrayChangeListener(this);
        } catch (NamingException | ConfigException e) {
            // do nothing
        }
    }

    public void arrayChanged(ArrayChangeEvent ace) {
        String[] m;
        try {
            // Prefers the authority's current master list and falls back to the list carried by
            // the event only when that lookup fails.
            m = ace.getAuthority().getMasters();
        } catch (NamingException e) {
            m = ace.getNewMasters();
        }
        updateExternalFile(m);
        updatePrimarySecondaries(ace.getAuthority());
    }

    /**
     * Returns true once every master's external name was found, even if the write then fails with
     * IOException. It returns false when a name is missing or a lookup fails. A null or empty list
     * is replaced by this server's own peer host, so at least one name is looked up. Example:
     * masters {"m1","m2"} whose external names are "HostA" and "HostB" produce the file text
     * "hosta\nhostb\n".
     */
    private boolean updateExternalFile(String[] masters) {
        if ((masters == null) || (masters.length == 0)) {
            masters = new String[1];
            masters[0] = sp.getBootstrapValues().getPeerHost();
        }
        // Remembered so that the nested retry below and configChanged can rebuild the file from
        // the same list.
        oldMasters = masters;

        IServerConfig scfg = sp.getServerConfig();
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < masters.length; i++) {
                // Each master is matched on its peer DNS name; only the first matching entry is
                // used.
                NamingEnumeration ne = scfg.search(
                                    "(lorranix-config-host-dns-peer={0})", 
                                    new Object []{masters[i]});
                if (ne.hasMore()) {
                    sb.append(((String) ((SearchResult) ne.next())
                                                        .getAttributes()
                                                        .get("lorranix-"+
                                                        "config-host-dns-ext"+
                                                        "ernal").get())
                                                        .toLowerCase());
                    sb.append("\n");
                } else {
                    // DNS name of one master not found...
                    // Try again later
                    if (registeredConfigListener)
                        return false;
                    // Set before registering, so if the name is still missing in the nested retry
                    // below, that call returns false at the check above and does not register a
                    // second time.
                    registeredConfigListener = true;
                    try {
                        scfg.addConfigChangeListener(this);
                        // It might have been registered by another thread
                        // before the call to addConfigChangeListener()
                        if (updateExternalFile(oldMasters)) {
                            // The retry found every name, so config events are no longer needed.
                            scfg.removeConfigChangeListener(this);
                            registeredConfigListener = false;
                        }
                    } catch (com.jalnotor.tta.common.config.ConfigException e) {
                        // Cleared so that a later missing name can try to register again.
                        registeredConfigListener = false;
                    }
                    // The outer call reports false in this branch even when the nested retry wrote
                    // the file.
                    return false;
                }
            }
            // Only the master file is given public permissions; the primary and secondaries files
            // are not.
            writeFile(sb, MASTER_FILENAME, true);

        } catch (IOException e1) {
            // cannot write to file... but what can we do?
        } catch (NamingException e2) {
            // not written; left for a later config change
            return false;
        }
        return true;
    }

    /**
     * Replaces the whole file, resolved against the install directory, with the buffer's text;
     * permissions are widened only after the stream is closed.
     */
    private void writeFile(StringBuilder sb, String filename,
                           boolean publicPermissions) throws IOException {
        LorranixFile tmpMasterFile = new LorranixFile(
                                        sp.getBootstrapValues().getInstallDir(),
                                        filename);
        FileOutputStream fos = new FileOutputStream(tmpMasterFile);
        PrintWriter pw = new PrintWriter(fos);
        pw.print(sb.toString());
        pw.flush();
        pw.close();
        if (publicPermissions)
            tmpMasterFile.setPublicFilePermissions();
    }

    /**
     * Splits the members on bit 1 of each server role. Example: members {"p1","p2"}, self "p3",
     * roles 1, 0 and 2 give the primary text "p1\n" and the secondaries text "p2\np3\n", since 2 &
     * 1 is 0.
     */
    private void updatePrimarySecondaries(IArrayAuthority ra) {
        try {
            StringBuilder sbPrimary = new StringBuilder();
            StringBuilder sbSecondaries = new StringBuilder();
            String[] allNodes = ra.getArrayMembers();
            String self = ra.getPeerName();
            boolean foundSelf = false;
            for (int i = 0; i < allNodes.length; i++)
                if (allNodes[i].equalsIgnoreCase(self))
                    foundSelf = true;
            // This server is added when it is missing from the member list (compared ignoring
            // case), so it always lands in one of the two files.
            if (!foundSelf) {
                String[] t = new String[allNodes.length+1];
                System.arraycopy(allNodes, 0, t, 0, allNodes.length);
                t[allNodes.length] = self;
                allNodes = t;
            }
            for (int i = 0; i < allNodes.length; i++) {
                String node = allNodes[i];
                long s = ra.getServerRole(node);
                // bit 1 marks the primary role
                if ((s & 1) != 0) {
                    sbPrimary.append(node);
                    sbPrimary.append("\n");
                } else {
                    sbSecondaries.append(node);
                    sbSecondaries.append("\n");
                }
            }
            // Both files are rewritten on every call, even when empty; a naming failure during the
            // loop leaves both unchanged.
            writeFile(sbPrimary, PRIMARY_FILENAME, false);
            writeFile(sbSecondaries, SECONDARIES_FILENAME, false);
        } catch (IOException e1) {
            // cannot write to file... but what can we do?
        } catch (NamingException e2) {
            // do nothing
        }
    }

    /**
     * Retries with the last master list. On success it drops the listener from the config that
     * raised the event and clears the flag. If the removal fails, the flag stays set.
     */
    public void configChanged(ConfigChangeEvent e) {
        if (updateExternalFile(oldMasters))
            try {
                e.getConfig().removeConfigChangeListener(this);
                registeredConfigListener = false;
            } catch (com.jalnotor.tta.common.config.ConfigException e1) { }
    }

}

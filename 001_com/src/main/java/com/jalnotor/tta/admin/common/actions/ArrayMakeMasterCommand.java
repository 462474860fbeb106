package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.array.monitor.LocalArrayData;
import com.jalnotor.tta.server.array.monitor.OperatingMode;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Vector;

import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * Promote a secondary controller in an array to a master.  Operation is extremely drastic 
 * and should be followed closely by the user.  Failure results can be, at best, a
 * reconfiguration of the array and, at worst, a total lack of availability.  This
 * command supports limited failure recovery when failures occur writing remastered
 * information out to peers.
 * <p>
 * <span style="font-weight: bold;">Original arguments to the server:</span>            <br>
 * &nbsp;&nbsp;host name of new array master
 * <p>
 * <span style="font-weight: bold;">Results from the server:</span>           <br>
 * <dl>
 * <dt>syncinprogress</dt> <dd>the array configuration could not be locked because it is
 * already in use</dd>
 * <dt>cantcontact: (host)</dt> <dd>the Controller could not contact the intended new master</dd>
 * <dt>ismaster: (the broken host)</dt> <dd>the host the user asked to change to the array master
 * is already the array master</dd>
 * <dt>notinarray</dt> <dd>the host the user asked to change to the array master is not a member of the
 * array</dd>
 * <dt>invalidmode</dt> <dd>the array is in a mode that does not allow this command to execute</dd>
 * <dt>insubarray</dt> <dd>the Controller is currently acting as a sub-array master</dd>
 * <dt>failedresetsubarray</dt> <dd>failed sub-array remaster</dd>
 * <dt>failedremaster: (hosts)</dt> <dd>failed to write out new configuration information to all or
 * specific hosts</dd>
 * <dt>resetsubarray</dt> <dd>returned on successful completion of sub-array remastering restoring a sub-array 
 * master to array membership after an array remastering</dd>
 * <dt>timedout:</dt> <dd>a generic timeout while operating remote changes. 
 * No specific host information is returned. 
 * Command will not result in new mastership but array might still be broken</dd>
 * <dt>failedmode</dt> <dd>the array operating mode does not allow a sub-array reset</dd>
 * <dt>failednotsubarray</dt> <dd>a user asked a sub-array master to remaster itself back into an array</dd>
 * </dl>
 */
public class ArrayMakeMasterCommand extends ArrayBaseCommand {

    /**
     * These defaults apply only when the contact settings are still zero at the time the command
     * runs.
     */
    private static final int ATTEMPTS = 20;

    private static final int TIME_DELAY = 10;

    private static final String MAKEMASTER_TIMEOUT = "MakePrimaryTimeout";

    // active global context being used
    private DirContext globalCtx;

    // name of new master
    private String newMaster;

    // name of current master
    private String oldMaster;

    // should we use TLS or not?
    private boolean usePeerSSL;

    // have we been initialized?
    private boolean initted;

    // reset a sub-array instead of remastering
    private boolean resetSubArray;

    /**
     * Initialize the command settings.
     * 
     * @param master
     *            the new master of the array, or null to use the array master
     * @throws CommandException
     *             for all errors
     */
    protected void init(String master) throws CommandException {
        // if already initialized, don't do it again
        if (initted) {
            return;
        }

        // The value must not be null here, or execute() fails on newMaster when it checks array
        // membership.
        newMaster = (master == null ? arraymaster : master);

        // set number and time between array contacts
        int restrictedAttempts = 5;
        int restrictedTimeBetweenAttempts = 5;
        // These values are set before execute() checks for zero, so the fallback to ATTEMPTS and
        // TIME_DELAY never applies after init().
        contactAttempts = restrictedAttempts;
        timeBetweenAttempts = restrictedTimeBetweenAttempts;

        // get the state of TLS on the server
        String useTLS = System.getProperty("lorranix.config.security.peerssl.enabled");
        // Only the exact value "1" turns TLS on; a missing property or any other value leaves it
        // off.
        usePeerSSL = (useTLS == null ? false : useTLS.equals("1"));

        // make sure we know how to act the second time through
        initted = true;
    }

    public void setParams(Object[] params) throws Exception {
        for (int idx = 0; idx < params.length; idx++) {
            // The flag is matched anywhere in the parameter list, and the list is still passed to
            // the base class.
            if (params[idx].toString().equalsIgnoreCase("resetsubarray")) {
                resetSubArray = true;
            }
        }
        super.setParams(params);
    }
    
    /**
     * Execute the command promoting a new master.
     */
    public void execute() throws Exception {
        try {
            // init(null) uses the array master as the new master, so the host name must come from
            // the base class's parameter handling.
            init(null);
            if (resetSubArray) {
                resetSubArray();
                return;
            }

            // make sure the host name is a member of the master host array
            boolean inArray = false;
            String[] arrayMembers = getArrayMembers();
            for (int idx = 0; idx < arrayMembers.length; idx++) {
                if (arrayMembers[idx].equalsIgnoreCase(newMaster)) {
                    inArray = true;
                    break;
                }
            }
            if (!inArray) {
                throw new NotInArrayException(newMaster);
            }

            try {
                // Any failure in the state check or in reaching the new master is reported as
                // "cantcontact", with the cause in brackets.
                checkArrayState(newMaster);
                // grab a global context from the host that's getting promoted
                globalCtx = getGlobalContext(newMaster);
            } catch (Exception e) {
                String cause = null;
                if (e instanceof NamingException) {
                    cause = parseNamingException((NamingException) e);
                } else {
                    cause = e.getMessage();
                    if (cause == null) {
                        cause = e.toString();
                    }
                }
                throw new FailedHostContactException(newMaster + " (" + cause + ")");
            }
            // list of hosts whose array config objects are locked
            ArrayList lockedhosts = null;
            try {
                informContactingServers();
                try {
                    // Only hosts whose configuration was locked can be remastered. Every other
                    // host is recorded as failed in promoteToMaster.
                    lockedhosts = OperatingMode.lockArray();
                } catch (AttributeInUseException aiue) {
                    // The lock is held elsewhere, so the outer finally still calls unlockArray
                    // with a null list.
                    setResult("syncinprogress");
                    informAboutLockFailure();
                    // nothing to clean up
                    return;
                } catch (NamingException ne) {
                    // unspecific error when locking most likely due to
                    // exceptions accessing hosts
                    setResult("failedremaster: all");
                    informAboutLockFailure();
                    return;
                }

                // list of hosts whose array config objects are locked
                String[] failures = (String[]) lockedhosts.toArray(new String[lockedhosts.size()]);

                promptForCredentials(failures);

                // The alarm allows a timeout per locked host, for example 60 s × 4 hosts = 240000
                // ms. When it fires, an InterruptedNamingException reports "timedout".
                CCToolkit.startAlarm(getServerTimeout(MAKEMASTER_TIMEOUT, 60) * failures.length *
                        1000);
                if (contactAttempts == 0) {
                    contactAttempts = ATTEMPTS;
                }
                if (timeBetweenAttempts == 0) {
                    timeBetweenAttempts = TIME_DELAY;
                }
                SearchResult shobj = null;
                try {
                    // contact the new master by reading the host object
                    shobj = getHostObject(newMaster, globalCtx);
                } catch (Exception e) {
                    // break out below
                }
                if (shobj == null) {
                    throw new FailedHostContactException(newMaster);
                }
                // promote the host to master
                try {
                    // The context caches are cleared even when promotion fails, so later commands
                    // do not reuse stale contexts.
                    promoteToMaster(shobj, lockedhosts);
                } finally {
                    try {
                        clearContextCaches();
                    } catch (NamingException ne) {
                        // ignore
                    }
                }
            } finally {
                // The array is unlocked and the alarm stopped on every path through this block,
                // including the early returns.
                OperatingMode.unlockArray(lockedhosts);
                CCToolkit.stopAlarm();
            }
        } catch (FailedRemasterException frme) {
            // report the hosts that failed to remaster
            setResult("failedremaster" + ":" + frme.getResults());
        } catch (FailedHostContactException fhce) {
            setResult("cantcontact" + ":" + fhce.getResults());
            AdminMiscLogPolicy.POLICY.arrayContactFailed(newMaster, fhce);
        } catch (NewMasterIsAlreadyMasterException alreadyMaster) {
            setResult("ismaster" + ":" + alreadyMaster.getBadHost());
        } catch (InvalidModeException ime) {
            setResult("invalidmode");
        } catch (SubArrayException sae) {
            setResult("insubarray");
        } catch (NotInArrayException naie) {
            setResult("notinarray");
        } catch (InterruptedNamingException inne) {
            // This clears the interrupt flag set by the alarm, so the thread does not carry it
            // into later work.
            Thread.interrupted();
            // The trailing space is part of the protocol string documented above.
            setResult("timedout" + ": ");
        } catch (CommandException ce) {
            setResult("genericerror" + ":" + ce);
            AdminMiscLogPolicy.POLICY.operationFailed("Command exception", ce);
        } catch (Throwable t) {
            setResult("genericerror" + ":" + t);
            AdminMiscLogPolicy.POLICY.operationFailed("Unknown error", t);
        }
    }

    private void promoteToMaster(SearchResult shobj, ArrayList lockedHosts) throws CommandException {

        // get the current master from the HostObject
        Attributes thisAtts = shobj.getAttributes();

        try {
            // get the master of the current array
            oldMaster = getMasterName(thisAtts);
        } catch (NamingException ne) {
            throw new CannotDetermineMasterException();
        } catch (Exception e) {
            // handled by the null check below
        }
        // A NamingException and any other failure to read the master both end here, because
        // oldMaster stays null.
        if (newMaster == null || oldMaster == null) {
            throw new CannotDetermineMasterException();
        } else if (newMaster.equalsIgnoreCase(oldMaster)) {
            throw new NewMasterIsAlreadyMasterException(newMaster);
        }
        if (usePeerSSL) {
            // read the CA from the new master
            // and add it to the local trust store
            trustNewMaster();
        }
        // get the list of secondaries in the current array
        StringBuilder secondaryList = new StringBuilder();
        try {
            NamingEnumeration availSecondaryAtts = getArraySlaves(oldMaster, globalCtx);
            while (availSecondaryAtts.hasMore()) {
                SearchResult newmaster = (SearchResult) availSecondaryAtts.next();
                String name = getPeerName(newmaster.getAttributes());
                // we're adding this host in later as the new master
                if (name.equalsIgnoreCase(newMaster)) {
                    continue;
                }
                secondaryList.append(name);
                secondaryList.append(" ");
            }
            // the old master is now a secondary
            secondaryList.append(oldMaster);
        } catch (Exception e) {
            throw new CommandException("Failed retrieve secondaries list: " + e);
        }

        Attributes modAttr = new BasicAttributes();
        modAttr.put("array-master", newMaster);
        modAttr.put("array-slaves", secondaryList.toString());        
        // The array ID is incremented locally, and every host receives the same new value in this
        // attribute set.
        modAttr.put("array-id", Integer.valueOf(LocalArrayData.incrementArrayId())); 

        // write out modifications to the new master first
        // all failures returned to the user must have the
        // corresponding host object, if one exists, marked
        // pending for remaster
        informRemastering(newMaster);
        try {
            // The new master is written first. If that write fails, nothing else has changed, and
            // the command aborts.
            DirContext newMasterCC = getArrayAdminContext(newMaster);
            // modify the entry
            newMasterCC.modifyAttributes("/", DirContext.REPLACE_ATTRIBUTE, modAttr);
        } catch (Exception e) {
            throw new CommandException("Failed to remaster new master: " + e);
        }
        informRemasterComplete(newMaster);
        Vector failedHosts = new Vector();
        try {
            // now write out the slave and old-master changes
            String[] slaves = secondaryList.toString().split(" ");
            for (int i = 0; i < slaves.length; i++) {
                // The old master is skipped here and written separately after all the secondaries.
                if (slaves[i] == null || slaves[i].equalsIgnoreCase(oldMaster)) {
                    continue;
                }
                if (!lockedHosts.contains(slaves[i])) {
                    failedHosts.add(slaves[i]);
                    informRemasterHostFailed(slaves[i]);
                    continue;
                }
                try {
                    informRemastering(slaves[i]);
                    DirContext thisSecondary = null;
                    try {
                        thisSecondary = getArrayAdminContext(slaves[i]);
                        thisSecondary.modifyAttributes("/", DirContext.REPLACE_ATTRIBUTE, modAttr);
                        informRemasterComplete(slaves[i]);
                    } catch (Exception e) {
                        failedHosts.add(slaves[i]);
                        informRemasterHostFailed(slaves[i]);
                    }
                } catch (Exception e) {
                    failedHosts.add(slaves[i]);
                    informRemasterHostFailed(slaves[i]);
                }
            }
        } catch (Exception e) {
            throw new CommandException("Failed to remaster host objects: " + e);
        }
        // write the entry out to the old master
        // if this fails we have processed
        // the entry ok
        if (lockedHosts.contains(oldMaster)) {
            try {
                informRemastering(oldMaster);
                DirContext oldMasterCC = null;
                try {
                    oldMasterCC = getArrayAdminContext(oldMaster);
                    oldMasterCC.modifyAttributes("/", DirContext.REPLACE_ATTRIBUTE, modAttr);
                    informRemasterComplete(oldMaster);
                } catch (Exception e) {
                    informRemasterHostFailed(oldMaster);
                }
            } catch (Exception e) {
                informRemasterHostFailed(oldMaster);
            }
        } else {
            informRemasterHostFailed(oldMaster);
            failedHosts.add(oldMaster);
        }
        // grab the old backup primary list from the new master
        try {
            DirContext microcc = getBackuplistContext(newMaster);
            Attributes backupAttributes = microcc.getAttributes("");
            boolean backupOK = true;
            // Adding this entry before the scan means the new master is also compared with the old
            // master. That comparison cannot match, because promotion rejects equal names.
            backupAttributes.put("old-backup-primary", newMaster);
            // make sure the old master isn't already on the backup list

            for (NamingEnumeration backupEnum = backupAttributes.getAll(); backupEnum.hasMoreElements();) {
                Attribute thisAttribute = (Attribute) backupEnum.next();
                // The scan checks only the first value of each attribute.
                if (thisAttribute.get().toString().equalsIgnoreCase(oldMaster)) {
                    backupOK = false;
                    break;
                }
            }
            if (backupOK) {
                backupAttributes.put("new-backup-primary", oldMaster);
            } else {
                setResult("warning: backuplist");
            }
            // bind and write the backup attributes out to the new master
            microcc.addToEnvironment("java.naming.retrycount", 0);
            microcc.createSubcontext("_all", backupAttributes);
        } catch (Exception e) {
            setResult("warning: backuplist");
        }
        if (usePeerSSL) {
            try {
                // synchronize truststores
                DirContext thisSecondary = getArrayAdminContext(newMaster);
                thisSecondary.modifyAttributes("synctruststore", DirContext.REPLACE_ATTRIBUTE, modAttr);
            } catch (Exception e) {
                // Ignore
            }
            // The split list ends with the old master, so it also receives the trust store sync.
            String[] slaves = secondaryList.toString().split(" ");
            for (int i = 0; i < slaves.length; i++) {
                try {
                    DirContext thisSecondary = getArrayAdminContext(slaves[i]);
                    thisSecondary.modifyAttributes("synctruststore", DirContext.REPLACE_ATTRIBUTE, modAttr);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        
        // The failed hosts are reported to the user; the remaster already done is not undone.
        if (!failedHosts.isEmpty()) {
            informAboutFailureCase();
            StringBuilder failedList = new StringBuilder();
            for (int i = 0; i < failedHosts.size(); i++) {
                if (i > 0) {
                    failedList.append(" ");
                }
                failedList.append(failedHosts.get(i));
            }
            throw new FailedRemasterException(failedList.toString());
        }
    }
    
    private void trustNewMaster() throws CommandException {
        String certcn = "sco/tta/truststore/" + newMaster + " ca";
        try {

            DirContext masterContext = getServiceContext(newMaster);
                    
            Certificate thiscert = (Certificate) masterContext.lookup(certcn);
            IBasicServerPolicy bsp = BasicServerPolicy.getBasicServerPolicy();
            KeyStore mykeystore = bsp.getTrustStore();
            // The fixed alias "Temp CA" replaces any earlier entry stored under that alias.
            mykeystore.setCertificateEntry("Temp CA", thiscert);
            bsp.setTrustStore(mykeystore);
        } catch (Exception e) {
            throw new CommandException(e.toString());
        }
    }
    
    protected void resetSubArray() {
        try {
            IBasicServerPolicy bsp = BasicServerPolicy.getBasicServerPolicy();
            String myName = bsp.getPeerDNSName();
            Attributes myArrayAtts = getArrayAdminContext(myName).getAttributes("");
            Attribute stateAtt = myArrayAtts.get("array-state");
            if (stateAtt != null) {
                // An array state of 0 means this host is not a sub-array master, so a reset is
                // refused. A missing or empty state attribute lets the reset go ahead.
                if (stateAtt.size() > 0 && Integer.parseInt(stateAtt.get().toString()) == 0) {
                    setResult("failednotsubarray");
                    return;
                }
            }
            
            Attribute modeAtt = myArrayAtts.get("array-operating-mode");
            if (modeAtt != null) {
                // A non-zero operating mode blocks the reset.
                if (modeAtt.size() > 0 && Integer.parseInt(modeAtt.get().toString()) != 0) {
                    setResult("failedmode");
                    return;
                }
            }

            DirContext firstInArray = getArrayAdminContext(getArrayMaster());
            // ask the array master to reset the sub-array
            firstInArray.modifyAttributes("primaryreset", DirContext.REPLACE_ATTRIBUTE, new BasicAttributes());
            setResult("resetsubarray");
        } catch (Exception e) {
            // some exception occurred
            setResult("failedresetsubarray"+":"+e);
        }
    }

}

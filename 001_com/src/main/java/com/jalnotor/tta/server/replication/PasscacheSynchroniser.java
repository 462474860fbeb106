package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Synchroniser for passcache files
 */
public class PasscacheSynchroniser extends FileArchiveSynchroniser {


   /**
    * Creates a PasscacheSynchroniser which synchronises the passcache
    * file stores of the source and target hosts.
    */
    public PasscacheSynchroniser(String sourceHost, String targetHost, Hashtable cache) throws NamingException {
       // Both roots point at the passcache store, on the source host and on the target host.
       super(sourceHost, targetHost,
             ServerPolicy.getServerPolicy().getTFNRemoteServiceRoot(sourceHost, "passcache"),
             ServerPolicy.getServerPolicy().getTFNRemoteServiceRoot(targetHost, "passcache"),
             "passcache",
             FileArchiveReplicator.setEncryptionProperties(cache));
    }


    /** 
     * Runs a synchronisation using the target's data only.
     */
    public void synchroniseToTargetData() {
        // The flag is reset after the run; if run throws, the flag stays set.
        setUseTargetOnly(true);
        run();
        setUseTargetOnly(false);
    }

}

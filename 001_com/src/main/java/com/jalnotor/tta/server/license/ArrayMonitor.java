/*
 * Keeps the licensing mode in step with array master membership reported by the replication
 * manager. The constructor gets the manager, reads the current masters, runs newMasters once with
 * firstTime set, then registers for change events. This host counts as master when the master list
 * is empty or its first entry equals the peer name, ignoring case. The first evaluation starts
 * licensing; later ones upgrade or downgrade only when the state flips, and every evaluation also
 * notifies LicenseLogPolicy. initLicensing is the public way to create one, since the constructor
 * is protected.
 */
package com.jalnotor.tta.server.license;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.replication.ArrayChangeEvent;
import com.jalnotor.tta.server.replication.IArrayChangeListener;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;

import javax.naming.NamingException;

/**
 * We monitor the cluster membership information as provided
 * by the ReplicationManager and use it to determine whether
 * this host is a master or not.
 */
public class ArrayMonitor
    implements IArrayChangeListener
{
    IReplicationManager repMan;
    boolean oldMasterState;

    protected ArrayMonitor()
    {
        // Stays empty if the manager or its master list cannot be obtained. newMasters then treats
        // this host as master without calling getPeerName, because the length test short-circuits.
        String peers[] = new String[0];
        try
        {
            repMan = ReplicationManager.getInstance();
            if ( repMan == null )
            {
                repMan = ReplicationManager.getInstance(
                    BasicServerPolicy.getBasicServerPolicy().getServerConfig().getTFNProperties());
            }

            peers = repMan.getMasters();
        }
        catch ( NamingException exc )
        {
        }
        catch ( ConfigException cfgExc )
        {
            // just continue
        }
        
        newMasters(peers,true);

        // Change events are only received when a manager was obtained.
        if ( repMan != null )
            repMan.addArrayChangeListener(this);  
    }

    public void arrayChanged( ArrayChangeEvent evt )
    {
        String[] oldMasters = evt.getOldMasters();
        String[] newMasters = evt.getNewMasters();
        String[] oldSlaves = evt.getOldSlaves();
        String[] newSlaves = evt.getNewSlaves();

        // An event whose four arrays are all null, or contain only null entries, is ignored.
        if ( hasData(oldMasters) || hasData(newMasters) || hasData(oldSlaves) || hasData(newSlaves) )
            newMasters(evt.getNewMasters(),false);
    }

    /**
     * Synchronized so the first call and later event calls do not interleave their reads and
     * writes of oldMasterState. A null masters array does nothing, not even the first-time start
     * of licensing.
     */
    private synchronized void newMasters(String masters[],boolean firstTime)
    {
        if ( masters != null )
        {
            try
            {
                boolean master = false;
                // Example: masters {"hostA","hostB"} with peer name "HOSTA" gives master true;
                // with peer "hostB" it gives false.
                if ( masters.length == 0 || repMan.getPeerName().equalsIgnoreCase(masters[0]) )
                    master = true;
            
                // The first call starts licensing directly and does not compare against
                // oldMasterState.
                if ( firstTime )
                    ViewsSpaceMonitor.startLicensing(master);
                else if ( master != oldMasterState )
                {
                    if ( master )
                        ViewsSpaceMonitor.getInstance().upgradeToMaster();
                    else
                        ViewsSpaceMonitor.getInstance().downgradeToSlave();
                
                    ViewsSpaceMonitor.getInstance().arrayChanged();
                }
                
                // Saved before the log notifications, so the next event compares against this
                // result.
                oldMasterState = master;
                
                if ( master )
                    LicenseLogPolicy.POLICY.licenseNowMaster();
                else
                    LicenseLogPolicy.POLICY.licenseNoLongerMaster();
            }
            catch ( NamingException exc )
            {
            }
        }
    }

    public static void initLicensing()
    {
        new ArrayMonitor();
    }
    
    /**
     * True when the array exists and has at least one non-null element.
     */
    private boolean hasData(String[] values)
    {
        if ( values != null )
            for ( int i = 0; i < values.length; i++ )
                if ( values[i] != null )
                    return true;
        
        return false;
    }
}

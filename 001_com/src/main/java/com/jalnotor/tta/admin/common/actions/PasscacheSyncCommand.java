/*
 * Runs one passcache synchronisation from the array master to this peer and reports the outcome as
 * a single status string in the result Vector. "0" means success, or that this peer is itself the
 * master. "1" means that any exception occurred, including when the master or local name is
 * missing. "2" means that the sync's last synchronisation time and last run time differ by 1000 or
 * more.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.replication.PasscacheSynchroniser;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.replication.Synchroniser;

import java.util.Hashtable;
import java.util.Vector;

//
// Manually synchronise passcache data from master to slave
//
public class PasscacheSyncCommand extends BaseCommand implements PasscacheConstants {

    /**
     * True only when the difference lies strictly between -1000 and 1000; for example 1500 against
     * 1000 gives true, while 2000 against 1000 gives false.
     */
    protected boolean approximatelyEqual(int actual, int expected) {

        return (((actual - expected) > -1000) && ((actual - expected) < 1000));
    }

    public void execute() throws Exception {

        String arrayMaster     = null;
        String arrayLocal      = null;


        Vector v = new Vector();
        v.addElement("0");

        try {


            // Get array master from ArrayAuthority
            Hashtable props = CCContextProvider.getTFNContextEnvironment();
            if (props != null) {
                IArrayAuthority arrayAuthority = ArrayAuthority.getInstance(props);

                if (arrayAuthority != null) {
                    arrayAuthority.refreshArray();
                    String[] masterList = arrayAuthority.getMasters();

                    // The first listed master is used; with no masters this server's own peer DNS
                    // name stands in as master.
                    if (masterList.length > 0) {
                        arrayMaster = masterList[0];
                    }
                    else {
                        arrayMaster = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
                    }

                    arrayLocal = arrayAuthority.getPeerName();

                } // if arrayAuthority != null
            }

            if (arrayMaster != null && !arrayMaster.equals("") &&
                arrayLocal  != null && !arrayLocal.equals("")) {

                // Names are compared ignoring case; when this peer is the master nothing is
                // synchronised and the status stays "0".
                if (!arrayMaster.equalsIgnoreCase(arrayLocal)) {

                    Synchroniser sync = null;


                    // Use the synchroniser already registered for this host
                    // if there is one, rather than creating a new one.

                    try {

                        // Any exception from this lookup leaves sync null, so a new
                        // PasscacheSynchroniser is built below.
                        sync = ReplicationManager.getInstance(props).getSynchroniser(arrayMaster, "passcache");

                    } catch (Exception e) {
                    }

                    if (sync == null) {

                        sync = new PasscacheSynchroniser(arrayLocal, arrayMaster, props);

                    }

                    ((PasscacheSynchroniser)sync).synchroniseToTargetData();
                    // Both long times are cast to int before comparison.
                    if (!approximatelyEqual((int)sync.getLastSynchronisationTime(), (int)sync.getLastRunTime())) {
                        v.setElementAt("2", 0);
                    }
                }

            } else throw (new Exception());
        } catch (RuntimeException re) {

            v.setElementAt("1", 0);
        } catch (Exception e) {
            v.setElementAt("1", 0);
        }

        setResult(v);
    }
}

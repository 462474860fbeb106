package com.sun.tta.confmgr.model.object;

import com.sun.tta.confmgr.TTAWebservice;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Subclass of {@link BackupPrimaryDataProvider} that is used to
 * get available backup primaries.</p>
 */
public class AvailableBackupPrimaryDataProvider extends BackupPrimaryDataProvider {

    /**
     * Lists secondary servers that are not yet backup primaries.
     */
    private static Log log = LogFactory.getLog(AvailableBackupPrimaryDataProvider.class);

    public AvailableBackupPrimaryDataProvider()
    {
        super();
    }

    /**
     * <p>Loads available secondary servers into the dataProvider
     * @return True if successful, false if an error occurs
     */
    public boolean loadAvailableBackupPrimaries() throws RemoteException {
        
        // Get all secondary servers
        ArrayList<String> secondaryServers = new ArrayList();
        IResponse rootResponse = null;
        // The array list is filtered down to server elements whose type is secondary.
        rootResponse = TTAWebservice.runAdminCmdWithResponse(ARRAY_COMMAND, ARRAYLIST_COMMAND, new String[] {});
        Enumeration servers = rootResponse.getChildren();
        
        while (servers.hasMoreElements()) {
            IResponse nextChild = (IResponse) servers.nextElement();
            if (nextChild.getElementName().equals("server")) {
                // Get the server name and type
                String name = TTAWebservice.getAttributeIgnoreCase(nextChild, "name")[0];
                String serverType = TTAWebservice.getAttributeIgnoreCase(nextChild, "type")[0];
                if (serverType.equals(SECONDARY)) {
                    secondaryServers.add(name);
                }
            }
        }
        
        // Identify current backup primaries
        IResponse response = TTAWebservice.runAdminCmdWithResponse(ARRAY_COMMAND, LIST_COMMAND, new String[] {});
        Enumeration currentBackupPrimaries = response.getChildren();
        while (currentBackupPrimaries.hasMoreElements()) {
            response = (IResponse) currentBackupPrimaries.nextElement();
            String name = TTAWebservice.getAttributeIgnoreCase(response, "name")[0];
            // List.remove(Object) drops only the first match, which is enough because each server
            // name appears once in the array listing.
            secondaryServers.remove(name);
        }
        
        // Add the available backup primaries to the dataProvider and return
        List<BackupPrimary> availablePrimaries = new ArrayList();
        for (String s: secondaryServers) {
            BackupPrimary primary = new BackupPrimary();
            primary.setServer(s);
            availablePrimaries.add(primary);
        }
        
        this.setList(availablePrimaries);
        // Always true; a failed command surfaces as an exception instead of false.
        return true;
    }

}

package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Subclass of {@link ObjectListDataProvider} that is used to
 * identify and manipulate backup primaries.</p>
 */
public class BackupPrimaryDataProvider extends ObjectListDataProvider {

    private static Log log = LogFactory.getLog(BackupPrimaryDataProvider.class);
    protected static final String ARRAY_COMMAND = "array";
    protected static final String LIST_COMMAND = "list_backup_primaries";
    protected static final String REMOVE_COMMAND = "remove_backup_primary";
    protected static final String EDIT_COMMAND = "edit_backup_primary";
    protected static final String ADD_COMMAND = "add_backup_primary";
    protected static final String ARRAYLIST_COMMAND = "list";
    protected static final String ARG_SECONDARY = "--secondary";
    protected static final String ARG_POSITION = "--position";
    protected static final String ARG_ALL = "--all";
    protected static final String BACKUP_PRIMARY_ATTR = "backupprimary";
    protected static final String BACKUP_PRIMARY_NAME = "name";
    protected static final String BACKUP_PRIMARY_POSITION = "position";
    protected static final String ERR_STRING = "errorstring";
    protected static final String SUCCESS = "success";
    protected static final String LAST = "last";
    protected static final String TYPE = "type";
    protected static final String SECONDARY = "secondary";

    /**
     * <p>Loads existing backup primaries associated with this
     * secondary server into the dataProvider</p>
     * @return True if successful, false if an error occurs
     */
    public boolean loadBackupPrimaries() throws RemoteException {

        // Fetch list of backup primaries
        List<BackupPrimary> backupPrimaries = new ArrayList();
        IResponse rootResponse = TTAWebservice.runAdminCmdWithResponse(ARRAY_COMMAND, LIST_COMMAND, new String[]{});
        Enumeration backups = rootResponse.getChildren();
        while (backups.hasMoreElements()) {
            IResponse nextChild = (IResponse) backups.nextElement();
            String[] name = TTAWebservice.getAttributeIgnoreCase(nextChild, BACKUP_PRIMARY_NAME);
            String[] position = TTAWebservice.getAttributeIgnoreCase(nextChild, BACKUP_PRIMARY_POSITION);
            if (name.length == 0 || name[0] == null) {
                log.trace("Name missing from backup primary listing");
            } else if (position.length == 0 || position[0] == null) {
                log.trace("Position missing from backup primary listing");
            } else {
                BackupPrimary bp = new BackupPrimary();
                bp.setServer(name[0]);
                // The server's position is used as the list index, so positions must arrive in
                // ascending order with no gaps. For example, 0 then 2 throws
                // IndexOutOfBoundsException. Integer.parseInt throws on a non-numeric position.
                backupPrimaries.add(Integer.parseInt(position[0]), bp);
            }
        }

        setList(backupPrimaries);
        // Entries missing a name or position are only traced and skipped, so this still returns
        // true.
        return true;
    }

    /**
     * Modifies the position of a Backup Primary and moves it one
     * position earlier in the list.
     *
     * @param server The String value (i.e. server name) of the secondary server
     *               to be moved.
     * @return True if the operation was successful, false otherwise
     */
    public boolean moveUpBackupPrimary(String server) throws RemoteException {
        // Positions are taken from the loaded list, so it must reflect the server's ordering; a
        // stale list moves the server relative to old positions.
        int oldPos = -1;
        List<BackupPrimary> backupPrimaries = (List<BackupPrimary>) getList();
        for (int i = 0; i < backupPrimaries.size(); i++) {
            if (backupPrimaries.get(i).getServer().equals(server)) {
                oldPos = i;
                break;
            }
        }

        // failure condition
        if (oldPos < 0 || oldPos == 0) {
            return false;
        }

        return editBackupPrimary(server, Integer.toString(oldPos - 1));
    }

    /**
     * Modifies the position of a Backup Primary and moves it one
     * position later in the list.
     *
     * @param server The String value (i.e. server name) of the secondary server
     *               to be moved.
     * @return True if the operation was successful, false otherwise
     */
    public boolean moveDownBackupPrimary(String server) throws RemoteException {
        int oldPos = -1;
        List<BackupPrimary> backupPrimaries = (List<BackupPrimary>) getList();
        for (int i = 0; i < backupPrimaries.size(); i++) {
            if (backupPrimaries.get(i).getServer().equals(server)) {
                oldPos = i;
                break;
            }
        }

        // failure condition
        if (oldPos < 0 || oldPos == backupPrimaries.size() - 1) {
            return false;
        }

        return editBackupPrimary(server, Integer.toString(oldPos + 1));
    }

    /**
     * Removes the given Backup Primaries.
     *
     * @param servers The String values (i.e. server names) of the secondary servers
     *                to be removed.
     * @return True if the operation was successful, false otherwise
     */
    public boolean removeBackupPrimaries(ArrayList<String> servers) throws RemoteException {
        List<BackupPrimary> backupPrimaries = (List<BackupPrimary>) getList();
        boolean result = true;

        // If all backup primaries are being removed, use --all flag
        if (backupPrimaries.size() == servers.size()) {
            return removeBackupPrimary(new String[]{ARG_ALL});
        }

        // Otherwise loop through list of servers and remove them
        for (String server : servers) {
            boolean res = removeBackupPrimary(new String[]{ARG_SECONDARY, server});
            // Keeps going after a failure so the remaining servers are still removed, and reports
            // false once any of them fails.
            if (result && !res) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Adds Backup Primaries and changes their position to
     * "last".
     *
     * @param servers The list String value (i.e. server name) of the secondary servers
     *                to be added.
     * @return True if the operation was successful, false otherwise
     */
    public boolean addBackupPrimaries(ArrayList<String> servers) throws RemoteException {
        IResponse response = null;
        boolean result = true;
        for (String server : servers) {
            response = TTAWebservice.runAdminCmdWithResponse(ARRAY_COMMAND, ADD_COMMAND, new String[]{ARG_SECONDARY, server, ARG_POSITION, LAST});
            String[] array = TTAWebservice.getAttributeIgnoreCase(response, ERR_STRING);
            // A response with no errorstring is counted as success here, unlike processResponse,
            // which treats it as failure.
            if (array.length != 0 && !array[0].equalsIgnoreCase(SUCCESS)) {
                result = false;
            }
        }
        return result;
    }

    private boolean editBackupPrimary(String server, String position) throws RemoteException {
        IResponse response = null;
        response = TTAWebservice.runAdminCmdWithResponse(ARRAY_COMMAND, EDIT_COMMAND, new String[]{ARG_SECONDARY, server, ARG_POSITION, position});
        return processResponse(response, "edit", server);
    }

    private boolean removeBackupPrimary(String[] args) throws RemoteException {
        IResponse response = null;
        response = TTAWebservice.runAdminCmdWithResponse(ARRAY_COMMAND, REMOVE_COMMAND, args);
        if (args.length == 1) {
            // With --all there is no server name, so the flag itself appears in the log message.
            return processResponse(response, "remove", args[0]);
        }
        return processResponse(response, "remove", args[1]);
    }

    /**
     * Succeeds only when errorstring is present and equals "success" ignoring case; a missing
     * errorstring counts as failure.
     */
    private boolean processResponse(IResponse response, String operation, String server) {
        String[] array = TTAWebservice.getAttributeIgnoreCase(response, ERR_STRING);

        if (array.length != 0) {
            if (array[0].equalsIgnoreCase(SUCCESS)) {
                return true;
            } else {
                StringBuilder msg = new StringBuilder("Failed to ");
                msg.append(operation);
                msg.append(" backup primary: ");
                msg.append(server);
                msg.append(" ");
                msg.append(array[0]);
                log.trace(msg);
            }
        }
        return false;
    }
}

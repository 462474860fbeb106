package com.sun.tta.confmgr.model.object;

/**
 * <p>Class that represents a backup primary in the backup primary
 * attached data provider.</p>
 */
public class BackupPrimary {

    /**
     * An empty name is the default, so getServer() never returns null unless setServer(null) is
     * called.
     */
    String mServer;

    public BackupPrimary() {
        mServer = "";
    }

    /**
     * Set the server name of the backup primary.
     * @param server A String of the name of the secondary server
     */
    public void setServer(String server) {
        mServer = server;
    }

    /**
     * Return the name of the Backup server
     * @return A String of the name of the secondary server
     */
    public String getServer() {
        return mServer;
    }
}

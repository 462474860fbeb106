/*
 * Holds four strings for one client drive mapping, set once by a constructor and read back
 * unchanged through getters.
 */
package com.sun.tta.confmgr.model;

/**
 * Stores access information for a drive mount at client.
 */
public class ClientDriveMapping {

    private String msId;
    private String msDrive;
    private String msLetter;
    private String msAccess;

    /**
     * Defaults every field to an empty string, so getters never return null for an instance built
     * this way.
     */
    public ClientDriveMapping() {
        msId = "";
        msDrive = "";
        msLetter = "";
        msAccess = "";
    }

    public ClientDriveMapping(String sId, String sDrive, String sLetter, String sAccess) {
        msId = sId;
        msDrive = sDrive;
        msLetter = sLetter;
        msAccess = sAccess;
    }

    public String getId() {
        return msId;
    }

    public String getDrive() {
        return msDrive;
    }

    public String getLetter() {
        return msLetter;
    }

    public String getAccess() {
        return msAccess;
    }
}

package com.sun.tta.confmgr.model.object;

import com.sun.tta.confmgr.faces.Context;

/**
 * <p>Class that represents a drive map in the drive map
 * attached data provider.</p>
 */
public class DriveMap {

    /**
     * A definition line has five ":"-separated fields: type, id, name, rights and drive letter.
     */
    public static final String SEPARATOR = ":";
    public static final String DRIVE_FIXED = "1:1:*";
    public static final String DRIVE_RW = "1:2:*";
    public static final String DRIVE_RO = "1:4:*";
    public static final String DRIVE_NETWORK = "1:8:*";
    public static final String DRIVE_REMOVABLE = "1:16:*";
    public static final String DRIVE_DROP = "1:32:*";
    public static final String DRIVE_ALL = "1:255:*";
    /**
     * This prefix plus one letter names a single drive, e.g. "1:255:C".
     */
    public static final String DRIVE_LETTER = "1:255:";
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    public static final String RIGHTS_NONE = "0";
    public static final String RIGHTS_RO = "1";
    public static final String RIGHTS_WO = "2";
    public static final String RIGHTS_RW = "3";
    public static final String LETTER_SAME = "%%SAME%%";
    /**
     * This is the trailing line that getMapString() appends after all user entries whenever any
     * exist.
     */
    public static final String LAST_MAP = "1:256:*:2:%%SAME%%";
    protected static final String DEFAULT_MAP = "1:255:*:1" + SEPARATOR + LETTER_SAME;
    protected final String CLIENT_DRIVE = "user_clientDrive_";
    protected final String ACCESS_RIGHTS = "user_accessRights_";
    protected final String DRIVE_LETTER_NONE = "user_driveLetter_none_value";
    protected final String DRIVE_LETTER_SAME = "user_driveLetter_same_value";
    protected String mClientDrive;
    protected String mAccessRight;

    public DriveMap() {
        this.mClientDrive = DRIVE_ALL;
        this.mAccessRight = RIGHTS_RO;
    }

    public DriveMap(String clientDrive, String accessRight) {
        this.mClientDrive = clientDrive;
        this.mAccessRight = accessRight;
    }

    /* Takes a line of the scottadeviceconfig defult definition
     * and initializes this object with the respective fields
     */
    public DriveMap(String definition) {
        String[] fields = definition.split(SEPARATOR);
        if (fields != null && fields.length == 5) {
            // The first three fields are rejoined as the client drive and the fifth, the letter,
            // is discarded; fewer or more than five fields leaves both members null.
            mClientDrive = fields[0] + SEPARATOR + fields[1] + SEPARATOR + fields[2];
            mAccessRight = fields[3];
        }
    }

    /**
     * Returns the drive map definition line in
     * clientType:clientId:clientName:rights:driveLetter
     * @return String value of a drive map definition
     */
    public String getDefinition() {
        // The drive letter is always written as %%SAME%%, so any other letter that was loaded is
        // replaced on save.
        return mClientDrive + SEPARATOR + mAccessRight + SEPARATOR + LETTER_SAME;
    }

    /**
     * Return the raw clientDrive string representation.
     * Will be in the form:
     * clientType,clientId:clientName
     * @return a clientDrive String of the form 1:1:#
     */
    public String getClientDrive() {
        return mClientDrive;
    }

    /**
     * Set the clientDrive value, which should be in the form of
     * clientType,clientId:clientName
     * @param clientDrive A String representation of a clientDrive type
     */
    public void setClientDrive(String clientDrive) {
        this.mClientDrive = clientDrive;
    }

    /**
     * Gets the localized representation of the combined client type,
     * id and name string
     * @return A localized String of the client drive
     */
    public String getLocalizedClientDrive() {

        // A single-letter map shows as "C:". DRIVE_ALL shares the prefix and is excluded so it
        // goes through localization.
        if (mClientDrive.startsWith(DRIVE_LETTER) && !mClientDrive.equals(DRIVE_ALL)) {
            return mClientDrive.substring(mClientDrive.length() - 1) + ":";
        }
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                CLIENT_DRIVE + mClientDrive.replaceAll(SEPARATOR, "_") + "_value");
    }

    /**
     * Return the raw accessRight value.
     * @return A String of the access rights
     */
    public String getAccessRight() {
        return mAccessRight;
    }

    /**
     * Set the access right value.
     * This is a a string representation of the value 0,1,2 or 3.
     * @param accessRight A String representation of the rights value
     */
    public void setAccessRight(String accessRight) {
        this.mAccessRight = accessRight;
    }

    /**
     * Get the localized access right
     * @return String value of the access right
     */
    public String getLocalizedAccessRight() {
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                ACCESS_RIGHTS + mAccessRight + "_value");
    }
}

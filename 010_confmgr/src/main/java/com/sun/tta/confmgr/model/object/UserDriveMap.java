/*
 * Extends DriveMap with constructors that pass their arguments straight to the parent, plus fixed
 * string values that carry a user prefix.
 */
package com.sun.tta.confmgr.model.object;

/**
 * This class extends DriveMap
 *
 */
public class UserDriveMap extends DriveMap {

    public UserDriveMap() {
    }

    public UserDriveMap(String path, String assignTo){
        super(path, assignTo);
    }

    public UserDriveMap(String path){
        super(path);
    }

    /**
     * These are final instance fields, not static, so every object holds its own copy of these
     * user-prefixed strings.
     */
    protected final String CLIENT_DRIVE = "user_clientDrive_";
    protected final String ACCESS_RIGHTS = "user_accessRights_";

    protected final String DRIVE_LETTER_NONE = "user_driveLetter_none_value";
    protected final String DRIVE_LETTER_SAME = "user_driveLetter_same_value";

}

/*
 * Subclass of DriveMap that declares four string constants with the application_ prefix and passes
 * each constructor's arguments unchanged to the matching DriveMap constructor.
 */
package com.sun.tta.confmgr.model.object;

public class ApplicationDriveMap extends DriveMap {

    protected final String CLIENT_DRIVE = "application_clientDrive_";
    protected final String ACCESS_RIGHTS = "application_accessRights_";
    protected final String DRIVE_LETTER_NONE = "application_driveLetter_none_value";
    protected final String DRIVE_LETTER_SAME = "application_driveLetter_same_value";


    public ApplicationDriveMap() {
        // EMPTY
    }

    public ApplicationDriveMap(String letter, String access) {
        super(letter, access);
    }

    public ApplicationDriveMap(String data) {
        super(data);
    }
}

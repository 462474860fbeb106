/*
 * Serializable holder for one license type's figures: used count, available count, maximum usage,
 * an unlimited flag and a peak-user list. Every value is set once in the constructor and only read
 * through getters.
 */
package com.jalnotor.tta.server.license;

import java.io.Serializable;
import java.util.List;

public class LicenseAttributes implements Serializable {
    private static final long serialVersionUID = 76745645526540430L; 
    
    private String licType = null;
    private int licenseCount = 0;
    private int licenseAvailable = 0;
    private int licenseMaxusage = 0;
    private boolean unlimitedAvailable = false;
    /**
     * The caller's list is kept and returned by reference, so changes to it show through.
     * Serializing fails if the list's runtime class is not serializable.
     */
    private List<String[]> peakUsers;
    
    public LicenseAttributes(String licType, 
                              int licenseCount, 
                              int licenseAvailable, 
                              int licenseMaxusage,
                              boolean unlimitedAvailable, 
                              List<String[]> list) 
    {
        this.licType=licType;
        this.licenseCount=licenseCount;
        this.licenseAvailable=licenseAvailable;
        this.licenseMaxusage=licenseMaxusage;
        this.unlimitedAvailable=unlimitedAvailable;
        this.peakUsers = list;
    }

    public String getLicType() { return licType; }
    public int getLicenseCount() { return licenseCount; }
    public int getLicenseAvailable() { return licenseAvailable; }
    public int getLicenseMaxUsage() { return licenseMaxusage; }
    public boolean getUnlimitedAvailable() { return unlimitedAvailable; }
    public List<String[]> getPeakUsers() { return peakUsers; }
    
    /**
     * licenseCount is shown as the number used. The type, the unlimited flag and the peak users
     * are left out.
     */
    public String toString () {
        return "license used = "+licenseCount+
               "; license available = "+licenseAvailable + 
               "licenseMaxusage = "+licenseMaxusage;
    }
}

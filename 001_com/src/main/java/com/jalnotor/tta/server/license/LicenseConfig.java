package com.jalnotor.tta.server.license;

import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.license.ILicenseCallback;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds the license keys and the license table built from them.
 **/
public class LicenseConfig
    implements Serializable
{
    private LicenseTable totalLicTable;
    private String[] licenseStrings;
    private String seed;
    private ILicenseCallback cb;
    private static final long serialVersionUID = 5080854896853650453L;

    public LicenseConfig(
        ILicenseCallback cb,IBasicServerPolicy policy)
    {
        regenerate(cb,policy);
    }
    
    public LicenseConfig(ILicenseCallback cb,
        boolean zeroPolicy,IBasicServerPolicy policy)
    {
        regenerate(cb,zeroPolicy,policy);
    }

    public boolean regenerate(ILicenseCallback cb,IBasicServerPolicy policy) {
        return regenerate(cb,true,policy);
    }

    /**
     * Whether an actual change occurred or we're merely reflecting existing data.
     */
    public boolean regenerate(ILicenseCallback cb, boolean zeroPolicy,
        IBasicServerPolicy policy) {
        // Seed and callback are refreshed even when the keys are unchanged, but only take effect
        // on the next rebuild.
        this.seed = policy.getLicenseSeed();
        this.cb = cb;
        return getLicenseStrings(policy.getLicenseKeys(),zeroPolicy,policy); 
    }
    
    /**
     * Rebuilds the license table if the given keys differ from the current ones.
     **/
    private boolean getLicenseStrings(String[] ls,
        boolean zeroPolicy,IBasicServerPolicy policy) {
        if(!checkChangedKeys(ls))
            return false;
        this.licenseStrings = ls;
        if ( totalLicTable != null )
            totalLicTable.cancelLicenseTable();
        totalLicTable = new LicenseTable(ls, seed, cb,zeroPolicy,policy);
        
        return true;
    }

    
    /**
     * Returns the current license table.
     **/
    public LicenseTable getTotalLicenses() {
      return totalLicTable;
    }

    /**
     * Re-reads the license keys and reports whether they changed.
     **/
    protected boolean checkNewLicenseKeys(IBasicServerPolicy policy) {
        policy.resetCachedLicenseKeys();
        return checkChangedKeys(policy.getLicenseKeys());
    }
    
    /**
     * Prevent re-configuration when keys have not changed.
     */
    private boolean checkChangedKeys(String[] ls) {
        if((ls == null) && (licenseStrings == null))
            return false;
        else if((ls != null) && (licenseStrings != null)) {
            if(ls.length != licenseStrings.length)
                return true;
            for(int i=0; i<ls.length; i++)
                if(!(ls[i].equals(licenseStrings[i])))
                    return true;
            return false;
        }
        else
            return true;
    }
    
    /**
     * Throws NullPointerException if no table was built.
     */
    public boolean isEvalMode() {
        return totalLicTable.isEvalMode();
    }
    
    public Date getExpiryDate() {
        return totalLicTable.getExpiryDate();
    }
}

package com.jalnotor.tta.server.license;

import com.jalnotor.cid.common.util.CombinedEnum;
import com.jalnotor.cid.common.util.CountTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class Sample implements Serializable {

    static final long serialVersionUID = 380343795437721615L;

    private Map<String,LicenseAttributes> licenseInfo = new HashMap<String,LicenseAttributes> (11);
    private long timestamp;
    private boolean isEval;

    protected Sample(final SlaveOnlyLicenseModel model, DirContext globalLdapRoot){
	update(model, globalLdapRoot);
    }
	
	
    /**
     * save the current state of the license in this object
     */
	public void update(final SlaveOnlyLicenseModel model, DirContext globalLdapRoot) {
		final CountTable countTable = (CountTable) model.licenseTable.clone();
		final LicenseTable keyTable = (LicenseTable) model.licenseKeyTable.clone();
		isEval = model.evalMode;

		// copy the per-component usage tables
		final Map<String,CountTable> components  = new HashMap<String,CountTable> (Math.max(model.usageTable.size(),1));

		for (String s : model.usageTable.keySet())
			{
				final CountTable e = model.usageTable.get(s);
				components.put(s, (CountTable) e.clone());
			}

		
		final CountTable peaks = (CountTable) model.currentSamplePeakUsageTable.clone();
		int dl, du, dp;


		dl = 0;
		du = 0;
		dp = 0;

		timestamp = System.currentTimeMillis();
	
		for ( Enumeration<String> e  = CombinedEnum.combineEnum( countTable, keyTable );
		      e.hasMoreElements() ;
		      ){
			final String nameAttr = e.nextElement();
			dl = keyTable.getint(nameAttr);
			final boolean isUnlimited = keyTable.isUnlimited(nameAttr);
			dp = peaks.getint(nameAttr);
			du = countTable.getint(nameAttr);

			Object userList = null;

			//Get peak users
			LicenseAttributes oldAttribute = licenseInfo.get(nameAttr);
			final List userPeak;

			if ( null == oldAttribute || dp == du /* equals current, we agreed to only update at peaks */ )
				{
					Enumeration<String> realList = getUsers(components, nameAttr, model); 
					userPeak = new ArrayList();

					for ( ; realList.hasMoreElements(); )
    				{
							// get the name to display for a user
							final String userKey = realList.nextElement();
							String displayName = null;
							synchronized ( model.userENSNameCache )
							{
								displayName = (String) model.userENSNameCache.get(userKey);
								if(null == displayName)
								{
			                        displayName = userKey;
			                        try
			                        {
				                        Attributes attrs = globalLdapRoot.getAttributes(displayName , new String[]{"scottapersistentperson"});
				                        Attribute attr;

				                        if (attrs != null && (attr = attrs.get("scottapersistentperson")) != null)
				                        {
				                             displayName = (String) attr.get();
				                        }

			                            // in case we have messed up access, don't want
			                            // to throw exceptions

			                            model.userENSNameCache.put(userKey, displayName);
			                        } catch(NamingException n)
			                        {
			                        	//do nothing
			                        }
								}
							}
	
							userPeak.add(new String [] { displayName, userKey });
    				}


				}
			else {
				userPeak = oldAttribute.getPeakUsers();
			}


			final LicenseAttributes licenseAttribute = new LicenseAttributes(nameAttr, du, dl, dp, isUnlimited, userPeak);
			licenseInfo.put(nameAttr, licenseAttribute);
		} //for loop over all license types
	} //update




    /**
     *
     * transform the usage table of a component to an enumeration of user keys
     * @param usageTable usage tables by component name
     * @param hashIndex  component name to look up
     * @return the user keys, empty if there are none
     */


	private Enumeration<String> getUsers(Map<String,CountTable> usageTable, 
					final String hashIndex, ILicenseModel model){
    	if ( null == usageTable
	     || null == usageTable.get(hashIndex) 
    	     ){
			final Vector emptykeys = new Vector();
			return emptykeys.elements();
    	}
		else{
			return usageTable.get(hashIndex).keys();
		}
	}
	
    public String toString() {
	return timestamp+" "+licenseInfo;
    }

    public Enumeration<LicenseAttributes> getAttributes(){
	return Collections.enumeration(licenseInfo.values());
    }

   public Map<String,LicenseAttributes> getHashTable(){
        return licenseInfo;
    }

    public long getTimestamp(){
	return timestamp;
    }

    public boolean getEval(){
	return isEval;
    }
}

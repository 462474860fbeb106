package com.jalnotor.tta.server.array.util;

import com.jalnotor.cid.common.URLParser;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.license.EvaluationKey;
import com.jalnotor.tta.common.license.InvalidKeyException;
import com.jalnotor.tta.common.license.JiveLicenseKey;
import com.jalnotor.tta.common.util.ServerShortNames;
import com.jalnotor.tta.server.array.failover.HostSubArrayMapper;
import com.jalnotor.tta.server.array.failover.SubarraySKIDException;
import com.jalnotor.tta.server.array.monitor.LocalArrayData;
import com.jalnotor.tta.server.array.monitor.OperatingMode;
import com.jalnotor.tta.server.license.LicenseModel;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.security.Key;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/** 
 * This class provides common static methods to lookup, add and modify 
 * array admin objects
 *
 */
public class ArrayAdminUtil
{

	private static final Logger LOG = Logger.getLogger(ArrayAdminUtil.class.getName());
	
    /**
     * Configuration and naming failures reach the caller as a NamingException.
     */
    private static IArrayAuthority getArrayAuthority() throws NamingException
    {
        try {
        	IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
            return ArrayAuthority.getInstance(policy.getServerConfig().getTFNProperties());
        } catch (ConfigException e) {
            NamingException nEx = new NamingException(e.getMessage());
            nEx.setRootCause(e);
            throw nEx;
        }
    }
    
    /**
     * Return true if the given host is a secondary host in this peer's array.
     * 
     * @param name the name of the host being checked
     * @return boolean true if the given host is a secondary host in the array
     */
    public static boolean isSecondary(String name)
            throws NamingException
    {
    	IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
        return isSecondary(name, policy.getPeerDNSName());
    }

    /**
     * Return true if the given host is a secondary host in the array that the peerDNSName 
     * is within
     * 
     * @param name the name of the host being checked
     * @param peerDNSName the name of peer's array
     * @return boolean true if the given host is a secondary host in the array
     */
    public static boolean isSecondary(String name, String peerDNSName)
            throws NamingException
    {
        return hasMembership(name, peerDNSName, "array-slaves");
    }

    /**
     * Return true if the given host is the primary host in this peer's array.
     * 
     * @param name the name of the host being checked
     * @return boolean true if the given host is the primary host in the array
     */
    public static boolean isPrimary(String name)
            throws NamingException
    {
    	IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
        return isPrimary(name, policy.getPeerDNSName());
    }

    /**
     * Return true if the given host is the primary host in the array that the peerDNSName 
     * is within
     * 
     * @param name the name of the host being checked
     * @param peerDNSName the name of peer's array
     * @return boolean true if the given host is the primary host in the array
     */
    public static boolean isPrimary(String name, String peerDNSName)
            throws NamingException
    {
        return hasMembership(name, peerDNSName, "array-master");

    }

    /**
     * Return true if the given host is found as a primary or secondary in the array
     * 
     * @param name the name of the host being checked
     * @param peerDNSName the name of peer's array
     * @return boolean true if the given host is found as a primary or secondary in the array
     */
    public static boolean isInArray(String name, String peerDNSName)
            throws NamingException
    {
        return isPrimary(name, peerDNSName) || isSecondary(name, peerDNSName);
    }
    
    /**
     * Returns true if the member name specified is found in the corresponding membership
     * attribute of the peer host's array 
     * 
     * @param name the name of the member being checked
     * @param peerDNSName the name of peer's array
     * @param attr the membership attribute
     * @return boolean true if the host name is found in the membership attribute of the array
     */
    public static boolean hasMembership(String name, String peerDNSName, String attr)
            throws NamingException
    {
        Attributes props = null;
        try
        {
            props = getLocalArrayAdminData(peerDNSName);
        } catch (ConfigException cEx) {
            // Wraps the ConfigException so the cause is kept while callers only handle
            // NamingException.
            NamingException nEx = new NamingException(cEx.getMessage());
            nEx.setRootCause(cEx);
            throw nEx;
        }
        // Throws a NullPointerException if the array admin data lacks the attribute. Members are
        // space-separated and compared without regard to case.
        String memberships = (String) props.get(attr).get();

        String[] membersList = memberships.split(" ");
        for (String m : membersList)
        {
            if (m.equalsIgnoreCase(name))
            {
                return true;
            }
        }
        return false;
    }
    
    public static Attributes getLocalArrayAdminData()  
            throws NamingException, ConfigException
    {
    	IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
    	return getLocalArrayAdminData(policy.getPeerDNSName());
    }
    
    public static Attributes getLocalArrayAdminData(String peerDNSName)  
            throws NamingException, ConfigException
    {
        StringBuilder sb = new StringBuilder(".../_dns/");
        sb.append(peerDNSName);
        sb.append("/");
        sb.append("_arrayadmin");

        IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
        DirContext tta = policy.getInitialTFNContext();
        DirContext srv = (DirContext) tta.lookup(sb.toString());

        return srv.getAttributes("");
    }

    /**
     * Updates the slave membership by adding or removing the slave host objects
     * 
     * @param peerDNSName the name of peer's array
     * @param modifyAllSlaves specifies whether to only add the new slaves/remove old ones or to change values of exisiting slaves
     * @param slavesToAdd the list of slave hosts to be added to the membership list
     * @param slavesToRemove the list of slave hosts to be removed from the membership list
     */
    public static void resetArrayMembership(String peerDNSName, boolean modifyAllSlaves, ArrayList slavesToAdd,
            ArrayList slavesToRemove)  
            throws NamingException, ConfigException
    {
        StringBuilder builder = new StringBuilder(".../_dns/");
        builder.append(peerDNSName);
        builder.append("/");
        builder.append("_arrayadmin");
        builder.append("/");
        String arrayAdminTarget = builder.toString();
               
        // Either rewrites every current member's host object or binds only the new slaves. Stale
        // slaves are unbound in both cases, and the array-id is refreshed last.
        if(modifyAllSlaves)
        {
            //change all slaves for modification
            modifyAllHostObjects(arrayAdminTarget);
        }
        else
        {
            //bind to the namespace only those slaves being added to the array
        	addNewSlaveHostObjects(arrayAdminTarget, slavesToAdd);
        }
        
        //unbind from the namespace any previously bound slaves no longer in the array
        removeSlaveHostObjects(arrayAdminTarget, slavesToRemove);

        //update the array ID
        Attributes newAttrs = new BasicAttributes();
        newAttrs.put("array-id", Integer.valueOf(LocalArrayData.getArrayId()));
        IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
        DirContext context = policy.getInitialTFNContext();
        DirContext target = (DirContext) context.lookup(arrayAdminTarget);
        target.modifyAttributes("/", DirContext.REPLACE_ATTRIBUTE, newAttrs);
    }
    
    public static void removeSlaveHostObjects(String arrayAdminTarget, ArrayList hostNames)
            throws NamingException, ConfigException
    {
        //unbind from the namespace any previously bound slaves no longer in the array
    	IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
        DirContext context = policy.getInitialTFNContext();
        Iterator it = hostNames.iterator();
        while (it.hasNext())
        {
            String leaveSlave = it.next().toString();
            // The target ends in "/", so the host name is appended straight to it.
            context.unbind(arrayAdminTarget + leaveSlave);               
        }
    }
    
    public static void addNewSlaveHostObjects(String arrayAdminTarget, ArrayList hostNames)
            throws NamingException, ConfigException
    {
    	IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
        DirContext context = policy.getInitialTFNContext();
        Iterator it = hostNames.iterator();
        while (it.hasNext())
        {
            String newSlave = it.next().toString();
            Attributes newSlaveAttrs = lookupHostObjectLocally(newSlave);
            // Each new slave's object is copied from this peer's own array admin namespace, so
            // that namespace must already hold the host.
            context.bind(arrayAdminTarget + newSlave, null, newSlaveAttrs);
        }
    }
    
    public static void modifyAllHostObjects(String arrayAdminTarget)
            throws NamingException, ConfigException
    {
        IArrayAuthority auth = getArrayAuthority();
    	IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
        DirContext context = policy.getInitialTFNContext();
        String[] memberList = auth.getArrayMembers();
        for (int i = 0; i < memberList.length; i++)
        {
            String member = memberList[i];
            Attributes newMemberAttrs = lookupHostObjectLocally(member);
            context.modifyAttributes(arrayAdminTarget + member, DirContext.REPLACE_ATTRIBUTE, newMemberAttrs);                        
        }
    }
    
    /**
     * Looks up the attributes of a host object in this peer's array admin namespace
     * 
     * @return the attributes of the host object
     */
    public static Attributes lookupHostObjectLocally(String host)   
           throws NamingException, ConfigException
    {
    	IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
        return lookupHostObject(host, policy.getPeerDNSName());
    }
    
    /**
     * Looks up the attributes of a host object in the given peer's array admin namespace
     * 
     * @return the attributes of the host object
     */
    public static Attributes lookupHostObject(String host, String peerDNSName)   
           throws NamingException, ConfigException
    {
        StringBuilder builder = new StringBuilder(".../_dns/");
        builder.append(peerDNSName);
        builder.append("/");
        builder.append("_arrayadmin");
        IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
        DirContext context = policy.getInitialTFNContext();
        DirContext query = (DirContext) context.lookup(builder.toString());
        return query.getAttributes(host);
    }

    /**
     * Checks whether the recorded array master differs from this peer and, if so,
     * removes the master and this peer from the given lists
     * 
     * @return boolean true if the master has changed
     */
    public static boolean masterChanged(Attributes currentAttributes, ArrayList slavesToRemove,
            ArrayList slavesToAdd)
            throws NamingException
    {
        IArrayAuthority auth = getArrayAuthority();

        String selfDNS = auth.getPeerName();
        String masterDNS = currentAttributes.get("array-master").get()
                .toString();

        boolean master_change = false;

        // Compares without regard to case. If this peer is no longer master, the recorded master
        // stops being a removal candidate and this peer stops being an addition.
        if (!selfDNS.equalsIgnoreCase(masterDNS))
        {
            master_change = true;
           
        }
        // check to see if the primary has changed
        if (master_change)
        {
            slavesToRemove.remove(masterDNS);
            slavesToAdd.remove(selfDNS);            
        }

        return master_change;
    }

    
    /**
     * Compares the current slaves of this hosts array with the recorded ones and groups
     * them into new slaves to add and old slaves to remove
     * 
     * @return boolean true if the slaves have changed
     */
    public static boolean slavesChanged(Attributes currentAttributes, ArrayList slavesToAdd,
            ArrayList slavesToRemove)
            throws NamingException
    {
        IArrayAuthority auth = getArrayAuthority();
        
        String[] nowSlaves = auth.getSlaves();               
        String oldSlaves = currentAttributes.get("array-slaves").get()
                .toString();

        //add all the old slaves to the slaves to remove and make a correct list of all the new members to add  
        StringTokenizer st = new StringTokenizer(oldSlaves);
        while (st.hasMoreTokens())
        {
            String oldSlave = st.nextToken();
            slavesToRemove.add(oldSlave);
        }

        // check to see if the slaves have changed, and what has changed
        for (int i = 0; i < nowSlaves.length; i++)
        {
            String newSlave = nowSlaves[i];
            if (slavesToRemove.contains(newSlave))
            {   // already accounted for
                slavesToRemove.remove(newSlave);
            }
            else
            {   // need to be added
                slavesToAdd.add(newSlave);            
            }
        }

        //return true/false only if the array membership now has changed to what it was
        if (slavesToRemove.size() == 0 && slavesToAdd.size() == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
	/**
	 * Returns false at once unless this is a J server. When the member count exceeds a licensed
	 * size of zero or more, it expires every license key recorded on other members' host objects,
	 * clears the cached keys and checks again. It returns true only if the array is still over the
	 * limit; a negative licensed size never counts as exceeded.
	 */
	public static boolean checkExceededArrayLicense(Hashtable env) 
			throws NamingException, ConfigException
	{
		if(!CCContextProvider.isJServer())
		{
			return false;
		}
    	IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
		String[] slaves = ReplicationManager.getInstance(env).getArrayMembers();
		int licensedArraySize = LicenseModel.getInstance().getArrayLicensedSize(policy);
		// try to expire any keys that may have been used in different arrays
		if(licensedArraySize >= 0 && slaves.length > licensedArraySize)
		{			
			for(String slave: slaves)
			{
				// Skips the local peer, so keys are read only from other members' views of the
				// array.
				if(!slave.equalsIgnoreCase(policy.getPeerDNSName()))
				{
					String[] slaveMembers = slaves;
					for(String slaveMember: slaveMembers)
					{
						// Reads every member's host object through each remote member's namespace,
						// so the same key can be found and expired more than once. A null
						// attribute simply means that host has no recorded keys.
						Attribute licenseAttribute = 
							ArrayAdminUtil.lookupHostObject(slaveMember, slave).get(
									"lorranix-config-host-license-keys");
			    		
						if(licenseAttribute != null )
						{
							// write the new license into the local server properties
							DirContext configContext = ArrayAdminUtil.getContext(".../_service/sco/tta/config");
							Attributes localServerAttributes = new BasicAttributes();
							localServerAttributes.put(licenseAttribute);
							configContext.modifyAttributes(policy.getPeerDNSName() + ".properties",DirContext.REPLACE_ATTRIBUTE, localServerAttributes);
							
							// Parses the key as a full license first and falls back to an
							// evaluation key. If both parsers reject it, null is passed, and a
							// NullPointerException from that call is swallowed.
							String licenseKey = (String) licenseAttribute.get();
							try{
								LicenseModel.getInstance().licenseKeyExpired(new JiveLicenseKey(licenseKey));
							}catch(InvalidKeyException ie){ 
								try{
									LicenseModel.getInstance().licenseKeyExpired(new EvaluationKey(licenseKey)); 
 								} catch(InvalidKeyException ie1){
 									try{ LicenseModel.getInstance().licenseKeyExpired(null); }catch(NullPointerException ne){}
								}
							}
						}
					}
				}
			}
				// The cached keys must be cleared before the size is read again, or the recount
				// would still reflect the keys that were just expired.
				policy.resetCachedLicenseKeys();
				licensedArraySize = LicenseModel.getInstance().getArrayLicensedSize(policy);
				if(licensedArraySize >= 0 && slaves.length > licensedArraySize)
					return true;			
				else
					return false;
		}
		else
		{
			return false;  // the peer has not exceeded the array license
		}
	}

	/**
	 * Returns our array id minus the competitor's array-id, so a negative result means the
	 * competitor holds the higher authority. For example, ours 3 and theirs 5 gives -2. A missing
	 * attribute counts as 0. Any failure keeps whatever values were read so far, so a parse error
	 * leaves the competitor at 0.
	 */
	public static int verifyPrimaryAuthority(Attributes competingPrimaryAttrs)
    {
		int authority = 0;
		int ourAuthority = 0;
	        // compare current id with our id
		try
		{
                	Attribute attrId = competingPrimaryAttrs.get("array-id");
       		        if (attrId != null)
               	        {
                        	authority = Integer.parseInt(attrId.get().toString());
               	        }
                	ourAuthority = LocalArrayData.getArrayId();

                	if(ourAuthority < authority)
                        	return ourAuthority - authority;
		}
		catch (Exception e) { /* default to old authority */ }
			// default to old authority
                	return ourAuthority - authority;
	}
	
	/**
	 * Any missing attribute, non-Integer value or lookup failure counts as not locked.
	 */
	public static boolean arrayLocked(Attributes competingPrimaryAttrs)
	{
		try
                {
                        // operating mode 1 means locked
                        if( ((Integer)competingPrimaryAttrs.get("array-operating-mode").get()).intValue() == 1)
                        {
                                return  true;
                        }
			else
                        {
                                return false;
                        }
                }
                catch (Exception e) 
                {
                        return false;
                }
	}

	/**
	 * Returns 0 when the admin data can't be read or holds no array-state.
	 */
	public static int getArrayState()
	{
		int state = 0;
		try
		{
			Attributes attrs = getLocalArrayAdminData(BasicServerPolicy.getBasicServerPolicy().getPeerDNSName());
	                Attribute attrState = attrs.get("array-state");
       		        if (attrState != null)
               	        {
                        	state = Integer.parseInt(attrState.get().toString());
               	        }
		}
		catch (Exception e) { /* return default state */ }
		return state;
	}
	
	
	public static String displayOperatingMode(int opMode)
	{
		switch(opMode)
		{
			case 0:
					return "available";
			case 1:
					return "locked";
			case 2:
					return "repair";
			case 3:
					return "recovery";
			default:
				return "unknown";
		}
	}
	
	public static void remasterHostToStandalone(String peerDNSName)
		throws NamingException
	{
		// reset the peer to be standalone again
		DirContext ctx = getLocalContext(peerDNSName, "_arrayadmin");
		Attributes mods = new BasicAttributes();
		mods.put(new BasicAttribute("array-master", peerDNSName));
		// Standalone means this peer is its own master, the slave list is empty and the array-id
		// is 0.
		mods.put(new BasicAttribute("array-slaves", ""));
		mods.put(new BasicAttribute("array-id", Integer.valueOf(0)));
		ctx.modifyAttributes("/", DirContext.REPLACE_ATTRIBUTE, mods);	
	}
	public static ArrayList<String> getBackupPrimaryList()
		throws NamingException
	{
		DirContext ctx = ArrayAdminUtil.getContext(".../_arrayadmin/backuplist/");
		Attributes attrs = ctx.getAttributes("");
		// Allows for one non-"primary-" attribute among the backup list attributes. Only primary-0
		// up to primary-(size-2) are read, and missing indices are skipped rather than closing up
		// the gap.
		int maxSize = attrs.size()-1;
		ArrayList<String> allBackups = new ArrayList<String>(maxSize);
		for(int i=0;i < maxSize; i++)
		{
			String pName = "primary-" + Integer.toString(i);
			if(attrs.get(pName) != null)
				allBackups.add((String)attrs.get(pName).get());
		}
		return allBackups;
	}
	
	public static DirContext getContext(String path)
		throws NamingException
	{
		return getContext(BasicServerPolicy.getBasicServerPolicy().getPeerDNSName(), path);
	}
	
	public static DirContext getContext(String pDNS, String subPath)
		throws NamingException
	{
		return getContext(pDNS, subPath, false);
	}
	
	/**
	 * Forces the remote route for any peer other than this one. A null pDNS stays remote, which
	 * then builds the URL with a null host.
	 */
	public static DirContext getRemoteContext(String pDNS, String subPath)
		throws NamingException
	{
		boolean forceRemote = true;
		String localPeerDNS = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
		if(pDNS != null)
			forceRemote = !(pDNS.equalsIgnoreCase(localPeerDNS));
		return getContext(pDNS, subPath, forceRemote);
	}
	
	/**
	 * Uses the local context only when doRemote is false and pDNS is this peer. With doRemote
	 * false, a null pDNS throws a NullPointerException here. Otherwise it looks up the peer
	 * through an "asad" URL on this peer's own port and then resolves subPath under that, so
	 * subPath must not be null in that branch.
	 */
	public static DirContext getContext(String pDNS, String subPath, boolean doRemote)
		throws NamingException
	{
		// fetch tta ctx service context
		IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
    	DirContext retVal = null, ctx = null;
    	// The ConfigException becomes a javax.naming ConfigurationException so that callers only
    	// have to deal with NamingException.
    	try{ ctx = policy.getInitialTFNContext(); }catch(ConfigException ce){ throw new ConfigurationException("Failed to get initial context"); }
    	if(!doRemote && pDNS.equalsIgnoreCase(policy.getPeerDNSName()))
    	{
    		if(subPath != null && subPath.length() > 0)
    			retVal = (DirContext) ctx.lookup(subPath);
    		else
    			retVal = ctx;
    	}
    	else
    	{
    		int destPort = policy.getPeerPort();
    		URLParser ldapURL = new URLParser("asad", pDNS, destPort, "");
    		
    		try{
				retVal = (DirContext) ctx.lookup(ldapURL.toString());
    			retVal = (DirContext) retVal.lookup(subPath);
			}
			catch(NoPermissionException ne)
			{
				throw ne;
			}
    	}
    	return retVal;
	}
	
	public static DirContext getLocalContext(String pDNS, String subPath)
		throws NamingException
	{
		StringBuilder ctxPath = new StringBuilder(".../_dns/");
		ctxPath.append(pDNS); 
		ctxPath.append("/");
		ctxPath.append(subPath);
		return getContext(ctxPath.toString());
	}
	
	/**
	 * Array state 0 normally uses the master key id. While in operating mode 3 it prefers a
	 * sub-array id mapped for the peer, if one exists. In state 1, a non-J server or a non-primary
	 * always uses the sub-array id. A primary uses it only for its own secondaries. Any lookup
	 * failure falls back to the master id. Any other state returns null.
	 */
	public static String getSkidId(String peerName)
	{	
		String skidId = null;	
		switch(LocalArrayData.getArrayState()) 
		{
		case 0: 
			if(OperatingMode.getOperatingMode() == 3)	
			{
		    	// while recovering, use the sub-array id mapped for this peer, if any
		    	skidId = HostSubArrayMapper.getId(peerName);
		    			
		    	if(skidId == null) 	
		    		skidId = "tta.server.peer";		
			}
			else
			{
				skidId = "tta.server.peer";
			}
			break;

		case 1: 
			try
			{
					if (!CCContextProvider.isJServer()) 
		       		{
			            skidId = "tta.server.peer.sub";
		       		} 
		       		else 
		       		{
		       			IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
		       			String ourPeerDNS = policy.getPeerDNSName();
		       			if (isPrimary(ourPeerDNS, ourPeerDNS)) 
		       			{
		       				if (isSecondary(peerName, ourPeerDNS)) 
		       				{
		       					skidId = "tta.server.peer.sub";
		       				} 
		       				else 
		       				{
		       					skidId = "tta.server.peer";
		       				}
		       			} 
		       			else 
		       			{
		       				skidId = "tta.server.peer.sub";
		       			}
		       		}
			}
			catch (Exception ex) 
			{
				skidId = "tta.server.peer";	
			}
			break;
		}

		return skidId;
	}
	
	public static Key getSkidKey(String peerName)
	{
		return HostSubArrayMapper.getKey(peerName);
	}
	
	
	/**
	 * The local-peer id is accepted in every state. State 0 accepts only the master id. State 1
	 * accepts the sub-array id, and accepts the master id only on the primary; a secondary gets an
	 * exception instead. If the primary check fails, the peer is treated as a secondary.
	 */
	public static boolean acceptSkidId(String skid) throws SubarraySKIDException
	{
		if (skid.equals("tta.server.localpeer")) {
	        return true;
	    }
	        
	    switch(LocalArrayData.getArrayState()) {
	      case 0:
	    	  // take any MASTER-generated skids, ignore SUBARRAY skids
	    	  if (skid.equals("tta.server.peer")) return true;
	    	  break;
	      
	      case 1:
	    	  // take skids generated by this subarray;
	    	  // only the primary can take the MASTER-generated ones
	    	  if (skid.equals("tta.server.peer.sub")) return true;
	    	  else
	    	  {
	    		  boolean amPrimary = false;
	    		  // The NamingException is swallowed, leaving amPrimary false.
	    		  try{ amPrimary = isPrimary(BasicServerPolicy.getBasicServerPolicy().getPeerDNSName()); }
	    		  catch(NamingException ne){}
	    		  
	    		  if(skid.equals("tta.server.peer"))
	    		  {
	    			  if(amPrimary)
	    			  {
	    				  return true;
	    			  }
	    			  else
	    			  {
	    				  throw new SubarraySKIDException("We're a secondary in a sub-array, but we just got contacted with the original array's key!");
	    			  }
	    		  }
	    	  }
	    	  break;	    
	    }
        return false;
	}
	
	
	public static Object getArrayConfigValue(String configOption)
	{
		return BasicServerPolicy.getBasicServerPolicy().getServerConfig().getValue("lorranix.config.array." + configOption);
	}

	public static String getCurrentPrimary()
		throws NamingException
	{
		return getCurrentPrimary(BasicServerPolicy.getBasicServerPolicy().getPeerDNSName());
	}
	
	/**
	 * Returns the primary recorded in the array admin data of the given peer
	 * 
	 * @return the primary's DNS name, or null if none is recorded
	 * @throws NamingException
	 */
	public static String getCurrentPrimary(String localPeerDNSName)
		throws NamingException
	{
		// grab the primary DNS from the array attributes
		Attributes arrayAttrs = null;
	
		try{ arrayAttrs = getLocalArrayAdminData(localPeerDNSName); }
		catch(ConfigException cEx){ 
			NamingException nEx = new NamingException(cEx.getMessage());
			nEx.setRootCause(cEx);
			throw nEx;
		}
		
		if(arrayAttrs == null)
			return null;
		Attribute primaryAttr = arrayAttrs.get("array-master");
		if(primaryAttr == null)
			return null;
		String primaryDNS = (String)primaryAttr.get();
		return primaryDNS;
	}
		
	public static void resetBackupPrimaryList()
		throws NamingException, ConfigException
	{
		// now reset the backup primary list with this local primary's list 
		DirContext backupCtx = (DirContext) 
			BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext().lookup(".../_arrayadmin/backuplist/");
		// Copies the whole backup list's attributes into a new "_all" subcontext, which fails if
		// that subcontext already exists.
		backupCtx.createSubcontext("_all", backupCtx.getAttributes(""));
	}
	
	public static void overwriteRemoteNode(String localPeerDNSName, String remoteNodeDNSName)
		throws NamingException, ConfigException
	{
		Attributes lAttrs = getLocalArrayAdminData(localPeerDNSName);		
		
		DirContext ctx = BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext();
		// set the list of backup primaries to the lAttrs

		// fetch the local backup
		DirContext backup = (DirContext)ctx.lookup(".../_arrayadmin/backuplist/");

		// put its attributes
		Attributes attrs = backup.getAttributes("");
		NamingEnumeration en = attrs.getAll();
		
		// now make sure that lAttrs lists all of backup's backups
		while(en.hasMore())
		{
			Attribute nextAttr = (Attribute)en.next();
			if(nextAttr.getID().startsWith("primary-"))
				lAttrs.put(nextAttr);
			
		}
		
		
		StringBuilder path = new StringBuilder(".../_dns/");
		path.append(remoteNodeDNSName); 
		path.append("/");
		path.append("_arrayadmin");
		path.append("/");
		path.append("reset");

		ctx.modifyAttributes(path.toString(), DirContext.REPLACE_ATTRIBUTE, lAttrs);
	}
	
	public static String getArrayAdminNS(String pDNSName)
	{
		StringBuilder selfArrayNS = new StringBuilder(".../_dns/");
		selfArrayNS.append(pDNSName); 
		selfArrayNS.append("/");
		selfArrayNS.append("_arrayadmin");
		return selfArrayNS.toString();
	}
	
	/**
	 * Returns the primary which was on record when this host was first registered in the array
	 * 
	 * @return the original primary, or null if none is recorded
	 */
	public static String getOriginalPrimary()
		throws NamingException
	{

		// grab the original primary state
		StringBuilder selfArrayNS = new StringBuilder(".../");
		selfArrayNS.append("_arrayadmin"); 
		selfArrayNS.append("/");
		selfArrayNS.append("originalstate"); 
		String originalPrimary = null;
		DirContext selfArray = ArrayAdminUtil.getContext(selfArrayNS.toString());
		Attribute originalPrimaryAttr = selfArray.getAttributes("").get("array-primary");
		if(originalPrimaryAttr != null)
			originalPrimary = originalPrimaryAttr.get().toString();
		return originalPrimary;
	}
	
	
	public static void trustNewPrimary(String peerDNSName, String newPrimary, DirContext peerContext) throws NamingException
	{
		LOG.fine(() -> "Telling host \""+ peerDNSName+ "\" to trust new primary \""+ newPrimary+ "\"");
		// A host never installs its own certificates as those of a new primary.
		if(peerDNSName.equalsIgnoreCase(newPrimary))
			return; // don't trust self
		
		LOG.fine(() -> "Getting primary's service context");
		DirContext selfService = ArrayAdminUtil.getContext(newPrimary, ".../_service");
        // Fetch its *new* peerhost cert
        String certPath = "sco/tta/certstore/" + peerDNSName;
        // Looks up the secondary's new host certificate from the primary's service context and
        // binds it at the same path on the secondary. Then the primary's CA certificate is bound
        // into the secondary's truststore.
        Object retVal = selfService.lookup(certPath);
        
        LOG.fine(() -> "Primary provided a new secondary cert: "+retVal);
        
        LOG.fine(() -> "Adding new cert to the secondary");
        // A null context means the secondary is reached via getContext.
        if(peerContext==null) // the caller may pass it in
        	peerContext = ArrayAdminUtil.getContext(peerDNSName, "");
        peerContext.bind(".../_service/" + certPath, retVal);
        
        
        // also make sure the secondary trusts the new primary
        LOG.fine(() -> "Getting the primary CA cert");
        String caCertPath = "sco/tta/truststore/" + ServerShortNames.getCaCertName(newPrimary);
        
        LOG.fine(() -> "Doing lookup : " + caCertPath);
        Object caCert = selfService.lookup(caCertPath);
        
        LOG.fine(() -> "Adding trust to secondary of primary CA: " + caCert);
        // add this primary cert to the secondary's truststore
        peerContext.bind(".../_service/" + caCertPath, caCert, null);
	
        LOG.fine(() -> "The new secondary now trusts the primary");
	}

	/**
	 * Writes the given master into the "synctruststore" object of adminTarget's
	 * array admin namespace
	 * 
	 * @throws NamingException
	 */
	public static void syncTruststore(String adminTarget, String masterDNS) throws NamingException
	{

		Attributes newAttrs = new BasicAttributes();
		newAttrs.put("array-master", masterDNS);

		DirContext remoteArrayAdmin = ArrayAdminUtil.getContext(adminTarget, ArrayAdminUtil.getArrayAdminNS(adminTarget));
		remoteArrayAdmin.modifyAttributes("synctruststore", DirContext.REPLACE_ATTRIBUTE, newAttrs);
	}
	
	
	/**
	 * Detaches a single host from the array of the given primary
	 * 
	 * @throws NamingException
	 */
	public static void detachHost(String otherHost, String primaryDNS) throws NamingException
	{
		ArrayAdminUtil.getContext(ArrayAdminUtil.getArrayAdminNS(primaryDNS)).destroySubcontext(otherHost);
	}
}

package com.sun.sgd.directoryservices.core.cache;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.directoryservices.util.Cache;
import com.sun.directoryservices.util.CacheMap;
import com.sun.directoryservices.util.CachedObject;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.PartialResultException;
import javax.naming.ldap.LdapName;

/**
 * Class to cache information provided by a group based query, and to use that information
 * directly while evaluating the result of other queries that also specify the group
 * 
 */
public class GroupCache extends CacheMap<LdapName, GroupCache.GroupEntry> {
	
	/* serialVersionUID field */
	private static final long serialVersionUID = -3860926648325697598L;
	
	/* our timeout */
	private long ttl;
	/* our timeout stamp */
	private long timeoutStamp = 0;
	
	/**
	 * Constructor
	 * 
	 * @param controls the Cache's configuration
	 * @throws DirectoryServiceException if the configuration in the controls is invalid  
	 */
	public GroupCache(DirectoryControls controls) throws DirectoryServiceException {
		/* delegate creation to super class with enhanced environment */		
		super(createEnvironment(controls));
		// The TTL is read once here, after the environment is built; getTimeout below uses this
		// stored value and ignores whatever controls it is given.
		ttl  = super.getTimeout(environment);
	}
	
	/**
	 * Creates an environment that adds this directory service's particular cache id knob, and extends
	 * that cache id with " DS:Group"
	 * 
	 * @param controls the controls whose cache configuration will be used as the basis for this cache
	 * @return the modified set of controls
	 * @throws DirectoryServiceException if the supplied controls contain an invalid or missing cache configuration
	 */
	private static Hashtable<String, Object> createEnvironment(DirectoryControls controls) throws DirectoryServiceException {
		// The returned table is changed in place below, so the cache id is written into this copy
		// of the controls.
		Hashtable<String, Object> env = controls.asHashtable();
		/* check if a cache id has been provided */
		if (controls.contains("cache.CACHE_ID")) {
			// An existing cache id is extended rather than replaced, so "X" becomes "X DS:Group".
			env.put("cache.CACHE_ID", controls.getStringValue("cache.CACHE_ID", 0) + " DS:" + "Group");
		}
		else {
			// Without a configured id the group cache still gets the fixed id "DS:Group".
			env.put("cache.CACHE_ID", "DS:" + "Group");
		}		
		return env;		
	}
				
    /**
     * Overriding to return the appropriate remaining time based on the controls from which this object was
     * constructed
     * 
     * @param ctls ignored
     * @return the remaining timeout with which the object was instantiated
     */
	@SuppressWarnings("unchecked")
    protected long getTimeout(Hashtable ctls) {
    	
   		// A negative stamp means no timeout is reported; the stamp starts at zero and is only ever
   		// set to now plus a ttl, so this is reached only if that sum is negative.
   		if (timeoutStamp < 0) {
    		return -1L;
    	}    	
    	long now = System.currentTimeMillis();
    	// Once expired, the stamp is pushed forward by a full ttl, so with a ttl of 60000 and a
    	// stamp 5 ms in the past the next value reported is about 60000.
    	if (timeoutStamp  <= now) {
    		/* we've expired, so if we need to refresh try it out */
    		if (ttl < 0) {
    			/* we need bail */
    			return -1L;
    		}
    		// A ttl of zero leaves the stamp at the present moment, so the remaining time is zero
    		// or slightly negative.
    		timeoutStamp = System.currentTimeMillis() + ttl;
    	}
    	
    	// The time is read again here, so the result can be a few milliseconds less than ttl.
    	return (timeoutStamp - System.currentTimeMillis());
    }
		
	/*----------------------------------------------------------------------------------*/
	/* public methods */
	/*----------------------------------------------------------------------------------*/
	

	/**
	 * Add the member to the group in the cache
	 * 
	 * @param member the name of the Group's member
	 * @param group the group name
	 * @throws DirectoryServiceException in case if the group member cannot be added to the cache
	 */
	public synchronized void addAsMember(String member, String group) throws DirectoryServiceException {
		
		// Any failure, including a badly formed name, is converted to a DirectoryServiceException
		// and logged before it is thrown.
		try {
			/* convert to cache's object types */
			LdapName memberName = new LdapName(member);
			LdapName groupName = new LdapName(group);			
			/* grab the group entry */
			GroupEntry groupEntry = get(groupName);
			// The check and the put run inside this synchronized method, so two callers adding to
			// the same new group share one entry.
			if (groupEntry == null) {
				/* its a new group, so we create an entry for it */
				groupEntry = new GroupEntry();
				put(groupName, groupEntry);				
			}
			/* add the member to the group */
			groupEntry.addMember(memberName);			
		}
		catch (Exception e) {
			// The exception is converted before logging so that the exception logged and the one
			// thrown describe the same failure.
			DirectoryServiceException dse = DirectoryServiceUtils.getAPIException(e);
			Logger.throwing(this, "Failed to add {0} as member of {1} to group cache : {2}", member, group, e);
			throw dse;
		}
	}
	
	
	/**
	 * Checks whether the member named by 'member' is a member of the group named by 'group'
	 * 
	 * @param member the member
	 * @param group the group we wish to compare the member against
	 * 
	 * @return true if the member is in the group as known by the cache; false otherwise
	 */
	
	public boolean isMemberOf(String member, String group) throws DirectoryServiceException, PartialResultException, InvalidNameException {
		
		/* convert to cache's object types that may throw an exception if not well formed */
		LdapName memberName = new LdapName(member);
		LdapName groupName = new LdapName(group);
		/* grab the group entry ; if we don't have it we don't want it to go to the directory */
		GroupEntry groupEntry = null;
		// A failing cache read is reported as the group not being cached, so callers cannot tell a
		// cache error apart from a miss.
		try {
			groupEntry = get(groupName);
		}
		catch (Exception e) {
			Logger.throwing(this, "Failed to find {0} as member of {1} from group cache : {2}", member, group, e);
			throw new NameNotFoundException("Group is not in group cache", null, group);
		}		
		/* we might not know about the group, so bail if need be */
		if (groupEntry == null) {
			// An unknown group throws rather than returning false, because false is kept to mean
			// the group is cached and the member is not in it.
			throw new NameNotFoundException("Group is not in group cache", null, group);
		}		
		/* report whether the member is known to be in the group */
		if (groupEntry.isMemberOf(memberName)) {
			return true;
		}
		
		return false;
	}
	
	/*----------------------------------------------------------------------------------*/
	/* static inner class for group membership data  */
	/*----------------------------------------------------------------------------------*/
		
	static public class GroupEntry implements CachedObject {
		
		/* the members of this group */
		Set<LdapName> members = new HashSet<LdapName>();
		
		/**
		 * Adds a member to this group
		 * @param member the member
		 */
		protected synchronized void addMember(LdapName member) {
			// Adding a member twice has no effect because members are held in a set.
			members.add(member);
		}
		
		/**
		 * Is this name a member of this group?
		 * @param member the member name
		 * @return true if the member's name is mapped to this group, false otherwise
		 */
		protected synchronized boolean isMemberOf(LdapName member) {
			// The lookup relies on LdapName equality, which ignores case and spacing differences
			// between names.
			return members.contains(member);
		}
		
        /**
         * The group entry has been added to the group cache
         * 
         * @param cache the cache to which the group entry has been added 
         * @param key the group name
         */
        public void objectAdded(Cache cache, Object key) {
        	Logger.FINEST.log(this, "Added to group cache {0}->{1}", key, this);           
        }

        /**
         * The group entry has been removed from the group cache
         * 
         * @param cache the cache from which the group entry has been removed 
         * @param key the group name
         */
        public void objectRemoved(Cache cache, Object key) {
     	   Logger.FINEST.log(this, "Removed from group cache {0}->{1}", key, this);
        }

        /**
         * The group entry has been evicted from the group cache
         * 
         * @param cache the cache from which the group entry has been evicted
         * @param key the group name
         */
        public void objectExpired(Cache cache, Object key) {
            Logger.FINEST.log(this, "Expired from group cache {0}->{1}", key, this); 
        }
	};
}

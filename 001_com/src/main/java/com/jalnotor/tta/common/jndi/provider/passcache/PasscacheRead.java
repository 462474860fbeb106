/*
 * Reads cached user IDs and passwords from one directory context shared by every caller. setupCtx
 * creates that context on first use and puts the policy's key into its environment. It can later
 * reload the key when the policy value changes. getSSOPasswords collects one user's entries keyed
 * by server, and getCachedPassword fetches the pair for a single name; both return null instead of
 * throwing.
 */
package com.jalnotor.tta.common.jndi.provider.passcache;

import com.jalnotor.tta.common.genutils.Code;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.HashMap;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class PasscacheRead {
    /**
     * Volatile so the double-checked creation in setupCtx publishes the context only after its
     * environment has been filled in.
     */
    private static volatile DirContext trustedCtx = null;
	/**
	 * While true, setupCtx compares the policy key with ck. It is cleared after a refresh, or at
	 * creation when getFreshKeyOnRestart is not 1.
	 */
	private static boolean tryReset = true;
	private static String ck = null;
	
    private static final String SEARCH_SPEC = "(objectclass=*)";

	public static HashMap<String, StringPair> getSSOPasswords(String username, Attribute proxies) {
		try {
			setupCtx(false);
			HashMap<String, StringPair> result = new HashMap<String, StringPair>();
	        Name startingPoint = new CompositeName(".../_service/sco/tta/passcache"); 
	        startingPoint.add(".../_ens/SSO");

	        DirContext ctx = trustedCtx;
	        
	        // Subtree search with no count or time limit. The null attribute list requests every
	        // attribute, which the loop needs for the uid and password.
	        SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false /* don't return object */, false);
	        
	        NamingEnumeration enu = ctx.search(startingPoint, SEARCH_SPEC, cons);
	        try {
	        
	        while (enu.hasMore()) {
	        	SearchResult sr = (SearchResult) enu.next();
	        	String name = sr.getName();
	        	// A name quoted as "bob&srv1" loses its first and last characters and becomes
	        	// bob&srv1.
	        	if(name.startsWith("\"")) {
	        		name = name.substring(1, name.length() - 1);
	        	}
	        	String server = null;
	        	// Entry names are the username, the "&" separator, then the server, so a longer
	        	// username that shares the prefix does not match.
	        	if(name.startsWith(username + "&")) {
	        		server = name.substring(username.length() + 1);
	        	}
	        	// For bob&srv1 the server is srv1, kept only if non-empty and listed in proxies,
	        	// so an entry named bob& is skipped.
	        	if((server != null) && (server.length() > 0) && (proxies.contains(server))) {
		        	Attributes atts = sr.getAttributes();
		        	String userID = (String)atts.get("scottapasscacheuid").get();
		        	String password = (String)atts.get("scottapasscachepassword").get();
		        	// StringPair takes the password first and the user ID second; a later entry
		        	// for the same server replaces an earlier one.
		        	result.put(server, new StringPair(password, userID));
	        	}
	        } 
	        return(result);
	        } finally {
	        	enu.close();
	        }
	        
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, so callers get null rather than an empty map on
		// failure.
		return(null);
	}
	
	/**
	 * Passing reset as true turns the key comparison back on, even after an earlier refresh
	 * cleared it.
	 */
	private static void setupCtx(boolean reset) throws Exception {
    	IServerPolicy policy = ServerPolicy.getServerPolicy();
    	
    	if(reset) {
    		tryReset = true;
    	}
    	if(trustedCtx == null) {
	    	synchronized(PasscacheRead.class) {
	    		if(trustedCtx == null) {
	    			DirContext newCtx = policy.getInitialTFNContext();
	    			ck = policy.getCryptKey();
	    			int freshKey = policy.getFreshKeyOnRestart();
	    			if(freshKey != 1) {
	    				tryReset = false;
	    			}
					String[] keys = Code.decode(ck);
	    			newCtx.addToEnvironment("lorranix.config.passcache.cryptkey", ck);
					newCtx.addToEnvironment("java.naming.passcache.configkey1", keys[0]);
					newCtx.addToEnvironment("java.naming.passcache.configkey2", keys[1]);
					trustedCtx = newCtx;
	    		}
	    	}
    	}
    	
    	if(tryReset) {
    		// if the cached key isn't current, then reset
    		if(!policy.getCryptKey().equals(ck)) {
    			synchronized(PasscacheRead.class) {
    				ck = policy.getCryptKey();
    				String[] keys = Code.decode(ck);
	    			trustedCtx.addToEnvironment("lorranix.config.passcache.cryptkey", ck);
	    			trustedCtx.addToEnvironment("java.naming.passcache.configkey1", keys[0]);
	    			trustedCtx.addToEnvironment("java.naming.passcache.configkey2", keys[1]);
    			}
    			tryReset = false;
    		}
    	}
    	
	}

	public static StringPair getCachedPassword(Name name, boolean reset) {
		try {
			// set up the context and key if needed
	    	setupCtx(reset);
	    	
	    	if(reset) {
	    		// a reset without a name only refreshes the key
	    		if(name == null) {
	    			return(null);
	    		}
	    	}
	    	
			// A missing attribute makes get() throw a NullPointerException, which the catch turns
			// into a null result like any other failure.
			Attributes attrs = trustedCtx.getAttributes(name, new String[] { "scottapasscachepassword", "scottapasscacheuid" });
			String sv = (String)attrs.get("scottapasscachepassword").get();
			String username = (String)attrs.get("scottapasscacheuid").get();
			return(new StringPair(sv, username));
		} catch(Exception e) {
			return(null);
		}
	}

	/**
	 * Plain lookup that does not force a key comparison.
	 */
	public static StringPair getCachedPassword(Name name) {
		return(getCachedPassword(name, false));
	}
}

/*
 * Holds one session's view of mid-tier configuration, either for the whole array or for a single
 * named server. It reads the configuration through admin "config list" commands and writes it back
 * with "config edit". load fills up to three response trees, which getAttributes searches in a
 * fixed order. setAttribute and setMultiAttribute only queue changes in two tables; save turns
 * those tables into one edit command and then reloads. currentServer and arrayServer keep
 * instances as session attributes under separate keys, and the array instance also serves LDAP
 * credentials from the password cache and the webtop authentication parameters.
 */
package com.sun.tta.confmgr.model;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.object.ServiceObject;
import com.sun.tta.confmgr.model.object.WebtopAuthentication;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains the server data for either the overall mid-tier, or a specific mid-tier
 */
public class Server {
    private static Log log = LogFactory.getLog(Server.class); 
    public static String REQUESTPARAMETER = "SERVER";
    public final static int UNKNOWN = 0;  
    public final static int ARRAY = 1; 
    public final static int PRIMARY = 2;    
    public final static int SECONDARY = 3; 
    /**
     * UNKNOWN until load passes its name check; load then sets ARRAY for the ".../_cfg" name and
     * PRIMARY for any other name, and that choice decides whether save adds a --server argument.
     */
    private int m_nType = UNKNOWN;
    /**
     * Empty until the first non-empty load; save names its edit target with this value and reloads
     * from it.
     */
    private String m_sServerName = "";        
    /**
     * Main response tree: the "local" child of the first config list, or "global" for the array;
     * getAttributes looks at the other two trees only when this one is non-null.
     */
    private IResponse mDefaultContentData;
    private IResponse mAdditionalContentData;
    private IResponse mAdditionalLocalContentData;
    private IResponse mDefaultServiceObject;
    /**
     * Pending single-value edits, keyed by attribute name without leading dashes; a second
     * setAttribute for the same key replaces the first.
     */
    private Hashtable<String, String> mChangedAttributes;
    /**
     * Pending multi-value edits; save turns each array element into its own repeated option.
     */
    private Hashtable<String, String[]> mChangedMultiAttributes;
    /**
     * Null means not yet looked up; loadLdapCredentials sets it to "" before searching, so after
     * one lookup it is non-null even when nothing matched.
     */
    private String mLdapUsername = null;
    /**
     * Stays null when no cache entry matches, so getLdapPassword queries again on each call until
     * one is found.
     */
    private char[] mLdapPassword = null;
    private WebtopAuthentication mWebtopAuthParams = null;
    
    
    public Server(){

            // The change tables must exist before any setAttribute or save, because save reads
            // their sizes.
            this.resetChangedAttributes();
    }    
    
    /**
     * Returns the session's Server, creating an empty, unloaded one on first use; attributes read
     * from it come back empty until someone calls load.
     */
    public static Server currentServer()
    {
    	/* try to read server data stored in the session */
        Server server = (Server) Context.getSessionAttribute(Server.class.getName());
        
        /* have we loaded the server data yet? */
        if (server == null) {

        	/* no data found in session */
        	server = new Server();
            // Stored under the class name, a different key from the array instance, so the two
            // never overwrite each other.
            Context.setSessionAttribute(Server.class.getName(), server);
        }   
        return server;
    }
    
    /**
     * Returns the session's array-wide Server, loading it from ".../_cfg" on first use.
     */
    public static Server arrayServer()
    {
    	/* try to read array server data stored in the session */
        Server server = (Server) Context.getSessionAttribute(Server.class.getName() + "_array");
        
        /* have we loaded the array server data yet? */
        if (server == null) {

        	/* no data found in session */
        	server = new Server();            
            try {
                server.load(".../_cfg");
            } catch (RemoteException e) {
                // A failed load is rethrown unchecked and nothing is stored, so the next call
                // tries again.
                throw new RuntimeException(e);
            }            
            Context.setSessionAttribute(Server.class.getName() + "_array", server);
        }   
        return server;
    }
    
    /**
     * Load server data for this InterId (may be a proxy for an array etc) 
     */
    public void load(InterId interid) throws RemoteException {
        load(interid.getLocalPath());
    }
    
    /**
     * Load server data for this server
     */
    public void load(String serverName) throws RemoteException {

        /* check for valid server name */
        if ((serverName == null) || (serverName.length() <= 0)) {
            // A null or empty name leaves every field as it was.
            return;
        }

        IResponse dResponse;
        // The array is listed with no arguments; a single server is selected with --server
        // followed by its name.
        String[] args = new String[0];
        /* determine the server we are editing */
        if (serverName.equals(".../_cfg"))
        {
        	m_nType = ARRAY;
        }
        else
        {
        	args = new String[] { "--server", serverName };
        	m_nType = PRIMARY;
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Server model is reloaded NOW (" + serverName + ")");
        }

        // get the data for the chosen server
        dResponse = TTAWebservice.runAdminCmdWithResponse("config", "list", args);
        // For PRIMARY only a "local" child is taken, so if none comes back mDefaultContentData
        // keeps whatever an earlier load set; when several matching children arrive, the last one
        // wins.
        for (Enumeration e = dResponse.getChildren(); e.hasMoreElements();) {
            IResponse iResponse = (IResponse) e.nextElement();
            if (m_nType == ARRAY && iResponse.getElementName().equals("global")) {  
                mDefaultContentData = iResponse;
            } else if (iResponse.getElementName().equals("local")) {    // "local" replaces "global"
                mDefaultContentData = iResponse;
            }      
        }                             

        // Set only after the first query returns, so a RemoteException from that query leaves the
        // old name alongside the new type.
        m_sServerName = serverName;

        /* get the additional data for the chosen server */
        String[] args2;
        // The second query asks for a fixed option set per type; its "global" and "local" children
        // become the fallback trees that getAttributes uses.
        if (m_nType == ARRAY) {
               args2 = new String[] { 
                      "--lorranix-config-components-webloginauthority",
                      "--lorranix-config-login-thirdparty-allownonens",
                      "--lorranix-config-login-thirdparty-searchens",
                      "--lorranix-config-ldap-thirdpartyldapcandidate-useens",
                      "--lorranix-config-ldap-thirdpartyldapcandidate-useprofile",
                      "--lorranix-config-xpeconfig-timezonemapfile",
                      // Active Directory
                      "--lorranix-config-ad-usessl",
                      "--lorranix-config-ad-gc-ssl-port",
                      "--lorranix-config-ad-thirdparty-enabled",
                      "--lorranix-config-ldap-thirdparty-enabled",
                      // SSO
                      "--lorranix-config-sso-enabled",
                      "--lorranix-config-sso-url",
                      "--lorranix-config-sso-webgateinstall",
                      "--lorranix-config-sso-webgateinstance",
                      "--lorranix-config-sso-webgateconf",
                      "--lorranix-config-sso-server-webgateinstall",
                      "--lorranix-config-sso-server-webgateinstance",
                      "--lorranix-config-sso-server-webgateconf",
                      "--lorranix-config-applaunch-allowclientoverrides",
                      // SecurID
                      "--lorranix-config-login-securid-searchens",
                      "--lorranix-config-login-securid-searchds",
                      "--lorranix-config-login-securid-allowprofile",
                      "--lorranix-config-ldap-securid-enabled",
                      "--lorranix-config-ad-securid-enabled",
                      
                      "--lorranix-config-components-securidloginauthority",
                      // passcache preferences
                      "--lorranix-config-passcache-default-scope",
                      "--lorranix-config-passcache-audit-on-disconnect",                     
                      };          
           }
           else     //  PRIMARY or SECONDARY mid-tier
           {
               args2 = new String[] { 
                       "--lorranix-config-scottaxapplication-scottaunixaudiopreload.scottaxapplication"
               };
           }

        dResponse = TTAWebservice.runAdminCmdWithResponse("config", "list", args2);
        for (Enumeration e = dResponse.getChildren(); e.hasMoreElements();) {
            IResponse iResponse = (IResponse) e.nextElement();
            if (iResponse.getElementName().equals("global")) {  
                mAdditionalContentData = iResponse;
            } else if (iResponse.getElementName().equals("local")) {
                mAdditionalLocalContentData = iResponse;
            }      
        }        
        
    }    
	
	/**
	 * saves previously changed attributes to daemons
	 */	
    public void save() throws RemoteException {

    	/* update any data we have changed*/
        if ((mChangedAttributes.size() > 0) || (mChangedMultiAttributes.size() > 0)) {
            
        	/* build argument list */
            Vector<String> vect = new Vector<String>();
            // Only a single server needs --server; for ARRAY or a never-loaded Server the edit is
            // sent without it. Example: for server "s1", setAttribute("a","1") plus
            // setMultiAttribute("b",{"x","y"}) gives --server s1 --a 1 --b x --b y, with the key
            // order set by the Hashtable.
            if ((m_nType != ARRAY) && (m_nType != UNKNOWN))
            {
            	vect.add("--server");
            	vect.add(m_sServerName);
            }
            
            for (Map.Entry<String, String> pairs : mChangedAttributes.entrySet()) {
                
            	/* add a new attribute to the config set-up */
                vect.add("--" + pairs.getKey());
                vect.add(pairs.getValue());
            }            
            
            for (Map.Entry<String, String[]> pairs : mChangedMultiAttributes.entrySet()) {
                
                String myKey = "--" + pairs.getKey();
                String[] values = pairs.getValue();
                // An empty array adds nothing for that key.
                for(int i = 0; i < values.length; i++){
                	vect.add(myKey);
                	vect.add(values[i]);
                }
            }                    
            // The queued tables are left as they are after the edit; resetChangedAttributes is
            // what empties them.
            String[] args = vect.toArray(new String[0]);
            
            if (log.isTraceEnabled())
            {
            	log.trace("config edit  " + Arrays.toString(args));
            }
            
            /* save changes */
            String response = TTAWebservice.runAdminCmd("config", "edit", args);

            if (log.isTraceEnabled())
            {
            	log.trace("response to config edit: " + response);
            }
            /* reload the server data to update the changes */
            load(m_sServerName);
        }
    }	
	
    /**
     * Get the configuration attribute 
     */
    public String getAttribute(String key) {
        // Returns the first value from getAttributes, or "" when there is none, so callers never
        // get null.
        String retVal = null;
        String[] values = getAttributes(key);
        if(values.length > 0) {
            retVal = values[0];
        }
        if(retVal == null) {
            retVal = "";
        }
        return retVal;
    }
    
    /**
     * Searches the default tree, then the additional "global" tree, then the additional "local"
     * one, moving on only while the result is null, empty or starts with null. Example: a key
     * missing from the default tree but present in the global tree returns the global values, even
     * if the local tree also holds the key.
     */
    public String[] getAttributes(String key) {        
        String[] values = new String[0];
        
        /* first check the default attribute value */
        if (mDefaultContentData != null) {
            // When the default tree was never loaded, the result is the empty array and the
            // additional trees are not consulted.
            values = TTAWebservice.getAttributeIgnoreCase(mDefaultContentData, key);
            
            /* if we didn't get a value, try checking the "global" entries */
            if ((values == null) || (values.length == 0) || ((values.length > 0) && (values[0] == null))) {
                if (mAdditionalContentData != null) {
                    values = TTAWebservice.getAttributeIgnoreCase(mAdditionalContentData, key);
                }
            }
            
            /* if we still didn't get a value, try checking the "local" entries */
            if ((values == null) || (values.length == 0) || ((values.length > 0) && (values[0] == null))) {
                if (mAdditionalLocalContentData != null) {
                    values = TTAWebservice.getAttributeIgnoreCase(mAdditionalLocalContentData, key);
                }
            }

            /* if we still didn't get a value, return an empty array*/
            if ((values == null) || ((values.length > 0) && (values[0] == null))) {
                values = new String[0];
            }
        }
        return values;
    }    

    /**
     * Only queues the value; nothing reaches the server until save.
     */
    public void setAttribute(String key, String value) {
        if (log.isTraceEnabled())
        {
        	log.trace("Server.setAttribute " + key + "=" + value);
        }
        mChangedAttributes.put(key, value);
    }
    
    public void setMultiAttribute(String key, String[] values) {
        if (log.isTraceEnabled())
        {
        	log.trace("Server.setMultiAttribute " + key);
        }
        mChangedMultiAttributes.put(key, values);
    }
    
    public String getName() {
        return m_sServerName;
    }

    public void setName(String serverName) {
    }

    public int getType() {
        return m_nType;
    }
    
    /**
     * Replaces both tables with new empty ones, dropping any unsaved edits.
     */
    public void resetChangedAttributes() {
        mChangedAttributes = new Hashtable<String, String>();
        mChangedMultiAttributes = new Hashtable<String, String[]>();    
    }
    
    /**
     * Only the array Server looks credentials up: the default service's URL names the LDAP server,
     * and the first password-cache entry for that service supplies user and password only if its
     * resource equals that URL. For any other type, a missing default service or a mismatch, the
     * username stays "" and the password is left untouched.
     */
    private void loadLdapCredentials() throws RemoteException {
        
        mLdapUsername = "";     // default in case none is found
       
        /* find the username/password credentials */
        if(m_nType == ARRAY) {
            
            String intIdStr = ServiceObject.getDefaultService();
            if (intIdStr == null) {
                return;
            }   
            String serverStr = null; 
            ServiceObject so = ServiceObject.getServiceObject(intIdStr);
            if (so != null) {
                serverStr = so.getUrl();    // find what LDAP server we are currently looking at
            }
            if ((serverStr != null) && (serverStr.length() > 0)) {
                try {
                    IResponse dResponse = TTAWebservice.runAdminCmdWithResponse("passcache", "list",
                                        new String[] {"--ldap_pw", "--resource", so.getName()} );
                    Enumeration e = dResponse.getChildren();
                    // Only the first cache entry is compared.
                    if (e.hasMoreElements()) {
                        IResponse pc = (IResponse) e.nextElement();
                        String pcSource = TTAWebservice.getAttributeIgnoreCase(pc, "scottapasscacheresource")[0];
                        if (serverStr.equals(pcSource)) {
                            mLdapUsername = TTAWebservice.getAttributeIgnoreCase(pc, "scottapasscacheuid")[0];
                            String[] password = TTAWebservice.getAttributeIgnoreCase(pc, "scottapasscacheldappassword");
                            mLdapPassword = password[0].toCharArray();
                        }
                    }  
                } catch (RemoteException e) {
                    // A failed cache query is logged at trace level and swallowed, which leaves
                    // the defaults in place.
                    if (log.isTraceEnabled())
                    {
                    	log.trace("couldn't load LDAP creds " + e);
                    }
                }
            } 
        }
        
    }
    
    /**
     * The first call loads the credentials; later calls return the stored name without querying.
     */
    public String getLdapUsername() throws RemoteException {
        if (mLdapUsername == null) {
            loadLdapCredentials();
        }
        return mLdapUsername;
        
    }
    
    public char[] getLdapPassword() throws RemoteException {
        if (mLdapPassword == null) {
            loadLdapCredentials();
        }
        // Callers get an empty array rather than null when no password is known.
        if (mLdapPassword == null)
        {
        	return new char[0];
        }
        return mLdapPassword;
    }
    
    /**
     * Replaces the cached LDAP credentials for a resource by deleting and then creating the entry,
     * and afterwards reloads the fields. It does nothing unless this is the array Server, the
     * resource is non-empty, and the username and password are non-null.
     */
    public void saveLdapCredentials(String username, char[] password, String _resource) throws RemoteException {
        /* check for the array server */
        if (m_nType == ARRAY) {
            
            if ((_resource != null) && (_resource.length() > 0) && (username != null) && (password != null)) {
                
                /* remove the old LDAP credentials */
                if (log.isTraceEnabled())
                {
                	log.trace("passcache delete --ldap --resource " + _resource);
                }
            	
                String response = TTAWebservice.runAdminCmd("passcache", "delete", new String[]{"--ldap", "--resource", _resource});                
                                
                /* add the new LDAP credentials */
                String[] args = new String[] {"--ldap", "--resource", _resource, 
                                                "--resuser", username, "--respass", String.valueOf(password)};
                // Arrays.copyOf(args, 5) keeps the arguments up to and including the username,
                // stopping before --respass and its value.
                if (log.isTraceEnabled())
                {
                	// the password value is left out of the log
                	log.trace("passcache new " + Arrays.toString(Arrays.copyOf(args, 5)));
                }
                response = TTAWebservice.runAdminCmd("passcache", "new", args);

                if (log.isTraceEnabled())
                {
                	log.trace("response to passcache new: " + response);
                }
                
                /* reload the updated LDAP credentials */
                loadLdapCredentials();
            }
        }
    }

	/**
	 * Null until loadWebtopAuthParams runs.
	 */
	public WebtopAuthentication getWebtopAuthParams() {
		return mWebtopAuthParams;
	}
    
    /**
     * Load up objects representing user authentication
     */
	public void loadWebtopAuthParams() throws RemoteException {
		// Loading the array data here replaces whatever single server this object held, so
		// afterwards getType is ARRAY and getName is ".../_cfg".
		if (m_nType != ARRAY)
		{
			// always get the arrayserver settings
			load(".../_cfg");
		}
		// create new one on demand
		mWebtopAuthParams = new WebtopAuthentication();
		// load it up
		mWebtopAuthParams.load(this);
	}
	
	/**
	 * Needs loadWebtopAuthParams to have run first, since the parameters object is used directly;
	 * the reload afterwards picks up credentials and settings as the server now stores them.
	 */
	public void saveWebtopAuthParams() throws RemoteException, NamingException {
		mWebtopAuthParams.save(this);
		// reload the LDAP credentials and the authentication params
		loadLdapCredentials();
		mWebtopAuthParams.load(this);
	}

	/**
	 * Loads the parameters on demand; if that load fails, it logs the error and returns null.
	 */
	public WebtopAuthentication.LdapType getRepositoryType() {
		WebtopAuthentication wat = getWebtopAuthParams();
		if (wat == null)
		{
			try {
				this.loadWebtopAuthParams();
				wat = getWebtopAuthParams();
			} catch (RemoteException e) {
				log.error("Unable to load the webtopAuthParams " + e);
				return null;
			}			
		}
		return wat.getRepositoryType(this);
	}

	/**
	 * Like saveWebtopAuthParams, this relies on the parameters already being loaded.
	 */
	public void setRepositoryType(String repositoryType) {
		getWebtopAuthParams().setRepositoryType(repositoryType);
	}
}

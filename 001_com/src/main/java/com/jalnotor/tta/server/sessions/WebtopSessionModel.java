package com.jalnotor.tta.server.sessions;

import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.IFilterValues;
import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchLogPolicy;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.CSHLogPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.GlobalSessionObject;
import com.jalnotor.tta.server.glue.LoginCtx;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.UserFeaturesLoginHandler;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.security.cfgtools.SecurityConfigException;
import com.jalnotor.tta.server.security.cfgtools.SecurityMethod;
import com.jalnotor.tta.server.security.cfgtools.SecuritySet;
import com.jalnotor.tta.server.server.soap.ISOAPMasterConnectionInfo;
import com.jalnotor.tta.server.server.soap.SOAPMasterConnectionInfo;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.server.webservices.WebservicesInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * This class holds a table of Web-Top session data, and manages
 * the data for the Web-Top server.
 */
public class WebtopSessionModel 
	extends AbstractSessionModelPart
    implements IWebtopSessionModel
{
    /**
     * The table of session to which the model manages data.
     */
   private Map<String,WebtopSessionObject> webtopSessionTable = new ConcurrentHashMap<String,WebtopSessionObject>(INITIAL_SIZE);
    /**
     * Maps a connection to the session ID created over it, so a logout on the same connection can
     * find its session; getNumberOfSessions counts entries here, not in webtopSessionTable.
     */
    private Map<IConnectionInformation,String> webtopConnectionTable = new Hashtable<IConnectionInformation,String>(INITIAL_SIZE);
    /**
     * Maps a client ID to the session IDs registered for it; an entry is removed once its list
     * becomes empty.
     */
    private Map<String,ArrayList<String>> clientIdSessionTable = new Hashtable<String,ArrayList<String>>(INITIAL_SIZE);
    
    private EmulatorSessionModel emulatorSM;
    
    /**
     * The directory root for sessions.
     */
    DirContext sessionCtx;
    /**
     * The name of the sessionCtx.
     */
	Name sessionCtxTFN;
	/**
	 * The name of the _DNS/hostname of the server on which the module is running.
	 */
	Name hostTFN;

	private String soapSessionId;
    /** Default printer info */
    protected String m_defaultPrinterInfo;

    private static IWebtopSessionModel instance;
    
    private static int INITIAL_SIZE;
    
    static
    {
        int maxSessions = ServerPolicy.getServerPolicy().getMaxWebtopSessions();
        // Tables are sized from the configured maximum Web-Top sessions when it exceeds 10, e.g.
        // 300 sessions gives 4*300/3+1 = 401; otherwise a fixed size of 16 is used. This runs once
        // at class load, so later policy changes do not resize the tables.
        if (maxSessions > 10)
            // Size the tables for about 4/3 of the maximum number of sessions
            INITIAL_SIZE = 4*maxSessions/3 + 1;
        else
            INITIAL_SIZE = 16;
    }

    /**
     * Creates the Session Model for the session set and initialises
     * the default printer info.
     */
    private WebtopSessionModel (EmulatorSessionModel emulatorSM) {
        this.emulatorSM = emulatorSM;
        initialiseDefaultPrinterInfo ();
    }

    /**
     * Initialises the directory root for sessions
     * @throws NamingException Any naming problems.
     */
    void init() throws NamingException
    {
        IServerPolicy policy = ServerPolicy.getServerPolicy();
		try
		{
        	// The session root is resolved under this server's peer DNS name; a ConfigException
        	// here is rethrown as a ConfigurationException with the original as root cause, so
        	// callers only handle NamingException.
        	sessionCtxTFN = policy.getTFNRemoteServiceRoot (policy.getPeerDNSName(), "session");
        	sessionCtx = (DirContext)this.getCachedInitialTFNContext(policy).lookup (sessionCtxTFN);
			// hostTFN is passed to the replication manager when each new session is registered.
			hostTFN = new CompositeName(".../_dns").add (policy.getPeerDNSName());
		}
		catch (ConfigException e)
		{
			NamingException nex = new ConfigurationException ();
			nex.setRootCause(e);
			throw nex;
		}
    }

    /**
     * This method creates the instance of this object, passing in the
     * emulator session model.
     */
    protected static WebtopSessionModel createInstance (EmulatorSessionModel emulatorSM) {
    	// Only the first call creates the instance; later calls return it and ignore their
    	// emulatorSM argument.
    	synchronized(WebtopSessionModel.class) {
    		if(instance == null)
    			instance = new WebtopSessionModel(emulatorSM);
    	}
    	
    	return (WebtopSessionModel)instance;
    }

    public static IWebtopSessionModel getInstance () {
    	// getInstance does not create the model, so createInstance must have run first.
    	if (instance == null)
    		throw new IllegalStateException("Webtop Session model not initialized");
    	return instance;
    }    

    //------------------------------ START: IWebtopSessionModel methods
    /**
     * This method adds a listener to the TFN root of this server's
     * views. It uses the inner class WebtopViewsListener to perform
     * the listen and perform the management work.
     * 
     * @see com.jalnotor.tta.server.sessions.IWebtopSessionModel#webtopListen()
     * @throws NamingException Any naming problems.
     */
    public void webtopListen() throws NamingException
    {
        WebtopViewsListener l = new WebtopViewsListener();
        l.listen();
    }
    //------------------------------ END: IWebtopSessionModel methods

    /**
     * List the local Web-Top sessions.
     */
    public Enumeration listSessions ()
    {
        return Collections.enumeration (webtopSessionTable.values());
    }

    /**
     * Get the session for a Session ID.
     */
    public WebtopSessionObject getSession (String id)
    {
        return webtopSessionTable.get (id);
    }

    //todo: move to ssl security helper.
    protected String getEmulatorConnectionRequiredSecurity(IServerPolicy policy)
    {
    	String result;
        try
        {
            // SSL is reported as required only when the active security status contains the SSL
            // method; if the status cannot be read, the non-SSL connection string is used.
            SecuritySet current  = new SecuritySet (policy.getActiveSecurityStatus());
            if (current.contains(SecurityMethod.SSLMETHOD))
            {
            	result = IFilterValues.CONNECTION_STRING[1];
            }
            else
            {
            	result =  IFilterValues.CONNECTION_STRING[0];
            }
        }
        catch (SecurityConfigException e)
        {
        	result = IFilterValues.CONNECTION_STRING[0];
        }
        return result;
    }
    
    
    /**
     * This method performs initial entry for a user into a Web-Top session. It
     * generates a session object and adds the object to a table indexed by the
     * session ID.
     * @param candidate The user who is attempting to log in.
     * @param connInfo the IConnectionInformation that describes the connection
     * over which the login attempt was made (determines the protocol etc that was
     * used).
     * @param args The arguments passed to the session object.
     * @param clientId The client id.
     * @param otherClientId The other client id.
     * @return The id of the new session.
     */
    public SessionId loginUser(Candidate candidate, IConnectionInformation connInfo, String[] args, String clientId, String otherClientId)
    {
    	String user = candidate.getFqName();
    	
    	IServerPolicy ourPolicy = ServerPolicy.getServerPolicy();

        // Create a unique session Id for the session
        long millisecs = SessionModel.getInstance().getUniqueTimeStamp();
        String peerName = ourPolicy.getPeerDNSName();

        // The user name is part of this session ID, unlike the ID built in generateSession, which
        // uses only the timestamp and peer name.
        SessionId sessionIdObj = new SessionId(millisecs, ourPolicy.getPeerDNSName(), user);
    	String sessionId = sessionIdObj.toString();        
    	
    	// The remote address is kept as a numeric host address; if no external DNS name suits it,
    	// the failure is logged and clientFacingDNSName stays null.
    	String connectedFrom = connInfo.getRemoteAddress().getHostAddress();
    	String clientFacingDNSName = null;
    	try
    	{
    		clientFacingDNSName = ourPolicy.getExternalDNSName(connectedFrom);
    	}
    	catch(NetworkServiceException nse)
    	{
    		LaunchLogPolicy.POLICY.noSuitableExternalDNSName(connectedFrom);
    	}
    	
    	// Create the Web-Top session object, and add to the table
    	
    	WebtopSessionObject wso = WebtopSessionObject.initFactory (sessionIdObj, 
    													 user, 
    													 candidate.getEnsEquivName(), 
    													 connectedFrom, 
    													 IFilterValues.CONNECTION_STRING[connInfo.determineActualConnectionType()],
    													 getEmulatorConnectionRequiredSecurity(ourPolicy),
    													 peerName,
    													 clientFacingDNSName,
    													 candidate,
    													 args,
                                                         clientId,
                                                         otherClientId);
    	// The session is put into both tables and the add event fired before replication is
    	// attempted, so listeners see the session even when replication fails.
    	webtopSessionTable.put (sessionId,wso);
        webtopConnectionTable.put(connInfo, sessionId);

        fireSessionEvent (null, wso);

    	try
    	{
    		// The root name is cloned so that adding the session ID does not change the shared
    		// sessionCtxTFN.
    		Name tfnSessionName = (Name)sessionCtxTFN.clone();
    		tfnSessionName.add(sessionId);
			// Initialise a replicated session with the LDAP data		
	    	Attributes ldapAtts = sessionCtx.getAttributes(tfnSessionName.getSuffix(tfnSessionName.size() -1));
        
	    	IReplicationManager repMan = ReplicationManager.getInstance ();
	    	// When the replication manager does not exist yet, it is created from the session
	    	// context's environment.
	    	if (repMan == null)
	    		repMan = ReplicationManager.getInstance(sessionCtx.getEnvironment());

			repMan.addInitialisingWebtopSession (tfnSessionName, 
												 hostTFN,
												 peerName,
												 ldapAtts);
	    }
		catch(RuntimeException re)
		{
		}
		catch(NamingException ne)
		{
        	if(LaunchLogPolicy.POLICY.applicationLaunchLocalFailureEvent().test())
        	{
        	}
		}
    	// The session ID is returned whether or not replication succeeded; runtime and naming
    	// failures during replication are not passed to the caller.
    	return sessionIdObj;
    }

    public SessionId generateSession(Candidate candidate, 
										IConnectionInformation connInfo, 
										String[] args, 
										String clientId, 
										String otherClientId,
										IServerPolicy ourPolicy
										)
	{
		String user = candidate.getFqName();
    	String peerName = ourPolicy.getPeerDNSName();
    	
        long millisecs = SessionModel.getInstance().getUniqueTimeStamp();
    	SessionId sessionIdObj = new SessionId(millisecs, peerName);
    	String sessionId = sessionIdObj.toString();
    	    	

		int ssl = 0;
		
		// The SSL flag passed to the web services master is 1 when the server accepts SSL
		// connections, else 0.
		if(ourPolicy.acceptingSSLConnections()) ssl = 1;

    	if (connInfo instanceof WebservicesConnectionInfo)
    	{
			WebservicesConnectionInfo wsConnInfo = (WebservicesConnectionInfo)connInfo;
			// Connection info is generated only for web services connections that have a master;
			// other connection types skip this step.
			if (wsConnInfo.getMaster() != null)
				wsConnInfo.getMaster().generateConnectionInfo
					(sessionId, false, ssl, wsConnInfo);			
		}
		
		String connectedFrom = connInfo.getRemoteAddress().getHostAddress();
    	String clientFacingDNSName = null;
    	try
    	{
    		clientFacingDNSName = ourPolicy.getExternalDNSName(connectedFrom);
    	}
    	catch(NetworkServiceException nse)
    	{
    		LaunchLogPolicy.POLICY.noSuitableExternalDNSName(connectedFrom);
    	}
		
    	// Create the Web-Top session object, and add to the table

    	WebtopSessionObject wso = WebtopSessionObject.initFactory (sessionIdObj, 
													 user, 
													 candidate.getEnsEquivName(), 
													 connInfo.getRemoteAddress().getHostAddress(), 
													 IFilterValues.CONNECTION_STRING[connInfo.determineActualConnectionType()],
													 getEmulatorConnectionRequiredSecurity(ourPolicy),
													 peerName,
													 clientFacingDNSName,
													 candidate,
													 args,
                                                     clientId,
                                                     otherClientId);

		// The global session object is created before the session is published, so getClientId can
		// reach its login context once the session is in the table.
		wso.createGlobalSessionObject();
		
    	webtopSessionTable.put (sessionId,wso);
        webtopConnectionTable.put(connInfo, sessionId);

        fireSessionEvent (null, wso);

    	try
    	{
    		Name tfnSessionName = (Name)sessionCtxTFN.clone();
    		tfnSessionName.add(sessionId);
			// Initialise a replicated session with the LDAP data		
	    	Attributes ldapAtts = sessionCtx.getAttributes(tfnSessionName.getSuffix(tfnSessionName.size() -1));
        
	    	IReplicationManager repMan = ReplicationManager.getInstance ();
	    	if (repMan == null)
	    		repMan = ReplicationManager.getInstance(sessionCtx.getEnvironment());

			repMan.addInitialisingWebtopSession (tfnSessionName, 
												 hostTFN,
												 peerName,
												 ldapAtts);
	    }
		catch(RuntimeException re)
		{
		}
		catch(NamingException ne)
		{
        	if(LaunchLogPolicy.POLICY.applicationLaunchLocalFailureEvent().test())
        	{
        	}
		}
		
        return sessionIdObj;
	}


    /**
     * This method attempts to discover other instances of the
     * Web-Top that are run by this same user on a connected view, and to
     * grab their run applications depending on the parameters.
     * 
     * @param sessionId The sessionId identifying the current Web-Top.
     * @param grabConflicting Set true to grab conflicting emulators
     * @param grabConflictingRunApps Set to grab conflicting run applications.
     */
    public void grabOtherLogins(String sessionId, boolean grabConflicting, boolean grabConflictingRunApps) 
    {
        if(sessionId == null)
            return;
        
        try
        {
            WebtopSessionObject wso = 
                webtopSessionTable.get (sessionId);

            if(wso==null)
                return;
            
            DirContext viewsDirCtx = 
                    this.getUserViewsRoot(wso.getLorranixUser(),null);
    
            // Starts true so that, if the dominance search fails and returns early, run
            // application grabbing still proceeds.
            boolean[] consoleWebtopConnected = new boolean[]{true};
            boolean dominant = enforceOurDominance(viewsDirCtx, sessionId, wso.getPeerDNSName(), consoleWebtopConnected);

            // Grabbing only conflicting emulators does not proceed; grabbing
            // run applications proceeds only if unconnected webtop sessions were found.
            boolean proceed = true;
            // Grabbing only conflicting emulators never proceeds; with run applications requested,
            // it proceeds only if not-connected Web-Top sessions were found.
            if (grabConflicting && !grabConflictingRunApps)
                proceed = !grabConflicting;
            else if (grabConflictingRunApps)
                proceed = consoleWebtopConnected[0];

            if(dominant && proceed)
            {
                try
                {
                    List conflictList = emulatorSM.getSessions(viewsDirCtx);
                    
                    // The session is looked up again because it may have been removed while the
                    // global sessions were being listed.
                    wso = getSession(sessionId);
                    if(wso==null)
                        return;
                    String[] conflictsToRemove = wso.getWebtopAppsRun();
                    if(conflictsToRemove != null)
                    {
                        for(int i=0;i<conflictsToRemove.length;i++){
                            String toRemoveName = conflictsToRemove[i];
                            Iterator pairs = conflictList.iterator();
                            while(pairs.hasNext())
                            {
                                NameClassPair currentPair = (NameClassPair)pairs.next();
                                String currentName = currentPair.getName();
                                // Each application already run by this Web-Top removes at most one
                                // matching entry from the list, so those emulators are kept out of
                                // the cleanup.
                                if(currentName.contains(toRemoveName))
                                {
                                    pairs.remove();
                                    break;
                                }
                            }
                        }
                    }
                    	emulatorSM.cleanupGlobalLaunchableSessions(
                    	        viewsDirCtx,
                    	        false,
                    	        false,
                    	        conflictList,
                    	        getClientId(wso, false)
                    	    );
                  
                }
                catch(NamingException ne)
                {
                    // Swallow this - we will carry on regardless of a failed grab/list.
                }
            }

            // Mark that the grab has been run for this webtop.
            wso.setGrabbingRun();
            
        }
        catch(ClassCastException cce)
        {
            // Swallow this exception - the grab will be unsuccessful.
        }
        catch(NamingException ne)
        {
            // Swallow this.
        }
    }

    /**
     * This method will attempt to grab a web-top session.
     * @param sessionId The ID of the session to grab.
     * @return Returns true if the session was grabbed.
     */
    public boolean grabWebtopSession(String sessionId)
    {
        WebtopSessionObject oldSO = getSession (sessionId);
        if (oldSO == null) {
        	return false;
        }
        else
        {
        	// The clone keeps the state before the grab, so the event carries both the old and the
        	// grabbed state.
        	WebtopSessionObject remote = (WebtopSessionObject)oldSO.clone();
        	if (oldSO.grab())
        	{
        		fireSessionEvent(remote,oldSO);
        		return true;
        	}
        	return false;
        }
    }

    /**
     * This method will attempt to terminate a Web-Top session.
     * After this point, the session can no longer be grabbed.
     * 
     * @param sessionId
     *            The ID of the session to terminate.
     * @param force
     *            Set true to indicate that the termination should be
     *            unconditional.
     */
    public void terminateWebtopSession(String sessionId, boolean force)
    {
    	WebtopSessionObject wso = getSession(sessionId);
    	// The connection entry is removed before wso is used; if no session exists for the ID, the
    	// call below throws a NullPointerException, which is not caught.
    	deleteWebtopConnectionTableEntry(wso, sessionId);
        try
        {
            DirContext viewsDirCtx = 
                this.getUserViewsRoot(wso.getLorranixUser(),null);

            // A grabbed session has its per-view data removed; a connected one instead enforces
            // dominance and cleans up launchable sessions only when it is the sole connected
            // Web-Top.
            if (wso.getWebtopState().equals ("grabbed"))
            {
                removeSessionData(sessionId, wso);
            }

            if (wso.getWebtopState().equals ("connected"))
            {
                boolean dominant = enforceOurDominance(viewsDirCtx, wso.getSessionID(), wso.getPeerDNSName(), null);
                if (dominant)
            	{
            		emulatorSM.cleanupGlobalLaunchableSessions(viewsDirCtx,true,false, getClientId(wso, false));
                }
            }
        }
        catch(NamingException ne)
        {
        }
        // The session is removed even when the views lookup or cleanup failed.
        removeSession (sessionId,getWebserviceClientId(wso, true));
    }

    /**
     * This method performs a logout for a (non-session managed) web services
     * logout.
     * 
     * @param userCtx The user context.
     * @param user The user who is logging out.
     * @param connInfo the IConnectionInformation that describes the connection
     * over which the logout attempt was made (determines the protocol etc that was
     * used).
     * @param checkForDomain Passed on to the cleanup of launchable sessions.
     * @param ourPolicy The server policy.
     */
    public void logoutUser(DirContext userCtx, String user, IConnectionInformation connInfo, 
    		boolean checkForDomain, IServerPolicy ourPolicy) 
    {
        // Get the specific webtop session with from the user and delete
        String sessionId = null;

        try 
        {
            // Removing the connection entry first means a second logout on the same connection
            // returns at once.
            sessionId = webtopConnectionTable.remove (connInfo);

            if(sessionId==null)
                return;
        }
        catch (ClassCastException cce) 
        {
            return;
        }
        WebtopSessionObject wso = getSession (sessionId);
        try
        {
            DirContext viewsDirCtx = this.getUserViewsRoot(user,ourPolicy);
            emulatorSM.cleanupGlobalLaunchableSessions(
                    viewsDirCtx, 
                    true, 
                    checkForDomain,
                    null);
        }
        catch(NamingException ne)
        {
            // Swallow this exception.
            return; 
        }
        finally
        {
        	// Runs in finally, so the session is removed even when the views lookup fails and the
        	// catch block returns.
        	removeSession(sessionId,getWebserviceClientId(wso, true));
        }
    }

    /**
     * This method is used to tidy up a local Web-Top session.
     * @param ourPolicy
     * @param globalSessionId the global session identifier of the
     * session.
     */
    public void purgeWebtopSession(IServerPolicy ourPolicy, String globalSessionId, String user)
    {
    	try
    	{
    		HashMap wantedAtts = new HashMap();
    		wantedAtts.put ("_user", user);
    		// Only sessions whose _user attribute matches the given user are purged; any failure
    		// is logged, not thrown.
    		super.purgeSession(ourPolicy, globalSessionId, wantedAtts);
    	}
    	catch(Exception e)
    	{
    		CSHLogPolicy.POLICY.failedPurgeSession(globalSessionId, e);
    	}
    }    

    //---------------------------- START: internal-external methods used
    //---------------------------- by the module

    /**
     * This method replaces the saved session with the new session
     * object. This is used to amend the state of the session.
     * @param newSession The new session object.
     * @return The session that was replaced, if there was one.
     */
    public WebtopSessionObject modifySession (WebtopSessionObject newSession)
    {
        String id = newSession.getSessionID();
        WebtopSessionObject invalidSession = webtopSessionTable.get (id); 

        // Only existing sessions are replaced; an unknown ID is not added and null is returned.
        if (invalidSession == null)
        	return invalidSession;
			
        // The new object inherits state from the one it replaces before being put in the table.
        newSession.inheritState(invalidSession);
        webtopSessionTable.put (id,newSession);

        fireSessionEvent (invalidSession, newSession);
        return (invalidSession);
    }


    /**
     * Removes a sesssion from the set
     * @param sessionId The ID of the session.
     */
    private boolean removeSession(String sessionId, String clientId)
    {
    	WebtopSessionObject removedSessionObject = null;
    	removedSessionObject = webtopSessionTable.remove (sessionId);
        try
        {
            // Client ID cleanup failures are logged so they cannot stop the terminate event from
            // firing.
            removeClientIdSession (sessionId, clientId);
        }
        catch (Exception e)
        {
            CSHLogPolicy.POLICY.clientIdRemovalFailed (sessionId, e);
        }

    	if ( removedSessionObject != null)
        {
    		removedSessionObject.terminated();
        	fireSessionEvent(removedSessionObject, null);
        	SessionId.removeCachedSessionId (sessionId);
        	return true;
        }

    	// The cached session ID is dropped even when the session was not in the table.
    	SessionId.removeCachedSessionId(sessionId);
        return false;
    }

    /**
     * Get the user-Views Root Directory Context
     * @throws NamingException Any naming problems.
     */
    private DirContext getUserViewsRoot(String user, IServerPolicy ourPolicy) throws NamingException
    {
    	if (ourPolicy == null)
    		ourPolicy = ServerPolicy.getServerPolicy();
    	
    	Name viewsTFN = ourPolicy.getTFNGlobalServiceRoot ("views");
    	// Builds the path views/_user/<user> under the global service root.
    	viewsTFN.add("_user");
    	viewsTFN.add(user);
        return (DirContext)this.getCachedInitialTFNContext().lookup (viewsTFN);
    }

    /**
     * Lists the global Web-Top sessions of a user, sorted into
     * connected and not connected sessions.
     */
    private DirContext findGlobalWebtopSessions (DirContext userCtx, 
                                                 ArrayList connected,
                                                 ArrayList noConnected) throws NamingException
    {
        // A ConcurrentModificationException means the global session cache
        // changed during the listing; the listing is retried up to three times.

        int count = 3;
        // The loop runs at most three times; after a ConcurrentModificationException the partial
        // lists are cleared and it waits 200 ms before retrying. If all three attempts fail, the
        // lists are left empty.
        while(count-->0)
        try
        {
            NamingEnumeration sessionsOnOtherViews = 
                listGlobalSessions(userCtx, "scottawebtopsession");
           
            while(sessionsOnOtherViews.hasMore())
            {
                try 
                {
                    SearchResult result = (SearchResult)sessionsOnOtherViews.next();
                    Attributes atts = result.getAttributes();
                    Object state = atts.get("scottawebtopstate").get();
                    // Any state other than connected, including grabbed, is sorted as not
                    // connected; entries whose attributes cannot be read are skipped.
                    if (state.equals("connected"))
                        connected.add(result);
                    else
                        noConnected.add(result);
                }
                catch(NamingException ne)
                {
                }
            }
            break;
        }
        catch(java.util.ConcurrentModificationException cme)
        {
            try
            {
                connected.clear();
                noConnected.clear();
                if(count>0)
                {
                    Thread.sleep(200);
                }
            }
            catch(InterruptedException ie)
            {
            }
        }
        return userCtx;
    }


    private void grabGlobalWebtopSession(DirContext userCtx, 
            SearchResult webtopSessionToGrab)
    {
        try
        {
        	// grab the webtop session by resetting the session state attribute value.
        	Attributes atts = new BasicAttributes("scottawebtopstate","grabbed");
        	// Setting the state to grabbed is how another server's Web-Top is told to give up;
        	// failures are ignored.
        	userCtx.modifyAttributes(webtopSessionToGrab.getName() + "/", DirContext.REPLACE_ATTRIBUTE, atts);
        }
        catch(NamingException ne)
        {
        }
    }    

    private void terminateGlobalWebtopSession(DirContext userCtx, SearchResult webtopSessionToGrab)
    {
        try
        {
            userCtx.unbind(webtopSessionToGrab.getName() + "/");
        }
        catch(NamingException ne)
        {
        }
    }    

    
    private boolean enforceOurDominance(DirContext viewsDirCtx, String sessionId, String peerDNSName, boolean[] webtopConnected)
    {
    	boolean result =false;
        ArrayList connectedSessions = new ArrayList();
        ArrayList noConnectedSessions = new ArrayList();

        try
        {
            findGlobalWebtopSessions(viewsDirCtx,connectedSessions,noConnectedSessions);
        }
        catch(NamingException ne)
        {
            // Swallow this.
            // We won't try to enforce our dominance if the search fails.
            return true;
        }

        makeOneWebtopSessionDominant(viewsDirCtx,connectedSessions,noConnectedSessions);
        
        if ((webtopConnected != null) && (webtopConnected.length >0))
        {
            // Reports whether any not-connected sessions were found; makeOneWebtopSessionDominant
            // has just moved grabbed sessions into that list, so they count too.
            webtopConnected[0] = (noConnectedSessions.size()>0);
        }

        // True only when exactly one connected session remains and it has this session ID and peer
        // DNS name, compared without case.
        result = justOurWebtopConnected(sessionId, peerDNSName, connectedSessions);

        return result;
    }

    /**
     * There should only be one connected Web-Top session for a particular user.
     * This method picks the Web-Top that should be dominant: the one with the
     * latest login time, or for equal times the lowest peer DNS name.
     * The others are grabbed, and all not connected sessions are then unbound.
     * @param connected
     * @param noConnected
     */
    private void makeOneWebtopSessionDominant(DirContext userCtx, ArrayList connected, ArrayList noConnected) 
    {
        // With fewer than two connected sessions nothing is grabbed or unbound, including existing
        // not-connected sessions.
        if(connected==null || connected.size()<2)
            return;

        Iterator webtopsIterator = connected.iterator();
        SearchResult candidate = (SearchResult)webtopsIterator.next();
        long candidateTime=0;
        candidateTime = SessionObject.timeAsLong(getAttribute(
            candidate.getAttributes(),"scottasessionlogintime"));

        while(webtopsIterator.hasNext())
        {
            SearchResult nextWebtop = (SearchResult)webtopsIterator.next();
            long currentTime = SessionObject.timeAsLong(getAttribute(
                nextWebtop.getAttributes(),"scottasessionlogintime")); 


            // The latest login time wins; on equal times a non-null peer name beats null, then the
            // lower name in compareTo order wins.
            if(currentTime>candidateTime)
            {
                candidate = nextWebtop;
                candidateTime = currentTime;
            }
            /* Disambiguate webtops started at the same moment. */
            else if(currentTime==candidateTime)
            {
                
                String currentPeer = getAttribute(
                        nextWebtop.getAttributes(),"scottasessionpeerdnsname");                
                
                String candidatePeer = getAttribute(
                        candidate.getAttributes(),"scottasessionpeerdnsname");
                
                if(candidatePeer==null)
                {
                    if(currentPeer!=null)
                    {
                        candidate = nextWebtop;
                        candidateTime = currentTime;
                    }
                }
                else if(currentPeer!=null && 
                        currentPeer.compareTo(candidatePeer)<0)
                {
                    candidate = nextWebtop;
                    candidateTime = currentTime;
                }
            }
        }

        // There are Web-Top sessions that must terminate - we do this
        // by first grabbing them then unbinding them.
        
        for (Iterator iter = connected.iterator(); iter.hasNext();) {
            SearchResult webtopToQuash = (SearchResult) iter.next();
            
            if(webtopToQuash.equals(candidate))
                continue;
            
            // The losing sessions are first marked grabbed and then unbound with the not-connected
            // sessions below.
            grabGlobalWebtopSession(userCtx, webtopToQuash);
            
            noConnected.add(webtopToQuash);
        }
        
        connected.clear();
        connected.add(candidate);
        
        for (Iterator iter = noConnected.iterator(); iter.hasNext();) 
        {
            SearchResult noConnectedWebtop = (SearchResult) iter.next();
        	terminateGlobalWebtopSession(userCtx, noConnectedWebtop);
        }
    }

    private void removeSessionData(String sessionId, WebtopSessionObject session)
    {
		try 
		{
            ISOAPMasterConnectionInfo info= SOAPMasterConnectionInfo.getInstance();
			// Each view's auth agent is logged out; the SOAP mappings are removed only when a SOAP
			// master connection exists.
			Collection views = session.getGlobalSessionObject().getViewList().values();
		
			for (Iterator iter = views.iterator(); iter.hasNext();) {
				ClientSessionObject field = (ClientSessionObject) iter.next();
				
				IAuthAgent authAgent = field.getAuthAgent();
				if (authAgent != null)
                {
                    authAgent.logout();
                }
				
				if (info != null)
				{
					WebservicesInfo.removeServerOutpostMapping (field.getClientConnection().getConnectionCookie());
					info.removeSessionEntry(sessionId);
				}

			}
		}
		catch (Exception e)
		{
			CSHLogPolicy.POLICY.sessionGrabRemoveDataFailed (sessionId, e);
		}

    }
    
    private boolean justOurWebtopConnected(String sessionId, String peerDNSName, ArrayList connected)
    {
        try
        {
        	boolean matched = false;
        	
            if (connected.size() == 1)
            {
                Attributes atts = ((SearchResult)connected.get(0)).getAttributes();
                if (atts.get("scottasessionid").get().equals(sessionId) &&
                		((String)atts.get("scottasessionpeerdnsname").get()).equalsIgnoreCase(peerDNSName)
                	)
                {
                	matched = true;
                }
            }

            return matched;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * List the local Web-Top sessions for a user.
     */
    Enumeration listLocalWebtopSessions (final String user)
    {
        return new SessionEnumeration ()
        {
            public Enumeration listSessions()
            {
                return WebtopSessionModel.this.listSessions ();
            }

            public boolean filter (SessionObject obj)
            {
                return ( (obj instanceof WebtopSessionObject) &&
                         (obj.getLorranixUser().equalsIgnoreCase (user) )
                       );
            }
        };
    }
    //---------------------------- END: internal-external methods used
    //---------------------------- by the module

    /**
     * Inner class used to listen for directory changes to the view that this
     * server is running on.
     */
    class WebtopViewsListener implements NamespaceChangeListener, ObjectChangeListener
    {
        /**
         * This method adds a listener to the TFN root of this server's
         * views. 
         * @see com.jalnotor.tta.server.sessions.IWebtopSessionModel#webtopListen()
         * @throws NamingException Any naming problems.
         */
    	public void listen () throws NamingException
    	{
    		try
            {
        	    IServerPolicy ourPolicy = ServerPolicy.getServerPolicy();
        	    DirContext viewsCtx = (DirContext)getCachedInitialTFNContext(ourPolicy).lookup
                                          (ourPolicy.getTFNGlobalServiceRoot("views"));
    	        SearchControls controls = 
                        new SearchControls(2,0,0,null,true,true);
        	    EventDirContext eSourceCtx = (EventDirContext)viewsCtx;
                eSourceCtx.addNamingListener ("", "(objectclass=scottawebtopsession)", null, 
                    controls, this);
            }
    		catch (ConfigException e)
    		{
    			NamingException nex = new ConfigurationException ();
    			nex.setRootCause(e);
    			throw nex;
    		}
    	}


        /* Event methods */


        public void namingExceptionThrown(NamingExceptionEvent evt) 
        {
        	// Called when the listener is disconnected.
        	// Resume the listen if possible.
            try
            {
                // Registers again after a disconnection; if that fails, no further events arrive.
                listen();
            }
            catch(NamingException ne)
            {
            }
        }
        public void objectChanged(NamingEvent arg0) 
        {
            // Changed and added bindings are handled alike; a removal uses the old binding because
            // the new one is absent.
            handleAddRemove(arg0.getNewBinding(),null);
        }
        public void objectAdded(NamingEvent arg0) 
        {
            handleAddRemove(arg0.getNewBinding(),null);
        }
        public void objectRemoved(NamingEvent arg0) 
        {
            handleAddRemove(arg0.getOldBinding(),null);
        }
        public void objectRenamed(NamingEvent arg0) { }

        // Other methods
        private void handleAddRemove(Binding binding,IServerPolicy ourPolicy)
        {        	
            SearchResult result = (SearchResult)binding;
            Attributes attributes = result.getAttributes();
            String remotePeerName = getAttribute(attributes, "scottasessionpeerdnsname");
            /* Ensure this event has come from a remote server. */
            if(remotePeerName==null || 
                remotePeerName.equalsIgnoreCase(ServerPolicy.getServerPolicy().getPeerDNSName()))
            {
                return;
            }
            
            String state = getAttribute(attributes, "scottawebtopstate");
            if(state==null || !state.equals("connected"))
            {
                return;
            }
            
            /* 
             * ensure there is at least one local Webtop for this user that has completed
             * launching. If not, no grabbing necessary since no Webtop present. 
             */
           
            String user = getAttribute(attributes, "scottasessionowner");
            // Dominance is enforced only when this user has a local Web-Top in the connected
            // state.
            boolean allowGrabbing = false;
            Enumeration localWebtops = listLocalWebtopSessions(user);
            while(localWebtops.hasMoreElements())
            {
                if(((WebtopSessionObject)localWebtops.nextElement()).
                    getWebtopState().equals("connected"))
                {
                    allowGrabbing = true;
                    break;
                }
            }
            
            if(allowGrabbing)
            {
                String sessionId = getAttribute(attributes, "scottasessionid");
                try
                {
                    DirContext viewsDirCtx = 
                        getUserViewsRoot(user,ourPolicy);
                    enforceOurDominance(viewsDirCtx, sessionId, remotePeerName, null);                
                }
                catch(NamingException ne)
                {
                }
            }
        }
    }

    public void addClientIdSession (
        String clientId, String webservicesClientId, String sessionId)
    {
        // Client IDs are recorded only for sessions already in the session table.
        if (webtopSessionTable.get (sessionId) == null)
            return;    //the session is not valid or not been added to the webtopSessionTable.
        
        if (clientId != null)
        	addClientId (clientId, sessionId);

        if (webservicesClientId != null)
        	addClientId (webservicesClientId, sessionId);
    }
    protected void addClientId (String clientId, String sessionId)
    {
    	ArrayList sessionList = clientIdSessionTable.get (clientId);    		
    	if (sessionList == null)
    	{
    		sessionList = new ArrayList(1);
    		clientIdSessionTable.put (clientId, sessionList);
    	}
    	// Adding the same session twice for a client ID keeps both entries; removeClientIdSession
    	// removes one per call.
    	sessionList.add(sessionId);    	    	
    }    

    public List<String> getClientIdSession (String clientId, String webservicesClientId)
    {
    	ArrayList sessionList = null;
    	ArrayList webservicesSessionList = null;

    	if (clientId != null)
    		sessionList = clientIdSessionTable.get (clientId);
    	if (webservicesClientId != null)
	    	webservicesSessionList = clientIdSessionTable.get (webservicesClientId);
    	    	
    	// When clientId has no list, the web services list is returned as it is, which may be
    	// null.
    	if (sessionList == null)
    		return (webservicesSessionList);    		
    	
    	if (webservicesSessionList != null)
    	{
	    	for (int i=0; i<webservicesSessionList.size(); ++i)
	    	{
	    		String id = (String)webservicesSessionList.get(i);
	    		// Missing web services session IDs are added to the stored list itself, so the
	    		// table entry for clientId grows.
	    		if (!sessionList.contains(id))
	    			sessionList.add(id);
	    	}
    	}
    	return sessionList;
    }
    public void removeClientIdSession (String sessionId, String clientId)
    {
    	List sessionList =  clientIdSessionTable.get (clientId);
    	if (sessionList == null)
    		return;

    	if (sessionList.contains(sessionId))
    		sessionList.remove(sessionId);
    	
    	// An emptied list is dropped so the table holds no empty entries.
    	if (sessionList.size() ==0)
    		clientIdSessionTable.remove(clientId);
    }

    private String getClientId (WebtopSessionObject wso, boolean withUserName)
    {
    	return (getClientId (wso, withUserName, false));
    }
    
    private String getWebserviceClientId (WebtopSessionObject wso, boolean withUserName)
    {
    	return (getClientId (wso, withUserName, true));
    }

    /**
     * The login context is preferred; the client session attributes are used only when it gives no
     * ID. The user name is appended only for IDs taken from the login context.
     */
    private String getClientId (WebtopSessionObject wso, boolean withUserName, boolean webserviceClientOnly)
    {
    	String cid = null;
    	if (wso != null)
    	{
    		GlobalSessionObject gso = wso.getGlobalSessionObject();
    		if (gso != null)
    		{
    			LoginCtx ctx = gso.getLoginCtx();    			
    			if (ctx != null)
    			{
    				if (!webserviceClientOnly)
    					cid = ctx.getTccClientId();
    				if (cid == null)
    					cid = ctx.getWebservicesClientId();
    				
    				if (cid != null)
    				{
    					if (withUserName)
    						cid += ctx.getFQName();
    					return cid;
    				}
				}

    			ClientSessionObject cso = gso.getClientSessionObject();
    			if (cso != null)
    			{
    				if (!webserviceClientOnly)
    					cid = cso.getClientAttribute("tccclientid");
    				if (cid == null)
    					cid = cso.getConnectionAttribute("webservicesclientid");
    			}
    		}    		
    	}    	
    	return cid;    	
    }

    public synchronized void setSOAPSession()
    {
	    	IServerPolicy policy = ServerPolicy.getServerPolicy();
			RandomAccessFile sessionFile = null;
    		String fileName = policy.getPidDirLocation() +
			"soapsession.sid";
    		
    		File f = new File(fileName);
			// Any old file is deleted first, so the file holds only the newest ID or is missing
			// when writing fails.
			if (f.exists())
				f.delete();

			SessionId sessionIdObj = 
				new SessionId(SessionModel.getInstance().getUniqueTimeStamp(), policy.getPeerDNSName() );
		
			StringBuilder builder = new StringBuilder(sessionIdObj.toString());
			SecureRandom rand = new SecureRandom();
			
			builder.append(":");
			// A random long is appended, giving a value like <sessionId>:<random>, so the ID
			// cannot be predicted from the timestamp and peer name alone.
			builder.append(Long.toString(rand.nextLong()));		
			
			soapSessionId = builder.toString();
			
			try
			{
		    	sessionFile = new RandomAccessFile(fileName,"rw");
		    	sessionFile.writeBytes(soapSessionId);    	
			}
			catch (Exception e)
			{				
			}
			finally
			{
				if (sessionFile != null)
				{
					try
					{
						sessionFile.close();
					}
					catch (Exception e)
					{
					}
				}
			}
    }

    public boolean checkSOAPSessionId(String id)
    {
    	// Throws NullPointerException for a null id; it is false until setSOAPSession has run.
    	return id.equals(soapSessionId);
    }
    protected void initialiseDefaultPrinterInfo () {
    	m_defaultPrinterInfo = null;
    	
    	String printerInfoFileName = BootstrapValues.instance().getInstallDir()
        	+ "/var/info/default.printerinfo";
    	
    	UserFeaturesLoginHandler ufLogin = new UserFeaturesLoginHandler();
    	if(ufLogin != null)
    		m_defaultPrinterInfo = ufLogin.getExtPrinterInfo();
    	
    	// Write the default printerinfo to file if there is any,
    	// otherwise delete the file with the default printerinfo.
    	if((m_defaultPrinterInfo == null) || (m_defaultPrinterInfo.equals("")))
    	{
    		// no default printerinfo to keep in a file
    		File f = new File(printerInfoFileName);
			if (f.exists())
				f.delete();
    	}
    	else
    	{
			try {
				// write the external printerinfo to default.printerinfo in var/info
		    	PrintWriter filewriter = new PrintWriter(new BufferedWriter(new FileWriter(printerInfoFileName)));
		    	filewriter.write(m_defaultPrinterInfo);
		    	filewriter.close();
			} 
			catch (Exception e) {
			}    		
    	}		
    }
    
	public String getDefaultPrinterInfo() {
		return m_defaultPrinterInfo;
	}
	public int getNumberOfSessions()
	{
		return webtopConnectionTable.size();
	}
	
	private void deleteWebtopConnectionTableEntry(WebtopSessionObject wso, String sessionId)
	{
		boolean found = false;
		try
		{
			// The fast path removes by the login context's connection key; if it throws, the table
			// is scanned for the session ID instead.
			GlobalSessionObject gso = wso.getGlobalSessionObject();
			if(gso != null) 
			{
				IConnectionInformation connInfo = gso.getLoginCtx().getConnectionInformation();
				webtopConnectionTable.remove(connInfo);
				found =true;
			}
		}
		catch(Exception e)
		{
			// If the connection information cannot be found, the entry is
			// removed by iterating through the table instead.
		}
		if(!found){
			//check if isKey to avoid the iterating loop when possible
			if(webtopConnectionTable.containsValue(sessionId)){
				// Only the first entry that maps to this session ID is removed.
				for (Map.Entry<IConnectionInformation, String> entry: webtopConnectionTable.entrySet()) {
					if(entry.getValue().equals(sessionId)){
						webtopConnectionTable.remove(entry.getKey());
						break;
					}
				}
			}
		}
	}
}

package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.common.Alarm;
import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.client.common.StringUtils;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.jndi.util.ENSAttributeAggregation;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.glue.LoginCtx;
import com.jalnotor.tta.server.glue.LogoutCtx;
import com.jalnotor.tta.server.launch.LaunchManager;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;
import com.jalnotor.tta.server.server.JServer;
import com.jalnotor.tta.server.server.soap.ISOAPMasterConnectionInfo;
import com.jalnotor.tta.server.server.soap.SOAPMasterConnectionInfo;
import com.jalnotor.tta.server.server.webservices.WebservicesInfo;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;
import com.jalnotor.tta.server.soapcommands.SOAPCommandsLogPolicy;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 *  This class manages all of the maps of ClientSessionObjects.
 */
public class GlobalSessionObject
{
  // Maps ids to client ids.
  private static Map<String, String> g_idClientIdMappings = Collections.synchronizedMap(new HashMap<String, String>());

  /** the user profile store **/
  protected ProfileStore m_profileStore;
  
  /** monitor guarding the view and transaction counters **/
  private final Object m_CounterMonitor = new Object();
  
  /** the initial size of the view list **/
  private static final int INITIAL_VIEW_SIZE = 3;

  /**
   * Class defining the master list of all client session objects.
   * key == viewId
   * value == the view instance data
   **/
  protected Map<String, ClientSessionObject> m_viewList;

  /**
   * The emulator session ids known to this GlobalSessionObject.
   *   key == emulator session id
   *   value == viewId of the owner
   */
  private Map<String, String> m_emSessions;
  
  /**
   * Mappings from ids to the emulator session id.
   *   key == id
   *   value == emulator session id
   **/
  private Map<String, String> m_idEmSessionMappings;

  /** 
   *  Mappings from emulator session id to view (ClientSessionObject).
   *  key == emulator session id
   */
  private Map<String, ClientSessionObject> m_emSessionViewMappings;
  
  /** view counter**/
  private int m_viewNumber;

  /** the login context **/
  private LoginCtx m_loginCtx;
  
  /** whether or not login has been completed **/
  private boolean m_loginCompleted;

  private boolean m_implicitLogout;
  
  /** transaction counter**/
  private int m_transactionId;
  
  /** true iff this is a joined session **/
  private boolean m_joinSession;


  /** monitor guarding m_webtopSessionDied **/
  private final Object m_webtopSessionDiedMon;
  
  /** true once the death of the webtop session has been processed
   **/
  private boolean m_webtopSessionDied;
  
  /** the webtop context, looked up on first use **/
  protected DirContext m_webtopContext;
  
  /** b64 username **/
  private String m_base64Username;
  
  /** session information **/
  private String m_webtopSessionFeature;
  
  public String getWebtopSessionFeature()
  {
    // An empty string records "no such feature", so the feature list is scanned only once per
    // object.
    if (m_webtopSessionFeature == null)
    {
      String webtopSessionFeature = getLoginFeature("webtop session", m_loginCtx);
      if (webtopSessionFeature == null)
        m_webtopSessionFeature = "";
      else
        m_webtopSessionFeature = webtopSessionFeature;
    }
    
    return m_webtopSessionFeature;
  } 
  
  /** user display name**/
  private String m_displayNameFeature;
  
  public String getDisplayNameFeature()
  {
    if (m_displayNameFeature == null)
    {
      String displayNameFeature = getLoginFeature("display name", m_loginCtx);
      if (displayNameFeature == null)
        m_displayNameFeature = "";
      else
        m_displayNameFeature = displayNameFeature;
    }
    
    return m_displayNameFeature;
  }
  
  /**
   * This returns the first feature whose name matches exactly, or null when none does.
   */
  public String getLoginFeature(String sFeature, LoginCtx loginCtx)
  {
    Enumeration items = loginCtx.getLoginRespFeatureList().items().enumerator();
    while (items.hasMoreElements())
    {
      AsadFeature feat = (AsadFeature)items.nextElement();
      if (feat.name().toString().equals(sFeature))
        return feat.data().toUTF8String();     
    }
    
    return null;
  }
  
  /** 
   * Parses the attribute/value pairs of the requested secondary features.
   **/
  protected static void encodeSecondarySpecs(String[] secondarySpecs, AsadFeatureList loginRespFeatures)
  {
    Enumeration items;
    
    // Entries are read in pairs, so only the even indexes are used as feature names.
    for (int i=0; i<secondarySpecs.length; i+=2)
    {
      // assume is in the form of attribute/value pair
      items = loginRespFeatures.items().enumerator();
      while (items.hasMoreElements())
      {
        AsadFeature feat = (AsadFeature)items.nextElement();
        if (feat.name().toString().equals(secondarySpecs[i]))
        {
          String featVal = feat.data().toUTF8String();
          StringTokenizer tokenizer = new StringTokenizer(featVal, ";");
          while (tokenizer.hasMoreTokens())
          {
            // Each ';'-separated token is expected in the form name=value.
            String attVal = tokenizer.nextToken();
            int offset = attVal.indexOf("=");
            String attName = attVal.substring(0, offset);
            String value = attVal.substring(offset+1);
          }
        }
      }
    }
  }
  
  /**
   *  Constructor
   **/
  public GlobalSessionObject()
  {
    m_profileStore = new ProfileStore();
    
    m_viewList = new HashMap<String, ClientSessionObject>(INITIAL_VIEW_SIZE);
    m_emSessions = new HashMap<String, String>(10);
    m_idEmSessionMappings = new HashMap<String, String>(INITIAL_VIEW_SIZE);
    m_emSessionViewMappings = new HashMap<String, ClientSessionObject>(INITIAL_VIEW_SIZE);
    m_webtopSessionDiedMon = new Object();
    m_searchingForApplicationsMon = new Object();
    this.m_querystringCache = new HashMap<String, Boolean>(4);
  }
  
  public static void addIdClientIdMapping(String idKey, String aClientId)
  {
    // Null keys or client ids are never stored in the static map shared by all instances.
    if ((idKey != null) && (aClientId != null))
      g_idClientIdMappings.put(idKey, aClientId);
  }
  
  public static String getIdClientIdMapping(String idKey)
  {
    return g_idClientIdMappings.get(idKey);
  }
  
  public static void removeIdClientIdMapping(String idKey)
  {
    g_idClientIdMappings.remove(idKey);
  }
  
  public void addIdEmulatorSessionMapping(String id, String emSessionId)
  {
    m_idEmSessionMappings.put(id, emSessionId);
  }
  
  public void removeIdEmulatorSessionMapping(String id)
  {
    m_idEmSessionMappings.remove(id);
  }
  
  
  public String getIdEmulatorSessionMapping(String id)
  {
    return m_idEmSessionMappings.get(id);
  }  
  
  public void addEmulatorSessionViewMapping(String emulatorSessionId, ClientSessionObject correspondingView)
  {
    m_emSessionViewMappings.put(emulatorSessionId, correspondingView);
  }
  
  public ClientSessionObject getEmulatorSessionViewMapping(String emulatorSessionId)
  {
    return m_emSessionViewMappings.get(emulatorSessionId);
  }    
  
  /**
   *  Returns the ClientSessionObject associated with the specified
   *  viewId.
   **/
  public ClientSessionObject getClientSessionObject(String view)
                                   throws SOAPCallException
  {
    // strip off all of the outposts and just take the view
    int index = view.lastIndexOf(":");
    // Only the part after the last ':' is used, so "a:b:7" looks up "7". A ':' at index 0 is not
    // stripped.
    if (index > 0)
      view = view.substring(index + 1, view.length());
    
    ClientSessionObject cso = m_viewList.get(view);
    if (cso == null)
    {
      throw new SOAPCallException("Client.NoClientSessionObject");
    }

    return cso;
  }
  
  /**
   *  Returns a default view, when one is not explicitly
   *  specified.
   **/
  public ClientSessionObject getClientSessionObject()
  {
    // This returns the first value in HashMap iteration order, which is not defined. Any view may
    // be returned when there are several.
    for (ClientSessionObject cso : m_viewList.values())
      return cso;

    return null;    // the list is probably empty
  }

  /**
   *  Creates a new view and adds it to the view list.
   **/
  public ClientSessionObject createView(String displayDeviceName)
  {
    ClientSessionObject cso = new ClientSessionObject(this, getViewNumber());
    m_viewList.put(cso.getViewId(), cso);
    return cso;
  }

  /**
   * Removes the designated view
   **/
  public void deleteView(String viewId)
  {
    m_viewList.remove(viewId);
  }

  /**
   * Adds the specified emulator session id to the global list, 
   * and also associates it with the cso that created it.
   **/
  public void addEmulatorSession(String owningView, String emSessionId)
  {
    // Each emulator session maps to one owning view. Adding the same id again replaces its owner.
    m_emSessions.put(emSessionId, owningView);
  }
  
  public void removeEmulatorSession(String emSessionId)
  {
    m_emSessions.remove(emSessionId);
  }
  
  /**
   * Returns all of the emulator sessions owned by the
   * specified cso.
   **/
  public ArrayList<String> getEmulatorSessions(String owningView)
  {
    ArrayList<String> results = new ArrayList<String>();
    try
    {
      // A concurrent change stops the scan, and the partial list gathered so far is returned.
      for (Map.Entry<String, String> entry : m_emSessions.entrySet())
      {
        if (entry.getValue().equals(owningView))
          results.add(entry.getKey());
      }
    }
    catch (java.util.ConcurrentModificationException cme)
    {
      // ignore
    }
    
    return results;
  }
  
  /**
   * Returns the cso associated with emSessionId, or null if
   * no association was found.
   **/
  public ClientSessionObject getOwner(String emSessionId)
  {
   String owningView = m_emSessions.get(emSessionId);
   if (owningView == null)
     return null;

   try 
   { 
      return getClientSessionObject(owningView);
   }
   catch (SOAPCallException sce)
   {
     // not found
     return null;
   }
  }
  
  /**
   * Increases and returns the view counter
   **/
  protected final int getViewNumber()
  {
    synchronized(m_CounterMonitor)
    {
      // Pre-increment makes the first view number 1. The shared monitor keeps the numbers distinct
      // across threads.
      return ++m_viewNumber;
    }
  }
  
  /**
   *  Returns the map of view ids to client session objects.
   **/
  public Map<String, ClientSessionObject> getViewList() { return m_viewList; }
  
  /**
   *  Utility function to auto-create, populate and return
   *  a LoginCtx structure in a clean, centralized manner.
   **/
  
  public static LoginCtx createLoginCtx(DirContext ctx, String username, String password, String webservicesClientId,
      IConnectionInformation connInfo, String[] secondarySpecs, AsadFeatureList featureList, 
      IEnvelopeConnectOwner envelopeOwner, IServerPolicy serverPolicy)
          throws UnsupportedEncodingException
  {
      //
      // first encode the secondary feature requests
      //
      encodeSecondarySpecs(secondarySpecs, featureList);

      
      //
      // now create the loginCtx and return it.
      //
      AsadBinary secret = new AsadBinary(StringUtils.Penc(password.getBytes("UTF-8")));

      SgdWebtopSessionDeathListener sessionObserver = new SgdWebtopSessionDeathListener();

      AsadFeatureList respList = new AsadFeatureList();
      // A null client id means this is not a joined session. It is passed on as "" so the login
      // context never gets null.
      boolean isJoinedSession = true;
      if (webservicesClientId == null)
      {
          webservicesClientId = "";
          isJoinedSession = false;
      }

      LoginCtx loginCtx = 
              new LoginCtx(ctx, false, username, 1,
                           secret, connInfo, featureList, respList, secondarySpecs, 
                           sessionObserver, envelopeOwner);

      loginCtx.setWebservicesClientId(webservicesClientId);
      
      // only join when the server policy allows session joining
      loginCtx.setJoin(isJoinedSession & serverPolicy.allowSessionJoining());
      
      return loginCtx;
  }

  /**
   * Throws a SOAPCallException if m_loginCtx is not filled in.
   **/
  private void checkLoginCtx(String fcinstance) throws SOAPCallException
  {
    
    if (getLoginCtx() == null)
    {
      // Log the failure.
      LogEvent alert = SOAPCommandsLogPolicy.POLICY.noUserAuthEvent();
      if (alert.test())
      {
        alert.log(SOAPCommandsLogPolicy.POLICY.noUserAuthMessage(fcinstance));
      }
      
      // Throw exception replete with error text.
      throw new SOAPCallException("Client.NoAuthentication");
    }
  }

  /**
   * Returns the user context of the login context.
   * @throws SOAPCallException if there is no login context or user context.
   **/
  public DirContext getValidUserContext(String sAsyncOpHeader)
  throws SOAPCallException
  {
    checkLoginCtx(sAsyncOpHeader);
    
    DirContext userContext = getLoginCtx().getUserContext();
    if (userContext == null)
    {
      // Log the failure.
      LogEvent alert = SOAPCommandsLogPolicy.POLICY.noUserContextEvent();
      if (alert.test())
      {
        alert.log(SOAPCommandsLogPolicy.POLICY.noUserContextMessage(sAsyncOpHeader));
      }
      
      // Throw exception replete with error text.
      throw new SOAPCallException("Client.NoUserContext");
    }

    return userContext;
  }

  /**
   * Returns the full username from the LoginCtx if available.
   * @throws SOAPCallException if there is no such user name.
   **/
  public String getValidUsername(String sAsyncOpHeader) throws SOAPCallException
  {
    
    checkLoginCtx(sAsyncOpHeader);
    String fqName = getLoginCtx().getFQName();
    if (fqName == null)
    {
      // Log the failure.
      LogEvent alert = SOAPCommandsLogPolicy.POLICY.noUserEvent();
      if (alert.test())
      {
        alert.log(SOAPCommandsLogPolicy.POLICY.noUserMessage(sAsyncOpHeader));
      }
      
      // Throw exception replete with error text.
      throw new SOAPCallException("Client.NoFullyQualifedName");
    }
    
    return fqName;
  }

  /**
   * Returns the b64'd version of the full userid, suitable for
   * canonicalization.
   **/
  public String getValidBase64Username(String sAsyncOpHeader) throws SOAPCallException
  {
    // The encoded name is cached after the first successful lookup. A failing lookup throws before
    // anything is cached.
    if (m_base64Username == null)
    {
      String username = getValidUsername(sAsyncOpHeader);
      try
      {
        m_base64Username = Base64.encode(username.getBytes("UTF-8"));
      }
      catch (UnsupportedEncodingException uce)
      {
        // Should never happen!
        m_base64Username = Base64.encode(username.getBytes());
      }
    }
    
    return m_base64Username;
  }

  /**
   * Returns the webtop context DirContext associated with the user
   * and with viewId.
   **/
  public DirContext getWebtopContext(String fcinstance, String viewId)
  	throws NamingException, SOAPCallException
  {
    // The lookup and environment setup run under this object's lock, so only one context is built.
    // The attributes of the view passed on the first call are the ones applied.
    synchronized (this)
    {
      if (m_webtopContext != null)
        return m_webtopContext;
  
      DirContext userCtx = getValidUserContext(fcinstance);
    
      String fqName = getValidUsername(fcinstance);
      StringBuilder sbTFNName = new StringBuilder(fqName);
      sbTFNName.append("/");
      sbTFNName.append("_service/sco/tta/webtop");
    
      String tfnName = sbTFNName.toString();
      ClientSessionObject clientSessionObj = getClientSessionObject(viewId);
      Object obj = userCtx.lookup(tfnName);
      m_webtopContext = (DirContext)obj;
      
      String clientAttribute = clientSessionObj.getClientAttribute("tccseamlesscapable");
      // These environment entries are added only when the view defines the attribute. The webtop
      // context is not cached if getClientSessionObject throws.
      if (clientAttribute != null)
        m_webtopContext.addToEnvironment("java.naming.provider.webtop.seamless", clientAttribute);
      // Back-end applications may need the SSO data for authentication.
      String ssoData = clientSessionObj.getApplicationAttribute("sso_data");
      if (ssoData != null)
      	m_webtopContext.addToEnvironment("java.naming.provider.webtop.ssodata", ssoData);
    }
    
    return m_webtopContext;
  }
  
  /** whether a search for applications is in progress **/
  protected boolean m_searchingForApplications;
  
  /** obj to get lock to switch the m_searchingForApplications boolean**/
  protected final Object m_searchingForApplicationsMon;
  
  /**
   * Checks whether the user still has application sessions and, according
   * to the automatic logout setting, logs the user out if none remain.
   **/
  public void handleApplicationClosure(String sAsyncOpHeader, IServerPolicy serverPolicy)
  {
    // If the user has already been logged out, there is nothing to do.
    if (implicitLogout())
      return;
    
    // Fall back to the default server policy.
    if (serverPolicy == null)
    {
      serverPolicy = ServerPolicy.getServerPolicy();
    }

    String automaticLogout = null;

    // Get the clientSessionObject instance, if possible, 
    // and use as a repository of application-wide attributes.
    ClientSessionObject clientSessionObject = getClientSessionObject();
    if (clientSessionObject != null)
      automaticLogout = clientSessionObject.getApplicationAttribute("automaticlogout");
    
    if (automaticLogout == null)
      // nothing defined, so always return:
      return;

    // Only one application search runs at a time. A caller arriving while the flag is set returns
    // without checking anything.
    synchronized(m_searchingForApplicationsMon)
    {
      if (m_searchingForApplications)
        return;
      
      m_searchingForApplications = true;
    }
    
    try
    {
      String sSessionOwner = getValidUsername(sAsyncOpHeader);
      automaticLogout = automaticLogout.toLowerCase();
      // Substring tests let one setting enable both modes. For example, "Closed,Suspended"
      // lowercases to a value containing both words.
      boolean logoutWhenNoSuspendedSessions = automaticLogout.indexOf("suspended") != -1;
      boolean logoutWhenAllSessionsClosed =  automaticLogout.indexOf("closed") != -1;
  
      // Compose the LDAP name to the session profile information for this user.
      Name tfnName = serverPolicy.getTFNGlobalServiceRoot("views");
      tfnName.add("_user");
      tfnName.add(sSessionOwner);
  
      boolean retry = true;
      final int maxRetries = 3;
      int numRetries = maxRetries;
      String sessionState;
  
      DirContext applicationSessionService = (DirContext)
                                        getValidUserContext(sAsyncOpHeader).lookup(tfnName);
      SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE, 0,0,
                                               new String[]{"scottasessionstate"},
                                               false /* no return obj*/, true /*dereference links*/);
  
      int totalSessionCount = 0, numberOfSuspendedSessions = 0;
      boolean existsRunningSession = false;
      while(retry)
      {
        totalSessionCount = 0;
        numberOfSuspendedSessions = 0;
        existsRunningSession = false;
	
        try
        {
          Enumeration en = applicationSessionService.search("",
               "(objectclass=scottaapplicationsession)", cons);
  
          // Walk through the list of active sessions and count the number of
          // sessions - needed when determining if any applications are still
          // running.
          while (en.hasMoreElements())
          {
            SearchResult searchResult = (SearchResult)en.nextElement();
            ++totalSessionCount;
  
            Attribute attribute = searchResult.getAttributes().get("scottasessionstate");
            if (attribute == null)
              continue;
  
            sessionState = attribute.get().toString().toLowerCase();
            // Sessions without a state attribute still count toward totalSessionCount but are
            // neither running nor suspended. This prevents the "all suspended" condition from
            // holding.
            if (sessionState.equals("running"))
              existsRunningSession = true;
            else if (sessionState.equals("suspended"))
                ++numberOfSuspendedSessions;
          }
          retry = false;
        }
        catch (ConcurrentModificationException cme)
        {
          // ignore and try again
        }
  
        if (retry)
        {
          try
          {
            Thread.sleep(200);
          }
          catch (InterruptedException ie)
          {
            // ignore
          }
          // There are at most 3 search attempts with a 200 ms pause after each failed one. After
          // the third failure the loop breaks with retry still true.
          if (--numRetries <= 0)
            break;
        }
      }
  
      // If we've failed 3 times, just treat this as an unexpected and
      // unfortunate occurence, not worthy of logging out.
      if (retry)
      {
        synchronized (m_searchingForApplicationsMon)
        {
          m_searchingForApplications = false;
        }
        return;
      }
      
      //
      // First, if we are in the midst of creating a new session,
      // go ahead and ignore this particular closure event.
      //
      if (LaunchManager.inProgressSessions(sSessionOwner))
      {
        // The flag is cleared here because this return skips the reset at the end of the method.
        synchronized (m_searchingForApplicationsMon)
        {
          m_searchingForApplications = false;
        }
        return;
        
      }
      // Now, handle the different logout scenarios.
      if (!existsRunningSession)
      {
        // Example: with no running sessions, 2 total and 2 suspended, a "suspended" setting logs
        // out. A "closed" setting logs out only when the total is 0.
        if ((logoutWhenAllSessionsClosed && totalSessionCount == 0) || 
            (logoutWhenNoSuspendedSessions && totalSessionCount==numberOfSuspendedSessions))
          disconnect(sAsyncOpHeader, serverPolicy);
      }
      else
      {
        // Alright, time to do a little extra work.
        querySessionStateFromPEs(applicationSessionService, sAsyncOpHeader,
                                 logoutWhenAllSessionsClosed, logoutWhenNoSuspendedSessions, 
                                 serverPolicy);
      }
    }
    catch (Exception e)
    {
      CSHLogPolicy.POLICY.emulatorSessionSearchFailed(sAsyncOpHeader, e);
    }
    synchronized (m_searchingForApplicationsMon)
    {
      m_searchingForApplications = false;
    }
  }

  protected void querySessionStateFromPEs(DirContext applicationSessionService, String sAsyncOpHeader,
                                          boolean logoutWhenAllSessionsClosed, 
                                          boolean logoutWhenNoSuspendedSessions, 
                                          IServerPolicy serverPolicy)
          throws SOAPCallException
  {
    try
    {
      // Get the session owner.
      String sessionOwner = getValidUsername(sAsyncOpHeader);
      DirContext initialContext = serverPolicy.getInitialTFNContext();
  
      // Prepare to query the applications state.
      ArrayList<String> vPeers = new ArrayList<String>();
  
      // Search the application sessions list.
      SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null,
                                               false /*no return obj*/, false /*no deref links*/);
      StringBuilder fltr = new StringBuilder("(");
      fltr.append("scottasessionowner");
      fltr.append("=");
      fltr.append(sessionOwner);
      fltr.append(")");
      
      Enumeration appSessionNames = applicationSessionService.search("", fltr.toString(), cons);
      while (appSessionNames.hasMoreElements())
      {
        SearchResult searchResult = (SearchResult)appSessionNames.nextElement();
        String peerName = searchResult.getAttributes().
            get("scottaauthoritativesource").get().toString();
        // Each peer is queried once, however many of the owner's sessions it holds.
        if (vPeers.contains(peerName) == false)
             vPeers.add(peerName);
      }
          
      int runningSessions = 0;
      int suspendedSessions = 0;
      
      // Query the PEs one by one, and find out if there are
      // still running or suspended sessions.
      Name tfnName;
      DirContext peSessionLauncherProxy;
      Attributes attrs;
      Iterator it = vPeers.iterator();
      while (it.hasNext())
      {
        String peServerName = it.next().toString();
        tfnName = serverPolicy.getTFNRemoteServiceRoot(peServerName, "pemanager");
        // The current time is appended so that each query creates a subcontext under a distinct
        // name.
        tfnName.add(Long.toString(System.currentTimeMillis()));
  
        attrs = new BasicAttributes();
        attrs.put(new BasicAttribute("scottasessionowner",sessionOwner));
        peSessionLauncherProxy = initialContext.createSubcontext(tfnName.toString(), attrs);
  
        attrs = peSessionLauncherProxy.getAttributes("");
        runningSessions += Integer.parseInt(attrs.get("sunsgdrunningsessions").get().toString());
        suspendedSessions += Integer.parseInt(attrs.get("sunsgdsuspendedsessions").get().toString());
      }
  
      // Example: 0 running and 3 suspended logs out under "suspended" but not under "closed",
      // which needs both sums to be 0.
      if ((logoutWhenAllSessionsClosed && (runningSessions+suspendedSessions==0)) || 
              (logoutWhenNoSuspendedSessions && (runningSessions==0)))
        disconnect(sAsyncOpHeader, serverPolicy);
    }
    catch (Exception e)
    {
      // Nothing to do - try again next time.
    }
  }
  
  /**
   * Logs the user out and disconnects the user's envelope(s).
   * @return the error code of the logout, or -1 if there is no login context
   **/
  public int disconnect(String sAsyncOpHeader, IServerPolicy serverPolicy)
  {
    LoginCtx loginCtx = getLoginCtx();
    // Without a login context nothing is logged out, and -1 is returned in place of a logout error
    // code.
    if (loginCtx == null)
    {
      // Log the failure.
      LogEvent alert = CSHLogPolicy.POLICY.disconnectFailedEvent();
      if (alert.test())
      {
        alert.log(CSHLogPolicy.POLICY.disconnectFailedMessage(sAsyncOpHeader));
      }
      
      return -1;
    }
        
      //
      // remove the envelopes, if any
      //
      String wscid = null;
      IAuthAgent authAgent;
      // The connection cookie of the first view visited is used to remove the outpost mapping.
      // Every view's auth agent is logged out.
      for (ClientSessionObject cso : getViewList().values())
      {
        if (wscid == null)
          wscid = cso.getClientConnection().getConnectionCookie();
        
        authAgent = cso.getAuthAgent();
        if (authAgent != null)
          authAgent.logout();
      }
      
      LogoutCtx logoutCtx = new LogoutCtx(loginCtx.getUserContext(), false, loginCtx.getFQName(),
              loginCtx.getConnectionInformation());
      
      // Send a disconnect request
      JServer.getAsadOpHandler().disconnect(logoutCtx, serverPolicy);
      
      // remove the aggregated session from the persistent cache
      ISOAPMasterConnectionInfo masterInfo = SOAPMasterConnectionInfo.getInstance();
      if (masterInfo != null)
      {
        masterInfo.removeSessionEntry(sAsyncOpHeader);
        if (wscid != null)
          WebservicesInfo.removeServerOutpostMapping(wscid);
      }
      
      // This is set only after a completed disconnect. handleApplicationClosure checks it first
      // and returns, so later closure events do nothing.
      m_implicitLogout = true;
      
      return logoutCtx.getErrorcode();
  }
  
  /** Returns true the first time the webtop session death is processed **/
  public boolean processWebtopSessionDeath()
  {
    // The flag is set only once, so exactly one caller gets true for a given session death.
    synchronized(m_webtopSessionDiedMon)
    {
      // already processed!
      if (m_webtopSessionDied)
        return false;
      
      m_webtopSessionDied = true;
    }
    
    return true;        // continue
  }
  
  public void setJoinSession(boolean joinSession)
  {
    m_joinSession = joinSession;
  }
  
  public boolean getJoinSession()
  {
    return m_joinSession;
  }
    
  public boolean getLoginCompleted()
  {
    return m_loginCompleted;
  }
  
  public void setLoginCompleted(boolean loginCompleted)
  {
    m_loginCompleted = loginCompleted;
  }
  
  public void setLoginCtx(LoginCtx loginCtx)
  {
    // The login context can be set only once. Later calls are ignored, and the profile store keeps
    // the first context.
    if (m_loginCtx != null)
      return;
    
    m_loginCtx = loginCtx;
    m_profileStore.setLoginCtx(m_loginCtx);
  }
  
  public LoginCtx getLoginCtx()
  {
    return m_loginCtx;
  }
  
  public int getTransactionId()
  {
    synchronized(m_CounterMonitor)
    {
      // Transaction ids start at 1 and share the monitor with the view counter.
      return ++m_transactionId;
    }
  }
  
  /** returns true once the user has been disconnected **/
  public boolean implicitLogout()
  {
    return m_implicitLogout;
  }
  
  protected ProfileStore getProfileStore()
  {
    return m_profileStore;
  }
  
  // Emulator Session Management functionality
  
  
  /**
   * Returns the amount of time in seconds since the last
   * keystroke was sent to the emulator session, or an
   * approximation of it as accurately as this is able.
   **/
  public int getLastEmulatorSessionActivity(WebtopSessionObject webtopSessionObj,
                                            String fqName, 
                                            IServerPolicy serverPolicy)
      throws NamingException, ConfigException
  {
    Set emulatorSessionServerList = getEmulatorSessionServerList(serverPolicy, fqName);
    
    IReplicationManager replicationManager = ReplicationManager.getInstance();
    if (replicationManager == null)
      replicationManager = ReplicationManager.getInstance(serverPolicy.getInitialTFNContext());
    
    int shortestSessionInactivityPeriod = -1;
    
    Iterator<String> it = emulatorSessionServerList.iterator();
    while(it.hasNext())
    {
      String peServerName = it.next();
      
      Name tfnName = serverPolicy.getTFNRemoteServiceRoot(peServerName, "pemanager");
      DirContext initialContext = serverPolicy.getInitialTFNContext();

      
      tfnName.add(Long.toString(System.currentTimeMillis()));

      // skip peers that are not responding
      if (replicationManager.peerNotResponding(peServerName))
        continue;

      Attributes attrs = new BasicAttributes();
      attrs.put(new BasicAttribute(AttributeNames.LCOBJECTCLASS,"top"));
      attrs.put(new BasicAttribute("scottasessionowner", fqName));
      
      Alarm timeoutAlarm = null;
      
      try
      {
        // The alarm bounds the remote createSubcontext call. Cancelling in finally keeps it from
        // firing after the call returns or throws.
        timeoutAlarm = Alarm.setAlarm(EmulatorSessionModel.auxServerTimeout);
        DirContext peSessionLauncherProxy = initialContext.createSubcontext(tfnName.toString(), attrs);
        attrs = peSessionLauncherProxy.getAttributes("");
      }
      finally
      {
        if (timeoutAlarm != null)
          timeoutAlarm.cancel();
      }

      int lastSessionInactivityForPE = 
        Integer.parseInt(attrs.get("scottaemulatorsessionlastactivity").get().toString());
      // The first value is taken whatever it is. After that, only non-negative smaller values
      // replace it, so a negative result survives only if every peer reported a negative value.
      if (shortestSessionInactivityPeriod < 0 ||
          (lastSessionInactivityForPE >= 0 && 
           lastSessionInactivityForPE < shortestSessionInactivityPeriod))
      {
         shortestSessionInactivityPeriod = lastSessionInactivityForPE;
      }
    }

    long lastActivity = webtopSessionObj.getEmulatorLastActivity();
    // Example: 90500 ms since the last local activity gives 90 seconds. The smaller of this and
    // the shortest peer value is returned.
    int seconds = (int)((System.currentTimeMillis() - lastActivity) / 1000);
    if (shortestSessionInactivityPeriod == -1 || seconds < shortestSessionInactivityPeriod)
      return seconds;
    else
      return shortestSessionInactivityPeriod;
    
  }
  
  /**
   * Converts the last activity time for an emulator session 
   * to the number of seconds since, and returns it.
   *
   * @return 0 if the time starts with "0".
   **/
  public int convertToRelativeTime(String time) 
  {
    // A time starting with "0" means no activity was recorded, and 0 is returned without parsing.
    if (time.startsWith("0"))
      return 0;
    
    long lastActivityLong = Long.parseLong(time);
    // Example: a timestamp 61999 ms in the past gives 61 seconds, because integer division
    // truncates.
    return (int)((System.currentTimeMillis() - lastActivityLong) / 1000);  
  }
  
  /**
   * Returns true if there is at least one view.
   **/
  public boolean isAuthenticated()
  {
    // if there is a view, the user is considered authenticated
    return (getViewList().size() > 0);
  }
  
  /**
   *  Returns true if any view has a tcc connection.
   **/
  public boolean haveTcc()
  {
    for (ClientSessionObject cso : getViewList().values())
    {
      // Boolean.valueOf gives false for null and true only for "true" in any case.
      Boolean haveTcc = Boolean.valueOf(cso.getConnectionAttribute("tccconnection"));
      if (haveTcc)
        return true;
    }
    
    return false;
  }
  
  /**
   *  Returns true if any view is associated with a client connection.
   **/
  public boolean haveClientConnection()
  {
    for (ClientSessionObject cso : getViewList().values())
    {
      if (cso.haveClientConnection())
        return true;
    }
    return false;
  }

  /**
   *  Returns the view whose client connection has a TCC (an SOConnection), or null.
   **/
  public ClientSessionObject getViewWithTcc()
  {
    for (ClientSessionObject cso : getViewList().values())
    {
      if (cso.getClientConnection().getSOConnection() != null)
        return cso;
    }
    return null;
  }
  
  // Builds and returns the list of emulator session servers for fqName
  private Set<String> getEmulatorSessionServerList(IServerPolicy serverPolicy, String fqName) 
      throws NamingException
  {
    Set<String> emulatorSessionServers = new HashSet<String>();
    
    // Compose the LDAP name to the session profile information for this user.
    Name tfnName = serverPolicy.getTFNGlobalServiceRoot("views");
    tfnName.add("_user");
    tfnName.add(fqName);

    DirContext applicationSessionService = (DirContext)
                                      getLoginCtx().getUserContext().lookup(tfnName);
    // Get peer dnsname
    String[] reqAttr = {"scottasessionpeerdnsname"};
    SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE, 0,0,
                                             reqAttr,
                                             false /* no return obj*/, false /*no deref links*/);

    NamingEnumeration appSessions = applicationSessionService.search(
        "", "(objectclass=scottaapplicationsession)", cons);
    
    // Add all servers hosting an application session
    while (appSessions.hasMore())
    {
      SearchResult appSessionObj = (SearchResult)appSessions.next();
      Attribute attr = appSessionObj.getAttributes().get("scottasessionpeerdnsname");
      // The set drops duplicate server names, so each server is queried once.
      if (attr != null)
        emulatorSessionServers.add(attr.get().toString());
    }
    
    return emulatorSessionServers;
  }
  
  /**
   * Retrieves the scottahosts attribute from the specified context and dn
   * @param userCtx the context to retrieve the attributes from
   * @param dn the dn of the node to retrieve the attributes from
   * @return the scottahosts attribute
   * @throws NamingException
   */
  public static Attribute getHosts(DirContext userCtx, String dn)
      throws NamingException
  {
      Attribute hostAttr = null;
      DirContext hostCtx = (DirContext) userCtx.lookup(dn);
      Attributes hostAttrs = hostCtx.getAttributes("");
      hostAttr = hostAttrs.get("scottahosts");
      
      return hostAttr;
  }
  
  /**
   * Map of service names to objects. A null Object means the
   * service launch does not need to be saved off. A non-null Object is
   * a monitor used to wait for the service launch to complete.
   */
  private static HashMap<String, Object> g_serviceLaunched = new HashMap<String, Object>();
  
  /**
   * Adds the serviceName to the map of launched services, and conditionally
   * creates a monitor object to keep track of whether this instance of the
   * service has completed yet.
   * @param serviceName the name of the service launched
   * @param bSaveOff true to create a monitor object for the launch
   */
  public void addServiceLaunch(String serviceName, boolean bSaveOff)
  {
    Object obj = null;
    
    if (bSaveOff)
      obj = new Object();
    
    // A null value marks a launch nobody waits for. Both checkServiceLaunch and
    // serviceLaunchComplete return at once when they get null.
    synchronized (g_serviceLaunched)
    {
      g_serviceLaunched.put(serviceName, obj);
    }
  }

  /**
   * Checks to see if the service has been launched, and if so, blocks
   * until the session service has completed its launch, but no more than
   * timeoutSecs seconds.
   * 
   * @param serviceName the name of the service launched
   * @param sSessionName the session name used when logging an incomplete launch
   * @param timeoutSecs the maximum number of seconds to wait
   */
  public void checkServiceLaunch(String serviceName, String sSessionName, int timeoutSecs)
  {
    // First, see if the monitor object exists.
    Object obj;
    synchronized (g_serviceLaunched)
    {
      obj = g_serviceLaunched.get(serviceName);
    }
    // Null is returned both for a launch added without a monitor and for a service never added or
    // already completed.
    if (obj == null)
      // null obj, so if this service is stored off here it will be ignored. 
      return;

    synchronized(obj)
    {
      // The entry may have been removed by serviceLaunchComplete between the get above
      // and taking this lock. Without this check we would wait for a notify that has already
      // happened.
      boolean launched;
      synchronized (g_serviceLaunched)
      {
        launched = g_serviceLaunched.containsKey(serviceName);
      }
      if (!launched)
        return;        // removed from the map, so this service is all done
      
      try
      {
        // Object.wait takes milliseconds, so 5 seconds becomes 5000. A timeoutSecs of 0 means
        // wait(0), which waits until notified with no time limit.
        obj.wait(timeoutSecs*1000);
      }
      catch (InterruptedException ie)
      {
      }
    
      // Remove the service, but log an incomplete launch if it
      // was still in the map.
      Object removed;
      synchronized (g_serviceLaunched)
      {
        removed = g_serviceLaunched.remove(serviceName);
      }
      if (removed != null)
      {
        CSHLogPolicy.POLICY.cdmServiceNotComplete(serviceName, sSessionName);
      }
    }
    return;
  }
  
  /**
   * Removes the serviceName from the map, and notifies anyone waiting for that
   * event.
   * @param serviceName the name of the service launched
   */
  public static void serviceLaunchComplete(String serviceName)
  {
    Object obj;
    synchronized (g_serviceLaunched)
    {
      obj = g_serviceLaunched.get(serviceName);
    }
    if (obj == null)
      // null obj, so if this service is stored off here it will be ignored. 
      return;

    synchronized(obj)
    {
      // The entry is removed before notifyAll and inside the lock. That way the woken waiter's own
      // remove returns null and it does not log an incomplete launch.
      synchronized (g_serviceLaunched)
      {
        g_serviceLaunched.remove(serviceName);
      }
      obj.notifyAll();
    }
    
    return;
  }
  
  private Map<String, Boolean> m_querystringCache;
  
  /**
   * Returns the cached result for the query, or null if it is not cached.
   */
  public Boolean checkQuerystringCache(String query)
  {
    return m_querystringCache.get(query);
  }
  
  /**
   * Caches the authorized status of the query, either true or false.
   * @return the previously cached status, or null if there was none.
   */
  public Boolean cacheQuerystring(String query, Boolean bResult)
  {
    return m_querystringCache.put(query, bResult);
  }
    
  /**
   * The session attributes, generated on first use.
   */
  private Hashtable m_sessionAttrs;
  private final Object m_sessionAttrsMonitor = new Object();
  
  /**
   * Returns the session attributes of this user, generating the user content
   * policy from the applicable ENS nodes on first use.
   */
  public Hashtable getSessionAttributes(DirContext userContext)
  {
    // Generation runs under the monitor, so concurrent first callers neither generate twice nor
    // see a table before it is filled.
    synchronized (m_sessionAttrsMonitor)
    {
      if (m_sessionAttrs == null)
      {
        // The table is assigned before it is filled. If generation fails, the empty table stays
        // cached and is not regenerated on later calls.
        m_sessionAttrs = new Hashtable();
        generateUserContentPolicy(userContext);
      }
    }
    
    return m_sessionAttrs;
  }
  
  // Collects the user content policies from the ENS node entries.  Policies from
  // later nodes override those from previous nodes.
  private void generateUserContentPolicy(DirContext userCtx)
  {
    try
    {
        //
        // compose a list of all ENS nodes that need to be interrogated, namely
        // the ensEquivName and its parents
        //
        CompositeName ldapEquivName = new CompositeName(m_loginCtx.getEnsEquivName());
        CompositeName ensRoot = new CompositeName(".../_ens");
        NamingEnumeration results = new ENSAttributeAggregation(userCtx, 
                "dn", ldapEquivName, ensRoot);
        
        // iterate through the results, adding the policy attributes if present.
        String nodePath = null;
        ArrayList<String> nodeList = new ArrayList<String>();
        while (results.hasMore())
        {
          String result = results.next().toString();
          // Inserting at the front reverses the enumeration order. Nodes enumerated first are
          // applied last, so their values win in the map below.
          nodeList.add(0, result);
        }
          
        Map<String, String> policies = new HashMap<String, String>();
        
        for (String nodePathTmp : nodeList)
        {
            nodePath = nodePathTmp;
            if ((nodePath != null) && (!nodePath.startsWith(".../_ens/")))
                nodePath = ".../_ens/" + nodePath;

            Attributes attrs = null;
            try
            {
                attrs = userCtx.getAttributes(nodePath, new String[]{"sgdusercontentpolicy"});
                Attribute attr = attrs.get("sgdusercontentpolicy");
                if (attr == null)
                    continue;
            
                // Each value replaces any previous value of the same key.
                NamingEnumeration values = attr.getAll();
                String value = null;
                while (values.hasMore())
                { 
                  Object oValue = values.next();
                  if (oValue == null)
                    continue;
                  
                  value = oValue.toString();
                  if (value == null)
                    continue;
                  
                  // key = value
                  String[] split = value.split("=", 2);
                  if (split.length == 2)
                    policies.put(split[0], split[1]);
                }
            }
            catch (NamingException ne)
            {
                LogEvent alert = SOAPCommandsLogPolicy.POLICY.noUserContentPolicyEvent();
                    if (alert.test())
                    {
                        alert.log(SOAPCommandsLogPolicy.POLICY.noUserContentPolicyMessage(nodePath, ne));
                    }
            }
        }
        
        // Add all the policies to the session attributes for this user
        Vector<String> policyValues = new Vector<String>();
        String key = null;
        for (Iterator<String> it = policies.keySet().iterator(); it.hasNext();)
        {
            key = it.next();
            // The values are rebuilt as "key=value" strings, in HashMap order, with one entry per
            // distinct key.
            policyValues.add(key + "=" + policies.get(key));
        }
        m_sessionAttrs.put("sgdusercontentpolicy", policyValues);
    }
    catch (NamingException ne)
    {
      LogEvent alert = SOAPCommandsLogPolicy.POLICY.generateUserContentPolicyFailedEvent();
      if (alert.test())
      {
        alert.log(SOAPCommandsLogPolicy.POLICY.generateUserContentPolicyFailedMessage(ne));
      }
		}
	}

}

package com.jalnotor.tta.server.license;

import com.jalnotor.cid.event.GuardedEventListener;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.config.ConfigContext;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

public class ViewsSpaceMonitor implements Runnable,
			   NamespaceChangeListener,
			   ObjectChangeListener,
			   GuardedEventListener { 
  
  private final static String[] interestingObjTypes = {
    "scottaapplicationsession",
    "scottawebtopsession",
  };
  
  private static ViewsSpaceMonitor instance;
  
  /**
   * This lock guards access to the model and the isMaster flag. Lock
   * read lock to retrive the model and the write lock to change
   * models.
   */
  private final ReentrantReadWriteLock modelChangingLock = new ReentrantReadWriteLock(true);
  
  /**
   * Monitor handed out for guarded event delivery to this listener.
   */
  private final Object rwgmonitor = new Object();  
  
  private final EventDirContext iContext;
  private final EventDirContext configContext;
  private final DirContext globalContext;
  private final ConfigSpaceMonitor configListener;
  private SlaveOnlyLicenseModel licenseModel;
  private boolean isMaster;
  
  private static synchronized void setInstance(ViewsSpaceMonitor instance){
    ViewsSpaceMonitor.instance = instance;
  }
  
  private ViewsSpaceMonitor(boolean isMaster) throws NamingException {
    try {
      this.globalContext = ServerPolicy.getServerPolicy().
	getInitialTFNContext();
    }
    catch (ConfigException e) {
      NamingException ne = new ConfigurationException();
      ne.setRootCause(e);
      throw ne;
    }
    
    // The write lock covers both isMaster and licenseModel so readers never see a model that
    // disagrees with the mode.
    WriteLock wl = modelChangingLock.writeLock();
    wl.lock();
    try {
      this.isMaster = isMaster;
      // The instance is published while the write lock is held, so a caller of getLicenseModel
      // that arrives early blocks on the read lock until the model is assigned.
      setInstance(this);
      if (isMaster) {
	this.licenseModel = new LicenseModel(null,
						true,
						globalContext);
	
      }
      else {
	this.licenseModel = new SlaveOnlyLicenseModel(null,
							 true,
							 globalContext);
      }
      this.licenseModel.startThreads();
    }
    finally {
      wl.unlock();
    }
    SearchControls constraints = new SearchControls(SearchControls.SUBTREE_SCOPE,
						    0L, 0, null, true, false);
    // The views and config contexts are looked up only after the model is built and its threads
    // started, so a lookup failure here leaves the instance set and the model running while
    // startLicensing drops the exception.
    this.iContext = (EventDirContext)globalContext.lookup(".../_service/sco/tta/views");
    this.configContext = (EventDirContext)globalContext.lookup(".../_service/sco/tta/config");
    
    iContext.addToEnvironment("java.naming.views.provider.search.excludeFailedDeref",
		       "true");
    iContext.addNamingListener("",
				     "(objectclass=scottasession)",
				     constraints,
				     this);
    configListener = new ConfigSpaceMonitor(globalContext);
  }
  
  protected static void startLicensing(boolean isMaster) {    
    try {                                               
      ViewsSpaceMonitor vsm = new ViewsSpaceMonitor(isMaster);
      Thread t = new Thread(vsm,"licensing views space monitor");
      t.start();
    } 
    catch (NamingException e) {
    }
  }
  
  public static ViewsSpaceMonitor getInstance(){
    return instance;
  }
  
  /**
   * Get the currently active license model. The calling code sould
   * NOT hang onto the model, but rather refetch for every api that
   * uses it. This ensures that there is no window for the model
   * degrading in the middle of a api calls.
   * @return a currently active license model.
   */
  public static SlaveOnlyLicenseModel getLicenseModel(){
    // Throws NullPointerException when called before startLicensing has built an instance.
    return instance.getLM();
  }  
  
  private SlaveOnlyLicenseModel getLM(){
    ReadLock rl = modelChangingLock.readLock();
    rl.lock();
    try {
      return licenseModel;
    }
    finally {
      rl.unlock();
    }
  }

  /**
   * Switch to a slave only mode.
   * Locks are taken in order: config namespace lock, then the model lock.
   */
  void downgradeToSlave() {
    synchronized(ConfigContext.configNamespaceLock())  {
      WriteLock wl = modelChangingLock.writeLock();
      wl.lock();
      try {
      isMaster = false;
      ((LicenseModel)licenseModel).degradeToSlave();
      // The old model is handed to the new one before the field is replaced, so the new model
      // starts from the old state.
      this.licenseModel = new SlaveOnlyLicenseModel(licenseModel,
							 true,
							 globalContext);
      licenseModel.startThreads();
    }
      finally {
	wl.unlock();
      }
    }
    
  }

  /**
   * Switch to a master mode.
   * Locks are taken in order: config namespace lock, then the model lock.
   */
  void upgradeToMaster() {
    synchronized(ConfigContext.configNamespaceLock())  {
      WriteLock wl = modelChangingLock.writeLock();
      wl.lock();
      try {
      isMaster = true;
      this.licenseModel = new LicenseModel(licenseModel,
						true,
						globalContext);
      licenseModel.startThreads();
      // go look for slave licenses
      searchForSlaveLicenses();
    }
      finally {
	wl.unlock();
      }
    }
  }

  /**
   * used to force all config changes to be process;
   * Locks the config namespace while doing so.
   */
  void arrayChanged()
       throws NamingException {
    // perform this synchronized on the config lock
    synchronized(ConfigContext.configNamespaceLock()){
      // The listener is removed first and then told it missed events, which makes it reprocess the
      // config space from scratch under the namespace lock.
      configContext.removeNamingListener(configListener);
      configListener.namingExceptionThrown(null);
    }
  }
  
  /**
   * Locks are taken in order: config namespace lock, then the model lock.
   */

  public void run() {

    // Lock order must match downgradeToSlave, upgradeToMaster and arrayChanged: config namespace
    // lock first, then the model write lock; taking them the other way round can deadlock.
    synchronized(ConfigContext.configNamespaceLock()){
      // write lock on the whole licesning system since we are 
      // going to look at the state of the system. 
      WriteLock wl = modelChangingLock.writeLock();
      wl.lock();
      try {
	// Holding the write lock over the full scan keeps add and remove events, which take the read
	// lock, from changing the model until the population is complete.
	licenseModel.populate(findAllSessionObject());
	searchForSlaveLicenses();
      }
      finally {
	wl.unlock();
      }
    }
  }
  
  private Enumeration findAllSessionObject(){
    Enumeration webtops = findConnectionObject();
    Enumeration appsessions = findAppSessionObject();    
    Vector myVector = new Vector();
    //Concatename enums
    while (webtops.hasMoreElements()){
	myVector.addElement(webtops.nextElement());
      }
    while (appsessions.hasMoreElements()){
	myVector.addElement(appsessions.nextElement());
      }
    
    return myVector.elements();
  }
  
  
  private Enumeration findConnectionObject(){
    Vector sessions = new Vector();
    
    
    SearchControls constraints = new SearchControls(SearchControls.SUBTREE_SCOPE,
						    0L,
						    0,
						    null,
						    true,
						    false);
    LicenseModel licenseModelReference = null;
    // Only a master model logs session starts; on a slave the reference stays null and sessions
    // are collected without logging.
    if (licenseModel instanceof LicenseModel) {
      licenseModelReference = (LicenseModel)licenseModel;
    }
    NamingEnumeration webtopSessions = null;
    try {
      // Searches on iContext are serialized with the listener registration in
      // namingExceptionThrown.
      synchronized (iContext) {
      webtopSessions = 
	iContext.search("",
			"(objectclass=scottawebtopsession)",
			constraints);
      }
      while (webtopSessions.hasMore()) {
	// A failure on one entry skips only that session; a failure of the search itself returns
	// whatever was collected so far, possibly nothing.
	try {
	  SearchResult result = (SearchResult)webtopSessions.next();
	  String logicalSessionName;
	  Attribute owner;
	  Attributes attrs = result.getAttributes();
	  Name keyName = new CompositeName(result.getName());
	  // The session name is the last component of the result name, for example "a/b/s1" gives
	  // "s1".
	  logicalSessionName = keyName.get(keyName.size()-1);
	  owner = attrs.get("scottasessionowner");
	  SessionState ss = new SessionState(
					     logicalSessionName,
					     "scottawebtopsession",
					     (String)owner.get(),
					     0);
	if (licenseModelReference != null) 
	  licenseModelReference.sessionLogStart(logicalSessionName,
				  ss.getOwner(),
				  attrs,
				  "scottawebtopsession",
				  ss,
				  true);
	  sessions.addElement(ss);
	}
	catch (NamingException ne) {
	  //debug. something is wrong with this session object
	}
      }
    }
    catch (NamingException ne) {
      //debug this is bad
    }
    return sessions.elements();
  }
  
  private Enumeration findAppSessionObject(){
    
    Vector sessions = new Vector();
    
    SearchControls constraints = new SearchControls(SearchControls.SUBTREE_SCOPE,
						    0L,
						    0,
						    null,
						    true,
						    false);
    LicenseModel licenseModelReference = null;
    if (licenseModel instanceof LicenseModel) {
      licenseModelReference = (LicenseModel)licenseModel;
    }
    
    NamingEnumeration appSessions = null;
    try {
      synchronized (iContext) {
      appSessions = iContext.search("",
				    "(objectclass=scottaapplicationsession)", 
				    constraints);
      }
      while (appSessions.hasMoreElements()) {
	try {
	  SearchResult result = (SearchResult)appSessions.nextElement();
	  String logicalSessionName;
	  Attribute owner;
	  Attributes attrs = result.getAttributes();
	  Name keyName = new CompositeName(result.getName());
	  logicalSessionName = keyName.get(keyName.size()-1);
	  owner = attrs.get("scottasessionowner");
	  String appType = getApplicationType((String)attrs.get("scottasessionappname").get());		
	  SessionState ss = new SessionState(logicalSessionName,
					     appType,
					     (String)owner.get(),
					     0);
	if (licenseModelReference != null) 
	  licenseModelReference.sessionLogStart(logicalSessionName,
				  ss.getOwner(),
				  attrs,
				  appType,
				  ss,
				  true);
	  sessions.addElement(ss);
	  
	}
	catch (NamingException ne) {
	  //debug. something is wrong with this session object
	}
      }
    }
    catch (NamingException ne) {
      //debug this is bad
    }
    return sessions.elements();
    
  }
  
  private String getApplicationType(String appName){
    String res = null;
    try {
      res =  getApplicationType(this.globalContext, appName);
    } catch (NamingException e){
    }
    return res;
  }
  
  public static String getApplicationType(DirContext dc, String appName)
                 throws NamingException {
    
    String absoluteAppDN = appName;
    Attribute ocAttribute = dc.getAttributes(absoluteAppDN)
                                          .get(AttributeNames.LCOBJECTCLASS);
    // use the last object class when the first one is "top"
    String appType = (String) ocAttribute.get(0);
    // With object classes "top" and "app" this returns "app"; with "top" alone it returns "top"; a
    // first class other than "top" is returned unchanged.
    if (appType.equals("top")) {
      //if 2 or greater items then last otherwise first
      if (ocAttribute.size() != 1) {
        appType = (String) ocAttribute.get(ocAttribute.size()-1);
      }
    }
    return appType;
  }
  
   protected String getApplicationTypeFromAttrs(Attributes attrs){
     //debug looping to find the correct object class
     String res  = null;
     try {
       // Returns the first object class that is in interestingObjTypes; if none matches, the last
       // class seen is returned, or "" when there are none.
       Enumeration objClasses = attrs.get(AttributeNames.LCOBJECTCLASS).getAll();
       res = "";
       while (objClasses.hasMoreElements()){
	 res = (String)objClasses.nextElement();
	 boolean interesting = false;
	 for (int i = 0; i<interestingObjTypes.length && 
		interesting !=true;i++){
	   if (res.equals(interestingObjTypes[i])){
	     interesting = true;
	     break;
	   }
	 }
	   if (interesting == true) break;
       }
     }catch (NamingException e){
     }
     return res;
  }

  
  /**
   * Compare the old new binding attributs to see it the session is in the initializal state
   * if not then ignore.
   * If so then
   * if Webtop then looking for a client session which have owner and security attribtes
   * if application then looking for an application session with owner and application name
   * and add the session with its type and owner to the model.
   */
  public void objectAdded(NamingEvent namingEvent) {
    // only process add events for builtin types
    SearchResult newChunk = (SearchResult)namingEvent.getNewBinding();
    SearchResult oldChunk = (SearchResult)namingEvent.getOldBinding();
    try {
      String appType;
      Attributes attrs1;
      // isMaster is read without the model lock here, so the mode can change between this check
      // and the add below.
      if (isMaster && 
	  (SessionLogPolicy.POLICY.webtopSessionStartedDetailsEvent().test() || 
	   SessionLogPolicy.POLICY.sessionStartedDetailsEvent().test()) ){
	// The trailing "/" asks for the attributes of the object itself rather than those carried by
	// the event.
	attrs1 = iContext.getAttributes(newChunk.getName()+"/");
      } else{
	attrs1 = newChunk.getAttributes();
      }
      appType = getApplicationTypeFromAttrs(attrs1);
    Attribute sessionStateAttr = null;
      if (oldChunk != null) {
	Attributes oldAttrs = oldChunk.getAttributes();
	sessionStateAttr = oldAttrs.get("scottasessionstate");
    }
      // An event with an old state other than "initialized" is a later change to a known session
      // and is ignored; with no old state it is handled as new.
      if (sessionStateAttr != null) {
	  Object state = sessionStateAttr.get();
	  if (state.equals("initialized" /*this is the "created" state, which is "new" to this state engine 
					 so let it slide through*/) == false) {
	    return;
	  }
      }
      
      if (appType.equalsIgnoreCase("scottaapplicationsession")) {
	Name keyName  = new CompositeName(namingEvent.getNewBinding().getName());
	String logicalSessionName = keyName.get(keyName.size()-1);
	Attribute owner = attrs1.get("scottasessionowner");
	Attribute appName = attrs1.get("scottasessionappname");
	if(oldChunk != null){
	  // A session that already existed in the views space is added without logging its creation
	  // again.
	  attrs1.put("logsessioncreation","nologging");
	}

	// add and remove take only the read lock, so they run concurrently with each other but never
	// during a model swap or repopulation.
	ReadLock rl = this.modelChangingLock.readLock();
	rl.lock();
	try {
	licenseModel.add(logicalSessionName,
			 getApplicationType((String)appName.get()),
			 (String)owner.get(),
			 0,
			 attrs1 // logsessioncreation on these attrs changes the session log policy
			 );
	}finally {
	  rl.unlock();
	}
      }
      else if (appType.equalsIgnoreCase("scottawebtopsession")) {
	int securityLevel = 0;
	Name keyName  = new CompositeName(namingEvent.getNewBinding().getName());
	String logicalSessionName = keyName.get(keyName.size()-1);
	Attribute owner = attrs1.get("scottasessionowner");
	if (owner != null) {
	  // A webtop session without a scottasessionsecurity attribute throws NullPointerException,
	  // which is caught below so the session is skipped.
	  if (((String)attrs1.get("scottasessionsecurity").get()).equalsIgnoreCase("ssl")) 
	    securityLevel = 1;
	  if(oldChunk != null){
	    if (oldChunk.getAttributes().get("scottaaction") != null){
	      attrs1.put("logsessioncreation","nologging");
	    }
	  }
	  ReadLock rl = this.modelChangingLock.readLock();
	  rl.lock();
	  try {
	  licenseModel.add(logicalSessionName,
			   "scottawebtopsession",
			   (String)owner.get(),
			   securityLevel,
			   attrs1); // logsessioncreation on these attrs changes the session log policy
	  }finally {
	    rl.unlock();
	  }
	}
      }
    }
    catch (NamingException ne) {
      //debug something bad with this session object.
    }
    catch (NullPointerException npe) {
      //debug something bad with this session object.
    }
  }

  public void objectRemoved(NamingEvent namingEvent) {
    Attributes attrs1 = null;
    try {
      Name keyName  = new CompositeName(namingEvent.getOldBinding().getName());
      String logicalSessionName = keyName.get(keyName.size()-1);
      ReadLock rl = this.modelChangingLock.readLock();
      rl.lock();
      try {
	licenseModel.remove(logicalSessionName);
      }finally {
	rl.unlock();
      }
    }
    catch (DoesNotExistException dnee) {
    }
    catch (NamingException ne) {
      // debug
    }
  }

  public void objectChanged(NamingEvent namingEvent) {
    // Changes go through the same path as adds, which filters them by the old session state.
    objectAdded(namingEvent);
  }

  public void objectRenamed(NamingEvent namingEvent) {
    // renames are not supported
  }


  /**
   * repopulate the licensing model from the views space, since
   * we have missed events.
   */
  public void namingExceptionThrown(NamingExceptionEvent nne) {
    WriteLock wl = this.modelChangingLock.writeLock();
    wl.lock();
    try {
      SearchControls constraints = new SearchControls(SearchControls.SUBTREE_SCOPE,
						      0L,
						      0,
						      null,
						      true,
						      false);
      synchronized (iContext) {
      // The listener is re-registered before repopulating so events that arrive during the scan
      // are not lost; they wait on the read lock.
      iContext.addNamingListener("",
				 "(objectclass=scottasession)",
				 constraints,
				 this);
      this.licenseModel.populate(findAllSessionObject());
      }
    }
    catch (NamingException ne) {
      // do not attempt a repopulate
    }
    finally {
      wl.unlock();
    }
  }

  /** monitor used to guard event delivery to this listener */
  public Object getMonitor(EventObject evt){
    return rwgmonitor;
  }
  
  private void searchForSlaveLicenses() {
    // Only the master collects license keys from hosts that name it as their master.
    if (!isMaster) {
      return;
    }
    SearchControls searchControls = new SearchControls(SearchControls.ONELEVEL_SCOPE,
						    0L,
						    0, 
						    null, 
						    true, 
						    true);
    
    com.jalnotor.tta.common.config.IBasicServerPolicy bsp = BasicServerPolicy.getBasicServerPolicy();
    String myHost = bsp.getPeerDNSName();
    try {
      NamingEnumeration slaveSearchEnum = this.configContext.search("", "(&(lorranix-config-host-license-keys=*)(lorranix-config-host-master=" + myHost + "))", searchControls);
      while (slaveSearchEnum.hasMore()) {
	Binding b = (Binding)slaveSearchEnum.next();
	// Each matching host entry is fed to the model as a synthetic config event with no old
	// binding.
	NamingEvent evt = new NamingEvent(configContext,0,b,null,null);	
	licenseModel.configChange(evt,configContext);
      }
    } 
    catch (NamingException e) {
      // oh well
    }
    
  }
  
}

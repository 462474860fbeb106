package com.jalnotor.tta.common.jndi.provider.config;

import com.jalnotor.cid.common.Alarm;
import com.jalnotor.cid.common.URLParser;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;
import com.jalnotor.jndi.provider.file.FileAssociation;
import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.jndi.auth.ConfigAdminPolicy;
import com.jalnotor.tta.common.jndi.auth.GlobalAdminPolicy;
import com.jalnotor.tta.common.jndi.auth.ReadOnlyAdminPolicy;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class GlobalConfigContext extends ConfigContext {

  public static final String overriderProp = "java.naming.global-config";
  public static final String overridenProp = "java.naming.properties";

  /**
   * Authorisation policy for this context
   */
  static IAuthPolicy readableAuthPolicy = new IAuthPolicy() {

    /**
     * @see IAuthPolicy
     */
    public boolean mayPerform(int age, ILazyNameClassPair target,
                              ILazyNameClassPair parent, IAuthAgent agent,
                              Hashtable environment)
      throws NamingException
    {
      // An age of exactly 1 is allowed for everyone without consulting any admin policy.
      if (age == 1) return true;
      if (GlobalAdminPolicy.GLOBALADMIN_POLICY.mayPerform(age, target, parent,
                                                          agent,environment))
        return true;
      // The read-only admin policy is only consulted when one of the low five bits of age is set;
      // otherwise only the global and config admin policies can grant.
      if (((age & 0x1f) != 0) &&
          ReadOnlyAdminPolicy.READONLYADMIN_POLICY
                      .mayPerform(age, target, parent,agent,environment))
        return true;
      return (ConfigAdminPolicy.CONFIGADMIN_POLICY
                     .mayPerform(age, target, parent, agent, environment));
    } // end mayPerform
  };

  static String MASTER_ID = PropertyFile.keyToAttributeID("lorranix.config.host.master");

  /**
   * Shared by every instance of this class; reads and writes in the shown code happen under the
   * namespace lock. Null means no cached search results.
   */
  static Vector objectCache = null;

  /**
   * Returns a copy of the environment in which every key beginning with
   * "java.naming.global-config" is also stored under the same suffix after
   * "java.naming.properties", so the global value wins over any existing one. The caller's table
   * is never changed. Example: "java.naming.global-config.provider.url" is copied to
   * "java.naming.properties.provider.url".
   */
  static Hashtable overrideProps(Hashtable props) {
    // Keys are taken from the original table while puts go to the clone, so adding entries never
    // disturbs this enumeration.
    Enumeration keys = props.keys();
    Hashtable mod = (Hashtable)props.clone();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement().toString();
      if (key.startsWith(overriderProp)) {
        Object obj = mod.get(key);
        mod.put(overridenProp + key.substring(overriderProp.length()), obj);
      }
    }
    return mod;
  }

  /**
   * Constructor.
   */
  protected GlobalConfigContext(Hashtable props,
				GlobalConfigContext parent,
				String      name,
				File        associatedFile)
    throws NamingException
  {
    super(overrideProps(props), parent, name, associatedFile);
  }

  /**
   * Constructor.
   */
  public GlobalConfigContext(GlobalConfigContext global) throws NamingException {
    super(global);
  }

  /********************** Implementation of AbstractContext **************/

  /**
   * Returns the policy to use for this context.
   * This implementation returns <code>readableAuthPolicy</code>.
   *
   * @return An instance of IAuthPolicy (<em>may be null to set the
   *         default policy</em>).
   */
  protected IAuthPolicy getAuthPolicy()
    throws NamingException
  {
    return readableAuthPolicy;
  }

  /**
   * Provides an ID for this name space. Used to derive property names.
   *
   * @return  "global-config"
   * @see com.jalnotor.tta.common.jndi.provider.config.ConfigContextFactory
   */
  public final String getNameSpaceID() throws NamingException {
    return "global-config";
  }

  /**
   * Search.
   * @param wdr The distinguished name where the search is to start
   * @param filter A filter expression
   * @param cnts Controls over how the search is carried out
   * @return An instance of an enumeration of {@link SearchResult search results}
   * for this namespace.
   * @exception NamingException if an error occurred
   * @see AbstractContext#unifiedSearch(Name,EvalFilter,SearchControls)
   * @see SearchResult
   */
  protected NamingEnumeration unifiedSearch(Name wdr, EvalFilter filter, SearchControls cnts)
    throws NamingException
  {
    return super.unifiedSearch(wdr, filter, cnts);
  }

  /**
   * Binds an object with the given name and attributes and updates
   * that name space. The attributes are made a static part of the
   * binding. <code>obj</code> may be null.
   *
   * @param          flat    The name of the binding (should not be empty).
   * @param          obj     Object to bind to this name - may be null.
   * @param          attrs   Attributes for the new binding.
   * @param          srcCont A context for the associated Context object.
   * @exception NamingException if an error occurred during the binding.
   * @see AbstractContext#f_bind(FlatName,Object,Attributes,Continuation)
   */
  protected void f_bind(FlatName flat, Object obj,
                        Attributes attrs, Continuation srcCont)
    throws NamingException
  {
    // An empty name refers to this context itself, so there is no property file to inspect and no
    // master to forward to.
    if (isEmpty(flat)) {
      super.f_bind(flat, obj, attrs, srcCont);
      return;
    }

    Properties props =
      makePropertyFile(new File(super.getAssociatedFile(), flat.get(0)),
                       obj, attrs, srcCont);

    IArrayAuthority auth = getArrayAuthority();

    String target = getAuthoritativeSource(props, attrs, auth);
    String localhost = auth.getPeerName();

    // The local bind is used alone when forced by the forceLocal property, in silent operation, or
    // when this peer is the authoritative source (host names compared case-insensitively).
    if (getPropertyBoolean("forceLocal", false) ||
       (silentOperation() ||
        localhost.equalsIgnoreCase(target)))
    {
        super.f_bind(flat, obj, attrs, srcCont);
    } else {
      // The namespace lock is held while the authoritative master is
      // updated and the local binding is made.
      synchronized (namespaceLock()) {
        Alarm alarm = null;
        boolean sleepNow = false;

        try {
          auth.refreshArray();
          // The timeout property is in seconds and defaults to 120, giving 120000 ms; a value of 0
          // disables the alarm entirely.
          long millis = Long.getLong("lorranix.global-config.proxy.timeout",
                                      120L).longValue() * 1000L;
          if (millis != 0L) {
            alarm = Alarm.setAlarm(millis);
          }
          // The authoritative master is updated before the local copy, so a failure on the master
          // leaves the local binding untouched.
          DirContext peer = getPeerContext(target);
          try {
            peer.bind(getTFNName(flat), obj, attrs);
          } finally {
            peer.close();
          }
          sleepNow = true;

          super.f_bind(flat, obj, attrs, srcCont);
          sleepNow = true;
        } finally {
          // The alarm is cancelled on every exit path, including when the remote or local bind
          // throws.
          if (alarm != null) {
            alarm.cancel();
          }
        }
      }
    }
  }

  /**
   * Rebinds an object with the given name and attributes and updates
   * that name space. The attributes are made a static part of the
   * binding. <code>obj</code> may be null, but an attribute set should
   * be given.
   *
   * @param          flat    The name of the binding.
   * @param          obj     Object to bind to this name - may be null.
   * @param          attrs   Static Attributes for the new binding.
   * @param          srcCont A context for the associated Context object.
   * @exception NamingException if an error occurred during the rebinding.
   * @see AbstractContext#f_rebind(FlatName,Object,Attributes,Continuation)
   */
  protected void f_rebind(FlatName flat, Object obj,
                          Attributes attrs, Continuation srcCont)
    throws NamingException
  {
    if (isEmpty(flat)) {
      super.f_rebind(flat, obj, attrs, srcCont);
      return;
    }
    Properties props =
      makePropertyFile(new File(super.getAssociatedFile(), flat.get(0)),
                       obj, attrs, srcCont);

    IArrayAuthority auth = getArrayAuthority();

    String target = getAuthoritativeSource(props, attrs, auth);
    String localhost = auth.getPeerName();

    if (getPropertyBoolean("forceLocal", false) ||
      (silentOperation() ||
           localhost.equalsIgnoreCase(target)))
    {
        super.f_rebind(flat, obj, attrs, srcCont);
    } else {
      // The namespace lock is held while the authoritative master is
      // updated and the local binding is made.
      synchronized (namespaceLock()) {
        // A missing or unreadable old binding counts as null, which is treated like a plain file
        // binding.
        Object oldVersion = null;
        try {
          oldVersion = super.f_lookupLink(flat, srcCont);
        }
        catch (NamingException e) {
          // ignore -- assume no old version exists
        }
        // Forwarding is only done when the existing binding is a file association or absent; any
        // other kind of old object is rejected before the master is contacted.
        if (oldVersion instanceof FileAssociation ||
            (oldVersion == null))
          {
            Alarm alarm = null;
            boolean sleepNow = false;
            try {
              auth.refreshArray();
              long millis = Long.getLong("lorranix.global-config.proxy.timeout",
                                         120L).longValue() * 1000L;
              if (millis != 0L) {
                alarm = Alarm.setAlarm(millis );
              }
              DirContext peer = getPeerContext(target);
              try {
                peer.rebind(getTFNName(flat), obj, attrs);
              } finally {
                peer.close();
              }
              sleepNow = true;

              super.f_rebind(flat, obj, attrs, srcCont);
              sleepNow = true;
            }
            finally {
              if (alarm != null) {
                alarm.cancel();
              }
            }
          }
        else {
          throw new OperationNotSupportedException("Would be unable to"
                                                   + " revert to old version"
                                                   + " if bind of the new"
                                                   + " version failed");
        }
      }
    }
  }

  /**
   * Modifies the values of attributes for the bound object. */
  protected void f_modifyAttributes(FlatName flat, ModificationItem[] mods,
                                    Continuation srcCont)
    throws NamingException
  {
    // The result is discarded; only the lookup of masters, and any exception it raises, happens
    // before the local modification.
    IArrayAuthority auth = getArrayAuthority();
    auth.getMasters();

    super.f_modifyAttributes(flat, mods, srcCont);
  }

  protected void fireObjectChangedEvent(Name name,
                                        Object   oldObj,
                                        Attributes oldAttrs,
                                        Object      newObj,
                                        Attributes   newAttrs,
                                        Object       changeInfo)
    throws NamingException
  {
    // Entries for the changed name are replaced by refreshed clones of their property files rather
    // than edited in place, so earlier holders of the old object keep it unchanged.
    synchronized (namespaceLock()) {
      if (objectCache != null) {
        Vector cache = objectCache;
        // The cache is detached first and only reattached after a successful refresh; if none
        // matches, or a refresh fails, it stays null and is rebuilt later.
        objectCache = null;
        String nameStr = name.toString();
        int i = 0;
        while (i < cache.size()) {
          SearchResult res = (SearchResult) cache.elementAt(i);
          if (res.getName().equals(nameStr)) {
            try {
              PropertyFile pts = (PropertyFile) res.getObject();
              pts = (PropertyFile)pts.clone();
              pts.refreshFromAssociatedFile();
              res.setObject(pts);
              objectCache = cache;
            }
            catch (Exception alwaysDo) {
              break;
            }
          }
          i++;
        }
      }
    }

    super.fireObjectChangedEvent(name, oldObj, oldAttrs, newObj,
                                 newAttrs, changeInfo);

    // Authority is only checked when both old and new attributes exist.
    if ((oldAttrs == null) || (newAttrs == null)) return;
    IArrayAuthority auth = getArrayAuthority();
    String target = getAuthoritativeSource(null, newAttrs, auth);
    if (! target.equalsIgnoreCase(auth.getPeerName())) {
      // Changes owned by another master are not forwarded from here.
     }
  }

  protected Name getTFNName(Name flat)
    throws NamingException
  {
    return getFederatedResolvedName().addAll(getFullName(flat));
  }

  protected DirContext getPeerContext(String hostPattern)
    throws NamingException
  {
    // The peer context uses the asad factory and port from this context's properties; with no port
    // configured, -1 is passed to the URL builder.
    String factory = getPropertyString("asad.factory.initial");
    Integer asadPort = getPropertyInteger("asad.port");
    int port = asadPort == null ? -1 : asadPort.intValue();
    // The environment is cloned so that setting the factory and provider URL does not alter this
    // context's own environment.
    Hashtable env = (Hashtable)getEnvironment().clone();
    env.put("java.naming.factory.initial", factory);
    env.put("java.naming.asad.provider.url",
            new URLParser("asad", hostPattern, port, "").toString());
    return new InitialDirContext(env);
  }

  protected IArrayAuthority getArrayAuthority()
    throws NamingException
  {
    // The shared instance is preferred; the federation context is only created when no instance
    // exists yet.
    IArrayAuthority result = ArrayAuthority.getInstance();
    if (result != null) return result;
    result =
      ArrayAuthority.getInstance(getInitialFederationDirContext(getEnvironment()));
    return result;
  }

  /**
   * Same as the three-argument form; the array authority is looked up
   * when it is needed.
   */
  protected String getAuthoritativeSource(Properties props,
                                          Attributes attrs)
    throws NamingException
  {
    return getAuthoritativeSource(props, attrs, null);
  }

  protected String getAuthoritativeSource(Properties props,
                                          Attributes attrs,
                                          IArrayAuthority auth)
    throws NamingException
    {
      String result = null;
      // Resolution order: the dns.peer property, then the matching attribute, then the first
      // configured master, and finally this peer itself when there are no masters.
      if (props != null)
        result =
          props.getProperty("lorranix.config.host.dns.peer");
      if ((result == null) && (attrs != null))
        {
          Attribute dnsPeer = attrs.get(PropertyFile.
                                        keyToAttributeID("lorranix.config.host.dns.peer"));
          // An attribute present with no values is treated as absent.
          if ((dnsPeer != null) && (dnsPeer.size() >0))
            result = dnsPeer.get().toString();
        }
      if (result == null)
        {
          if (auth == null) auth = getArrayAuthority();
          String[] masters = auth.getMasters();
          if ((masters == null) || (masters.length <= 0))
            result = auth.getPeerName();
          else
            result = masters[0];
        }
      return result;
    }

  /**
   * Implementation of hook
   *
   * Invalidates the object cache
   *
   * @exception NamingException if an error occurred during the
   * binding
   */
  protected void fireObjectAddedEvent(Name n, Object obj,
                                      Attributes attrs, Object changeInfo)
    throws NamingException
  {
    // Any change invalidates the whole cache and rereads the backing file; an IOException on
    // reread is ignored so the event is still fired.
    synchronized (namespaceLock()) {
      objectCache = null;
      try {
        refreshFromAssociatedFile();
      }
      catch (IOException ignore) { }
    }
    super.fireObjectAddedEvent(n, obj, attrs, changeInfo);
  }

  /**
   * Implementation of hook
   *
   * Invalidates the object cache
   *
   * @exception NamingException if an error occurred during the
   * removal
   */
  protected void fireObjectRemovedEvent(Name n, Object oldObject,
                                        Attributes oldAttrs, Object changeInfo)
    throws NamingException
  {
    synchronized (namespaceLock()) {
      objectCache = null;
      try {
        refreshFromAssociatedFile();
      }
      catch (IOException ignore) { }
    }
    super.fireObjectRemovedEvent(n, oldObject, oldAttrs, changeInfo);
  }

  protected void f_unbind(FlatName n, Continuation srcCont)
    throws NamingException
  {
    String pName = n.toString();
    IArrayAuthority auth = getArrayAuthority();
    String host = auth.getPeerName();
    /* Names starting with the local peer name are not unbound */
    if (pName.startsWith(host)) return;
    super.f_unbind(n, srcCont);
  }


  /**
   * Implementation of hook
   *
   * Invalidates the object cache
   *
   * @exception NamingException if an error occurred during the
   * binding
   */
  protected void fireObjectRenamedEvent(Name newNm, Object newB,
                                        Attributes newAtrs, Name oldNm,
                                        Object oldB, Attributes oldAtrs,
                                        Object changeInfo)
    throws NamingException
  {
    synchronized (namespaceLock()) {
      objectCache = null;
      try {
        refreshFromAssociatedFile();
      }
      catch (IOException ignore) { }
    }
    super.fireObjectRenamedEvent(newNm, newB, newAtrs, oldNm, oldB, oldAtrs,
                                 changeInfo);
  }
}

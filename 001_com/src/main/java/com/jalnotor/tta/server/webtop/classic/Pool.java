package com.jalnotor.tta.server.webtop.classic;

import com.jalnotor.cid.common.ObjectPool;
import com.jalnotor.jndi.toolkit.utils.NameContextPair;
import com.jalnotor.tta.common.GeneralLogPolicy;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingListener;

/**
 * Pool of webtop objects and containers keyed by namespace and name,
 * with a cache of contexts per namespace.
 */
public class Pool {
  public final static String TIMEOUT_PROP = "lorranix.webtop.object.pool.timeout";
  public final static String MODE_PROP = "lorranix.webtop.object.pool.mode";
  public final static String MODE_NONE = "none";
  public final static String MODE_READONLY = "readonly";
  public final static String MODE_READWRITE = "readwrite";
  private boolean usePool = true;
  ObjectPool namePool = new ObjectPool();
  final Hashtable ctxTable = new Hashtable(7);
  final Hashtable poolTable = new Hashtable(15);
  static final Name emptyName = new CompositeName();
  DirContext m_Ctx;
  boolean canCache = true;
  boolean ensListenerRegistered;

/**
 * Create a new empty pool.
 */
public Pool() {
  try {
    // The pool needs the initial context; without it every getKey returns null and pooling is off.
    m_Ctx = BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext();
    //
    //  Kill switch for the pool
    //
    String sgdPoolkillSwitch = System.getProperty("sgd.webtop.usepool");
    //
    if (sgdPoolkillSwitch != null) {
      usePool = Boolean.parseBoolean(sgdPoolkillSwitch);
    }
  } catch (NamingException jex) {
    //
    //  Leave context null
    //
  } catch (ConfigException cex) {
    //
    //  Disable caching
    //
    canCache = false;
    GeneralLogPolicy.POLICY.webtopPoolListenerFailed(cex);
  }
}

/**
 * Return context for a namespace.
 * Throws JNDI exceptions so they can be handled by object and container factories.
 * @param  key  key to the node  
 * @param  env  the environment
 * @return  the context
 * @exception  NamingException  passed from the JNDI implementation
 */
public DirContext getContext(Object key, Hashtable env) throws NamingException {
  // Contexts are cached by the string form of the namespace, and a namespace is looked up once and
  // then reused.
  String namespace = String.valueOf(((PoolKey)key).getNamespace());
  //
  //  Lookup cached context or add one if lookup succeeds
  //
  synchronized (ctxTable) {
    DirContext ctx = (DirContext)ctxTable.get(namespace);
    //
    //  If failed to find a context then look one up and cache it
    //
    if ((ctx == null) && (m_Ctx != null)) {
      ctx = (DirContext)m_Ctx.lookup(namespace);
      ctxTable.put(namespace, ctx);
    }
    return ctx;
  }
}

/**
 * Gets poolkey based on context and name of entry
 * Throw JNDI exceptions so they can be handled by object and container factories.
 * Returns null if pooling is not in use.
 * @param  ctx  context for that key
 * @param  name  the name
 * @param  env  the environment
 * @return  the key
 * @exception  NamingException  passed from the JNDI implementation
 * @see  com.jalnotor.tta.server.webtop.classic.PoolKey
 */
public Object getKey(DirContext ctx, Name name, Hashtable env) throws NamingException {
  // Pooling is opt-in per environment: with no mode, or with "none", the key is null.
  Object mode = env.get(MODE_PROP);
  //
  //  Return a null key if we killed the pool
  //
  if (!usePool) {
    return null;
  }
  //
  //  No pooling without a context or when the mode is unset or none
  //
  if ((m_Ctx == null) || (mode == null) || mode.toString().equals(MODE_NONE)) {
    return null;
  }
  //
  //  Add ENSListener on first pass through
  //
  synchronized (this) {
    if (!ensListenerRegistered) {
      addEnsListener(new PoolEnsListener(this));
    }
  }
  String namePrefix;
  String namespaceName = NameContextPair.getFederatedResolvedName(emptyName, ctx).getName().toString();
  // A context without a resolved name (a naming store's own initial context) can't be looked up again.
  if (namespaceName.isEmpty()) {
    return null;
  }

  // namePool is looked up with the resolved namespace string, and that result prefixes the key.
  namePrefix = (String)namePool.get(namespaceName);
  //
  //  Key on namespace and name
  //
  return new PoolKey(namePrefix, name);
}

/**
 * Get the pooled object
 * Throw JNDI exceptions so they can be handled by object and container factories.
 * @param  key  PoolKey to store the object
 * @param  expected  expected class of object
 * @param  parent  parent location
 * @param  attrs  atributes
 * @param  env  the environment
 * @return  the object
 * @exception  NamingException  passed from the JNDI implementation
 * @see  com.jalnotor.tta.server.webtop.classic.ClassicObject
 * @see  com.jalnotor.tta.server.webtop.classic.ClassicContainer
 */
public ClassicObject getObject(Object key, Class expected, ClassicContainer parent,
                               Attributes attrs, Hashtable env) throws NamingException {
  //
  //  Return immediately if caching is disabled
  //
  if (!canCache) {
    return null;
  }
  //
  //  If nothing is pooled under the key return null
  //
  ClassicObject obj = (ClassicObject)poolTable.get(key);

  if (obj == null) {
    return null;
  }
  //
  //  If it isn't the right kind of object return null
  //
  if (!expected.isInstance(obj)) {
    return null;
  }
  //
  //  If the given attributes differ from the pooled ones return null
  //
  if ((attrs != null) && !obj.getJNDIAttributes().equals(attrs)) {
    return null;
  }
  return obj;
}

/**
 * Add an object to the pool
 * Throw JNDI exceptions so they can be handled by object and container factories.
 * @param  key  PoolKey to store the object
 * @param  value  the value of the object
 * @param  parent  parent of the object
 * @param  env  the environment
 * @exception  NamingException  passed from the JNDI implementation
 * @see com.jalnotor.tta.server.webtop.classic.PoolKey
 * @see  com.jalnotor.tta.server.webtop.classic.ClassicObject
 * @see  com.jalnotor.tta.server.webtop.classic.ClassicContainer
 */
public void putObject(Object key, ClassicObject value, ClassicContainer parent, Hashtable env) throws NamingException {
  // Objects are stored even when caching is disabled, but getObject never returns them in that
  // case.
  poolTable.put(key, value);
}

/**
 * Stringify a pool
 * @return  the pool keys, one per line
 */
public String toString() {
  // Locking the Hashtable keeps the key enumeration from running alongside puts.
  synchronized (poolTable) {
    if (poolTable.isEmpty()) {
      return "[empty]";
    } else {
      StringWriter str = new StringWriter();
      PrintWriter out = new PrintWriter(str);
      Enumeration keys = poolTable.keys();

      while (keys.hasMoreElements()) {
        out.println((PoolKey)keys.nextElement());
      }
      out.flush();
      return str.toString();
    }
  }
}

/**
 * Add an event listener.
 * Disables caching if the listener can't be registered.
 * @param  ensListener  the event listener
 * @see  com.jalnotor.tta.server.webtop.classic.PoolEnsListener
 */
synchronized void addEnsListener(NamingListener ensListener) {
  try {
    EventDirContext eventCtx = (EventDirContext)m_Ctx.lookup(".../_ens");
    SearchControls constraints = new SearchControls();

    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // An empty attribute list asks for events without attribute values; the subtree scope with
    // objectclass=* matches every entry.
    String[] attributeValueList = new String[0];

    constraints.setReturningAttributes(attributeValueList);
    eventCtx.addNamingListener("", "(objectclass=*)", constraints, ensListener);
    ensListenerRegistered = true;
  } catch (NamingException nex) {
    //
    //  Disable caching if ENS listener fails
    //
    canCache = false;
    GeneralLogPolicy.POLICY.webtopPoolListenerFailed(nex);
  }
}
}

package com.jalnotor.jndi.provider.file;

import com.jalnotor.cid.common.ApplicationError;
import com.jalnotor.cid.common.FileNames;
import com.jalnotor.cid.common.Match;
import com.jalnotor.cid.common.URLParser;
import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.jndi.provider.config.ConfigContext;
import com.jalnotor.tta.server.server.ServerLogPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

public class FileContext extends FileBaseContext implements FilenameFilter, FileAssociation {

  private File file;

  /**
   * Stores last modified time.  This is used for optimizing directory accesses
   * on Unix where the directory's last modified time updates only when files
   * it contains are added or deleted.
   * This field is initialized to largest possible value.
   */
  private long lastmod = Long.MAX_VALUE;
  /**
   * Stores children enumeration of a context indexed by the children
   * cache key.
   */
  private HashMap<Object, HashMap<String, Object>> childrenCache;
  private HashMap<Object, HashMap<String, Object>> childrenBindingCache;


  /**
   * Direct reference to the cached children for the current cache key.
   */
  private HashMap<String, Object> children;
  private HashMap<String, Object> childrenBindings;
  /**
   * Indicates wheather directory contents should be cached.
   */
  private boolean cacheChildren = true;
  /**
   * High performance direct reference to environment properties.
   */
  protected String filefilter;
  protected String dirfilter;
  private boolean escapeNames;
  private String namespaceid;
  /**
   * If true, attributes are managed by file schema classes, otherwise
   * directly from file.
   */
  protected boolean useSchema;

  private static final Map<String, String> filenameMap = new HashMap<String, String>();
  private static final ReentrantReadWriteLock sm_Lock = new ReentrantReadWriteLock(true);
  private static long filenameMapLastLoaded = 0;
  private static final String FILENAME_MAP_LOCATION = ".../_ens/o=organization/_service/sco/tta" + "/prefs";
  private static final String FILENAME_MAP_OBJECT_NAME = "filenameMap";

  /**
   * Stores wheather or not you can reference a file that does not exist.
   */
  private boolean namedChildMustExist = true;

  private static volatile FileCache cache = null;
  private static File cachefile = null;

  private static volatile FileCacheScanner scanner = null;
  private static final List<String> sm_AttsToStrip;


  static {
    sm_AttsToStrip = new ArrayList<String>();
    sm_AttsToStrip.addAll(Arrays.asList(IDS));
    sm_AttsToStrip.add(ISchemaConstants.LCOBJECTCLASS);
  }

  private void inheritFields(FileContext ctx) {
    filefilter = ctx.filefilter;
    dirfilter = ctx.dirfilter;
    namespaceid = ctx.namespaceid;
    escapeNames = ctx.escapeNames;
    namedChildMustExist = ctx.namedChildMustExist;
    cacheChildren = ctx.cacheChildren;
    useSchema = ctx.useSchema;
  }

  /**
   * Copy constructor.
   */
  public FileContext(FileContext ctx) throws NamingException {
    super(ctx);
    inheritFields(ctx);
    file = ctx.file;
    // update direct fields
    children = ctx.children;
    childrenBindings = ctx.childrenBindings;

    // The per-key caches are cloned so the maps can diverge between copies, but the cached
    // children maps inside them stay shared with the source context.
    childrenCache = (HashMap<Object, HashMap<String, Object>>) ctx.childrenCache.clone();
    childrenBindingCache = (HashMap<Object, HashMap<String, Object>>) ctx.childrenBindingCache.clone();
    // Re-selects the children maps for this copy's own cache key.
    environmentChangedEvent();
  }

  protected FileContext(Hashtable environment, FileContext spaceCtx, String LCProviderURL, File dir) throws NamingException {
    super(environment, spaceCtx, LCProviderURL);
    childrenCache = new HashMap<Object, HashMap<String, Object>>(2);
    childrenBindingCache = new HashMap<Object, HashMap<String, Object>>(2);
    if (spaceCtx != null) {
      inheritFields(spaceCtx);
      file = dir;
    } else {
      // Create context root
      filefilter = getPropertyString("provider.filter.file");
      dirfilter = getPropertyString("provider.filter.directory");
      Boolean esc = getPropertyBoolean("provider.names.escape");
      // Escaping and schema use default to off. Must-exist and child caching default to on.
      escapeNames = (esc != null && esc);
      esc = getPropertyBoolean("provider.names.mustexist");
      namedChildMustExist = (esc == null || esc.booleanValue());
      esc = getPropertyBoolean("provider.cachechildren");
      cacheChildren = (esc == null || esc.booleanValue());
      esc = getPropertyBoolean("provider.useSchema");
      useSchema = (esc != null && esc.booleanValue());
      String providerURL = getPropertyString("provider.url");
      if (providerURL == null) {
        throw namingException(ConfigurationException.class, "No provider.url", null);
      }
      URLParser url = null;
      try {
        url = new URLParser(providerURL);
      } catch (MalformedURLException e) {
        throw namingException(ConfigurationException.class, "Bad provider.url: " + providerURL, e, null);
      }
      if (!url.getProtocol().equalsIgnoreCase("file")) {
        throw namingException(ConfigurationException.class, "Bad provider.url: wrong protocol: " + url.getProtocol(), null);
      }
      String host = url.getHost();
      if (!host.equals("")) {
        throw namingException(ConfigurationException.class, "Bad provider.url: remote host not supported: " + host, null);
      }
      file = url.getLocalFile();
      namespaceid = "file://" + url.getFile();
    }
    // Double-checked creation of the static cache; the field is volatile. The cache file is
    // loaded under the lock before the cache is published, so it is read only once.
    if (cache == null) {
      synchronized (FileContext.class) {
        if (cache == null) {
      FileCache newCache = new FileCache();
      // load file cache entries
      String cacheProviderURL = (String) getEnvironment().get("java.naming.file.cache.url");
      if (cacheProviderURL != null) {
        URLParser url = null;
        try {
          url = new URLParser(cacheProviderURL);
        } catch (MalformedURLException e) {
          throw namingException(ConfigurationException.class, "Bad java.naming.file.cache.url: " + cacheProviderURL, e, null);
        }
        if (!url.getProtocol().equalsIgnoreCase("file")) {
          throw namingException(ConfigurationException.class, "Bad java.naming.file.cache.url: wrong protocol: " + url.getProtocol(), null);
        }
        String host = url.getHost();
        if (!host.equals("")) {
          throw namingException(ConfigurationException.class, "Bad java.naming.file.cache.url: remote host not supported: " + host, null);
        }
        cachefile = url.getLocalFile();
        if (cachefile.exists() && cachefile.isFile() && cachefile.canRead()) {
          FileInputStream fis = null;
          try {
            fis = new FileInputStream(cachefile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            newCache = (FileCache) ois.readObject();
          } catch (Exception ex) {
            throw namingException(ConfigurationException.class, "Error reading" + " file cache", ex, null);
          } finally {
            try {
              if (fis != null)
                fis.close();
            } catch (IOException ex) {
            }
          }
        }
      }
      cache = newCache;
        }
      }
    }
    try {
      // Construction fails unless the root resolves through the cache to an existing directory.
      File c = cache.lookup(file, "");
      if (c == null || !c.exists()) {
        FileNotFoundException ex = new FileNotFoundException();
        throw namingException(ConfigurationException.class, "Bad provider.url: file not" + " found.", ex, null);
      }
      if (!c.isDirectory()) {
        throw namingException(ConfigurationException.class, "Bad provider.url: file is not" + " a directory.", null);
      }
      setFile(c);
    } catch (IOException ex) {
      throw namingException(ConfigurationException.class, "Bad provider.url.", ex, null);
    }
  }

  /**
   * The fast path accepts a name that matches both globs. Otherwise the entry is checked against
   * the glob for its own kind. A SecurityException while testing the kind rejects the entry.
   */
  public boolean accept(File directory, String name) {
    boolean ok =
            (filefilter == null || Match.matchGlob(filefilter, name)) &&
                    (dirfilter == null || Match.matchGlob(dirfilter, name));
    if (ok) {
      return true;
    } else {
      try {
        if ((new File(directory, name)).isDirectory()) {
          return (dirfilter == null || Match.matchGlob(dirfilter, name));
        } else {
          return (filefilter == null || Match.matchGlob(filefilter, name));
        }
      } catch (SecurityException ex) {
      }
      return false;
    }
  }

  /**
   * Computes the key under which children are cached.  If the provider is
   * RFC 2713 aware, the key is the RFC 2713 usage property, otherwise it is
   * always TRUE.
   */
  protected Object getChildrenCacheKey() {
    // Without RFC 2713 awareness the key is always TRUE, so a single children list is cached.
    Boolean cacheKey = Boolean.TRUE;
    Boolean useRFC2713 = getPropertyBoolean("java.naming.provider.aware.RFC2713", Boolean.FALSE);
    if (useRFC2713.booleanValue()) {
      cacheKey = getPropertyBoolean("java.naming.provider.useRFC713", Boolean.TRUE);
    }
    return cacheKey;
  }

  /**
   * Stores the current children HashMap into the cache under
   * the current cache key.
   */
  private synchronized void childrenUpdated() {
    Object cacheKey = getChildrenCacheKey();
    if (children == null)
      childrenCache.remove(cacheKey);
    else
      childrenCache.put(cacheKey, children);
    if (childrenBindings == null)
      childrenBindingCache.remove(cacheKey);
    else
      childrenBindingCache.put(cacheKey, childrenBindings);
  }

  /**
   * Removes the current children HashMap and all cached children
   * HashMaps for other cache keys.
   */
  private synchronized void resetAllChildren() {
    childrenBindings = children = null;
    childrenCache.clear();
    childrenBindingCache.clear();
  }

  /**
   * Called after this context is updated with a new environment.
   * Picks up the cached children for the current cache key.
   *
   * @exception NamingException if error in environment properties.
   */
  protected void environmentChangedEvent()
          throws NamingException {
    super.environmentChangedEvent();
    // Update environment cached fast access members
    Object cacheKey = getChildrenCacheKey();
    synchronized (this) {
      children = childrenCache.get(cacheKey);
      childrenBindings = childrenBindingCache.get(cacheKey);
    }
  }


  /**
   * Returns the directory file associated with this context.
   */
  public File getAssociatedFile() {
    return file;
  }

  /**
   * Returns a string representation of this object using
   * the associated file.
   */
  public String toString() {
    return (getClass().getName() + ":" + getAssociatedFile());
  }

  /**
   * Sets the file associated this context, not relevant.
   *
   * @param newfile the file to associate.
   */
  public final boolean setAssociatedFile(File newfile)
          throws IOException {
    return (false);
  }

  /**
   * Refresh the file by dropping all cached children.
   */
  public final void refreshFromAssociatedFile()
          throws IOException {
    resetAllChildren();
  }

  /**
   * Creates new attributes, schema based if useSchema is set.
   */
  protected Attributes newAttributes()
          throws NamingException {
    return (useSchema ? new SchemaBasedAttributes(getSchema("")) : super.newAttributes());
  }

  /**
   * Sets the underlying associated directory File.
   */
  protected void setFile(File dir)
          throws NamingException {
    if (dir == null || dir.isDirectory()) {
      file = dir;
    } else {
      throw namingException(ConfigurationException.class, "File is not a directory.", null);
    }
  }

  public String getNameSpaceID()
          throws NamingException {
    return namespaceid;
  }

  /**
   * Converts a Java file name to a JNDI name.  This hook method
   * may be overridden by subclasses.
   */
  protected String childJNDIName(Name jndi)
          throws NamingException {
    String ret = null;
    boolean xml1_0encode = false;

    // Every context except ConfigContext first consults the shared filename map, so digest file
    // names come back as the names they were derived from. Names that are not in the map are XML
    // 1.0 encoded after any unescaping.
    if (!(this instanceof ConfigContext)) {
      refreshFilenameMapIfNecessary();
      String jndiMapped = filenameMapGet(jndi.get(0));
      if (jndiMapped != null) {
        return jndiMapped;
      }
      // Names not found in the filename map are XML 1.0 encoded.
      xml1_0encode = true;
    }

    if (escapeNames) {
      ret = FileNames.decodeSpecialChars(jndi.get(0));
    } else {
      ret = jndi.toString();
    }
    if (xml1_0encode) {
      ret = xml1_0Encode(ret);
    }
    return ret;
  }

  private boolean filenameMapContainsKey(String key) {
    sm_Lock.readLock().lock();
    try {
      return filenameMap.containsKey(key);
    } finally {
      sm_Lock.readLock().unlock();
    }
  }

  private boolean filenameMapIsEmpty() {
    sm_Lock.readLock().lock();
    try {
      return filenameMap.isEmpty();
    } finally {
      sm_Lock.readLock().unlock();
    }
  }

  private String filenameMapGet(String key) {
    sm_Lock.readLock().lock();
    try {
      return filenameMap.get(key);
    } finally {
      sm_Lock.readLock().unlock();
    }
  }

  private void filenameMapPut(String key, String value) {
    sm_Lock.writeLock().lock();
    try {
      filenameMap.put(key, value);
    } finally {
      sm_Lock.writeLock().unlock();
    }
  }

  private String xml1_0Encode(String s) {
    StringBuilder sb = new StringBuilder();
    // Characters outside the XML 1.0 Char ranges are written as hex character references. For
    // example, char 0x01 becomes "&#x1;". Each half of a surrogate pair falls outside the ranges,
    // so each half is encoded separately.
    for (char ch : s.toCharArray()) {
      if ((ch >= '\u0020' && ch <= '\uD7FF') || (ch >= '\uE000'
              && ch <= '\uFFFD') || ch == '\t' || ch == '\n' || ch == '\r')
        sb.append(ch);
      else {
        String codePoint = Integer.toHexString((int) ch);
        sb.append("&#x").append(codePoint).append(";");
      }
    }
    return sb.toString();
  }

  /**
   * Converts a JNDI file name to a Java file name.
   *
   * @param jndi the JNDI file name.
   */
  protected String childFileName(Name jndi)
          throws NamingException {
    String ret = null;
    if (escapeNames) {
      ret = FileNames.encodeSpecialChars(jndi.get(0));
    } else {
      ret = jndi.toString();
    }

    if (ret != null && !isSingleFileName(ret)) {
      throw new InvalidNameException(jndi.toString() + " does not name an entry of this directory.");
    }

    // Names longer than 255 characters are replaced by an encoded digest of the JNDI name. The
    // digest-to-name pair is recorded in the shared filename map, so childJNDIName can map the
    // digest back to the original name.
    if (ret != null && ret.length() > 255) {
      String sFilenameUnHashed = ret;
      ret = FileNames.encodeSpecialChars(FileNames.createDigest(jndi.get(0)));
      boolean isCollision = false;
      refreshFilenameMapIfNecessary();

      // If the digest is already mapped to a different name, the call fails rather than letting
      // two names share one file. If it is mapped to the same name, the map is left alone but is
      // still stored again.
      if (this.filenameMapContainsKey(ret)) {
        if (!this.filenameMapGet(ret).equals(jndi.get(0))) {
          // A different name hashed to an already used digest.
          ServerLogPolicy.POLICY.filenameMapCollisionError(jndi);
          throw new NamingException(jndi
                  .toString() + "'s digest collided with a pre-existing " + "digest in the filename map.");
        } else {
          isCollision = true;
        }
      }

      if (!isCollision) {
        filenameMapPut(ret, jndi.get(0));
      }
      storeFilenameMap();

      // rename the old file to the hashed name.
      File oldfile = new File(getAssociatedFile(), sFilenameUnHashed);
      if (oldfile.exists()) {
        File newfile = new File(getAssociatedFile(), ret);
        oldfile.renameTo(newfile);
      }
    }
    return (ret);
  }

  /**
   * Tells whether the given file name denotes a direct entry of a directory.
   */
  private static boolean isSingleFileName(String name) {
    return !(name.equals(".") || name.equals("..")
            || name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0);
  }

  private void refreshFilenameMapIfNecessary() {
    DirContext idctx = null;
    Attributes remoteMap = null;
    try {
      idctx = CCContextProvider.resolveToContextInTFN(FILENAME_MAP_LOCATION);
      remoteMap = idctx.getAttributes(FILENAME_MAP_OBJECT_NAME);
    } catch (NameNotFoundException nef) {

    } catch (NamingException | ApplicationError ne) {
    } finally {
      // When the remote map cannot be read but a map context was resolved and the local map holds
      // entries, the local map is published and the read is tried once more. If the context could
      // not be resolved, or the read still fails, the refresh is skipped without error.
      if (idctx != null && remoteMap == null && !filenameMapIsEmpty()) {
        storeFilenameMap();
        try {
          remoteMap = idctx.getAttributes(FILENAME_MAP_OBJECT_NAME);
        } catch (NamingException nf) {
          // Just drop through.  We're done anyway.
        }
      }
      if (remoteMap == null) {
        return;
      }
    }
    // Merge remote entries, skipping identifier and objectclass attributes.
    try {
      long fileLastModifiedTimeStamp = 0L;
      if (this.file != null) {
        fileLastModifiedTimeStamp = this.file.lastModified();
      }

      // Don't waste time updating unnecessarily
      if (filenameMapLastLoaded < fileLastModifiedTimeStamp) {
        NamingEnumeration remoteValues = remoteMap.getAll();

        while (remoteValues.hasMore()) {
          Attribute remoteAttribute = (Attribute) remoteValues.next();
          String remoteAttributeName = remoteAttribute.getID();
          // Identifier and objectclass attributes of the stored map object are not filename
          // mappings, so they are skipped.
          if (sm_AttsToStrip.contains(remoteAttributeName)) {
            continue;
          }
          Object remoteValue = remoteAttribute.get();
          if (remoteValue == null) {
            continue;
          }
          filenameMapPut(remoteAttributeName, remoteValue.toString());
        }
        filenameMapLastLoaded = System.currentTimeMillis();
      }
    } catch (NamingException nse) {
    }
  }

  private void storeFilenameMap() {
    DirContext idctx = null;
    try {
      idctx =
              CCContextProvider.resolveToContextInTFN(FILENAME_MAP_LOCATION);
      boolean objectExists = false;
      try {
        idctx.lookup(FILENAME_MAP_OBJECT_NAME);
        objectExists = true;
      } catch (NameNotFoundException nnf) {
        objectExists = false;
      }

      // The whole local map is copied under the read lock and then replaces the remote attributes.
      // All naming failures are swallowed, so a failed store leaves only the local map changed.
      Attributes newData = new BasicAttributes();
      sm_Lock.readLock().lock();
      try {
        for (String key : filenameMap.keySet()) {
          newData.put(key.toString(), filenameMap.get(key));
        }
      } finally {
        sm_Lock.readLock().unlock();
      }
      filenameMapLastLoaded = System.currentTimeMillis();

      if (objectExists) {
        idctx.modifyAttributes(FILENAME_MAP_OBJECT_NAME, DirContext.REPLACE_ATTRIBUTE, newData);
      } else {
        idctx.createSubcontext(FILENAME_MAP_OBJECT_NAME, newData);
      }
    } catch (NamingException ne) {
    }
  }


  private Object child(String path, String jndiName, Continuation c)
          throws Exception {
    // lastmod is updated on every call. A cached binding is reused only when directory
    // modification times behave as on Unix and the time has not moved since the previous read.
    long oldlastmod = this.lastmod;
    this.lastmod = this.file.lastModified();
    if (oldlastmod != this.lastmod) {
      resetAllChildren();
    }
    // optimize based on Unix directory last modified optimization.
    if (childrenBindings != null &&
            FileCache.unixDirModtimeSemantics() && oldlastmod == this.lastmod) {
      Object ret = childrenBindings.get(jndiName);
      if (ret != null) {
        return (ret);
      }
    }
    if (namedChildMustExist) {
      File obj = cache.lookup(this.file, path);
      if (!obj.exists()) {
        return null;
      } else {
        // Any successful fresh child lookup drops all cached children lists, including those for
        // other cache keys.
        resetAllChildren();
        Name childName = new FlatName(jndiName);
        return getProviderObjectInstance(obj, childName);
      }
    } else {
      // Return an object even if the file does not exist.
      try {
        // When named children need not exist, the cache lookup is tried first. If it throws
        // FileNotFoundException, a plain File for the path is passed to getProviderObjectInstance
        // instead.
        FileCacheObject fco = cache.lookup(this.file, path);
        resetAllChildren();
        Name childName = new FlatName(jndiName);
        return getProviderObjectInstance(fco, childName);
      } catch (FileNotFoundException ex) {
      }
      Name childName = new FlatName(jndiName);
      return getProviderObjectInstance(new File(this.file, path), childName);
    }
  }

  private synchronized HashMap<String, Object> loadChildrenBindings(Continuation continuation)
          throws Exception {
    // If lastmod is not MAX_VALUE, we might be on a Unix
    // system and therefore may be able to reuse the list
    // of children.
    long oldlastmod = this.lastmod;
    this.lastmod = file.lastModified();

    // The cached bindings are returned only when caching is on, Unix directory time semantics
    // apply, and the directory time is unchanged. The initial Long.MAX_VALUE makes the first call
    // always list the directory.
    if (childrenBindings != null &&
            FileCache.unixDirModtimeSemantics() &&
            cacheChildren &&
            // Next comparison deals with caching files whose
            // lastModified() always returns 0:
            oldlastmod == this.lastmod) {
      // We can reuse the list of children contained in the map
      return (childrenBindings);
    }
    // Both cached maps are cleared before relisting, so a failure part way through leaves nothing
    // stale cached.
    children = childrenBindings = null;
    // Get children strings (set of children names)
    String treeChildren[] = file.list(this);
    if (treeChildren == null) {
      throw new SecurityException("Cannot list directory.");
    }
    HashMap<String, Object> ret = new HashMap<String, Object>(treeChildren.length + 1);
    for (int i = 0; i < treeChildren.length; i++) {
      String jndiName = childJNDIName(new CompositeName().add(treeChildren[i]));
      // Several file names can map to one JNDI name. The first one listed wins.
      if (!ret.containsKey(jndiName)) {
        Object childObj = child(treeChildren[i], jndiName, continuation);
        if (childObj != null) {
          ret.put(jndiName, childObj);
        }
      }
    }
    // Only cache children if requested
    if (cacheChildren) {
      childrenBindings = ret;
      childrenUpdated();
    }
    return (ret);
  }

  private synchronized HashMap<String, Object> loadChildren(Continuation continuation)
          throws Exception {

    // If full bindings are already loaded, they serve as the name list as well, which keeps both
    // caches consistent.
    if (childrenBindings != null) {
      return loadChildrenBindings(continuation);
    }

    // If lastmod is not MAX_VALUE, we might be on a Unix
    // system and therefore may be able to reuse the list
    // of children.
    long oldlastmod = this.lastmod;
    this.lastmod = file.lastModified();

    if (children != null &&
            FileCache.unixDirModtimeSemantics() &&
            cacheChildren &&
            // Next comparison deals with caching files whose
            // lastModified() always returns 0:
            oldlastmod == this.lastmod) {
      // We can reuse the list of children contained in the map
      return (children);
    }

    children = childrenBindings = null;

    // Get children strings (set of children names)
    String treeChildren[] = file.list(this);
    if (treeChildren == null) {
      throw new SecurityException("Cannot list directory.");
    }

    HashMap<String, Object> ret = new HashMap<String, Object>(treeChildren.length + 1);
    for (int i = 0; i < treeChildren.length; i++) {
      String jndiName = childJNDIName(new CompositeName().add(treeChildren[i]));
      if (!ret.containsKey(jndiName)) {
        // Only directories are resolved to objects. Plain files are recorded with Object.class as
        // a placeholder.
        ret.put(jndiName, new File(file, treeChildren[i]).isDirectory() ? child(treeChildren[i], jndiName, continuation) : Object.class);
      }
    }
    // Only cache children if requested
    if (cacheChildren) {
      children = ret;
      childrenUpdated();
    }
    return (ret);
  }

  public void addNamingListener(Name name, String filter,
                                Object filterArgs[],
                                SearchControls ctrls,
                                NamingListener l)
          throws NamingException {
    // The static scanner is created once with the first caller's intervals, with -1 when unset. It
    // is started only if it is not already alive.
    if (scanner == null) {
      Integer interval_refresh = getPropertyInteger("scan.refresh");
      Integer interval_initial = getPropertyInteger("scan.initial");
      synchronized (FileContext.class) {
        if (scanner == null) {
          scanner = new FileCacheScanner(cache, cachefile, interval_initial == null ? -1 : interval_initial.intValue(), interval_refresh == null ? -1 : interval_refresh.intValue());
        }
      }
    }
    scanner.addListener(l, this, name, fireOnFirstScan());
    super.addListener(name, filter, filterArgs, ctrls, l, null);
    synchronized (FileContext.class) {
      if (!scanner.isAlive()) {
        scanner.start();
      }
    }
  }

  protected boolean fireOnFirstScan() {
    Boolean ret = getPropertyBoolean("fire-on-first-scan");
    return (ret == null ? false : ret.booleanValue());
  }

  public void removeNamingListener(NamingListener listener)
          throws NamingException {
    if (scanner != null) {
      scanner.removeListenerFromAll(listener);
    }
    super.removeNamingListener(listener);
  }

  /**
   * Removes all contents of the associated directory; the directory
   * itself is kept.
   *
   * @exception NamingException if the directory cannot be listed or
   * an entry cannot be deleted.
   */
  public void purge()
          throws NamingException {
    purge_helper(file, true);
  }

  /**
   * Purges the given file, recursing into directories.
   */
  void purge_helper(File file, boolean topLevel)
          throws NamingException {
    String treeChildren[] = null;
    // Only directories are listed. A directory that cannot be listed aborts the purge.
    if (file.isDirectory() &&
            null == (treeChildren = file.list())) {
      throw namingException(SecurityException.class, "Cannot list directory.", null);
    }
    for (int i = 0; treeChildren != null && i < treeChildren.length; i++) {
      purge_helper(new File(file, treeChildren[i]), false);
    }
    // The top-level directory itself is never deleted. Any other entry that fails to delete
    // throws, leaving the remaining entries in place.
    if (topLevel || file.delete()) {
      return;
    }
    throw namingException(NoPermissionException.class, "Failed to purge", null);
  }

  /**
   * Retrieves the named object.
   * If the name is empty, returns a copy of this context.
   *
   * @param fltname the name to look up.
   * @return the object bound to <code>fltname</code>
   * @exception NameNotFoundException if no object is bound to the name.
   * @exception NamingException if a naming exception is encountered
   */
  protected Object f_lookupLink(FlatName fltname, Continuation c)
          throws NamingException {
    try {
      if (isEmpty(fltname)) {
        return (copy());
      } else {
        Object ret = null;
        String jndiName = fltname.get(0);
        String path = childFileName(fltname);
        // Only a null file name falls back to the full bindings listing.
        if (path == null) {
          ret = loadChildrenBindings(c).get(jndiName);
        } else {
          ret = child(path, jndiName, c);
        }
        if (ret == null) throw nameNotFound(fltname, c);
        return ret;
      }
    } catch (NamingException ex) {
      throw ex;
    } catch (FileNotFoundException ex) {
      throw nameNotFound(fltname, ex, c);
    } catch (SecurityException ex) {
      throw namingException(NoPermissionException.class, ex, c);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw namingException(NamingException.class, ex, c);
    }
  }

  /**
   * Enumerates the names bound in this context.
   *
   * @return an enumeration of NameClassPair objects.
   */
  protected NamingEnumeration f_list(Continuation c)
          throws NamingException {
    try {
      HashMap<String, Object> map = loadChildren(c);
      return new SimpleListEnumerator(map);
    } catch (NamingException ex) {
      throw ex;
    } catch (SecurityException ex) {
      throw namingException(NoPermissionException.class, ex, c);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw namingException(NamingException.class, ex, c);
    }
  }

  /**
   * Enumerates the bindings in this context.
   *
   * @return an enumeration of Binding objects.
   */
  protected NamingEnumeration f_listBindings(Continuation c)
          throws NamingException {
    try {
      HashMap<String, Object> map = loadChildrenBindings(c);
      return new SimpleListEnumerator(map);
    } catch (NamingException ex) {
      throw ex;
    } catch (SecurityException ex) {
      throw namingException(NoPermissionException.class, ex, c);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw namingException(NamingException.class, ex, c);
    }
  }

  /**
   * Retrieves the attributes of the named object.
   *
   * @param fltname the name of the object
   * @param attrIds the identifiers of the attributes to retrieve
   * @return the attributes of the named object.
   */
  protected Attributes f_getAttributes(FlatName fltname, String[] attrIds,
                                       Continuation c)
          throws NamingException {
    try {
      File obj = file;
      if (!isEmpty(fltname)) {
        Object bnd = f_lookupLink(fltname, c);
        if (bnd instanceof FileBaseContext) {
          return ((FileBaseContext) bnd).getAttributes("", attrIds);
        }
        if (bnd instanceof FileAssociation) {
          obj = ((FileAssociation) bnd).getAssociatedFile();
        } else {
          // Default hook if FileAssociation not implemented.
          obj = (File) bnd;
        }
      }
      return (getDefaultAttributes(obj, attrIds, null));
    } catch (SecurityException ex) {
      throw namingException(NoPermissionException.class, ex, c);
    }
  }

  /**
   * Creates a subdirectory with given name and attributes.
   * A directory with the given name must not already exist.
   *
   * @param fltname name of subdirectory to create
   * @param attr    attributes of subdirectory to create
   * @return the newly-created subcontext.
   * @exception NameAlreadyBoundException
   * if subdirectory already exists
   * @exception InvalidAttributesException
   * if <code>attr</code> has no objectclass containing 'directory'
   * @exception NamingException encountered during creation of the
   * subdirectory
   */
  protected DirContext f_createSubcontext(FlatName fltname,
                                          Attributes attr,
                                          Continuation c)
          throws NamingException {
    try {
      if (isEmpty(fltname)) {
        throw namingException(NameAlreadyBoundException.class, c);
      }
      if (attr != null) {
        Attribute objclass = attr.get(ISchemaConstants.LCOBJECTCLASS);
        // When attributes are given, objectclass must contain "directory". Null attributes are
        // allowed.
        if (objclass == null || !objclass.contains("directory")) {
          throw namingException(InvalidAttributesException.class, "Bad objectclass: missing 'directory'", null);
        }
      }
      File entry = new File(file, childFileName(fltname));
      if (entry.exists()) {
        throw namingException(NameAlreadyBoundException.class, c);
      }
      // The result of mkdir is not checked, and errors from setting attributes are ignored. The
      // lookup that follows reports a directory that could not be created.
      entry.mkdir();
      try {
        setFileAttributes(entry, attr);
      } catch (IOException ex) {
        // ignored
      }
      notifyObjectAdded(fltname, entry, attr);
      return ((DirContext) f_lookupLink(fltname, c));
    } catch (NamingException ex) {
      throw ex;
    } catch (SecurityException ex) {
      throw namingException(NoPermissionException.class, ex, c);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw namingException(NamingException.class, ex, c);
    }
  }

  /**
   * Binds a new name to attributes.
   * If <tt>obj</tt> is a DirContext and no attributes are given, its
   * attributes are bound instead.  Other non-null objects are not supported.
   * If the attributes describe a directory, a subcontext is created,
   * otherwise the attributes are written to a new file.
   *
   * @param fltname the name to bind
   * @param obj     the object to bind; may be null
   * @param attr    the attributes to bind; may be null
   * @exception NamingException has the following exceptions that may be
   * thrown:
   * <ul>
   * <li> NameAlreadyBoundException - if name is already bound.
   * <li> CommunicationException - if file system error.
   * <li> NoPermissionException - if permission denied.
   * <li> OperationNotSupportedException - if the object cannot be bound.
   * </ul>
   */
  protected void f_bind(FlatName fltname, Object obj,
                        Attributes attr,
                        Continuation c)
          throws NamingException {
    // A DirContext without attributes contributes its own attributes and is not bound as an
    // object.
    if ((obj instanceof DirContext) && attr == null) {
      // lookupAttrs from DirContext component.
      attr = ((DirContext) obj).getAttributes("");
      obj = null;
    }

    // Importation of objects not supported.
    if (obj != null) {
      throw operationNotSupported(fltname, "Object cannot be bound.");
    }

    // if it is a directory based on attributes.
    boolean doAsDir;
    if (attr != null) {
      Attribute objclass =
              attr.get(ISchemaConstants.LCOBJECTCLASS);
      // A missing objectclass, or no attributes at all, is treated as a directory.
      doAsDir =
              (objclass == null || objclass.contains("directory"));
    } else {
      // If objectClass not passed, assume we're binding a context to a directory
      doAsDir = true;
    }

    if (doAsDir) {
      f_createSubcontext(fltname, attr, c);
      return;
    }

    File entry;
    if (isEmpty(fltname)) {
      entry = file;
    } else {
      entry = new File(file, childFileName(fltname));
    }

    try {
      if (entry.exists()) {
        throw namingException(NameAlreadyBoundException.class, c);
      }
      if (!setFileAttributes(entry, attr)) {
        throw operationNotSupported(fltname, "Object cannot be bound.");
      }
    } catch (IOException ex) {
      throw namingException(CommunicationException.class, ex, c);
    } catch (NamingException ex) {
      throw ex;
    } catch (SecurityException ex) {
      throw namingException(NoPermissionException.class, ex, c);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw namingException(NamingException.class, ex, c);
    }
    notifyObjectChanged(fltname, entry, attr);
  }

  /**
   * Rebinds the name to <tt>obj</tt> with the attributes <tt>attr</tt>.
   * If the name is already bound, the existing entry is overwritten.
   *
   * @param fltname the name to rebind
   * @param obj     the object to bind; may be null
   * @param attr    the attributes to bind; may be null
   * @exception NamingException encountered during attribute creation or modification.
   */
  protected void f_rebind(FlatName fltname, Object obj,
                          Attributes attr,
                          Continuation c)
          throws NamingException {
    try {
      if (obj != null) {
        // use f_bind to attempt to bind the object to the filesystem
        f_bind(fltname, obj, attr, c);
      } else {
        // create a subcontext, since we're talking about a directory based
        // on the given attributes.
        if (attr == null || null == attr.get(ISchemaConstants.LCOBJECTCLASS) || attr.get(ISchemaConstants.LCOBJECTCLASS)
                .contains("directory")) {
          f_createSubcontext(fltname, attr, c);
        } else {
          // bind the attributes only
          f_bind(fltname, null, attr, c);
        }
      }
    } catch (NameAlreadyBoundException ex) {
      // Overwrite the existing entry.
      try {
        File entry = file;
        if (!isEmpty(fltname)) {
          entry = new File(file, childFileName(fltname));
        }
        entry.mkdirs();
        setFileAttributes(entry, attr);
        notifyObjectChanged(fltname, entry, attr);
      } catch (IOException ex2) {
        throw namingException(CommunicationException.class, ex2, c);
      } catch (NamingException ex2) {
        throw ex2;
      } catch (SecurityException ex2) {
        throw namingException(NoPermissionException.class, ex2, c);
      } catch (RuntimeException ex2) {
        throw ex2;
      } catch (Exception ex2) {
        throw namingException(NamingException.class, ex2, c);
      }
    }
  }

  /**
   * Destroy subcontext by deleting the associated empty directory.
   */
  protected void f_destroySubcontext(FlatName fltname,
                                     Continuation c)
          throws NamingException {

    try {
      if (isEmpty(fltname)) {
        // We can't delete the current directory
        throw namingException(NoPermissionException.class, c);
      }
      File obj = new File(file, childFileName(fltname));
      // A missing directory is not an error, which makes destroy idempotent.
      if (!obj.exists()) {
        return;
      }
      if (!obj.isDirectory()) {
        throw namingException(NotContextException.class, c);
      }
      // Delete is attempted first. Only on failure is the directory listed to tell "not empty"
      // from "no permission".
      if (!obj.delete()) {
        String sub[] = obj.list();
        if (sub != null && sub.length > 0) {
          throw namingException(ContextNotEmptyException.class, c);
        }
        throw namingException(NoPermissionException.class, c);
      }
      notifyObjectRemoved(fltname, obj);
    } catch (NamingException ex) {
      throw ex;
    } catch (SecurityException ex) {
      throw namingException(NoPermissionException.class, ex, c);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw namingException(NamingException.class, ex, c);
    }
  }

  /**
   * Removes the file or empty directory named by <tt>fltname</tt>.
   * Nothing is done if it does not exist.
   *
   * @param fltname the name of the object to remove.
   * @exception ContextNotEmptyException - if the directory is not empty.
   * @exception NoPermissionException - if the file cannot be deleted.
   * @exception NamingException - if object cannot be unbound for other reasons.
   */
  protected void f_unbind(FlatName fltname,
                          Continuation c)
          throws NamingException {
    try {
      File obj = file;
      if (!isEmpty(fltname)) {
        obj = new File(file, childFileName(fltname));
      }
      if (!obj.exists()) {
        // We got what we want -- service should be idempotent.
        return;
      }
      boolean isDir = obj.isDirectory();
      if (!obj.delete()) {
        if (isDir) {
          String sub[] = obj.list();
          if ((sub != null) && (sub.length > 0)) {
            throw namingException(ContextNotEmptyException.class, c);
          }
        }
        throw namingException(NoPermissionException.class, c);
      }
      notifyObjectRemoved(fltname, obj);
    } catch (NamingException ex) {
      throw ex;
    } catch (SecurityException ex) {
      throw namingException(NoPermissionException.class, ex, c);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw namingException(NamingException.class, ex, c);
    }
  }

  /**
   * Applies the modifications to a copy of the current attributes of the
   * named object and writes them back to its file if anything changed.
   *
   * @param fltname  the name of the object to modify
   * @param attr_ids the modifications to apply
   */
  protected void f_modifyAttributes(FlatName fltname,
                                    ModificationItem attr_ids[],
                                    Continuation c)
          throws NamingException {
    // The attributes are cloned so the copy returned by f_getAttributes is never changed in place.
    // If simpleModifyAttributes reports no change, nothing is written and no change is notified.
    Attributes attr = (Attributes) f_getAttributes(fltname, null, c).clone();
    if (!simpleModifyAttributes(attr, attr_ids)) {
      return;
    }
    File entry = file;
    if (!isEmpty(fltname)) {
      entry = new File(file, childFileName(fltname));
    }
    try {
      setFileAttributes(entry, attr);
      notifyObjectChanged(fltname, entry, attr);
    } catch (IOException ex) {
      throw namingException(CommunicationException.class, ex, c);
    } catch (NamingException ex) {
      throw ex;
    } catch (SecurityException ex) {
      throw namingException(NoPermissionException.class, ex, c);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw namingException(NamingException.class, ex, c);
    }
  }

  protected NamingEnumeration unifiedSearch(Name name, EvalFilter filter, SearchControls ctrls)
          throws NamingException {
    return new FileSearchEnumeration(this, name, filter, ctrls);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int simpleAttributeType(Attribute sourceAttr, Attribute soughtAttr, Attribute presentSpecAttr) {
    // Every attribute gets the same type code, regardless of its arguments.
    return 8;
  }

  /**
   * Hook called after an object was added.
   *
   * @param target   the name bound
   * @param bnd      the file bound
   * @param new_attr the attributes bound with the name.
   */
  protected void notifyObjectAdded(FlatName target,
                                   File bnd,
                                   Attributes new_attr)
          throws NamingException {
  }

  /**
   * Hook called after an object was removed.
   *
   * @param target the name unbound
   * @param bnd    the file removed
   */
  protected void notifyObjectRemoved(FlatName target,
                                     File bnd)
          throws NamingException {
  }

  /**
   * Hook called after an object was changed.
   *
   * @param target   the name changed
   * @param bnd      the file changed
   * @param new_attr the new attributes of the object.
   */
  protected void notifyObjectChanged(FlatName target,
                                     File bnd,
                                     Attributes new_attr)
          throws NamingException {
  }
}

package com.sun.directoryservices.search;

import com.jalnotor.jndi.search.EvalFilter;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.util.CacheMap;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * CacheMap specifically meant to cache attributes as pulled from a directory.
 *
 *
 * <p><dl><dt><b>Supported Controls:</b></dt>
 * <dd><dl><dt>dir-cache.SKIP_CACHE</dt>
 * <dd>Do not use the cache for ANY search results.
 * This control should only be used for very specific cases.
 * </dl></p>
 *
 * <p><dl><dt>dir-cache.SKIP_DIRECTORY</dt>
 * <dd>Do not use the associated directory for search results,
 * using only the cache.
 * This control should be used for only those searches where data is
 * ONLY pulled from the cache, throwing a NamingException otherwise
 * (for example {@link #searchCache}).
 * </dl></p>
 *
 * <p><dl><dt>dir-cache.CACHE_NO_RESULTS</dt>
 * <dd>Do not cache the results of this search, for example large search
 * results when the current memory is near capacity etc.
 * </dl></p>
 *
 * <p>Cache-specific controls are all controls with the "cache" prefix;
 * they are passed on to the underlying {@link CacheMap}.</p>
 *
 * @see CacheMap
 */
public class DirectoryCacheMap extends CacheMap<LdapName,Attributes> {
  private static final long serialVersionUID = -7764692293957083410L;

  /**
   * Query directory only, skipping the cache for this query.
   */
  public static final String SKIP_CACHE = "dir-cache.SKIP_CACHE";

  /**
   * Skip the directory, pull data only from the cache.
   * If the cache does not contain the data requested
   * an exception will be thrown.
   */
  public static final String SKIP_DIRECTORY = "dir-cache.SKIP_DIRECTORY";

  /**
   * Do not cache the results of this particular query.
   */
  public static final String CACHE_NO_RESULTS = "dir-cache.CACHE_NO_RESULTS";

  /**
   * Control attribute indicating whether this attribute set is complete.
   * If an object is added to the cache or entire attribute set, this
   * control will be added to the attribute set.
   */
  public static final String COMPLETE_SET = "cache.object.COMPLETE_SET";

  /**
   * Flag indicating an incomplete return set
   */
  public static final String INCOMPLETE_SET = "INCOMPLETE_SET";

  /**
   * Directory used to fill in data missing from the cache
   */
  protected transient DirContext directory = null;
  /**
   * Controls stored with cache
   */
  protected DirectoryControls controls;

  /**
   * Prefix for any directory cache related control.
   */
  public final static String CONTROL_PREFIX = "dir-cache";

  /**
   * Object added to attribute set used as filler where an attribute
   * is known to not exist in the directory, but data for the rest
   * of the entry is cached.
   */
  private final static Object FILLER_OBJECT = new Object() {
    public String toString() {
      return "MissingAttribute";
    }
  };

  /**
   * Construct a cache with the given controls.
   *
   * @param controls base controls - all cache-specific controls will be
   *                 extracted from this set
   *
   * @see CacheMap#CacheMap(Hashtable)
   */
  public DirectoryCacheMap(DirectoryControls controls)
      throws DirectoryServiceException {
    super(controls.getByPrefix("cache").asHashtable());
    this.controls = controls;
  }

  /**
   * Construct a cache populated by the given directory.
   * Controls are left default.
   */
  public DirectoryCacheMap(DirContext directory) {
    this.directory = directory;
    controls = new DirectoryControls();
  }

  /**
   * Construct a cache with the given controls.
   *
   * @param directory the directory to search
   * @param controls base controls - all cache-specific controls will be
   *                 extracted from this set
   *
   * @see CacheMap#CacheMap(Hashtable)
   */
  public DirectoryCacheMap(DirContext directory, DirectoryControls controls)
                      throws NamingException {
    super(controls.getByPrefix("cache").asHashtable());
    this.directory = directory;
    this.controls = controls;
  }

  /**
   * Expire all cached entries matching the given filter. All DNs matching
   * the filter will be expired.  The filter statement is applied to the
   * {@link #searchCache} method.
   *
   * @param filter LDAP-style filter string
   * @param asRemove passed on to the cache removal of each entry
   */
  public void expire(String filter, boolean asRemove)
      throws NamingException {
    Logger.FINE.log(this, "Expiring {0} from cache", filter);
    List<SearchResult> candidates = searchCache(filter);
    for(SearchResult candidate : candidates) {
      // Candidate names come from searchCache as key strings, so they parse back to the same cache
      // keys; the containsKey check covers entries that disappeared between the search and the
      // removal.
      LdapName name = new LdapName(candidate.getName());
      if (cache.containsKey(name)) {
        cache.remove(name,asRemove);
        Logger.FINE.log(this, "Expired {0}", name);
      }
    }
  }

  /**
   * Search the cache for the given filter returning a list of result
   * objects.  The filter and return values follow the JNDI search syntax.
   * No scope is applied since a cached object has no concept of "scope"
   *
   * @param filter LDAP-style search filter
   * @return a list of SearchResult objects
   */
  public List<SearchResult> searchCache(String filter)
      throws NamingException {
    Logger.FINE.log(this, "Searching cache for {0}", filter);
    DirectoryControls currentControls =
        new DirectoryControls(controls);
    // Forces a cache-only lookup for every key, so a miss raises NameNotFoundException, caught
    // below, instead of querying the directory.
    currentControls.add(new BasicAttribute(SKIP_DIRECTORY,true));
    Set<LdapName> keys = keySet();
    List<SearchResult> results = new LinkedList<SearchResult>();
    EvalFilter evaluator = new EvalFilter(filter);
    for (LdapName key : keys) {
      try {
        Attributes req = null;
        try {
          // Only the attributes the filter tests are read from the cache; a partial hit still
          // carries the attributes that were found, so the filter can run on those.
          req = getFromCache(key,evaluator.getAttributesNeededForMatch());
        } catch (PartialResultException pre) {
          Logger.FINE.log(this, "Cache cannot provide all attributes needed");
          // A partial result without an Attributes object gives nothing to test, so the exception
          // is passed on and ends the whole search rather than skipping this key.
          if (pre.getResolvedObj() instanceof Attributes) {
            req = (Attributes) pre.getResolvedObj();
          } else {
            throw pre;
          }
        }
        String keyString = key.toString();
        // The key itself is passed as the name for evaluation, so a filter can match on the DN as
        // well as on attributes.
        if (evaluator.evaluate(new String[]{keyString},
                               true,req)) {
          // Goes through get with SKIP_DIRECTORY set, so the returned value is the full cached
          // set, never a directory read.
          Attributes value = get(key,null,currentControls);
          SearchResult result = new SearchResult(keyString,
                                                 null,value);
          result.setNameInNamespace(getFullDN(key.toString()));
          results.add(result);
        }
      } catch (javax.naming.NameNotFoundException nnfe) {
        Logger.FINER.log(this, "Search cache miss : {0}", key);
      }
    }
    return results;
  }

  /**
   * Get attributes within this cache map.
   * This method will use the instance controls as returned from
   * {@link #getControls}, ignoring any supplied controls.
   *
   * @param name the name of the item to get
   * @return the complete set of attributes for the requested object,
   *         null if this item is not found
   *
   * @see #get(LdapName,String[],DirectoryControls)
   */
  public Attributes get(String name) throws NamingException {
    return get(new LdapName(name),null,controls);
  }

  /**
   * Get attributes within this cache map.
   * This method will use the instance controls as returned from
   * {@link #getControls}, ignoring any supplied controls.
   *
   * @param name the name of the item to get
   * @return the complete set of attributes for the requested object,
   *         null if this item is not found
   *
   * @see #get(LdapName,String[],DirectoryControls)
   */
  public Attributes get(LdapName name) throws NamingException {
    return get(name, null, controls);
  }

  /**
   * Get attributes within this cache map.
   * This method will use the instance controls as returned from
   * {@link #getControls}, ignoring any supplied controls.
   *
   * @param name the name of the item to get
   * @param attributes the list of attributes to retrieve
   * @return the complete set of attributes for the requested object,
   *         null if this item is not found
   *
   * @see #get(LdapName,String[],DirectoryControls)
   */
  public Attributes get(LdapName name,
                        String[] attributes) throws NamingException {
    return get(name, attributes, controls);
  }

  /**
   * Get attributes within this cache map.
   * This method will use the instance controls as returned from
   * {@link #getControls}, ignoring any supplied controls.
   *
   * @param name the name of the item to get
   * @return the complete set of attributes for the requested object,
   *         null if this item is not found
   *
   * @see #get(LdapName,String[],DirectoryControls)
   */
  public Attributes get(String name,
                        String[] attributes) throws NamingException {
    return get(new LdapName(name), attributes, controls);
  }

  /**
   * Get attributes within this cache map.
   * This method will use the instance controls as returned from
   * {@link #getControls} merged with the supplied controls.
   *
   * @param name the name of the item to get
   * @return the complete set of attributes for the requested object,
   *         null if this item is not found
   *
   * @see #get(LdapName,String[],DirectoryControls)
   */
  public Attributes get(String name, String[] attributes,
                        DirectoryControls controls) throws NamingException {
    return get(new LdapName(name), attributes, controls);
  }

  /**
   * Get attributes within this cache map.
   * This is the primary <code>get</code> method for this
   * cache map.
   * This method will fill any missing information from the
   * underlying directory and, if so desired, update the cache entry.
   * If there is no cache data available, this method will read
   * data from the directory and update the cache entry based on
   * the cache controls.
   * If the cache contains partial data, the data will be returned and
   * the missing data returned from the directory, merged with
   * the existing data in the cache, forming a complete list.
   *
   * @param name the name of the item to get
   * @param attributes the list of attributes to retrieve
   * @param controls the supplied cache controls for the method
   * @return the complete set of attributes for the requested object,
   *         null if this item is not found
   *
   * @see #put
   */
  public Attributes get(LdapName name, String[] attributes,
                        DirectoryControls controls) throws NamingException {
    // Call-level controls are merged over the instance controls, so one call can set SKIP_CACHE or
    // CACHE_NO_RESULTS without changing the instance.
    DirectoryControls currentControls = this.controls.merge(controls);
    Attributes fromCache = null;
    if (!currentControls.isSet(SKIP_CACHE)) {
      try {
        // A null result means no entry at all or an entry stored with a null value; both fall
        // through to the directory.
        fromCache = getFromCache(name,attributes);
        if (fromCache != null) {
          return fromCache;
        }
      } catch (PartialResultException pre) {
        Logger.FINER.log(this, "Cached set incomplete");
        // A partial cache hit is always answered by refreshEntry, which re-reads every cached
        // attribute as well as the requested ones.
        return refreshEntry(name,attributes,currentControls);
      }
    } else {
      Logger.FINER.log(this, "Skipping the cache for {0}",name);
    }
    // Reached only when the cache gave nothing, so with this flag a miss always becomes
    // NameNotFoundException.
    if (currentControls.isSet(SKIP_DIRECTORY)) {
      Logger.FINE.log(this, "Not using directory, skip flag is set. "+
                            "Not found : "+name);
      throw new javax.naming.NameNotFoundException(name.toString());
    }
    Attributes toReturn = null;
    Attributes fromDirectory = null;
    fromDirectory = getFromDirectory(name,attributes);
    // formatResults fills missing requested attributes into fromDirectory with the filler object
    // and may add the completeness marker, so mergePut below caches those known absences as well.
    toReturn = formatResults(name,attributes,fromDirectory);
    if (currentControls.isSet(CACHE_NO_RESULTS)) {
      Logger.FINER.log(this, "Not caching results for {0}",name);
      return toReturn;
    }
    // A directory miss gives null attributes, and null is still stored, so later lookups see an
    // "empty cache value" rather than an unknown name.
    mergePut(name,fromDirectory,currentControls);
    Logger.FINER.log(this,"Cached attributes for \"{0}\" (ttl: {1})ms",
                     new Object[]{name,
                                  Long.valueOf(getTimeout(currentControls.asHashtable()))});
    return toReturn;
  }

  /**
   * Format results returned from the cache/directory, applying the
   * correct attributes etc.
   *
   * @param name the name of the object returned
   * @param attributes the list of attributes to include
   * @param toCache attributes to format
   * @return the formatted attributes, or null if the toCache is null
   * @throws javax.naming.NamingException
   */
  protected Attributes formatResults(LdapName name,String[] attributes,
                                     Attributes toCache)
      throws NamingException {
    if (toCache == null)
      return null;
    Set<String> all = null;
    if (attributes != null) {
      all = new HashSet<String>(Arrays.asList(attributes));
    }
    return formatResults(name,attributes,all,toCache);
  }

  /**
   * Format results returned from the cache/directory, applying the
   * correct attributes etc.
   *
   * @param name the name of the object returned
   * @param required the list of attributes to include
   * @param attributes the set of attributes to check
   * @param toCache attributes to format
   * @return the formatted attributes, or null if the toCache is null
   * @throws javax.naming.NamingException
   */
  protected Attributes formatResults(LdapName name, String[] required,
      Set<String> attributes,
      Attributes toCache)
      throws NamingException {
    if (toCache == null)
      return null;
    Attributes toReturn = new BasicAttributes();
    List<String> missingAttrs = new LinkedList<String>();

    // The dn attribute is built as object name plus base, e.g. "cn=a" and base "o=x" give
    // "cn=a,o=x"; with an empty base the object name is used alone.
    if (toCache.get("dn") == null) {
      String base = getNameInNamespace();
      String objectName = getNameFromKey(name);
      String dn = ((base.length() == 0) ? (objectName) : objectName + "," +
                                                         base);
      Attribute dnAtt = new BasicAttribute("dn", dn);
      toCache.put(dnAtt);
    }

    // With no attribute list the directory was asked for everything, so the set is marked complete
    // unless it was flagged incomplete during a cache-only refresh.
    if (attributes == null) {
      Logger.FINER.log(this, "Returning all available attributes");
      if (toCache.get(INCOMPLETE_SET) != null) {
        Logger.FINE.log(this, "Incomplete attribute set for {0}", name);
      } else {
        Logger.FINEST.log(this, "Complete attribute set for {0}", name);
        toCache.put(new BasicAttribute(COMPLETE_SET, true, false));
      }

    } else {
      for (String attribute : attributes) {
        if (toCache.get(attribute) == null) {
          Logger.FINER.log(this, "Attribute {0} not in directory", attribute);
          missingAttrs.add(attribute);
        }
      }
      for (String missingAttr : missingAttrs) {
        // Requested attributes the directory lacks are stored as filler, so the next cache lookup
        // counts them as present and does not go back to the directory.
        toCache.put(new BasicAttribute(missingAttr, FILLER_OBJECT));
      }
    }
    if (required == null) {
      // The clone keeps the returned set separate from the set that may be cached.
      toReturn = (Attributes) toCache.clone();
    } else {
      for (String attribute : required) {
        if (toCache.get(attribute) != null) {
          toReturn.put(toCache.get(attribute));
        }
      }
    }

    return getRealAttributes(toReturn);
  }

  /**
   * Get attributes from cache. This will not return subtypes of an
   * attribute, instead it will only return exact id matches.
   *
   * @param name the DN of the object to retrieve
   * @param attributes the attributes to return
   * @return the requested attributes for the requested object
   *         null if this item is not found
   *
   * @throws PartialResultException some, but not all attributes requested
   *                              found in cache
   * @throws NamingException
   *
   * @see #getFromDirectory
   * @see #get
   */
  protected Attributes getFromCache(LdapName name,
                                    String[] attributes)
      throws NamingException {
    if (!Logger.FINER.skipLog(this)) {
      Logger.FINER.log(this,"Querying cache for \"{0}\" [{1}]",
                       new Object[]{name,
                       (attributes != null)?Arrays.asList(attributes):"null"});
    }
    Attributes fromCache = cache.get(name);
    boolean isComplete = false;
    Attributes toReturn = new BasicAttributes();
    if (fromCache != null) {
      // An empty request list on a cached entry always succeeds with an empty set.
      if (attributes != null && attributes.length == 0) {
        return toReturn;
      }
      isComplete = true;
      // A full request can only be answered from an entry marked complete.
      if (!getKnownComplete(fromCache) && attributes == null) {
        isComplete = false;
      } else if (attributes == null) {
        toReturn = (Attributes) fromCache.clone();
      } else {
        for (String attribute : attributes) {

          if (fromCache.get(attribute) == null) {
            Logger.FINER.log(this,"Cache miss for attribute {0} of \"{1}\"",
                             new Object[]{attribute,name});
            // A missing attribute on a complete entry means the directory has none, so the miss is
            // not treated as partial.
            if (!getKnownComplete(fromCache)) {
              isComplete = false;
              break;
            } else {
              Logger.FINER.log(this,"Ignoring miss {0} of \"{1}\", "+
                               "all atts cached",new Object[]{attribute,name});
            }
          } else {

            Logger.FINER.log(this,"Cache hit for attribute {0} of \"{1}\"",
                             new Object[]{attribute,name});
            toReturn.put(fromCache.get(attribute));
          }
        }
      }
      if (!isComplete) {
        Logger.FINER.log(this, "Partial cache hit for \"{0}\"", name);
        PartialResultException pre = new PartialResultException();
        // The found attributes travel with the exception so that searchCache can still evaluate
        // its filter on them.
        pre.setResolvedObj(getRealAttributes(toReturn));
        throw pre;
      }
      Logger.FINE.log(this, "Cache hit for \"{0}\"", name);
      Logger.FINEST.log(this, "From cache: {0}", fromCache);
      toReturn = getRealAttributes(toReturn);
    } else if (cache.containsKey(name)) {
      Logger.FINER.log(this, "Empty cache value for \"{0}\"", name);
      toReturn = null;
    } else {
      Logger.FINE.log(this, "Cache miss for \"{0}\"", name);
      toReturn = null;
    }
    return toReturn;
  }

  /**
   * Get attributes from directory, optionally filtering for
   * specific attributes.
   *
   * @param name the DN of the object to retrieve
   * @param attributes the attributes to return
   * @return the requested attributes for the requested object
   *         null if this item is not found
   * @see #getFromCache
   * @see #get
   */
  protected Attributes getFromDirectory(LdapName name,
                                        String[] attributes)
      throws NamingException {
    Attributes fromDirectory = null;
    String objectName = null;
    try {
      objectName = getNameFromKey(name);
      Logger.FINE.log(this, "Querying directory for \"{0}\"", objectName);
      // A null attribute list asks the directory for all attributes.
      fromDirectory = directory.getAttributes(objectName, attributes);
      Logger.FINE.log(this, "Directory hit for \"{0}\"", objectName);
      Logger.FINEST.log(this, "From directory: \"{0}\"", fromDirectory);
    } catch (javax.naming.NameNotFoundException nnfe) {
      Logger.FINE.log(this, "\"{0}\" not in directory", objectName);
      fromDirectory = null;
    } catch (NamingException ne) {
      Logger.throwing(this, "Error getting {0} from directory : {1}",
                      new Object[]{name, ne});
      throw ne;
    }
    return fromDirectory;
  }

  /**
   * Update the cache entry for <code>name</code>.
   * The entry of <code>name</code> is queried first for
   * any attributes known to be in the directory.
   * The directory is then queried for the complete set.
   * The attributes are merged and updated in the cache.
   *
   * @param name the DN of the object to rfresh
   * @param required requested attributes list
   * @param controls operation controls
   * @return the requested attributes post-refresh
   * @throws NameNotFoundException If the initial cache entry is not found
   * @throws NamingException any other error in trying to update the data
   *
   * @see #mergePut
   * @see #getFromCache
   * @see #getFromDirectory
   */
  protected Attributes refreshEntry(LdapName name, String[] required,
                                    DirectoryControls controls)
      throws NamingException {
    DirectoryControls currentControls =
        this.controls.merge(controls);
    Attributes fromCache = cache.get(name);
    if (fromCache == null) {
      Logger.FINE.log(this, "Data in cache is null for \"{0}\" on refresh",
                      name);
      throw new javax.naming.NameNotFoundException(name.toString());
    }
    if (currentControls.isSet(SKIP_DIRECTORY)) {
      Logger.FINE.log(this,
                      "Refresh for \"{0}\" failed, skip directory flag set",
                      name);
      // Works on a clone so the incomplete flag does not change the cached entry; the flag keeps
      // formatResults from marking the copy complete.
      Attributes cacheCopy = (Attributes) fromCache.clone();
      cacheCopy.put(INCOMPLETE_SET,true);
      Attributes toReturn = formatResults(name, required, cacheCopy);
      // Set on the returned set too, because getRealAttributes does not carry it over.
      toReturn.put(INCOMPLETE_SET,true);
      return toReturn;
    }
    Set<String> attributes = new HashSet<String>();
    // Every attribute already cached is re-read along with the requested ones, so the refreshed
    // entry is no narrower than before.
    NamingEnumeration<String> ids = fromCache.getIDs();
    while (ids.hasMore()) {
      attributes.add(ids.next());
    }
    if (required != null && required.length > 0) {
      attributes.addAll(Arrays.asList(required));
    }
    Attributes fromDirectory =
        getFromDirectory(name, (required == null) ? null :
                         attributes.toArray(new String[attributes.size()]));
    Attributes toReturn = formatResults(name, required,
                                        (required == null) ? null : attributes,
                                        fromDirectory);
    // Gets only the call's controls; mergePut merges them with the instance controls itself.
    mergePut(name, fromDirectory, controls);
    Logger.FINE.log(this, "Refreshed cache entry \"{0}\"", name);
    return toReturn;
  }

  /**
   * Check the attribute set for the cached "completeness" attribute.
   *
   * @param attributes the attribute set to check
   * @return true if the <code>attributes</code> instance has the
   *         cached "completeness" attribute enabled
   *
   * @see #COMPLETE_SET
   */
  protected boolean getKnownComplete(Attributes attributes) {
    Attribute completeAtt = attributes.get(COMPLETE_SET);
    if (completeAtt == null) {
      return false;
    }
    Object completeObj;
    try {
      completeObj = completeAtt.get();
      // Anything other than a Boolean true, including a missing value, counts as incomplete.
      if (!(completeObj instanceof Boolean)) {
        return false;
      }
      return ((Boolean) completeObj).booleanValue();
    } catch (NamingException ne) {
      Logger.throwing(this, "Checking completeness failed : {0}",
                      new Object[]{ne});
    }
    return false;
  }

  /**
   * Get a set of "real" attributes.  This method handles the removal
   * of the "complete" and "filler" items and also fixes DirectoryAttribute
   * case settings.
   *
   * @param attributes the attributes to convert
   * @return the real attributes
   * @throws NamingException error trying to read the attributes
   * @see #ignoreAttValueCase
   */
  protected Attributes getRealAttributes(Attributes attributes)
      throws NamingException {
    Attributes realAttributes = new BasicAttributes( /*ignoreCase*/true);
    NamingEnumeration<? extends Attribute> atts = attributes.getAll();
    while (atts.hasMore()) {
      Attribute origAtt = atts.next();
      if (origAtt == null) {
        continue;
      } else if (origAtt.getID().equals(COMPLETE_SET)) {
        continue;
      } else if (origAtt.size() > 0 && origAtt.get() == FILLER_OBJECT) {
        continue;
      }
      // The DN is stored as a plain string relative to the base,
      // unless absolute names are forced
      if (origAtt.getID().equalsIgnoreCase("dn")) {
        boolean forceFullDNs = controls.getBooleanValue("search.FORCE_ABSOLUTE_DN",0);
        if (!forceFullDNs) {
          // The dn is returned relative to the directory base; getPartialName throws if the base
          // is not in the value.
          realAttributes.put("dn", getPartialName((String) origAtt.get()));
          continue;
        }
      }
      boolean valCase = !(ignoreAttValueCase(origAtt.getID()));
      realAttributes.put(new DirectoryAttribute(origAtt,valCase));
    }
    return realAttributes;
  }

  /**
   * Returns true if the value case for the attribute is to be ignored
   * or false otherwise.
   *
   * @param name the name of the attribute
   * @return true if the value case is to be ignored and false otherwise
   * @throws NamingException if any error occurs getting the control value
   */
  protected boolean ignoreAttValueCase(String name) throws NamingException {
    Attribute control = controls.get("search.CASE_SENSITIVE_VALUES");
    if (control == null) {
      return true;
    }
    NamingEnumeration attEnm = control.getAll();
    while (attEnm.hasMore()) {
      Object o = attEnm.next();
      if (o instanceof String) {
        if (((String)o).equalsIgnoreCase(name)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Put a set of attributes into the cache using the instance controls.
   *
   * @param name the DN of the object to store
   * @param attributes the attributes to store
   *
   * @see #mergePut
   */
  public void put(LdapName name, Attributes attributes) throws NamingException {
    put(name, attributes, controls);
  }

  /**
   * Put a set of attributes into the cache.
   *
   * @param name the DN of the object to store
   * @param attributes the attributes to store
   * @param env cache controls
   *
   * @see #mergePut
   */
  public void put(LdapName name, Attributes attributes,
                  Hashtable env) throws NamingException {
    try {
      super.put(name, attributes, env);
    } catch (Exception e) {
      NamingException ne = new NamingException(e.getMessage());
      ne.setRootCause(e);
      throw ne;
    }
  }

  /**
   * Put a set of attributes into the cache.
   *
   * @param name the DN of the object to store
   * @param attributes the attributes to store
   * @param controls performance controls
   *
   * @see #mergePut
   */
  public void put(LdapName name, Attributes attributes,
                  DirectoryControls controls) throws NamingException {
    DirectoryControls currentControls = this.controls.merge(controls);
    try {
      DirectoryControls cacheControls = currentControls.getByPrefix("cache");
      super.put(name, attributes, cacheControls.asHashtable());
    } catch (Exception e) {
      NamingException ne = new NamingException(e.getMessage());
      ne.setRootCause(e);
      throw ne;
    }
  }

  /**
   * Merge a set of attributes into the cache. Attributes already cached
   * for the object and not present in <code>attributes</code> are kept.
   *
   * @param name the DN of the object to store
   * @param attributes the attributes to store
   * @param controls performance controls
   *
   * @see #put
   */
  protected void mergePut(LdapName name, Attributes attributes,
                          DirectoryControls controls) throws NamingException {
    DirectoryControls currentControls =
        this.controls.merge(controls);
    Attributes cached;
    // The read, merge and store run under one write lock, so two concurrent merges cannot
    // overwrite each other's attributes.
    synchronized (cache) {
      cache.takeWriteLock();
      try {
        if (attributes != null) {
          cached = cache.get(name);
          if (cached != null) {
            NamingEnumeration<? extends Attribute> all = cached.getAll();
            while (all.hasMore()) {
              Attribute attInCache = all.next();
              // Newly fetched attributes win; cached ones are added only where the new set has no
              // attribute with that ID.
              if (attributes.get(attInCache.getID()) == null) {
                attributes.put(attInCache);
              }
            }
          }
        }
        DirectoryControls cacheControls = currentControls.getByPrefix("cache");
        super.put(name, attributes, cacheControls.asHashtable());
      } catch (Exception e) {
        NamingException ne = new NamingException(e.getMessage());
        ne.setRootCause(e);
        throw ne;
      } finally {
        cache.releaseWriteLock();
      }
    }
  }

  /**
   * Get the name of the object from the DN key.
   * Normally this will be the key itself, but can be overridden
   * for fancy DN->name mapping.
   *
   * @param key the DN
   * @return the name corresponding to the given DN
   *
   * @throws NamingException any error trying to read the real name
   */
  protected String getNameFromKey(LdapName key) throws NamingException {
    boolean forceFullDNs = controls.getBooleanValue("search.FORCE_ABSOLUTE_DN",0);
    // Without the absolute-DN control the key is used as it is; with it the base is removed, so
    // the name is relative to the directory context.
    if (!forceFullDNs) {
      return key.toString();
    }
    return getPartialName(key.toString());
  }

  protected String getNameInNamespace() throws NamingException {
    return directory.getNameInNamespace();
  }

  /**
   * Take a partial DN and turn it into a full DN
   */
  public String getFullDN(String name) throws NamingException {
    String baseDN = getNameInNamespace();
    if (baseDN == null || baseDN.length() == 0) {
      return name;
    }
    // A name already ending in the base is returned unchanged, so applying this twice does not add
    // the base twice.
    if (name.endsWith(baseDN)) {
      return name;
    }
    return name + "," + baseDN;
  }

  /**
   * Take a full dn and turn it into a partial DN
   */
  public String getPartialName(String dn) throws NamingException {
    if (dn == null || dn.length() == 0) {
      return "";
    }
    String baseDN = getNameInNamespace();
    if (baseDN == null || baseDN.length()==0) {
      return dn;
    }
    if (dn.equalsIgnoreCase(baseDN)) {
      return "";
  }
    // Removes every occurrence of ",base", not only the last one.
    if (dn.contains("," + baseDN)) {
      return dn.replace("," + baseDN, "");
  }
    throw new javax.naming.NameNotFoundException(
        "Not found " + baseDN + " in " + dn);
  }

  /**
   * Get the cached controls.
   * These can be used to store controls for later retrieval and
   * re-use or for querying method results.
   *
   * @return the cached controls
   */
  public DirectoryControls getControls() {
    return controls;
  }

  /**
   * Set the directory to use for filling in results not in the cache.
   *
   * @param directory the directory to search
   */
  public void setDirectory(DirContext directory) {
    this.directory = directory;
  }

  /**
   * Get the directory used for filling in results not in the cache.
   *
   * @return the directory to search
   */
  public DirContext getDirectory() {
    return directory;
  }
}

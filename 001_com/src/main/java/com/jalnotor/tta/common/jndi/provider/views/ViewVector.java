package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.cid.common.ObjectPool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Represents a set of view states as tag/value pairs.
 * <p>The <code>CompositeName</code> of a ViewVector lists its tags and values
 * ordered by tag name, regardless of the order in which they were added, so
 * ViewVectors can be compared by simple string comparison. The name is built
 * lazily by getName() and cached until the set of states changes.
 * <p>
 * Access to the internal table and name is guarded by read/write locks.
 */
public class ViewVector implements Cloneable, Serializable {
  
  private static final long serialVersionUID = 7599976125750320761L;

  private HashMap<String, String> table;
  private Name name;
  private transient String string;
  private ObjectPool pool;
  
  private final ReentrantReadWriteLock changeLock = new ReentrantReadWriteLock(true);
  private final ReentrantReadWriteLock nameLock = new ReentrantReadWriteLock(true);

  /**
   * Constructs an empty <code>ViewVector</code>
   */
  public ViewVector(ObjectPool pool) {
    this(pool, 15);
  }
  /**
   * Constructs an empty <code>ViewVector</code> with a specific capacity 
   *
   * @param capacity the initial capacity of the tag table
   */
  public ViewVector(ObjectPool pool, int capacity) {
    this(pool, capacity, 0.75f);
  }
  
  public ViewVector(ObjectPool pool, int capacity, float loadFactor) {
    this.pool = pool;
    this.table = new HashMap<String, String>(capacity, loadFactor);
  }

  /**
   * Constructs a vector from a JNDI name / enumeration.
   * <p>For each tag name, the next value is expected to be the associated
   * string. If the last tag does not have a value, it is ignored.
   *
   * @param keys the enumeration of key/value strings
   */
  public ViewVector(ObjectPool pool, Enumeration keys) {
    this(pool, 15);
    // Elements alternate between key and value; a trailing key with no value is dropped.
    while (keys.hasMoreElements()) {
      final String key = (String) keys.nextElement();
      if (keys.hasMoreElements()) {
        final String value = (String) keys.nextElement();
        setTag(key, value);
      }
    }
  }

  /**
   * Constructs a vector from an enumeration of key/value strings, sized for
   * the expected number of tags.
   *
   * @param expectedTags the expected number of tags
   * @param keys the enumeration of key/value strings
   */
  public ViewVector(ObjectPool pool, int expectedTags, Enumeration keys) {
    // Sized at 1.5 times the expected tag count with a load factor of 1.0, so that the expected
    // tags fit without a rehash; for example, 10 tags give a capacity of 15.
    this(pool, (int) (expectedTags * 1.5f), 1.0f);
    while (keys.hasMoreElements()) {
      final String key = (String) keys.nextElement();
      if (keys.hasMoreElements()) {
        final String value = (String) keys.nextElement();
        setTag(key, value);
      }
    }
  }
  
  /**
   * Contructs a vector from a pre-existing vector.
   * <p>The tag table and name are copied; the pool is shared with the
   * given vector.
   *
   * @param baseVector the vector to base this upon
   */
  public ViewVector(ViewVector baseVector) {
    // The name and the table are copied under separate locks, so the copied name may not match the
    // copied table if the base vector changes between the two steps.
    final ReentrantReadWriteLock.ReadLock nameLock = baseVector.nameLock.readLock();
    nameLock.lock();
    try {
      if (baseVector.name != null) {
        name = (Name) baseVector.name.clone();
      }
    } finally {
      nameLock.unlock();
    }
    final ReentrantReadWriteLock.ReadLock changeLock = baseVector.changeLock.readLock();
    changeLock.lock();
    try {
      table = (HashMap<String, String>) baseVector.table.clone();
      pool = baseVector.pool;
      string = baseVector.string;
    } finally {
      changeLock.unlock();
    }
  }
  
  /**
   * Contructs a vector from a pre-existing vector, with more attributes.
   *
   * @param base the vector to base this upon
   * @param moreAttributes the attributes to add to the base set
   */
  public ViewVector(ViewVector base, Enumeration moreAttributes) {
    this(base);
    while (moreAttributes.hasMoreElements()) {
      final String key = (String) moreAttributes.nextElement();
      if (moreAttributes.hasMoreElements()) {
        final String value = (String) moreAttributes.nextElement();
        setTag(key, value);
      }
    }
  }

  /**
   * Gets all tags and their values as alternating elements
   */
  public Iterator<String> getAll() {
    final ReentrantReadWriteLock.ReadLock changeLock = this.changeLock.readLock();
    changeLock.lock();
    try {
      final List<String> keysAndValues = new ArrayList<String>(2 * this.table.size());
      for (Map.Entry<String, String> entry : this.table.entrySet()) {
        keysAndValues.add(entry.getKey());
        keysAndValues.add(entry.getValue());
      }
      return keysAndValues.iterator();
    } finally {
      changeLock.unlock();
    }
  }
  
  /**
   * Gets all sub-vectors of the current ViewVector, i.e. the vectors with
   * one or more of its tags removed
   */
  public Iterator<ViewVector> getComponentVectors() {
    final Collection<ViewVector> components = new HashSet<ViewVector>();
    final ReentrantReadWriteLock.ReadLock changeLock = this.changeLock.readLock();
    changeLock.lock();
    try {
      // A vector with fewer than two tags has no sub-vectors, and this also stops the recursion.
      // For three tags the result holds the three two-tag vectors and the three one-tag vectors.
      if (this.table.size() >= 2) {
        for (String subTagToSkip : this.table.keySet()) {
          final ViewVector component = new ViewVector(this.pool);
          for (String tag : this.table.keySet()) {
            if (!tag.equals(subTagToSkip)) {
              // The table is read here while the read lock is already held; the read lock of a
              // ReentrantReadWriteLock is reentrant, so getValue does not block.
              component.setTagNoPool(tag, getValue(tag));
            }
          }
          components.add(component);
          // recurse on the component vector, adding until there are no more sub states
          for (Iterator<ViewVector> recursion = component.getComponentVectors(); recursion.hasNext();) {
            final ViewVector sub = recursion.next();
            // Sub-vectors reached by different paths compare equal through their sorted names, so
            // each distinct subset is kept only once.
            if (!components.contains(sub)) {
              components.add(sub);
            }
          }
        }
      }
    } finally {
      changeLock.unlock();
    }
    return components.iterator();
  }
  
  @Override
  public boolean equals(Object vector) {
    if ((vector == null) || !(vector instanceof ViewVector)) {
      return false;
    }
    final ViewVector baseVector = (ViewVector) vector;
    // Equality rests on the sorted tag/value string, so two vectors that hold the same pairs are
    // equal whatever the order in which the tags were added.
    return (baseVector.size() == this.size()) && (toString().equals(baseVector.toString()));
  }

  /**
   * Removes a view from the managed views in this ViewVector
   *
   * @param tag the state to remove
   * @return the value of the removed view
   */
  public final String removeTag(String tag) {
    final ReentrantReadWriteLock.WriteLock changeLock = this.changeLock.writeLock();
    changeLock.lock();
    try {
      // removal, remove associated nameString and name
      final String result = this.table.remove(tag);
      if (result == null) {
        return null;
      }
      this.string = null;
      this.name = null;
      return result;
    } finally {
      changeLock.unlock();
    }
  }
  
  public final String setTag(String tag, String longForm) {
    if (this.pool != null) {
      // The tag is replaced by the pooled instance of itself, so that equal tag strings share one
      // object across vectors.
      tag = (String) this.pool.get(tag);
    }
    return setTagNoPool(tag, longForm);
  }
  
  public String setTagNoPool(String tag, String longForm) {
    // Every tag must begin with an underscore; tags that break this rule are rejected before the
    // table or the cached name is touched.
    if (!tag.startsWith("_")) {
      throw new IllegalArgumentException("Tags must start with an underscore character");
    }
    
    final ReentrantReadWriteLock.WriteLock nameLock = this.nameLock.writeLock();
    nameLock.lock();
    final ReentrantReadWriteLock.WriteLock changeLock = this.changeLock.writeLock();
    changeLock.lock();
    try {
      final String result = this.table.put(tag, longForm);
      this.string = null;
      // A new tag is inserted into an existing name in sorted position;
      // a replaced value or a missing name invalidates the name
      if ((result != null) || (this.name == null)) {
        this.name = null;
        return result;
      }
      
      try {
        // The name alternates tag, value, tag, value, so stepping by two visits only the tags. For
        // tags _a and _c, adding _b puts it at index 2, giving _a/v/_b/v/_c/v.
        for (int i = 0, max = this.name.size(); i < max; i += 2) {
          // First the key
          if (this.name.get(i).compareTo(tag) >= 0) {
            // Insert in these positions
            this.name.add(i, longForm).add(i, tag);
            return result;
          }
        }      
        this.name.add(tag).add(longForm);
      } catch (InvalidNameException ex) {
        // Name could not be updated; getName() will regenerate it
        this.name = null;
        return result;
      }
      return result;
    } finally {
      changeLock.unlock();
      nameLock.unlock();
    }
  }
  
  /**
   * Gets the physical value of a view state
   *
   * @param tag the view state to check
   * @return the value of the matched view state or <code>null</code> if not present
   */
  public String getValue(String tag) {
    final ReentrantReadWriteLock.ReadLock changeLock = this.changeLock.readLock();
    changeLock.lock();
    try {
      return this.table.get(tag);
    } finally {
      changeLock.unlock();
    }
  }
  
  /**
   * Gets all view names maintained by this ViewVector in no guaranteed order
   *
   * @return the matching state tags
   */
  public List<String> getTags() {
    final ReentrantReadWriteLock.ReadLock changeLock = this.changeLock.readLock();
    changeLock.lock();
    try {
      final List<String> retValue = new ArrayList<String>(this.table.size());
      for (String tag : this.table.keySet()) {
        retValue.add(tag);
      }
      return retValue;
    } finally {
      changeLock.unlock();
    }
  }

 
  @Override
  public int hashCode() {
    // Hashes the same sorted string that equals compares, which keeps hashCode consistent with
    // equals; any change to the name format changes both.
    return toString().hashCode();
  }

  /**
   * Gets the name of the view set, wrapped in a <code>CompositeName</code>
   * @throws javax.naming.NamingException 
   */
  public CompositeName getName() throws NamingException {
    final ReentrantReadWriteLock.ReadLock readLock = this.nameLock.readLock();
    readLock.lock();
    try {
      // The read lock is released before the write lock is taken, because a ReentrantReadWriteLock
      // cannot upgrade from read to write. Another thread may therefore build the name in the
      // meantime, and it is then built again.
      if (this.name != null) {
        // Already constructed
        return (CompositeName) this.name.clone();
      }
    } finally {
      readLock.unlock();
    }
    
    // Construct and atomically initializing instance field
    final ReentrantReadWriteLock.WriteLock writeLock = this.nameLock.writeLock();
    writeLock.lock();
    try {
      this.name = new CompositeName();
      String key = nextKeyFrom(null);
      while (key != null) {
        // Tags are added in ascending order, followed by their values, which gives the ordered
        // form that equals and hashCode depend on.
        this.name.add(key).add(this.table.get(key));
        key = nextKeyFrom(key);
      }
      return (CompositeName) this.name.clone();
    } finally {
      writeLock.unlock();
    }
  }

  private String getNameString() throws NamingException {
    final StringBuilder builder = new StringBuilder();
    final ReentrantReadWriteLock.ReadLock changeLock = this.changeLock.readLock();
    changeLock.lock();
    try {
      final String firstTag = nextKeyFrom(null);
      if (firstTag != null) {
        builder.append(quote(firstTag)).append('/').append(quote(this.table.get(firstTag)));
        String tag = nextKeyFrom(firstTag);
        while (tag != null) {
          builder.append('/');
          builder.append(quote(tag)).append('/').append(quote(this.table.get(tag)));
          tag = nextKeyFrom(tag);
        }
      }
    } finally {
      changeLock.unlock();
    }
    return builder.toString();
  }
  
  private String quote(String subname) {
    // Names that contain a space or a slash are wrapped in double quotes.
    if ((subname.indexOf(' ') != -1) || (subname.indexOf('/') != -1)) {
      final StringBuilder builder = new StringBuilder();
      return (builder.append("\"").append(subname).append("\"")).toString();
    } else {
      return subname;
    }
  }
  
  /**
   * Gets the name of the view set, with a new leaf component added
   *
   * @param leaf the leaf component to add to the name
   * @throws javax.naming.NamingException 
   */
  public CompositeName getName(String leaf) throws NamingException {
    final ReentrantReadWriteLock.ReadLock readLock = this.nameLock.readLock();
    readLock.lock();
    try {
      if (this.name != null) {
        // The leaf is added to a clone, so the cached name is never extended.
        return (CompositeName) ((Name) this.name.clone()).add(leaf);
      }
    } finally {
      readLock.unlock();
    }
    
    final ReentrantReadWriteLock.WriteLock writeLock = this.nameLock.writeLock();
    writeLock.lock();
    try {
      this.name = new CompositeName();
      for (String key = nextKeyFrom(null); key != null; key = nextKeyFrom(key)) {
        this.name.add(key).add(this.table.get(key));
      }
      return (CompositeName) ((Name) this.name.clone()).add(leaf);
    } finally {
      writeLock.unlock();
    }
  }
  
  /**
   * Gets a full string of the view set
   */
  @Override
  public final String toString() {
    if (this.string != null) {
      return this.string;
    }
    final ReentrantReadWriteLock.WriteLock writeLock = this.nameLock.writeLock();
    writeLock.lock();
    try {
      // The result is cached until setTag or removeTag clears it. If the name cannot be built, an
      // empty string is returned and nothing is cached.
      this.string = getName().toString();
      return this.string;
    } catch (NamingException exception) {
      // Falls back to an empty string below
    } finally {
      writeLock.unlock();
    }
    return (this.string != null) ? this.string : "";
  }

  /**
   * Gets the number of view states managed
   */
  public int size() {
    final ReentrantReadWriteLock.ReadLock changeLock = this.changeLock.readLock();
    changeLock.lock();
    try {
      return this.table.size();
    } finally {
      changeLock.unlock();
    }
  }

  /**
   * Determines if this ViewVector contains a given view state
   *
   * @param stateTag the view state to check
   * @return
   * <code>true</code> if this ViewVector contains the given view state,
   * <code>false</code> otherwise
   */
  public boolean containsTag(String stateTag) {
    final ReentrantReadWriteLock.ReadLock changeLock = this.changeLock.readLock();
    changeLock.lock();
    try {
      return this.table.containsKey(stateTag);
    } finally {
      changeLock.unlock();
    }
  }

  /**
   * Returns the smallest key greater than the given key, or the smallest key of all when the key
   * is null, and null when there is none. Each call scans the whole table, so walking every tag
   * costs quadratic time in the number of tags.
   */
  private String nextKeyFrom(String key) {
    // Returns the next key according to the natural ordering (lowest to highest)
    String minKeySubject = null;

    final ReentrantReadWriteLock.ReadLock changeLock = this.changeLock.readLock();
    changeLock.lock();
    try {
      for (String subject : this.table.keySet()) {
        if (((key == null) || (subject.compareTo(key) > 0))
            && ((minKeySubject == null) || (subject.compareTo(minKeySubject) < 0))) {
          minKeySubject = subject;
        }
      }
    } catch (ConcurrentModificationException ex) {
      // The table changed while iterating; return the best key found so far
      return minKeySubject;
    } finally {
      changeLock.unlock();
    }
    return minKeySubject;
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // The cached string is transient and is cleared so that it is rebuilt on first use after
    // deserialization.
    this.string = null;
  }
}

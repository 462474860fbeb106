/*
 * Keeps an ordered list of backup primaries and exposes it as a directory context whose names have
 * at most one component. A single name addresses one entry, while an empty name or _all addresses
 * the whole list. Each instance loads the list from the shared store file when it is built. Bind,
 * unbind, modify and rebind change the in-memory list, set the replica serial, rewrite the store,
 * log the change and then fire a naming event unless silent operations are on. For replication,
 * synchroniseOut exports the list as attributes and synchroniseIn on a secondary rebinds the whole
 * list from them. serial() reports the store's timestamp on a primary and the received replica
 * serial on a secondary.
 */
package com.jalnotor.tta.common.jndi.provider.arrayadmin;

import com.jalnotor.cid.common.Lockable;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.PartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.jndi.replication.SynchronisableContext;
import com.jalnotor.tta.server.array.failover.FailoverLogPolicy;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingListener;

/**
 * An ordered list of secondaries acting as backup primaries. Each secondary
 * is kept at a position (priority) in the list.
 * 
 * The list is kept in a single store file, cached statically and guarded by
 * {@link #STORE_LOCK}.
 */
public class BackupPrimaryListContext extends PartialCompositeContext implements
    SynchronisableContext {

  /**
   * Names may have at most this many components; checkFederation rejects deeper ones with
   * CannotProceedException.
   */
  public static final int FEDERATION_DEPTH = 1;
  /**
   * Stands for the whole list; bind, unbind and getAttributes treat an empty name or an empty
   * first component the same way.
   */
  public static final String NAME_ALL = "_all";

  /**
   * Resolved once at class load from the install directory. The store holds one name per line, and
   * lines starting with '#' are skipped on read.
   */
  protected static final String CONFIG_FILE = BasicServerPolicy
      .getBasicServerPolicy().getBootstrapValues().getInstallDir()
      + "/var/info/backup-primaries";

  // Have a static cache of the store...
  private static ArrayList<String> storeCache = new ArrayList<String>();
  /**
   * Timestamp of the store file when the cache was last filled. The starting value of -1 forces
   * the first read to parse the file, and on a primary this value is also the serial.
   */
  private static long storeLastModified = -1;
  // Replica Serial number
  private static long replicaSerial = -1;

  /**
   * This instance's working copy. The index is the position, index 0 comes first, and the last
   * element is what is reported as lowest-primary.
   */
  private ArrayList<String> backupPrimaries = new ArrayList<String>();

  // Enforce 'fairness' on the lock
  public static final ReentrantReadWriteLock STORE_LOCK =
      new ReentrantReadWriteLock(true);

  /**
   * The copy starts with an empty list of its own and refills it from the store or the cache, not
   * from other's list.
   */
  public BackupPrimaryListContext(BackupPrimaryListContext other)
      throws NamingException {
    super(other);
    init();
  }

  public BackupPrimaryListContext(Hashtable env) throws NamingException {
    super(env, null);
    init();
  }

  /**
   * Relies on backupPrimaries being empty at this point, because readStoreFile appends parsed
   * lines to it.
   */
  protected void init() throws NamingException {
    // Read the store at every initialisation... just to be sure
    readStoreFile();
  }

  @Override
  protected Object pc_lookupLink(CompositeName name, Continuation cont)
      throws NamingException {
    return pc_lookup(name, cont);
  }

  /**
   * Any name of up to one component resolves to this context itself, whether or not that entry is
   * in the list.
   */
  @Override
  protected Object pc_lookup(CompositeName name, Continuation cont)
      throws NamingException {
    checkFederation(name);
    return this;
  }

  @Override
  protected NamingEnumeration pc_listBindings(CompositeName name,
      Continuation cont) throws NamingException {

    // Iterates a snapshot, so later changes to the list don't disturb an enumeration in progress;
    // next() consumes the snapshot from its head.
    final List currentBindings = (List)backupPrimaries.clone();

    return new NamingEnumeration() {

      @Override
      public Object next() throws NamingException {
        if (currentBindings.size() == 0) {
          throw new NoSuchElementException();
        }
        String name = (String)currentBindings.remove(0);
        // Each result carries the entry's attributes, fetched by name at the moment next() is
        // called.
        return new SearchResult(name, null, getAttributes(name));
      }

      @Override
      public Object nextElement() {
        try {
          return next();
        } catch (NamingException e) {
          // Enumeration allows no checked exception, so a lookup failure surfaces as
          // NoSuchElementException.
          throw new NoSuchElementException(e.getMessage());
        }
      }

      @Override
      public boolean hasMore() throws NamingException {
        return currentBindings.size() > 0;
      }

      @Override
      public boolean hasMoreElements() {
        try {
          return hasMore();
        } catch (NamingException e) {
          return false;
        }
      }

      @Override
      public void close() throws NamingException {
        currentBindings.clear();
      }
    };
  }

  @Override
  protected Attributes pc_getAttributes(CompositeName name,
      String[] attributeArray, Continuation cont) throws NamingException {
    checkFederation(name);

    Attributes retVal = new BasicAttributes();
    boolean primariesOnly = false;

    // _all only?
    if (name.size() == 0 || name.get(0).length() == 0
        || name.toString().equalsIgnoreCase(NAME_ALL)) {

      // primaries-only takes effect only when it is the sole requested attribute. It then returns
      // just the primary-N values, without lowest-primary, objectclass or serial.
      if (attributeArray != null && attributeArray.length == 1
          && attributeArray[0].equalsIgnoreCase("primaries-only")) {
        primariesOnly = true;
      }

      // With list [a,b,c], a request for {primary-1, lowest-primary} gives primary-1=b and
      // lowest-primary=c. Out-of-range positions such as primary-9 and unrecognised IDs are
      // silently left out.
      if (attributeArray != null && attributeArray.length != 0
          && !primariesOnly) {
        // We check for primary-XX??
        for (String attr : attributeArray) {
          if (attr.equalsIgnoreCase("lowest-primary")) {
            // On an empty list no lowest primary is returned.
            if (!backupPrimaries.isEmpty()) {
              retVal.put(attr, backupPrimaries
                  .get(backupPrimaries.size() - 1));
            }
          } else if (attr.matches("primary\\-\\d+")) {
            // The number after the dash is the list index, so primary-0 is the first entry.
            int position = Integer.parseInt(attr.split("-")[1]);
            if (position >= 0 && position < backupPrimaries.size()) {
              retVal.put(attr, backupPrimaries.get(position));
            }
          }
        }
      } else {
        // Get all primaries as well...
        for (int i = 0; i < backupPrimaries.size(); i++) {
          retVal.put("primary-" + i, backupPrimaries.get(i));
        }
        // Add the lowest
        if (retVal.size() > 0 && !primariesOnly) {
          retVal.put("lowest-primary", backupPrimaries
              .get(backupPrimaries.size() - 1));
        }
      }
    } else {
      // This is a specific primary, check if it's in the list
      if (!backupPrimaries.contains(name.get(0))) {
        throw new NameNotFoundException(name.get(0));
      }
      // Reports the entry's value and its zero-based index; for example, b in [a,b,c] gives
      // position 1.
      int index = backupPrimaries.indexOf(name.get(0));
      retVal.put("primary-", backupPrimaries.get(index));
      retVal.put("position", Integer.valueOf(index));
    }
    
    // add objclass
    if (!primariesOnly) {
      retVal.put(AttributeNames.LCOBJECTCLASS, "generic");
      retVal.put("backuplist-serial", serial(""));
    }

    return retVal;
  }

  @Override
  protected DirContext pc_createSubcontext(CompositeName name, Attributes attrs,
      Continuation cont) throws NamingException {
    checkFederation(name);
    // Creating a subcontext is just a bind. pc_bind ignores the placeholder object and uses only
    // the name and attributes.
    pc_bind(name, new Object(), attrs, cont);
    return this;
  }

  @Override
  protected void pc_bind(CompositeName name, Object obj, Attributes attrs,
      Continuation cont) throws NamingException {
    checkFederation(name);

    // Single primary addition
    if (name.size() != 0 && name.get(0).length() != 0
        && !name.toString().equalsIgnoreCase(NAME_ALL)) {
      // Without a position attribute, the new entry goes to the end.
      int position = backupPrimaries.size();

      if (attrs != null) {
        // Check if pos is set
        javax.naming.directory.Attribute positionAttr =
            attrs.get("position");
        if (positionAttr != null && positionAttr.size() > 0) {
          // The position value must be a String. A number past the end of the list also appends,
          // through addToList.
          String pos = (String)positionAttr.get();
          try {
            position = Integer.parseInt(pos);
          } catch (NumberFormatException e) {
            if (pos.equalsIgnoreCase("lowest-primary")) {
              position = backupPrimaries.size();
            } else {
              throw new InvalidAttributeValueException("Invalid position : '"
                  + pos + "'");
            }
          }
        }
      }

      // addToList rejects duplicates, names that fail the secondary check and negative positions,
      // all before anything is written.
      addToList(name.get(0), position);
    } else {
      // Add `_all`. Expect a complete list
      if (attrs == null) {
        throw new InvalidAttributesException("Attributes cannot be null if "
            + "you're binding a new list");
      }

      // The TreeMap orders entries by position, so they are added from the lowest key up and gaps
      // close; for example, primary-0=a, primary-2=b and primary-5=c become [a,b,c].
      TreeMap<Integer, String> temp = new TreeMap<Integer, String>();
      NamingEnumeration<?> ids = attrs.getIDs();
      String newPrimary = null;

      // Create a map of the existing ones...
      String oldPrimary = null;
      Attribute oldAttr =
          attrs.get("old-backup-primary");
      // Any incoming entry whose name matches old-backup-primary, ignoring case, is dropped from
      // the new list.
      if (oldAttr != null) { oldPrimary = (String)oldAttr.get(); }

      while (ids.hasMore()) {
        String attr = (String)ids.next();
        Attribute curr = attrs.get(attr);
        if (attr.matches("primary\\-\\d+")) {
          int currPos = Integer.parseInt(attr.split("-")[1]);
          String currName = (String)curr.get();
          if (oldPrimary == null || (oldPrimary != null && ! currName.equalsIgnoreCase(oldPrimary))) {
        	  temp.put(currPos, currName);
          }
        } else if (attr.equalsIgnoreCase(AttributeNames.LCOBJECTCLASS)
            || attr.equalsIgnoreCase("lowest-primary")
            || attr.equalsIgnoreCase("backuplist-serial")) {
          // These are the extra attributes that pc_getAttributes emits, so a synchroniseOut result
          // can be bound back unchanged.
          continue;
        } else if (attr.equalsIgnoreCase("new-backup-primary")) {
          // Add new primary, but later
          newPrimary = curr.get().toString();
        } else if (attr.equalsIgnoreCase("old-backup-primary")) {
          // Ignore this...we take care of it above
          continue;
        } else {
          // Any other attribute aborts the bind before the current list is touched.
          throw new InvalidAttributesException("Invalid attribute '" + attr
              + "'");
        }
      }

      // new-backup-primary takes the key after the highest position; keys 0 and 3 give it key 4,
      // which lands at the end of the list.
      if (newPrimary != null) {
        if (temp.size() == 0) {
          temp.put(0, newPrimary);
        } else {
          temp.put(temp.lastKey().intValue() + 1, newPrimary);
        }
      }

      // The snapshot lets a failed rebuild put the old list back; nothing has been written to the
      // store at this point.
      ArrayList<String> previous = (ArrayList<String>)backupPrimaries.clone();
      backupPrimaries.clear();
      try {
        for (Map.Entry<Integer, String> curr : temp.entrySet()) {
          // No secondary check here: a whole list is taken as given, but duplicate names still
          // throw, restoring the previous list.
          addToList(curr.getValue(), curr.getKey(), false);
        }
      } catch (NamingException e) {
        backupPrimaries = previous;
        throw e;
      }

      // Make the name refer to _all
      if (!name.toString().equalsIgnoreCase(NAME_ALL)) {
        // Appends _all to the caller's own name object, which the logging and event below then
        // read.
        name.add(NAME_ALL);
      }
    }

    // This bind handles both singular as well as entire list.

    // Setup the replicaSerial number
    if (attrs != null) {
      // Only a secondary takes the incoming serial; see setReplicaSerial.
      setReplicaSerial(attrs.get("backuplist-serial"));
    }

    // The store is written before logging and events, so a write failure propagates and skips
    // both. On a primary the write also moves the serial.
    writeStoreFile();

    // Log messages, according to what we did above
    if (name.size() != 0 && name.get(0).length() != 0) {
      // An empty name has become _all above and so logs as a list update; only a name whose first
      // component is empty reaches the created branch.
      if (name.get(0).equals(NAME_ALL)) {
        // Updated whole list
        FailoverLogPolicy.POLICY.updatedBackupPrimaryList(backupPrimaries);
      } else {
        // Added a primary
        FailoverLogPolicy.POLICY.addedToBackupList(name.get(0));
      }
    } else {
      // created whole list
      FailoverLogPolicy.POLICY.createdBackupPrimaryList(attrs);
    }

    if (shouldFireChangeEvent()) {
      if (attrs != null) {
        // Adds the current serial and objectclass to the caller's attrs before they go out with
        // the event.
        attrs.put("backuplist-serial", serial(""));
        attrs.put(AttributeNames.LCOBJECTCLASS, "generic");
      }
      fireObjectAddedEvent(name, null, attrs, changeID());
    }
  }

  @Override
  protected void pc_destroySubcontext(CompositeName name, Continuation cont)
      throws NamingException {
    checkFederation(name);
    pc_unbind(name, cont);
  }

  @Override
  protected void pc_unbind(CompositeName name, Continuation cont)
      throws NamingException {
    checkFederation(name);

    // Read before removal so the removed event describes the entry or list as it was. For a
    // specific name that is absent, this call already throws NameNotFoundException.
    Attributes attrs = pc_getAttributes(name, null, cont);
    if (name.size() != 0 && name.get(0).length() != 0
        && !name.toString().equalsIgnoreCase(NAME_ALL)) {
      // Remove particular one
      if (!backupPrimaries.contains(name.get(0))) {
        throw new NameNotFoundException(name.get(0));
      }

      backupPrimaries.remove(name.get(0));
    } else {
      backupPrimaries.clear();
      // Make the name refer to _all
      if (!name.toString().equalsIgnoreCase(NAME_ALL)) {
        name.add(NAME_ALL);
      }
    }

    // On a secondary this fetches the serial from the current primary before the store is
    // rewritten.
    syncReplicaSerial();
    writeStoreFile();

    if (name.size() != 0 && name.get(0).length() != 0
        && !name.get(0).equalsIgnoreCase(NAME_ALL)) {
      FailoverLogPolicy.POLICY.removedFromBackupList(name.get(0));
    } else {
      // cleared the whole list
      FailoverLogPolicy.POLICY.clearedBackupPrimaryList();
    }

    if (shouldFireChangeEvent()) {
      fireObjectRemovedEvent(name, null, attrs, changeID());
    }
  }

  @Override
  protected void pc_modifyAttributes(CompositeName name, int op,
      Attributes attr, Continuation cont) throws NamingException {
    int oldIndex = 0;
    int newIndex = 0;

    checkFederation(name);

    // Any change is for a specific entry in the list...
    if (name.size() != 0 && name.get(0).length() != 0
        && !name.toString().equalsIgnoreCase(NAME_ALL)) {
      if (!backupPrimaries.contains(name.get(0))) {
        throw new NameNotFoundException(name.get(0));
      }

      if (attr == null) {
        throw new InvalidAttributesException(
            "Attribute 'position' is required but not found");
      }
      // Just check if pos is changed
      Attribute posAttr =
          attr.get("position");
      if (posAttr == null || posAttr.size() == 0) {
        throw new InvalidAttributesException(
            "Attribute 'position' is required but not found");
      }
      // position accepts an integer or lowest-primary; lowest-primary maps to the list size, which
      // addToList turns into an append.
      String pos = (String)posAttr.get();
      try {
        newIndex = Integer.parseInt((String)posAttr.get());
      } catch (NumberFormatException e) {
        if (pos.equalsIgnoreCase("lowest-primary")) {
          newIndex = backupPrimaries.size();
        } else {
          throw new InvalidAttributeValueException("Invalid position : '" + pos
              + "'");
        }
      }
      oldIndex = backupPrimaries.indexOf(name.get(0));

      // Only if it's moved...
      if (newIndex != oldIndex) {
        String moved = backupPrimaries.remove(oldIndex);
        try {
          // addToList reruns the secondary and negative-position checks; if it fails, the entry
          // goes back to its old index.
          addToList(moved, newIndex);
        } catch (NamingException e) {
          backupPrimaries.add(oldIndex, moved);
          throw e;
        }
      }

      // Setup the replicaSerial number
      setReplicaSerial(attr.get("backuplist-serial"));

      writeStoreFile();

      FailoverLogPolicy.POLICY.changedBackupList(name.get(0), oldIndex,
          newIndex);

      if (shouldFireChangeEvent()) {
        // The old state in the event holds only the previous position.
        Attributes oldAttr = new BasicAttributes("position", oldIndex);
        oldAttr.put(AttributeNames.LCOBJECTCLASS, "generic");
        attr.put(AttributeNames.LCOBJECTCLASS, "generic");
        attr.put("backuplist-serial", serial(""));
        fireObjectChangedEvent(name, null, oldAttr, null, attr, changeID());
      }
    } else {
      // A whole-list name can't be modified here; bind or rebind replaces the list instead.
      throw new OperationNotSupportedException();
    }
  }

  @Override
  protected void pc_rebind(CompositeName name, Object obj, Attributes attrs,
      Continuation cont) throws NamingException {
    checkFederation(name);
    // The named entry is removed first so pc_bind won't reject it as already bound. For a
    // whole-list name this remove usually finds nothing, and pc_bind restores the previous list
    // itself on failure.
    String oldName = name.size() > 0 ? name.get(0) : null;
    int oldIndex = oldName != null ? backupPrimaries.indexOf(oldName) : -1;
    if (name.size() > 0) {
      backupPrimaries.remove(name.get(0));
    }
    try {
      pc_bind(name, null, attrs, cont);
    } catch (NamingException e) {
      // The removed entry is put back at its old index only if the failed bind left it absent and
      // that index still fits the list.
      if (oldIndex >= 0 && !backupPrimaries.contains(oldName)
          && oldIndex <= backupPrimaries.size()) {
        backupPrimaries.add(oldIndex, oldName);
      }
      throw e;
    }
  }

  @Override
  protected NamingEnumeration pc_search(CompositeName name, String filter,
      Object[] filterArgs, SearchControls cons, Continuation cont)
      throws NamingException {
    throw new OperationNotSupportedException();
  }

  @Override
  protected NamingEnumeration pc_search(CompositeName name,
      Attributes matchingAttributes, String[] attributesToReturn,
      Continuation cont) throws NamingException {
    throw new OperationNotSupportedException();
  }

  @Override
  public void addNamingListener(Name target, String filter,
      Object[] filterArgs, SearchControls ctls, NamingListener l)
      throws NamingException {
    addListener(target, filter, filterArgs, ctls, l, getContinuation());
  }

  @Override
  public void removeNamingListener(NamingListener l) throws NamingException {
    removeListener(l);
  }

  /**
   * Exports the whole list in the attribute form that pc_bind accepts back: primary-N entries,
   * lowest-primary, objectclass and serial.
   */
  public Serializable synchroniseOut() throws NamingException {
    return pc_getAttributes(new CompositeName(), null, getContinuation());
  }

  /**
   * data must be Attributes, as produced by synchroniseOut. The empty name makes pc_rebind replace
   * the whole list and take the serial from backuplist-serial.
   */
  public Runnable synchroniseIn(Object data, boolean inTxn)
      throws NamingException {

    if (!(data instanceof Attributes)) {
      throw new NamingException("Cannot synchonise with : " + data);
    }

    // We should be a secondary
    if (ArrayAdminUtil.isSecondary(BasicServerPolicy.getBasicServerPolicy()
        .getPeerDNSName())) {
      Attributes backups = (Attributes)data;
      pc_rebind(new CompositeName(), null, backups, getContinuation());
    } else {
      throw new NamingException("Primary cannot accept backuplist sync");
    }

    // Nothing is deferred, so the returned task does nothing.
    return new Runnable() {
      public void run() {
      }
    };
  }

  /**
   * Tasks run under the store's write lock. Because the lock is reentrant, and a write-lock holder
   * may also take the read lock, the task can still call readStoreFile and writeStoreFile.
   */
  public Lockable lock() throws NamingException {
    return new Lockable() {
      public void runWithLock(Runnable task) {

        Lock lock = STORE_LOCK.writeLock();
        lock.lock();
        try {
          task.run();
        } finally {
          // Release the lock
          lock.unlock();
        }
      }
    };
  }

  /**
   * target is not consulted; every call gives this one list's serial.
   */
  public long serial(String target) throws NamingException {
    // Primary synchs from store's lastModified and secondary form replicaSerial
    return ArrayAdminUtil.isPrimary(BasicServerPolicy.getBasicServerPolicy()
        .getPeerDNSName()) ? storeLastModified : replicaSerial;
  }

  /**
   * delta is ignored. The serial moves only when the store is written on a primary or a serial is
   * received on a secondary.
   */
  public long incrementSerial(String target, long delta) throws NamingException {
    return serial(target);
  }

  public String getNameSpaceID() throws NamingException {
    return "backuplist";
  }

  /**
   * Clears only the in-memory list; the store file keeps its contents until the next write, such
   * as flush().
   */
  public void purge() throws NamingException {
    backupPrimaries.clear();
  }

  public void flush() throws NamingException {
    writeStoreFile();
  }

  /**
   * Offers exactly one replica, named by the empty string.
   */
  public NamingEnumeration listReplicaNames() throws NamingException {
    // A single, unnamed replica
    return new BaseListEnumerator() {

      private boolean read;
      
      @Override
      public boolean hasMore() {
        return !read;
      }

      @Override
      public Object next() {
        if (!read) {
          read = true;
          return "";
        } else {
          throw new NoSuchElementException();
        }
      }
    };
  }

  private void checkFederation(CompositeName name) throws NamingException {
    if (name.size() > FEDERATION_DEPTH) {
      throw new CannotProceedException();
    }
  }

  private void addToList(String name, int priority) throws NamingException {
    addToList(name, priority, true);
  }

  /**
   * Checks run in this order: duplicate, then secondary (unless disabled), then negative position.
   * The list changes only after all of them pass.
   */
  private void addToList(String name, int priority, boolean checkSecondary)
    throws NamingException {

    if (backupPrimaries.contains(name)) {
      throw new NameAlreadyBoundException(name);
    }

    // Check if this is a secondary...only if we're modifying just one
    if (checkSecondary && !ArrayAdminUtil.isSecondary(name)) {
      throw new NameNotFoundException(name + " not a secondary");
    }

    if (priority < 0) {
      throw new InvalidAttributeValueException("priority cannot be negative");
    }

    // the last resort
    if (backupPrimaries.size() <= priority) {
      backupPrimaries.add(name);
    } else {
      backupPrimaries.add(priority, name);
    }
  }

  /**
   * Events are suppressed only when the environment sets java.naming.useSilentOperations to true,
   * ignoring case; a missing or different value lets them fire.
   */
  private boolean shouldFireChangeEvent() throws NamingException {
    String option =
        (String)getEnvironment().get("java.naming.useSilentOperations");
    return (option == null || !option.equalsIgnoreCase("true"));
  }

  /**
   * A missing or empty attribute leaves the serial alone. Only a secondary stores it, and only
   * from an Integer or Long value, so a String serial is ignored.
   */
  private void setReplicaSerial(Attribute serialAttr) throws NamingException {
    if (serialAttr == null || serialAttr.size() == 0) {
      return;
    }

    // Setup the replicaSerial number
    if (ArrayAdminUtil.isSecondary(BasicServerPolicy.getBasicServerPolicy()
        .getPeerDNSName())) {
      Object serial = serialAttr.get();
      if (serial instanceof Integer || serial instanceof Long) {
        replicaSerial = Long.valueOf(serial.toString());
      }
    }
  }

  /**
   * On a secondary, reads backuplist-serial from the current primary's backuplist context through
   * a remote context. Any failure propagates before the store is rewritten.
   */
  private void syncReplicaSerial() throws NamingException {

    // No need to sync as a primary
    if (ArrayAdminUtil.isPrimary(BasicServerPolicy.getBasicServerPolicy()
        .getPeerDNSName())) {
      return;
    }

    // Form a context to the primary to get the attrs
    Attributes replicaAttrs =
        ArrayAdminUtil.getRemoteContext(ArrayAdminUtil.getCurrentPrimary(),
            ".../_arrayadmin/backuplist/").getAttributes("");

    setReplicaSerial(replicaAttrs.get("backuplist-serial"));
  }

  /**
   * A missing file leaves the list as it is, and an unchanged timestamp reuses the static cache
   * instead of parsing again.
   */
  private void readStoreFile() throws NamingException {
    Lock lock = STORE_LOCK.readLock();
    lock.lock();
    try {
      File configFile = new File(CONFIG_FILE);
      // No need to load anything
      if (!configFile.exists()) {
        return;
      }

      // Check the timestamp
      if (configFile.lastModified() == storeLastModified) {
        // nothing's changed...read from cache
        backupPrimaries = (ArrayList<String>)storeCache.clone();
        return;
      }

      // read the file contents...
      BufferedReader reader = null;
      String line = null;
      try {
        reader = new BufferedReader(new FileReader(configFile));

        // Each line not starting with '#' is trimmed and appended, blank lines included.
        while ((line = reader.readLine()) != null) {
          if (line.trim().startsWith("#")) {
            continue;
          } else {
            backupPrimaries.add(line.trim());
          }
        }

        // Setup the cache...
        storeCache = (ArrayList<String>)backupPrimaries.clone();
        // The cache and timestamp are updated only after a full read, so after an IOException the
        // next call parses the file again.
        storeLastModified = configFile.lastModified();

      } catch (IOException e) {
        FailoverLogPolicy.POLICY
            .backupPrimaryListStoreFailure(e);
        NamingException ne =
            new NamingException("Error while reading stored backup primary "
                + "list");
        ne.setRootCause(e);
        throw ne;
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException e) {
          FailoverLogPolicy.POLICY
              .failedToCloseReader("Backup primary list store, close failed", e);
        }
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Overwrites the store with one name per line and refreshes the static cache, so other instances
   * that see an unchanged timestamp take this list.
   */
  private void writeStoreFile() throws NamingException {

    Lock lock = STORE_LOCK.writeLock();
    lock.lock();
    try {
      File configFile = new File(CONFIG_FILE);

      PrintWriter writer = null;
      try {
        writer = new PrintWriter(new FileWriter(configFile), true);
        for (String name : backupPrimaries) {
          writer.println(name);
        }
        // Set the cache and last modified...
        storeCache = (ArrayList<String>)backupPrimaries.clone();
        // On a primary, this timestamp becomes the serial reported by serial().
        storeLastModified = configFile.lastModified();

      } catch (IOException e) {
        FailoverLogPolicy.POLICY.backupPrimaryListStoreFailure(e);
        NamingException ne =
            new NamingException("Error while writing to backup primary "
                + "list store");
        ne.setRootCause(e);
        throw ne;
      } finally {
        if (writer != null) {
          writer.close();
        }
      }
    } finally {
      lock.unlock();
    }
  }

  @Override
  public String toString() {
    // -2 marks a serial that couldn't be read, distinct from the -1 of one never set.
    long serial = -2;
    try {
      serial = serial("");
    } catch (NamingException e) {
    }

    return String.format("%s - serial: {%d}, contents: {%s}", super.toString(),
        serial, backupPrimaries.toString());
  }
}

/*
 * Represents one file or directory in a FileCache, identified by its canonical path, which every
 * constructor resolves at once so hashCode and equals can use it. list() remembers the previous
 * directory listing and drops cache entries for names that have vanished from it. scan() compares
 * the current disk state with what the previous scan saw, and walks subdirectories recursively
 * through cache.lookup. It collects added, removed and modified names relative to this object into
 * a FileScanResult. A table passed down the recursion makes sure each object is scanned at most
 * once per table.
 */
package com.jalnotor.jndi.provider.file;

import java.io.File;
import java.io.IOException;

public class FileCacheObject extends File {
  private static final long serialVersionUID = -8216554972022489566L;
  private FileCache cache;
  private String canonPath;
  /**
   * Names from the previous list() call, compared against each new listing.
   */
  private String[] lastList;
  /**
   * Directory modification time seen by the last list(); Long.MIN_VALUE never matches a real time,
   * so it forces the next list() to read the directory.
   */
  private long lastListMod = Long.MIN_VALUE;
  /**
   * Read once from the system property filecache.list.optimise; false unless that property is
   * "true".
   */
  static boolean optimiseList = Boolean.getBoolean("filecache.list.optimise");
  /**
   * Maps each child name to its FileCacheObject as of the previous scan; null until the first
   * directory scan.
   */
  private java.util.Hashtable oldContents;
  private long oldmod = Long.MAX_VALUE;
  /**
   * Result of the latest scan, returned again when the same object is reached twice with one
   * table.
   */
  private FileScanResult scanres;

  protected FileCacheObject(File inRoot, FileCache cache)
      throws SecurityException, IOException {
    this(inRoot.getPath(), cache);
  }

  protected FileCacheObject(File inRoot, String inRel, FileCache cache)
      throws SecurityException, IOException {
    super(inRoot, inRel);
    this.cache = cache;
    if (!super.exists()) {
    }
    this.getCanonicalPath();
  }

  protected FileCacheObject(String path, String rel, FileCache cache)
      throws SecurityException, IOException {
    super(path, rel);
    this.cache = cache;
    if (!super.exists()) {
    }
    this.getCanonicalPath();
  }

  protected FileCacheObject(String path, FileCache cache)
      throws SecurityException, IOException {
    super(path);
    this.cache = cache;
    if (!super.exists()) {
    }
    this.getCanonicalPath();
  }

  /**
   * Builds child entries for list(), sharing the parent's cache.
   */
  private FileCacheObject(FileCacheObject inRoot, String inRel)
      throws SecurityException, IOException {
    super(inRoot, inRel);
    this.cache = inRoot.cache;
    this.getCanonicalPath();
  }

  /**
   * Computed once and then cached; hashCode relies on it being set, which every constructor does.
   */
  public String getCanonicalPath() throws IOException {
    if (canonPath == null)
      canonPath = super.getCanonicalPath();
    return canonPath;
  }

  public int hashCode() {
    return canonPath.hashCode() ^ 0x12d591;
  }

  /**
   * Two FileCacheObjects compare by canonical path, and another File is compared by resolving its
   * canonical path. If that resolution throws a checked exception, the comparison falls back to
   * File.equals; runtime exceptions propagate.
   */
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (obj instanceof FileCacheObject)
      return this.canonPath.equals(((FileCacheObject) obj).canonPath);
    try {
      if (obj instanceof File)
        return this.canonPath.equals(((File) obj).getCanonicalPath());
    }
    catch (RuntimeException ex) {
      throw ex;
    }
    catch (Exception ex) {
    }
    return super.equals(obj);
  }

  /**
   * mkdir returns false both when the directory already exists and when it can't be made, and
   * either case becomes an IOException. uncache makes the next list() read the directory again, so
   * the new entry is seen.
   */
  protected FileCacheObject createChild(File newdir)
      throws SecurityException, IOException {
    if (!newdir.mkdir())
      throw new IOException("Could not create directory.");
    uncache();
    return cache.lookup(newdir);
  }

  public void uncache() {
    this.lastListMod = Long.MIN_VALUE;
  }

  public String[] list() throws SecurityException {
    // Captures the previous modification time before it is overwritten, so the test below can tell
    // whether the directory changed.
    long lm = this.lastListMod;
    if (FileCache.unixDirModtimeSemantics())
      this.lastListMod = super.lastModified();
    // The cached listing is reused only when the property is set, a listing exists, unix semantics
    // apply and the modification time is unchanged; after uncache() the MIN_VALUE never matches.
    if (optimiseList && lastList != null &&
        FileCache.unixDirModtimeSemantics() && lm == this.lastListMod) {
      // directory unchanged since the last listing
      return lastList;
    }
    String[] last = super.list();
    if (last != null && lastList != null) {
      // drop cache entries for names that have disappeared
      for (int f = lastList.length - 1; f >= 0; --f) {
        boolean found = false;
        for (int g = last.length - 1; g >= 0; --g) {
          if (lastList[f].equals(last[g])) {
            found = true;
            break;
          }
        }
        if (!found) {
          // Builds an equal object to remove the entry, since equality is by canonical path; a
          // failure resolving that path skips the entry.
          try {
            this.cache.remove(new FileCacheObject(this, lastList[f]));
          }
          catch (IOException ioex) {
          }
        }
      }
    }
    lastList = last;
    return lastList;
  }

  public synchronized FileScanResult scan(java.util.Hashtable contCheck)
      throws SecurityException, IOException, javax.naming.NamingException {
    // Already scanned with this table, e.g. reached through a second root or another path to the
    // same canonical directory, so the earlier result is reused.
    if (contCheck.containsKey(this))
      return scanres;
    scanres = new FileScanResult();

    boolean del = !super.exists();
    long lm = super.lastModified();
    // oldmod starts at Long.MAX_VALUE, so the first scan never reports a modification. For
    // example, lm 1000 gives false and stores 1000, and a later lm of 2000 gives true.
    boolean mod = !del && oldmod < lm;
    oldmod = lm;
    java.util.Hashtable newContents = this.oldContents;
    if (super.isDirectory()) {
      // The directory is re-listed on the first scan, after its modification time grows, or on
      // every scan when directory times can't be relied on. Otherwise the previous contents are
      // scanned again.
      if (this.oldContents == null || mod ||
          !FileCache.unixDirModtimeSemantics()) {
        String[] flist = this.list();
        if (flist != null) {
          newContents = new java.util.Hashtable(flist.length + 1);
          for (int f = 0; f < flist.length; ++f) {
            FileCacheObject fco = cache.lookup(new File(this, flist[f]));
            newContents.put(flist[f], fco);
            javax.naming.Name cn = new javax.naming.CompositeName().add(flist[f]);

            // Names seen last time are taken out of oldContents, so what remains afterwards are
            // names no longer listed. On the first scan every child counts as added.
            if (this.oldContents != null && this.oldContents.containsKey(flist[f])) {
              this.oldContents.remove(flist[f]);
            }
            else
              scanres.add(cn);
            scanres.append(cn, fco.scan(contCheck));
          }
        }
      }
      // The remaining entries are either gone from the listing, or all children when the directory
      // wasn't re-listed. Scanning them lets a deleted child report its own removal, which append
      // turns into a removal of its name.
      if (this.oldContents != null) {
        java.util.Enumeration en = this.oldContents.keys();
        while (en.hasMoreElements()) {
          String key = (String) en.nextElement();
          FileCacheObject fco = (FileCacheObject) this.oldContents.get(key);
          javax.naming.Name cn = new javax.naming.CompositeName().add(key);
          scanres.append(cn, fco.scan(contCheck));
        }
      }
      this.oldContents = newContents;
    }
    if (del) {
      // An empty name stands for this object itself; the parent's append puts the child's name in
      // front of it.
      scanres.remove(new javax.naming.CompositeName());
      cache.remove(this);
    }
    if (mod)
      scanres.modify(new javax.naming.CompositeName());
    // Recorded only once the work is done, so a later visit with the same table returns this
    // result.
    contCheck.put(this, scanres);
    return scanres;
  }
}

/*
 * Runs as a daemon thread that regularly rescans the directories registered by addListener and
 * turns the differences into JNDI naming events. On each pass every root is scanned through the
 * shared FileCache while holding its lock, with one table shared by all roots so that overlapping
 * directories are scanned once. Added, removed and modified names are converted to names within
 * the root's context and fired through one EventManagerHandle per namespace. After a pass the
 * whole cache is serialized to the cache file, if one was given. The thread then sleeps until the
 * refresh interval passes or scan() wakes it.
 */
package com.jalnotor.jndi.provider.file;

import com.jalnotor.jndi.eventmanager.EventManagerHandle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FileCacheScanner extends Thread {
  private Vector roots = new Vector();
  private final FileCache cache;
  private File cachefile;
  /**
   * In milliseconds; replaced only by a positive refreshSecs.
   */
  private int refreshInterval = 3600 * 1000; // 1 hr
  /**
   * In milliseconds; replaced by any non-negative initSecs. A value of 0 makes the first wait an
   * Object.wait(0), which lasts until scan() notifies.
   */
  private int initialInterval = 60 * 1000; // 1 min
  /**
   * Sequence number attached to every fired event, shared across roots and passes.
   */
  private long changeID = 1L;
  /**
   * While true, roots without fire_on_first_scan are scanned only to record a baseline, because a
   * first scan reports every existing child as added.
   */
  private boolean firstscan = true;

  public FileCacheScanner(FileCache cache, File cachefile,
                          int initSecs, int refreshSecs) {
    super("File Cache Scanner");
    this.cache = cache;
    this.cachefile = cachefile;
    if (initSecs >= 0)
      initialInterval = initSecs * 1000;
    if (refreshSecs > 0)
      refreshInterval = refreshSecs * 1000;
    this.setDaemon(true);
  }

  public synchronized int count() {
    return roots.size();
  }

  public synchronized void addListener(javax.naming.event.NamingListener
                                       listener, FileContext root,
                                       javax.naming.Name relName, boolean useCT0)
      throws javax.naming.NamingException {
    // The target is either a File or a FileAssociation whose associated file is used, and it has
    // to be an existing directory.
    Object queue = root.lookup(relName);
    File queueFile = null;
    if(queue instanceof File)
        queueFile = (File) queue;
    else
       queueFile = (((com.jalnotor.jndi.provider.file.FileAssociation) queue).getAssociatedFile());   
    if (!queueFile.exists() || !queueFile.isDirectory())
      throw new javax.naming.NamingException("The listening root must exist as a directory.");
    String nameSpaceID = root.getNameSpaceID();
    roots.addElement(new ScanRoot(listener, root, nameSpaceID, relName, queueFile, useCT0));
  }

  public synchronized void removeListenerFromAll(javax.naming.event.NamingListener
      listener) {
    // Iterates a copy so removals don't disturb the enumeration; every root registered with an
    // equal listener is removed.
    Enumeration en = ((java.util.Vector) roots.clone()).elements();
    while (en.hasMoreElements()) {
      ScanRoot sr = (ScanRoot) en.nextElement();
      if (sr.listener.equals(listener)) {
        roots.removeElement(sr);
      }

    }
  }

  public synchronized void scan() {
    // Blocks while a pass runs, because run holds this monitor except while waiting, and then ends
    // the following wait at once.
    this.notify();
  }

  /**
   * Holds this object's monitor throughout and releases it only inside wait, so addListener and
   * removeListenerFromAll take effect between passes.
   */
  public synchronized void run() {
    try {
      this.wait(initialInterval);
    }
    catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    while (true) {
      // Created fresh each pass, holding one handle per namespace id.
      Hashtable managerHandles = new Hashtable();
      Hashtable contCheck = null;
      synchronized (cache) {
        if (this.count() > 0) {
          contCheck = null;
          Enumeration en = ((java.util.Vector) roots.clone()).elements();
          while (en.hasMoreElements()) {
            if (contCheck == null)
              contCheck = new Hashtable(100);
            ScanRoot sr = (ScanRoot) en.nextElement();
            try {
              EventManagerHandle managerHandle = (EventManagerHandle) managerHandles.get(sr.nameSpaceID);
              if (managerHandle == null) {
                managerHandle = new EventManagerHandle(sr.nameSpaceID);
                managerHandles.put(sr.nameSpaceID, managerHandle);
              }
              // Scanning happens even on the first pass so the cached objects hold a baseline;
              // only the firing of events is skipped.
              FileCacheObject fco = cache.lookup(sr.root);
              FileScanResult result = fco.scan(contCheck);
              if (firstscan && !sr.fire_on_first_scan)
                continue;
              Enumeration jer = result.getAdded();
              while (jer != null && jer.hasMoreElements()) {
                try {
                  javax.naming.Name jn = (javax.naming.Name) jer.nextElement();
                  if (!sr.accept(jn))
                    continue;
                  // The lookup uses relName plus the scanned name, relative to the context. The
                  // binding name puts the context's local name in front, e.g. local name x,
                  // relName q and scanned name f give lookup q/f and binding x/q/f.
                  javax.naming.Name newJn = (javax.naming.Name) sr.relName.clone();
                  newJn.addAll(jn);
                  String jjn = sr.source.childJNDIName(newJn);
                  // If this lookup throws a NamingException, e.g. for an entry removed again
                  // before the lookup, only this entry's event is dropped.
                  Object o = sr.source.lookup(jjn);
                  javax.naming.Name absJn = (javax.naming.Name) sr.source.getLocalName().clone();
                  absJn.addAll(newJn);
                  String ajn = sr.source.childJNDIName(absJn);
                  javax.naming.Binding b = new javax.naming.Binding(ajn, o);
                  managerHandle.fireEvent(new javax.naming.event.NamingEvent(
                      sr.source,
                      javax.naming.event.NamingEvent.OBJECT_ADDED, b, null,
                      new Long(changeID++)));
                }
                catch (javax.naming.NamingException ignored) {
                }
              }
              // Removed objects can't be looked up, so the event carries only the old binding's
              // name with a null object.
              jer = result.getRemoved();
              while (jer != null && jer.hasMoreElements()) {
                javax.naming.Name rn = (javax.naming.Name) jer.nextElement();
                if (!sr.accept(rn))
                  continue;
                javax.naming.Name jn = sr.source.getLocalName();
                jn = (javax.naming.Name) jn.clone();
                jn.addAll(sr.relName);
                jn.addAll(rn);
                String ajn = sr.source.childJNDIName(jn);
                managerHandle.fireEvent(new javax.naming.event.NamingEvent(
                    sr.source,
                    javax.naming.event.NamingEvent.OBJECT_REMOVED, null,
                    new javax.naming.Binding(ajn, null),
                    new Long(changeID++)));
              }
              // Modified entries carry a new binding with the current object, and an old binding
              // with the same name and no object.
              jer = result.getModified();
              while (jer != null && jer.hasMoreElements()) {
                try {
                  javax.naming.Name jn = (javax.naming.Name) jer.nextElement();
                  if (!sr.accept(jn))
                    continue;
                  javax.naming.Name newJn = (javax.naming.Name) sr.relName.clone();
                  newJn.addAll(jn);
                  String jjn = sr.source.childJNDIName(newJn);
                  Object o = sr.source.lookup(jjn);
                  javax.naming.Name absJn = (javax.naming.Name) sr.source.getLocalName().clone();
                  absJn.addAll(newJn);
                  String ajn = sr.source.childJNDIName(absJn);
                  javax.naming.Binding b = new javax.naming.Binding(ajn, o);
                  managerHandle.fireEvent(new javax.naming.event.NamingEvent(
                      sr.source,
                      javax.naming.event.NamingEvent.OBJECT_CHANGED, b,
                      new javax.naming.Binding(ajn, null),
                      new Long(changeID++)));
                }
                catch (javax.naming.NamingException ignored) {
                }
              }
            }
            catch (FileNotFoundException fnfex) {
              // A missing root is dropped for good; other exceptions are printed and the pass goes
              // on with the next root.
              roots.removeElement(sr);
            }
            catch (Exception foruladd) {
              foruladd.printStackTrace();
            }
          }
          // Written only on passes that had roots. The file is overwritten with the entire
          // serialized cache each time, and failures are printed without stopping the thread.
          if (cachefile != null) {
            FileOutputStream fos = null;
            try {
              fos = new FileOutputStream(cachefile);
              new ObjectOutputStream(fos).writeObject(cache);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
            finally {
              if (fos != null)
                try {
                  fos.close();
                }
                catch (IOException ignored) {
                }
            }
          }
        }
        // Cleared after the first pass even when there were no roots, so roots added later get
        // events from their first scan.
        firstscan = false;
      }
      try {

        this.wait(refreshInterval);
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }

}

/*
 * Collects the names a scan found added, removed and modified, relative to the scanned object.
 * append merges a child's result into a parent's by putting the child's name in front of each
 * entry. Nested scans therefore build names relative to the outermost object.
 */
package com.jalnotor.jndi.provider.file;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingException;

public class FileScanResult implements Serializable {
  private static final long serialVersionUID = -383080917802107377L;
  /**
   * Each list is created on first use, so the getters return null, not an empty enumeration, when
   * nothing was recorded.
   */
  private Vector added, removed, modified;

  public Enumeration getAdded() {
    return added == null ? null : added.elements();
  }

  public Enumeration getRemoved() {
    return removed == null ? null : removed.elements();
  }

  public Enumeration getModified() {
    return modified == null ? null : modified.elements();
  }

  public void add(Name name) {
    if (added == null)
      added = new Vector();
    added.addElement(name);
  }

  public void remove(Name name) {
    if (removed == null)
      removed = new Vector();
    removed.addElement(name);
  }

  public void modify(Name name) {
    if (modified == null)
      modified = new Vector();
    modified.addElement(name);
  }

  private Name concat(Name parent, Object child)
      throws NamingException {
    // Clones the parent so it stays unchanged: parent a and child b/c give a/b/c, and an empty
    // child name gives just a.
    return ( (Name) parent.clone()).addAll( (Name) child);
  }

  public void append(Name parent, FileScanResult result)
      throws NamingException {
    // Each list is copied from its end, so the appended names arrive in reverse order.
    if (result.added != null)
      for (int f = result.added.size() - 1; f >= 0; --f)
        add(concat(parent, result.added.elementAt(f)));
    if (result.removed != null)
      for (int f = result.removed.size() - 1; f >= 0; --f)
        remove(concat(parent, result.removed.elementAt(f)));
    if (result.modified != null)
      for (int f = result.modified.size() - 1; f >= 0; --f)
        modify(concat(parent, result.modified.elementAt(f)));
  }
}

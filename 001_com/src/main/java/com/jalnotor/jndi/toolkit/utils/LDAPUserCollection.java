package com.jalnotor.jndi.toolkit.utils;

import com.jalnotor.tta.server.common.ServerBean;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/*
 * Collects the information needed for determining whether a user belongs to a
 * certain class of users depending on LDAP directory structure.
 */
public final class LDAPUserCollection
extends ServerBean {

  /**
   * Fixed so that serialized forms stay compatible while the bean's fields change.
   */
  private static final long serialVersionUID = 6855209472172059407L;

  // What attributes will imply membership?
  private String [] reverseattrs = {"isMemberOf", "nsroledn", "memberOf" };
  private String [] directattrs = {"uniquemember", "member", "uniqueMember"};
  private String [] subgroupattrs = {"uniquemember", "member"}; //$NON-NLS-1$ //$NON-NLS-2$

  private String [] searchattrs = {"memberurl"}; //$NON-NLS-1$
  private String [] userShortAttrs = {};

  // What's the maximum group recursion depth? (When searching)
  private int maxgroupdepth;

  /**
   * Static, so setAttemptToUseGC on any instance changes the value seen by every instance and by
   * attemptToUseGC().
   */
  private static boolean attemptGC = true;

  // What name converter to use?
  private int nameconverter = 0;

  // How long should cache values last?
  private int cachelifetime = 600000; // ten minutes

  // Name patterns handed to the group lookup
  private String [] groupmatches = {"!uid=*"}; //$NON-NLS-1$
  /**
   * Transient and built by setGroupMatches, which isMember also runs while it is still null,
   * including after deserialization.
   */
  private transient LDAPNameMatcher [] groupmatchobjects;

  // Built lazily under lock from the direct, subgroup and search attributes
  private volatile String [] retattrs;

  public LDAPUserCollection() {
  }

  public String [] getReverseAttributes() {
    return reverseattrs;
  }

  public void setReverseAttributes (String [] attrs) {
    reverseattrs = attrs;
  }

  public String [] getDirectAttributes() {
    return directattrs;
  }

  public void setDirectAttributes (String [] attrs) {
    directattrs = attrs;
    retattrs = null;
  }

  public String [] getGroupAttributes() {
    return subgroupattrs;
  }

  public void setGroupAttributes (String [] attrs) {
    subgroupattrs = attrs;
    retattrs = null;
  }

  public String [] getUserShortAttributes() {
    return userShortAttrs;
  }

  public void setUserShortAttributes (String [] attrs) {
    userShortAttrs = attrs;
  }

  public String [] getSearchAttributes() {
    return searchattrs;
  }

  public void setSearchAttributes (String [] attrs) {
    searchattrs = attrs;
    retattrs = null;
  }

  public int getMaximumGroupDepth() {
    return maxgroupdepth;
  }

  public void setMaximumGroupDepth (int depth) {
    maxgroupdepth = depth;
  }

  public int getNameConverter() {
    return nameconverter;
  }

  public void setNameConverter (int canon) {
    nameconverter = canon;
  }

  public int getCacheLifeTime() {
    return cachelifetime;
  }

  public void setCacheLifeTime (int millisecs) {
    cachelifetime = millisecs;
  }

  public String [] getGroupMatches() {
    return groupmatches;
  }

  public void setGroupMatches (String [] groupmatches) {
    this.groupmatches = groupmatches;
    // The matcher array is rebuilt in step with the patterns; passing a null array throws here
    // after the pattern field has already been replaced.
    groupmatchobjects = new LDAPNameMatcher [groupmatches.length];
    for (int i = 0 ; i < groupmatches.length ; i++)
      groupmatchobjects [i] = new LDAPNameMatcher (groupmatches [i]);
  }

  /**
   * @return the attemptGC
   */
  public boolean getAttemptToUseGC() {
    return attemptGC;
  }

  /**
   * @param attemptToUseGC whether to attempt to use the GC
   */
  public void setAttemptToUseGC (final boolean attemptToUseGC) {
    attemptGC = attemptToUseGC;
  }

  public static boolean attemptToUseGC() {
    return attemptGC;
  }

  /**
   * A user is a member if any of these succeeds, in order: a reverse attribute on the user naming
   * the group, a direct member entry, a short name match, a search URL match, or a subgroup match
   * within the depth limit.
   */
  public synchronized boolean
  isMember (final Attributes userattrs, final Name normalised,
            final String unnormalised, final String dn, int recurse)
  throws NamingException {
    // First, check 'reverse' attributes
    for (int i = 0 ; i < reverseattrs.length ; i++) {
      // A missing attribute yields null and is skipped; the group DN is canonicalised only when
      // some reverse attribute exists.
      final Attribute attr = userattrs.get(reverseattrs [i]);
      if (attr != null) {
        final String canonDN =
          LDAPNameCanonicaliser.canonicalise(dn, nameconverter);
        // A failure while reading one reverse attribute's values is dropped, so the remaining
        // checks still get to run.
        try {
          for (final NamingEnumeration e = attr.getAll() ; e.hasMore() ;)
            if (LDAPNameCanonicaliser.canonicalise(e.next().toString(), nameconverter).equals(canonDN))
              return true;
        } catch (final NamingException e) {
          // Ignore this exception
        }
      }
    }

    // Now, check the group name
    setupReturnAttributes();
    if (groupmatchobjects == null && groupmatches != null)
      setGroupMatches(groupmatches);

    // Groups setup as a Cache Element
    final GroupCacheElement element = new GroupCacheElement(dn);
    try {
      // Lookup failures propagate to the caller, unlike the per-attribute read failures above and
      // below.
      element.doLookup(retattrs, directattrs, searchattrs, subgroupattrs,
                       groupmatchobjects, nameconverter);
    } catch (final NamingException e) {
      throw e;
    }

    if (element.matchUsers(normalised)) {
      return true;
    }

    // Does it pass a short name check?
    if (userShortAttrs != null) {
      // Each short name value is canonicalised with the same converter before being compared with
      // the group's users.
      for (int i = 0; i < userShortAttrs.length; i++) {
        final Attribute attr = userattrs.get(userShortAttrs[i]);
        if (attr == null) {
          continue;
        }
        try {
          for (final NamingEnumeration e = attr.getAll(); e.hasMore();) {
            if (element.matchUsers(LDAPNameCanonicaliser.canonicalise(
                  e.next().toString(), nameconverter))) {
              return true;
            }
          }
        }
        catch (final NamingException e) {
          // Ignore this exception
        }
      }
    }

    if (element.matchSearches(normalised, unnormalised, userattrs)) {
      return true;
    }

    // Do we need to recurse?
    recurse++;
    if (recurse > maxgroupdepth) {
      return false;
    }

    // Passes this collection back in so subgroups are checked with the same rules and the raised
    // depth.
    if (element.matchGroups(this, normalised, unnormalised,
                            userattrs, subgroupattrs, recurse)) {
      return true;
    }

    // Ok, nothing worked.  Bomb out.
    return false;
  }

  /**
   * Double-checked initialisation: the volatile read skips the lock once built, and the second
   * check under the lock stops two threads both building it.
   */
  private void setupReturnAttributes() {
    final String [] attrs = retattrs;
    if (attrs != null) {
      return;
    }

    synchronized (this) {
      if (retattrs != null) {
        return;
      }
      // Rebuilt after the direct, subgroup or search attribute setters clear retattrs.
      final String [] all = new String [directattrs.length + subgroupattrs.length + searchattrs.length];
      // Set up some attributes to find in this the group object
      System.arraycopy(directattrs, 0, all, 0, directattrs.length);
      System.arraycopy(subgroupattrs, 0, all, directattrs.length, subgroupattrs.length);
      // Order is direct, then subgroup, then search; duplicate names across the lists are kept,
      // e.g. 3 + 2 + 1 = 6 entries with the defaults.
      System.arraycopy(searchattrs, 0, all, directattrs.length + subgroupattrs.length, searchattrs.length);
      retattrs = all;
    }
  }
}

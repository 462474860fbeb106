package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.log.Tier3LoadBalancingLogPolicy;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public class T3Host implements IConfigNames {

  // Get a J.LOG LBPolicy instance
  //
  private static final Tier3LoadBalancingLogPolicy m_jserverLog = Tier3LoadBalancingLogPolicy.POLICY;

  public void log(String m) {
  }

  private static final int STATUS_RETRY = 0;
  private static final int STATUS_CONNECTED = 1;
  private static final int STATUS_AWAITING_CANCEL = 2;

  static final int LOAD_REFRESHER = 2;

  private static final String[] STATUS_STRINGS = {
    "STATUS_RETRY",
    "STATUS_CONNECTED",
    "STATUS_AWAITING_CANCEL",
  };

  private static final String[] STATE_STRINGS = {
    "AVAILABLE",
    "NOT AVAILABLE",
    "WITHDRAWN",
    "UNKNOWN",
  };

  static public String getStateString(int state) {
    if ((state >= 0) && (state < STATE_STRINGS.length))
      return STATE_STRINGS[state];
    else
      return "";
  }

  public static final int HOST_UNKNOWN     = 0;
  public static final int HOST_X           = 1;
  public static final int HOST_WINDOWS_WTS = 2;
  public static final int HOST_CHAR        = 3;

  private static String[] TYPE_STRINGS = {
      "UNKNOWN",
      "UNIX",
      "WINDOWS",
      "CHARACTER"
  };

  static public String getTypeString(int type) {
    if ((type >= 0) && (type < TYPE_STRINGS.length))
      return TYPE_STRINGS[type];
    else
      return "";
  }

  protected int    m_status;
  protected int    m_retries;
  protected long   m_nextRetryTime;
  protected String m_name;
  protected String m_hostName;
  protected int    m_windowSize;
  protected int    m_port;
  protected int    m_type;

  protected int	   m_sampleRate;
  protected int	   m_replyFreq;
  protected int    m_weighting;
  protected int    m_winSessionCost;
  protected int    m_winSessionLifetime;
  protected int    m_xSessionCost;
  protected int    m_xSessionLifetime;
  protected int    m_charSessionCost;
  protected int    m_charSessionLifetime;
  protected int    m_percentChange;
  protected int    m_id;
  protected long   m_seqNo;
  protected long   m_nextUpdateExpected;
  protected int    m_refCount;
  //
  protected IServerPolicy sp;

  protected String m_normalisedName;

  // Load refresh bookkeeping
  //
  protected long m_lastLoadRefreshTime;
  protected long m_loadRefreshInterval;
  protected Attribute m_lastLoadAttribute;

  // The named statistics that the jobserver is interested in
  // for this host
  //
  // Vector elements are java.lang.String
  //
  protected Vector  m_interestingStats = new Vector(3);

  // maps from String to java.lang.Integer
  //
  // update info doesn't have the state info, so keep hash
  // locally
  //
  protected Hashtable m_hashStats = new Hashtable(4);

  // 0 once initial statistics have arrived, 1 before
  //
  private int m_launchState;

  /**
   * @param name String Name of job server host
   * @param hostName String Host name of host running job server
   * @param statsOfInterest String[] Statistics of interest
   * @param type int Type of job server
   * @param windowSize int Window size for load readings
   * @param port int Port of job server
   * @param sampleRate int Sample rate
   * @param replyFreq int Reply frequency(?)
   * @param percentChange int Percent of change with purging load readings
   * @param weighting int Weighting to give to load of job server
   * @param winSessionCost int Session cost for windows job servers
   * @param winSessionLifetime int Session life for windows job servers
   * @param xSessionCost int Session cost for unix job servers
   * @param xSessionLifetime int Session life for unix job servers
   * @param charSessionCost int Session cost for character job servers
   * @param charSessionLifetime int Session life for character job servers
   * @param thePolicy iserverPolicy A valid Job Server Policy
   */
  public T3Host(String   name,
      String   hostName,
      String[] statsOfInterest,
      int      type,
      int      windowSize,
      int      port,
      int      sampleRate,
      int      replyFreq,
      int      percentChange,
      int      weighting,
      int      winSessionCost,
      int      winSessionLifetime,
      int      xSessionCost,
      int      xSessionLifetime,
      int      charSessionCost,
      int      charSessionLifetime,
      IServerPolicy thePolicy)
  {
    sp = thePolicy;
    //
    setName(name);
    m_hostName = hostName;
    m_windowSize = windowSize;
    m_port = port;
    m_sampleRate = sampleRate;
    m_replyFreq = replyFreq;
    m_weighting = weighting;
    m_winSessionCost = winSessionCost;
    m_winSessionLifetime = winSessionLifetime;
    m_xSessionCost = xSessionCost;
    m_xSessionLifetime = xSessionLifetime;
    m_charSessionCost = charSessionCost;
    m_charSessionLifetime = charSessionLifetime;
    m_percentChange = percentChange;
    m_refCount = 1;
    // A new host starts in launch state 1 ("NOT AVAILABLE") until setInitialInfo delivers its
    // first statistics and resets it to 0.
    m_launchState = 1;

    // Type
    m_type = type;

    // Half of the time allowed for missed samples

    m_loadRefreshInterval =
      m_replyFreq * sp.getT3LBMaxMissedSamples() / 2;
    //

    int i;
    // A null statsOfInterest array is allowed and leaves the list empty; duplicates in the array
    // are kept because addStatOfInterest does not check for them.
    for (i = 0;
        (statsOfInterest != null) && (i < statsOfInterest.length);
        i++)
      addStatOfInterest(statsOfInterest[i]);
  }

  public void setInitialInfo(int id, Vector updates) {
    m_id = id;
    // Resetting the sequence number to 0 means any later update with a positive seqno is accepted.
    m_seqNo = 0;
    Enumeration e = updates.elements();
    while ((e != null) && (e.hasMoreElements())) {
      Stat st = (Stat)(e.nextElement());
      // Later entries with the same name overwrite earlier ones, so the last value in the vector
      // wins.
      m_hashStats.put(st.name(), st.value());
    }
    markAsConnected();
    // set retries to 0
    m_retries = 0;
    // set expected update time
    //
    m_nextUpdateExpected = System.currentTimeMillis() +
      (m_replyFreq * sp.getT3LBUpdateLimit());
    //
    if (m_launchState == 1)
      m_launchState = 0;
    //
    m_jserverLog.initialStatistics(m_name, updates);
  }

  public void updateInfo(int id, long seqno, Vector updates) {
    // Only newer sequence numbers replace the stored statistics
    //
    m_id = id;
    // Stale or repeated updates still change the id and are still logged, but neither the
    // statistics nor the expected update time move.
    if (seqno > m_seqNo) {
      m_seqNo = seqno;
      Enumeration e = updates.elements();
      while ((e != null) && (e.hasMoreElements())) {
        Stat st = (Stat)(e.nextElement());
        m_hashStats.put(st.name(), st.value());
      }
      //
      m_nextUpdateExpected = System.currentTimeMillis() +
        (m_replyFreq * sp.getT3LBUpdateLimit());
    }
    //
    m_jserverLog.statisticsUpdate(m_name, updates);
  }


  /**
   * Return the cost of a session on this host based on type.  Each
   * host type has its own default cost.
   * @return The cost of a session.
   */
  public int getSessionCost() {
    switch(m_type) {
      case HOST_X: return m_xSessionCost;
      case HOST_WINDOWS_WTS: return m_winSessionCost;
      case HOST_CHAR: return m_charSessionCost;
      // Unknown or out-of-range types are costed as Windows hosts.
      default:
        // Use sensible defaults
        return m_winSessionCost;
    }
  }


  /**
   * Return the life time in milliseconds of a session based on type.  Each
   * host type has its own default lifetime.
   * @return The lifetime.
   */
  public int getSessionLifetimeMillis() {
    switch(m_type) {
      case HOST_X: return m_xSessionLifetime;
      case HOST_WINDOWS_WTS: return m_winSessionLifetime;
      case HOST_CHAR: return m_charSessionLifetime;
      // Unknown or out-of-range types take the Windows lifetime.
      default:
        // Use sensible defaults
        return m_winSessionLifetime;
    }
  }


  private void setStatus(int status) {
    m_status = status;
  }

  protected int getStatus() { return m_status; }

  protected String getStatusString () {
    // Indexes the table directly, so m_status must stay one of the three STATUS_ constants.
    return(STATUS_STRINGS[m_status]);
  }

  public void setName(String name) {
    m_name = name;
    // The normalised form is recomputed on every rename so the two names never diverge.
    m_normalisedName = normaliseName(name);
  }

  public String getName() { return m_name; }

  public int getPort() { return m_port; }

  public int getId() { return m_id; }
  public void setId(int id) { m_id = id; }
  /** Return the sample rate in milliseconds. */
  public int getSampleRateMillis() { return m_sampleRate; }

  public int getWindowSize() { return m_windowSize; }
  public int getReplyFreqMillis() { return m_replyFreq; }
  // in %
  public int getPercentChange () { return m_percentChange; }
  public String getHostName() { return m_hostName; }

  public void setHostName(String t) { m_hostName = t; }

  public long getNextUpdateTime() { return m_nextUpdateExpected; }

  public long getLoadRefreshIntervalMillis() {
    return m_loadRefreshInterval;
  }

  public long getLastLoadRefreshTimeMillis() {
    return m_lastLoadRefreshTime;
  }
  public void setLastLoadRefreshTimeMillis(long t) {
    m_lastLoadRefreshTime = t;
  }

  public Attribute getLastLoadAttribute() {
    return m_lastLoadAttribute;
  }

  public void setLastLoadAttribute(Attribute a) {
    m_lastLoadAttribute = a;
  }

  /**
   * Mark this host as needing to be retried.
   *
   */
  public void markForRetry() {
    setStatus(STATUS_RETRY);
    // Zero makes the host appear overdue immediately, and the launch state returns to "NOT
    // AVAILABLE" until fresh statistics arrive.
    m_nextUpdateExpected = 0;
    m_retries = 0;
    m_launchState = 1;
  }

  /**
   * Determines whether this host is flagged as needing to be retried.
   * @return True if flagged as needing a retry, False otherwise.
   */
  public boolean isMarkedForRetry() {
    if (m_status == STATUS_RETRY)
      return true;
    else
      return false;
  }

  /**
   * Mark this host as needing to be cancelled.
   */
  public void markForCancel() {
    setStatus(STATUS_AWAITING_CANCEL);
  }

  /**
   * Determines whether this host is flagged as needing to be cancelled.
   * @return True if flagged as needing to be cancelled, False otherwise.
   */
  public boolean isMarkedForCancel() {
    if (m_status == STATUS_AWAITING_CANCEL)
      return true;
    else
      return false;
  }

  /**
   * Mark this host as being connected.
   */
  public void markAsConnected() {
    setStatus(STATUS_CONNECTED);
  }

  /**
   * Determines whether this host is flagged as being connected.
   * @return True if flagged as being connected, False otherwise.
   */
  public boolean isConnected() {
    if (m_status == STATUS_CONNECTED)
      return true;
    else
      return false;
  }

  public int getRetries() {
    return m_retries;
  }

  public void incrRetries() {
    m_retries++;
  }

  public long getRetryTime() {
    return m_nextRetryTime;
  }

  public void setRetryTime(long millis) {
    m_nextRetryTime = millis;
  }

  /**
   * Increment the ref count of this.
   */
  public synchronized void incrRef() {
    m_refCount++;
  }

  /**
   * Decrement the ref count of this.
   */
  public synchronized void decrRef() {
    // The count never goes below zero; an extra decrement only calls log, which currently does
    // nothing.
    if (m_refCount > 0)
      m_refCount--;
    else
      log("ASSERT decreasing refcount on T3Host at zero");
  }

  /**
   * Set the refcount to 1.
   */
  public synchronized void setRefToOne() {
    m_refCount = 1;
  }

  /**
   * Returns true when the ref count has dropped to zero.
   */
  public synchronized boolean finished() {
    if (m_refCount == 0)
      return true;
    else
      return false;
  }

  public int getLaunchState() {
    return m_launchState;
  }

  public String getLaunchStateString() {
    // Indexes the table directly, so any value passed to setLaunchState must lie between 0 and 3.
    return STATE_STRINGS[m_launchState];
  }

  /**
   * Sets the launch state.
   * @param state int
   */
  public void setLaunchState(int state) {
    m_launchState = state;
  }

  public boolean equals(Object t) {
    if (t == null)
      return false;
    // Requires the exact same runtime class, so a subclass instance never equals a T3Host.
    if (t.getClass() != getClass())
      return false;
    // The cast selects the typed overload below rather than recursing into this method.
    return equals((T3Host)t);
  }

  /**
   * Instances must not be used as keys in hash-based collections; any such use throws.
   */
  public int hashCode() { throw new UnsupportedOperationException(); }

  /**
   * Determines whether the host is the same as this.
   *
   * @param h T3Host   The host to compare.
   * @return True if the host is the same as this, False otherwise.
   */
  public boolean equals(T3Host h) {
    // Only checks that h's statistics are a subset of this host's; extra statistics here still
    // compare equal, so the relation is not symmetric.
    Enumeration e = h.m_interestingStats.elements();
    while ((e != null) && (e.hasMoreElements())) {
      String str = (String)(e.nextElement());
      if (m_interestingStats.indexOf(str) == -1)
        return false;
    }
    //
    if ((m_name.compareTo(h.m_name) != 0) ||
        (m_hostName.compareTo(h.m_hostName) != 0) ||
        (m_windowSize != h.m_windowSize) ||
        (m_port != h.m_port) ||
        (m_sampleRate != h.m_sampleRate) ||
        (m_weighting != h.m_weighting) ||
        (m_winSessionCost != h.m_winSessionCost) ||
        (m_winSessionLifetime != h.m_winSessionLifetime) ||
        (m_xSessionCost != h.m_xSessionCost) ||
        (m_xSessionLifetime != h.m_xSessionLifetime) ||
        (m_charSessionCost != h.m_charSessionCost) ||
        (m_charSessionLifetime != h.m_charSessionLifetime) ||
        (m_replyFreq != h.m_replyFreq))
      return false;
    else
      return true;
  }

  public String getNormalisedName() { return m_normalisedName; }

  public String toString() {
    String ns = "";
    Enumeration e = m_interestingStats.elements();
    while((e != null) && (e.hasMoreElements())) {
      String n = (String)e.nextElement();
      ns = ns.concat(n).concat(" ");
    }
    return (" name " + m_name +
        " status " + m_status +
        " hostname " + m_hostName +
        " winsz " + m_windowSize +
        " port " + m_port +
        " samRate " + m_sampleRate +
        " replyFreq " + m_replyFreq +
        " m_weighting " + m_weighting +
        " id " + m_id +
        " refCount " + m_refCount +
        " status " + STATUS_STRINGS[m_status] +
        " normalisedName " + m_normalisedName +
        " retries " + m_retries +
        " nextRetryTime " + m_nextRetryTime +
        " state " + STATE_STRINGS[m_launchState] +
        " type " + TYPE_STRINGS[m_type] +
        " loadRefreshInterval " + m_loadRefreshInterval +
        " interestingStats " + ns);
  }

  /**
   * Parsed as a single JNDI composite component, so separators and quotes in the name come back
   * escaped; if the name cannot be added it is returned unchanged.
   */
  public static String normaliseName(String n) {
    try {
      CompositeName cn = new CompositeName();
      cn.add(n);
      return cn.toString();
    } catch(NamingException e) {
      return n;
    }
  }

  public int stat(String name) {
    Integer i = (Integer)m_hashStats.get(name);
    // A statistic that has never been reported reads as 0, not as missing.
    if (i == null)
      return 0;
    else
      return i.intValue();
  }

  public int weighting(String name) {
    // same weighting for every statistic
    return m_weighting;
  }

  /**
   * Copies configuration from a re-read host entry but keeps the id, sequence number, statistics
   * and reference count.
   */
  void set(T3Host newHost) {
    setName(newHost.m_name);
    m_hostName = newHost.m_hostName;
    m_windowSize = newHost.m_windowSize;
    m_port = newHost.m_port;
    m_sampleRate = newHost.m_sampleRate;
    m_replyFreq = newHost.m_replyFreq;
    m_loadRefreshInterval = newHost.m_loadRefreshInterval;
    m_weighting = newHost.m_weighting;
    m_winSessionCost = newHost.m_winSessionCost;
    m_winSessionLifetime = newHost.m_winSessionLifetime;
    m_xSessionCost = newHost.m_xSessionCost;
    m_xSessionLifetime = newHost.m_xSessionLifetime;
    m_charSessionCost = newHost.m_charSessionCost;
    m_charSessionLifetime = newHost.m_charSessionLifetime;
    m_percentChange = newHost.m_percentChange;
    // Called before m_type is copied, so the host is already flagged for retry when the new type
    // is applied.
    markForRetry();
    m_type = newHost.m_type;
    // check if any interesting "on-load" stats
    // have been added
    Enumeration e = newHost.m_interestingStats.elements();
    // Statistics are only ever added here, never removed, so ones dropped from the configuration
    // stay in the list.
    while ((e != null) && (e.hasMoreElements())) {
      String str = (String)e.nextElement();
      if (m_interestingStats.indexOf(str) < 0) {
        addStatOfInterest(str);
      }
    }
  }

  public Vector /* String */ interestingStats() {
    // Returns the live vector, so callers' changes affect this host directly.
    return m_interestingStats;
  }

  public void addStatOfInterest(String n) {
    m_interestingStats.addElement(n);
  }

  /**
   * Returns true only if at least one new statistic was added; a null array throws.
   */
  public boolean addStats(String[] stats) {
    boolean retval = false;
    for(int i = 0; i < stats.length; i++) {
      if (m_interestingStats.indexOf(stats[i]) < 0) {
        retval = true;
        addStatOfInterest(stats[i]);
      }
    }
    return retval;
  }

}

/*
 * Keeps the server's SOAP connection state in one shared instance. It holds a session table from
 * id strings to SOAPConnectionInfo, a server-outpost table guarded by a fair read-write lock, a
 * self-running DictionaryCache of unsolicited client connections, and three short-to-long name
 * maps read once from a script file at construction. createInstance must run before getInstance
 * returns anything but null. getSOConnectionInfo resolves a cookie to a session id through
 * WebservicesInfo, then reuses, replaces or creates the outpost entry. addUnsolicitedConnection
 * parks a connection by client IP until removeUnsolicitedConnection moves its TCCConnection into
 * the outpost table.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.cid.security.skid.ISKIDServer;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.connection.raw.IRawConnectContext;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.CookieExpiry;
import com.jalnotor.tta.server.csh.ServerOutpostConnection;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.server.ISubmissionToClient;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.server.webservices.WebservicesInfo;
import com.jalnotor.tta.server.server.webservices.WebservicesMasterConnectionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class SOAPMasterConnectionInfo
  extends WebservicesMasterConnectionInfo
  implements ISOAPMasterConnectionInfo
{
  /**
   * Set by the first createInstance call; getInstance reads it without locking.
   */
  private static SOAPMasterConnectionInfo sm_Instance = null;
  
  private static final String CONNECTION = "conn";
  
  private final IReplicationManager manager;
  
  /**
   * Maps session ids, and the aId keys written by generateConnectionInfo, to connection info;
   * every access holds this map's own monitor.
   */
  private final Map<String, SOAPConnectionInfo> sessionTable;
  
  /**
   * Holds two kinds of entries in one raw map: an id mapped to a TCCConnection, and a connection
   * id mapped back to that id as a String. Reads go through getSOTObject under the read lock, and
   * writes under the write lock.
   */
  private final Map serverOutpostTable;
  
  /**
   * Fair (true), so waiting threads take the lock roughly in arrival order; it guards
   * serverOutpostTable only.
   */
  private final ReentrantReadWriteLock sotLock = new ReentrantReadWriteLock(true);
  
  /**
   * Keyed by client IP for the ServerOutpostConnection and by client IP plus "conn" for its
   * TCCConnection; it runs on its own thread started in the constructor.
   */
  private final DictionaryCache unsolicitedConnectionTable;
  
  private IRawConnectContext connection;
  
  /**
   * Filled only in the constructor and read without locks afterwards; every global or local entry
   * was also put into this map.
   */
  private final Map<String, String> m_shortToLongNames;
  
  private final Map<String, String> m_shortToLongGlobalConfigNames;
  
  private final Map<String, String> m_shortToLongLocalConfigNames;
  
  /**
   * Pairs a connection info with its connection id; it is the value type for id keys in
   * serverOutpostTable and for IP-plus-"conn" keys in the unsolicited cache.
   */
  static class TCCConnection
  {
    protected SOAPConnectionInfo tccInfo;
    
    protected String connectionId;
  }
  
  /**
   * Builds the instance on the first call only; later calls return it unchanged and do not use
   * their manager argument. Locking on the class keeps two first callers from building two
   * instances.
   */
  public static SOAPMasterConnectionInfo createInstance(IReplicationManager manager)
  {
    synchronized (SOAPMasterConnectionInfo.class)
    {
      if (sm_Instance == null) {
        sm_Instance = new SOAPMasterConnectionInfo(manager);
      }
      return sm_Instance;
    }
  }
  
  private SOAPMasterConnectionInfo(IReplicationManager manager)
  {
    this.manager = manager;
    int cap = WebservicesInfo.getInitialSize();
    // Capacity is twice the configured initial size with load factor 1.0, so the map holds at
    // least that many entries before it rehashes; a size of 100 leaves room for 200.
    this.sessionTable = new HashMap(cap * 2, 1.0F);
    this.serverOutpostTable = new HashMap(cap * 2, 1.0F);
    
    int aipKeepAlive = ServerPolicy.getServerPolicy().getSessionAIPKeepAlive();
    // Built with twice the session keep-alive policy value, times 1000; a keep-alive of 30 gives
    // 60000.
    this.unsolicitedConnectionTable = new DictionaryCache(2 * aipKeepAlive * 1000);
    
    Thread t = new Thread(this.unsolicitedConnectionTable, "Unsolicitied client connections thread");
    t.start();
    
    this.m_shortToLongNames = new HashMap(512);
    this.m_shortToLongGlobalConfigNames = new HashMap(128);
    this.m_shortToLongLocalConfigNames = new HashMap(128);
    
    initialiseShortToLongNames();
  }
  
  /**
   * Returns null until createInstance has run.
   */
  public static ISOAPMasterConnectionInfo getInstance()
  {
    return sm_Instance;
  }
  
  /**
   * Stores a new info under sessionId, replacing any entry already held for that id, and also
   * records connection as the current connection.
   */
  public void addDefaultEntry(IRawConnectContext connection, ISKIDServer skidServer, String sessionId)
  {
    SOAPConnectionInfo sInfo = new SOAPConnectionInfo(this, connection, skidServer);
    sInfo.setSessionId(sessionId);
    synchronized (this.sessionTable)
    {
      this.sessionTable.put(sessionId, sInfo);
    }
    this.connection = connection;
  }
  
  public WebservicesConnectionInfo getNamedConnectionInfo(SessionIdentifier sessionId)
  {
    String name = sessionId.getSessionId();
    
    // Read under the same lock as the writes to sessionTable.
    SOAPConnectionInfo info;
    synchronized (this.sessionTable)
    {
      info = this.sessionTable.get(name);
    }
    
    return info;
  }
  
  /**
   * Looks first under the session id and returns that stored object itself. If none is found, it
   * looks under aId and returns a clone, or the stored object when clone gives null; it returns
   * null when neither key is present. The two lookups lock separately, so the table can change
   * between them.
   */
  public SOAPConnectionInfo getConnectionInfo(String aId, SessionIdentifier sessionId)
  {
    String name = sessionId.getSessionId();
    SOAPConnectionInfo info;
    synchronized (this.sessionTable)
    {
      info = this.sessionTable.get(name);
    }
    if (info != null) {
      return info;
    }
    synchronized (this.sessionTable)
    {
      info = this.sessionTable.get(aId);
    }
    if (info != null)
    {
      SOAPConnectionInfo copy = (SOAPConnectionInfo)info.clone();
      if (copy != null) {
        return copy;
      }
      return info;
    }
    return null;
  }
  
  /**
   * Fills info through populateConnectionInfo. Only a SOAPConnectionInfo gets a new id and is
   * stored under aId; other info types are filled but not stored.
   */
  public void generateConnectionInfo(String aId, boolean isFirstSecure, int port, WebservicesConnectionInfo info)
  {
    populateConnectionInfo(aId, isFirstSecure, port, info);
    if ((info instanceof SOAPConnectionInfo))
    {
      SOAPConnectionInfo sInfo = (SOAPConnectionInfo)info;
      sInfo.regenerateId();
      synchronized (this.sessionTable)
      {
        this.sessionTable.put(aId, sInfo);
      }
    }
  }
  
  /**
   * Resolves the cookie to a session id, first through the server-outpost mapping and then through
   * the old-cookie mapping. With no stored entry, the result is a new info, stored when the
   * session id is known. A stored entry with a different submission gives a new, unstored info
   * carrying connectionIdentifier; otherwise the stored entry itself is returned. The result
   * always gets this cookie and session id, which may be null.
   */
  public SOAPConnectionInfo getSOConnectionInfo(String cookie, ISubmissionToClient submission, IRawConnectContext connection, String connectionIdentifier)
  {
    SOAPConnectionInfo info = null;
    String sessionId = null;
    
    sessionId = WebservicesInfo.getServerOutpostMapping(cookie);
    if (sessionId == null)
    {
      CookieExpiry cookieUsage = WebservicesInfo.getOldCookieMapping(cookie);
      if (cookieUsage != null) {
        sessionId = cookieUsage.getSessionId();
      }
    }
    if (sessionId != null) {
      info = getServerOutpostEntry(sessionId);
    }
    if (info == null) {
      info = generateSOConnectionInfo(sessionId, submission, connection, connectionIdentifier, true);
    }
    else
    {
      Object tccSubmission = info.getSubmission();
      // submission must not be null here, because equals is called on it.
      if (!submission.equals(tccSubmission))
      {
        info = generateSOConnectionInfo(sessionId, submission, connection, connectionIdentifier, false);
        info.setConnId(connectionIdentifier);
      }
    }
    info.setCookie(cookie);
    info.setSessionId(sessionId);
    
    return info;
  }
  
  /**
   * Returns the toString of whatever the outpost table holds under the key, or null; for a
   * connection-id key that is the id String stored alongside it.
   */
  public String getSessionId(String serverOutpostId)
  {
    Object sotObject = getSOTObject(serverOutpostId);
    if (sotObject != null) {
      return sotObject.toString();
    }
    return null;
  }
  
  /**
   * Builds a non-peer info for the submission. With storeIt and a non-null session id, it is also
   * entered into the outpost table under that id and connectionIdentifier.
   */
  private SOAPConnectionInfo generateSOConnectionInfo(String sessionId, ISubmissionToClient submission, IRawConnectContext connection, String connectionIdentifier, boolean storeIt)
  {
    SOAPConnectionInfo info = null;
    info = new SOAPConnectionInfo(this, connection, null);
    
    info.setPeerConnection(false);
    info.setSubmission(submission);
    if (sessionId != null)
    {
      info.setSessionId(sessionId);
      if (storeIt) {
        createTccConnectionAndStore(sessionId, info, connectionIdentifier);
      }
    }
    return info;
  }
  
  /**
   * Writes both directions in one write-lock hold, so readers never see one mapping without the
   * other.
   */
  public void createTccConnectionAndStore(String serverOutpostId, SOAPConnectionInfo tccInfo, String connectionId)
  {
    TCCConnection tccConn = new TCCConnection();
    tccConn.tccInfo = tccInfo;
    tccConn.connectionId = connectionId;
    
    ReentrantReadWriteLock.WriteLock writeLock = this.sotLock.writeLock();
    writeLock.lock();
    try
    {
      this.serverOutpostTable.put(serverOutpostId, tccConn);
      this.serverOutpostTable.put(connectionId, serverOutpostId);
    }
    finally
    {
      writeLock.unlock();
    }
  }
  
  /**
   * Re-stores info under its own session id, replacing the entry held for that id.
   */
  public void setSkidConnectionStatus(SOAPConnectionInfo info)
  {
    String sId = info.getSessionId();
    synchronized (this.sessionTable)
    {
      this.sessionTable.put(sId, info);
    }
  }
  
  public void setConnection(IRawConnectContext connection)
  {
    this.connection = connection;
  }
  
  public void removeSessionEntry(String aId)
  {
    synchronized (this.sessionTable)
    {
      this.sessionTable.remove(aId);
    }
  }
  
  /**
   * Removes both keys written by createTccConnectionAndStore in one write-lock hold.
   */
  public void removeServerOutpostEntry(String sessionId, String connectionId)
  {
    ReentrantReadWriteLock.WriteLock writeLock = this.sotLock.writeLock();
    writeLock.lock();
    try
    {
      this.serverOutpostTable.remove(sessionId);
      this.serverOutpostTable.remove(connectionId);
    }
    finally
    {
      writeLock.unlock();
    }
  }
  
  /**
   * The key must map to a TCCConnection; a connection-id key maps to a String, and the cast then
   * throws ClassCastException.
   */
  public SOAPConnectionInfo getServerOutpostEntry(String sessionId)
  {
    TCCConnection tcc = (TCCConnection)getSOTObject(sessionId);
    if (tcc != null) {
      return tcc.tccInfo;
    }
    return null;
  }
  
  public void addSessionEntry(SOAPConnectionInfo sInfo, String sessionId)
  {
    synchronized (this.sessionTable)
    {
      this.sessionTable.put(sessionId, sInfo);
    }
  }
  
  /**
   * Removes only the id key; a connection-id entry pointing at it stays in the table.
   */
  public void removeServerOutpostSessionEntry(String sessionId)
  {
    ReentrantReadWriteLock.WriteLock writeLock = this.sotLock.writeLock();
    writeLock.lock();
    try
    {
      this.serverOutpostTable.remove(sessionId);
    }
    finally
    {
      writeLock.unlock();
    }
  }
  
  /**
   * Puts two cache entries under the client IP: the connection itself, and, under IP plus "conn",
   * a TCCConnection pairing tccInfo with its current connection id. A second call for the same IP
   * replaces both.
   */
  public void addUnsolicitedConnection(String client_ip, SOAPConnectionInfo tccInfo, ServerOutpostConnection conn)
  {
    this.unsolicitedConnectionTable.put(client_ip, conn);
    
    String connId = tccInfo.getConnId();
    TCCConnection tcc = new TCCConnection();
    tcc.tccInfo = tccInfo;
    tcc.connectionId = connId;
    
    this.unsolicitedConnectionTable.put(client_ip + "conn", tcc);
  }
  
  public ServerOutpostConnection getUnsolicitedConnection(String clientIp)
  {
    return (ServerOutpostConnection)this.unsolicitedConnectionTable.get(clientIp);
  }
  
  /**
   * Drops both cache entries for clientIp. When a TCCConnection was held, it is stored in the
   * outpost table under serverOutpostId, with a connection-id back-reference when its id is
   * non-null, and its info's client IP is returned. Otherwise it returns null and leaves the
   * outpost table unchanged.
   */
  public String removeUnsolicitedConnection(String clientIp, String serverOutpostId)
  {
    this.unsolicitedConnectionTable.remove(clientIp);
    
    Object val = this.unsolicitedConnectionTable.remove(clientIp + "conn");
    TCCConnection tcc = null;
    if ((val != null) && ((val instanceof TCCConnection)))
    {
      tcc = (TCCConnection)val;
      
      ReentrantReadWriteLock.WriteLock writeLock = this.sotLock.writeLock();
      writeLock.lock();
      try
      {
        this.serverOutpostTable.put(serverOutpostId, tcc);
        if (tcc.connectionId != null) {
          this.serverOutpostTable.put(tcc.connectionId, serverOutpostId);
        }
      }
      finally
      {
        writeLock.unlock();
      }
      return tcc.tccInfo.getClientIp();
    }
    return null;
  }
  
  /**
   * Same cast rule as getServerOutpostEntry: the key must map to a TCCConnection.
   */
  public String getServerOutpostConnectionId(String serverOutpostId)
  {
    TCCConnection tcc = (TCCConnection)getSOTObject(serverOutpostId);
    if (tcc != null) {
      return tcc.connectionId;
    }
    return null;
  }
  
  /**
   * All outpost-table reads pass through here; the read lock lets lookups run together while
   * keeping writers out.
   */
  private Object getSOTObject(String key)
  {
    ReentrantReadWriteLock.ReadLock readLock = this.sotLock.readLock();
    readLock.lock();
    try
    {
      return this.serverOutpostTable.get(key);
    }
    finally
    {
      readLock.unlock();
    }
  }
  
  /**
   * Accepts lines shaped like set Ap(abc) "Long name": it checks the "set " prefix and "p(" at
   * positions 5 and 6, takes the text up to the next ')' and the text between the next two quotes.
   * That example gives abc and Long name and sets isConfig[0]; flag C sets isConfig[1] instead,
   * and any other flag sets neither. It returns false, possibly with names[0] already filled, when
   * the ')' or a quote is missing.
   */
  protected boolean isNameMapping(String line, String[] names, boolean[] isConfig)
  {
    if (line.startsWith("set ") && line.length() >= 7) {
      if (line.substring(5, 7).equals("p("))
      {
        int end = line.indexOf(")", 7);
        if (end == -1) {
          return false;
        }
        names[0] = line.substring(7, end);
        int openQuote = line.indexOf("\"", end + 1);
        if (openQuote == -1) {
          return false;
        }
        int nextQuote = line.indexOf("\"", openQuote + 1);
        if (nextQuote == -1) {
          return false;
        }
        names[1] = line.substring(openQuote + 1, nextQuote);
        isConfig[0] = ((line.charAt(4) == 'A' ? 1 : 0) != 0);
        isConfig[1] = ((line.charAt(4) == 'C' ? 1 : 0) != 0);
        return true;
      }
    }
    return false;
  }
  
  /**
   * Reads common.msg under bin/scripts of the install directory line by line. Each mapping line
   * goes into the main map and, by its flag, also into the global or local map; a later line
   * overwrites an earlier one with the same short name. A missing or unreadable file leaves the
   * maps with whatever was read before the failure.
   */
  private void initialiseShortToLongNames()
  {
    String scoInstall = BootstrapValues.instance().getInstallDir();
    FileReader mapfile = null;
    BufferedReader is = null;
    try
    {
      File f = new File(scoInstall + "/bin/scripts/common.msg");
      mapfile = new FileReader(f);
      is = new BufferedReader(mapfile);
      
      String data = is.readLine();
      while (data != null)
      {
        String[] names = new String[2];
        boolean[] isConfig = new boolean[2];
        if (isNameMapping(data, names, isConfig))
        {
          this.m_shortToLongNames.put(names[0], names[1]);
          if (isConfig[0]) {
            this.m_shortToLongGlobalConfigNames.put(names[0], names[1]);
          } else if (isConfig[1]) {
            this.m_shortToLongLocalConfigNames.put(names[0], names[1]);
          }
        }
        data = is.readLine();
      }
    }
    catch (FileNotFoundException fnfex) {}catch (IOException ioex) {}finally
    {
      // Closing the BufferedReader also closes the FileReader it wraps, so the FileReader is
      // closed directly only when wrapping never happened.
      try
      {
        if (is != null) {
          is.close();
        } else if (mapfile != null) {
          mapfile.close();
        }
      }
      catch (IOException e) {}
    }
  }
  
  /**
   * Unmapped names come back unchanged, so a non-null input always yields a non-null name.
   */
  public String getLongName(String aShortName)
  {
    String longName = this.m_shortToLongNames.get(aShortName);
    if (longName != null) {
      return longName;
    }
    return aShortName;
  }
  
  /**
   * Returns a new list of the long names only, in HashMap iteration order, which is not fixed.
   */
  public List<String> getLongGlobalConfigNames()
  {
    List<String> list = new ArrayList();
    for (Map.Entry entry : this.m_shortToLongGlobalConfigNames.entrySet()) {
      list.add((String)entry.getValue());
    }
    return list;
  }
  
  /**
   * Same as getLongGlobalConfigNames, for the entries flagged C.
   */
  public List<String> getLongLocalConfigNames()
  {
    List<String> list = new ArrayList();
    for (Map.Entry entry : this.m_shortToLongLocalConfigNames.entrySet()) {
      list.add((String)entry.getValue());
    }
    return list;
  }
}

/*
 * Tracks a set of tier-3 hosts by name, connects each one with CREATE requests and stops it with
 * KILL requests, and publishes each host's computed spare capacities as an entry in a shared
 * directory context. Hosts live in m_t3Servers by name and, once a CREATE reply gives them an id,
 * in m_idsToHosts by that id; hosts waiting to be (re)contacted sit in m_t3RetryList, and hosts to
 * be stopped sit in m_vectorT3Cancel. Callers add, modify and remove hosts, then periodically call
 * checkForRetries, serviceRetries and cancelUpdates, while incoming packets arrive through
 * updateInfo and are republished via updateHostData. Each add of an existing name and each
 * cancel-list entry takes a reference on the host, and a host leaves the maps only once finished()
 * passes after a decrRef. The directory context is static, looked up by the first constructor that
 * succeeds, and also used by the static updateLaunchHostFailedStatus.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.log.Tier3LoadBalancingLogPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.xml.stream.XMLStreamException;

public class HostList implements IConfigNames {
    /**
     * Name-keyed table of every host currently held; putIfAbsent on it keeps one T3Host object per
     * name.
     */
    private final ConcurrentHashMap<String, T3Host> m_t3Servers;
    /**
     * Maps the id returned in a host's CREATE reply to that host, so updateInfo can route packets;
     * ids are dropped whenever a host is retried or removed, so late packets for an old id get a
     * KILL.
     */
    private final Hashtable<Integer, T3Host> m_idsToHosts;
    /**
     * Port passed into every CREATE request; stays -1 until setCreateData is called.
     */
    private int m_iToPort = -1;
    // contains hosts that couldn't be contacted
    private final ConcurrentHashMap<String, T3Host> m_t3RetryList;
    // list of hosts to send cancel request to
    private final List<T3Host> m_vectorT3Cancel = new ArrayList<T3Host>(5);
    // stack of hosts who received cancel request
    private Stack<T3Host> m_stackCancel = new Stack<T3Host>();

    // load balancing algorithms in use
    protected List<IAlgorithm> m_vectorAlgos = new ArrayList<IAlgorithm>(2);
    // maps the names of the algorithms used to the entries of the above list
    protected Hashtable<String, IAlgorithm> m_hashAlgos = new Hashtable<String, IAlgorithm>();
    public void log(String msg) {
    }
    private static final Tier3LoadBalancingLogPolicy m_jserverLog = Tier3LoadBalancingLogPolicy.POLICY;
    /**
     * Shared by all instances: the first successful setupCtx sets these, and later constructors
     * skip the lookup.
     */
    private static boolean sm_Setup;
    private static DirContext sm_Initial;
    private static DirContext sm_Tier3LBCtx;

    /**
     * The three host tables start empty; the directory context is set up here because
     * updateHostData and the static methods read it.
     */
    public HostList(IServerPolicy iServerPolicy2, DirContext initialContext) {
        this.m_t3Servers = new ConcurrentHashMap<String, T3Host>();
        this.m_t3RetryList = new ConcurrentHashMap<String, T3Host>();
        this.m_idsToHosts = new Hashtable<Integer, T3Host>();
        this.sp = iServerPolicy2;
        HostList.setupCtx(this.sp, initialContext);
    }
    
    /**
     * A failed lookup is swallowed and leaves sm_Setup false, so the next HostList constructed
     * tries again with its own initial context.
     */
    private static void setupCtx(IServerPolicy iServerPolicy, DirContext initialContext) {
        if (!HostList.sm_Setup) {
            synchronized (HostList.class) {
                try {
                    HostList.sm_Initial = initialContext;
                    // The fixed subcontext looked up here holds one entry per host, named by the
                    // host's normalised name.
                    HostList.sm_Tier3LBCtx = (DirContext) HostList.sm_Initial.lookup(".../_service/sco/tta/t3lbconfig");
                    HostList.sm_Setup = true;
                } catch (NamingException e) {
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns false only for a null name, a null policy or a policy that is not an IAlgorithm; a
     * name already registered returns true without replacing it, so the first registration wins
     * and the list and map stay one-to-one.
     */
    protected boolean addAlgorithm(String newAlgo, ITier3LoadBalancingPolicy algo) {
        if (algo == null || newAlgo == null || !(algo instanceof IAlgorithm)) return false;
        
        if (m_hashAlgos.get(newAlgo) == null) {
            m_hashAlgos.put(newAlgo, (IAlgorithm) algo);
            m_vectorAlgos.add((IAlgorithm) algo);
        }
        
        return true;
    }

    private IServerPolicy sp;

    /**
     * The attribute's value is the algorithm name; "default" in any case is rejected with false, a
     * known name returns true without asking the policy, and any exception gives false.
     */
    public boolean addAlgorithm(Attribute att) {
      if (att == null) return false;
      
      try {
	String algoName = (String) att.get();
	if (algoName == null) return false;
	if (algoName.equalsIgnoreCase("default")) {
	    // the default algorithm is not added from an attribute
	    return false;
	}
	
	if (m_hashAlgos.containsKey(algoName)) return true;
	
	// The policy builds the algorithm from the whole attribute, not just its name.
	ITier3LoadBalancingPolicy algo = sp.getTier3LoadBalancingPolicy(att);
	return (addAlgorithm(algoName, algo));
      }
      catch (NamingException ne) {
	return false;
      }
      catch (Throwable ex) {
	return false;
      }
    }
    
    /**
     * Registers the policy's configured algorithm under the name from getTier3LBAlgorithm; unlike
     * the Attribute overload this path applies no check on "default".
     */
    public boolean addAlgorithm() {
      try {
	ITier3LoadBalancingPolicy algo = sp.getTier3LoadBalancingPolicy();
	return (addAlgorithm(sp.getTier3LBAlgorithm(), algo));
      }
      catch(Exception e) {
	return false;
      }
    }
    
    /**
     * Returns the statistic names the named algorithm needs, or null when no algorithm is
     * registered under that name.
     */
    public String[] getStats(String algoName) {
      IAlgorithm algo = m_hashAlgos.get(algoName);
      if (algo == null)
	return null;

      return (algo.requiredStatistics());
    }
    
    /**
     * A null attribute means the configured algorithm name; any failure to read the name gives
     * null.
     */
    public String[] getStats(Attribute att) {
      String algoName;
      try {
	if (att == null)
	algoName = sp.getTier3LBAlgorithm();
	else
	algoName = (String) att.get();
	
	if (algoName != null) {
	  return getStats(algoName);
	}
      }
      catch (NamingException ne) {}
      catch (Exception ex) {}
      return null;
    }
    
    public void setCreateData(int iToPort) {
        m_iToPort = iToPort;
    }
    
    public boolean contains(String hostname) {
        return (hostname != null && m_t3Servers.containsKey(hostname));
    }

    /**
     * The host is always marked for retry, but only an actual insertion sets the retry time:
     * replace overwrites any entry and restarts its clock, while no-replace keeps an existing
     * entry and its time. With retryIn 0 the host becomes due once serviceRetries runs in a later
     * millisecond, since it skips hosts while now <= retry time.
     */
    private void addToRetryList(String hostname, T3Host t3, int retryIn, boolean replace) {

        t3.markForRetry();

        boolean added = false;
        if (replace) {
            m_t3RetryList.put(hostname, t3);
            added = true;
        } else if (m_t3RetryList.putIfAbsent(hostname, t3) == null) {
            added = true;
        }

        if (!added)
          return;
        
        long curtime = System.currentTimeMillis();
        t3.setRetryTime((curtime + retryIn));
    }

    /**
     * Null-safe; returns the removed host, or null when the name was absent.
     */
    private T3Host removeFromRetryList(String hostname) {
        T3Host t3 = null;
        if (hostname != null)
          t3 = m_t3RetryList.remove(hostname);
        return t3;
    }

    /**
     * An unknown oldname is ignored; the same object is re-keyed under newname with its new
     * address. Without connectNow a connected host is queued for KILL and set to launch state 2,
     * which updateInfo answers with KILL; with connectNow it is queued for an immediate CREATE.
     */
    public void modifyHost(String oldname, String newname, String address, boolean connectNow) {
        T3Host t3 = m_t3Servers.get(oldname);
        if (t3 != null) {
            m_t3Servers.remove(oldname);

            t3.setName(newname);
            t3.setHostName(address);
            m_t3Servers.put(newname, t3);

            if (!connectNow) {
                if (t3.isConnected())
                    addToCancelList(t3);
                t3.setLaunchState(2);
            } else {
                addToRetryList(newname, t3, 0, true);
            }
        }
    }

    /**
     * Acts only when the host exists and its addStats reports a change; the host then either waits
     * in launch state 2 or is queued for an immediate CREATE.
     */
    public void addStats(String hostname, String[] stats, boolean connectNow) {
        if (hostname == null) return;

        T3Host t3 = m_t3Servers.get(hostname);
        boolean updated = false;
        if (t3 != null) {
          if (t3.addStats(stats))
            updated = true;
        }

        if (updated) {
            if (!connectNow){
                t3.setLaunchState(2);
            }
            else
                addToRetryList(hostname, t3, 0, true);
        }
    }

    public void add(String hostname, String address, int sessionCost, String[] stats, boolean connectNow,
            int theSessionCount, int port, int theSessionLifetime, int theCapacity, int theWeight, int weightBands,
            int unknownGoodTime, int speedyTime, int speedyBandSecs, int speedyBandCapacity, int favouredTime,
            int coolBandTime) {

      // A fresh host object is built on every call; when the name already exists it only serves as
      // the comparison and the source of new details.
      T3Host temp = new T3Host(hostname, address, stats, sessionCost, theSessionCount, port, theSessionLifetime,
            theCapacity, theWeight, weightBands, unknownGoodTime, speedyTime, speedyBandSecs, speedyBandCapacity,
            favouredTime, coolBandTime, sp);
        
      if (hostname != null) {
          // An existing host gains a reference, so each add of the same name needs a matching
          // remove before the host can go.
          T3Host existingt3 = m_t3Servers.putIfAbsent(hostname, temp);
          if (existingt3 != null) {
              existingt3.incrRef();
            if (existingt3.equals(temp)) { // same host details
              // Reconnecting a host still queued for KILL pulls it from the cancel list, which
              // also drops the reference that addToCancelList took.
              if (connectNow && existingt3.isMarkedForCancel()) {
                removeFromCancelList(existingt3);
                existingt3.markAsConnected();
              }
              
              if (!connectNow)
                existingt3.setLaunchState(2);
              else if (connectNow && existingt3.getLaunchState() == 2)
                  addToRetryList(hostname, existingt3, 0, true);
            } else { //set details from new temp in existing
              // Changed details mean a new CREATE and so a new id; the old id is unmapped first so
              // packets sent under it are answered with KILL.
              removeFromIdsToHosts(existingt3.getId());
              existingt3.set(temp);
              if (!connectNow)
                existingt3.setLaunchState(2);
              else
                  addToRetryList(hostname, existingt3, 0, true);
            }
          } else if (!connectNow) { // don't add into retry list; just wait
            // New host without connectNow: it stays in the name table only, in launch state 2,
            // until a later add or modify asks to connect.
            temp.setLaunchState(2);
          } else {
            addToRetryList(hostname, temp, 0, false);
          }
        }
        // The log reports the freshly built object's status and launch state, even when an
        // existing host was kept.
        m_jserverLog.addHost(hostname, address, Integer.valueOf(port), temp.getStatusString(), temp.getLaunchStateString(),
                Integer.valueOf(theSessionCount), Integer.valueOf(theSessionLifetime), Integer.valueOf(theCapacity),
                Integer.valueOf(theWeight), Integer.valueOf(weightBands));
    }

    public void remove(T3Host t3, boolean forceRemove) {
        remove(t3.getName(), forceRemove);
    }
    
    public void remove(String hostname) {
        remove(hostname, false);
    }
    
    /**
     * forceRemove resets the count to one so this single decrRef releases every add at once. A
     * connected host that finishes is queued for KILL, and that queue entry takes its own
     * reference, which the finished() check below then sees; cancelUpdates drops it by calling
     * remove once the KILL is answered.
     */
    public void remove(String hostname, boolean forceRemove) {
        T3Host t3 = null;

        if (hostname != null)
            t3 = m_t3Servers.get(hostname);

        if (t3 != null) {
            m_jserverLog.removeHost(hostname, t3.getStatusString(), t3.getLaunchStateString());
            if (forceRemove)
              t3.setRefToOne();
            
            t3.decrRef();
            if (t3.isMarkedForRetry() && t3.finished()) {
                removeFromRetryList(hostname);
            }
            if (t3.isConnected() && t3.finished()) {
                addToCancelList(t3);
            }

            // remove it from the list only once it has finished
            if (t3.finished()) {
                m_t3Servers.remove(hostname);
                removeFromIdsToHosts(t3.getId());
            }
        }
    }
    
    /**
     * Packets are routed by id; an unknown id or a host in launch state 2 makes the sender be told
     * to stop.
     */
    public void updateInfo(int id, long timeStamp, Vector stats, String address) {
        T3Host t3 = m_idsToHosts.get(id);
        // no host found for the id contained in the packet, or its launch state is 2:
        // tell the sender to stop
        if (t3 == null || 2 == t3.getLaunchState()) {
            m_jserverLog.unexpectedPacket(address, id);
            sendKill(address, id);
            return;
        }

        String hostname = t3.getName();
        // The id may still map to a host that has since left the name table; such packets are
        // ignored.
        T3Host t3Temp = m_t3Servers.get(hostname);
        if (t3Temp == null)
            return;

        // Only connected hosts take the update and have their directory entry refreshed; a host
        // neither connected nor being cancelled logs the packet as overdue.
        if (t3.isConnected()) {
            t3.updateInfo(id, timeStamp, stats);
            updateHostData(t3);
        } else if (!t3.isMarkedForCancel()) {
            m_jserverLog.overduePacket(address, id);
        }
    }
    
    /**
     * With no stored host for this id, a throwaway host is built from the sender's address, the
     * probe listening port and the packet's id just to carry the KILL; an unresolvable address or
     * request failure drops the KILL.
     */
    private void sendKill(String address, int id) {
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            return;
        }

        
        int t3PortProbe = sp.getT3LBProbeListeningPort(); // probe port
        
        T3Host t3 = new T3Host(address, addr.getHostAddress(), null, 0, 0, t3PortProbe, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, sp);
        t3.setId(id);
        try {
          LBRequest req = new LBRequest(LBRequest.KILL, t3);
          req.doRequest();
        }
	catch (UnsupportedEncodingException ue) {
	  return;
	}
	catch (XMLStreamException xse) {
	  return;
	}
    }
    
    /**
     * Identify hosts that have not responded in the time window allocated and mark them for retry
     */
    public void checkForRetries() {
        // A next-update time of 0 means no deadline yet. A connected host past its deadline waits
        // the short timeout before retrying, e.g. 5 seconds gives 5000 ms, and its id is unmapped
        // so its late packets get KILL.
        for (T3Host t3 : m_t3Servers.values()) {

            if (!t3.isConnected())
              continue;

            long curtime = System.currentTimeMillis();
            long sendtime = t3.getNextUpdateTime();
            if (sendtime != 0 && sendtime < curtime) {
                t3.markForRetry();
                addToRetryList(t3.getName(), t3, (sp.getT3LBShortTimeout() * 1000), false);
                removeFromIdsToHosts(t3.getId());
            }
        }
    }
    
    /**
     * Each due host gets a KILL first when it already holds a non-zero id, then a CREATE with a
     * new id from generateId, which can block for up to three seconds.
     */
    public void serviceRetries() {

            int maxRetries = sp.getT3LBConnectRetries();
            Stack<String> retryCompleted = new Stack<String>();

            for (T3Host t3 : m_t3RetryList.values()) {
                try {
                if (!t3.isMarkedForRetry())
                  continue;

                long lnow = System.currentTimeMillis();
                if (lnow <= t3.getRetryTime())
                  continue;

                if (t3.getId() != 0) {
                    LBRequest req = new LBRequest(LBRequest.KILL, t3);
                    req.doRequest();
                }

                LBRequest req = new LBRequest(LBRequest.CREATE, t3, generateId(), m_iToPort);
                t3.incrRetries();

                long retryinMillis = 0;
                // Example with maxRetries 3: attempts 1 and 2 wait the short timeout, attempt 3
                // the long one, then 4 and 5 short and 6 long again.
                if ((t3.getRetries() % maxRetries) == 0) {
                    // after every maxRetries attempts wait for the long timeout before retrying
                    int longTimeOut = sp.getT3LBLongTimeout();
                    m_jserverLog.nextRetry(t3.getName(), t3.getRetries(), longTimeOut);
                    retryinMillis = longTimeOut * 1000;
                } else {
                    retryinMillis = (sp.getT3LBShortTimeout() * 1000);
                }

                // retry again later (whether request succeeds or not) after retryTime
                t3.setRetryTime(lnow + retryinMillis);

                if (!req.doRequest())
                  continue;

                ReplyPacket rp = req.getReply();
                if (rp == null || !rp.isValid() || rp.isError())
                  continue;

                // Only a valid, non-error CREATE reply connects the host: it takes the reply's id
                // and stats, is mapped by id and is published to the directory.
                if (!rp.isCreate())
                  continue;

                t3.setInitialInfo(rp.getId(), rp.stats());
                retryCompleted.push(t3.getName());
                synchronized (m_idsToHosts) {
                    m_idsToHosts.put(rp.getId(), t3);
                }
                updateHostData(t3);
                } catch (UnsupportedEncodingException e) {
                } catch (XMLStreamException e) {}
            }

            // Completed names are removed after the loop, so the iteration never changes the map
            // it walks.
            while (!retryCompleted.empty()) {
                removeFromRetryList(retryCompleted.pop());
            }
    }
    
    /**
     * The extra reference keeps the host in the name table after a remove, until cancelUpdates
     * sees its KILL answered.
     */
    protected void addToCancelList(T3Host t3) {
        synchronized (m_vectorT3Cancel) {
            m_vectorT3Cancel.add(t3);
            t3.markForCancel();
            t3.incrRef();
        }
    }
    
    /**
     * Releases the reference taken by addToCancelList.
     */
    protected void removeFromCancelList(T3Host t3) {
        synchronized (m_vectorT3Cancel) {
            m_vectorT3Cancel.remove(t3);
            t3.decrRef();
        }
    }
    
    /**
     * send cancel requests to all hosts in the cancel list
     */
    public void cancelUpdates() {
        // A host leaves the cancel list only when its KILL request succeeds and returns a reply;
        // others stay for the next call. Removals go through m_stackCancel because removing from
        // the list while iterating it would throw ConcurrentModificationException. An encoding or
        // XML failure ends the pass for all remaining hosts.
        try {
            synchronized (m_vectorT3Cancel) {

                for (T3Host t3 : m_vectorT3Cancel) {
                    LBRequest req = new LBRequest(LBRequest.KILL, t3);
                    if (req.doRequest()) {
                        if (req.getReply() != null) {
                            m_stackCancel.push(t3);
                            remove(t3, false);
                        }
                    }
                }

                while (!m_stackCancel.empty()) {
                    m_vectorT3Cancel.remove(m_stackCancel.pop());
                }

            }
        } catch (UnsupportedEncodingException e) {
        } catch (XMLStreamException e) {
        }
    }
    
    // remove all hosts, then send the cancel messages
    public void cancelAllUpdates() {
        // The hosts are copied to a stack first because remove changes m_t3Servers; forced removal
        // releases every reference, so each host leaves the table unless a cancel reference keeps
        // it.
        Stack<T3Host> s = new Stack<T3Host>();
        for (T3Host t3 : m_t3Servers.values()) {
            s.push(t3);
        }

        while (!s.empty()) {
            remove(s.pop(), true);
        }

        // Connected hosts were queued for cancel by remove, so their KILLs go out here.
        cancelUpdates(); // send cancel msgs
    }
    
    /**
     * Marks the host's entry as bad ('w=0') when the host has failed to start, or clears that mark when
     * it has started working again. When no entry exists and the host has failed, a new entry marked
     * 'w=0' is created.
     * 
     * @param hostName
     * @param status(0 = ok; otherwise failed)
     * @param iServerPolicy
     * @throws Exception
     */
    public static void updateLaunchHostFailedStatus(String hostName, int status, IServerPolicy iServerPolicy) throws Exception {
        
      // The prefix is stripped and the name quoted to form the entry name, e.g. ".../_ens/abc"
      // becomes "\"abc\"".
      if(hostName.startsWith(".../_ens/")) {
        hostName = hostName.substring(".../_ens/".length(), hostName.length());
      }
        StringBuilder sbExpr = new StringBuilder("\"").append(hostName).append("\"");
        String hostFullName = sbExpr.toString();
        try {
            Attributes atts = HostList.sm_Tier3LBCtx.getAttributes(hostFullName);
            Attribute currentWeightsAtt = atts.get("scottat3lbvals");
            Attribute stateAtt = atts.get("scottat3lbstate");
            // The copy is edited while the original is tested, so adding or removing "w=0" is
            // decided from the stored values.
            Attribute neww = (Attribute) currentWeightsAtt.clone();

            boolean needsUpdate = false;
            if (status == 0) { // OK
                // does it contain w=0 ? if so, remove it
                if (currentWeightsAtt.contains("w=0")) {
                    if (neww.remove("w=0")) {
                        needsUpdate = true;
                    }
                }
            } else {
                if (!currentWeightsAtt.contains("w=0")) {
                    if (neww.add("w=0")) {
                        needsUpdate = true;
                    }
                }
            }

            if (needsUpdate) {
                Attributes attrs = new BasicAttributes();

                if (neww.size() == 0) {
                    // prevent an error modifying the object because it has no attributes
                    neww.add("");
                }
                attrs.put(neww);
                // The stored state is written back unchanged alongside the new values and a fresh
                // time.
                attrs.put(stateAtt);
                attrs.put("scottat3lbtime", new Long(System.currentTimeMillis()));
                HostList.sm_Tier3LBCtx.modifyAttributes(hostFullName, DirContext.REPLACE_ATTRIBUTE, attrs);
            }
        } catch (NameNotFoundException nnfe) {
            // No entry and a working host needs nothing; a failed host gets a new entry holding
            // only "w=0" with launch state 0.
            if (status == 0) {
                return;
            }
            BasicAttribute neww = new BasicAttribute("scottat3lbvals");
            neww.add("w=0");
            HostList.createHostObject(System.currentTimeMillis(), HostList.sm_Tier3LBCtx, hostFullName, neww, 0);
        }
    }
    
    /**
     * The entry is rewritten only when the value count differs, some stored value's capacity
     * differs, or the refresh interval has passed; e.g. last refresh 10000 ms and interval 30000
     * ms allow a rewrite after 40000 ms. An entry without a time attribute counts as absent.
     */
    private void updateHostData(T3Host t3) {
        LoadData loadFactorData = getHostData(t3);

        long lnow = System.currentTimeMillis();
        try {
            String hostname = loadFactorData.m_normalisedName;
            Attributes atts = HostList.sm_Tier3LBCtx.getAttributes(hostname);
            boolean alreadyexists = false;
            if (atts != null) {
                Attribute al = atts.get("scottat3lbvals");
                Attribute at = atts.get("scottat3lbtime");
                if (at != null) {
                    alreadyexists = true;
                    boolean attributeUpdateRequired = false;
                    if (loadFactorData.size() != al.size()) {
                        attributeUpdateRequired = true;
                    } else {
                        for (NamingEnumeration e = al.getAll(); e.hasMore() && !attributeUpdateRequired;) {
                            String cap = (String) e.next();
                            if (!loadFactorData.capacityEqual(cap)) {
                                attributeUpdateRequired = true;
                            } else {
                                long sendtime = t3.getLastLoadRefreshTimeMillis();
                                sendtime += t3.getLoadRefreshIntervalMillis();
                                if (lnow > sendtime)
                                    attributeUpdateRequired = true;
                            }
                        }
                    }

                    if (attributeUpdateRequired) {
                        Long refreshTime = new Long(lnow);

                        Integer i = loadFactorData.m_launchState;
                        // is there a 'w=0' preserve it
                        boolean hadZero = false;
                        if (al.contains("w=0"))
                            hadZero = true;

                        al = loadFactorData.asAttribute("scottat3lbvals");
                        if (hadZero)
                            al.add("w=0");
                        atts = new BasicAttributes();
                        atts.put(al);
                        atts.put("scottat3lbtime", refreshTime);
                        atts.put("scottat3lbstate", i);
                        HostList.sm_Tier3LBCtx.modifyAttributes(hostname, DirContext.REPLACE_ATTRIBUTE, atts);
                        t3.setLastLoadRefreshTimeMillis(lnow);
                        // The host records what was written and when, which later calls use to
                        // decide whether a rewrite is due.
                        t3.setLastLoadAttribute(al);
                    }
                }
            }

            if (!alreadyexists) {
                addNewHostData(loadFactorData, t3);
            }

        } catch (NameNotFoundException nnfe) {
            addNewHostData(loadFactorData, t3);
        } catch (NamingException ne) {} catch (Exception e) {               
        }
    }
    
    /**
     * If the entry was created in the meantime, the create fails as already bound and the host is
     * updated instead.
     */
    private void addNewHostData(LoadData loadFactorData, T3Host t3) {
        try {
            String hostname = loadFactorData.m_normalisedName;
            Attribute encoded_spare_capacities = loadFactorData.asAttribute("scottat3lbvals");
            long lnow = System.currentTimeMillis();
            createHostObject(lnow, HostList.sm_Tier3LBCtx, hostname, encoded_spare_capacities, loadFactorData
                    .m_launchState);
            t3.setLastLoadRefreshTimeMillis(lnow);
            t3.setLastLoadAttribute(encoded_spare_capacities);
        } catch (NameAlreadyBoundException nabe) {
            updateHostData(t3);
            return;
        } catch (Exception e) {
        }
    }
    
    /**
     * The attribute set ignores case, and the new entry gets the object classes "top" and
     * "scottat3lbdata" with values, state and time.
     */
    private static void createHostObject(long timeInMilliSecs, DirContext sm_Tier3LBCtx, String hostname,
            Attribute encoded_spare_capacities, int launch_state) throws Exception {
        Attributes atts = new BasicAttributes(true); // Ignore case

        Attribute oc = new BasicAttribute(AttributeNames.LCOBJECTCLASS);
        oc.add("top");
        oc.add("scottat3lbdata");
        atts.put(oc);
        atts.put(encoded_spare_capacities);
        atts.put("scottat3lbstate", Integer.valueOf(launch_state));
        atts.put("scottat3lbtime", new Long(timeInMilliSecs));
        sm_Tier3LBCtx.createSubcontext(hostname, atts);
    }

    /**
     * One spare-capacity value per registered algorithm, keyed by the algorithm's short name, in
     * registration order.
     */
    private LoadData getHostData(T3Host t3) {
        LoadData loadFactorData = new LoadData(t3.getName(), null, t3.getSessionCost(), t3.getSessionLifetimeMillis(), t3
                .getNormalisedName(), t3.getLaunchState());
        for (IAlgorithm a : m_vectorAlgos) {
            loadFactorData.setSpareCapacity(a.shortName(), a.spareCapacity(t3));
        }
        return loadFactorData;
    }
    
    // id from the low 16 bits of the current time; retries up to 3 times a second apart, -1 if none is free
    private int generateId() {
        int id = -1;
        long lnow = System.currentTimeMillis();
        // Ids range 0 to 65535; e.g. a time of 0x12345678 ms gives 0x5678, which is 22136.
        int inow = (int) (lnow & 0xffff);

        T3Host idval = m_idsToHosts.get((inow));

        if (idval == null) {
            id = inow;
        }

        if (id == -1) {
            int retry = 0;
            while (retry < 3) {
                try {
                    // A second's wait moves the low 16 bits on by about 1000, giving a different
                    // candidate id.
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored and the loop stops, so the method returns -1
                    // unless an id was already found.
                    Thread.currentThread().interrupt();
                    break;
                }
                retry++;
                lnow = System.currentTimeMillis();
                inow = (int) (lnow & 0xffff);

                idval = m_idsToHosts.get((inow));

                if (idval == null) {
                    id = inow;
                    break;
                }
            }
        }

        return id;
    }
    
    /**
     * The id is boxed so it matches the Integer keys stored by serviceRetries.
     */
    private void removeFromIdsToHosts(int i) {
        synchronized (m_idsToHosts) {
            m_idsToHosts.remove(Integer.valueOf(i));
        }
    }
}

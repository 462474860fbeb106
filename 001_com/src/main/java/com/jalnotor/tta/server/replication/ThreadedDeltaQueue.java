/*
 * Queues directory changes for one peer and namespace and replays them as rebinds under a root
 * name, falling back to full synchronisation when deltas cannot keep the peer in step. push adds
 * or replaces a message and releases a semaphore. run alternates flush passes with waits on that
 * semaphore. flush pops each message, drops stale ones by comparing serials, sends the rest and
 * merges what remains of the same section into compound lists. The pushing thread and the queue
 * thread share the queue monitor and the lock object; code needing both takes the lock first.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.common.EmptyQueueException;
import com.jalnotor.cid.common.Queue;
import com.jalnotor.cid.common.Scheduler;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;

import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

public class ThreadedDeltaQueue extends Thread implements DeltaQueue
{
  /**
   * Derives the key that groups messages into sections and indexes the expected-serial table,
   * either from a message's name and attributes or from a section string.
   */
  public interface SectionMapper
  {
    public String getKey(ThreadedDeltaQueue queue, Name relname, Attributes attrs);
    public String getKey(ThreadedDeltaQueue queue, String section);
  }

  /**
   * System-property tunables: the queue size beyond which a resynchronisation is forced (default
   * 150), the cap on entries in one compound message (default 100), and switches extending failure
   * resynchronisation and compounding to the diskens namespace.
   */
  final int MAX_QUEUE_SIZE = Integer.getInteger("delta.queue.max", 150);
  final int MAX_COMPOUND_SIZE = Integer.getInteger("delta.compound.max", 100);
  final boolean DELTA_SYNCH_ALL_NAMESPACES = Boolean.getBoolean("delta.queue.synch.all");
  final boolean COMPOUND_ENS_DELTAS = Boolean.getBoolean("delta.compound.ens");
  
  final Queue messages = new Queue();
  Semaphore sem;
  Name root;
  DirContext initialCtx;
  String peerdns;
  String namespaceid;
  String localdns;
  boolean sendOldSerials;
  Hashtable environment;
  boolean shouldRun;
  int asadTimeout;
  Object lock;
  EvalFilter messagePruneFilter;
  /**
   * Expected serial per mapped section key; a missing entry reads as 0, which turns off the
   * stale-delta check for that section, and its size widens the queue-size limit in flush.
   */
  Dictionary oldSerials;
  int TEST_DELTA_DELAY;
  SectionMapper sectionMapper;

  /**
   * A null thread group means the caller's group. The asad timeout property is in seconds and is
   * kept in milliseconds, so the default 300 becomes 300000.
   */
  public ThreadedDeltaQueue(ThreadGroup tg, Name root, Hashtable env, String peerdns, String localdns, String namespaceid, boolean sendOldSerials, SectionMapper secMapper, EvalFilter messagePruneFilter) throws NamingException
  {
    super(tg==null? Thread.currentThread().getThreadGroup():tg,"Delta queue for "+root);
    shouldRun = true;
    asadTimeout = Integer.getInteger("replication.asad.timeout", 300).intValue() * 1000;
    lock = new ThreadedDeltaQueueLock();
    oldSerials = new Hashtable();
    sem = new Semaphore(0,true);
    TEST_DELTA_DELAY = Integer.getInteger("test.delta.delay", 0).intValue();
    
    initialCtx = new InitialDirContext(env);
    this.root = root;
    this.peerdns = peerdns;
    this.localdns = localdns;
    this.namespaceid = namespaceid;
    this.sendOldSerials = sendOldSerials;
    this.environment = (environment = (Hashtable)env.clone());
    this.sectionMapper = secMapper;
    this.messagePruneFilter = messagePruneFilter;

    initialCtx.addToEnvironment("java.naming.asad.timeout", String.valueOf(asadTimeout));
  }

  /**
   * If updateMessage does not replace a queued change to the same name, the message is appended.
   * The release happens outside the queue monitor and wakes run even when nothing was appended.
   */
  public void push(Name relname, Object obj, Attributes attrs, long newserial)
  {
    Message message = new Message(relname, obj, attrs, newserial);

    synchronized (messages)
    {
      if (! updateMessage(message))
        messages.push(message);
    }

    sem.release();
  }

  public int size()
  {
    return messages.size();
  }

  /**
   * Drains the queue one message per iteration until it is empty or the queue is stopped; a send
   * failure propagates and ends the pass after the message has already been popped.
   */
  public void flush() throws NamingException
  {
    Message message;

    while ((!messages.isEmpty()) && shouldRun)
    {
      synchronized (lock())
      {
        synchronized (messages)
        {
          // If another thread emptied the queue between the isEmpty check and this pop, the loop
          // just checks again.
          try { message = (Message) messages.pop(); }
          catch (EmptyQueueException eqe) { continue; }
        }
      }

      // Stale delta: with an expected serial of 12 and a new serial of 10, the message is logged
      // as discarded and not sent; a zero on either side skips the check.
      if ((message.oldserial() > 0) && (message.newserial() > 0) && (message.oldserial() >= message.newserial()))
        ReplicationLogPolicy.POLICY.deltaReplicationDiscarded(message.action(), message.name(), peerdns);
      else
      {
        Synchroniser synch = getSynchroniser();

        String sourceTgt = message.getSource();
        // For a change with no source or a source other than this server, when an atomic
        // synchroniser has never completed a run, old serials are in use and none is known for the
        // section, the message is not sent and a full synchronisation is scheduled instead.
        if ((sourceTgt == null || !localdns.equalsIgnoreCase(sourceTgt))&&
            (synch instanceof AtomicSynchroniser)&&
            (synch.getLastSynchronisationTime() < 0)&&
            (sendOldSerials)&&
            (message.oldserial() <= 0)) synchroniseSoon();
        else
        {
          long oldserial = -1;

          if (sendOldSerials) oldserial = message.oldserial();

          LogEvent replEvent = ReplicationLogPolicy.POLICY.deltaReplicationStartedEvent();

          if (replEvent.test())
          {
            LogMessage msg = ReplicationLogPolicy.POLICY.deltaReplicationStartedMessage(message.action(), message.name(), peerdns, new Long(oldserial), message.newserial());
            replEvent.log(msg);
          }

          try
          {
            message.send(root, initialCtx, oldserial);

            IPeerConnectionMonitor pcm = ReplicationManager.getInstance(environment).getPeerConnectionMonitor(peerdns);

            if(pcm != null && pcm.isActive())
              pcm.setConnected(true, false);

            if (TEST_DELTA_DELAY>0)
            {
              try { Thread.sleep(TEST_DELTA_DELAY); }
              catch (InterruptedException ie) { ie.printStackTrace(); }
            }

            // diskens deltas are only compounded when explicitly enabled
            if (COMPOUND_ENS_DELTAS || !namespaceid.equalsIgnoreCase("diskens"))
              mergeMessages();

            replEvent = ReplicationLogPolicy.POLICY.deltaReplicationSuccessEvent();

            if (replEvent.test())
            {
              LogMessage msg = ReplicationLogPolicy.POLICY.deltaReplicationSuccessMessage(message.action(), message.name(), peerdns);
              replEvent.log(msg);
            }

            // The limit grows with the number of known sections: with the default 150 and three
            // serial entries, a 154th waiting message forces a resynchronisation through the
            // handler below.
            if (messages.size() > MAX_QUEUE_SIZE + oldSerials.size())
              throw new SkewedReplicaException(0, "Queue getting too big.");

            synchroniseLater();
          }
          catch (SkewedReplicaException sre)
          {
            // synchroniseNow empties the queue before resynchronising.
            if (synch instanceof AtomicSynchroniser)
              ((AtomicSynchroniser)synch).failedOp();

            replEvent = ReplicationLogPolicy.POLICY.replicaSkewedEvent();

            if (replEvent.test())
            {
              LogMessage msg = ReplicationLogPolicy.POLICY.replicaSkewedMessage(peerdns, namespaceid, new Long(oldserial));
              replEvent.log(msg);
            }

            synchroniseNow();
          }
          catch (NamingSecurityException nse)
          {
            replEvent = ReplicationLogPolicy.POLICY.deltaReplicationFailureEvent();

            if (replEvent.test())
            {
              LogMessage msg = ReplicationLogPolicy.POLICY.deltaReplicationFailureMessage(message.action(), message.name(), peerdns, nse);
              replEvent.log(msg);
            }

            // Security failures and timeouts resynchronise every namespace except diskens, unless
            // the all-namespaces switch is set, and then propagate to end the pass.
            if (DELTA_SYNCH_ALL_NAMESPACES || !namespaceid.equalsIgnoreCase("diskens"))
              synchroniseNow();
            throw nse;
          }
          catch (InterruptedNamingException ne)
          {
            ReplicationLogPolicy.POLICY.deltaTimedOut(namespaceid, peerdns, asadTimeout);
            if (DELTA_SYNCH_ALL_NAMESPACES || !namespaceid.equalsIgnoreCase("diskens"))
              synchroniseNow();
            throw ne;
          }

          catch (NamingException ne)
          {
            replEvent = ReplicationLogPolicy.POLICY.deltaReplicationFailureEvent();

            if (replEvent.test())
            {
              LogMessage msg = ReplicationLogPolicy.POLICY.deltaReplicationFailureMessage(message.action(), message.name(), peerdns, ne);
              replEvent.log(msg);
            }

            // Other naming failures are only logged and rethrown, with no synchronisation.
            throw ne;
          }
        }
      }
    }
  }

  /**
   * Returns true when the new message has taken the place of a queued one, so push must not append
   * it. Only messages that match the prune filter qualify. The search runs from the highest index
   * down and stops at the first message in the same section; a different name there, or a queued
   * message no longer matching the filter, means no replacement. Filter errors also mean no
   * replacement.
   */
  boolean updateMessage(Message message)
  {
    if (messagePruneFilter == null) return false;

    String[] unprocessedAttrs = new String[] { message.relname.toString() };

    try
    {
      if (messagePruneFilter.evaluate(unprocessedAttrs, false, message.attrs))
      {
        synchronized (messages)
        {
          String sectionkey = message.getSectionKey();
          Message msg;
          int mscount = messages.size()-1;

          for (int i=mscount; i>=0; i--)
            if ((msg=(Message)messages.peek(i)).getSectionKey().equals(sectionkey))
            {
              if (msg.relname.equals(message.relname))
              {
                if (messagePruneFilter.evaluate(unprocessedAttrs, false, msg.attrs))
                {
                  // After returning true, the new message reaches the queue only through this poke
                  // at index i.
                  messages.prioritise(i,-i);
                  messages.pop();
                  messages.poke(message,i);
                  return true;
                }
                else return false;
              }
              else break;
            }
        }
      }
    }
    catch (NamingException ne) {}

    return false;
  }

  /**
   * Folds a later message into an earlier one when both share a section key and the same non-null
   * authoritative source. Each folded entry becomes a SearchResult whose cloned attributes carry
   * its own serial as dataversion. The combined message has action compound, that source, and the
   * serial of the last message folded in. A list already at MAX_COMPOUND_SIZE takes no more, and a
   * naming error leaves the queue as far as merging got.
   */
  void mergeMessages()
  {
    try
    {
      synchronized (lock())
      {
        synchronized (messages)
        {
          Message msg1, msg2;

          for (int i=0; i<messages.size()-1; i++)
          {
            msg1 = (Message)messages.peek(i);
            if ((!(msg1.obj instanceof DeltaMessageList))||(((DeltaMessageList)msg1.obj).size()<MAX_COMPOUND_SIZE))
              for (int j=i+1; j<messages.size(); j++)
              {
                msg2 = (Message)messages.peek(j);
                if ((msg1.getSectionKey().equals(msg2.getSectionKey()))&&
                    (msg1.getSource()!=null)&&(msg2.getSource()!=null)&&(msg1.getSource().equals(msg2.getSource())))
                {
                  DeltaMessageList dml;
                  Attributes attrs2 = (Attributes)msg2.attrs.clone();

                  attrs2.put("dataversion", Long.toString(msg2.newserial));

                  SearchResult sr = new SearchResult(msg2.relname.toString(),msg2.obj,attrs2);

                  if (msg1.obj instanceof DeltaMessageList)
                    dml = ((DeltaMessageList)msg1.obj).join(sr);
                  else
                  {
                    Attributes attrs1 = (Attributes) msg1.attrs.clone();

                    attrs1.put("dataversion", Long.toString(msg1.newserial));

                    SearchResult sr1 = new SearchResult(msg1.relname.toString(),msg1.obj,attrs1);
                    dml = new DeltaMessageList().join(sr1).join(sr);
                  }

                  Attributes attrs = new BasicAttributes(true);
                  String action = "compound";
                  String source = msg1.getSource();

                  attrs.put("scottaaction", action);
                  attrs.put("scottaauthoritativesource", source);

                  Message message = new Message(msg1.relname, dml, attrs, msg2.newserial);
                  messages.prioritise(j,-j);
                  messages.pop();
                  messages.prioritise(i, -i);
                  messages.pop();
                  messages.poke(message, i);

                  msg1 = message;

                  // At the cap the inner scan stops; otherwise j is decremented so the loop's
                  // increment revisits the same index.
                  if (dml.size()>=MAX_COMPOUND_SIZE) break;
                  else j--;
                }
              }
          }
        }
      }
    }
    catch (NamingException ne) {}
  }

  /**
   * Always empties the pending queue first. A synchroniser that has never run is asked to run
   * soon. A null synchroniser means nothing happens at all, not even the cancel.
   */
  void synchroniseNow() throws NamingException
  {
    Synchroniser synch = getSynchroniser();

    if (synch==null) return;

    if (synch.getLastSynchronisationTime()>=0)
    {
      // Synchronise immediately only once the synchroniser is older than 30 seconds.
      if (synch.getTimeSinceCreation()>30000)
      {
        cancel();
        synch.synchroniseNow();
      }
      else
      {
        cancel();
        synchroniseSoon();
      }
    }
    else
    {
      cancel();
      synchroniseSoon();
    }
  }

  /**
   * Resets the schedule of each scheduler registered for this peer's synchroniser and interrupts
   * it; a NoSuchElementException just ends the loop.
   */
  void synchroniseSoon() throws NamingException
  {
    Enumeration schedulers = ReplicationManager.getInstance(environment).getSchedulers(getSynchroniser());

    try
    {
      while (schedulers.hasMoreElements())
      {
        Scheduler scheduler = (Scheduler)schedulers.nextElement();

        scheduler.getSchedule().reset();
        scheduler.interrupt();
      }
    }
    catch (NoSuchElementException nsee) {}
  }

  /**
   * Does nothing until the synchroniser has completed a run, and an atomic synchroniser only
   * records the success. For any other, each scheduler's schedule is reset, its next run is
   * computed from -1 and abort is called, all under the scheduler's monitor so the steps are not
   * interleaved with other code locking it.
   */
  void synchroniseLater() throws NamingException
  {
    Synchroniser sync = getSynchroniser();
    if (sync.getLastSynchronisationTime()<0) return;
    else
    {
      if (sync instanceof AtomicSynchroniser)
      {
        ((AtomicSynchroniser)sync).successfulOp();
        return;
      }
    }

    Enumeration schedulers = ReplicationManager.getInstance(environment).getSchedulers(sync);

    try
    {
      while (schedulers.hasMoreElements())
      {
        Scheduler scheduler = (Scheduler)schedulers.nextElement();

        synchronized (scheduler)
        {
          scheduler.getSchedule().reset();
          scheduler.getSchedule().nextRun(scheduler.getRunnable(), -1);
          scheduler.abort();
        }
      }
    }
    catch (NoSuchElementException nsee) {}
  }

  public void cancel()
  {
    synchronized (messages)
    {
      messages.flush();
    }
  }

  public String getPeerDNS()
  {
    return peerdns;
  }

  public String getNamespaceID()
  {
    return namespaceid;
  }

  public Object lock()
  {
    return lock;
  }

  /**
   * Returns 0 for a section with no recorded serial.
   */
  public long getExpectedSerial(String section)
  {
    long serial;

    synchronized (lock())
    {
      Number num = (Number)oldSerials.get(getOldSerialKey(section));
      serial = num==null?0:num.longValue();
    }

    return serial;
  }
  
  /**
   * Message.send calls this after each successful rebind; the section string is mapped through the
   * section mapper again before it is used as a key.
   */
  public void setExpectedSerial(String section, long serial)
  {
    synchronized (lock())
    {
      oldSerials.put(getOldSerialKey(section), serial);
    }
  }

  /**
   * Naming and runtime exceptions from flush are swallowed, so one failed message does not end the
   * thread; permits released during a pass only cause extra passes.
   */
  public void run()
  {
    while (shouldRun)
    {
      try { flush(); }
      catch (NamingException ne) {}
      catch (RuntimeException re) {}

      if (shouldRun)
      {
        try { sem.acquire(); }
        catch (InterruptedException ie) {}
      }
    }

    try { initialCtx.close(); }
    catch (NamingException ne) {}
  }

  /**
   * The released permit wakes a blocked run so it sees shouldRun false and exits; a send already
   * under way finishes first.
   */
  public void stopQueue()
  {
    shouldRun = false;

    sem.release();
  }

  public void setSemaphore(Semaphore sem)
  {
    // Ignored by threaded delta queue
  }

  /**
   * A lookup failure yields null, which synchroniseNow tolerates.
   */
  protected Synchroniser getSynchroniser()
  {
    try
    {
      return ReplicationManager.getInstance(environment).getSynchroniser(getPeerDNS(),getNamespaceID());
    }
    catch (NamingException ne)
    {
    }

    return null;
  }

  String getOldSerialKey(String section)
  {
    return sectionMapper.getKey(this, section);
  }

  class Message
  {
    Name relname;
    Object obj;
    Attributes attrs;
    long newserial;

    /**
     * Any failure, including a missing attribute, yields null; merging then skips the message and
     * flush treats it as not local.
     */
    String getSource() throws NamingException
    {
      try { return (String)attrs.get("scottaauthoritativesource").get(); }
      catch (Exception e) { return null; }
    }
    
    String getSectionKey()
    {
      return sectionMapper.getKey(ThreadedDeltaQueue.this, relname, attrs);
    }

    String name() throws NamingException
    {
      return relname.get(relname.size()-1);
    }
    String action() throws NamingException
    {
      return attrs.get("scottaaction").get().toString();
    }
    Long newserial() { return new Long(newserial); }
    /**
     * Read live from the serial table, so the value can change after the message is queued.
     */
    long oldserial()
    {
      Number num = (Number)oldSerials.get(getSectionKey());

      return num == null ? 0L : num.longValue();
    }

    public String toString()
    {
      return relname.toString()+", obj="+obj+", attrs="+attrs+", oldserial="+oldserial()+", newserial="+newserial();
    }

    Message(Name relname, Object obj, Attributes attrs, long newserial)
    {
      this.relname = relname;
      this.obj = obj;
      this.attrs = attrs;
      this.newserial = newserial;
    }

    /**
     * attrs is replaced by the clone, so the serial attributes stay on this message afterwards.
     * The full name is root followed by relname, e.g. root a/b with relname c gives a/b/c. The
     * expected serial is recorded only after the rebind succeeds.
     */
    long send(Name root, DirContext ctx, long oldserial) throws NamingException
    {
      // Keep the original attrs intact.
      attrs = (Attributes) attrs.clone();

      attrs.put("oldDataversion", Long.toString(oldserial));
      attrs.put("dataversion", Long.toString(newserial));

      Name fullrelname = (Name)root.clone();
      fullrelname.addAll(relname);

      ctx.rebind(fullrelname, obj, attrs);
      setExpectedSerial(getSectionKey(), newserial);

      return newserial;
    }
  }

  static class ThreadedDeltaQueueLock {};
}

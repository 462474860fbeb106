package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.common.EmptyQueueException;
import com.jalnotor.cid.common.Queue;
import com.jalnotor.cid.log.LogEvent;

import java.util.Hashtable;
import java.util.concurrent.Semaphore;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Implementation of a queue to store and flush delta messages to a remote
 * peer.
 */
public class BasicDeltaQueue implements DeltaQueue
{

    /**
     * Starts null and is set once by setSemaphore; until then push() queues without waking any
     * writer.
     */
    Semaphore sem;
    /**
     * Set to null by stopQueue() to mark the queue closed; push(), size(), flush() and cancel()
     * all test for that.
     */
    volatile Queue messages = new Queue();

    Name root;
    DirContext initialCtx;

    /**
     * Serial of the last delta the peer accepted; sent as oldDataversion on the next message when
     * sendOldSerials is true.
     */
    long oldserial;
    String peerdns;
    String namespaceid;
    boolean sendOldSerials;

    Hashtable environment;


    /**
     * Basic message implementation.
     */
    static class Message
    {
        Name relname;
        Object obj;
        Attributes attrs;
        long newserial;

        String name()
          throws NamingException
        {
            // Last component of the relative name; an empty name makes this index -1 and fails.
            return relname.get(relname.size()-1);
        }

        String action()
          throws NamingException
        {
            // Assumes every queued message carries a scottaaction attribute; without one this
            // throws a NullPointerException.
            return attrs.get("scottaaction").get().toString();
        }

        Long newserial()
        {
            return Long.valueOf(newserial);
        }

        /**
         * Returns the new serial only when rebind returns normally; any NamingException leaves the
         * caller's oldserial unchanged.
         */
        long send(Name root, DirContext ctx, long oldserial)
          throws NamingException
        {
            // Copy new attributes and override old/new dataversions
            attrs = (Attributes)attrs.clone();
            attrs.put("oldDataversion", Long.toString(oldserial));
            attrs.put("dataversion", Long.toString(newserial));

            // Cloned so that addAll does not grow the shared root name on every send.
            Name obname = (Name)root.clone();
            obname.addAll(relname);
            ctx.rebind(obname, obj, attrs);

            // If no SkewedReplica exception, then send was successful
            return newserial;
        }

        Message(Name relname, Object obj, Attributes attrs, long newserial)
        {
            this.relname = relname;
            this.obj = obj;
            this.attrs = attrs;
            this.newserial = newserial;
        }
    }


    /**
     * BasicDeltaQueue constructor. The queue store Delta messages and register
     * with the Delta writer to flush local changes. Only changes to the local
     * namespace designated as master, will by replicated to the peer.
     */
    public BasicDeltaQueue(
        Name root, 
        Hashtable environment, 
        String peerdns,
        String namespaceid,
        boolean sendOldSerials)
      throws NamingException
    {
        // Built from the caller's environment before the clone below, so the context and the
        // stored copy can differ if the caller later edits its table.
        this.initialCtx = new InitialDirContext(environment);

        this.root = root;
        this.peerdns = peerdns;
        this.namespaceid  = namespaceid;
        this.sendOldSerials = sendOldSerials;
        // Copy kept for getSynchroniser, so later changes to the caller's table do not reach it.
        this.environment = (Hashtable)environment.clone();
    }


    /**
     * Push updates into the queue
     * @param name Key for the remote resource
     * @param attrs Attributes of the remoted object
     */
    public synchronized void push(Name name, Object obj, Attributes attrs, long newserial)
    {
        // If queue is closed
        Queue queue = messages;
        if (queue == null)
        {
            return;
        }

        // Pushed under this object's monitor, but flush() pops without it; the Queue class is
        // relied on for its own safety.
        queue.push(new Message(name, obj, attrs, newserial));
        if (sem != null)
        {
            // One permit per message; the writer may handle several messages in one flush, so
            // extra permits only cause empty flushes.
            sem.release();
        }
    }


    /**
     * Set the semaphore in the queue, to be able to register with the
     * semaphore in the epoch writer.
     * @param sem The semaphore with the epoch writer.
     */
    public void setSemaphore(Semaphore sem)
    {
        // A queue serves one writer; a second writer would share permits with the first and steal
        // its wakeups.
        if (this.sem != null)
        {
            throw new IllegalStateException("Semaphore already set");
        }

        this.sem = sem;
    }


    /**
     * Return object used for synchronising operations on the queue.
     * @return Object used for thread synchronized operations on the queue.
     */
    public Object lock()
    {
        // Callers that synchronize on this object also exclude push() and getExpectedSerial().
        return this;
    }


    /**
     * Returns the number of items in the queue.
     * @return the number of items in the queue.
     */
    public int size()
    {
        Queue queue = messages;
        return queue == null ? 0 : queue.size();
    }


    /**
     * Process the complete Delta queue.
     */
    public void flush()
      throws NamingException
    {
        // If queue is closed
        if (messages == null)
        {
            // DeltaWriter reacts to this exception by ending its thread, so a stopped queue also
            // stops its writer.
            throw new StoppedQueueException();
        }

        Queue queue;
        // For each of the deltas in the queue
        while ((queue = messages) != null && !queue.isEmpty())
        {
            // Dequeue the delta message
            Message m;
            // A value of -1 is sent when old serials are off, so the peer gets no real previous
            // serial.
            long prev = sendOldSerials ? oldserial : -1;

            try
            {
                // A pop that races with cancel() can find the queue empty; the continue then
                // re-tests isEmpty and leaves the loop.
                m = (Message)queue.pop();
            }
            catch (EmptyQueueException e)
            {
                // This should not ever happen, but at least we can ignore it
                continue;
            }

            // Log event indicating that a Delta replication was started
            LogEvent revt = ReplicationLogPolicy.POLICY.deltaReplicationStartedEvent();
            if (revt.test())
            {
                revt.log(ReplicationLogPolicy.POLICY.deltaReplicationStartedMessage(
                    m.action(), m.name(), peerdns, Long.valueOf(prev), m.newserial()));
            }

            // Send the object to the peer.
            try
            {
                // oldserial advances only on success, so the next message still carries the last
                // serial the peer accepted.
                oldserial = m.send(root, initialCtx, prev);

                LogEvent sevt = ReplicationLogPolicy.POLICY.deltaReplicationSuccessEvent();
                if (sevt.test())
                {
                  sevt.log(ReplicationLogPolicy.POLICY.deltaReplicationSuccessMessage(
                    m.action(), m.name(), peerdns));
                }
            }
            catch (SkewedReplicaException e)
            {
                // Log skewed replica reported by the peer.
                // Do not rethrow exception, this is a serious data synchronisation issue
                LogEvent fevt = ReplicationLogPolicy.POLICY.replicaSkewedEvent();
                // The message is dropped and the loop goes on; the full cycle below is expected to
                // repair the peer.
                if (fevt.test())
                {
                    fevt.log(ReplicationLogPolicy.POLICY.replicaSkewedMessage(
                        peerdns, namespaceid, Long.valueOf(oldserial)));
                }

                // Run a Full replication cycle, to re-synchronise skewed replicas.
                synchroniseNow();
            }
            catch (NamingSecurityException e)
            {
                // Log error exception from peer, something wrong with config.
                LogEvent fevt = ReplicationLogPolicy.POLICY.deltaReplicationFailureEvent();
                // Security failures come before the general case because NamingSecurityException
                // is a NamingException subclass.
                if (fevt.test())
                {
                    fevt.log(ReplicationLogPolicy.POLICY.deltaReplicationFailureMessage(
                        m.action(), m.name(), peerdns, e));
                }

                // Run a Full replication cycle, for data synchronisation.
                synchroniseNow();

                // An error was encountered during delta replication, rethrow exception
                throw e;
            }
            catch (NamingException e)
            {
                // Log error exception from peer.
                LogEvent fevt = ReplicationLogPolicy.POLICY.deltaReplicationFailureEvent();
                // The failed message has already been popped and is lost; the messages after it
                // stay queued until the next signal.
                if (fevt.test())
                {
                    fevt.log(ReplicationLogPolicy.POLICY.deltaReplicationFailureMessage(
                        m.action(), m.name(), peerdns, e));
                }

                // Do not run a Full replication cycle, for data synchronisation.

                // An error was encountered during delta replication, rethrow exception
                throw e;
            }
        }

        if (queue == null)
        {
            throw new StoppedQueueException();
        }
    }


    /**
     * Run a Full/Full replication cycle to synchronise the remote peer.
     */
    void synchroniseNow()
      throws NamingException
    {
        // Null when the ReplicationManager lookup throws; the full resync is then skipped.
        Synchroniser sync = getSynchroniser();

        if (sync == null)
        {
            return;
        }

        // Only when a synchronisation time has been recorded
        if (sync.getLastSynchronisationTime() >= 0)
        {
            // If the synchroniser was created more than 10 seconds ago
            if (sync.getTimeSinceCreation() > 10000)
            {
                sync.synchroniseNow();
            }
        }
    }


    /**
     * Cancel queue for post Domain Master startup.
     */
    public void cancel()
    {
        // If queue already is closed
        Queue queue = messages;
        if (queue == null)
        {
            return;
        }

        // Release all messages from the queue
        synchronized (queue)
        {
            // Locks the Queue object, not this one, so this does not exclude push() or
            // getExpectedSerial().
            queue.flush();
        }
    }


    /**
     * Returns the peer's DNS pathname
     * @return Peer DNS pathname
     */
    public String getPeerDNS()
    {
        return peerdns;
    }


    /**
     * Returns the peer's namespace.
     * @return Peer namespace
     */
    public String getNamespaceID()
    {
        return namespaceid;
    }


    /**
     * Return current dataversion for to the last replicated object. This is
     * updated during flush() of the Delta queue.
     * @return DIT Object dataversion.
     */
    public synchronized long getExpectedSerial(String ignored)
    {
        // Synchronized, but setExpectedSerial and flush() write without the lock; a long write is
        // not atomic in Java.
        return oldserial;
    }


    /**
     * Set expected old serial used for next Delta replication messages.
     * @param serial expected oldserial.
     */
    public void setExpectedSerial(String ignored, long serial)
    {
        // The name argument is ignored; one serial serves the whole queue.
        oldserial = serial;
    }
    

    /**
     * Return the Synchroniser for this queue's peer and namespace.
     */
    protected Synchroniser getSynchroniser()
    {
        try
        {
            return ReplicationManager.getInstance(environment).getSynchroniser(
                getPeerDNS(), getNamespaceID());
        }
        catch (NamingException e)
        {
            return null;
        }
    }


    /**
     * Stop the flushable queue to exit writer thread.
     */
    public void stopQueue()
    {
        // Set queue of messages to be declared closed
        messages = null;

        // Release next waiting transaction
        if (sem != null)
        {
            // Wakes a writer blocked in acquire() so its next flush() throws StoppedQueueException
            // and it exits.
            sem.release();
        }
    }
}
